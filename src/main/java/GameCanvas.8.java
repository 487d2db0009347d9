import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas
extends Canvas implements Runnable {
    private static boolean soundAllowed = true;
    public static boolean paused = false;
    public static String[] textLines;
    public static int frameCounter = 0;
    public static int menuIndex = 0;
    public static int frameCounter2 = 0;
    public static Random random = new Random();
    public static int mode2 = 2;
    public static int phase2 = 0;
    public static SpriteSheet textRenderer = null;
    public static int frame = 0;
    private static boolean compactLayout = false;
    public static Sprite animator = null;
    public static Sprite banner = null;
    public static SpriteSheet auditionLayer = null;
    public static SpriteSheet bannerSprites = null;
    public static SpriteSheet buttonImage = null;
    public static Sprite cursor = null;
    private SpriteSheet boardOverlay = null;
    private static SpriteSheet spriteSheet = null;
    private static SpriteSheet cornerSprite = null;
    private static Sprite revealSprite = null;
    private static SpriteSheet gridSprite = null;
    private static Sprite resultSprite = null;
    private static boolean initialized = false;
    private static int blankTile = -1;
    private static int difficulty = 1;
    public static int soundPlayCount = 0;
    public static int soundStopCount = 0;
    public static long startTime = 0L;
    public static int gameState2 = 0;
    public static int pendingKeys;
    private static SpriteSheet bottomBar = null;
    public static int subState = 0;
    public static int lastSelected = 0;
    private static boolean redrawBackground = true;
    public static int fadeAlpha = 0;
    public static int hintIndex = 0;
    public static int animOffset = 0;
    private static int animationId;
    public static final boolean[] featureFlags;
    public static final int[] slotValues;
    public static final int[] levelTargets;
    private static int cursorRow3;
    private static int cursorCol;
    private static final int[][] gridLayout;
    private boolean isFirstHint = false;
    private boolean dirty2 = false;
    private static int gameState;
    public boolean menuActive = false;
    private static int slideRange;
    private static int slideOffset2;
    private static int slideTimer;
    public int frameOffset = 0;
    public static long elapsedTime;
    public static int player1Low;
    public static long bestTime;
    public static int player2Low;
    public static int lastRankSlot;
    private int optionPage = 0;
    private static int moveLimit;
    private static Player musicPlayer;
    private static byte[][] soundData;
    private static int hideState;
    public static int loopCount;
    public static int interruptedSound;
    public static final int[] settingsItems;
    private static int messageIndex;
    private static int messageCount;
    private static boolean autoPlay;
    public int lastMenuItem = 0;
    public static boolean soundToggle;
    public static int cursorRow;
    public static int textScrollX;
    public static int cursorRow2;
    public static int resetFlag;
    public int cursorX2 = 0;
    public int cursorY2 = 0;
    public static boolean hasHighScore;
    public static boolean isNewRecord;
    public static int[] boardHigh;
    public static int[] boardLow;
    public static String playerName;
    public static int bonusTotal;
    public static int bonusCount;
    public static int bonusLevel2;
    public static int cycleIndex;
    public static int animTick;
    public static int comboCount;
    public static int anchorX;
    public static int hudX;
    private static int lastScore;
    private static boolean bonusAvailable;
    private static int[] slotRecords;
    private static int bestTotalFirst;
    private static int lowTotalFirst;
    private static int bestTotalSecond;
    private static int lowTotalSecond;
    private static int bestTimeFirst;
    private static int lowTimeFirst;
    private static int bestTimeSecond;
    private static int lowTimeSecond;
    public static final int[] defaultConfig;
    public static int gridRow;
    public static int gridCol;
    public static int currentLevel;
    public static boolean inGame;
    public static boolean dragging;
    public int filledCount = 0;
    private int altScore = 0;
    private int lastCursor = 0;
    public static String[] strings;
    public static boolean dragging2;
    public static int itemPadding;
    public static int hoverIndex;
    public static boolean actionPending;
    public static boolean actionPending2;

    private void drawPlayScreen(Graphics graphics) {
        if (gameState != 2) {
            drawOverlayTop(graphics);
        }
        int shown = hintIndex;
        if (dragging) {
            shown = altScore;
        }
        int pad = 0;
        int target;
        // Targets above tile 2 are scaled by 100, the same as in calculateScore.
        if (blankTile > 2) {
            target = levelTargets[Math.abs(blankTile)] * 100;
        } else {
            target = levelTargets[Math.abs(blankTile)];
        }
        int[] pair = {target, shown};
        if (gameState != 0) {
            if (gameState == 1) {
                textRenderer.setPalette(3);
                String message = textRenderer.wrapText(strings[160], 220);
                textRenderer.drawSubstring(graphics, message, 120, 40, 3, 0, message.length());
                drawCardReveal(graphics);
            } else if (gameState != 2 && gameState != 3) {
                if (gameState == 4) {
                    resultSprite.draw(graphics);
                }
            } else {
                drawPanelAlt(graphics);
                animator.setPosition(0, 80);
                animator.draw(graphics);
            }
        }
        drawSoftKeys(graphics, 44, 46);
        textRenderer.setPalette(0);
    }

    private void updateState() {
        if (gameState == 0) {
            gameState = 1;
            resetAnimation();
            redrawBackground = false;
        } else if (gameState == 1) {
            if (!initialized) {
                if (dragging) {
                    lastCursor = 0;
                    setPageLevel(12);
                    fadeAlpha = 0;
                } else {
                    showResultScreen();
                }
                saveScore();
            }
        } else if (gameState == 2) {
            // Holding fire injects key mask 16416, so it advances text the same way a press does.
            if (isFireHeld()) {
                pendingKeys = 16416;
            }
            if (menuActive) {
                menuActive = false;
                shiftScoreHistory();
            }
            if (hasKeyMask(16416, false)) {
                playEffect(11);
                // Text advances by mode2 lines per page; once the lines run out, the next message
                // string is shown.
                if (phase2 + mode2 < textLines.length) {
                    phase2 += mode2;
                    animator.reset();
                    animator.setAnimation(animationId, 1);
                } else if (messageCount > 1) {
                    messageIndex++;
                    String line = strings[messageIndex];
                    long zero = 0L;
                    long elapsed;
                    if (inGame) {
                        elapsed = elapsedTime;
                    } else {
                        elapsed = bestTime;
                    }
                    String filled;
                    // "***" is replaced by the formatted total and "$$$" by the player name.
                    String text = replacePlaceholder(filled = replacePlaceholder(line, "***", formatScore("" + elapsed + "")), "$$$",
                            playerName);
                    int savedIndex = messageIndex;
                    setupTextPage(-1, text, 220, 2);
                    messageIndex = savedIndex;
                    animator.reset();
                    animator.setAnimation(animationId, 1);
                    messageCount--;
                } else if (messageCount == 1) {
                    gameState = 3;
                    animator.reset();
                    animationId = 11;
                    animator.setAnimation(animationId, 1);
                    playEffect(16);
                }
            }
        } else if (gameState == 3) {
            // The result animation can be skipped with key mask 16416 instead of waiting for it to
            // finish.
            if (animator.isFinished() || hasKeyMask(16416, false)) {
                gameState = 4;
                redrawBackground = false;
                frameCounter = 0;
                resultSprite.reset();
                resultSprite.setAnimation(0, 1);
                resultSprite.setPosition(120, 200);
            }
        } else if (gameState == 4 && resultSprite.isFinished()) {
            finishLevel();
        }
        // Key mask 32768 is handled in every state, after that state's own step.
        if (hasKeyMask(32768, false)) {
            handleBack();
        }
    }

    private void showResultScreen() {
        int winFlag = 0;
        System.out.println("" + currentLevel + "");
        if (inGame) {
            // In game the win uses the level's defaultConfig threshold; otherwise the score must
            // reach half of the tile's target and also levelTargets[12].
            if (lastScore / 100 >= defaultConfig[currentLevel - 1]) {
                winFlag = 1;
            }
        } else if (lastScore / 100 >= levelTargets[Math.abs(blankTile)] >> 1) {
            if (lastScore / 100 >= levelTargets[12]) {
                winFlag = 1;
            }
        }
        if (winFlag != 0) {
            messageIndex = 224;
        } else {
            messageIndex = 227;
        }
        String line = strings[messageIndex];
        long zero = 0L;
        int pad = 0;
        long elapsed;
        int lowValue;
        if (inGame) {
            elapsed = elapsedTime;
            lowValue = player1Low;
        } else {
            elapsed = bestTime;
            lowValue = player2Low;
        }
        String timeText = formatScore("" + elapsed + "");
        if (lowValue > 0) {
            // Drops the trailing "}" so the low part joins the whole part before a new suffix is
            // added.
            String trimmed = timeText.substring(0, timeText.length() - 1);
            timeText = "" + trimmed + formatScore(new StringBuffer().append("0,0").append(lowValue).toString()) + "";
        }
        String filled;
        String message = replacePlaceholder(filled = replacePlaceholder(line, "***", timeText), "$$$", playerName);
        int savedIndex = messageIndex;
        // setupTextPage may change messageIndex, so it is saved and restored around the call.
        setupTextPage(-1, message, 220, 2);
        messageIndex = savedIndex;
        // Three messages remain; updateState shows each following string on key presses and moves
        // to state 3 on the last.
        messageCount = 3;
        animationId = 3;
        animator.reset();
        animator.setAnimation(3, 1);
        playSoundOnce(2);
        gameState = 2;
    }

    private void finishLevel() {
        // A lower hintIndex than the tile's target plays sound 5, otherwise sound 4.
        if (levelTargets[slotValues[gridLayout[cursorRow3][cursorCol] - 1]] > hintIndex / 100) {
            playSoundOnce(5);
        } else {
            playSoundOnce(4);
        }
        lastSelected = -1;
        menuIndex = lastMenuItem;
        hasHighScore = inGame;
        isNewRecord = false;
        setGameState(12);
        clearAllKeys();
    }

    private static void resetAnimation() {
        revealSprite.reset();
        revealSprite.setAnimation(0, 1);
        frameCounter = 0;
        // Starting at -slideRange puts the tile at y = 205 + slideRange, below the clip band drawn
        // in drawCardReveal, so it stays hidden until it slides up.
        slideOffset2 = -slideRange;
        slideTimer = 60;
    }

    private void drawCardReveal(Graphics graphics) {
        if (revealSprite.isFinished()) {
            slideOffset2 += 5;
        }
        // Once the slide reaches 0 it is held there for 45 frames before it may move on past 0.
        if (slideOffset2 > 0 && frameCounter < 45) {
            slideOffset2 = 0;
            frameCounter++;
        }
        if (frameCounter >= 45) {
            slideTimer -= 10;
            if (slideTimer < 0) {
                slideTimer = 1;
            }
        }
        int tileFrame;
        if (subState == 7) {
            tileFrame = blankTile;
        } else {
            tileFrame = slotValues[gridLayout[cursorRow3][cursorCol] - 1];
        }
        // Tile values 1, 3 and 5 use the frames from 24, 46 and 68, offset by frameOffset.
        if (tileFrame == 1) {
            tileFrame = 24 + frameOffset;
        } else if (tileFrame == 3) {
            tileFrame = 46 + frameOffset;
        } else if (tileFrame == 5) {
            tileFrame = 68 + frameOffset;
        }
        // Shift binds looser than subtraction, so this is (240 - width) >> 1, centring the tile on
        // the 240-pixel screen; a 100-pixel-wide frame gives x = 70.
        int centerX = 240 - gridSprite.getFrameWidth(tileFrame) >> 1;
        // The effect fires on the second-to-last reveal frame; values below 12 use effect 9,
        // others effect 10.
        if (revealSprite.currentFrame == revealSprite.getFrameCount() - 2) {
            if (subState == 2) {
                if (slotValues[gridLayout[cursorRow3][cursorCol] - 1] < 12) {
                    playEffect(9);
                } else {
                    playEffect(10);
                }
            }
        }
        // The outcome is decided once the tile has passed half of slideRange; this check runs on
        // every frame after that point, not just once.
        if (slideOffset2 > slideRange >> 1) {
            if (subState == 7) {
                initialized = false;
                if (levelTargets[blankTile] > hintIndex / 100) {
                    isFirstHint = true;
                } else {
                    dirty2 = true;
                }
            } else if (subState == 2) {
                if (slotValues[gridLayout[cursorRow3][cursorCol] - 1] < 12) {
                    playEffect(15);
                    isFirstHint = true;
                } else {
                    playEffect(14);
                    dirty2 = true;
                }
                initialized = false;
                placeTile();
            }
        }
        revealSprite.setPosition(120, 400);
        revealSprite.draw(graphics);
        if (revealSprite.isFinished()) {
            if (slotValues[gridLayout[cursorRow3][cursorCol] - 1] < 12) {
                gridSprite.setPalette(1);
            } else {
                gridSprite.setPalette(0);
            }
            if (subState == 2) {
                if (slotValues[gridLayout[cursorRow3][cursorCol] - 1] < 12) {
                    gridSprite.setPalette(1);
                } else {
                    gridSprite.setPalette(0);
                }
            } else if (subState == 7) {
                if (blankTile < 12) {
                    gridSprite.setPalette(1);
                } else {
                    gridSprite.setPalette(0);
                }
            }
            // The clip opens a band from 200 - slideRange that is 2*slideRange - 1 tall, so the
            // tile is only visible near y = 200; the full 240x400 clip is restored right after
            // drawing.
            graphics.setClip(0, 200 - slideRange, 240, (slideRange << 1) - 1);
            gridSprite.drawFrame(graphics, tileFrame, centerX, 205 - slideOffset2, 0, 0, 0);
            graphics.setClip(0, 0, 240, 400);
            gridSprite.setPalette(0);
        }
    }

    private static void shiftScoreHistory() {
        int[] boards;
        if (inGame) {
            boards = boardHigh;
        } else {
            boards = boardLow;
        }
        int[] shifted = new int[boards.length];
        System.arraycopy(boards, 1, shifted, 0, shifted.length - 1);
        // The oldest entry at index 0 is dropped and the newest goes last; the array needs at
        // least one entry, because a length of 0 makes arraycopy throw.
        if (lastScore >= 100) {
            // Scores of 100 or more are stored in whole units; smaller ones are stored raw.
            shifted[shifted.length - 1] = lastScore / 100;
        } else {
            shifted[shifted.length - 1] = lastScore;
        }
        System.arraycopy(shifted, 0, boards, 0, boards.length);
        persistRecords(true);
    }

    /**
     * The grid is 5 columns by 4 rows, slot = col + row*5 (0-based) and currentLevel = slot + 1;
     * the column wraps from 4 back to 0 within the same row.
     */
    private void findFreeSlot(int row, int col) {
        int current;
        int nextCol;
        if ((current = col + row * 5) + 1 > row * 5 + 4) {
            nextCol = 0;
        } else {
            nextCol = col + 1;
        }
        int slot = nextCol + row * 5;
        System.out.println(new StringBuffer().append("NO  :  ").append(slot).toString());
        if (slotRecords[slot] == 0) {
            currentLevel = slot + 1;
            gridCol = nextCol;
            gridRow = row;
            return;
        }
        // Coming back to the starting column means every slot in the row is filled, so selection
        // moves to column 0 of the next row without checking it, or stays at level 20 on the last
        // row.
        if (gridRow == row) {
            if (gridCol == nextCol) {
                if (row == 3) {
                    currentLevel = 20;
                    gridCol = 4;
                    gridRow = 3;
                    return;
                }
                currentLevel = (row + 1) * 5 + 1;
                gridCol = 0;
                gridRow = ++row;
                return;
            }
        }
        // This ends within five steps because the column cycles back to gridCol; the caller calls
        // it only when the current slot is already filled.
        findFreeSlot(row, nextCol);
    }

    private void saveScore() {
        if (!dragging) {
            if (inGame) {
                // A slot record is only written when the score reaches that level's defaultConfig
                // threshold.
                if (lastScore / 100 >= defaultConfig[currentLevel - 1]) {
                    slotRecords[currentLevel - 1] = lastScore / 100;
                }
                lastRankSlot = currentLevel;
                if (slotRecords[currentLevel - 1] != 0) {
                    if (filledCount != 20) {
                        findFreeSlot(gridRow, gridCol);
                    }
                }
                // Scores of 100 or more add only their whole hundreds; smaller scores build up in
                // player1Low and carry one unit at every 100. For example, 70 + 45 leaves 15 and
                // adds 1.
                if (lastScore >= 100) {
                    elapsedTime += (long) (lastScore / 100);
                    if (elapsedTime > 2000000000L) {
                        elapsedTime = 2000000000L;
                    }
                } else {
                    player1Low += lastScore;
                    if (player1Low >= 100) {
                        player1Low -= 100;
                        elapsedTime += 1L;
                        // At the 2,000,000,000 cap the low part is pinned to 99, so the total
                        // stays at its maximum.
                        if (elapsedTime > 2000000000L) {
                            elapsedTime = 2000000000L;
                            player1Low = 99;
                        }
                    }
                }
                // The first score seen while both fields are zero sets both best and low; later
                // scores widen the range.
                if (bonusAvailable) {
                    if (lowTotalSecond == 0 && lowTotalSecond == 0) {
                        bestTotalSecond = lastScore;
                        lowTotalSecond = lastScore;
                    } else if (lastScore > bestTotalSecond) {
                        bestTotalSecond = lastScore;
                    } else if (lastScore < lowTotalSecond) {
                        lowTotalSecond = lastScore;
                    }
                } else if (bestTotalFirst == 0 && bestTotalFirst == 0) {
                    bestTotalFirst = lastScore;
                    lowTotalFirst = lastScore;
                } else if (lastScore > bestTotalFirst) {
                    bestTotalFirst = lastScore;
                } else if (lastScore < lowTotalFirst) {
                    lowTotalFirst = lastScore;
                }
            } else {
                if (lastScore >= 100) {
                    bestTime += (long) (lastScore / 100);
                    if (bestTime > 2000000000L) {
                        bestTime = 2000000000L;
                    }
                } else {
                    player2Low += lastScore;
                    if (player2Low >= 100) {
                        player2Low -= 100;
                        bestTime += 1L;
                        if (bestTime > 2000000000L) {
                            bestTime = 2000000000L;
                            player2Low = 99;
                        }
                    }
                }
                if (bonusAvailable) {
                    if (lowTimeSecond == 0 && lowTimeSecond == 0) {
                        bestTimeSecond = lastScore;
                        lowTimeSecond = lastScore;
                    } else if (lastScore > bestTimeSecond) {
                        bestTimeSecond = lastScore;
                    } else if (lastScore < lowTimeSecond) {
                        lowTimeSecond = lastScore;
                    }
                } else if (bestTimeFirst == 0 && bestTimeFirst == 0) {
                    bestTimeFirst = lastScore;
                    lowTimeFirst = lastScore;
                } else if (lastScore > bestTimeFirst) {
                    bestTimeFirst = lastScore;
                } else if (lastScore < lowTimeFirst) {
                    lowTimeFirst = lastScore;
                }
            }
        }
        persistRecords(true);
    }

    private void drawInfoScreen(Graphics graphics) {
        drawBackground(graphics);
        textRenderer.setPalette(3);
        String text = null;
        if (optionPage == 0) {
            text = textRenderer.wrapText(strings[525], 220);
        } else if (optionPage == 1) {
            text = textRenderer.wrapText(strings[527], 220);
        }
        textRenderer.drawTextBlock(graphics, text, 120, 200, 3);
        if (hasKeyMask(32768, false)) {
            if (optionPage == 0) {
                // Page 1 is only shown when Platform.isSupported(); otherwise the back key goes
                // straight to state 7.
                if (Platform.isSupported()) {
                    ++optionPage;
                } else {
                    setGameState(7);
                }
            } else if (optionPage == 1) {
                openOptions();
            }
        }
        drawSoftKeys(graphics, 42, 46);
        textRenderer.setPalette(0);
    }

    private int calculateScore() {
        // The +1 keeps the divisor at least 1 when nothing is left unsolved.
        int divisor = countUnsolved() + 1;
        int total;
        if (blankTile > 2) {
            total = levelTargets[Math.abs(blankTile)] * 100 / divisor;
        } else {
            total = levelTargets[Math.abs(blankTile)] / divisor;
        }
        // Index 0 is added unscaled; every other entry counts 100 times its target, and only
        // entries whose feature flag is false contribute.
        for (int index = 23; index >= 0; --index) {
            int part;
            if (index < 1) {
                part = levelTargets[index];
            } else {
                part = 100 * levelTargets[index];
            }
            total += part * (featureFlags[index] ? 0 : 1) / divisor;
        }
        // Each call takes one more percent off than the last; with total 5000 and moveLimit 3 this
        // gives 4850.
        int reduced = total - total * moveLimit / 100;
        ++moveLimit;
        // Widening to long before multiplying keeps reduced * percent from overflowing int.
        long reducedLong = reduced;
        int percent;
        // Difficulty 1 keeps 60%, each level adds 5%, and the result is capped at 100% from
        // difficulty 9 up.
        if ((percent = 60 + (difficulty - 1) * 5) > 100) {
            percent = 100;
        }
        long scaled;
        int score;
        // Scores above 100 are rounded down to whole hundreds (2910 becomes 2900), and scores
        // above 100000 to whole hundred-thousands (234500 becomes 200000).
        if ((score = (int) (scaled = reducedLong * (long) percent / 100L)) > 100) {
            score -= score % 100;
        }
        if (score > 100000) {
            score -= score % 100000;
        }
        // A score is never 0, so a play always counts for something.
        if (score == 0) {
            score = 1;
        }
        // animOffset keeps the highest score returned so far.
        if (animOffset < score) {
            animOffset = score;
        }
        return score;
    }

    private static String formatScore(String text) {
        return formatNumberSuffix(text);
    }

    private static String groupDigits(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int groups = 0;
        if (text.length() >= 5) {
            // Counts how many 3-digit groups fit left of the last digit; a 7-digit string gives 2
            // groups, and strings shorter than 5 are left as they are.
            for (int step = 3; text.length() > step; step += 3) {
                ++groups;
            }
            for (int step = 1; step <= groups; ++step) {
                // Positions come from the original length, and later inserts fall further left, so
                // earlier inserts do not move them: "1234567" becomes "1234 567", then "1 234
                // 567".
                buffer.insert(text.length() - step * 3, ' ');
            }
        }
        return new String(buffer);
    }

    private static String formatNumberSuffix(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int groups = 0;
        if (text.length() >= 5) {
            for (int step = 3; text.length() > step; step += 3) {
                ++groups;
            }
            for (int step = 1; step <= groups; ++step) {
                buffer.insert(text.length() - step * 3, ' ');
            }
        }
        // Same grouping as groupDigits plus a trailing "}", so "1234567" becomes "1 234 567}".
        return new StringBuffer().append(new String(buffer)).append("}").toString();
    }

    private static String groupDigitsPlain(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int groups = 0;
        // Unlike groupDigits there is no 5-character minimum, so "1234" becomes "1 234".
        for (int step = 3; text.length() > step; step += 3) {
            ++groups;
        }
        for (int step = 1; step <= groups; ++step) {
            buffer.insert(text.length() - step * 3, ' ');
        }
        return new String(buffer);
    }

    private static void loadAllSounds() {
        for (int i = 0; i < 26; ++i) {
            // Sounds already loaded are kept; only empty slots among the 26 are filled.
            if (soundData[i] != null) continue;
            soundData[i] = loadSoundData(i);
        }
    }

    private static void releasePlayer() {
        if (musicPlayer != null) {
            try {
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                // -1 marks that no sound is loaded; if deallocate or close throws, the old player
                // reference is kept.
                hideState = -1;
            } catch (Exception ex) {
                // empty catch block
            }
        }
    }

    private static void playSoundOnce(int index) {
        startSound(index, 1);
    }

    private static void playSoundLooped(int index, int loops) {
        startSound(index, loops);
    }

    private static void startSound(int soundIndex, int loops) {
        // Sounds play only while paused is true; when it is false, nothing is counted either.
        if (!paused) {
            return;
        }
        // The play count goes up even when the sound data is missing or the sound is already
        // running.
        ++soundPlayCount;
        if (soundData[soundIndex] == null) {
            return;
        }
        // 400 is Player.STARTED
        if (hideState == soundIndex && musicPlayer != null && musicPlayer.getState() == 400) {
            return;
        }
        try {
            Object previous = null;
            if (musicPlayer != null) {
                // There is one shared player, so the previous sound is stopped and released before
                // a new one starts.
                resetLevel();
                releasePlayer();
            }
            InputStream stream = new ByteArrayInputStream(soundData[soundIndex]);
            // 77 is 'M', the first byte of a MIDI header
            if (soundData[soundIndex][0] == 77) {
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                System.out.println("mddddddddddddddddddddiiiiiiiii");
            } else {
                musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
            }
            // Closing a ByteArrayInputStream has no effect, so the player can still read the data.
            stream.close();
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
            hideState = soundIndex;
            loopCount = loops;
            try {
                Thread.sleep(5);
            } catch (Exception ex) {
                // empty catch block
            }
        } catch (Exception ex) {
            // empty catch block
        }
    }

    private static void pauseSound() {
        resetLevel();
    }

    private static void resetLevel() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    private static void playEffect(int soundIndex) {
        if (!paused) {
            return;
        }
        ++soundPlayCount;
        if (soundData[soundIndex] == null) {
            return;
        }
        if (hideState == soundIndex && musicPlayer != null && musicPlayer.getState() == 400) {
            return;
        }
        // Effects do not cut off sounds 0, 1 or 2 while they are playing.
        if ((hideState == 0 || hideState == 1 || hideState == 2) && musicPlayer != null && musicPlayer.getState() == 400) {
            return;
        }
        try {
            Object previous = null;
            if (musicPlayer != null) {
                pauseEffect();
                releaseEffectPlayer();
            }
            InputStream stream = new ByteArrayInputStream(soundData[soundIndex]);
            if (soundData[soundIndex][0] == 77) {
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
            } else {
                musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
            }
            musicPlayer.realize();
            stream.close();
            musicPlayer.start();
            hideState = soundIndex;
            try {
                Thread.sleep(5);
            } catch (Exception ex) {
                // empty catch block
            }
        } catch (Exception ex) {
            // empty catch block
        }
    }

    private static void pauseEffect() throws Exception {
        if (musicPlayer != null) {
            musicPlayer.stop();
            ++soundStopCount;
        }
    }

    private static void releaseEffectPlayer() {
        if (musicPlayer != null) {
            try {
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                hideState = -1;
            } catch (Exception ex) {
                // empty catch block
            }
        }
    }

    private static void onSoundInterrupted() throws Exception {
        if (paused) {
            if (hideState < 0) {
                return;
            }
            if (musicPlayer == null) {
                return;
            }
            if (musicPlayer.getState() == 400) {
                // Remembers which sound was playing so resumeInterruptedSound can restart it with
                // the same loop count.
                interruptedSound = hideState;
                System.out.println(new StringBuffer().append("THI IS  IN THE INTERRUPT SOUND....").append(interruptedSound).toString());
                pauseSound();
            }
        }
    }

    private static void resumeInterruptedSound() throws Exception {
        // Only sounds 0 and 8 are resumed, and a negative value means nothing is waiting.
        if (interruptedSound != 0) {
            if (interruptedSound != 8) {
                return;
            }
        }
        if (interruptedSound < 0) {
            return;
        }
        if (paused) {
            startSound(interruptedSound, loopCount);
            interruptedSound = -1;
        }
    }

    private static void toggleMusicPause() {
        // Only acts in gameState2 7, 6 or 14, and only while sound 0 is not the current sound.
        if (gameState2 == 7 || gameState2 == 6 || gameState2 == 14) {
            if (hideState != 0) {
                if (soundAllowed) {
                    // Turning the toggle off restarts sound 0 once.
                    if (soundToggle) {
                        soundToggle = false;
                        playSoundOnce(0);
                    } else {
                        soundToggle = true;
                    }
                }
            }
        }
    }

    private static void drawSettingsList(Graphics graphics) {
        drawBackground(graphics);
        drawFooterBar(graphics);
        int cellWidth = buttonImage.getFrameWidth(buttonImage.getFrameIndex(3, 0));
        int cellHeight = buttonImage.getFrameHeight(buttonImage.getFrameIndex(3, 0));
        for (int item = 0; item < settingsItems.length; ++item) {
            // Rows start at y = 120 and are spaced one button height plus 10 pixels apart.
            int y = 120 + item * (10 + cellHeight);
            int spriteIndex = 3;
            if (item == menuIndex) {
                drawOptionPicker(graphics, y, cellWidth, cellHeight);
                spriteIndex = actionPending && !dragging2 ? 3 : 4;
            }
            buttonImage.drawAnimationFrame(graphics, spriteIndex, 0, 120, y, 0, 0, 0);
            if (actionPending2 && item == menuIndex) {
                cursor.setAnimation(42, 1);
                cursor.setPosition(120, y);
                cursor.draw(graphics);
            }
            String label = strings[settingsItems[item]];
            // Entry 21 shows strings[15] or strings[16] after its label, depending on paused.
            if (settingsItems[item] == 21) {
                label = paused ? new StringBuffer().append(label).append(" :  ").append(strings[15]).toString() : new StringBuffer().append(label).append(" :  ").append(strings[16]).toString();
            }
            textRenderer.setPalette(0);
            setButtonState(item, menuIndex);
            textRenderer.drawString(graphics, label, 120, y + (cellHeight >> 1), 3);
            flushTextRow();
        }
    }
}
