/*
 * Runs the game as a MIDlet: the FontRenderer is set up at construction, startApp retries that
 * when it has not completed and then resumes the game, and destroyApp shuts it down.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet
{

   private FontRenderer game = new FontRenderer();

   public start()
   {
      game.init(this);
   }

   public void startApp()
   {
      if (!game.initialized)
      {
         game.init(this);

         if (game.exitRequested)
         {
            notifyDestroyed();
            return;
         } 
		 else {game.resume(true); return;}
      }
      else {game.resume(false); return;}
   }

   public void pauseApp() {}

   public void destroyApp(boolean unconditional)
   {
      game.shutdown();
   }

}
