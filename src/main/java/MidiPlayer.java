/*
 * Plays one MIDI track held in memory through the Mobile Media API, with the owning GameState's
 * currentMusic field naming the track now playing. Starting a track first releases whatever
 * currentMusic holds, then builds a fresh Player over the loaded bytes. stop closes the player but
 * leaves currentMusic set, while release also clears it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer
{

   private Player player;

   private GameState owner;

   LevelReader data;

   private int loops;

   protected MidiPlayer(GameState owner, String name)
   {
      this.owner = owner;
      // The track's bytes are read once here and reused by every later play call.
      data = this.owner.loadData(name);
   }

   public final void playLooped(int count)
   {
      try
      {
         // Kept so play can restart with the same loop count; until playLooped runs it stays 0.
         loops = count;
         if (owner.currentMusic != null)
            owner.currentMusic.release();

         player = Manager.createPlayer(new ByteArrayInputStream(data.data, 0, data.length), "audio/midi");

         // Each setup step has its own guard, so one failing step does not keep start from being
         // tried.
         try        {player.realize();}
         catch (Exception e) {}

         try        {player.setLoopCount(loops);}
         catch (Exception e) {}

         try        {player.prefetch();}
         catch (Exception e) {}

         try        {player.setMediaTime(0L);}
         catch (Exception e) {}

         player.start();
         owner.currentMusic = this;
      }
      catch (Throwable e)
      {
         // A player that did not start is closed at once.
         stop();
      }
   }

   public final void play()
   {
      try
      {
         if (owner.currentMusic != null)
            owner.currentMusic.release();
         player = Manager.createPlayer(new ByteArrayInputStream(data.data, 0, data.length), "audio/midi");

         try        {player.realize();}
         catch (Exception e) {}

         try        {player.setLoopCount(loops);}
         catch (Exception e) {}

         try        {player.prefetch();}
         catch (Exception e) {}

         try        {player.setMediaTime(0L);}
         catch (Exception e) {}

         player.start();
         owner.currentMusic = this;
      }
      catch (Throwable e)
      {
         // A player that did not start is closed at once.
         stop();
      }
   }

   public final void stop()
   {
      try
      {
         player.stop();
         player.close();
         player = null;
      }
      catch (Throwable e)
      {
      }
   }

   public final void release()
   {
      try
      {
         player.stop();
         player.close();
         owner.currentMusic = null;
         player = null;
      }
      catch (Throwable e)
      {
      }
   }
}
