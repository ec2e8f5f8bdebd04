import javax.microedition.midlet.MIDlet;

public class start extends MIDlet
{

   private FontRenderer game = new FontRenderer();

   public start()
   {
      ((GameState) game).init(this);
   }

   public void startApp()
   {
      // Setup done in the constructor may be repeated here if it did not finish; resume gets true
      // only on the first start after that setup.
      if (!((GameState) game).initialized)
      {
         ((GameState) game).init((MIDlet) this);

         if (((GameState) game).exitRequested)
         {
            notifyDestroyed();
            return;
         } 
		 else {((GameState) game).resume(true); return;}
      }
      else {((GameState) game).resume(false); return;}
   }

   public void pauseApp() {}

   public void destroyApp(boolean unconditional)
   {
      ((GameState) game).shutdown();
   }

}
