import javax.microedition.lcdui.Image;

/**
 * Screen and menu controller run as one state machine on the number in state. It holds the
 * save-record fields, the shop, the name entry and the race setup, and each call to tick advances
 * one frame of whichever screen is active.
 */
public final class FontRenderer extends GameState {

	private boolean active2;
	private int mode;
	private MidiPlayer[] items;
	private int pageCount;
	private boolean soundEnabled;
	public byte lineGap;
	public byte smallGap;
	private int saveSlot;
	private int pendingSlot;
	private Image backgroundImage;
	private Image bannerImage;
	private Image thumbnailImage;
	private int foregroundColor;
	private int gridRows;
	public int blinkCounter;
	private int idleTicks = 0;
	private int initStep;
	private int margin;
	private int headerHeight;
	private int leftMargin;
	private int cursorIndex;
	private String[] textParts;
	private String[] wrappedLines;
	private String itemTitle;
	private int[] menuActions;
	private int fontSize;
	private boolean confirmed;
	private TextView animator;
	private Board board;
	private int finalScore;
	private String footerText2;
	private int mode2;
	private int clipY;
	private boolean[] achieved = new boolean[17];
	private int[] codeTable = { 1, 10, 15, 11, 12, 13, 14, 16 };
	private boolean[] bonusFlags = new boolean[3];
	private int bonus;
	private int penalty;
	private int[] percents = new int[3];
	private int[] opponentScores = new int[3];
	private int cash;
	private int currentBid;
	private int[] cells = new int[77];
	private String emptyLabel = "";
	private int currentPlayer;
	private char[] nameChars = new char[10];
	private int playerIndex;
	private int cursorPos;
	private int blinkTimer;
	private boolean cursorDirty;
	private int columnIndex;
	private boolean columnVisible;
	private boolean refreshMenu = false;
	private boolean hasHint = false;
	private boolean hasAlert = false;
	private boolean fireHeld = false;
	private int[] order = { 0, 1, 2, 3 };
	private int[] slotStart = new int[4];
	private int[] keyCodeMap = { 86, 83, 87, 85, 81, 80, 84, 82 };
	private boolean[] enabledItems;
	private static final byte[] achievementIds = { 1, 10, 11, 12, 13, 14, 15, 16 };
	private int[] gridX;
	private int[] colCounts;
	private static final byte[] rankOrder = { 16, 1, 15, 11, 14, 13, 10, 12 };
	private int rankIndex;
	private int phase;
	private int[][] grid;
	private boolean bonusEnabled;
	private int[] counters;
	private boolean active;
	private int selectedCol;
	private boolean[] achievements;
	private int bonusPoints;
	private int bonusCount;
	private boolean busy;
	private boolean[] activeFlags;
	private byte fillMode;
	private int selectedIndex;
	private int subIndex;
	private int savedIndex;

