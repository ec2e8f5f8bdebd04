import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer extends GameState{

   public byte lineGap;

   private String[] cardNames;
   private int[] cardValues;
   private int averageStrength;
   private Image markImage;
   private int currentPlayer;
   private int draw;
   public byte rowSpacing;
   private int scrollLeft;
   private int scrollTop;
   private boolean canScrollRight;
   private static final byte[] achievementIds = {1,10,11,12,13,14,15,16};
   private static final byte[] rankOrder = {16,1,15,11,14,13,10,12};
   private int eastWestScore;
   private int[] glyphCache;
   private int[] cacheIndex;
   private int gridRow;
   private int gridColumn;
   
   private int gridWidth;
   private int hatchColor;
   private int mode2;
   private boolean bonusEnabled;
   private String[] labelKeys;
   private String[] labelValues;
   private int[] bonusNorthSouth;
   private int[] bonusEastWest;
   private int[] choiceIndex = new int[4];
   private boolean hasHint = false;

   private boolean hasAlert = false;
   private boolean fireHeld = false;

   private int[] slotHits;
   private boolean[] flagsA;
   private int[] altSuits;
   private int foregroundColor;
   private int[] altSuitOrder;
   private int[] playedOrder;
   private int activeIndex;
   private int phase;
   
   /**
    * Either reorders choiceIndex around currentPlayer or ranks four slots by cardValues, scoring
    * them or just recording the order.
    */
   private void arrangeCards(boolean print) {
		if((mode2!=3&&mode2!=4&&mode2!=5)||hasAlert||fireHeld) {
		if(mode2==2) {
			// currentPlayer goes last and the other three follow clockwise, e.g. player 2 gives
			// {3,0,1,2}.
			choiceIndex[3]=currentPlayer;
			for(int h=0;h<3;h++)
				choiceIndex[h]=(currentPlayer+1+h)%4;
		}else if (fireHeld) {
			for(int h=0;h<choiceIndex.length-1;h++) {
				if(choiceIndex[h]==currentPlayer) {
					choiceIndex[h]=choiceIndex[h+1];
					choiceIndex[h+1]=currentPlayer;
					flagsA[h]=flagsA[h+1];
					flagsA[h+1]=true;
					// Restarting the scan lets currentPlayer walk to the last slot, carrying a
					// true flag with it.
					h=0;
				}
			}
		}else if(hasAlert) {
			int[] tm=new int[4];
			boolean[] tmb=new boolean[4];
			boolean[] choices=new boolean[4];
			for(int h=0;h<choices.length;h++) {
				tm[h]=-2;
				choices[h]=true;
			}
			// unflagged entries first, then the rest
			for(int h=0;h<tm.length;h++) {
				for(int h2=0;h2<flagsA.length;h2++) {
					if(choices[h2]&&!flagsA[h2]){
						tmb[h]=flagsA[h2];
						tm[h]=choiceIndex[h2];
						choices[h2]=false;
						break;
					}
				}
			}
			// Flagged entries fill the rest in order; their flag is cleared except in the last
			// slot.
			for(int h=0;h<tm.length;h++) {			
				for(int h2=0;h2<flagsA.length;h2++) {
					if(choices[h2]&&tm[h]==-2){
						if(h==3)
							tmb[h]=flagsA[h2];
						else
							tmb[h]=false;
						tm[h]=choiceIndex[h2];
						choices[h2]=false;
						break;
					}
				}
			}
			for(int h=0;h<tm.length;h++) {
				choiceIndex[h]=tm[h];
				flagsA[h]=tmb[h];
			}
		}
		} else {
			// Ranked picks score 3, 2, 1, 0 in order, and each pick's points go to glyphCache and
			// to one side's total.
			int scl=3;
			if(phase<15) {
				int[] tm=new int[4];
				for(int h=0;h<tm.length;h++) {
					int sl=slotHits[h];
					// Phase 14 ranks altSuitOrder instead of slotHits; -1 means an empty slot.
					if(phase==14)
						sl=altSuitOrder[h];
					if(sl!=-1) {
						tm[h]=sl;
					}else {
						tm[h]=-1;
					}
				}
				boolean[] choices=new boolean[4];
				int[] highestSlots=new int[4];
				boolean canPick=true;
				for(int ii=0;ii<choices.length;ii++) {
					choices[ii]=true;
				}

			// take the strongest remaining entry each time, sometimes (once at most) a random one instead
			for(int h=0;h<tm.length;h++) {
				int highest=-1;
				int index=-1;
				int hl=0;
				for(int ii=0;ii<choices.length;ii++) {
					if(choices[ii]&&tm[ii]!=-1) {
						if(cardValues[tm[ii]]>highest) {
							highest=cardValues[tm[ii]];
							hl=tm[ii];
							index=ii;
						}
					}else if(tm[ii]==-1&&choices[ii]){
						choices[ii]=false;
						ii=0;
					}
				}
				// Only one random pick can replace the strongest entry per call, because canPick
				// is cleared once it is used.
				if(randomInt(100)>80){
					int rv=randomInt(4);
					if(tm[rv]!=-1&&choices[rv]&&canPick){
						hl=tm[rv];
						index=rv;
						canPick=false;
					}
				}
				if(index!=-1) {
					choices[index]=false;
					highestSlots[h]=index;
				}
				// In print mode with a hint, nothing is scored; only the pick order is written to
				// choiceIndex, and currentPlayer always takes the last slot.
				if(!print||!hasHint){
					glyphCache[hl]+=scl;
					if(cacheIndex[index]==draw){
						gridWidth+=scl;
					}
					else
						eastWestScore+=scl;
					int xt=-1;
					for(int ii=0;ii<rankOrder.length;ii++){
						// xt is where this side's id sits in rankOrder; hl-(xt<<3) maps hl into an
						// 8-entry block, e.g. xt=2, hl=19 gives slot 3.
						if(rankOrder[ii]==achievementIds[cacheIndex[index]]) {
							xt=ii;
							break;
						}
					}
					if(cacheIndex[index]==draw){
						// A star and a bonus count are added when this pick and the previous one
						// are both on the draw side; the 0-point last pick is never starred. Picks
						// of 3 then 2 on that side give "3" and then "2*".
						if(h==0||cacheIndex[highestSlots[h-1]]!=draw || scl==0) {
							// The == "" test relies on the slot still holding the interned literal
							// that clearCards stores; only then is the first score written without
							// a leading comma.
							if(labelKeys[hl-(xt<<3)]=="")
								labelKeys[hl-(xt<<3)]+=
										""+scl+"";
							else
								labelKeys[hl-(xt<<3)]+=
										","+scl+"";
						}else {
							if(labelKeys[hl-(xt<<3)]=="")
								labelKeys[hl-(xt<<3)]+=
										""+scl+"*";
							else
								labelKeys[hl-(xt<<3)]+=
										","+scl+"*";
							bonusNorthSouth[hl-(xt<<3)]+=1;
						}
					}else{
						if(h==0||cacheIndex[highestSlots[h-1]]!=draw || scl==0) {
							if(labelValues[hl-(xt<<3)]=="")
								labelValues[hl-(xt<<3)]+=
										""+scl+"";
							else
								labelValues[hl-(xt<<3)]+=
										","+scl+"";
						}else {
							if(labelValues[hl-(xt<<3)]=="")
								labelValues[hl-(xt<<3)]+=
										""+scl+"*";
							else
								labelValues[hl-(xt<<3)]+=
										","+scl+"*";
							bonusEastWest[hl-(xt<<3)]+=1;
						}
					}
					scl--;
					if(phase>=14){
						playedOrder[h]=hl;
						// After the fourth pick the side totals are copied and updateRoundStats
						// runs.
						if(h==tm.length-1) {
							gridColumn=gridWidth;
							gridRow=eastWestScore;
							updateRoundStats();
						}
					}
				}else{
					if(h<3) {
						choiceIndex[h]=index;
					}else{
						choiceIndex[3]=currentPlayer;
					}
				}
			}
			}
		}
	}

   /**
    * Returns to the top-left, and canScrollRight stays false until the next paint.
    */
   private void reset() {
      scrollTop = 0;
      scrollLeft = 0;
      canScrollRight=false;
      markImage = loadImage("CA");
   }

   /**
    * Each press moves one step and is consumed. Only the lower bound is clamped here; paintCards
    * limits scrollTop and canScrollRight limits moving right.
    */
   private void updateScroll() {
      if(leftActionPressed || leftKeyPressed) {
         scrollLeft--;
         leftActionPressed = leftKeyPressed = false;
      }
      if((rightActionPressed || rightKeyPressed) && canScrollRight) {
         scrollLeft++;
         rightActionPressed = rightKeyPressed = false;
      }
      if(upActionPressed || upKeyPressed) {
         scrollTop--;
         upActionPressed = upKeyPressed = false;
      }
      if(downActionPressed || downKeyPressed) {
         scrollTop++;
         downActionPressed = downKeyPressed = false;
      }
      if(scrollLeft < 0)
         scrollLeft = 0;
      if(scrollTop < 0)
         scrollTop = 0;
   }

   /**
    * Columns are entries[column][row]. The table scrolls horizontally by whole columns and
    * vertically by rows, and it sets canScrollRight as a side effect.
    */
   private void paintCards(Graphics g, String[][] entries, int x, int y, int w, int h, boolean varrow,
		   boolean halign, int marker) {
      g.setColor(foregroundColor);
      g.setClip(0, 0, screenWidth, screenHeight);
      // Padding grows from 2 to 5 when an image column is present.
      int mh = 2;
      int colWidth=screenWidth>>1;
      if(marker==1||marker==2)
         mh = 5;
      int pw = 0;
      // Height for n wrapped lines is lineGap*n + 2*mh; e.g. lineGap 12, mh 2 and three lines
      // gives 40. Each multi-line entry overwrites the value, so the last one decides.
      int minRowHeight = (mh << 1) + lineGap;
      // row height grows with the number of wrapped lines of the longest entry
      for(int i = 0; i < entries.length; i++)
         for(int i2 = 0; i2 < entries[i].length; i2++)
            if(entries[i][i2] != "".toString()) {
               String[] lines = wrapText(entries[i][i2], colWidth,
                  16 | 0, -1);
               for(int i3 = 0; i3 < lines.length; i3++)
                  if(minRowHeight * (i3 + 1) > minRowHeight)
                     minRowHeight = lineGap + (mh << 1) + lineGap * i3;
            }
      
      int totalW = 0;
      int maxRows = 0;
      
      int rowH = y;
      g.setClip(0, 0, screenWidth, screenHeight);
      if(scrollLeft > 0)
         drawText(g, "<", -2 - measureText("<", 0, true), rowH
            + (h >> 1) - (rowSpacing >> 1), 1, 0, 0, 0);
      if(canScrollRight)
         drawText(g, ">", w + 2, rowH + (h >> 1) - (rowSpacing >> 1), 1, 0, 0, 0);
      
      for(int i = 0; i < entries.length; i++)
         if(maxRows < entries[i].length)
            maxRows = entries[i].length;

      // With h=100 and 20-pixel rows, 5 rows show; for 8 rows scrollTop is pinned at 3 so the last
      // page stays full. If everything fits, scrolling resets to 0.
      if(entries[0].length - scrollTop < h / minRowHeight && maxRows
         * minRowHeight > h)
         scrollTop = maxRows - h / minRowHeight;
      else if(maxRows * minRowHeight < h)
         scrollTop = 0;
      
      if(scrollTop > 0)
         drawText(g, "{", (w >> 1) - (measureText("{", 0, true) >> 1),
            rowH - 2 - rowSpacing, 1, 0, 0, 0);
      if(maxRows * minRowHeight > h && (h / minRowHeight + scrollTop) < maxRows)
         drawText(g, "}", (w >> 1) - (measureText("}", 0, true) >> 1),
            rowH + 2 + h, 1, 0, 0, 0);
      
      for(int i = scrollLeft; i < entries.length; i++) {
         for(int i2 = 0; i2 < entries[i].length; i2++)
            if(entries[i][i2] != "".toString()) {
               String[] lines = wrapText(entries[i][i2], colWidth,
                  16 | 0, -1);
               for(int i3 = 0; i3 < lines.length; i3++)
                  if(lines[i3] != "" && pw < measureText(lines[i3], -1, false))
                     pw = measureText(lines[i3], -1, false);
            }
         int adj = pw + (mh << 1);
         if(totalW + adj < w) {
            pw = 0;
            totalW += adj;
         }
      }
      // Shift binds looser than minus, so this centres the columns: (w-totalW)/2.
      int colX = w - totalW >> 1;
      int abw = 0;
      int aw = 0;
      int offsetX = 0;
      // Rows that fit are centred vertically in the area.
      if((entries[0].length - scrollTop) * minRowHeight < h)
         rowH += (h - (entries[0].length - scrollTop) * minRowHeight
            >> 1);
      for(int i = scrollLeft + 1; i < entries.length + 1; i++) {

         if(i > 0) {
            for(int i2 = 0; i2 < entries[i - 1].length; i2++)
               if(entries[i - 1][i2] != "".toString()) {
                  String[] lines = wrapText(entries[i - 1][i2],
                     colWidth, 16 | 0, -1);
                  for(int i3 = 0; i3 < lines.length; i3++)
                     if(lines[i3] != "") {
                        int itemWidth = (marker == 1 && (i - 1) == 1) || (marker == 2 && (i - 1) == 0)
                           ? markImage.getWidth() : measureText(lines[i3], -1, false);
                        if(abw < itemWidth)
                           abw = itemWidth;
                     }
               }
            aw = abw + (mh << 1);
         }   
         // The first column that would overflow stops drawing and enables scrolling right for the
         // next updateScroll.
         if(offsetX + aw >= w) {
            canScrollRight = true;
            break;
         }else canScrollRight = false;
         // Grid lines are drawn only when no image column is used.
         if((marker == 0 || marker > 2)&&scrollLeft!=entries.length) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if(maxRows * minRowHeight < h){
               g.drawLine(colX + (offsetX + aw), rowH, colX + (offsetX + aw),
                  rowH + (maxRows - scrollTop) * minRowHeight);
               g.drawLine(colX + offsetX, rowH, colX + offsetX, rowH
                  + (maxRows - scrollTop) * minRowHeight);
            } else{
               g.drawLine(colX + (offsetX + aw), rowH, colX + (offsetX + aw),
                     rowH + (h / minRowHeight * minRowHeight));
               g.drawLine(colX + offsetX, rowH, colX + offsetX, rowH
                         + (h / minRowHeight * minRowHeight));
            }
         }
         if(i > 0) {
            for(int i2 = 0; i2 < entries[i - 1].length - scrollTop; i2++) {
               if(((i2 + 1) * minRowHeight < h)){
                  if(marker == 1) {
                     // rows listed bottom-up; column 1 holds an image frame index
                     if((i - 1) == 1) {
                        // The clip shows a quarter of markImage's height. The image is shifted up
                        // by the digit's value times that quarter, so '2' shows the third band.
                        g.setClip(colX + offsetX + mh, minRowHeight * i2 + mh + rowH, markImage.getWidth(),
                           markImage.getHeight() >> 2);
                        if(entries[1][entries[i - 1].length - (i2 + scrollTop) - 1] != "")
                           g.drawImage(markImage, colX + offsetX + mh, minRowHeight * i2 + mh + rowH
                              - (markImage.getHeight() >> 2)
                              * (entries[1][entries[i - 1].length - (i2 + scrollTop) - 1]
                                 .toCharArray()[0] - 48), 16 | 4);
                     }else if(mode2==4&&(bot==37||bot==16)){
                  		String[] lines = wrapText(
                  			 entries[i - 1][entries[i - 1].length - (i2 + scrollTop) - 1], colWidth,
                               16 | 0, -1);
                  	// The colour flips when the row's side matches draw, and bonusEnabled inverts
                  	// that choice.
                  	if(bot==37) {
	                     for(int i3 = 0; i3 < lines.length; i3++)
	                        drawText(g, lines[i3], colX + offsetX + mh, minRowHeight
	                           * i2 + mh + rowH + i3 * lineGap, -1, 
	                           (cacheIndex[entries[i - 1].length - (i2 + scrollTop) - 1]==draw)^bonusEnabled?16:12, 0, 0);
                  	}else
	                     for(int i3 = 0; i3 < lines.length; i3++)
	                        drawText(g, lines[i3], colX + offsetX + mh, minRowHeight
	                           * i2 + mh + rowH + i3 * lineGap, -1, 
	                           (altSuits[entries[i - 1].length - (i2 + scrollTop) - 1]==draw)^bonusEnabled?16:12, 0, 0);
                  	
                     }else if((mode2==3||mode2==5||mode2==2)&&(bot==37||bot==16)){
                  		String[] lines = wrapText(
                  			 entries[i - 1][entries[i - 1].length - (i2 + scrollTop) - 1], colWidth,
                               16 | 0, -1);
                  	
                     for(int i3 = 0; i3 < lines.length; i3++)
                        drawText(g, lines[i3], colX + offsetX + mh, minRowHeight
                           * i2 + mh + rowH + i3 * lineGap, -1, entries[i - 1].length - (i2 + scrollTop) - 1==activeIndex?12:16, 0, 0);
                     }else{
		                     String[] lines = wrapText(
		                           entries[i - 1][entries[i - 1].length
		                              - (i2 + scrollTop) - 1], colWidth, 16 | 0, -1);
		
		                     for(int i3 = 0; i3 < lines.length; i3++)
		                        drawText(g, lines[i3], colX + offsetX + mh, minRowHeight
		                           * i2 + mh + rowH + i3 * lineGap, -1,((i2+scrollTop)&1)==0 ? 16
		                              : 12 , 0, 0);
                  	}
                  } else if(marker == 2) {
                     // column 0 holds an image frame index
                     if((i - 1) == 0) {
                        g.setClip(colX + offsetX + mh, minRowHeight * i2 + mh + rowH, markImage.getWidth(),
                           markImage.getHeight() >> 2);
                        if(entries[0][i2 + scrollTop] != "")
                           g.drawImage(markImage, colX + offsetX + mh, minRowHeight * i2 + mh + rowH
                              - (markImage.getHeight() >> 2)
                              * (entries[0][i2 + scrollTop].toCharArray()[0] - 48), 16 | 4);
                     }else if(mode2==4&&(bot==37||bot==16)){
                   		String[] lines = wrapText(
                   			 entries[i - 1][i2 + scrollTop], colWidth,
                                16 | 0, -1);
                   	if(bot==37) {
 	                     for(int i3 = 0; i3 < lines.length; i3++)
 	                        drawText(g, lines[i3], colX + offsetX + mh, minRowHeight
 	                           * i2 + mh + rowH + i3 * lineGap, -1, 
 	                           (cacheIndex[i2 + scrollTop]==draw)^bonusEnabled?16:12, 0, 0);
                   	}else
 	                     for(int i3 = 0; i3 < lines.length; i3++)
 	                        drawText(g, lines[i3], colX + offsetX + mh, minRowHeight
 	                           * i2 + mh + rowH + i3 * lineGap, -1, 
 	                           (altSuits[i2 + scrollTop]==draw)^bonusEnabled?16:12, 0, 0);
                   }else if((mode2==3||mode2==5||mode2==2)&&(bot==37||bot==16)){
                   		String[] lines = wrapText(
                   			 entries[i - 1][i2 + scrollTop], colWidth,
                                16 | 0, -1);
                   	
                      for(int i3 = 0; i3 < lines.length; i3++)
                         drawText(g, lines[i3], colX + offsetX + mh, minRowHeight
                            * i2 + mh + rowH + i3 * lineGap, -1,i2 + scrollTop==activeIndex?12:16, 0, 0);
                      }else{
                   		String[] lines = wrapText(
                                  entries[i - 1][i2 + scrollTop], colWidth,
                                  16 | 0, -1);

                           for(int i3 = 0; i3 < lines.length; i3++)
                              drawText(g, lines[i3], colX + offsetX + mh, minRowHeight
                                 * i2 + mh + rowH + i3 * lineGap, -1,((i2+scrollTop)&1)==0 ? 16
                                    : 12 , 0, 0);
                      }
                  }else if (marker>2){
	                     String[] lines = wrapText(entries[i - 1][i2 + scrollTop], colWidth, 16
	                        | 0, -1);
	                     for(int i3 = 0; i3 < lines.length; i3++) {
	                        drawText(g, lines[i3], colX + offsetX + mh, minRowHeight * i2
	                           + mh + rowH + i3 * lineGap, -1, 
	                           (i2+scrollTop)!=marker-3 ? 16
	                                 : 12, 0, 0);
	                     }
                  }else{
	                     String[] lines = wrapText(entries[i - 1][i2 + scrollTop], colWidth, 16
	                        | 0, -1);
	                     for(int i3 = 0; i3 < lines.length; i3++) {
	                        drawText(g, lines[i3], colX + offsetX + mh, minRowHeight * i2
	                           + mh + rowH + i3 * lineGap, -1, 
	                           ((i2+scrollTop)&1)==0 ? 16
	                                 : 12, 0, 0);
	                     }
                  }
                  g.setClip(0, 0, screenWidth, screenHeight);
               }
            }
         }

         abw = 0;
         offsetX += aw;
         aw = 0;
      }
      if(marker == 0 || marker > 2)
         for(int i = 0; i < (maxRows + 1) - scrollTop; i++)
            if(maxRows - scrollTop != 0 && i * minRowHeight < h)
               g.drawLine(colX, rowH + i * minRowHeight, colX + offsetX, rowH + i * minRowHeight);
   }

   private void loadPlayers() {
      LevelReader ir = openReader("PLAY");
      // The count is read as an unsigned byte, 0 to 255. A count of 0 makes the average division
      // throw ArithmeticException.
      int total = ir.readByte() & 255;
      cardNames = new String[total];
      cardValues = new int[total];
      int sub = 0;
      for(int i = 0; i < cardNames.length; i++) {
         cardNames[i] = ir.readString();
         cardValues[i] = ir.readByte() & 255;
         sub += cardValues[i];
      }
      // Integer division truncates the average.
      averageStrength = sub / total;
   }

   /**
    * Stores the literal "" that the identity comparisons elsewhere test against.
    */
   private static void clearCards(String entries[][]) {
      for(int i = 0; i < entries.length; i++)
         for(int i2 = 0; i2 < entries[i].length; i2++)
            entries[i][i2] = "";
   }

   private void paintHatch(Graphics g, int x, int y, int w, int h) {
      g.setColor(hatchColor);
      g.setClip(0, 0, screenWidth, screenHeight);
      int xr = w;
      int yr = h;
      if(h > xr) {
         xr = h;
         yr = w;
      }
      g.setClip(x, y, w, h);
      // Diagonals 2 pixels apart, run to w+h, cover the whole clipped rectangle whatever its
      // shape.
      for(int i = 0; i < xr + yr; i += 2)
         g.drawLine(x + i, y, x, y + i);
      g.setColor(foregroundColor);
      g.setClip(0, 0, screenWidth, screenHeight);
      // The outline is drawn unclipped, one pixel wider and taller than w by h.
      g.drawRect(x, y, w, h);
   }

}
