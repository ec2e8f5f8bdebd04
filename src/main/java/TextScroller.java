/*
 * Lays out and animates text in a rectangle, either as one line that slides sideways when too wide
 * or as wrapped lines that scroll vertically. setText works out each line's x and width and, for
 * wrapped text, how many rows fit; update advances the offsets once per tick; paint draws from
 * those offsets through the FontRenderer. The scrolling flag picks the mode: a new instance starts
 * with it off and the long setText turns it on. update and paint need a finished setText, and
 * layoutPending makes them return early while one runs.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller
{

   private FontRenderer renderer;

   public int textY;

   private String lines[];

   private int originX;

   private int originY;

   private int width;

   private int height;

   private int lineX[];

   private int lineWidths[];

   private int scrollOffset;

   private int scrollStep;

   private int scrollSpeed;

   private int pixelOffset;

   private int marginWidth;

   private int fontSize;

   private int spacing;

   private int alignment;

   private int tickCounter;

   private int lineStep;

   private int visibleLines;

   private int firstLine;

   private int fontHeight;

   private int lineGap;

   /**
    * 0 follows the up and down keys, 1 bounces by itself, 2 rolls text off the top and back in;
    * the long setText sets it to 0.
    */
   private int scrollMode;

   /**
    * Used by mode 2; paint leaves this many rows undrawn.
    */
   private int overflowCount;

   private boolean wrapAround;

   private boolean scrolling;

   private boolean forward;

   private boolean layoutPending;

   private int highlightLine;

   public TextScroller(FontRenderer renderer)
   {
      this.renderer = renderer;
      scrolling = false;
   }

   public final void setText(String text, int x, int y, int w, int h, int size, int style, int align, int turn, int line)
   {
      scrollMode = 0;
      scrolling = true;
      forward = true;
      overflowCount = 0;
      lineGap = 5;
      highlightLine = -1;

      originX = x;
      originY = y;
      width = w;
      height = h;

      fontSize = 16;
      spacing = 0;
      wrapAround = false;
      alignment = align;
      
      setText(text);
   }

   public final void setText(String text)
   {
      layoutPending = true;
      lines = null;
      lineX = null;
      lineWidths = null;

      if (!scrolling)
      {
         lines = new String [1];
         lines[0] = text;
         
         // Width of "W" acts as a right margin: paint clips to width minus it, and update stops
         // the slide at the matching point.
         marginWidth = renderer.measureText("W", spacing, fontSize <= 4);
         scrollStep = 2;
         scrollOffset = 0;
         tickCounter = 0;
      } 
      else
      {
         forward = true;
         overflowCount = 0;
         pixelOffset = 0;
         lines = renderer.wrapText(text, width, fontSize, spacing);
      }

      lineX = new int [lines.length];
      lineWidths = new int [lines.length];
      for (int i = 0; i < lines.length; i++)
      {
         String line = lines[i];
         int ellipsis = renderer.measureText("...", spacing, fontSize <= 4);
         lineWidths[i] = renderer.measureText(line, spacing, fontSize < 8);

         // a single line that is too wide is cut and ended with "..."
         if (!scrolling && lineWidths[i] > width)
         {
            // Only the x position is worked out from the clipped text; lines keeps the full string
            // and lineWidths its full width, which update and paint use to slide it.
            String clipped = renderer.clipText(line, 0, spacing, fontSize, width - ellipsis);
            line = clipped + "...";
         }

         if (alignment == 1)
         {
            lineX[i] = originX + ((width - renderer.measureText(line, spacing, fontSize < 8)) >> 1);
         }
         else 
         {
            if (alignment == 2)
            {
               lineX[i] = originX + width - renderer.measureText(line, spacing, fontSize < 8);
            }
            else 
            {
               lineX[i] = originX;
            }
         }
      }
      if (scrolling)
      {
         fontHeight = fontSize >= 8 ? renderer.lineGap : renderer.rowSpacing;
         lineStep = fontHeight + lineGap;
         firstLine = 0;
         // Two font heights stay free for the arrows above and below. With fontHeight 16, lineStep
         // 21 and height 120, (120 - 32) / 21 gives 4 rows.
         visibleLines = height - (fontHeight << 1);
         visibleLines /= lineStep;

         visibleLines = visibleLines >= lines.length ? lines.length : visibleLines;
         scrollSpeed = 2;
         // If only one line would be left out, all are shown; 5 lines with room for 4 show 5.
         if (visibleLines + 1 == lines.length)
         {
            visibleLines = lines.length;
         }
         // Centers the block vertically; for those 5 lines, (120 - 105 + 5) >> 1 puts textY 10
         // below originY.
         textY = originY + ((height - (visibleLines * lineStep) + lineGap) >> 1);
      }
      layoutPending = false;
   }

   public final void update()
   {
      if (layoutPending) 
      {return;}
      if (!scrolling)
      {
         // The line waits until tickCounter passes 12, then moves scrollStep pixels per call;
         // resetting tickCounter at each turn brings the pause back.
         if (lineWidths[0] > width && tickCounter++ > 12)
         {
            scrollOffset -= scrollStep;
            if (wrapAround)
            {
               if (scrollOffset < -lineWidths[0])
               {
                  // Restarts at the right edge once the text has fully left on the left.
                  scrollOffset = width;
                  return;
               }
            }
            else if ((scrollStep > 0 && scrollOffset < -(lineWidths[0] - width - marginWidth)) || 
            		 (scrollStep < 0 && scrollOffset > 0))
            {
               scrollStep = -scrollStep;
               tickCounter = 0;
            }
         }
         return;
      }
      switch (scrollMode)
      {
         case 0:
            // scrolled by the player's up and down keys
            if (renderer.keyUp || renderer.keyUpAlt)
            {
               pixelOffset -= scrollSpeed;
               // pixelOffset moves by scrollSpeed until a full lineStep, then firstLine steps and
               // the offset resets; at the top it steps at once, so the clamp below holds
               // firstLine at 0.
               if (pixelOffset < -lineStep || firstLine == 0)
               {
                  pixelOffset = 0;
                  firstLine--;
               }
               if (firstLine < 0)
               {
                  firstLine = 0;
                  return;
               }
            } 
            else if (renderer.keyDown || renderer.keyDownAlt)
            {
               pixelOffset += scrollSpeed;
               if (pixelOffset > lineStep || firstLine + visibleLines == lines.length)
               {
                  pixelOffset = 0;
                  firstLine++;
               }
               // Keeps the last page full: firstLine never passes lines.length - visibleLines, nor
               // goes below 0.
               if (firstLine + visibleLines >= lines.length)
               {
                  firstLine = lines.length - visibleLines;
               }
               firstLine = firstLine < 0 ? 0 : firstLine;
            }
            break;

         case 1:
            // Moves on every second call; the -12 set at either end makes 13 calls idle before the
            // next move.
            if (tickCounter++ > 0)
            {
               tickCounter = 0;
               if (forward)
               {
                  pixelOffset += scrollSpeed;
                  if (pixelOffset > lineStep || firstLine + visibleLines == lines.length)
                  {
                     pixelOffset = 0;
                     firstLine++;
                  }
                  if (firstLine + visibleLines > lines.length)
                  {
                     firstLine = lines.length - visibleLines;
                     forward = false;
                     tickCounter = -12;
                  }
                  firstLine = firstLine < 0 ? 0 : firstLine;
               }
               else
               {
                  pixelOffset -= scrollSpeed;
                  if (pixelOffset < -lineStep || firstLine == 0)
                  {
                     pixelOffset = 0;
                     firstLine--;
                  }
                  if (firstLine < 0)
                  {
                     firstLine = 0;
                     forward = true;
                     tickCounter = -12;
                  }
               }
            }
            break;

         case 2:
            if (forward)
            {
               pixelOffset += scrollSpeed;
               if (pixelOffset > lineStep)
               {
                  pixelOffset = 0;
                  firstLine++;
                  tickCounter++;
               }
               if (firstLine + visibleLines >= lines.length)
               {
                  firstLine = lines.length - visibleLines;
                  if (pixelOffset == 0 )
                  {
                	  // At the end, each completed lineStep after tickCounter exceeds the
                	  // scrollable range adds one to overflowCount, so rows drain off the top one
                	  // at a time.
                	  if (tickCounter > (lines.length - visibleLines) ) {overflowCount++;}
                  }
                  if (overflowCount >= visibleLines)
                  {
                     // Once every visible row has gone the return phase starts; the negative
                     // firstLine is clamped to 0 just after this block.
                     forward = false;
                     firstLine = -overflowCount;
                     tickCounter = visibleLines + 1;
                  }
               }
               firstLine = firstLine < 0 ? 0 : firstLine;
            }
            else 
            {
               pixelOffset += scrollSpeed;
               if (pixelOffset > lineStep)
               {
                  pixelOffset = 0;
                  // overflowCount falls and firstLine rises together, so their sum, the first
                  // drawn line, stays fixed while one more row is drawn each lineStep; going below
                  // 0 ends the phase.
                  overflowCount--;
                  firstLine++;
               }
               if (overflowCount < 0)
               {
                  forward = true;
                  overflowCount = 0;
               }
            }
            break;
      }

   }

   public final void paint(Graphics g)
   {
      if (layoutPending)
         return;
      String text = "";
      int cutOffset = 0;
      int clipWidth = 0;
      if (!scrolling)
      {
         if (lineWidths[0] > width)
         {
            clipWidth = scrollOffset > 0 ? (width - scrollOffset) - marginWidth : width - marginWidth;
            cutOffset = renderer.findCutIndex(lines[0], scrollOffset, spacing, fontSize);
            text = renderer.clipText(lines[0], scrollOffset, spacing, fontSize, clipWidth);
         }
         renderer.drawText(g, text, lineX[0] + cutOffset, originY, spacing, fontSize, 0, 0);
         return;
      }
      switch (scrollMode)
      {
         case 0:
            // blinking arrows above and below show there is more text
            if (firstLine > 0 && (renderer.blinkCounter & 7) > 3)
            {
               // Drawn while blinkCounter & 7 is 4 to 7, half of every eight counts.
               renderer.drawText(g, "{", originX + ((width - renderer.measureText("{", spacing, fontSize <= 4)) >> 1), textY - fontHeight, 0, fontSize, 0, 0);
            }

            if (firstLine + visibleLines < lines.length && (renderer.blinkCounter & 7) > 3)
            {
               renderer.drawText(g, "}", originX + ((width - renderer.measureText("{", spacing, fontSize <= 4)) >> 1), textY + (visibleLines * lineStep) - lineGap, 0, fontSize, 0, 0);
            }

            // falls through to draw the lines
         case 1:
            // A row partly scrolled out is skipped: the top row when pixelOffset is positive, the
            // bottom one when negative.
            int first = pixelOffset > 0 ? 1 : 0;
            int last = pixelOffset < 0 ? visibleLines - 1 : visibleLines;
            for (int row = first; row < last; row++)
            {
               int line = firstLine + row;
               // The highlighted line is drawn with size 12 instead of fontSize.
               renderer.drawText(g, lines[line], lineX[line], (textY + (row * lineStep)) - pixelOffset, spacing, highlightLine != line ? fontSize : 12, 0, 0);
            }

            break;

         case 2:
            // In the return phase rows start overflowCount rows lower, so they rise into place as
            // it falls.
            int shift = forward ? 0 : (overflowCount * lineStep);
            for (int i = 0; i < visibleLines - overflowCount; i++)
            {
               int line = firstLine + overflowCount + i;
               renderer.drawText(g, lines[line], lineX[line], ((textY + (i * lineStep)) - pixelOffset) + shift + fontHeight, spacing, highlightLine != line ? fontSize : 12, 0, 0);
            }
      
            break;
      }
   }
}
