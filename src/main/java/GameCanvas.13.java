import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean paused = false;
    public static String[] textLines;
    public static int frameCounter = 0;
    public static int menuIndex = 0;
    public static int counter = 0;
    public static Random random = new Random();
    public static int mode2 = 2;
    public static int phase2 = 0;

    public static SpriteSheet textRenderer = null;
    public static int frame = 0;
    public static SpriteSheet backgroundImage = null;
    public static SpriteSheet boardHost = null;
    public static Sprite animator = null;
    public static Sprite banner = null;
    public static SpriteSheet iconSprite = null;
    public static SpriteSheet listSprite = null;
    public static SpriteSheet welSprite = null;
    public static SpriteSheet scoreFont = null;
    public static SpriteSheet fonts = null;
    public static SpriteSheet buttonImage = null;
    public static Sprite cursor = null;

    private Sprite[] animations = new Sprite[7];
    private static int phase = 1;
    private static boolean drawnOnce = false;
    private static int difficulty = 1;
    // 每一轮要抽取的数量
    private static final int[] columnWidths = {6, 5, 4, 3, 1, 1, 1, 1, 1};
    private static int remaining = columnWidths[0];
    // 最近一次抽到的值
    private static int lastDrawn = 0;
    private static int mode = 1;
    public static boolean paused2 = false;
    public static int blinkTick;
    public static long startTime = 0L;
    public static int pendingKeys;
    private static SpriteSheet bottomBar = null;
    public static int bobOffset2 = 0;
    public static boolean bobUp = false;

    public static byte[] bonusCounts = new byte[carNameIds.length];

    private boolean dirty = false;
    private static boolean drawing = true;
    private static int menuState = 1;
    private static int animationId;
    // 记录已经抽过的条目
    public static final boolean[] flagTable;
    // 记录已经出现过的值
    public static final boolean[] featureFlags;
    public static final int[] slotValues;
    public static final int[] levelTargets;
    public static int pendingMoves;
    private int freeCount = 24;
    private int[] freeSlots = new int[freeCount];
    public static boolean redrawNeeded;
    public static SpriteSheet cardSprite;
    public static Sprite cardAnimation;
    public static boolean boardOpen;
    private static int pickCount;
    public static SpriteSheet headerSprite;
    // 列表当前页的第一项
    public static int pageStart;
    // 焦点在当前页中的行
    public static int focusIndex;
    public int viewX = 0;
    public int viewY = 0;
    public static int anchorX;
    public static int anchorY;
    private static int[] activeConfig;
    public static final int[] defaultConfig;
    private static int lastGameMode;
    public static int completedRows;
    public static int gridRow;
    public static int gridCol;
    // 上一次选中的行/列，用于判断重复点击
    public static int hudAlpha;
    public static int cacheIndex;
    public static int currentLevel;
    public static boolean dragging;
    private static int listCount;
    private static int savedCountB;
    private static String altPlayerName;
    private static int altControlMode;
    private static int colA;
    private static int colB;
    private static int colC;
    private static int bottomFrame;
    private static final int[] themeTable;
    private int[] answerRow;
    private static int layoutMode;
    private int animStep = 1;
    private int menuIndex2 = 1;
    private int[] slots = new int[6];
    private int altScore = 0;
    private boolean confirmed = false;
    private static int[] mapTiles;
    public static String[] labels;
    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int downKeyCode;
    public static int fireKeyCode;
    public static int pointerStartY;
    public static int dragX;
    public static int dragY;
    public static boolean dragging2;
    public static int colOffset;
    public static int shakeY;
    public static int shakeTimer;
    public static int hoverIndex;
    // 数字输入面板
    public int panelX = 36;
    public int panelY = 234;
    public int panelW = 167;
    public int panelH = 62;
    public static int[] leftKeys;
    public static int[] rightKeys;
    public static int listX;
    public static int listWidth;
    public static int rowHeight;
    public static boolean actionPending;
    public static int pendingAction;
    public static boolean actionPending2;
    public static boolean autoSolve;

    private void drawBoard(Graphics g) {
        int nextX1 = 0;
        int nextY = 0;

        drawBackground(g);
        // 标题栏
        headerSprite.drawIcon(g, 1, 120, 0, 0, 0, 0);

        redrawNeeded = false;

        int tw = 0;
        for (int tid = 0; tid < 4; tid++) {
            // Rows up to completedRows show cards. The row just reached plays cardAnimation until
            // it finishes, and later rows draw the locked frame 41.
            if (completedRows >= tid) {
                if (completedRows == tid && cardAnimation.counter > 0 && !cardAnimation.isFinished()) {
                    cardAnimation.setPosition(10, 90 + nextY);
                    cardAnimation.paint(g);
                } else {
                    for (int thh = 0; thh < 5; thh++) {
                        int nextXY = cellIndex(tid, thh) - 1; // 0-based
                        if (tid == gridRow && thh == gridCol) {
                            // The selected cell draws frame 0 under frame 21 + index. Other cells
                            // use frame 1 + index, so cell frames run 1..20 and 21..40.
                            cardSprite.drawFrame(g, 0,  0, 10 + nextX1, 90 + nextY, 0, 0, 0);
                            cardSprite.drawFrame(g, 21 + nextXY, 0, 10 + nextX1, 90 + nextY, 0, 0, 0);
                        } else {
                            cardSprite.drawFrame(g, 1 + nextXY, 0, 10 + nextX1, 90 + nextY, 0, 0, 0);
                        }
                        if (activeConfig[nextXY] != 0) {
                            scoreFont.drawIcon(g, 0, 10 + nextX1 + 39 - scoreFont.widthOf(0), 90 + nextY + 39 - scoreFont.heightOf(0) + 5, 0, 0, 0);
                        }

                        nextX1 += 45;
                    }
                }
            } else {
                cardSprite.drawFrame(g, 41, 0,  10, 90 + nextY, 0, 0, 0);
            }
            nextX1 = 0;
            nextY += 48;
        }

        // 底部信息框
        fillBox(g, 6, 285, 228, 50);

        String wSelClock = null;

        textRenderer.setStyle(3);
        int thhh = activeConfig[cellIndex(gridRow, gridCol) - 1];
        // A cell with a value shows two lines; otherwise a single line is drawn at y 310.
        if (thhh > 0) {
            textRenderer.drawString(g, labels[157], 20, 292, 0);
            wSelClock = formatScore(new StringBuffer().append("").append(thhh).toString());
            textRenderer.drawString(g, wSelClock, 220, 292, 8);

            textRenderer.drawString(g, labels[158], 20, 312, 0);
            wSelClock = formatNumberSuffix(new StringBuffer().append("").append(defaultConfig[cellIndex(gridRow, gridCol) - 1]).toString());
            textRenderer.drawString(g, wSelClock, 220, 312, 8);
        } else {
            textRenderer.drawString(g, labels[158], 20, 310, 2);
            wSelClock = formatNumberSuffix(new StringBuffer().append("").append(defaultConfig[cellIndex(gridRow, gridCol) - 1]).toString());
            textRenderer.drawString(g, wSelClock, 220, 310, 10);
        }

        if (boardOpen) {
            drawSoftKeys(g, 46, 41);
        }

        textRenderer.setStyle(1);

        if (!boardOpen) {
            drawPanelNoShadow(g, 6, 125, 228, 150, false, 90);

            String text = textRenderer.wrapText(labels[532], 216);
            // 段落
            textRenderer.setStyle(0);
            // The shift binds after the addition, so y is (400 + lineHeight) / 2. A 20-pixel line
            // height gives 210.
            textRenderer.drawStringPart(g, text, 120, 400 + textRenderer.lineHeight() >> 1, 3,
                    0, text.length());
            setPhase(Integer.MAX_VALUE);
            fillBox(g, 0, 371, 240, 28);
            setPhase(-872415232);
            fillBox(g, 0, 372, 240, 26);

            textRenderer.setStyle(3);
            // 闪烁提示
            if (blinkTick % 10 > 5) {
                textRenderer.drawString(g, labels[140], 120, 385, 3);
            }
            textRenderer.setStyle(0);
        }
    }

    /**
     * Row 4 maps to 0 and -1 maps to 3, so moving off either edge lands on the opposite row. Rows
     * further out also collapse to 0 or 3; this is not a modulo.
     */
    private static int cellIndex(int row, int col) {
        // 行号越界时循环
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 0x3;
        }
        // Equals row * 5 + col + 1, a 1-based cell number 1..20 for rows 0..3 and columns 0..4.
        // Row 2, column 3 gives 14. Only the row wraps; col is used unchecked.
        return 20 - (4 - row) * 5 + col + 1;
    }


    private static int completionPercent() {
        int c = 0;
        // defaultConfig must not be empty. Counts the cells whose value has reached its target.
        // The result truncates, so 7 of 20 gives 35.
        for (int i = 0; i < defaultConfig.length; i++) {
            if (activeConfig[i] >= defaultConfig[i]) {
                c++;
            }
        }
        return c * 100 / defaultConfig.length;
    }

    /** 选中第一个值为 0 的格子 */
    private void selectFirstEmpty() {
        int posIndex = 0;
        mainLoop:
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                int index = cellIndex(row, col) - 1;
                if (activeConfig[index] == 0) {
                    gridCol = col;
                    gridRow = row;
                    break mainLoop;
                }
            }
        }
    }

    // ================================================================
    // Input Handling
    // ================================================================

    private void handleBoardInput() {
        int posIndex = 0;
        if (!boardOpen) {
            if (isFireHeld()) {
                // With the board closed, holding fire queues 16416, which opens the board and
                // persists records at the end of this method.
                pendingKeys = 16416;
            }
        } else {
            for (int row = 0; row < 4; row++) {
                // Only unlocked rows are hit-tested. Their 42x42 boxes sit 2 px up and left of
                // where the cards are drawn.
                if (completedRows >= row) {
                    for (int col = 0; col < 5; col++) {
                        if (dragging2) {
                            if (isPressedIn(8 + 45 * col, 90 - 2 + 48 * row, 42, 42)) {
                                gridRow = row;
                                gridCol = col;
                                posIndex = 1;
                                break;
                            }
                        } else if (wasTapped(8 + 45 * col, 90 - 2 + 48 * row, 42, 42)) {
                            // 再次点击已选中的格子视为确认
                            if (hudAlpha == row && cacheIndex == col) {
                                pendingKeys = 16384;
                            } else {
                                gridRow = row;
                                gridCol = col;
                            }
                            posIndex = 1;
                            break;
                        }
                    }
                    if (posIndex != 0) break;
                }
            }
        }

        // Stored after touch handling, so the next frame's tap compares against this frame's
        // selection. A second tap on the same cell then confirms.
        hudAlpha = gridRow;
        cacheIndex = gridCol;

        if (hasKeyMask(8256, false) && boardOpen) {
            gridCol++;
            if (gridCol > 4) {
                gridCol = 0;
            }
            playEffect(23);
        } else if (hasKeyMask(4112, false) && boardOpen) {
            gridCol--;
            if (gridCol < 0) {
                gridCol = 4;
            }
            playEffect(23);
        } else if (hasKeyMask(1028, false) && boardOpen) {
            // cellIndex wraps the row, so pressing up on row 0 tests row 3. The move is refused
            // when the target cell number exceeds the unlocked cells, (completedRows + 1) * 5;
            // with completedRows at 1, only cells 1..10 are reachable.
            currentLevel = cellIndex(gridRow - 1, gridCol);

            if (currentLevel > (completedRows + 1) * 5) {
                return;// 目标行尚未解锁
            }

            gridRow--;
            if (gridRow < 0) {
                gridRow = 3;
            }
            playEffect(23);
        } else if (hasKeyMask(2304, false) && boardOpen) {
            currentLevel = cellIndex(gridRow + 1, gridCol);

            if (currentLevel > (completedRows + 1) * 5) {
                return;// 目标行尚未解锁
            }

            gridRow++;
            if (gridRow > 3) {
                gridRow = 0;
            }
            playEffect(23);
        } else if (hasKeyMask(49184, false) && boardOpen) {
            currentLevel = cellIndex(gridRow, gridCol);
            // Only unlocked cells start the level, but the confirm sound plays either way.
            if (currentLevel <= (completedRows + 1) * 5) {
                frameCounter = 0;
                pickCount = 0;
                textLines = null;
                lastGameMode = 4;
            }
            playEffect(24);
        } else if (hasKeyMask(65536, false) && boardOpen) {
            gridRow = 0;
            gridCol = 0;
            hudAlpha = gridRow;
            cacheIndex = gridCol;

            setGameState(28);
            playSoundLooped(8, -1);
            playEffect(25);
        }

        if (hasKeyMask(16416, false) && !boardOpen) {
            boardOpen = true;
            persistRecords(true);
        }
    }


    private void enterBoard() {
        lastGameMode = 1;
        selectFirstEmpty();

        setGameState(8);
    }

    private static void handleListInput() {
        // While the selection animation runs, all touch input on the list is ignored.
        if (!actionPending2) {
            if (menuIndex > 0 && isAnyHeld(leftKeys)) {
                pendingKeys = 1028;
            } else if (menuIndex < 11 && isAnyHeld(rightKeys)) {
                pendingKeys = 2304;
            } else {
                if (dragging2) {
                    for (int row = 0; row < 6; row++) {
                        if (isPressedIn(listX * 1, (98 + (9 + rowHeight) * row) * 1, listWidth * 1, rowHeight * 1)) {
                            // Entries above listCount are locked and cannot be focused.
                            if (menuIndex <= listCount && pageStart + row <= listCount) {
                                if (menuIndex != pageStart + row) {
                                    menuIndex = pageStart + row;
                                    focusIndex = row;
                                }
                            }
                            break;
                        }
                    }
                } else {
                    for (int row = 0; row < 6; row++) {
                        if (wasTapped(listX * 1, (98 + (9 + rowHeight) * row) * 1, listWidth * 1, rowHeight * 1)) {
                            if (menuIndex <= listCount && pageStart + row <= listCount) {
                                if (menuIndex != pageStart + row) {
                                    menuIndex = pageStart + row;
                                    focusIndex = row;
                                } else {
                                    pendingKeys = 16384; // 再次点击视为确认
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // 翻页箭头的按下效果
            if (menuIndex > 0 && wasAnyPressed(leftKeys)) {
                pendingAction = 39;
                return;
            }
            if (menuIndex < 11 && wasAnyPressed(rightKeys)) {
                pendingAction = 40;
                return;
            }

            for (int row = 0; row < 6; row++) {
                // Pressing on a row focuses it and returns, so keys are not read in the same
                // frame.
                if (isInsideRect(listX * 1, (98 + (9 + rowHeight) * row) * 1, listWidth * 1, rowHeight * 1)) {
                    if (menuIndex <= listCount && pageStart + row <= listCount) {
                        if (menuIndex != pageStart + row) {
                            menuIndex = pageStart + row;
                            focusIndex = row;
                        }
                        actionPending = true;
                        return;
                    }
                    break;
                }
            }
        }

        if (hasKeyMask(1028, false) && !actionPending2) {
            playEffect(23);
            focusIndex--;
            menuIndex--;
            // Focus stays within the six visible rows; going past the top scrolls the page up by
            // one line.
            if (focusIndex < 0) {

                focusIndex = 0;

                if (pageStart > 0) {
                    pageStart--;
                }
            }

            if (menuIndex < 0) {
                menuIndex = 0;
                pageStart = 0;
            }
        } else if (hasKeyMask(2304, false) && !actionPending2) {
            playEffect(23);
            if (menuIndex < listCount) {
                focusIndex++;
                menuIndex++;
                // Past the sixth row, the page scrolls down instead of the focus moving.
                if (focusIndex > 5) {
                    pageStart++;
                    focusIndex = 5;
                }
            }
        }

        if (hasKeyMask(49184, false) && !actionPending2) {
            actionPending2 = true; // 等待选择动画结束
        }

        if (hasKeyMask(65536, false) && !actionPending2) {
            setGameState(7);
            playEffect(25);
        }

        // 选择动画结束后进入所选项
        if (cursor.isFinished() && actionPending2) {
            actionPending2 = false;
            cursor.reset();
            dragging = true;
            savedCountB = menuIndex;
            if (savedCountB < listCount) {
                for (int col = 0; col < 5; col++) {
                    mapTiles[savedCountB * 5 + col] = 0;
                }
            }
            setGameState(16);
        }

    }

    private static void drawList(Graphics g) {
        drawing = false;

        drawBackground(g);

        drawFooterBar(g);

        int rowIndex = 0;
        int banner_w = cardSprite.widthOf(cardSprite.frameIndex(43, 0));
        int banner_h = cardSprite.heightOf(cardSprite.frameIndex(43, 0));
        int spare = 0;
        int banner_x = (240 - banner_w) >> 1;
        // 首次绘制时计算列表区域
        if (listX == 0) {
            listX = banner_x - 5;
            listWidth = banner_w + 10;
            rowHeight = banner_h;
        }

        // Draws at most six rows from pageStart, never past entry 11.
        for (int entry = pageStart; entry < 12 && rowIndex < 6; rowIndex++, entry++) {
            int rowY = 98 + (rowIndex * (9 + banner_h));

            textRenderer.setStyle(0);

            if (entry == menuIndex) {
                drawOptionPicker(g, rowY, banner_w, banner_h);

                if (!actionPending || dragging2) {
                    buttonImage.drawFrame(g, 4, 0, 120, rowY, 0, 0, 0);
                } else {
                    buttonImage.drawFrame(g, 3, 0, 120, rowY, 0, 0, 0);
                }

                if (actionPending2) {
                    cursor.play(42, 1);
                    cursor.setPosition(120, rowY);
                    cursor.paint(g);
                }

                setButtonState(entry, menuIndex);

                textRenderer.drawString(g, labels[389 + entry], 120, rowY + (banner_h >> 1), 3);

                flushTextRow();
            } else {
                if (entry <= listCount) {
                    buttonImage.drawFrame(g, 3, 0, 120, rowY, 0, 0, 0);
                    textRenderer.drawString(g, labels[389 + entry], 120, rowY + (banner_h >> 1), 3);
                } else {
                    // 未解锁的条目
                    cardSprite.drawFrame(g, 43, 0, banner_x, rowY, 0, 0, 0);
                }
            }
        }


        // bobOffset2 swings between -1 and 6, turning whenever it leaves 0..5.
        if (bobOffset2 < 0) {
            bobUp = true;
        } else if (bobOffset2 > 5) {
            bobUp = false;
        }

        if (bobUp) {
            ++bobOffset2;
        } else {
            --bobOffset2;
        }

        // 向上翻页箭头
        if (menuIndex != 0) {
            if (pendingAction == 39) {
                buttonImage.drawFrame(g, 39, 1, 120, 83, 0, 0, 0);
                // Drawing the pressed arrow clears actionPending.
                actionPending = false;
            } else {
                buttonImage.drawFrame(g, 39, 0, 120, 83, 0, 0, 0);
            }
        }

        // 向下翻页箭头
        if (menuIndex != 11 && menuIndex != listCount) {
            if (pendingAction == 40) {
                buttonImage.drawFrame(g, 40, 1, 120, 98 + 6 * (9 + banner_h) - 5, 0, 0, 0);
                actionPending = false;
            } else {
                buttonImage.drawFrame(g, 40, 0, 120, 98 + 6 * (9 + banner_h) - 5, 0, 0, 0);
            }
        }

        drawSoftKeys(g, 46, 41);

    }

    /** 随机选择名字和一组颜色 */
    private static void pickTheme() {
        // The remainder of a possibly negative int is made non-negative. That gives 0 or 1 here,
        // and 0..15 for the name index below.
        altControlMode = Math.abs(random.nextInt() % 2);
        int nameIndex = Math.abs(random.nextInt() % 0x10);
        // Names come from labels 262..277 when the mode is 0 and from labels 278..293 when it is
        // 1.
        altPlayerName = altControlMode == 1 ?
                labels[185 + nameIndex + 93] : labels[185 + nameIndex + 77];

        int base = 16 * altControlMode;
        // themeTable holds 16 values per mode, as four groups of four; mode 1 with group 2 starts
        // at 24. If the table is too short, the previous colours stay.
        int start = base + Math.abs(random.nextInt() % 4) * 4;
        if (start + 4 <= themeTable.length) {
            colA = themeTable[start + 0];
            colB = themeTable[start + 1];
            colC = themeTable[start + 2];
            bottomFrame = themeTable[start + 3];
        }
    }

    private int randomPoolEntry() {
        // freeCount must be above 0 or the modulo throws. Math.abs of a remainder by a positive
        // count lands in 0..freeCount-1, so the index stays inside freeSlots.
        int pick = Math.abs(random.nextInt() % freeCount);
        int entry = freeSlots[pick];
        return entry;
    }

    private void fillRound() {
        frameCounter = 0;
        answerRow = null;
        // Sized from remaining, which must be at least 1 here because the do-while draws once
        // before testing.
        answerRow = new int[remaining];
        do {
            // The pool is rebuilt before every draw, after the previous draw has set its flagTable
            // entry.
            collectFreeSlots();
            int pick = randomPoolEntry();
            flagTable[pick] = true;
            featureFlags[slotValues[pick]] = true;
            mode2 = 2;
            phase2 = 0;

            // Values fill answerRow from the last slot down, so answerRow[0] holds the final draw
            // and lastDrawn ends equal to it.
            lastDrawn = answerRow[remaining - 1] = slotValues[pick];
            remaining--;
        } while (remaining >= 1);

        if (difficulty < columnWidths.length) {
            // The page text uses difficulty before the increment below, so round 1 shows label
            // 348.
            setupTextPage(348 + (difficulty - 1), "", 206, 2);
            // The loop only exits with remaining at 0, so this branch always runs. The next
            // round's size is read from columnWidths[difficulty] before difficulty is bumped,
            // giving rounds of 6, 5, 4, 3 and then 1.
            if (remaining < 1) {
                remaining = columnWidths[difficulty];
                difficulty++;
                drawnOnce = true;
            }

            resetPageState();
            setPageLevel(3);
            mode = 2;
        }
    }

    private void updateMode() {
        switch (layoutMode) {
            case 1:
                fillRound();
                break;
            default:
                break;
        }
    }

    /**
     * 按 rank 在当前分数与最高未出现值之间的位置，随机决定是否显示
     */
    private boolean shouldRevealCard(int rank) {
        if (autoSolve) return true;

        if (rank <= 0) {
            return false;
        }

        int score = calculateScore();
        int limit = highestFreeLimit();

        if (rank < score) {
            return false;
        }

        if (rank >= limit) {
            return true;
        }

        // 区间分成 10 段，rank 越高，概率越大
        int step = (limit - score) / 10;

        int weight = 1;
        for (int i = 0; i < 10; i++) {
            if (rank <= score + i * step) break;
            weight++;
        }

        int roll = Math.abs(random.nextInt() % 100);

        if (roll < weight * 10) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 从后往前找第一个未出现过的值，返回其目标数
     */
    private static int highestFreeLimit() {
        // Index 0 is never examined. Returns -1 only when entries 1..23 are all marked.
        for (int i = 23; i > 0; i--) {
            if (!featureFlags[i]) {
                return levelTargets[i];
            }
        }
        return -1;
    }

    private void updateMenu() {
        switch (animStep) {
            case 1:
                handleMenuInput3();
                break;
            default:
                break;
        }

    }

    private void drawMode(Graphics g) {
        switch (animStep) {
            case 1:
                drawMainPanel(g);
                break;
            default:
                break;
        }
    }

    /** 清空输入的数字 */
    private void resetSlots() {
        // -1 marks an empty digit.
        for (int i = 0; i < 6; i++) {
            slots[i] = -1;
        }
        altScore = 0;
        confirmed = false;
    }

    private void handleMenuInput3() {

        // On this screen menuIndex only takes 0 (the digit panel) or 1 (the bottom button).
        if (menuIndex > 1) {
            menuIndex = 1;
        }

        if (menuIndex == 0) {
            if (wasTapped(panelX * 1, panelY * 1, panelW * 1, panelH * 1) && menuIndex2 != 0) {
                // 面板为 5 列，每格 35x32
                slots[menuIndex2 - 1] = (pointerX - panelX * 1) / 35 + 5 * ((pointerY - panelY * 1) / 32);

                pendingKeys = 8192;
            } else if (wasTapped(30,  198, 180, buttonImage.heightOf(buttonImage.frameIndex(13, 0)) * 1)) {
                if (pointerX < 150) {
                    // Slot buttons are 20 px wide starting at x 30, with position 6 leftmost: x
                    // 30..49 gives 6 and x 130..149 gives 1. Taps between x 150 and 170 do
                    // nothing.
                    menuIndex2 = 6 - (pointerX - 30) / 20;
                } else if (pointerX > 170) {
                    // Position 0 is the confirm spot; tapping it again while there confirms with
                    // 16384.
                    if (menuIndex2 != 0) {
                        menuIndex2 = 0;
                    } else {
                        pendingKeys = 16384;
                    }
                }
            }
        }

        if (dragging2) {
            if (menuIndex == 0 && isInsideRect(panelX * 1, panelY * 1, panelW * 1, panelH * 1) && menuIndex2 != 0) {
                // Records the panel cell under the pointer and returns, so keys are not read in
                // this frame.
                pendingAction = (dragX - panelX * 1) / 35 + (dragY - panelY * 1) / 32 * 5;
                return;
            }
        } else if (!dragging2) {
            if (menuIndex == 1 && isInsideRect(20,  300, 200, buttonImage.heightOf(buttonImage.frameIndex(13, 0)) * 1)) {
                actionPending = true;
                return;
            } else if (menuIndex == 0 && isInsideRect(panelX * 1, panelY * 1, panelW * 1, panelH * 1) && menuIndex2 != 0) {
                pendingAction = (dragX - panelX * 1) / 35 + (dragY - panelY * 1) / 32 * 5;
                return;
            } else {
                if (wasTapped(20,  198, 200, buttonImage.heightOf(buttonImage.frameIndex(13, 0)) * 1)) {
                    if (menuIndex == 1) {
                        menuIndex = 0;
                        playEffect(23);
                    }
                } else if (wasTapped(20,  300, 200, buttonImage.heightOf(buttonImage.frameIndex(13, 0)) * 1)) {
                    if (menuIndex == 0) {
                        menuIndex = 1;
                        playEffect(23);
                    } else {
                        pendingKeys = 16416;
                    }
                }
            }
        }

        // 上/下键在两个区域之间切换
        if (hasKeyMask(1024, false) || hasKeyMask(2048, false)) {
            menuIndex = menuIndex == 0 ? 1 : 0;
        }

        if (menuIndex == 0) {

            // Leaving an empty slot turns it into 0, so skipped positions count as zero digits.
            // The index check covers menuIndex2 = 0, which has no slot.
            if (hasKeyMask(4096, false)) {
                if (menuIndex2 - 1 >= 0 && menuIndex2 - 1 < slots.length) {
                    if (slots[menuIndex2 - 1] < 0) {
                        slots[menuIndex2 - 1] = 0;
                    }
                }
                menuIndex2++;
                if (menuIndex2 > 6) {
                    menuIndex2 = 6;
                }
            } else if (hasKeyMask(8192, false)) {
                if (menuIndex2 - 1 >= 0 && menuIndex2 - 1 < slots.length) {
                    if (slots[menuIndex2 - 1] < 0) {
                        slots[menuIndex2 - 1] = 0;
                    }
                }
                menuIndex2--;
                if (menuIndex2 < 0) {
                    menuIndex2 = 0;
                }
            } else if (hasKeyMask(16416, false) && menuIndex2 == 0) {
                // 各位数字组成数值，再乘以 100
                for (int i = 0; i < 6; i++) {
                    if (slots[i] > 0) {
                        altScore += slots[i] * powerOfTen(i);
                    }
                }
                altScore *= 100;
                frameCounter = 0;
                setPageLevel(4);
                menuState = 4;
                animationId = 29;
                animator.play(animationId, 1);
            } else if (readPressedDigit() >= 0) {
                int digit = readPressedDigit();
                if (menuIndex2 != 0) {
                    slots[menuIndex2 - 1] = digit;
                }
                menuIndex2--;
                if (menuIndex2 < 0) {
                    menuIndex2 = 0;
                }
            }

        } else if (menuIndex == 1) {

            if (hasKeyMask(16416, false)) {
                frameCounter = 0;
                setPageLevel(4);
                menuState = 4;
                confirmed = true;
                animationId = 29;
                animator.play(animationId, 1);
            }
        }

        if (hasKeyMask(32768, false)) {
            handleBack();
            return;
        }

        if (hasKeyMask(65536, false)) {
            frameCounter = 0;

            setPageLevel(3);
            phase = 1;
            mode = 1;
            drawing = false;
        }
    }

    /**
     * exp 0 gives 1. It is called only with 0..5 here, so the largest result is 100000.
     */
    private static int powerOfTen(int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= 10;
        }
        return result;
    }



}
