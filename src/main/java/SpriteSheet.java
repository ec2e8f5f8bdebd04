/*
 * Indexes frame records in a binary sprite file and draws a frame by cutting one rectangle out of
 * a sheet image. load walks the file once, recording where each frame begins and its origin, then
 * keeps the reader. draw jumps back to a recorded offset and reads the rectangle from there, so
 * load must run before draw shows anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

   private FontRenderer host;

   private Image sheet;

   private LevelReader reader;

   private int frameOffsets[];

   private int originsX[];

   private int originsY[];

   private int scales[];

   private int alphas[];

   public SpriteSheet(FontRenderer host)
   {
      this.host = host;
      reader = null;
   }

   public final int scaledSize(int frame)
   {
      // Scale is fixed-point with 256 meaning 1.0; load sets every scale to 256, so an originY of
      // 40 gives 40 * 256 >> 8 = 40.
      return (originsY[frame] * scales[frame]) >> 8;
   }

   public final void load(String name, Image sheet)
   {
      this.sheet = sheet;
      LevelReader input = host.loadData(name);
      int count = input.readInt();
      frameOffsets = new int [count];
      originsX = new int [count];
      originsY = new int [count];
      scales = new int [count];
      alphas = new int [count];
      for (int frame = 0; frame < count; frame++)
      {
         frameOffsets[frame] = input.position;
         int partCount = input.readInt();
         originsX[frame] = input.readShort();
         originsY[frame] = input.readShort();
         scales[frame] = 256;
         alphas[frame] = 64;
         // skip over the frame's parts; their size depends on the part type
         for (int part = 0; part < partCount; part++)
         {
            int partType;
            if ((partType = input.readInt()) != 0)
            {
               if (partType == 1)
               {
                  // Type 1 is a fixed block plus a flag byte; a flag above 1 means 4 more to skip.
                  input.skip(12);
                  if (input.readByte() > 1)
                  {
                     input.skip(4);
                  }
               }
               else if (partType == 2)
               {
                  input.skip(16);
                  // Type 2 differs: its extra 4 follow only when the flag byte is exactly 1.
                  if (input.readByte() == 1)
                  {
                     input.skip(4);
                  }
               }
               else
               {
                  input.skip(12);
               }
            }
            else
            {
               input.skip(12);
            }
         }

      }
      
      reader = input;
   }

   public final void draw(Graphics g, int x, int y, int frame)
   {
      if (frameOffsets == null || reader == null)
         return;
      if (frame < 0 || frame >= frameOffsets.length)
         return;
      // Re-reads the frame header and the first part's type, so only the frame's first part is
      // drawn.
      reader.position = frameOffsets[frame];
      reader.readInt();
      reader.readShort();
      reader.readShort();
      reader.readInt();
      short offsetX = reader.readShort();
      short offsetY = reader.readShort();
      short clipWidth = reader.readShort();
      short clipHeight = reader.readShort();
      short sourceX = reader.readShort();
      short sourceY = reader.readShort();
      // For x = 10, offsetX = 2 and sourceX = 32, drawX is 12 and the sheet starts at -20, putting
      // sheet column 32 at screen column 12. The clip stays set on g after return.
      int drawX = x + offsetX;
      int drawY = y + offsetY;

      // Clipping to the part's size and shifting the sheet by its source corner draws one region
      // of the sheet.
      g.setClip(drawX, drawY, clipWidth, clipHeight);
      g.drawImage(sheet, drawX - sourceX, drawY - sourceY, Graphics.TOP | Graphics.LEFT);
   }
}
