import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static long lastKeyTime = 0L;
    public static boolean activeFlag = false;
    public static int frameCounter = 0;
    public static int menuIndex = 0;
    public static int stepCounter = 0;
    public static int speedSetting = 2;
    public static int tickCount = 0;
    public static SpriteSheet textRenderer = null;
    public static int stateTimer = 0;
    private static boolean pauseRequested = false;
    private static SpriteSheet menuFont = null;
    public static SpriteSheet hudSheet = null;
    public static SpriteSheet iconSheet = null;
    public static SpriteSheet effectSheet = null;
    public static SpriteSheet panelSheet = null;
    public static SpriteSheet logoSheet = null;
    public static SpriteSheet buttonImage = null;
    private static boolean soundEnabled = false;
    private static boolean vibrationEnabled = false;
    public static long lastFrameTime = 0L;
    public static int pendingKeys;
    public static SpriteSheet[] carSprites = null;
    public static int subState = 0;
    public static final boolean[] unlockedFlags;
    public static long bestTime;
    public static int player2Low;
    public static long elapsedTime;
    public static int player1Low;
    public static int lastRankSlot;
    public static SpriteSheet backSprite;
    public static Sprite cardAnimation;
    public static SpriteSheet buttonSheet;
    public static int bobOffset;
    public int cursorY2 = 0;
    public static boolean flagComputed;
    public static boolean isNewRecord;
    public static int[] boardHigh;
    public static int[] boardLow;
    public static boolean frozenForRename;
    public static char currentChar;
    public static String playerName;
    public static final char[][] letterTable;
    public static int optionToggle;
    public static int bonusCount;
    public static int[] optionIds;
    public static int bonusLevel2;
    public static int bonusTotal;
    public static int animTick;
    public static int comboCount;
    public static final int[] menuItemCodes;
    public static int cellW;
    public static int cellH;
    public static int iconW;
    public static int iconH;
    public static int levelNameWidth;
    private static boolean hasSave;
    private static int[] activeConfig;
    private static int bestTimeFirst;
    private static int bestTimeSecond;
    private static int bestTotalFirst;
    private static int bestTotalSecond;
    private static String nameText;
    public static boolean inGame;
    public static int scrollX;
    public static int scrollY;
    public static int screenTimer;
    public static String[] labels;
    public static int fadeStep;
    public static int fadeLevel;
    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int pointerStartY;
    public static int dragX;
    public static int dragY;
    public static boolean dragging2;
    public static int gridOffset;
    public static int hoverIndex;
    public static int itemCount;
    public static int bannerY;
    public static int actionQueue;
    public static int modeTimer;
    public static int bottomBarY;
    public static int cellHeight3;
    public static char[] keyChars;
    public static boolean actionPending;
    public static int pendingAction;


    private void drawScores(Graphics graphics) {
        drawBackground(graphics);

        long best;
        int someIndex;
        int topScore1;
        int topScore2;

        // flagComputed picks which of the two records, and its best values, is shown.
        if (flagComputed) {
            best = bestTime;

            someIndex = player2Low;
            topScore1 = bestTimeFirst;
            topScore2 = bestTimeSecond;
        } else {
            best = elapsedTime;

            someIndex = player1Low;
            topScore1 = bestTotalFirst;
            topScore2 = bestTotalSecond;
        }

        textRenderer.setStyle(3);
        String difere = labels[8];

        drawHeader(graphics, 64, 20, 156);
        updateBobbing(5);
        drawCenteredText(graphics, difere, 12);

        String currentLabel = new StringBuffer()
                .append(labels[31])
                .append(" ")
                .append(labels[30])
                .append(" ")
                .append(labels[38])
                .toString();

        textRenderer.setStyle(1);
        textRenderer.drawString(graphics, currentLabel, 120, 112, 3);

        String currentStr;
        textRenderer.setStyle(3);
        // When both values are zero, digit grouping is skipped.
        if (best == 0L && someIndex == 0) {
            currentStr = "0}";
        } else {
            String currentRaw = new StringBuffer()
                    .append("")
                    .append(best)
                    .toString();

            String currentCore = groupDigitsPlain(currentRaw);

            currentStr = new StringBuffer()
                    .append(currentCore)
                    .append("}")
                    .toString();
        }
        textRenderer.drawString(graphics, currentStr, 120, 141, 3);

        String bestLabel1 = new StringBuffer()
                .append(labels[31])
                .append(" ")
                .append(labels[32])
                .append(" ")
                .append(labels[35])
                .toString();
        textRenderer.setStyle(1);
        textRenderer.drawString(graphics, bestLabel1, 120, 179, 3);

        String bestStr1;
        textRenderer.setStyle(3);
        // Scores are shown divided by 100. Java division truncates toward zero, so any value from
        // -99 to 99 shows as 0 and is not grouped.
        if (topScore1 < 100) {
            String bestRaw1 = new StringBuffer()
                    .append("")
                    .append(topScore1 / 100)
                    .append("}")
                    .toString();

            bestStr1 = bestRaw1;
        } else {
            String bestRawCore1 = new StringBuffer()
                    .append("")
                    .append(topScore1 / 100)
                    .toString();

            String bestCore1 = groupDigitsPlain(bestRawCore1);

            bestStr1 = new StringBuffer()
                    .append(bestCore1)
                    .append("}")
                    .toString();
        }
        textRenderer.drawString(graphics, bestStr1, 120, 208, 3);

        String bestLabel2 = new StringBuffer()
                .append(labels[31])
                .append(" ")
                .append(labels[32])
                .append(" ")
                .append(labels[34])
                .toString();
        textRenderer.setStyle(1);
        textRenderer.drawString(graphics, bestLabel2, 120, 246, 3);

        String bestStr2;
        textRenderer.setStyle(3);
        if (topScore2 < 100) {
            String bestRaw2 = new StringBuffer()
                    .append("")
                    .append(topScore2 / 100)
                    .append("}")
                    .toString();

            bestStr2 = bestRaw2;
        } else {
            String bestRawCore2 = new StringBuffer()
                    .append("")
                    .append(topScore2 / 100)
                    .toString();

            String bestCore2 = groupDigitsPlain(bestRawCore2);

            bestStr2 = new StringBuffer()
                    .append(bestCore2)
                    .append("}")
                    .toString();
        }
        textRenderer.drawString(graphics, bestStr2, 120, 275, 3);


        // Outside the new-record flow a bottom bar shows labels[140]; inside it, the soft keys are
        // drawn instead.
        if (!isNewRecord) {
            setPhase(-1308622848);
            drawPanel(graphics, 0, 346, 240, 26);
            String vote = labels[140];
            textRenderer.drawString(graphics, vote, 120, 359, 3);
        }

        textRenderer.setStyle(0);
        if (isNewRecord) {
            drawSoftKeys(graphics, 46, 41);
        }

    }


    private void handleMenuInput2() {
        if (cursorY2 == 0) {
            if (isPointerInRect(40, 0, 40, 40)) {
                // Pointer hotspots sit at x 40 and 160 when cursorY2 is 0, and at x 0 and 200
                // otherwise. The masks combine bits: 4112 is 4096|16, 8256 is 8192|64 and 16416 is
                // 16384|32.
                pendingKeys = 4112;
            } else if (isPointerInRect(160, 0, 40, 40)) {
                pendingKeys = 8256;
            } else if (isFireHeld()) {
                pendingKeys = 16416;
            }
        } else if (isPointerInRect(0, 0, 40, 40)) {
            pendingKeys = 4112;
        } else if (isPointerInRect(200, 0, 40, 40)) {
            pendingKeys = 8256;
        } else if (isFireHeld()) {
            pendingKeys = 16416;
        }

        if (cursorY2 == 0) {
            // Hitting a hotspot queues its action and skips the key checks below for this call.
            if (isInsideRect(40, 0, 40, 40)) {
                pendingAction = 37;
                actionPending = true;
                return;
            }

            if (isInsideRect(160, 0, 40, 40)) {
                pendingAction = 38;
                actionPending = true;
                return;
            }
        } else {
            if (isInsideRect(0, 0, 40, 40)) {
                pendingAction = 37;
                actionPending = true;
                return;
            }

            if (isInsideRect(200, 0, 40, 40)) {
                pendingAction = 38;
                actionPending = true;
                return;
            }
        }

        if (isNewRecord) {
            if (hasKeyMask(65536, false)) {
                setGameState(11);
                playEffect(25);
                cursorY2 = 0;
                return;
            }

            if (hasKeyMask(4112, false) || hasKeyMask(8256, false)) {
                if (cursorY2 == 0) {
                    cursorY2 = 1;
                } else {
                    cursorY2 = 0;
                }

                // In the new-record view each toggle also restarts screenTimer.
                screenTimer = 240;
                return;
            }
        } else {
            if (hasKeyMask(4112, false) || hasKeyMask(8256, false)) {
                if (cursorY2 == 0) {
                    cursorY2 = 1;
                } else {
                    cursorY2 = 0;
                }
                return;
            }

            if (hasKeyMask(16416, false)) {
                frameCounter = 0;
                subState = 0;
                // activeConfig is read only while inGame is set, and then lastRankSlot must be at
                // least 1.
                if (inGame && activeConfig[lastRankSlot - 1] == 0) {
                    openMenu(12, 230);
                } else {
                    setGameState(18);
                }

                cursorY2 = 0;
                playEffect(24);
            }
        }
    }

    private void drawHistogram(Graphics graphics) {
        textRenderer.setStyle(3);

        int[] scores;
        // In the new-record flow flagComputed picks the board; otherwise inGame does.
        if (isNewRecord) {
            if (flagComputed) {
                scores = boardHigh;
            } else {
                scores = boardLow;
            }
        } else if (inGame) {
            scores = boardHigh;
        } else {
            scores = boardLow;
        }

        drawBackground(graphics);

        graphics.setColor(15589055);
        graphics.drawRect(58, 91, 169, 186);
        graphics.setColor(9402185);
        graphics.drawRect(59, 92, 167, 184);

        // Count the trailing non-empty entries to find the first bar shown
        int i = 20;
        // Scans back from slot 19 and stops at the first zero, so only the unbroken run of
        // non-zero scores at the end is drawn; a zero earlier hides every entry before it. The
        // array must hold at least 20 entries.
        for (int i3 = 19; i3 >= 0 && scores[i3] != 0; i3--) {
            i--;
        }

        int color = 0;
        for (int i2 = i; i2 < 20; i2++) {
            if (scores[i2] != 0) {
                if (i2 != 19) {
                    graphics.setColor(13400576);
                } else {
                    graphics.setColor(13374464);
                }
                // Each slot owns an 8 px column starting at x 65, and the bar fills offsets 1 to
                // 3. Height is score / 2857, so 100000 gives 35 px, matching the 35 px spacing of
                // the axis labels.
                graphics.drawLine(65 + (color * 8 + 1), 275 - scores[i2] / 2857, 65 + (color * 8 + 1), 275);
                graphics.drawLine(65 + (color * 8 + 2), 275 - scores[i2] / 2857, 65 + (color * 8 + 2), 275);
                if (i2 != 19) {
                    graphics.setColor(16759895);
                } else {
                    graphics.setColor(16738135);
                }
                graphics.drawLine(65 + (color * 8 + 3), 275 - scores[i2] / 2857, 65 + (color * 8 + 3), 275);
            }
            color++;
        }
        // The marker bobs by half of bobOffset.
        if (scores[19] != 0) {
            drawMarker(graphics, 275 - scores[19] / 2857 + bobOffset / 2, i);
        }

        // Axis labels run from 0k to 500k, every 35 px up from y 275. The seventh step draws a
        // blank.
        for (int i2 = 0; i2 <= 6; i2++) {
            if (i2 != 6) {
                textRenderer.drawString(graphics, new StringBuffer().append(100 * i2).append("k").toString(), 55, 275 - i2 * 35 - 7, 20 | 4);
            } else {
                textRenderer.drawString(graphics, " ", 55, 72, 20 | 4);
            }
        }

        String ratestr = labels[142];

        drawHeader(graphics, 21, 12, 199);
        updateBobbing(5);
        textRenderer.drawString(graphics, ratestr, 120, 2, 1);

        ratestr = labels[141];
        textRenderer.drawString(graphics, ratestr, 120, 2 + textRenderer.getFontHeight() + 3, 1);
        ratestr = new StringBuffer().append("20 ").append(labels[143]).append(" ").append(labels[144]).toString();
        textRenderer.drawString(graphics, ratestr, 142, 281, 1);

        if (!isNewRecord) {
            setPhase(-1308622848);
            drawPanel(graphics, 0, 346, 240, 26);
            ratestr = labels[140];
            textRenderer.drawString(graphics, ratestr, 120, 359, 3);
        }


        textRenderer.setStyle(0);
        if (isNewRecord) {
            drawSoftKeys(graphics, 46, 41);
        }
    }


    // Small arrow above the newest bar of the histogram
    private static void drawMarker(Graphics g, int markerY, int firstIndex) {
        // 19 - firstIndex is the column of slot 19 counted from the first drawn bar, so the arrow
        // sits over the newest bar and spans its offsets 0 to 4.
        int baseY = 19 - firstIndex;
        // The three rows narrow from 5 px to 1 px, forming a downward arrow whose top is 6 px
        // above markerY.
        int top = markerY - 6;

        int x0 = 65 + baseY * 8;

        g.drawLine(x0, top, x0 + 4, top);
        g.drawLine(x0 + 1, top + 1, x0 + 3, top + 1);
        g.drawLine(x0 + 2, top + 2, x0 + 2, top + 2);
    }


    private void handleNameEntry() {
        if (hasKeyMask(65536, false)) {
            playerName = nameText;
            // Requires nameText to be set. Stored names are capped at 8 characters, the same limit
            // typing keeps.
            if (playerName.length() > 8) {
                playerName = playerName.substring(0, 8);
            }

            bonusTotal = 0;
            bonusLevel2 = 0;
            currentChar = ' ';
            animTick = 0;
            comboCount = -1;
            frozenForRename = false;
            hasSave = false;

            setGameState(7);

            playEffect(25);
        } else if (hasKeyMask(1024, false)) {
            menuIndex--;
            if (menuIndex < 0) {
                // Moving up from the top wraps to the confirm row (3) only when the name has at
                // least 3 characters; otherwise it wraps to row 2.
                if (playerName.length() > 2) {
                    menuIndex = 3;
                } else {
                    menuIndex = 2;
                }
            }

            playEffect(23);
        } else if (hasKeyMask(2048, false)) {
            menuIndex++;

            // Moving down skips the confirm row while the name is shorter than 3 characters, then
            // wraps to 0.
            if (menuIndex >= 4 || menuIndex == 3 && playerName.length() < 3) {
                menuIndex = 0;
            }
            playEffect(23);
        }

        // Dragging over the key grid only updates the highlight. The key is typed on release,
        // below.
        if (menuIndex == 0 && isInsideRect(4, modeTimer * 1, 230, 77)) {
            // The grid is 9 keys wide. With the pointer two cell heights below modeTimer and three
            // key widths in, hoverIndex is 2*9+3 = 21.
            hoverIndex = 9 * ((dragY - modeTimer * 1) / cellHeight3) + dragX / bottomBarY;
            return;
        }

        if (!dragging2) {
            if (menuIndex == 0 && isPointerInRect(4, modeTimer * 1, 230, 77)) {
                hoverIndex = 9 * ((pointerY - modeTimer * 1) / cellHeight3) + pointerX / bottomBarY;

                char nextChar = keyChars[hoverIndex];

                // The '-' key deletes instead of typing, and it also unlocks input that a full
                // name had locked.
                if (nextChar != '-') {
                    if (playerName.length() < 8) {
                        playerName = new StringBuffer().append(playerName).append(nextChar).toString();
                    }
                } else if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                    frozenForRename = false;
                }
            } else if (pointerX > bannerY && pointerX < cellW * 1 + bannerY) {
                for (int i = 0; i < 4; i++) {
                    // Row i starts at y 10 + i*(10 + cellH); with cellH of 30, rows 0 to 2 start
                    // at 10, 50 and 90. Row 2 uses the icon height, and row 3 is the full-width
                    // bar at y 280.
                    int w = (cellW + 20) * 1;
                    int h = cellH * 1;
                    int x = bannerY;
                    int y = 10 + i * (10 + h);

                    if (i == 2) {
                        h = iconH * 1;
                    }

                    if (i == 3) {
                        x = 0;
                        w = 240;
                        h = buttonSheet.frameHeight(buttonSheet.frameIndex(2, 0)) * 1;
                        y = 280;
                    }

                    if (isPointerInRect(x, y, w, h)) {
                        if (playerName.length() >= 3) {
                            // This is false only when both i and menuIndex are 3. The first tap on
                            // the confirm row focuses it, and a second tap queues 49184
                            // (32768|16384|32), the mask case 3 checks.
                            if (menuIndex != i || menuIndex != 3) {
                                menuIndex = i;
                                break;
                            }
                            pendingKeys = 49184;
                        } else if (i < 3) {
                            menuIndex = i;
                            break;
                        }
                    }
                }
            } else if ((menuIndex == 1 || menuIndex == 2) && pointerY > 10 + 1 * (10 + cellH * 1)) {
                if (pointerY < 10 + 1 * (10 + cellH * 1) + cellH * 1 && menuIndex == 1) {
                    if (pointerX < bannerY) {
                        pendingKeys = 4096;
                    }

                    if (pointerX > cellW * 1 + bannerY) {
                        pendingKeys = 8192;
                    }
                } else if (pointerY > 10 + 1 * (10 + cellH * 1) + cellH * 1 && pointerY < 10 + 3 * (10 + cellH * 1) && menuIndex == 2) {
                    if (pointerX < bannerY) {
                        pendingKeys = 4096;
                    }

                    if (pointerX > cellW * 1 + bannerY) {
                        pendingKeys = 8192;
                    }
                }

            }
        }

        // The same sides checked at the press start queue actions 37 and 38, and the key handling
        // is skipped for this call.
        if ((menuIndex == 1 || menuIndex == 2) && pointerStartY > 10 + 1 * (10 + cellH * 1)) {
            if (pointerStartY < 10 + 1 * (10 + cellH * 1) + cellH * 1 && menuIndex == 1) {
                if (pointerStartX < bannerY) {
                    pendingAction = 37;
                    actionPending = true;
                    return;
                }

                if (pointerStartX > cellW * 1 + bannerY) {
                    pendingAction = 38;
                    actionPending = true;
                    return;
                }
            } else if (pointerStartY > 10 + 1 * (10 + cellH * 1) + cellH * 1 && pointerStartY < 10 + 3 * (10 + cellH * 1) && menuIndex == 2) {
                if (pointerStartX < bannerY) {
                    pendingAction = 37;
                    actionPending = true;
                    return;
                }

                if (pointerStartX > cellW * 1 + bannerY) {
                    pendingAction = 38;
                    actionPending = true;
                    return;
                }
            }
        }

        // Runs before the switch so a pending letter is committed as soon as focus leaves the name
        // row.
        commitPendingChar();
        switch (menuIndex) {
            case 0:
                handleNameInput();
                return;
            case 1:
                if (!hasKeyMask(4112, false) && !hasKeyMask(8256, false)) {
                    break;
                }
                optionToggle = optionToggle == 0 ? 1 : 0;
                return;
            case 2:
                if (hasKeyMask(4112, false)) {
                    bonusCount--;
                    if (bonusCount < 0) {
                        // Cycles through optionIds in both directions, so bonusCount always stays
                        // a valid index into it.
                        bonusCount = optionIds.length - 1;
                        return;
                    }
                } else if (hasKeyMask(8256, false)) {
                    bonusCount++;
                    if (bonusCount >= optionIds.length) {
                        bonusCount = 0;
                        return;
                    }
                }
                break;
            case 3:
                if (hasKeyMask(49184, false)) {
                    // Appends a letter that is still pending from multi-tap before saving.
                    if (comboCount != -1) {
                        bonusTotal = 0;
                        bonusLevel2 = 0;
                        playerName = new StringBuffer().append(playerName).append(currentChar).toString();
                    }

                    if (nameText != null) {
                        // A stored name longer than 8 characters is kept while its first 8 match
                        // playerName. It is replaced only when the visible part was edited.
                        if (nameText.length() <= 8) {
                            nameText = playerName;
                        } else {
                            String nstub = nameText.substring(0, 8);
                            if (!nstub.equals(playerName)) {
                                nameText = playerName;
                            }
                        }
                    } else {
                        nameText = playerName;
                    }

                    hasSave = true;
                    currentChar = ' ';

                    persistRecords(true);

                    // Inside a game, sound is paused and the menu reset before switching to state
                    // 31.
                    if (inGame) {
                        pauseSound();
                        resetMenu();
                        setGameState(31);
                    } else {
                        setGameState(16);
                    }

                    playEffect(24);
                }
                break;
            default:
                break;
        }
    }

    // Appends the pending multi-tap character once it times out or focus leaves the name field
    private static void commitPendingChar() {
        // Commits only while a letter is pending (comboCount above -1) and either a second has
        // passed since the last press or focus left the name row. Nothing is appended once the
        // name has 8 characters.
        if (comboCount > -1 && (System.currentTimeMillis() - lastKeyTime > 1000L || menuIndex != 0) && playerName.length() != 8) {
            bonusTotal = 0;
            bonusLevel2 = 0;
            playerName = new StringBuffer().append(playerName).append(currentChar).toString();

            currentChar = ' ';
            animTick++;
            comboCount = -1;
            // animTick counts committed characters, so the eighth one locks further typing.
            if (animTick > 7) {
                frozenForRename = true;
            }

            lastKeyTime = -1L;
        }
    }

    /**
     * On the name row, 32768 deletes and the digit bits type letters.
     */
    private static void handleNameInput() {
        if (hasKeyMask(32768, false)) {
            if (playerName.length() > 0) {
                frozenForRename = false;
                // While a multi-tap letter is pending, delete only discards it. A committed
                // character is removed only when nothing is pending.
                if (comboCount == -1) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                    animTick--;

                    // Dropping to two characters makes the name too short again, so the scrolling
                    // hint restarts from the right edge.
                    if (animTick == 2) {
                        levelNameWidth = 240;
                    }
                }

                comboCount = -1;
                currentChar = ' ';
                bonusTotal = 0;
                return;
            }
        } else {
            typeDigit(readPressedDigit());
        }
    }

    private static int readPressedDigit() {
        // Bits 1 to 512 map to digits 0 to 9, and the lowest digit set wins.
        if (hasKeyMask(1, false)) {
            return 0;
        }

        if (hasKeyMask(2, false)) {
            return 1;
        }

        if (hasKeyMask(4, false)) {
            return 2;
        }

        if (hasKeyMask(8, false)) {
            return 3;
        }

        if (hasKeyMask(16, false)) {
            return 4;
        }

        if (hasKeyMask(32, false)) {
            return 5;
        }

        if (hasKeyMask(64, false)) {
            return 6;
        }

        if (hasKeyMask(128, false)) {
            return 7;
        }

        if (hasKeyMask(256, false)) {
            return 8;
        }

        if (hasKeyMask(512, false)) {
            return 9;
        }

        return -1;
    }


    // Multi-tap entry: repeated presses of one digit cycle through its letters
    private static void typeDigit(int ski) {
        if (!frozenForRename && ski >= 0) {
            // Pressing a different digit while one is pending commits the pending letter first, so
            // only repeated presses of one key cycle.
            if (comboCount != ski && comboCount > -1 && ski >= 0 && ski <= 9) {
                bonusLevel2 = 0;
                playerName = new StringBuffer().append(playerName).append(currentChar).toString();
                animTick++;
                bonusTotal = 0;
                lastKeyTime = -1L;
            }

            // When the name is full the pending state is dropped and typing locks until a delete
            // clears frozenForRename.
            if (playerName.length() >= 8) {
                comboCount = -1;
                frozenForRename = true;
                return;
            }

            if (ski >= 0 && ski <= 9) {
                comboCount = ski;
                lastKeyTime = System.currentTimeMillis();
                // A bonusLevel2 of 0 marks a new cycle; it then takes the number of letters on
                // that key.
                if (bonusLevel2 == 0) {
                    bonusLevel2 = letterTable[ski].length;
                    frameCounter = 0;
                }

                // If bonusTotal is past the end of this key's letters, the first letter is used
                // instead.
                try {
                    currentChar = letterTable[ski][bonusTotal];
                } catch (Exception e1) {
                    Exception exc = e1;
                    e1.toString();
                    currentChar = letterTable[ski][0];
                }

                // The index wraps to 0 after the last letter. With three letters, presses give
                // indices 0, 1, 2, 0.
                bonusTotal++;
                if (bonusTotal >= bonusLevel2) {
                    bonusTotal = 0;
                }
            }
            return;
        }

    }

    private static void drawNameMenu(Graphics graphics) {
        drawBackground(graphics);

        // A cellW of -1 means the sizes are not measured yet. They are read once from frames 13
        // and 2 and kept in the statics.
        if (cellW == -1) {
            cellW = buttonImage.frameWidth(buttonImage.frameIndex(13, 0));
            cellH = buttonImage.frameHeight(buttonImage.frameIndex(13, 0));
            iconW = buttonImage.frameWidth(buttonImage.frameIndex(2, 0));
            iconH = buttonImage.frameHeight(buttonImage.frameIndex(2, 0));
        }

        int cellW = GameCanvas.cellW;
        int cellH = GameCanvas.cellH;
        int iconW = GameCanvas.iconW;
        int iconH = GameCanvas.iconH;
        // Centers the cell in the 240 px width, plus 4: a cellW of 200 gives 24.
        int lposx = (240 - cellW >> 1) + 4;

        if (menuFont != null) {
            menuFont.cellMode = true;
            graphics.setColor(0);
            graphics.fillRect(0, modeTimer, 240, 77);
            for (int i = 0; i < itemCount; i++) {
                if (hoverIndex == i) {
                    menuFont.setStyle(1);
                } else {
                    menuFont.setStyle(0);
                }

                menuFont.drawCell(graphics, i, actionQueue, modeTimer, 0);
            }
            menuFont.cellMode = false;
            // Reset every frame, so the grid highlight shows only while handleNameEntry sets it
            // again.
            hoverIndex = -1;
        }

        int n8;

        for (int i = 0; i < 4; i++) {
            n8 = 10 + i * (10 + cellH);

            // Code 47 is the confirm bar. It is drawn with style 1 while the name is under 3
            // characters, the same length below which it cannot take focus.
            if (menuItemCodes[i] == 47) {
                if (playerName.length() > 2) {
                    buttonSheet.setStyle(0);
                } else {
                    buttonSheet.setStyle(1);
                }

                buttonSheet.drawFrame(graphics, 2, 0, 0, 280, 0, 0, 0);

                buttonSheet.setStyle(0);

                if (i == menuIndex) {
                    graphics.setColor(16777215);
                    graphics.drawLine(0, 277, 240, 298);
                    graphics.drawLine(0, 326, 240, 326);
                }
            } else if (menuItemCodes[i] == 56) {
                if (i == menuIndex) {
                    drawScrollingBanner(graphics, n8, iconH);
                }

                buttonImage.drawFrame(graphics, 43, 0, 120, n8, 0, 0, 0);
                textRenderer.drawString(graphics, labels[menuItemCodes[i]], lposx, n8 + 13, 2);
                drawMenuItem(graphics, i, n8, iconW, iconH);
            } else {
                if (i == menuIndex) {
                    if (menuItemCodes[i] == 54) {
                        drawPanelBackground(graphics, n8, cellH);
                    } else {
                        drawScrollingBanner(graphics, n8, cellH);
                    }
                }

                buttonImage.drawFrame(graphics, 13, 0, 120, n8, 0, 0, 0);
                textRenderer.drawString(graphics, labels[menuItemCodes[i]], lposx, n8 + (cellH >> 1), 2);
                drawMenuItem(graphics, i, n8, cellW, cellH);
            }
        }

        textRenderer.setStyle(3);
        if (menuIndex == 3 && playerName.length() > 2 || menuIndex != 0 || playerName.length() > 0) {}

        drawSoftKeys(graphics, 46, 41);
        textRenderer.setStyle(0);
    }


    private static void drawMenuItem(Graphics graphics, int index, int top, int width, int height) {
        // Value column: a width of 200 gives x 150.
        int x = 120 + (width >> 2) - 20;
        int y = top + (height >> 1);
        String message = null;
        switch (index) {
            case 0:
                if (playerName.length() > 0) {
                    textRenderer.drawString(graphics, playerName, x, y, 1 | 2);
                }

                if (!frozenForRename && index == menuIndex && playerName.length() < 8) {
                    graphics.setColor(0);

                    // The name is centered on x, so the caret starts half the name width to the
                    // right, at its end.
                    int coolOffset = textRenderer.stringWidth(playerName);

                    textRenderer.drawString(graphics, " ", x + (coolOffset >> 1), y, 2);
                    graphics.drawLine(x + (coolOffset >> 1), y + (textRenderer.charHeight(0) >> 1) + 2,
                            x + (coolOffset >> 1) + textRenderer.stringWidth(new StringBuffer().append("").append(currentChar).toString()),
                            y + (textRenderer.charHeight(0) >> 1) + 2);
                }

                textRenderer.setStyle(3);
                if (playerName.length() < 3) {
                    textRenderer.drawString(graphics, labels[529], levelNameWidth, 280 - textRenderer.getFontHeight() + 0, 2);
                }
                textRenderer.setStyle(0);

                // The hint scrolls 2 px per frame and restarts at 240 once fully past the left
                // edge; a 100 px hint wraps below -100.
                levelNameWidth -= 2;
                if (levelNameWidth < -textRenderer.stringWidth(labels[529])) {
                    levelNameWidth = 240;
                    return;
                }
                break;
            case 1:
                message = optionToggle == 0 ? labels[58] : labels[57];
                textRenderer.stringWidth(message);
                textRenderer.drawString(graphics, message, x, y, 1 | 2);
                break;
            case 2:
                message = labels[optionIds[bonusCount]];

                textRenderer.stringWidth(message);
                textRenderer.drawString(graphics, message, 120, top + 30, 1 | 2);

                if (index == menuIndex) {
                    int unusedOffset = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void loadImages() {
        // Each group loads only once; the null checks keep repeated calls from reloading.
        if (backSprite == null) {
            beginAssetGroup("/EP");
            backSprite = loadSpriteSheet(0, 0);
            backSprite.setRegion(0, 0, -1, -1);
            backSprite.prepare();
            cardAnimation = new Sprite(backSprite);
            clearLoadQueue();
        }

        if (carSprites == null) {
            // Three sheets, indexes 0 to 2 of the "/BN" group.
            carSprites = new SpriteSheet[3];

            beginAssetGroup("/BN");
            for (int i = 0; i < 3; i++) {
                carSprites[i] = loadSpriteSheet(0 + i, 0);
            }
            clearLoadQueue();
        }
    }
}
