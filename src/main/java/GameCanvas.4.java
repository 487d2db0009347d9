import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen logic keyed by subState. updateCurrentScreen and paintCurrentScreen switch on the same
 * values, and most state is static.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused = false;
    public static String[] textLines;
    public static int frameCounter = 0;
    public static int menuIndex = 0;
    public static int frameCounter2 = 0;
    public static Random random = new Random();
    public static int mode2 = 2;
    public static int phase2 = 0;
    public static SpriteSheet textRenderer = null;
    public static int auxState = 0;
    private static SpriteSheet cursorImage = null;
    private SpriteSheet hudSprite = null;
    private SpriteSheet backSprite2 = null;
    private static SpriteSheet hudFont = null;
    private static SpriteSheet buttonSprites = null;
    private static SpriteSheet cursorSprites = null;
    public static SpriteSheet backSprite = null;
    public static Sprite animator = null;
    public static Sprite banner = null;
    public static Sprite rightSprite = null;
    public static Sprite choicePanel = null;
    public static Sprite altChoicePanel = null;
    public static SpriteSheet arrowSprite = null;
    public static SpriteSheet auditionLayer = null;
    public static SpriteSheet bannerSprites = null;
    public static SpriteSheet buttonImage = null;
    public static SpriteSheet frameImage = null;
    public static SpriteSheet arrowImage = null;
    public static SpriteSheet overlayImage = null;
    private Sprite audienceSprite = null;
    private static SpriteSheet boardSprites = null;
    private static SpriteSheet footerFont = null;
    private SpriteSheet backgroundSprite = null;
    private SpriteSheet boardOverlay = null;
    private static SpriteSheet cornerSprite = null;
    private static SpriteSheet gridSprite = null;
    private static SpriteSheet dotSprite = null;
    private static SpriteSheet accentSprite = null;
    private static int phase = 1;
    private static boolean initialized = false;
    private static int blankTile = -1;
    private static int chosenIndex = -1;
    private static int chosenNumber = -1;
    private static int difficulty = 1;
    private static final int[] columnWidths = {6, 5, 4, 3, 1, 1, 1, 1, 1};
    private static int remaining = columnWidths[0];
    private static int mode = 1;
    public static int blinkTick;
    public static long startTime = 0L;
    public static int keyHeld2;
    public static int pendingKeys;
    public static int heldKeys;
    public static int keyMask;
    private static SpriteSheet bottomBar = null;
    private static Sprite cursorSprite = null;
    private static int[] columnOrder = new int[]{0, 1, 2, 3};
    public static int subState = 0;
    public static int lastSelected = 0;
    private boolean dirty = false;
    public static int introStep = 0;
    private static boolean drawing = true;
    public static int fadeAlpha = 0;
    public static int variantIndex = 0;
    public static int dialogTimer = 0;
    private static int menuState = 1;
    public static int bonusFlag = -1;
    public static int hintIndex = 0;
    public static int controlMode = 0;
    public static boolean pendingExit = false;
    public boolean flashing = false;
    public static int slideOffset;
    public static int choice;
    public static boolean moving;
    public static int bestScore;
    private static int animationId;
    public static int levelRank;
    public static boolean isCpuTurn;
    public static final boolean[] flagTable;
    public static final boolean[] featureFlags;
    public static final int[] slotValues;
    public static int[] shuffledMap;
    public static final int[] levelTargets;
    private static int chainCount;
    private static int chainTotal;
    public static int pendingMoves;
    public static boolean redrawNeeded;
    private static int dialogY;
    public static boolean hasBonus;
    private boolean dirty2 = false;
    private static int moveLimit;
    private static int currentMusic;
    private static int overlayX;
    private static int overlayY;
    private static int overlayW;
    private static int overlayH;
    private static boolean autoPlay;
    public static Sprite infoBox;
    public static String playerName;
    public static int bonusTotal;
    public static int bonusCount;
    public static int[] optionIds;
    public static int bonusLevel;
    public static int bonusRound;
    public static int bonusStep;
    private static boolean bonusAvailable;
    public static final int[] defaultConfig;
    public static int currentLevel;
    public static boolean inGame;
    public static boolean dragging;
    private static String altPlayerName;
    private static int altControlMode;
    private int altScore = 0;
    private boolean confirmed = false;
    private boolean altFlag = false;
    public static int altGrade;
    public static int lastPaintedState;
    public static int screenFade;
    public static String[] labels;
    public static int markerX;
    public static int markerY;
    public static int targetX;
    public static int targetY;
    public static int boxX;
    public static int boxY;

    private void paintCurrentScreen(Graphics g) {
        // Any change of screen since the last paint restarts screenFade at 240, whether or not it
        // went through setScreen.
        if (lastPaintedState != subState) {
            screenFade = 240;
            lastPaintedState = subState;
        }

        switch (subState) {
            case 0: {
                paintIntro(g);
                break;
            }
            case 2: {
                paintMenu(g);
                break;
            }
            case 3: {
                paintSetup(g);
                break;
            }
            case 4: {
                paintPlay(g);
                break;
            }
            case 5: {
                paintPauseMenu(g);
                break;
            }
            case 7: {
                paintResults(g);
                break;
            }
            case 8: {
                paintHelp(g);
                break;
            }
            case 10: {
                paintRanking(g);
                break;
            }
            case 11: {
                paintRoundIntro(g);
                break;
            }
            case 12: {
                paintEnding(g);
                break;
            }
            case 13: {
                paintFade(g);
                break;
            }
        }
        
        // && binds tighter than ||, so setup (3) counts only in mode 2 while dragging. The box
        // also needs drawing to be on and textLines to be non-null.
        if (drawing && (subState == 0 || subState == 4 || subState == 7 || subState == 11 || subState == 3 && mode == 2 && dragging) && 
                GameCanvas.textLines != null) {
            paintTextBox(g, overlayX, overlayY, overlayW, overlayH);
        }
    }

    /**
     * Fade screen 13 always starts at fadeAlpha 100. Audio pauses only when the paused flag is set
     * as the pause screen (5) is entered.
     */
    private static void setScreen(int state) {
        // Entering the menu (2) or help (8) stops the music unless the caller is the pause menu
        // (5) or setup (3) in mode 1. The check uses subState before it is overwritten below.
        if ((state == 2 || state == 8) && subState != 5 && 
                (subState != 3 || mode != 1)) {
            stopMusic();
        }
        if (state == 13) {
            GameCanvas.fadeAlpha = 100;
        }
        GameCanvas.redrawNeeded = true;
        // Saves the screen being left so a later step can return to it.
        GameCanvas.lastSelected = GameCanvas.subState;
        GameCanvas.subState = state;
        if (GameCanvas.paused && GameCanvas.subState == 5) {
            pauseAudio();
        }
    }
    private void openPauseMenu() {
        menuIndex = 0;
        // dirty is set only when the text box was on at the moment it is turned off.
        if (GameCanvas.drawing) {
            dirty = true;
            GameCanvas.drawing = false;
        }
        setScreen(5);
    }
    private void updateCurrentScreen() {
        switch (subState) {
            case 0: {
                updateIntro();
                break;
            }
            case 2: {
                updateMenu();
                break;
            }
            case 3: {
                updateSetup();
                break;
            }
            case 4: {
                updatePlay();
                break;
            }
            case 5: {
                updatePauseMenu();
                break;
            }
            case 7: {
                updateResults();
                break;
            }
            case 8: {
                updateHelp();
                break;
            }
            case 9: {
                updateAltIntro();
                break;
            }
            case 10: {
                updateRanking();
                break;
            }
            case 11: {
                updateRoundIntro();
                break;
            }
            case 12: {
                updateEnding();
                break;
            }
            case 13: {
                updateFade();
                break;
            }
        }
    }
    
    private void paintIntro(Graphics g) {
        if (introStep == 0) {
            fillBlack(g);
            audienceSprite.paint(g);
        } else if (introStep == 1) {
            paintBackground(g);
            // The extra back layer appears only after the animator counter passes 11.
            if (animator.counter > 11) {
                backSprite.drawFrame(g, 0, 0, 80, 0, 0, 0);
            }
            animator.setPosition(0, 80);
            animator.paint(g);
            // fadeAlpha goes into the top byte with the low 24 bits zero. For example, 240 gives
            // 0xF0000000. updateIntro lowers it by 30 per frame.
            setColor(fadeAlpha << 24);
            fillRect(g, 0, 0, 240, 400);
        } else if (introStep == 7) {
            if (dragging) {
                paintAltBoard(g);
            } else {
                paintBoard(g);
            }
            paintOptions(g);
            paintDialog(g, 44, 46);
        } else {
            paintBackground(g);
            if (animator.counter > 11) {
                backSprite.drawFrame(g, 0, 0, 80, 0, 0, 0);
            }
            animator.setPosition(0, 80);
            animator.paint(g);
            paintDialog(g, 44, 46);
        }
    }

    private void updateIntro() {
        if (introStep == 0) {
            // Music 1 and its sound start only once, not on every frame spent in this step.
            if (currentMusic != 1) {
                playMusic(1);
                playSound(16);
            }
            audienceSprite.setAnimation(1, 1);
            if (audienceSprite.isAnimationDone()) {
                // When the audience animation ends, step 0 goes straight to step 2 and never
                // enters the fade step 1.
                introStep = 2;
                animationId = 14;
                animator.reset();
                animator.setAnimation(animationId, 1);
                String panelLabel;
                
                if (dragging) {
                    panelLabel = labels[337];
                } else {
                    panelLabel = labels[187 + variantIndex];
                }
                
                String text;
                if (dragging) {
                    text = replaceToken(panelLabel, "$$$", altPlayerName);
                } else {
                    text = replaceToken(panelLabel, "$$$", playerName);
                }
                
                showText(-1, text, 220, 2);
            }
        } else if (introStep == 1) {
            fadeAlpha -= 30;
            if (fadeAlpha < 0) {
                introStep = 2;
                animationId = 14;
                animator.reset();
                animator.setAnimation(animationId, 1);
                
                String panelLabel = labels[187 + variantIndex];
                
                String text;
                if (dragging) {
                    text = replaceToken(panelLabel, "$$$", altPlayerName);
                } else {
                    text = replaceToken(panelLabel, "$$$", playerName);
                }
                
                showText(-1, text, 220, 2);
            }
        } else {
            if (consumeTap()) {
                // A tap becomes the same mask the confirm test reads, so touch and keys take one
                // path.
                pendingKeys = 16_416;
            }
            
            // Pause is tested before confirm, so it wins when both arrive in the same frame.
            if (isKeyPressed(32_768, false)) {
                openPauseMenu();
            } else if (isKeyPressed(16_416, false)) {
                playSound(11);
                // phase2 is the first line shown and mode2 the lines per page. With 5 lines and
                // mode2 = 2, pages start at 0, 2 and 4. At 4, 4 + 2 is not below 5, so the next
                // step runs.
                if (phase2 + mode2 < textLines.length) {
                    animator.reset();
                    animator.setAnimation(animationId, 1);
                    phase2 += mode2;
                } else {
                    nextIntroPage();
                }
                frameCounter = 0;
            }
        }
        advanceFrame();
    }
    
    private void nextIntroPage() {
        frameCounter = 0;
        // The dragging sequence is 2, 3, 7 (round starts), 8, 9, then finish. The animator
        // restarts only for steps other than 7 that are at most 9.
        if (dragging) {
            if (introStep == 2) {
                showText(338, "", 206, 2);
                introStep = 3;
            } else if (introStep == 3) {
                startRound();
                introStep = 7;
            } else if (introStep == 7) {
                showText(339, "", 206, 2);
                introStep = 8;
            } else if (introStep == 8) {
                showText(340, "", 206, 2);
                introStep = 9;
            } else {
                finishIntro();
            }
            if (introStep != 7 && introStep <= 9) {
            animationId = 14;
            animator.reset();
            animator.setAnimation(animationId, 1);
            }
        } else {
            // introStep is raised again after the branch. So step 2 becomes 3, step 3 jumps to 5
            // (set to 4, then incremented), and step 7 jumps to 9. At 9 or above the intro ends.
            if (introStep < 9) {
                if (introStep == 2) {
                    String text = labels[188 + variantIndex];
                    showText(-1, replaceToken(text, "$$$", playerName), 220, 2);
                } else if (introStep == 3) {
                    showText(189 + variantIndex, "", 206, 2);
                    introStep = 4;
                } else if (introStep == 4) {
                    showText(190 + variantIndex, "", 206, 2);
                } else if (introStep == 5) {
                    showText(191 + variantIndex, "", 206, 2);
                } else if (introStep == 6) {
                    startRound();
                } else if (introStep == 7) {
                    showText(192 + variantIndex, "", 206, 2);
                    introStep = 8;
                } else if (introStep == 8) {
                    if (dragging) {
                        showText(340, "", 206, 2);
                    } else {
                        showText(193 + variantIndex, "", 206, 2);
                    }
                }

                introStep++;
                // At step 7 the board is showing, so the talking animation is not restarted.
                if (introStep != 7) {
                animationId = 14;
                animator.reset();
                animator.setAnimation(animationId, 1);
                }
            } else {
                finishIntro();
            }
        }
    }

    // Starts a round with a randomly chosen option
    private static void startRound() {
        resetRound();
        // Taking the remainder before Math.abs keeps the result in 0..23 even when nextInt returns
        // Integer.MIN_VALUE. So flagTable, slotValues and shuffledMap need at least 24 entries.
        int number = Math.abs(random.nextInt() % 24);
        pendingMoves = 0;
        flagTable[number] = true;
        featureFlags[slotValues[number]] = true;
        blankTile = slotValues[number];
        chosenIndex = number;
        // 1-based copy of the pick, used for the "###" text: index 0 is shown as "1".
        chosenNumber = number + 1;
        setupBoard();
        shuffleOptions();
        textLines = null;
        bonusFlag = Math.abs(random.nextInt() % 6);
        String text = labels[201];
        text = replaceToken(text, "###", "" + chosenNumber);
        showText(-1, text, 220, 2);
        frameCounter = 0;

        {
            
            // This local shadows the static moveLimit, so the field keeps the 5 set in resetRound.
            // A value of 1 selects choicePanel; anything else selects altChoicePanel.
            int moveLimit = bonusTotal;
            if (dragging) {
                moveLimit = altControlMode;
            }
            
            if (moveLimit == 1) {
                choicePanel.reset();
                choicePanel.setAnimation(0, 1);
            } else {
                altChoicePanel.reset();
                altChoicePanel.setAnimation(0, 1);
            }
        }
        
    }

    // Resets the per-round values
    private static void resetRound() {
        controlMode = 0;
        bonusAvailable = false;
        difficulty = 1;
        // columnWidths[0] is 6, so each round starts with remaining = 6 and difficulty = 1.
        remaining = columnWidths[0];
        chainCount = 0;
        chainTotal = 0;
        frameCounter = 0;
        moveLimit = 5;
        blankTile = -1;
    }
    
    /* Copies the option order and shuffles it, keeping the chosen option in place. */
    private static void shuffleOptions() {
        // Slot chosenIndex first receives the entry from slot bonusCount, and the loop below never
        // swaps into or out of it. Every swap target r is 0..23, so shuffledMap must hold at least
        // 24 entries. If chosenIndex equals bonusCount, the first swap changes nothing.
        System.arraycopy(optionIds, 0, shuffledMap, 0, shuffledMap.length);
        {
            int tile = shuffledMap[chosenIndex];
            shuffledMap[chosenIndex] = shuffledMap[bonusCount];
            shuffledMap[bonusCount] = tile;
        }
        int r = 0;
        for (int index = 0; index < shuffledMap.length; ++index) {
            if (index != chosenIndex) {
                r = Math.abs(random.nextInt() % 24);
                if (r != chosenIndex) {
                    int tile = shuffledMap[index];
                    shuffledMap[index] = shuffledMap[r];
                    shuffledMap[r] = tile;
                }
            }
        }
    }

    private static void finishIntro() {
        drawing = false;
        menuState = 1;

        if (dragging) {
            setScreen(9);
        } else  {
            setScreen(2);
        }

        mode2 = 2;
        phase2 = 0;
        textLines = null;
        // The earlier null assignment is replaced at once by labels[78] wrapped to 214 pixels. The
        // next page loop then starts at phase2 0 with 2 lines per page.
        textLines = buttonSprites.wrapText(labels[78], 214);
        hasBonus = false;
        // 401 is one more than the 400-pixel height used for full-screen fills.
        dialogY = 401;
        phase = 3;
    }

    
    private static void paintRoundIntro(Graphics g) {
        if (dialogTimer == 4) {
            if (dragging) {
                paintAltBoard(g);
            } else {
                paintBoard(g);
            }
        } else {
            paintBackground(g);
            if (animator.counter > 11) {
                backSprite.drawFrame(g, 0, 0, 80, 0, 0, 0);
            }
            animator.setPosition(0, 80);
            animator.paint(g);
        }

        if (dialogTimer == 0) {
            setColor(fadeAlpha << 24);
            fillRect(g, 0, 0, 240, 400);
        } else if ((dialogTimer == 1) || (dialogTimer == 2)) {
            // The colour is 0x90000000: top byte 0x90, low 24 bits zero.
            setColor(-1879048192);
            // The band is centred on y = 168 with height slideOffset. At the 78 maximum it covers
            // 129..206. The clip keeps the label inside the band, and the second setClip restores
            // the full 240x400 screen.
            fillRect(g, 0, 168 - (slideOffset >> 1), 240, slideOffset);
            g.setClip(0, 168 - (slideOffset >> 1), 240, slideOffset);
            // difficulty is 1-based here: 1 selects labels[173].
            textRenderer.drawString(g, labels[173 + (difficulty - 1)], 120, 168, 3);
            g.setClip(0, 0, 240, 400);
        } else if (dialogTimer == 4) {
            paintOptions(g);
        }

        if (dialogTimer >= 3) {
            paintDialog(g, 44, 46);
        } else {
            // Shows the prompt on ticks 6..9 of every 10.
            if (blinkTick % 10 > 5) {
                textRenderer.drawString(g, labels[59], 120, 364, 3);
            }
        }

        advanceFrame();
    }

    private static void updateRoundIntro() {
        if (dialogTimer == 0) {
            fadeAlpha -= 30;
            if (fadeAlpha < 0) {
                slideOffset = 0;
                dialogTimer = 1;
                playMusic(7);
            }
        } else if (dialogTimer == 1) {
            if (consumeTap()) {
                pendingKeys = 16_416;
            }
            // Opens 8 pixels per frame and is clamped at 78, which it reaches on the tenth frame.
            slideOffset += 8;
            if (slideOffset >= 78) {
                slideOffset = 78;
            }

            // Mask -1 accepts any key to start closing the band.
            if (isKeyPressed(-1, false)) {
                dialogTimer = 2;
            }
        } else if (dialogTimer == 2) {
            slideOffset -= 8;
            // The band closes until slideOffset goes below zero. Only then does the dialog step
            // begin.
            if (slideOffset < 0) {
                dialogTimer = 3;
                frameCounter = 0;
                animationId = 14;
                animator.reset();
                animator.setAnimation(animationId, 1);
                final String label = labels[218];
                String arrowTitle;

                {
                    // Offset is difficulty - 2: difficulty 2 selects labels[231].
                    arrowTitle = labels[231 + (difficulty - 2)];
                }

                String text = replaceToken(label, "###", arrowTitle);
                showText(-1, text, 206, 2);
            }
        } else if (dialogTimer == 3) {
            if (consumeTap()) {
                pendingKeys = 16_416;
            }
            if (isKeyPressed(16_416, false)) {
                playSound(11);
                frameCounter = 0;
                if (phase2 + mode2 < textLines.length) {
                    animator.reset();
                    animator.setAnimation(animationId, 1);
                    phase2 += mode2;
                } else {
                    // Above difficulty 1 the option panel step (4) is skipped and play goes
                    // straight to the closing text (5).
                    if (difficulty > 1) {
                        dialogTimer = 5;
                        animationId = 14;
                        animator.reset();
                        animator.setAnimation(animationId, 1);
                        if (dragging) {
                            showText(340 + (difficulty - 1), "", 206, 2);
                        } else {
                            showText(220, "", 206, 2);
                        }
                    } else {
                        dialogTimer = 4;
                        if (bonusTotal == 1) {
                            choicePanel.reset();
                            choicePanel.setAnimation(0, 1);
                        } else {
                            altChoicePanel.reset();
                            altChoicePanel.setAnimation(0, 1);
                        }
                        int maxValue = 0;
                        // A fresh pick in 0..3, so the text comes from labels[201..204].
                        // startRound allows 0..5 but always uses labels[201].
                        bonusFlag = Math.abs(random.nextInt() % 4);
                        String label = labels[201 + bonusFlag];
                        label = replaceToken(label, "###", "" + chosenNumber);
                        showText(-1, label, 206, 2);
                    }
                }
            }
        } else if (dialogTimer == 4) {
            if (consumeTap()) {
                pendingKeys = 16_416;
            }
            if (isKeyPressed(16_416, false)) {
                playSound(11);
                frameCounter = 0;
                if (phase2 + mode2 < textLines.length) {
                    // Each new page replays the panel animation chosen by bonusTotal, matching
                    // startRound's choice.
                    if (bonusTotal == 1) {
                        choicePanel.reset();
                        choicePanel.setAnimation(0, 1);
                    } else {
                        altChoicePanel.reset();
                        altChoicePanel.setAnimation(0, 1);
                    }
                    phase2 += mode2;

                } else {
                    dialogTimer = 5;
                    animationId = 14;
                    animator.reset();
                    animator.setAnimation(animationId, 1);

                    if (dragging) {
                        showText(340 + (difficulty - 1), "", 206,2);
                    } else {
                        showText(220, "", 206, 2);
                    }
                }
            }
        } else if (dialogTimer == 5) {
            if (consumeTap()) {
                pendingKeys = 16_416;
            }
            if (isKeyPressed(16_416, false)) {
                playSound(11);
                frameCounter = 0;
                if (phase2 + mode2 < textLines.length) {
                    animator.reset();
                    animator.setAnimation(animationId, 1);
                    phase2 += mode2;
                } else {
                    textLines = null;
                    beginRound();
                }
            }
        }

        // Pause is only offered once the dialog steps (3 and later) are reached.
        if (dialogTimer >= 3) {
            if (isKeyPressed(32_768, false)) {
                menuIndex = 0;
                setScreen(5);
            }
        }
    }

    private void updatePlay() {

        switch (menuState) {
            case 1: {
                if (consumeTap()) {
                    pendingKeys = 16_416;
                }

                flashing = false;
                if (isKeyPressed(32_768, false)) {
                    openPauseMenu();
                } else if (isKeyPressed(16_416, false)) {
                    playSound(11);
                    confirmChoice();
                } else if (isKeyPressed(65_536, false)) {
                    beginRound();
                }

                break;
            }

            case 2: {
                if (consumeTap()) {
                    pendingKeys = 16_416;
                }

                flashing = false;
                if (isKeyPressed(32_768, false)) {
                    openPauseMenu();
                } else if (isKeyPressed(16_416, false)) {
                    playSound(11);
                    confirmAltChoice();
                } else if (isKeyPressed(65_536, false)) {
                    redrawNeeded = true;
                    // A pending exit takes precedence over the dragging branch.
                    if (pendingExit) {
                        menuState = 9;
                        frameCounter = 0;
                        pendingExit = false;
                        drawing = false;
                    } else if (dragging) {
                        menuState = 12;
                        frameCounter = 0;
                        drawing = false;
                    } else {
                        nextTurn();
                    }
                }

                break;
            }

            case 3: {
                drawing = false;
                if (animationId != 24) {
                    // With the key held, || skips the increment. Otherwise the check first passes
                    // when frameCounter was 21, the 22nd frame counted from 0.
                    if (isKeyPressed(32, false) || frameCounter++ > 20) {
                        animationId = 24;
                        animator.reset();
                        animator.setAnimation(animationId, 1);
                        playSound(18);
                    }
                } else if (animationId == 24) {
                    if (isKeyPressed(32, false) || animator.isAnimationDone()) {
                        resolveChoice();
                        animationId = 28;
                        animator.reset();
                        animator.setAnimation(animationId, 1);
                        redrawNeeded = true;
                    }
                }

                if (isKeyPressed(32_768, false)) {
                    openPauseMenu();
                }

                break;
            }

            case 4: {
                if (isKeyPressed(32, false) || (animationId == 29 && animator.isAnimationDone())) {
                    playSound(19);
                    String text = labels[131];
                    String value;
                    if (dragging) {
                        if (altScore < 100) {
                            value = "" + altScore;
                        } else {
                            // Division binds tighter than string +, so this is the same as the
                            // hintIndex case. Scores of 100 and up show the quotient by 100,
                            // grouped: 12345 shows as a grouping of "123".
                            value = groupDigits("" + altScore / 100);
                        }
                    } else {
                        if (hintIndex < 100) {
                            value = "" + hintIndex;
                        } else {
                            value = groupDigits("" + (hintIndex / 100));
                        }
                    }
                    text = replaceToken(text, "***", value);
                    showText(-1, text, 220, 2);
                    // The bonus follows difficulty 4 outside dragging, or a confirmed result when
                    // dragging. Clearing confirmed lets it trigger once per confirmation.
                    if ((difficulty == 4 && !dragging) || (dragging && 
                            confirmed)) {
                        startBonus();
                        confirmed = false;
                    } else {
                        menuState = 6;
                    }
                    frameCounter = 0;
                    animationId = 15;
                    animator.setAnimation(animationId, 1);
                    redrawNeeded = true;
                }

                if (isKeyPressed(32_768, false)) {
                    openPauseMenu();
                }

                break;
            }
            case 5: {
                if (flashing) {
                    if (consumeTap()) {
                        pendingKeys = 16_416;
                    }
                    if (isKeyPressed(32_768, false)) {
                        openPauseMenu();
                    } else if (isKeyPressed(16_416, false)) {
                        playSound(11);
                        // 21 is the first value for which the frameCounter++ > 20 test in state 3
                        // passes.
                        frameCounter = 21;
                        resumePlay();
                    }
                }

                break;
            }
            case 6: {
                if (consumeTap()) {
                    pendingKeys = 16_416;
                }
                if (isKeyPressed(32_768, false)) {
                    openPauseMenu();
                }

                // Animation 15 leads to 16. After the last text page, 16 leads to 17. When 17 ends
                // or is confirmed, the results state (7) begins.
                if (animationId == 15 && animator.isAnimationDone()) {
                    animationId = 16;
                    animator.setAnimation(animationId, 1);
                    drawing = true;
                } else if (animationId == 17 && (isKeyPressed(16_416, false) || animator
                        .isAnimationDone())) {
                    frameCounter = 0;
                    if (dragging) {
                        altFlag = false;
                    }

                    drawing = false;
                    menuState = 7;
                    if (inGame) {
                        // currentLevel is 1-based here, so it must be at least 1. The grade
                        // compares whole hundreds of hintIndex against the target.
                        if ((hintIndex / 100) >= defaultConfig[currentLevel -
                                1]) {
                            choice = 1;
                        } else {
                            choice = 2;
                        }
                    } else if (dragging) {
                        altGrade = 0;
                    } else if ((hintIndex / 100) >= levelTargets[11]) {
                        choice = 1;
                    } else {
                        choice = 2;
                    }

                    playSound(20);
                    infoBox.setPosition(120, 10);
                    infoBox.reset();
                    infoBox.setAnimation(1, 1);
                    banner.reset();
                    banner.setAnimation(0, 1);
                    rightSprite.reset();
                    rightSprite.setAnimation(2, 1);
                    // Places the cursor so a frame of that width ends at x = 194.
                    cursorSprite.setPosition(194 - bottomBar.getFrameWidth(bottomBar.getFrameIndex(0, 0)), 285);
                    moving = false;
                    isCpuTurn = true;
                    redrawNeeded = true;
                } else if (animationId != 15 && isKeyPressed(16_416, false)) {
                    playSound(11);
                    if (phase2 + mode2 < textLines.length) {
                        phase2 += mode2;
                        animator.reset();
                        animator.setAnimation(animationId, 1);
                        drawing = true;
                        frameCounter = 0;
                    } else if (animationId == 16) {
                        animationId = 17;
                        animator.setAnimation(animationId, 1);
                        drawing = false;
                    }
                }
                break;
            }
            case 7: {
                if (dragging) {
                    updateAltScore();
                } else {
                    drawing = false;
                    updateScore();
                    updateScoreInput();
                }
                break;
            }
            case 8: {
                if (consumeTap()) {
                    pendingKeys = 16_416;
                }

                if (isKeyPressed(32_768, false)) {
                    openPauseMenu();
                } else if (isKeyPressed(16_416, false)) {
                    if (phase2 + mode2 < textLines.length) {
                        phase2 += mode2;
                        frameCounter = 0;
                        animationId = 14;
                        animator.reset();
                        animator.setAnimation(animationId, 1);
                        drawing = true;
                    } else {
                        finishMessages();
                    }

                    playSound(11);
                }

                break;
            }

            case 9: {
                if (dragging) {
                    updateAltBonus();
                } else {
                    updateBonus();
                }
                break;
            }

            case 10: {
                if (animator.isAnimationDone()) {
                    // Animations 18 and 20 each hand over to the next id once done. Confirm is
                    // ignored while either is playing.
                    if (animationId == 18 || animationId == 20) {
                        if (animationId == 18) {
                            animationId = 19;
                            animator.setAnimation(animationId, 1);
                            drawing = true;
                        } else if (animationId == 20) {
                            animationId = 21;
                            animator.setAnimation(animationId, 1);
                            drawing = true;
                        }
                    }
                }

                if (consumeTap()) {
                    pendingKeys = 16_416;
                }

                if (isKeyPressed(16_416, false) && animationId != 18 && animationId != 20) {
                    if (phase2 + mode2 < textLines.length) {
                        animator.reset();
                        animator.setAnimation(animationId, 1);
                        phase2 += mode2;
                        frameCounter = 0;
                    } else {
                        endBonus();
                    }
                }

                if (isKeyPressed(32_768, false)) {
                    openPauseMenu();
                }

                break;
            }

            case 11: {
                if (textLines != null) {
                    if (consumeTap()) {
                        pendingKeys = 16_416;
                    }

                    if (isKeyPressed(16_416, false)) {
                        if (phase2 + mode2 < textLines.length) {
                            animator.reset();
                            animationId = 14;
                            animator.setAnimation(animationId, 1);
                            phase2 += mode2;
                            frameCounter = 0;
                        } else {
                            animationId = 12;
                            animator.reset();
                            animator.setAnimation(animationId, 1);
                            fadeAlpha = 8;
                            textLines = null;
                        }
                    }
                } else {
                    // Starts from the 8 set below and rises 30 per frame. It passes 240 on the
                    // ninth frame (8 + 30*8 = 248).
                    fadeAlpha += 30;
                    if (fadeAlpha > 240) {
                        // Assigns subState directly instead of calling setScreen. lastSelected,
                        // redrawNeeded and the music are left as they were.
                        subState = 11;
                        dialogTimer = 0;
                        animationId = 12;
                        animator.reset();
                        animator.setAnimation(animationId, 1);
                    }
                }

                if (isKeyPressed(32_768, false)) {
                    openPauseMenu();
                }
                break;
            }

            case 12: {
                // || short-circuits, so a tap is not consumed in a frame where the key already
                // matched.
                if (isKeyPressed(16_416, false) || consumeTap()) {
                    nextTurn();
                }

                if (isKeyPressed(32_768, false)) {
                    openPauseMenu();
                }
                break;
            }
        }

        advanceFrame();
    }
}
