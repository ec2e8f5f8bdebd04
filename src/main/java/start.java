import javax.microedition.midlet.MIDlet;

public class start extends MIDlet
{

   private FontRenderer state = new FontRenderer();

   public start()
   {
      ((GameState) state).init(this);
   }

   public void startApp()
   {
      // Setup done in the constructor may be repeated here if it did not finish; resume gets true
      // only on the first start after that setup.
      if (!((GameState) state).initialized)
      {
         ((GameState) state).init((MIDlet) this);

         if (((GameState) state).exitRequested)
         {
            notifyDestroyed();
            return;
         } 
		 else {((GameState) state).resume(true); return;}
      }
      else {((GameState) state).resume(false); return;}
   }

   public void pauseApp() {}

   public void destroyApp(boolean flag)
   {
      ((GameState) state).shutdown();
   }

}
