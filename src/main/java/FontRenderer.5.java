public final class FontRenderer extends GameState {

    private static final int MODE_IDLE     = 1;
    private static final int MODE_MENU     = 3;

    private int mode;
    private MidiPlayer[] items;

    private int selectedIndex;
    private boolean active2;

    private int mode2;

    private void stopSelected() {
        if (selectedIndex != -1) {
            // A selected index of -1 means nothing is playing; release happens at most once per
            // selection.
            items[selectedIndex].release();
            selectedIndex = -1;
        }
    }

    private void selectItem(int target) {
        // Re-selecting the current item returns early so its sound is not restarted.
        if (target == selectedIndex && target != -1) return;
        stopSelected();

        // After stopSelected, selectedIndex is always -1 here. Sound starts only in idle or menu
        // mode while active2 is set.
        if (selectedIndex == -1 && (mode == MODE_IDLE || mode == MODE_MENU) && target != -1 && active2) {

            // In menu mode, item 2 is recorded as selected but not started.
            if (mode != MODE_MENU || target != 2) {

                // A missing item falls back to item 0.
                if (items[target] == null) target = 0;

                if (target == 0 || target == 1 || target == 2) {
                    items[target].playLooped(-1);
                } else {
                    items[target].playLooped(1);
                }
            }
            // Set even when nothing was started, so the next stopSelected still calls release on
            // this index.
            selectedIndex = target;
        }
    }


    // Resets the round (0 or 2) and, for 0, the whole game, mirroring each value into the stored slots.
    private void resetState(int mode) {

        stored[5] = 0;


        if (mode == 0 || mode == 2) {

            bonus = 0;
            stored[13] = bonus;

            for (int i = 0; i < gridX.length; i++) {
                gridX[i] = 0;
                colCounts[i] = 0;
                stored[153 + i] = 0;
                stored[161 + i] = 0;
            }

            // A fresh 8x8 grid replaces the old one whatever its size. The loop below exists to
            // clear the stored mirror.
            grid = new int[8][8];
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[0].length; j++) {
                    grid[i][j] = 0;
                    stored[170 + (i << 3) + j] = 0;
                }
            }

            for (int i = 0; i < counters.length; i++) {
                counters[i] = 0;
                stored[178 + i] = 0;
            }
        }

        if (mode == 0) {

            elapsed = 0;
            cash = 0;
            stored[244] = 0;
            event = "";


            for (int i = 0; i < nameChars.length; i++) {

                nameChars[i] = ' ';
                stored[36 + i] = nameChars[i];
            }

            penalty = 0;
            stored[14] = penalty;

            for (int i = 0; i < percents.length; i++) {
                percents[i] = 0;
                stored[15 + i] = percents[i];
            }

            opponentScores[1] = 0;
            opponentScores[2] = 0;
            stored[18] = opponentScores[1];
            stored[19] = opponentScores[2];

            stored[20] = 0;

            for (int i = 0; i < bonusFlags.length; i++) {
                bonusFlags[i] = false;
            }


            // Bitmask of achieved indices. Indices 1, 10, 11, 12 and 15 give
            // 2+1024+2048+4096+32768 = 39938.
            int edge = 0;
            for (int i = 0; i < achieved.length; i++) {
                if (i == 1 || i == 10 || i == 11 || i == 15 || i == 12) {
                    achieved[i] = true;
                } else {
                    achieved[i] = false;
                }
                if (achieved[i]) edge |= 1 << i;
            }

            stored[21] = edge;

            // This overwrites the spaces written above, so the name and its mirror end as '-'.
            for (int i = 0; i < nameChars.length; i++) {
                nameChars[i] = '-';
                stored[36 + i] = '-';
            }


             loseChance = 0;
             stored[56] = loseChance;

             for (int i = 0; i < counts.length; i++) {
                 cells[i] = 0; stored[75 + i] = 0;
             }

             stored[169] = 0;

            for (int i = 0; i < achievements.length; i++) {
                achievements[i] = false;
            }


            stored[264] = 0;


            dragX = 0;
            stored[266] = 0;


            bonusPoints = 0;
            stored[268] = 0;


            bonusCount = 0;
            stored[270] = 0;


            stored[264] = 0;
            stored[266] = 0;
            stored[268] = 0;
            stored[271] = 0;
        }


        // Called once, after every mirror slot has been written.
        storeState();
    }

    private boolean busy;

    private boolean hasHint = false, hasAlert = false;

    private boolean hasNotice = false;

    private int idleTicks = 0;

    public final void startRound(boolean hint, boolean alert, boolean b2, boolean b3, int h, int m, int[] ids, boolean[] flags) {

        idleTicks++;

        setMessageIds(-1, -1, -1, false);

        hasHint = hint;
        hasAlert = alert;
        busy = false;
        boolean allowed = b3;

        hasNotice = b2;
        // Modes 0–5 always pass. Mode 6 or higher is denied if any flag is set. Mode 8 or higher
        // with no flags passes. Modes 6–7 with no flags keep b3.
        if (mode2 == 5 || mode2 == 3 || mode2 == 0 || mode2 == 1 || mode2 == 2 || mode2 == 4) {
            allowed = true;
        } else if (mode2 >= 6 && (hasHint || hasAlert || hasNotice)) {
            allowed = false;
        } else if (mode2 >= 8 && !hasHint && !hasAlert && !hasNotice) {
            allowed = true;
        }

        if (allowed) {

            // The mode only advances on an allowed round once it has reached 6.
            if (mode2 >= 6) {
                mode2++;
            }


            clockHours = h;
            clockMinutes = m;
            // State 16 is never re-entered while already active.
            if ((hasHint || hasAlert || hasNotice || mode2 >= 6) && state != 16) {

                confirmed = true;


                // Inverts ids, so choiceIndex[i] is the position holding value i. For example, ids
                // {2,0,1,3} gives {1,2,0,3}. On duplicates the last position wins, and values out
                // of range leave entries untouched. ids must fit choiceIndex (4), and flags must
                // be at least as long when hasAlert is set.
                for (int i = 0; i < ids.length; i++) {
                    for (int j = 0; j < ids.length; j++) {
                        if (i == ids[j]) {
                            choiceIndex[i] = j;
                            flagsA[i] = hasAlert ? flags[j] : false;
                        }
                    }
                }


                idleTicks = 0;

                setState(16);
                return;
            }


            // With no flags and mode below 6, only every 25th call enters state 16.
            if (!hasHint && !hasAlert && !hasNotice && mode2 < 6 && idleTicks % 25 == 0 && state != 16) {

                confirmed = true;


                for (int i = 0; i < ids.length; i++) {
                    for (int j = 0; j < ids.length; j++) {
                        if (i == ids[j]) {
                            choiceIndex[i] = j;
                            flagsA[i] = hasAlert ? flags[j] : false;
                        }
                    }
                }


                idleTicks = 0;

                setState(16);
                return;
            }


        } else {

            confirmed = true;
            idleTicks = 0;

            setState(17);
            selectItem(1);

        }
    }

    private int[] choiceIndex = new int[4];
    private int clockHours, clockMinutes;
    private int cash;
    private char[] nameChars = new char[10];
    private int elapsed;
    private String event = "";

    private int[] gridX;
    private int[][] grid;
    private int[] colCounts;
    private int[] counters;

    private int penalty;

    private int[] percents = new int[3];

    private int[] opponentScores = new int[3];

    private boolean confirmed;
    private boolean[] flagsA;

    public final void pause() {
        onPause();
        // Only state 11 is paused. Clearing active2 stops selectItem from starting any sound.
        if (state == 11) {
            stopSelected();
            active2 = false;
            buildMenu(false);
            state = 19;
        }
    }

    public final void releaseSelection() {
        if (state == 11) {
            stopSelected();
        }
    }

    private int[] counts = new int[4];

    private int[] cells = new int[77];

    private boolean[] bonusFlags = new boolean[3];
    private boolean[] achieved = new boolean[17];

    private int bonus;

    private boolean[] achievements;
    private int loseChance;

    private int bonusPoints;
    private int bonusCount;
    private int dragX;
}
