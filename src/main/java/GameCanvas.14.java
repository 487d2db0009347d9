import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean statusFlag = false;
    public static String[] textLines;
    public static int counter = 0;
    public static int menuIndex = 0;
    public static int mainState = 0;
    public static Random random = new Random();
    public static int pageStep = 2;
    public static int mode2 = 0;
    public static SpriteSheet textRenderer = null;
    public static int displayMode = 0;
    private static boolean firstPlayDone = false;
    private static SpriteSheet hudFont = null;
    private static SpriteSheet buttonSprites = null;
    public static SpriteSheet auxSprites = null;
    public static SpriteSheet backSprite = null;
    public static AnimatedSprite animator = null;
    public static AnimatedSprite auxAnimation = null;
    public static SpriteSheet backgroundSprites = null;
    public static SpriteSheet cardSprites = null;
    public static SpriteSheet iconSprites = null;
    public static SpriteSheet effectSprites = null;
    public static SpriteSheet uiSprites = null;
    public static AnimatedSprite playerAnimation = null;
    public static AnimatedSprite opponentAnimation = null;
    public static AnimatedSprite effectAnimation = null;
    private AnimatedSprite[] animations = new AnimatedSprite[7];
    private static AnimatedSprite gaugePanel = null;
    private static boolean roundScored = false;
    public long lastTickTime = 0L;
    public static int blinkTick;
    public static int pendingIndex = -1;
    public static long startTime = 0L;
    public static int keyState;
    public static SpriteSheet[] spriteSheets = null;
    private static boolean drawing = true;
    public static int fadeLevel = 0;
    private static int phase2 = 1;
    public static int choice;
    private static int dealCount;
    public static boolean isCpuTurn;
    public static final boolean[] keyDown;
    public static final boolean[] keyPressed;
    private static final int[][] keyMap;
    public static boolean eraseRequested;
    private static int turnTimer;
    private int speed = 1;
    private static Player soundPlayer;
    public static int textVariant;
    public static int soundSetting;
    public static int vibrationSetting;
    public static int speedSetting;
    public static int hintSetting;
    private static int lastScore;
    private static boolean bonusAvailable;
    private static boolean hasContinue;
    public static boolean dragging;
    private static int listCount;
    private static int stageIndex;
    private static int altControlMode;
    private int[] answerRow;
    private int menuIndex2 = 1;
    private int[] slots = new int[6];
    private int altScore = 0;
    private boolean playerWon = false;
    private boolean roundEnded = false;
    public static int altGrade;
    private boolean isPopupOpen = false;
    private int seat = 0;
    private static int[] scoreTable;
    private boolean bidValid = false;
    private int subStage = 0;
    /**
     * Stage targets, in the same units as totalScore() / 100, one per stage for stages 0 to 11.
     */
    private int[] targetScores = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
    private boolean animating = false;
    public static int tickerX;
    public static String[] strings;
    private static String loadedFileNameRecent;
    private static InputStream inFile;
    private static int readOffset;
    private static int headerOffset;
    private static int[] chunkOffsets;
    private static int filePointerNum;
    private static short[] iPointerList;
    private static int currentFilePointer;
    public static int count;
    private static boolean isFireKeyPressed;
    public static int scrollOffset;
    public static int keyRepeatDelay;
    public static int keyRepeatCount;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int listTop;
    public static int listSize;
    public static int listIndex;
    public static int listScroll;
    public static int bonusScore;
    public int panelX2 = 36;// panel position
    public int panelY2 = 234;// panel position
    public int panelW2 = 167;// panel size
    public int panelH2 = 62;// panel size
    public static int hudSelection;

    private void drawBidding(Graphics g) {
        String valStr;

        textRenderer.setColor(0);
        drawFrame(g);

        if (animator.counter > 11) {
            backSprite.drawRegion(g, 0, 0, 80, 0, 0, 0);
        }
        animator.setPosition(0, 80);
        animator.paint(g);

        textRenderer.drawString(g, strings[381], 120, 190, 3);

        final int upX = uiSprites.getModuleWidth(uiSprites.getModuleIndex(13, 0));
        final int upY = uiSprites.getModuleHeight(uiSprites.getModuleIndex(13, 0));
        if (menuIndex == 0) {
            drawOptionPicker(g, 200, upX, upY);
        } else {
            drawOptionPicker(g, 300, upX, upY);
        }
        uiSprites.drawModule(g, 13, 0, 120, 200, 0, 0, 0);
        uiSprites.drawModule(g, 13, 0, 120, 300, 0, 0, 0);

        // Vertical centre between the picker at 200 and the bottom of a 400-pixel screen.
        final int frameY = ((400 + upY) >> 1); //center
        setButtonState(1, menuIndex);
        textRenderer.drawString(g, strings[530], 120, frameY + 100, 3);

        flushTextRow();

        g.setColor(0);
        g.fillRect(this.panelX2, this.panelY2, this.panelW2, this.panelH2);

        hudFont.busy = true;
        // Cells 27 to 36; the cell at 27 + hudSelection is drawn in colour 1.
        for (int i = 27; i < 37; ++i) {
            if (hudSelection + 27 == i) {
                hudFont.setColor(1);
            } else {
                hudFont.setColor(0);
            }
            hudFont.drawCell(g, i, this.panelX2, this.panelY2 - 78, 0);
        }
        hudFont.busy = false;

        int pos = 0;
        // Draw bidding panels (for loop, starting from 6 down to 0)
        for (int i = 6; i >= 0; i--) {
            final int screenX = 40 + pos * 20 + 0;
            // Draw blinking highlight box
            if (i == menuIndex2 && blinkTick % 10 > 5 && menuIndex == 0) {
                if (menuIndex2 != 0) {
                    setPhase(-1308622593);
                    drawPanel(g, screenX - 7, 205, 15, 20);
                } else {
                    setPhase(-1308622593);
                    drawPanel(g, screenX - 12 + 20 + 5, 205, 25, 20);
                }
            }

            // Draw panel values
            if (i != 0) {
                // Negative slots are unset: they show "0" while OK is selected and "-" otherwise.
                if (slots[i - 1] >= 0) {
                    valStr = "" + slots[i - 1];
                    textRenderer.drawString(g, valStr, screenX, 215, 3);
                } else {
                    if (menuIndex2 == 0) {
                        valStr = "0";
                        textRenderer.drawString(g, valStr, screenX, 215, 3);
                    } else {
                        valStr = "-";
                        textRenderer.drawString(g, valStr, screenX, 215, 3);
                    }
                }
                if (i - 1 == 3) {
                    valStr = " ";
                    textRenderer.drawString(g, valStr, screenX + 10, 215, 3);
                } else if (i - 1 == 0) {
                    valStr = "}";
                    textRenderer.drawString(g, valStr, screenX + 15, 215, 3);
                }
            } else {
                valStr = "OK";
                textRenderer.drawString(g, valStr, screenX + 20 + 5, 215, 3);
            }

            pos++;
        }

        // Draw soft keys
        drawSoftKeys(g, 44, 45);
    }

    private void updateBidPhase() {
        if (isFireHeld()) keyState = 16416;
        if (hasKeyMask(32768, false)) handleBack();

        if (altGrade == 0) {
            playerWon = shouldRevealCard(altScore);

            drawing = true;
            // abs of nextInt() % 4 lies in 0..3 and chooses one of four consecutive message pages.
            int rnd = Math.abs(random.nextInt() % 4);
            if (playerWon) {
                choice = 1;
                setupTextPage(372 + rnd, "", 206, 2);
            } else {
                choice = 2;
                setupTextPage(376 + rnd, "", 206, 2);
            }

            altGrade = 1;

        } else if (altGrade == 1) {
            if (hasKeyMask(16416, false)) {
                // Each confirm advances pageStep lines. Once no full page is left, the gauge
                // animation starts.
                if (mode2 + pageStep < textLines.length) {
                    mode2 += pageStep;
                } else {
                    roundEnded = true;

                    gaugePanel.reset();
                    gaugePanel.setAnimation(playerWon ? 0 : 1, 1);
                    playEffect(12);
                    altGrade = 2;

                    drawing = false;
                }
            }
        } else if (altGrade == 2 && hasKeyMask(16416, false)) {
            // Confirms are ignored until the gauge animation has finished.
            if (gaugePanel.isFinished()) {
                choice = 0;
                if (playerWon) {
                    isPopupOpen = true;
                    lastScore = altScore;
                    bonusAvailable = true;

                    counter = 0;
                    phase2 = 1;
                    roundScored = true;

                    dealCount = 14;
                    animator.reset();
                    animator.setAnimation(dealCount, 1);

                    phase2 = 8;
                    counter = 0;
                    eraseRequested = true;
                    setupTextPage(-1, getPlatformName() + " " + strings[134], 220, 2);

                } else {
                    isPopupOpen = false;

                    counter = 0;

                    dealCount = 14;
                    animator.reset();
                    animator.setAnimation(dealCount, 1);

                    phase2 = 8;
                    counter = 0;
                    eraseRequested = true;

                    int val = countUnsolved() + 1;
                    // The platform name gets strings[134] appended only when countUnsolved()
                    // returns exactly 1.
                    if (val == 2) {
                        setupTextPage(-1, getPlatformName() + " " + strings[134], 220, 2);
                    } else {
                        setupTextPage(-1, getPlatformName(), 220, 2);
                    }
                }
            }
        }

        counter++;
    }

    /**
     * False as soon as any value is 22 or more. Otherwise true only when strictly more values are
     * below 12 than from 12 to 21, so an empty row gives false.
     */
    private boolean hasLowMajority() {
        int lowCount = 0;
        int highCount = 0;
        for (int i = 0; i < answerRow.length; i++) {
            if (answerRow[i] >= 22) return false;

            if (answerRow[i] < 12) lowCount++;
            else highCount++;
        }

        if (lowCount > highCount) return true;
        return false;
    }

    /**
     * While animating, only the fade runs and all key input is skipped. When the fade is complete,
     * play moves to the next seat and page 13.
     */
    private void updateScoring() {
        if (isFireHeld()) keyState = 16416;
        drawing = false;

        if (animating) {
            if (fadeLevel < 100) {
                fadeLevel += 10;
            } else {
                prepareNextTurn();
                dragging = true;
                seat++;
                persistRecords(true);
                setMenuMode(1);
                setPageLevel(13);
                initPage();
                animating = false;
            }
            return;
        }

        if (hasKeyMask(16416, false)) {
            switch (subStage) {
                case 0: {
                    // Scores are kept at 100 times the scale of targetScores. Five seats of
                    // 4,000,000 each total 20,000,000, which becomes 200,000 for the comparison.
                    int total_score = totalScore();

                    total_score /= 100;
                    // Lower is better: the run counts only while the total stays at or under the
                    // stage target.
                    if (total_score > targetScores[stageIndex]) {
                        bidValid = false;
                    } else {
                        bidValid = true;
                    }

                    // Seats run 0 to 4. Seats before the last store their score and fade to the
                    // next one; the last seat, or a run over target, goes to the result page.
                    if (seat != 4 && bidValid) {
                        // scoreTable holds 5 seats per stage, indexed stageIndex * 5 + seat.
                        scoreTable[(stageIndex * 5) + seat] = lastScore;
                        animating = true;
                        fadeLevel = 0;
                    } else {
                        subStage = 1;
                    }
                }
                break;
                case 1: {
                    if (bidValid) {
                        scoreTable[(stageIndex * 5) + seat] = lastScore;

                        seat = 0;
                        // Clearing the highest unlocked stage unlocks the next one, capped at
                        // index 11, since there are 12 stages.
                        if (stageIndex == listCount) {
                            listCount++;

                            if (listCount >= 12) {
                                listCount = 11;
                            }

                            subStage = 2;
                        } else {
                            setGameState(18);
                        }
                    } else {
                        seat = 0;

                        // Failing the target wipes every seat score for the stage, so the stage
                        // starts over.
                        for (int i = 0; i < 5; i++) {
                            scoreTable[(stageIndex * 5) + i] = 0;
                        }

                        showMessage(9, 438);
                    }

                    persistRecords(true);
                }
                break;
                case 2: {
                    setGameState(18);
                }
                break;
                default:
                    break;
            }
        }

        if (hasKeyMask(32768, false)) {
            if (fadeLevel <= 0) {
                handleBack();
            }
        }
    }

    /**
     * The current seat's score is not yet in scoreTable, so lastScore stands in for it.
     */
    private int totalScore() {
        int total_score = 0;

        for (int i = 0; i < 5; i++) {
            if (i == seat) {
                total_score += lastScore;
            } else {
                total_score += scoreTable[(stageIndex * 5) + i];
            }
        }
        return total_score;
    }

    private void drawScoreScreen(Graphics g) {
        drawing = false;

        switch (subStage) {
            case 0: {
                drawTableBackground(g);

                textRenderer.setColor(3);
                buttonSprites.setColor(1);
                textRenderer.drawString(g, strings[389 + stageIndex], 120, 10, 1);

                buttonSprites.drawString(g, strings[382 + seat], 120, 35, 1);

                setPhase(-1291845633);
                drawPanel(g, 0, 110, 240, 2);
                drawPanel(g, 0, 250, 240, 2);

                setPhase(-1308622848);
                drawPanel(g, 0, 112, 240, 138);

                String msg1;
                if (isPopupOpen) {
                    msg1 = buttonSprites.wrapText(strings[424], 240);
                } else {
                    msg1 = buttonSprites.wrapText(strings[425], 240);
                }
                buttonSprites.drawString(g, msg1, 120, 145, 1);

                textRenderer.setColor(3);

                int val0 = lastScore / 100;

                String valStr;

                valStr = "" + val0;

                textRenderer.drawString(g, formatScore(valStr), 120, 185, 1);

                // scrolling ticker text
                if (tickerX >= 0 - buttonSprites.stringWidth(strings[423])) {
                    tickerX -= 2;
                } else {
                    tickerX = 240;
                }

                buttonSprites.drawString(g, strings[423], tickerX, 365, 4);

                if (fadeLevel > 0) {//fade...
                    // Scales fadeLevel 0..100 to 0..255 and shifts it into the top byte with zero
                    // below it. 50 gives 127, i.e. 0x7F000000.
                    setPhase((fadeLevel * 255 / 100) << 24);
                    drawPanel(g, 0, 0, 240, 400);
                }
            }
            break;
            case 1: {
                drawResultBackground(g);

                textRenderer.setColor(3);
                buttonSprites.setColor(1);

                if (bidValid) {
                    textRenderer.drawString(g, strings[408 + stageIndex], 120, 50, 1);
                } else {
                    textRenderer.drawString(g, strings[426 + stageIndex], 120, 50, 1);
                }

                String msg1;
                if (bidValid) {
                    msg1 = buttonSprites.wrapText(strings[406], 220);
                } else {
                    msg1 = buttonSprites.wrapText(strings[405], 220);
                }

                int y = 85;
                buttonSprites.drawString(g, msg1, 120, y, 1);
                y += 40;

                int h = buttonSprites.getLineHeight(0) + 5;
                for (int i = 0; i < 5; i++) {
                    y += h;

                    buttonSprites.drawString(g, strings[382 + i], 40, y, 4);

                    String valStr = "" + scoreTable[(stageIndex * 5) + i] / 100;
                    if (i == seat) {
                        valStr = "" + lastScore / 100;
                    }
                    buttonSprites.drawString(g, formatScore(valStr), 140, y, 4);
                }

                y += 40;

                int val = targetScores[stageIndex];

                String valStr = strings[404] + " " + formatScore("" + val);
                buttonSprites.drawString(g, valStr, 20, y, 4);
                y += h;

                int sum = totalScore();
                sum /= 100;

                buttonSprites.drawString(g, strings[403] + " " + formatScore("" + sum), 20, y, 4);
                y += 40;

                setPhase(-1308622848);
                drawPanel(g, 0, y + 1, 240, 39);

                // Visible for 4 frames out of every 10, when blinkTick % 10 is 6 to 9.
                if (blinkTick % 10 > 5) {
                    textRenderer.drawString(g, strings[140], 120, y + 20, 3);
                }

            }
            break;
            case 2: {
                drawResultBackground(g);
                textRenderer.setColor(3);

                String msg = null;
                if (listCount == 11 && stageIndex == 11) {
                    msg = textRenderer.wrapText(strings[526], 220);

                    hasContinue = true;
                    persistRecords(true);

                } else {
                    msg = textRenderer.wrapText(strings[407], 220);
                }
                textRenderer.drawMultiline(g, msg, 120, 200, 3);

                setPhase(-1291845633);
                drawPanel(g, 0, 320, 240, 1);
                drawPanel(g, 0, 360, 240, 1);

                setPhase(-1308622848);
                drawPanel(g, 0, 321, 240, 39);

                if (blinkTick % 10 > 5) {
                    textRenderer.drawString(g, strings[140], 120, 340, 3);
                }
            }
            break;
            default:
                break;
        }

        textRenderer.setColor(3);
        if (fadeLevel <= 0) {
            drawSoftKeys(g, 44, 46);
        }

        textRenderer.setColor(0);
    }

    private void updateFade() {
        // Each tick lowers the fade by 10, so it takes 10 ticks from 100, and input is ignored
        // until it reaches 0.
        if (fadeLevel > 0) {//fade in
            fadeLevel -= 10;
            return;
        }

        if (isFireHeld()) keyState = 16416;

        if (hasKeyMask(16416, false)) {
            setPageLevel(0);
        }

        if (hasKeyMask(32768, false)) {
            if (fadeLevel <= 0) {//fade end
                handleBack();
            }
        }
    }

    private void drawSummary(Graphics g) {
        drawing = false;

        drawTableBackground(g);

        int y = 95;

        setPhase(-1308622848);
        drawPanel(g, 0, 97, 240, 223);

        textRenderer.setColor(3);
        textRenderer.drawString(g, strings[389 + stageIndex], 120, 10, 1);
        buttonSprites.setColor(1);
        buttonSprites.drawString(g, strings[382 + seat], 120, 35, 1);
        y += 20;

        buttonSprites.drawString(g, strings[420], 120, 115, 1);
        y += 40;

        int lineHeight = buttonSprites.getLineHeight(0);
        for (int j = 0; j < 5; j++) {
            // The current seat's row uses colour 2. The colour is reset to 1 after every row.
            if (seat == j) {
                buttonSprites.setColor(2);
            }

            y += lineHeight + 5;

            buttonSprites.drawString(g, strings[382 + j], 40, y, 4);

            String text = strings[422];

            if (seat == j) {
                text = strings[421];
            }

            // A stored score of 0 counts as not played yet, so a row shows a label instead of a
            // number.
            if (scoreTable[(stageIndex * 5) + j] != 0) {
                String str = "" + scoreTable[(stageIndex * 5) + j] / 100;
                text = formatScore(str);
            }

            buttonSprites.drawString(g, text, 140, y, 4);

            buttonSprites.setColor(1);
        }

        y += 40;

        String valStr = strings[404] + " " + formatScore("" + targetScores[stageIndex]);
        buttonSprites.drawString(g, valStr, 20, y, 4);
        y += lineHeight + 5;

        int total_score = totalScore();

        buttonSprites.drawString(g, strings[403] + " " + formatScore("" + total_score / 100), 20, y, 4);

        // Margin left under the target, negative once the total is over it.
        int val = targetScores[stageIndex] - (total_score / 100);

        g.setColor(0xFFFFFF);
        g.fillRect(0, y + (lineHeight << 1), 240, 1);

        y += (lineHeight + 5) << 1;

        String valStr2 = strings[380] + " " + formatScore("" + val);
        buttonSprites.drawString(g, valStr2, 20, y, 4);

        // scrolling ticker text
        if (tickerX >= 0 - buttonSprites.stringWidth(strings[423])) {
            tickerX -= 2;
        } else {
            tickerX = 240;
        }

        buttonSprites.drawString(g, strings[423], tickerX, 365, 4);

        if (fadeLevel > 0) {//fade...
            setPhase((fadeLevel * 255 / 100) << 24);
            drawPanel(g, 0, 0, 240, 400);
        }

        if (fadeLevel <= 0) {
            drawSoftKeys(g, 44, 46);
        }

        textRenderer.setColor(0);
    }

    private void updateIntro() {
        if (isFireHeld()) keyState = 16416;

        // Fires on the 32nd tick when counter starts at 0.
        if (counter++ > 30) {
            int val5;
            // abs of nextInt() % 100 lies in 0..99. Values 51..99 let the player start, so the CPU
            // starts 51 times in 100.
            val5 = Math.abs(random.nextInt() % 100);
            if (val5 > 50) {
                isCpuTurn = false;
            } else {
                isCpuTurn = true;
            }
            gaugePanel.reset();
            // Gauge animation 0 marks the player's turn and 1 the CPU's.
            gaugePanel.setAnimation(!isCpuTurn ? 0 : 1, 1);
            playEffect(12);

            turnTimer = 150;
            speed = 3;

            setPageLevel(8);
        }

        if (hasKeyMask(32768, false)) {
            handleBack();
        }
    }

    private static void handleLevelSelect() {
        int level = 0;

        // The masks are tested in order and the first match wins. With no matching key level stays
        // 0, and the state changes only when loadStage succeeds.
        if (hasKeyMask(1028, false)) {
            level = 21;
        } else if (hasKeyMask(2304, false)) {
            level = 32;
        } else if (hasKeyMask(4112, false)) {
            level = 23;
        } else if (hasKeyMask(8256, false)) {
            level = 24;
        } else if (hasKeyMask(49184, false)) {
            level = 25;
        } else if (hasKeyMask(65536, false)) {
            level = 26;
        }

        boolean loaded;
        loaded = GameLogic.loadStage(level);

        if (loaded) {
            setGameState(7);
        }
    }

    private static void startGame() {
        // The static flag limits this save to the first start in each run of the program.
        if (!firstPlayDone) {
            firstPlayDone = true;

            persistRecords(true);
        }

        GameLogic.start(getString(17), 0);
        setGameState(14);
        pauseSound();
    }

    /**
     * Returns null on any failure while loading or parsing, so callers must check for null.
     */
    private static SpriteSheet loadSpriteSheet(int resourceId, int mode) {
        SpriteSheet v = null;
        try {
            v = new SpriteSheet();

            byte[] data;
            data = loadSoundData(resourceId);

            v.load(data, mode);

            return v;
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
            return null;
        }
    }

    //ホルダーを変換
    private static String replaceAll(String source, String target, String replacement) {
        int index = source.indexOf(target);
        String result = source;

        while (-1 != index) {
            result = "" + source.substring(0, index) + replacement;
            // A match that reaches the end of the string leaves no tail to append.
            if (index + target.length() > source.length() - 1) {
                break;
            }
            result = "" + result + source.substring(index + target.length(), source.length());
            index = result.indexOf(target);
        }

        return result;
    }

    //[...|...]
    // Replaces each bracketed block with its first or second variant, depending on the text setting.
    private static String decodeText(String text) {
        String result = text;
        int open = text.indexOf("[");
        int close = text.indexOf("]");

        while (open != -1 && close != -1 && open + 1 != close) {
            String inner = result.substring(open + 1, close);
            String first = inner;
            String second = inner;
            int separator;
            if ((separator = inner.indexOf("|")) != -1 && separator < inner.length()) {
                first = inner.substring(0, separator);
                second = inner.substring(separator + 1, inner.length());
            }

            int variant = textVariant;
            // While dragging is set, altControlMode picks the variant instead of the text setting.
            if (dragging) {
                variant = altControlMode;
            }

            String head;
            if (variant == 1) {
                head = "" + result.substring(0, open) + first;
            } else {
                head = "" + result.substring(0, open) + second;
            }

            result = head + result.substring(close + 1, result.length());
            open = result.indexOf("[");
            close = result.indexOf("]");
        }

        return result;
    }

    /**
     * Reading the same file again is a no-op. Otherwise the header gives the total entry count,
     * the chunk count and each chunk's first entry, and chunk 0 becomes current.
     */
    private static void beginAssetGroup(String fileName) {
        if (loadedFileNameRecent != null && fileName.compareTo(loadedFileNameRecent) == 0) {//既にロード済み
            return;
        }

        closeResource();

        loadedFileNameRecent = fileName;
        inFile = openResource(loadedFileNameRecent);

        headerOffset = readCount();
        filePointerNum = readCount();
        iPointerList = new short[filePointerNum];
        for (int i = 0; i < filePointerNum; i++) {
            // Stored as short, so chunk start values above 32767 wrap around.
            iPointerList[i] = (short) readCount();
        }
        currentFilePointer = 0;
        loadChunk();
    }

    /**
     * Resolves through String.class. getResourceAsStream returns null when no such resource
     * exists.
     */
    private static InputStream openResource(String path) {
        InputStream stream = null;
        stream = path.getClass().getResourceAsStream(path);
        return stream;
    }

    /**
     * Reads length + 1 offsets so the last entry also has an end. With pointers {0, 40} and
     * headerOffset 100, chunk 0 has 40 entries (41 values) and chunk 1 has 60.
     */
    private static void loadChunk() {
        int length;
        if (currentFilePointer == filePointerNum - 1) {
            // The last chunk has no following pointer, so headerOffset serves as the total entry
            // count.
            length = headerOffset - iPointerList[currentFilePointer];
        } else {
            length = iPointerList[currentFilePointer + 1] - iPointerList[currentFilePointer];
        }
        chunkOffsets = new int[length + 1];

        for (int index = 0; index < length + 1; index++) {
            chunkOffsets[index] = readValue();
        }
    }

    /**
     * Leaves inFile null and readOffset 0, so the next read starts from the beginning of a freshly
     * opened stream. Close errors are ignored.
     */
    private static void closeResource() {
        // inFileがNULLの場合は閉じる処理を行わない
        if (inFile != null) {
            try {
                inFile.close();
            } catch (Exception e) {
                e.toString();
            }
            inFile = null;
        }

        readOffset = 0;

        System.gc();
    }

    /**
     * Maps a global entry offset to its chunk, switches the open stream if needed, positions at
     * the entry and returns its remaining length after the first byte has been read into count.
     */
    private static int readFromOffset(int offset) {
        int length = 0;
        int pointer = filePointerNum - 1;

        // Scans down for the last chunk whose first entry is at or below offset, so the pointer
        // list must be ascending.
        for (; pointer >= 0 && iPointerList[pointer] > offset; --pointer) {
        }

        if (currentFilePointer != pointer) {
            currentFilePointer = pointer;

            closeResource();

            // Chunk 0 lives in the base file, whose entry table is read by beginAssetGroup;
            // clearing the name first stops its same-name early return.
            if (currentFilePointer == 0) {
                String img = loadedFileNameRecent;
                loadedFileNameRecent = null;
                beginAssetGroup(img);
            } else {
                // Other chunks live in files named "<base>.<chunk number>", and their entry tables
                // have to be reread after the switch.
                inFile = openResource(loadedFileNameRecent + "." + currentFilePointer);
                loadChunk();
            }
        } else if (inFile == null) {
            if (currentFilePointer == 0) {
                String img = loadedFileNameRecent;
                loadedFileNameRecent = null;
                beginAssetGroup(img);
            } else {
                inFile = openResource(loadedFileNameRecent + "." + currentFilePointer);
            }
        }

        // Entry position inside the current chunk; an entry's data runs from chunkOffsets[n] up to
        // chunkOffsets[n + 1].
        int tempStartPos = offset - iPointerList[currentFilePointer];
        int bitLocation = chunkOffsets[tempStartPos];
        length = chunkOffsets[tempStartPos + 1] - chunkOffsets[tempStartPos];

        setBitOffset(bitLocation);
        isFireKeyPressed = false;

        if (length > 0) {
            // First byte of the entry: values of 0x7F or more are reduced by 0x7F and raise the
            // flag, so 0x85 gives count 6 with the flag set.
            count = readByte() & 0xFF;

            if (count >= 0x7F) {
                count -= 0x7F;
                isFireKeyPressed = true;
            }
            // The first byte is already consumed, so the returned length counts only the bytes
            // after it.
            length--;
        }

        return length;
    }
}