	/**
	 * Handles one frame of input for the current state. A handled key flag is set to false so the
	 * same press does not fire again on the next tick.
	 */
	public final void tick() {
		// This shared frame counter is the timer for the splash (3), intro (5), pause (7) and
		// loading (1) states. The loader sets it back to 0 after each step it runs.
		blinkCounter++;
		if(this.state == 11) {
			if(cancelKey) {
				cancelKey = false;
				stopSelected();
				buildMenu(false);
				state = 19;
				if(mode2 != 1 && mode2 != 0) {
					buildMenu(false);
					return;
				} else {
					buildMenu(true);
					return;
				}
			} else {
				board.update();
			}
		} else if(this.state == 19) {
			advance();
			if(confirmKey || actionKey || menuKey) {
				menuKey = false;
				actionKey = false;
				confirmKey = false;
				switch(menuActions[selectedIndex]) {
				default:
					break;
				case 6:
					if(!active2) {
						active2 = true;
						// Both branches set mode to 1, so key 3 always stores 1. The label can
						// then only be string 12 when on, or strings 11 and 14 when off.
						mode = 1;
						selectItem(2);
					} else {
						active2 = false;
						mode = 1;
						stopSelected();
					}
					storeValue(3, mode);
					saveValues();
					String s = "";
					if(!active2) {
						s = getString(11) + " " + getString(14);
					} else if(mode == 1) {
						s = getString(12);
					} else {
						s = getString(13);
					}
					setItem(selectedIndex, s);
					confirmed = true;
					break;
				case 8:
					setState(menuActions[selectedIndex]);
					break;
				case 11:
					selectItem(2);
					setMessageIds(-1, 19, -1, false);
					state = menuActions[selectedIndex];
					break;
				case 53:
					board.initRace(mode2, currentBid, currentPlayer, percents, opponentScores, order, slotStart, mode2 == 4, activeFlags);
					state = 11;
					break;
				}
			}
		} else if(this.state == 16) {
			if(mode2 > 2 && mode2 < 6) {
				if(confirmKey || actionKey) {
					hasHint = false;
					hasAlert = false;
					fireHeld = false;
					if(!busy) {
						actionKey = false;
						confirmKey = false;
						// Every flag is set true again before the next phase or screen begins.
						for(int i = 0; i < activeFlags.length; i++)
							activeFlags[i] = true;

						if(clipY == 45) {
							// Phase advances while below 14, and each confirm moves one step.
							// After that the run ends in state 58.
							if(phase < 14) {
								phase++;
								selectedIndex = 0;
								active = true;
								board.unloadImages();
								setState(45);
							} else {
								board.unloadImages();
								selectItem(0);
								setState(58);
							}
						}
					} else {
						busy = false;
						board.unloadImages();
						setState(37);
					}
				}
			} else if(mode2 >= 6) {
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					if(mode2 > 8) {
						// Key 57 set to 1 records that the intro screen has been seen, so menu 34
						// will not route through state 36 again.
						storeValue(57, 1);
						saveValues();
						board.unloadImages();
						if(fontSize == 34) {
							if(clipY == 45 || clipY == 44 || clipY == 46)
								setState(48);
							else
								setState(clipY);
						} else {
							setState(fontSize);
						}
					} else {
						setState(36);
					}
				}
			} else if(confirmKey || actionKey) {
				actionKey = false;
				confirmKey = false;
				selectItem(0);
				board.unloadImages();
				setState(8);
			}
		} else if(this.state == 17) {
			if(mode2 >= 6) {
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					selectedIndex = 0;
					confirmed = true;
					showDialog(getString(123), getString(1), getString(2), 36, fontSize, true, true, false);
				}
			} else if(confirmKey || actionKey) {
				actionKey = false;
				confirmKey = false;
				board.unloadImages();
				setState(8);
			}
		} else if(this.state == 1) {
			// loading runs one step every few ticks
			int limit = 2;
			// Step 11 holds for 60 ticks instead of 2. Steps 6 to 11 load nothing, so they only
			// add delay before step 12.
			if(initStep == 11) {
				limit = 60;
			}
			if(blinkCounter > limit) {
				blinkCounter = 0;
				if(initStep == 0) {
					saveSlot = 0;
					cursorIndex = -1;
					fontSize = 0;
					footerText2 = "AAA";
					emptyLabel = "";
					for(int i = 1; i < 5; i++)
						footerText2 += "_";

					// first run: write the default records
					if(readValue(0) == 0) {
						storeValue(0, 1);
						// Eight default entries go into each of the two tables, 0 and 1.
						for(int j = 0; j < 2; j++) {
							addEntry(10000, "MIKE ", j);
							addEntry(9000, "ANNE ", j);
							addEntry(8000, "TIM  ", j);
							addEntry(7000, "TERRY", j);
							addEntry(6000, "KATE ", j);
							addEntry(5000, "PAUL ", j);
							addEntry(4000, "PETER", j);
							addEntry(3000, "LUCY ", j);
						}

						storeValue(4, 1);
						// Key 57 at 0 means the intro has not been seen.
						storeValue(57, 0);
						storeValue(11, 0);
						resetState(0);
					} else {
						bonus = readValue(13);
						penalty = readValue(14);

						// The three percents come from keys 15, 16 and 17.
						for(int pos = 0; pos < percents.length; pos++)
							percents[pos + 0] = readValue(15 + pos);

						// Only entries 1 and 2 are read back. Entry 0 keeps its value from the
						// constructor.
						opponentScores[1] = readValue(18);
						opponentScores[2] = readValue(19);
						int p = readValue(20);
						for(int pos = 0; pos < bonusFlags.length; pos++)
							bonusFlags[pos] = (p & 1 << pos) != 0;

						p = readValue(21);
						// All 17 flags fit in the low bits of one int.
						for(int pos = 0; pos < achieved.length; pos++)
							achieved[pos] = (p & 1 << pos) != 0;

						for(int pos = 0; pos < nameChars.length; pos++)
							nameChars[pos] = (char) readValue(36 + pos);

						for(int pos = 0; pos < cells.length; pos++)
							cells[pos] = readValue(75 + pos);

						for(int pos = 0; pos < gridX.length; pos++) {
							// colCounts has to be at least as long as gridX. colCounts starts at
							// key 161, which leaves gridX room for 8 keys.
							gridX[pos] = readValue(153 + pos);
							colCounts[pos] = readValue(161 + pos);
						}

						for(int j = 0; j < grid.length; j++) {
							for(int k = 0; k < grid[0].length; k++)
								grid[j][k] = readValue(170 + (j << 3) + k);

						}

						for(int pos = 0; pos < counters.length; pos++)
							counters[pos] = readValue(178 + pos);

						playerIndex = readValue(56);
						cash = readValue(244);
						p = readValue(265);
						for(int pos = 0; pos < achievements.length; pos++)
							achievements[pos] = (p & 1 << pos) != 0;

						bonusPoints = readValue(269);
						bonusCount = readValue(270);
					}
				}

				if(initStep == 1) {
					loadFonts();
				}
				if(initStep == 2) {
					loadStrings(true);
				}
				if(initStep == 3) {
					menuActions = new int[16];
					LevelReader lh = openLevelReader("C");
					// The first three bytes of resource "C" are skipped. The fourth and fifth give
					// the colour and the row count.
					lh.readByte();
					lh.readByte();
					lh.readByte();
					foregroundColor = lh.readByte();
					gridRows = lh.readByte();
					setMessageIds(-1, -1, -1, true);
					leftMargin = 16;
					// This is a quarter plus a sixteenth of the screen height. For example, 320
					// gives 80 + 20 = 100.
					headerHeight = (screenHeight >> 2) + (screenHeight >> 4);

					if(bannerImage == null)
						bannerImage = loadImage("BB");
					if(bannerImage != null) {
						margin = bannerImage.getHeight();
					} else {
						// Without the banner image the margin is 1.5 line gaps. For example, a
						// lineGap of 12 gives 18.
						margin = lineGap + (lineGap >> 1);
					}
				}
				if(initStep == 4) {
					loadPlayers();
				}
				if(initStep == 5) {
					items = new MidiPlayer[3];
					items[0] = loadMusic("MMENU");
					items[1] = loadMusic("MJINGLE");
					items[2] = loadMusic("MINGAME");
				}
				if(initStep == 12) {
					// Key 1 at 0 means no slot has been chosen yet. The slot screen opens with
					// pendingSlot at -1 to mark this first pick.
					if(readValue(1) == 0) {
						pendingSlot = -1;
						setState(2);
						return;
					}
					saveSlot = readValue(2);
					loadStrings(false);
					setState(6);
				}
				initStep++;
			}
		} else if(this.state == 2) {
			advance();
			if(confirmKey || actionKey || menuKey) {
				menuKey = false;
				actionKey = false;
				confirmKey = false;
				soundEnabled = true;
				saveSlot = menuActions[selectedIndex];
				storeValue(1, 1);
				storeValue(2, saveSlot);
				saveValues();
				// A first pick goes on to state 6. A later pick comes from options and goes back
				// to state 9.
				if(pendingSlot == -1) {
					pendingSlot = saveSlot;
					setState(6);
				} else {
					pendingSlot = saveSlot;
					fontSize = 2;
					setState(9);
				}
				loadStrings(false);
			}
			if(cancelKey) {
				cancelKey = false;
				// Cancel does nothing on the first pick, so a slot has to be chosen.
				if(pendingSlot != -1) {
					saveSlot = pendingSlot;
					fontSize = 2;
					setState(9);
				}
			}
		} else if(this.state == 3) {
			if(blinkCounter > 150 || menuKey || actionKey) {
				setState(1);
			}
		} else if(this.state == 6) {

			advance();
			animator.update();
			if(confirmKey || actionKey || menuKey) {
				menuKey = false;
				actionKey = false;
				confirmKey = false;
				switch(menuActions[selectedIndex]) {
				case 1:
					active2 = true;
					setState(5);
					break;
				case 2:
					active2 = false;
					setState(5);
					break;
				}
			}

		} else if(this.state == 5) {

			// The intro closes on a key or after 150 ticks, and the background image is released.
			if(menuKey || actionKey || blinkCounter > 150) {
				backgroundImage = null;
				setState(8);
			}

		} else if(this.state == 7) {

			if(blinkCounter > 4) {
				// A short pause of more than 4 ticks, then the state stored in pageCount.
				setState(pageCount);
			}

		} else if(this.state == 21) {

			if(cancelKey) {
				cancelKey = false;
				soundEnabled = true;
				fontSize = this.state;
				cursorIndex = -1;
				setState(8);
			}

		} else if(this.state == 64) {
			idleTicks++;
			if(idleTicks > 75) {
				// If the intro has not been seen, state 36 comes first and then returns through
				// fontSize 34.
				if(readValue(57) == 0) {
					selectedIndex = 0;
					mode2 = 6;
					fontSize = 34;
					setState(36);
				} else {
					setState(48);
				}
			}

		} else if(this.state == 8) {

			advance();
			if(confirmKey || actionKey || menuKey) {
				menuKey = false;
				actionKey = false;
				confirmKey = false;
				savedIndex = selectedIndex;
				switch(menuActions[selectedIndex]) {
				case 9:
					soundEnabled = true;
					setState(menuActions[selectedIndex]);
					break;
				case 13:
				case 15:
					soundEnabled = true;
					setState(menuActions[selectedIndex]);
					break;
				case 21:
					soundEnabled = true;
					cursorIndex = -1;
					setState(menuActions[selectedIndex]);
					break;
				case 22:
					showDialog(getString(204), getString(1), getString(2), 22, state, false, false, true);
					break;
				case 31:
					soundEnabled = true;
					mode2 = 0;
					setState(menuActions[selectedIndex]);
					this.subIndex = 0;
					break;
				case 33:
					soundEnabled = true;
					mode2 = 2;
					setState(menuActions[selectedIndex]);
					this.subIndex = 0;
					break;
				case 34:
					soundEnabled = true;
					if(readValue(169) == 0) {
						setState(38);
					} else {
						// rebuild the stored name without its leading and trailing padding
						int m = 0;
						// The name is trimmed the same way as in state 38. For example,
						// "--AB-C----" becomes "AB-C------", then "AB-C" padded with spaces, and
						// finally the label "AB C".
						char[] cha = new char[nameChars.length];
						while(m < nameChars.length) {
							if(nameChars[m] != '-') {
								break;
							}
							m++;
						}
						for(int m2 = 0; m2 < cha.length; m2++) {
							if(m < nameChars.length) {
								cha[m2] = nameChars[m];
							} else {
								cha[m2] = '-';
							}
							m++;
						}

						for(int m2 = cha.length - 1; m2 > -1; m2--) {
							if(cha[m2] != '-') {
								break;
							}
							cha[m2] = ' ';
						}

						emptyLabel = "";
						for(int m2 = 0; m2 < cha.length;) {
							if(cha[m2] == ' ')
								break;
							if(cha[m2] != '-') {
								emptyLabel += "" + cha[m2];
							} else {
								emptyLabel += " ";
							}
							m2++;
						}

						setState(menuActions[selectedIndex]);
					}
					break;
				case 35:
				case 60:
					soundEnabled = true;
					setState(menuActions[selectedIndex]);
					break;
				case 36:
					soundEnabled = true;
					mode2 = 6;
					fontSize = 8;
					setState(menuActions[selectedIndex]);
					break;
				default:
					break;
				}
			}
		}

		// This second chain runs in the same tick after the first one. A state set above is
		// handled here at once unless that branch returned.
		if(!(this.state == 31 || this.state == 32 || this.state == 33 || this.state == 44 || this.state == 45 || this.state == 46)) {
			if(this.state == 36) {
				animator.update();
				if(confirmKey || actionKey) {
					soundEnabled = true;
					actionKey = false;
					confirmKey = false;
					selectItem(2);
					setState(11);
				} else if(cancelKey) {
					soundEnabled = true;
					storeValue(57, 1);
					saveValues();
					cancelKey = false;
					board.unloadImages();
					// fontSize holds the state to return to. The value 34 means going back to the
					// screen in clipY, and the 44, 45 and 46 screens are reached through 48.
					if(fontSize == 34) {
						if(clipY == 45 || clipY == 44 || clipY == 46)
							setState(48);
						else
							setState(clipY);
					} else {
						setState(fontSize);
					}
				}

			} else if(this.state == 48) {
				updateScroll();
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					soundEnabled = true;
					if(mode2 == 4) {
						setState(56);
					} else {
						selectItem(1);
						setState(37);
					}
				} else if(cancelKey) {
					cancelKey = false;
					// Cancel only leaves this screen in modes 3 to 5.
					if(mode2 == 4 || mode2 == 3 || mode2 == 5)
						setState(34);
				}

			} else if(this.state == 54) {
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					int r = 0;
					// Only cash above 80000 makes a high-score entry in table 0, followed by the
					// name view in state 21.
					if(cash > 80000) {
						r = 1;
						finalScore = cash;
						footerText2 = emptyLabel;
						cursorIndex = addEntry(finalScore, footerText2, 0);
						saveValues();
						setState(21);
					}

					if(mode2 == 4)
						resetState(2);

					// r keeps setState(34) from replacing state 21 after a qualifying score.
					if(r != 0)
						return;

					setState(34);
				}
			} else if(this.state == 39) {
				setMessageIds(3, 5, -1, true);
				resetState(0);
				setState(9);

			} else if(this.state == 58) {
				animator.update();
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					selectedIndex = 0;
					setState(57);
				}
			} else if(this.state == 57) {
				animator.update();
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					if(selectedIndex == 0) {
						// The first confirm shows the second page, and the second confirm closes
						// the round.
						selectedIndex++;
						setState(57);
					} else if(selectedIndex == 1) {
						bonus++;
						phase = 0;
						storeValue(13, bonus);
						storeValue(5, 1);
						// Both counters go up, and all of them are written back to keys 178
						// onward.
						counters[playerIndex]++;
						counters[rankIndex]++;
						for(int i = 0; i < counters.length; i++)
							storeValue(178 + i, counters[i]);

						saveValues();
						// bonus rises once per round, so the final screen 54 comes after the 70th
						// round.
						if(bonus > 69) {
							setState(54);
						} else {
							setState(47);
						}

					}
				}
			} else if(this.state == 56) {
				animator.update();
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					setState(45);
				} else if(cancelKey) {
					cancelKey = false;
					setState(48);
				}
			} else if(this.state == 37) {

				updateScroll();
				if(menuKey || actionKey) {
					actionKey = false;
					menuKey = false;
					selectItem(2);
					setState(11);
				}
			} else if(this.state == 38) {
				int m = 0;
				if(confirmKey && !actionKey) {
					actionKey = false;
					confirmKey = false;
					// Entry goes in stages: 0 picks a row, 1 a column, 2 the name, and a confirm
					// at stage 2 saves.
					if(fillMode > 1) {
						int m2 = 0;
						char[] cha = new char[nameChars.length];
						while(m2 < nameChars.length) {
							if(nameChars[m2] != '-') {
								break;
							}
							m2++;
						}
						for(m = 0; m < cha.length; m++) {
							if(m2 < nameChars.length) {
								cha[m] = nameChars[m2];
							} else {
								cha[m] = '-';
							}
							m2++;
						}

						for(m = cha.length - 1; m > -1; m--) {
							if(cha[m] != '-') {
								break;
							}
							cha[m] = ' ';
						}

						emptyLabel = "";
						boolean hasText = false;
						for(m = 0; m < cha.length;) {
							if(cha[m] == ' ')
								break;
							if(cha[m] != '-') {
								emptyLabel += "" + cha[m];
								hasText = true;
							} else {
								emptyLabel += " ";
							}
							m++;
						}
						// A name with no letters is not accepted, and the screen stays open.
						if(!hasText)
							return;
						for(int i = 0; i < nameChars.length; i++)
							storeValue(36 + i, nameChars[i]);

						// The row picks an index into rankOrder, which is then turned into its
						// position in achievementIds. For example, row 0 gives 86 - 80 = 6,
						// rankOrder[6] = 10, and so playerIndex is 1. Every rankOrder value is
						// present in achievementIds, so the result always lies in 0 to 7.
						playerIndex = rankOrder[keyCodeMap[selectedIndex] - 80];
						for(int i = 0; i < achievementIds.length; i++) {
							if(playerIndex != achievementIds[i])
								continue;
							playerIndex = i;
							break;
						}

						storeValue(56, playerIndex);
						storeValue(245, selectedCol);
						storeValue(169, 1);
						saveValues();
						setState(34);
					} else {
						fillMode++;
					}
				} else if(fillMode == 1) {
					if(leftKey || leftKeyAlt) {
						leftKeyAlt = false;
						leftKey = false;
						selectedCol--;
					}
					if(rightKey || rightKeyAlt) {
						rightKeyAlt = false;
						rightKey = false;
						selectedCol++;
					}
					// The column is held within 0 to 5.
					if(selectedCol < 0)
						selectedCol = 0;
					if(selectedCol > 5)
						selectedCol = 5;
				} else if(fillMode == 0) {
					subIndex = selectedIndex;
					if(!downKey && !downKeyAlt) {
						if(upKey || upKeyAlt) {
							upKeyAlt = false;
							upKey = false;
							selectedIndex--;
						}
					} else {
						downKeyAlt = false;
						downKey = false;
						selectedIndex++;
					}
					// The row is held within 0 to 7, the size of keyCodeMap.
					if(selectedIndex > keyCodeMap.length - 1)
						selectedIndex = keyCodeMap.length - 1;
					if(selectedIndex < 0)
						selectedIndex = 0;
				} else if(fillMode == 2) {
					// keypad text entry: each key cycles through the letters between k and l
					int k = 0;
					int l = 0;
					boolean flag = false;
					if(key3) {
						k = 68;
						l = 70;
						flag = true;
						key3 = false;
					} else if(upKeyAlt) {
						k = 71;
						l = 73;
						flag = true;
						upKeyAlt = false;
					} else if(menuKey) {
						k = 74;
						l = 76;
						flag = true;
						menuKey = false;
					} else if(downKeyAlt) {
						k = 77;
						l = 79;
						flag = true;
						downKeyAlt = false;
					} else if(key7) {
						k = 80;
						l = 83;
						flag = true;
						key7 = false;
					} else if(rightKeyAlt) {
						k = 84;
						l = 86;
						flag = true;
						rightKeyAlt = false;
					}
					if(leftKeyAlt) {
						// This key cycles the codes 65 to 67. A slot that already holds a higher
						// code moves the cursor on first.
						leftKeyAlt = false;
						if('C' < nameChars[cursorPos]) {
							cursorPos++;
							columnIndex = 0;
						} else {
							columnIndex++;
							if(columnIndex > 2) {
								columnIndex = 0;
							}
						}
						if(cursorPos > nameChars.length - 1) {
							cursorPos = nameChars.length - 1;
						}
						nameChars[cursorPos] = (char) (65 + columnIndex);
						cursorDirty = true;
						blinkTimer = 0;
					} else if(flag) {
						// A key whose range does not hold the current character moves to the next
						// slot, unless that slot is still '-'. Pressing the same key again cycles
						// within its range.
						if(l < nameChars[cursorPos] || k > nameChars[cursorPos]) {
							if('-' != nameChars[cursorPos]) {
								cursorPos++;
								columnIndex = 0;
							} else {
								columnIndex++;
								// The index wraps after l - k. For example, k = 80 and l = 83
								// cycle through four codes.
								if(columnIndex > l - k) {
									columnIndex = 0;
								}
							}
						} else {
							columnIndex++;
							if(columnIndex > l - k) {
								columnIndex = 0;
							}
						}
						if(cursorPos > nameChars.length - 1) {
							cursorPos = nameChars.length - 1;
						}
						nameChars[cursorPos] = (char) (k + columnIndex);
						cursorDirty = true;
						blinkTimer = 0;
					} else if(key9) {
						key9 = false;
						// key9 cycles the four codes from 87. The '-' test keeps an empty slot
						// from being skipped.
						if('W' > nameChars[cursorPos] && '-' != nameChars[cursorPos]) {
							cursorPos++;
							columnIndex = 0;
						} else {
							columnIndex++;
							if(columnIndex > 3) {
								columnIndex = 0;
							}
						}
						if(cursorPos > nameChars.length - 1) {
							cursorPos = nameChars.length - 1;
						}
						nameChars[cursorPos] = (char) (87 + columnIndex);
						cursorDirty = true;
						blinkTimer = 0;
					} else if(moveRequested) {
						moveRequested = false;
						cursorPos++;
						// An index of -1 makes the next press start at offset 0.
						columnIndex = -1;
						blinkTimer = 0;
					}
					if(cancelKey) {
						cancelKey = false;
						if(cursorPos == 0) {
							// cancelKey is cleared here, so the check after this block does not
							// step fillMode back a second time.
							fillMode--;
						} else {
							nameChars[cursorPos] = '-';
							cursorPos--;
							if(cursorPos < 0) {
								cursorPos = 0;
							}
							columnIndex = -1;
							if(nameChars[cursorPos] != '-') {
								nameChars[cursorPos] = '-';
							}
							blinkTimer = 0;
							cursorDirty = false;
						}
					} else if(cursorDirty) {
						blinkTimer++;
					}
					// confirm the current letter after a pause
					if(blinkTimer > 50) {
						blinkTimer = 0;
						columnIndex = -1;
						cursorDirty = false;
						cursorPos++;
					}
					// The cursor stops at the last slot, and further letters overwrite it.
					if(cursorPos > nameChars.length - 1) {
						cursorPos = nameChars.length - 1;
					}
				}
				// Cancel in stages 0 and 1 steps back one stage. Going below 0 leaves for the main
				// menu.
				if(cancelKey) {
					cancelKey = false;
					fillMode--;
					if(fillMode < 0) {
						setState(8);
						return;
					}
				}
			} else if(this.state == 60 || this.state == 61) {
				animator.update();
				int previousSub = this.subIndex;
				if(upKey) {
					upKey = false;
					this.subIndex--;
				} else if(downKey) {
					downKey = false;
					this.subIndex++;
				}
				if(this.subIndex < 0) {
					this.subIndex = 0;
				}
				if(this.subIndex > enabledItems.length - 1) {
					this.subIndex = enabledItems.length - 1;
				}
				// The text is only rebuilt when the selection changes, not on every frame.
				if(previousSub != this.subIndex) {
					textParts = wrapText(getString(180 + this.subIndex), 80000, 16, 0);
					wrappedLines = wrapText(textParts[0], screenWidth - ((leftMargin + lineGap) << 1), 16, 0);
					// The body starts below the header, the title lines and half the thumbnail.
					int top = headerHeight + margin + smallGap + wrappedLines.length * lineGap + (smallGap << 1) + (thumbnailImage.getHeight() >> 1);
					animator.setText(textParts[1], leftMargin, top, screenWidth - (leftMargin << 1), screenHeight - top - margin - lineGap, 16, 0, 1, 0, -1);
					textParts = null;
				}
				if(cancelKey) {
					cancelKey = false;
					setState(8);
					this.subIndex = 0;
				}
			} else if(this.state == 9) {
				advance();
				if(cancelKey) {
					soundEnabled = true;
					fontSize = 9;
					setState(8);
				}
				if(confirmKey || actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					switch(menuActions[selectedIndex]) {
					case 2:
						soundEnabled = true;
						setState(2);
						return;
					case 6:
						if(!active2) {
							active2 = true;
							mode = 1;
							selectItem(0);
						} else {
							stopSelected();
							mode = 1;
							active2 = false;
						}
						storeValue(3, mode);
						saveValues();
						String s = "";
						if(!active2) {
							s = getString(11) + " " + getString(14);
						} else if(mode == 1) {
							s = getString(12);
						} else if(mode == 2) {
							s = getString(13);
						}
						setItem(selectedIndex, s);
						return;
					case 39:
						showDialog(getString(202), getString(1), getString(2), 39, 9, false, false, true);
						break;
					default:
						break;
					}
				}
			} else if(this.state == 13 || this.state == 14) {
				animator.update();
				if(cancelKey) {
					soundEnabled = true;
					fontSize = this.state;
					setState(8);
				}
			} else if(this.state == 15) {
				advance();
				if(cancelKey) {
					soundEnabled = true;
					fontSize = 15;
					cancelKey = false;
					setState(8);
				}
				if(confirmKey || actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					switch(menuActions[selectedIndex]) {
					case 40:
						soundEnabled = true;
						setState(40);
						return;
					case 41:
						soundEnabled = true;
						setState(41);
						return;
					case 42:
						soundEnabled = true;
						setState(42);
						break;
					default:
						break;
					}
				}
			} else if(this.state == 34) {
				advance();
				if(cancelKey) {
					soundEnabled = true;
					fontSize = 15;
					cancelKey = false;
					setState(8);
				}
				if(confirmKey || actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					if(menuActions[selectedIndex] != 47) {
						clipY = menuActions[selectedIndex];
						if(menuActions[selectedIndex] == 45) {
							phase = 0;
							mode2 = 4;
							setState(64);
							return;
						}
						if(readValue(57) == 0) {
							fontSize = menuActions[selectedIndex];
							selectedIndex = 0;
							mode2 = 6;
							fontSize = 34;
							setState(36);
							return;
						}
						if(clipY == 45 || clipY == 44 || clipY == 46)
							setState(48);
						else
							setState(clipY);
						return;
					}
					fontSize = 34;
					setState(47);
				}
			} else if(this.state == 47) {
				String s = "";
				advance();
				int previousSub = this.subIndex;
				if(upKey || upKeyAlt) {
					upKeyAlt = false;
					upKey = false;
					leftKeyAlt = false;
					leftKey = false;
					this.subIndex--;
				}
				if(downKey || downKeyAlt) {
					leftKeyAlt = false;
					leftKey = false;
					downKeyAlt = false;
					downKey = false;
					this.subIndex++;
				}
				if(this.subIndex > 2) {
					this.subIndex = 2;
				}
				if(this.subIndex < 0) {
					this.subIndex = 0;
				}
				// label of the next upgrade level and its price
				if(this.subIndex == 1) {
					int level = opponentScores[1];
					int price;
					// The upgrade price is 4000 at level 0, 8000 at level 1 and 16000 at level 2.
					// Level 3 is the maximum and shows no price.
					if(level < 3) {
						price = 4000 + (opponentScores[1] == 2 ? 6000 : 4000) * opponentScores[1];
					} else {
						price = 0;
					}
					s = "" + (level == 3 ? getString(132) + " " + level : getString(194) + " " + (level + 1))
							+ (price == 0 ? "" : " ($" + price + ")");
				} else if(this.subIndex == 2) {
					int level = opponentScores[2];
					int price;
					if(level < 3) {
						// The upgrade price is 3000, 6000 and 9000 for levels 0 to 2.
						price = 3000 + 3000 * opponentScores[2];
					} else {
						price = 0;
					}
					s = "" + (level == 3 ? getString(132) + " " + level : getString(194) + " " + (level + 1))
							+ (price == 0 ? "" : " ($" + price + ")");
				}
				// The menu is rebuilt on a change of category or after any purchase. The label s
				// worked out above is only used here.
				if(this.subIndex != previousSub || refreshMenu) {
					int count = 0;
					refreshMenu = false;
					count++;
					if(this.subIndex != 0) {
						count++;
					}
					String[] labels = new String[count];
					labels[0] = this.subIndex == 0 ? getString(192) : getString(131);
					menuActions[0] = 62;
					if(this.subIndex != 0) {
						labels[1] = s;
						menuActions[1] = 63;
					}
					int y = margin + headerHeight;
					if(backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
						y = screenHeight - margin - lineGap - (lineGap << 2);
					} else if(backgroundImage.getHeight() > 340) {
						y = screenHeight - margin - lineGap - (lineGap << 2);
					}
					createMenu(leftMargin, y, screenWidth - (leftMargin << 1), lineGap << 2, labels, 2, 0, 16, 12, 1, selectedIndex, 0, false);
					setMessageIds(3, -1, -1, true);
				}
				if(actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					// Forces the labels to refresh on the next tick so new prices and levels show.
					refreshMenu = true;
					if(this.subIndex == 1) {
						switch(menuActions[selectedIndex]) {
						case 62:
							if(percents[1] > 0 && cash >= 120) {
								// A repair costs 120 per point. When cash is short, only whole
								// points are bought. For example, cash 500 with 10 points repairs
								// 4 points, leaving 6 points and cash 20.
								if(percents[1] * 120 <= cash) {
									cash -= percents[1] * 120;
									percents[1] = 0;
								} else {
									int units = cash / 120;
									percents[1] -= units;
									cash -= units * 120;
								}
								storeValue(16, percents[1]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						case 63:
							// This uses the same price and level-3 limit as the label. An upgrade
							// also clears this damage.
							if(cash >= 4000 + (opponentScores[1] == 2 ? 6000 : 4000) * opponentScores[1] && opponentScores[1] < 3) {
								cash -= 4000 + (opponentScores[1] == 2 ? 6000 : 4000) * opponentScores[1];
								opponentScores[1]++;
								percents[1] = 0;
								storeValue(16, percents[1]);
								storeValue(18, opponentScores[1]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						default:
							break;
						}
					} else if(this.subIndex == 2) {
						switch(menuActions[selectedIndex]) {
						case 62:
							if(percents[2] > 0 && cash >= 8) {
								// Shifting left by 3 is 8 per point, the same as the multiply
								// below.
								if((percents[2] << 3) <= cash) {
									cash -= 8 * percents[2];
									percents[2] = 0;
								} else {
									int units = cash / 8;
									percents[2] -= units;
									cash -= units << 3;
								}
								storeValue(17, percents[2]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						case 63:
							if(cash >= 3000 + 3000 * opponentScores[2] && opponentScores[2] < 3) {
								cash -= 3000 + 3000 * opponentScores[2];
								opponentScores[2]++;
								percents[2] = 0;
								storeValue(17, percents[2]);
								storeValue(19, opponentScores[2]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						default:
							break;
						}
					} else if(this.subIndex == 0) {
						switch(menuActions[selectedIndex]) {
						case 62:
							if(percents[0] > 0 && cash >= 10) {
								if(percents[0] * 10 <= cash) {
									cash -= 10 * percents[0];
									percents[0] = 0;
								} else {
									int units = cash / 10;
									percents[0] -= units;
									cash -= units * 10;
								}
								storeValue(15, percents[0]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						default:
							break;
						}
					}
				}
				if(confirmKey) {
					selectedIndex = 0;
					confirmKey = false;
					// High damage on all three counts together with cash under 5 counts as game
					// over.
					if(percents[1] >= 70 && percents[0] >= 20 && percents[2] >= 45 && cash < 5) {
						if(clipY == 45) {
							resetState(2);
						} else if(clipY == 44) {
							resetState(1);
						}
						showDialog(getString(53), getString(3), "", 8, -1, true, false, false);
					}
					if(clipY != 45 && clipY != 44) {
						if(clipY == 46) {
							setState(34);
						} else {
							setState(clipY);
						}
					} else {
						setState(48);
					}
				}
			} else if(this.state == 40 || this.state == 41 || this.state == 42) {
				animator.update();
				if(cancelKey) {
					soundEnabled = true;
					setState(15);
				}
			} else if(this.state == 35) {
				animator.update();
				if(cancelKey) {
					soundEnabled = true;
					fontSize = 35;
					cancelKey = false;
					setState(8);
				}
				int previousIndex = this.selectedIndex;
				if(this.selectedIndex != previousIndex) {
					thumbnailImage = loadImage("TH" + this.selectedIndex);
					int top = headerHeight + margin + thumbnailImage.getHeight() + (thumbnailImage.getHeight() >> 2)
							+ (thumbnailImage.getHeight() >> 3) + smallGap;
					int height = screenHeight - margin - headerHeight - margin - thumbnailImage.getHeight() - (thumbnailImage.getHeight() >> 2)
							- (thumbnailImage.getHeight() >> 3) - (smallGap << 1);
					animator.setText(getString(109 + this.selectedIndex), leftMargin, top - (lineGap >> 1), screenWidth - (leftMargin << 1), height + lineGap, 16, 0,
							1, 0, -1);
					return;
				}
			} else if(this.state == 30) {
				advance();
				if(confirmKey || actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					soundEnabled = true;
					setState(menuActions[selectedIndex]);
				}
			}
		} else {

			animator.update();
			int previousIndex = this.selectedIndex;
			if(this.state == 31 || this.state == 32 || this.state == 33) {
				if(upKeyAlt || upKey) {
					this.selectedIndex--;
					upKey = false;
					upKeyAlt = false;
				}
				if(downKeyAlt || downKey) {
					this.selectedIndex++;
					downKey = false;
					downKeyAlt = false;
				}
				if(this.selectedIndex < 0) {
					this.selectedIndex = 0;
				}
				if(this.selectedIndex > codeTable.length - 1) {
					this.selectedIndex = codeTable.length - 1;
				}
				// Codes 1 to 13 other than 5 and 10 give 0, or 1 for codes 2 to 4. Every other
				// code gives 2. For example, codeTable 10 and 15 give 2, and 11 gives 0.
				if(codeTable[this.selectedIndex] >= 1 && codeTable[this.selectedIndex] != 5 && codeTable[this.selectedIndex] != 10 && codeTable[this.selectedIndex] <= 13) {
					if(codeTable[this.selectedIndex] != 2 && codeTable[this.selectedIndex] != 3 && codeTable[this.selectedIndex] != 4) {
						currentBid = 0;
					} else {
						currentBid = 1;
					}
				} else {
					currentBid = 2;
				}
			}
			if(this.selectedIndex < 0) {
				this.selectedIndex = 0;
			}
			if(this.state == 45) {
				byte code = achievementIds[playerIndex];
				if(!bonusEnabled) {
					code = achievementIds[rankIndex];
				}
				if(code >= 1 && code != 5 && code != 10 && code <= 13) {
					if(code != 2 && code != 3 && code != 4) {
						currentBid = 0;
					} else {
						currentBid = 1;
					}
				} else {
					currentBid = 2;
				}
			} else {
				// A code with its achieved flag clear is locked, and confirm is ignored below.
				columnVisible = !achieved[codeTable[this.selectedIndex]];
			}
			if(this.state != 31 && this.state != 32 && this.state != 33) {
				if(this.selectedIndex != previousIndex) {
					// In states 44 to 46 the description comes from string 35 plus the list
					// position. In states 31 to 33 it comes from 35 plus codeTable's code.
					textParts = buildLabels(35 + this.selectedIndex, 8000, 8);
					itemTitle = textParts[1];
					animator.setCaption(textParts[2]);
					textParts = wrapText(textParts[0], screenWidth - (leftMargin << 1), 16, 0);
				}
				if((confirmKey || actionKey || menuKey) && !columnVisible) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					if(this.state == 45 || this.state == 44 || this.state == 46) {
						selectItem(1);
						soundEnabled = true;
						setState(37);
					} else {
						setState(48);
					}
				} else if(cancelKey) {
					cancelKey = false;
					if(this.state == 45) {
						setState(56);
					} else if(this.state == 44 || this.state == 46) {
						setState(48);
					} else {
						setState(34);
					}
				}
			} else {
				if(this.selectedIndex != previousIndex) {
					textParts = buildLabels(35 + codeTable[this.selectedIndex], 8000, 8);
					itemTitle = textParts[1];
					animator.setCaption(textParts[2]);
					textParts = wrapText(textParts[0], screenWidth - (leftMargin << 1), 16, 0);
					if(columnVisible) {
						setMessageIds(-1, 5, -1, true);
					} else {
						setMessageIds(3, 5, -1, true);
					}
				}
				if((confirmKey || actionKey || menuKey) && !columnVisible) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					// clipY remembers which list opened the race, so the screens after it can
					// return there.
					clipY = this.state;
					selectItem(1);
					soundEnabled = true;
					this.subIndex = this.selectedIndex;
					setState(37);
				} else if(cancelKey) {
					cancelKey = false;
					setState(8);
				}
			}
		}
	}

}
