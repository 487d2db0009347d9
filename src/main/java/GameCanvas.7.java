import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused = false;
    public static int frameCounter = 0;
    public static int frameCounter2 = 0;
    public static Random random = new Random();
    public static int mode2 = 2;
    public static SpriteSheet textRenderer = null;
    public static final String appVersion = ((MIDlet) GloftAPL2.instance).getAppProperty("MIDlet-Version");
    public static int statusCode = 0;
    private static SpriteSheet cursorImage = null;
    private static SpriteSheet buttonSprites = null;
    private static SpriteSheet altSprite = null;
    public static SpriteSheet backgroundImage = null;
    public static Sprite animator = null;
    public static Sprite banner = null;
    public static SpriteSheet boardSprite = null;
    public static SpriteSheet auditionLayer = null;
    public static SpriteSheet bannerSprites = null;
    private static SpriteSheet sideSprite = null;
    private static SpriteSheet footerFont = null;
    private SpriteSheet backgroundSprite = null;
    private SpriteSheet boardOverlay = null;
    /**
     * Slots 0 to 5 animate the revealed answer row and slot 6 is shared by every static label on
     * the value board, so answerRow may hold at most six entries.
     */
    private Sprite[] animations = new Sprite[7];
    private static SpriteSheet spriteSheet = null;
    private static Sprite gaugePanel = null;
    private static int phase = 1;
    private static boolean initialized = false;
    private static boolean drawnOnce = false;
    private static int blankTile = -1;
    private static int chosenIndex = -1;
    private static int chosenNumber = -1;
    private static int difficulty = 1;
    private static int hintTimer = 0;
    private static int cursorY3 = 0;
    private static int focusIndex = 0;
    private static int mode = 1;
    public long lastFrameTime = 0L;
    public static int blinkTick;
    public static long startTime = 0L;
    public static int pendingKeys;
    public static int heldKeys;
    public static int keyMask;
    private static SpriteSheet bottomBar = null;
    private boolean dirty = false;
    private static boolean drawing = true;
    private static int menuState = 1;
    public static int bonusFlag = -1;
    public static int hintIndex = 0;
    public static int bestScore;
    private static int animationId;
    public static boolean isCpuTurn;
    public static final boolean[] flagTable;
    public static final boolean[] featureFlags;
    public static final int[] slotValues;
    public static final int[] prizeValues;
    private static int cursorRow3;
    private static int cursorCol;
    private static final int[][] gridLayout;
    public static int revealProgress;
    private int lockTimer = 0;
    public static boolean redrawNeeded;
    private static int dialogY;
    public static boolean hasBonus;
    private int speed = 1;
    private int previousIndex = -1;
    private static int slideX;
    private static int slideY;
    private boolean isFirstHint = false;
    private boolean dirty2 = false;
    private int lastHintVariant = 0;
    private int scrollStep = 0;
    private int scrollIndex = 0;
    public int frameOffset = 0;
    public static SpriteSheet headerSprite;
    public static int boxStyle;
    private static boolean secondLineSet;
    public static boolean dragging;
    private static String amountText;
    private int[] answerRow;
    private int animStep = 1;
    private boolean isPopupOpen = false;
    public static String[] strings;
    public static int pointerX;
    public static int pointerY;
    public static int dragX;
    public static int dragY;
    public static boolean dragging2;
    public static int boardLeft;
    public static int boardBottom;
    public static int boardTop;
    public static int boardMidY;
    public static int cellHeight;
    public static int cellHeight2;
    public static boolean actionPending;

    private void handleInput2() {
        if (speed == 1) {
            int previousRow = cursorRow3;
            int previousCol = cursorCol;
            // A release over the board moves the cursor. A release on a different box sets
            // actionPending, so the press check below does not take it as the confirming second
            // tap.
            if (!actionPending && isInsideRectRelease(boardTop, boardLeft, 5 * cellHeight, boardBottom - boardLeft)) {
                cursorRow3 = (dragY - boardLeft) / cellHeight2;
                // Rows alternate. Even rows start at boardTop, while odd rows are offset to
                // boardMidY and hold at most four boxes, so the column is capped at 3.
                if (cursorRow3 % 2 == 0) {
                    cursorCol = (dragX - boardTop) / cellHeight;
                } else {
                    cursorCol = (dragX - boardMidY) / cellHeight;
                    if (cursorCol > 3) {
                        cursorCol = 3;
                    }
                }
                // Landing on a taken box restores the old cursor and leaves the whole method. This
                // skips back-key handling and collectFreeSlots for this frame.
                if (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
                    cursorRow3 = previousRow;
                    cursorCol = previousCol;
                    return;
                }
                if (previousRow == cursorRow3 && previousCol == cursorCol) {
                    actionPending = false;
                } else {
                    actionPending = true;
                    playEffect(13);
                }
            }
            if (!dragging2 && isInsideRectPress(boardTop, boardLeft, 5 * cellHeight, boardBottom - boardLeft)) {
                cursorRow3 = (pointerY - boardLeft) / cellHeight2;
                if (cursorRow3 % 2 == 0) {
                    cursorCol = (pointerX - boardTop) / cellHeight;
                } else {
                    cursorCol = (pointerX - boardMidY) / cellHeight;
                    if (cursorCol > 3) {
                        cursorCol = 3;
                    }
                }
                if (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
                    cursorRow3 = previousRow;
                    cursorCol = previousCol;
                    return;
                }
                // a second tap on the same box confirms it
                if (previousRow == cursorRow3 && previousCol == cursorCol && !actionPending) {
                    // Raises the same mask that the confirm branch below tests.
                    pendingKeys = 16416;
                } else {
                    actionPending = false;
                }
            } else if (dragging2 && isInsideRectDrag(boardTop, boardLeft, 5 * cellHeight, boardBottom - boardLeft)) {
                cursorRow3 = (dragY - boardLeft) / cellHeight2;
                if (cursorRow3 % 2 == 0) {
                    cursorCol = (dragX - boardTop) / cellHeight;
                } else {
                    cursorCol = (dragX - boardMidY) / cellHeight;
                    if (cursorCol > 3) {
                        cursorCol = 3;
                    }
                }
                if (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
                    cursorRow3 = previousRow;
                    cursorCol = previousCol;
                    return;
                }
                if (cursorRow3 != previousRow || cursorCol != previousCol) {
                    playEffect(13);
                }
            }
            if (hasKeyMask(4112, false)) {
                // Wraps to the row end, then keeps stepping past taken boxes. The row needs at
                // least one free box for this loop to end.
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = gridLayout[cursorRow3].length - 1;
                }
                while (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = gridLayout[cursorRow3].length - 1;
                    }
                }
                playEffect(13);
            } else if (hasKeyMask(8256, false)) {
                // Same as moving left, wrapping to column 0 instead.
                cursorCol++;
                if (cursorCol > gridLayout[cursorRow3].length - 1) {
                    cursorCol = 0;
                }
                while (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
                    cursorCol++;
                    if (cursorCol > gridLayout[cursorRow3].length - 1) {
                        cursorCol = 0;
                    }
                }
                playEffect(13);
            } else if (hasKeyMask(1028, false)) {
                cursorRow3--;
                if (cursorRow3 < 0) {
                    cursorRow3 = gridLayout.length - 1;
                }
                if (cursorCol >= gridLayout[cursorRow3].length) {
                    cursorCol = gridLayout[cursorRow3].length - 1;
                }
                // skip rows whose boxes are all taken
                while (flagTable[gridLayout[cursorRow3][cursorCol] - 1]) {
                    if (cursorCol >= gridLayout[cursorRow3].length) {
                        cursorCol = gridLayout[cursorRow3].length - 1;
                    }
                    int rowBlocked = 1;
                    // Searches the row from the end nearer the cursor, so the cursor takes the
                    // closest free box on that side. Only a row with every box taken advances to
                    // the next row.
                    if (cursorCol > gridLayout[cursorRow3].length >> 1) {
                        for (int col = gridLayout[cursorRow3].length - 1; col >= 0; col--) {
                            if (!flagTable[gridLayout[cursorRow3][col] - 1]) {
                                cursorCol = col;
                                rowBlocked = 0;
                                break;
                            }
                        }
                    } else {
                        for (int col = 0; col < gridLayout[cursorRow3].length; col++) {
                            if (!flagTable[gridLayout[cursorRow3][col] - 1]) {
                                cursorCol = col;
                                rowBlocked = 0;
                                break;
                            }
                        }
                    }
                    if (rowBlocked != 0) {
                        cursorRow3--;
                    }
                    if (cursorRow3 < 0) {
                        cursorRow3 = gridLayout.length - 1;
                    }
                    if (cursorCol > gridLayout[cursorRow3].length - 1) {
                        cursorCol = gridLayout[cursorRow3].length - 1;
                    }
                }
                playEffect(13);
            } else if (hasKeyMask(2304, false)) {
                cursorRow3++;
                if (cursorRow3 > gridLayout.length - 1) {
                    cursorRow3 = 0;
                }
                if (cursorCol >= gridLayout[cursorRow3].length) {
                    cursorCol = gridLayout[cursorRow3].length - 1;
                }
                // Moving down also refuses the box holding the held value (blankTile).
                while (flagTable[gridLayout[cursorRow3][cursorCol] - 1] || blankTile == slotValues[gridLayout[cursorRow3][cursorCol] - 1]) {
                    if (cursorCol >= gridLayout[cursorRow3].length) {
                        cursorCol = gridLayout[cursorRow3].length - 1;
                    }
                    int rowBlocked = 1;
                    if (cursorCol > gridLayout[cursorRow3].length >> 1) {
                        for (int col = gridLayout[cursorRow3].length - 1; col >= 0; col--) {
                            if (!flagTable[gridLayout[cursorRow3][col] - 1]) {
                                cursorCol = col;
                                rowBlocked = 0;
                                break;
                            }
                        }
                    } else {
                        for (int col = 0; col < gridLayout[cursorRow3].length; col++) {
                            if (!flagTable[gridLayout[cursorRow3][col] - 1]) {
                                cursorCol = col;
                                rowBlocked = 0;
                                break;
                            }
                        }
                    }
                    if (rowBlocked != 0) {
                        cursorRow3++;
                    }
                    if (cursorRow3 > gridLayout.length - 1) {
                        cursorRow3 = 0;
                    }
                    if (cursorCol > gridLayout[cursorRow3].length - 1) {
                        cursorCol = gridLayout[cursorRow3].length - 1;
                    }
                }
                playEffect(13);
            } else if (hasKeyMask(16416, false) && lockTimer == 0 && speed == 1) {
                // gridLayout holds 1-based box numbers. flagTable is indexed by box number minus
                // one, and featureFlags by the value that slotValues maps that box to.
                flagTable[gridLayout[cursorRow3][cursorCol] - 1] = true;
                featureFlags[slotValues[gridLayout[cursorRow3][cursorCol] - 1]] = true;
                previousIndex = chosenIndex;
                blankTile = slotValues[gridLayout[cursorRow3][cursorCol] - 1];
                chosenIndex = gridLayout[cursorRow3][cursorCol] - 1;
                chosenNumber = gridLayout[cursorRow3][cursorCol];
                buildGrid();
                // Un-flags the box held before this pick, which returns it to the board while the
                // new box becomes the held one. chosenIndex must already be a valid box here,
                // since previousIndex is used as an array index; buildGrid above runs while both
                // boxes are still flagged.
                flagTable[previousIndex] = false;
                featureFlags[slotValues[previousIndex]] = false;
                speed = 2;
            }
        } else if (speed == 3) {
            // A held fire key becomes the confirm mask, so holding works like a tap.
            if (isFireHeld()) {
                pendingKeys = 16416;
            }
            if (gaugePanel.isAnimDone()) {
                // An automatic pick performs the same swap as a manual confirm, but on a random
                // free box from the pool just collected. box is 0-based, so chosenNumber is box +
                // 1.
                if (!isCpuTurn) {
                    collectFreeSlots();
                    int box = randomPoolEntry();
                    flagTable[box] = true;
                    featureFlags[slotValues[box]] = true;
                    previousIndex = chosenIndex;
                    blankTile = slotValues[box];
                    chosenIndex = box;
                    chosenNumber = box + 1;
                    buildGrid();
                    flagTable[previousIndex] = false;
                    featureFlags[slotValues[previousIndex]] = false;
                    speed = 2;
                } else {
                    setPageLevel(4);
                    isPopupOpen = false;
                    frameCounter = 0;
                    animationId = 14;
                    animator.reset();
                    animator.setAnim(animationId, 1);
                    menuState = 8;
                    frameCounter = 0;
                    redrawNeeded = true;
                    int unsolved = countUnsolved() + 1;
                    String message = strings[84];
                    if (unsolved == 2) {
                        setupTextPage(-1, new StringBuffer().append(message).append(" ").append(strings[134]).toString(), 220, 2);
                    } else {
                        setupTextPage(-1, message, 220, 2);
                    }
                }
            }
        }
        if (hasKeyMask(32768, false)) {
            handleBack();
        }
        // While a box is sliding, updateSlide takes over input and the free-slot pool is not
        // rebuilt.
        if (speed == 2) {
            updateSlide();
            return;
        }
        if (speed == 1) {
            collectFreeSlots();
        }
    }

    private void drawBoxSelection(Graphics graphics) {
        switch (speed) {
            case 1:
                drawStage(graphics);
                drawStageFront(graphics);
                headerSprite.paintFrame(graphics, 0, 120, 0, 0, 0, 0);
                setPhase(Integer.MAX_VALUE);
                drawPanelFill(graphics, 0, 150, 240, 180);
                graphics.setColor(0);
                graphics.fillRect(0, 151, 240, 178);
                drawBoxGrid(graphics);
                textRenderer.setPalette(0);
                drawSoftKeys(graphics, 44, 46);
                return;
            case 2:
                {
                    drawing = false;
                    if (dragging) {
                        drawStageAlternate(graphics);
                    } else {
                        drawStage(graphics);
                    }
                    // Until updateSlide clears previousIndex, the outgoing box is drawn at slideX;
                    // after that, the newly chosen one is drawn.
                    int shownIndex = chosenIndex;
                    if (previousIndex != -1) {
                        shownIndex = previousIndex;
                    }
                    if (boxStyle == 1) {
                        spriteSheet.paintAnimFrame(graphics, 48, 0, slideX, slideY, 0, 0, 0);
                    } else {
                        spriteSheet.paintAnimFrame(graphics, 49, 0, slideX, slideY, 0, 0, 0);
                    }
                    // Box animations start at 24, one for each box index.
                    spriteSheet.paintAnimFrame(graphics, 24 + shownIndex, 0, slideX, slideY, 0, 0, 0);
                    // 129 is the resting x that updateSlide clamps to. The bar and prompt appear
                    // only after the box has arrived.
                    if (slideX <= 129) {
                        setPhase(Integer.MAX_VALUE);
                        drawPanelFill(graphics, 0, 345, 240, 28);
                        setPhase(-1308622848);
                        drawPanelFill(graphics, 0, 346, 240, 26);
                        textRenderer.setPalette(3);
                        // blinking prompt
                        if (blinkTick % 10 > 5) {
                            textRenderer.drawString(graphics, strings[59], 120, 360, 3);
                        }
                    }
                    drawSoftKeys(graphics, 44, 46);
                    return;
                }
            case 3:
                drawStageAlternate(graphics);
                drawStageFront(graphics);
                gaugePanel.setPosition(0, 200);
                gaugePanel.paint(graphics);
                textRenderer.setPalette(0);
                drawSoftKeys(graphics, 44, 46);
                break;
            default:
                break;
        }
    }

    /**
     * Advances the box slide by 10 px per call. First the previous box moves right until slideX
     * minus half the width of box frame 24 reaches 240. Then the new box moves left from that
     * point and is clamped at 129; from 289, for example, this takes 16 calls. Confirm is accepted
     * only once the box rests at 129.
     */
    private void updateSlide() {
        int boxWidth = spriteSheet.getFrameWidth(spriteSheet.getAnimFrame(24, 0));
        // the previous box slides out to the right before the new one slides in
        if (slideX - (boxWidth >> 1) < 240 && previousIndex != -1) {
            slideX += 10;
            return;
        }
        previousIndex = -1;
        if (slideX <= 129) {
            slideX = 129;
            if (isFireHeld()) {
                pendingKeys = 16416;
            }
            if (hasKeyMask(16416, false)) {
                setPageLevel(4);
                isPopupOpen = false;
                frameCounter = 0;
                animationId = 14;
                animator.reset();
                animator.setAnim(animationId, 1);
                menuState = 8;
                frameCounter = 0;
                redrawNeeded = true;
                // The % 6 gives -5 to 5 and abs folds it to 0 to 5, picking one of strings 85 to
                // 90.
                bonusFlag = Math.abs(random.nextInt() % 6);
                // chosenIndex is 0-based, so one is added for the number shown.
                String message = new StringBuffer().append(strings[83]).append(chosenIndex + 1).append(". ").append(strings[84]).append(" ")
                        .append(strings[85 + bonusFlag]).toString();
                int unsolved;
                if ((unsolved = countUnsolved() + 1) == 2) {
                    setupTextPage(-1, new StringBuffer().append(message).append(" ").append(strings[134]).toString(), 220, 2);
                    return;
                }
                setupTextPage(-1, message, 220, 2);
                return;
            }
        } else {
            slideX -= 10;
        }
    }

    /**
     * Picks a reaction line by first-hint state, dirty2, difficulty, and which of values 19 to 23
     * are flagged or held. The first two branches apply only until showResultMessage clears both
     * flags.
     */
    private String getReactionText() {
        if (isFirstHint && !dirty2) {
            if (difficulty != 1) {
                return strings[93 + Math.abs(random.nextInt() % 4)];
            }
            return strings[97];
        }
        if (dirty2 && !isFirstHint) {
            return strings[98 + Math.abs(random.nextInt() % 4)];
        }
        if (!featureFlags[23] && blankTile != 23 || blankTile == 23 && featureFlags[23]) {
            return strings[102 + Math.abs(random.nextInt() % 4)];
        }
        // Having failed the test above, exactly one of "value 23 is flagged" and "value 23 is
        // held" is true. Strings 112 to 114 follow unless values 19 to 22 are all flagged, which
        // gives 109 to 111. With none of 19 to 22 flagged and 23 held but unflagged, 106 to 108
        // follows.
        if (featureFlags[23] && blankTile != 23 || featureFlags[22] || featureFlags[21] || featureFlags[20] || featureFlags[19]) {
            if (!featureFlags[23] && blankTile != 23 || !featureFlags[22] || !featureFlags[21] || !featureFlags[20] || !featureFlags[19]) {
                // never repeat the last variant
                int variant;
                // Draws again until the result differs from lastHintVariant, so the same line
                // never shows twice in a row. lastHintVariant starts at 0, so the first pick is 1
                // or 2.
                while ((variant = Math.abs(random.nextInt()) % 3) == lastHintVariant) {}
                lastHintVariant = variant;
                return strings[112 + lastHintVariant];
            }
            return strings[109 + Math.abs(random.nextInt() % 3)];
        }
        return strings[106 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Returns one of three consecutive strings from 212, or from 215 once secondLineSet is true.
     */
    private static String getRandomLine() {
        int choice = 0;
        int base;
        if (!secondLineSet) {
            base = 212;
        } else {
            base = 215;
        }
        return strings[base + Math.abs(random.nextInt() % 3)];
    }

    private void drawValueScreen(Graphics graphics) {
        if (mode == 1) {
            drawBoardBackground(graphics);
            drawBoardDecoration(graphics);
            drawValueBoard(graphics);
        }
        if (mode == 2) {
            if (redrawNeeded) {
                drawBoardBackground(graphics);
                if (!dragging) {
                    drawBoardDecoration(graphics);
                }
                drawValueBoard(graphics);
                drawing = false;
            }
            if (dragging) {
                drawRevealedValues(graphics);
            } else {
                drawValueEntry(graphics, focusIndex, 0);
            }
            int last = 0;
            if (dragging && answerRow != null) {
                last = answerRow.length - 1;
            }
            // last is the final answer slot while the answer row is shown, otherwise slot 0. The
            // footer waits for that animation to end and for revealProgress to reach 105.
            if (animations[last].isAnimDone() && revealProgress >= 105) {
                drawSoftKeys(graphics, 46, 46);
                if (dragging) {
                    drawing = true;
                }
                textRenderer.setPalette(3);
                // Visible for remainders 6 to 9, which is 4 ticks out of every 10.
                if (blinkTick % 10 > 5) {
                    textRenderer.drawString(graphics, strings[59], 120, 372, 3);
                }
            }
        }
    }

    private boolean isInAnswerRow(int valueIndex) {
        if (dragging && answerRow != null) {
            for (int i = 0; i < answerRow.length; i++) {
                if (valueIndex == answerRow[i]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private void drawValueBoard(Graphics graphics) {
        int y = 85;
        int labelWidth = boardOverlay.getFrameWidth(boardOverlay.getAnimFrame(2, 0));
        // left column holds values 0..11, right column values 12..23
        for (int row = 0; row < 12; row++) {
            int leftFrame = 0;
            // The focused value is skipped here. Its y is kept in cursorY3 so drawValueEntry can
            // draw it afterwards.
            if (row != focusIndex) {
                // Flagged values use the alternate frame (2 on the left, 5 on the right), except
                // the held value and values in the answer row.
                if (featureFlags[row] && row != blankTile && !isInAnswerRow(row)) {
                    leftFrame = 2;
                }
                String label;
                // Value 0 and values 1, 3 and 5 have their own formats. The strings for 1, 3 and 5
                // come from tables 22 entries apart, indexed by frameOffset.
                if (row < 1) {
                    label = new StringBuffer().append("0,0").append(prizeValues[row]).append("}").toString();
                } else if (row == 1) {
                    label = strings[455 + frameOffset];
                } else if (row == 3) {
                    label = strings[477 + frameOffset];
                } else if (row == 5) {
                    label = strings[499 + frameOffset];
                } else {
                    label = formatMoney(new StringBuffer().append("").append(prizeValues[row]).toString());
                }
                drawValueLabel(graphics, leftFrame, 0, y, 0 + (labelWidth >> 1), label, 6);
            } else {
                cursorY3 = y;
            }
            int rightFrame = 3;
            if (row + 12 != focusIndex) {
                if (featureFlags[row + 12] && row + 12 != blankTile && !isInAnswerRow(row + 12)) {
                    rightFrame = 5;
                }
                drawValueLabel(graphics, rightFrame, 240 - labelWidth, y, 240 - (labelWidth >> 1),
                        formatMoney(new StringBuffer().append("").append(prizeValues[row + 12]).toString()), 6);
            } else {
                cursorY3 = y;
            }
            // Rows are 20 px apart starting at y = 85, so the twelfth row sits at 305.
            y += 20;
        }
        if (!dragging) {
            if (phase == 1) {
                drawSoftKeys(graphics, 46, 41);
                return;
            }
            // Phase 2 switches to mode 2 from inside the draw pass, and scrollIndex restarts so
            // the reveal begins at the first slot.
            if (phase == 2) {
                scrollIndex = 0;
                mode = 2;
                return;
            }
        } else if (mode == 1) {
            drawSoftKeys(graphics, 46, 41);
        }
    }

    private void resetReveal() {
        scrollStep = 0;
        scrollIndex = 0;
        // Resets only the animations used by the current answer row; answerRow must be non-null
        // here.
        for (int i = 0; i < answerRow.length; i++) {
            animations[i].setAnim(0, 1);
        }
    }

    private void drawRevealedValues(Graphics graphics) {
        for (int slot = 0; slot < answerRow.length && slot <= scrollIndex; slot++) {
            int y = 85;
            // Finds this answer value's row y in either column. If the value matches no row,
            // cursorY3 keeps its previous value.
            for (int row = 0; row < 12; row++) {
                if (row == answerRow[slot]) {
                    cursorY3 = y;
                    break;
                }
                if (row + 12 == answerRow[slot]) {
                    cursorY3 = y;
                    break;
                }
                y += 20;
            }
            drawValueEntry(graphics, answerRow[slot], slot);
        }
        // one more value is revealed every third frame
        if (scrollStep < 2) {
            scrollStep++;
        } else {
            scrollStep = 0;
            scrollIndex++;
        }
        // scrollIndex stays on the last slot, so once every value is revealed, all slots keep
        // being drawn.
        if (scrollIndex >= answerRow.length) {
            scrollIndex = answerRow.length - 1;
        }
    }

    private void drawValueEntry(Graphics graphics, int valueIndex, int slot) {
        Object unusedObject = null;
        int labelWidth = boardOverlay.getFrameWidth(boardOverlay.getAnimFrame(2, 0));
        if (valueIndex < 12) {
            String label;
            if (valueIndex < 1) {
                label = new StringBuffer().append("0,0").append(prizeValues[valueIndex]).append("}").toString();
            } else if (valueIndex == 1) {
                label = strings[455 + frameOffset];
            } else if (valueIndex == 3) {
                label = strings[477 + frameOffset];
            } else if (valueIndex == 5) {
                label = strings[499 + frameOffset];
            } else {
                label = formatMoney(new StringBuffer().append("").append(prizeValues[valueIndex]).toString());
            }
            // Erases the left half of this row by redrawing the background under an 18 px clip.
            // The full 240 by 400 clip is restored before the label is painted.
            graphics.setClip(0, cursorY3, 120, 18);
            drawBoardBackground(graphics);
            graphics.setClip(0, 0, 240, 400);
            // The text appears only after the slot's animation has finished; until then only the
            // frame is drawn.
            if (animations[slot].isAnimDone()) {
                drawValueLabel(graphics, 1, 0, cursorY3, 0 + (labelWidth >> 1), label, slot);
                return;
            }
            drawValueLabel(graphics, 1, 0, cursorY3, 0 + (labelWidth >> 1), null, slot);
            return;
        }
        String label = formatMoney(new StringBuffer().append("").append(prizeValues[valueIndex]).toString());
        graphics.setClip(120, cursorY3, 120, 18);
        drawBoardBackground(graphics);
        graphics.setClip(0, 0, 240, 400);
        if (animations[slot].isAnimDone()) {
            drawValueLabel(graphics, 4, 240 - labelWidth, cursorY3, 240 - (labelWidth >> 1), label, slot);
            return;
        }
        drawValueLabel(graphics, 4, 240 - labelWidth, cursorY3, 240 - (labelWidth >> 1), null, slot);
    }

    /**
     * Sets and paints the slot's animation, then draws the text at y + 9, the middle of an 18 px
     * row, in a palette chosen by frame. The palette is set back to 0 afterwards so later text is
     * unaffected.
     */
    private void drawValueLabel(Graphics graphics, int frame, int x, int y, int textX, String text, int slot) {
        animations[slot].setAnim(frame, 1);
        animations[slot].setPosition(x, y);
        animations[slot].paint(graphics);
        if (text != null) {
            if (frame == 0) {
                textRenderer.setPalette(2);
            } else if (frame == 3) {
                textRenderer.setPalette(1);
            } else if (frame == 2 || frame == 5 || frame == 1 || frame == 4) {
                textRenderer.setPalette(4);
            }
            textRenderer.drawString(graphics, text, textX, y + 9, 3);
            textRenderer.setPalette(0);
        }
    }

    private void showResultMessage() {
        int unsolved = countUnsolved() + 1;
        // unsolved is countUnsolved() + 1 and the message starts with 24 minus that number; a
        // countUnsolved() of 9, for example, gives 14.
        String message = new StringBuffer().append(24 - unsolved).append(strings[92]).append("^").append(getReactionText()).toString();
        if (dragging) {
            int variant = Math.abs(random.nextInt() % 4);
            // There are four variants each: 356 to 359 when isPositiveResult() holds, 360 to 363
            // otherwise. "$$$" in the chosen string is replaced with amountText.
            int index = isPositiveResult() ? 356 + variant : 360 + variant;
            String template;
            setupTextPage(-1, replaceText(template = strings[index], "$$$", amountText), 220, 2);
        } else {
            setupTextPage(91, message, 220, 2);
        }
        // Cleared so the first two branches of getReactionText apply to a single message only.
        isFirstHint = false;
        dirty2 = false;
    }

    private void updateScroll() {
        int last = 0;
        if (dragging && answerRow != null) {
            last = answerRow.length - 1;
        }
        if (mode == 2) {
            // hintTimer grows on every fourth call (frameCounter is post-incremented past 2), so
            // the reveal starts after about 24 frames. revealProgress then rises by 5 per frame
            // and takes 21 frames to reach 105.
            if (hintTimer > 5) {
                if (revealProgress < 105) {
                    revealProgress += 5;
                    frameCounter = 0;
                    return;
                }
                if (animations[last].isAnimDone() && hasKeyMask(49184, false)) {
                    revealProgress = 0;
                    frameCounter = 0;
                    cursorY3 = 0;
                    hintTimer = 0;
                    if (!drawnOnce) {
                        setPageLevel(2);
                        hasBonus = false;
                        // 401 places the dialog just below the 400 px high area used by the clips.
                        dialogY = 401;
                        phase = 3;
                    } else {
                        showResultMessage();
                        frameCounter = 0;
                        focusIndex = -1;
                        setPageLevel(4);
                        menuState = 2;
                        animationId = 23;
                        animator.setAnim(animationId, 1);
                        hintIndex = calculateScore();
                    }
                    // Dropping answerRow returns drawing and isInAnswerRow to the plain board.
                    answerRow = null;
                    return;
                }
            } else if (frameCounter++ > 2) {
                hintTimer++;
                frameCounter = 0;
            }
        }
    }

    private void updateMenuInput() {
        if (mode == 2 && isFireHeld()) {
            // While in mode 2, a held fire key is fed in as the combined mask, which is the same
            // mask updateScroll tests.
            pendingKeys = 49184;
        }
        updateScroll();
        // updateScroll has already run with this mask. In mode 2 nothing further is done with it
        // here.
        if (mode == 2) {
            if (hasKeyMask(49184, false)) {
                return;
            }
        } else if (mode == 1 && hasKeyMask(65536, false)) {
            frameCounter = 0;
            cursorY3 = 0;
            if (dragging) {
                setPageLevel(10);
                animStep = 1;
                return;
            }
            if (menuState == 7 || menuState == 9) {
                setPageLevel(4);
                return;
            }
            if (phase == 1 && !dragging) {
                setPageLevel(2);
                hasBonus = false;
                dialogY = 401;
                phase = 3;
            }
        }
    }
}
