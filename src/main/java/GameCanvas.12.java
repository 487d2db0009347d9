import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean redraw = true;
    public static String[] messages;
    public static int frameTick = 0;
    public static int phase = 0;
    public static int textOffset = 0;
    public static int mode2 = 2;
    public static int progress = 0;
    public static SpriteSheet font = null;
    public static int counter = 0;
    private static boolean started = false;
    private static SpriteSheet menuSheet = null;
    private SpriteSheet logoSheet = null;
    private SpriteSheet backSprite2 = null;
    private static SpriteSheet cursorSprites = null;
    public static SpriteSheet backgroundImage = null;
    public static Sprite animator = null;
    public static SpriteSheet backLayer = null;
    public static SpriteSheet frameLayer = null;
    public static Sprite frameSprite = null;
    public static SpriteSheet auditionLayer = null;
    public static SpriteSheet overlayImage = null;
    private Sprite audienceSprite = null;
    private static SpriteSheet cornerSprite = null;
    public static int blinkTick;
    public static boolean ladderOpen = false;
    public static long timestamp = 0L;
    public static int gameState2 = 0;
    public static int pendingKeys;
    public static Sprite[] activeSprites = new Sprite[64];
    public static final int[] textIds = {453, 450, 451, 452};
    public static byte[] bonusCounts = new byte[GameCanvas.levelTable.length];
    public static long scoreTotal = 0L;
    public static SpriteSheet[] carSprites = null;
    private boolean isFirstHint = false;
    private static boolean firstLaunch = true;
    public static int fadeAlpha = 0;
    private static int animationId;
    public static final boolean[] stateFlags;
    private boolean pendingRedraw = false;
    private boolean dirty2 = false;
    public static long elapsedTime;
    public static int player1Low;
    public static long bestTime;
    public static int player2Low;
    private int cursorRow = 0;
    private static int overlayX;
    private static int overlayY;
    private static int overlayW;
    private static int overlayH;
    private static boolean toggleFlag;
    public static SpriteSheet overlaySprite;
    public static boolean boardOpen;
    private static int pickCount;
    public static boolean soundToggle;
    public static int keyHeld;
    public static int menuCursorStart;
    public static int gameOverTick;
    public static int pointerX;
    public int pointerY = 0;
    public static int[] boardHigh;
    public static int[] boardLow;
    public static String playerName;
    public static int bonusTotal;
    public static int pointerStartX;
    public static int pointerStartY;
    public static int menuIndex;
    public static int menuCount;
    public static int resetFlag;
    private static RecordStore recordStore;
    public static int reinitValue;
    public static int storedOption;
    public static byte[] recordBytes;
    private static boolean hasSave;
    private static boolean hasContinue;
    private static int[] activeConfig;
    private static int bestTotalFirst;
    private static int lowTotalFirst;
    private static int bestTotalSecond;
    private static int lowTotalSecond;
    private static int bestTimeFirst;
    private static int lowTimeFirst;
    private static int bestTimeSecond;
    private static int lowTimeSecond;
    private static String nameText;
    private static int nameLength;
    public static final int recordSize;
    public static final int[] defaultConfig;
    private static int lastGameMode;
    public static int menuFrame;
    public static int completedRows;
    public static int currentLevel;
    public static boolean helpOpen;
    public static boolean inGame;
    public static boolean dragging;
    public int filledCount = 0;
    private static int unlockedLevel;
    private static int levelIndex;
    private static int[] scoreTable;
    public static String[] strings;
    public static int statusValue;
    public static int statusLimit;
    public static int statusStep;
    public static int statusTimer;
    public static int statusCount;
    public static int statusIndex;
    public static int statusMode;
    private static byte[] codeBytes;

    /**
     * Loads assets in steps across frames. Each call draws the loading screen and runs one stage
     * chosen by pickCount, so each stage gets a frame drawn before it. Value 1 is an idle frame
     * after the gc.
     */
    private void drawLoadingScreen(Graphics gIn) {
        drawBackground(gIn);
        // The font's alignment is shared state, so it is saved and restored around the centred
        // text.
        int alignment = font.alignment;
        font.setAlignment(3);
        font.drawText(gIn, strings[60], 120, 157, 3);
        font.setAlignment(alignment);
        drawSoftKeys(gIn, 46, 46);
        if (frameLayer != null && frameSprite != null) {
            frameSprite.setFrame(0, 0);
            frameSprite.moveTo(120, 200);
            frameSprite.draw(gIn);
        }

        switch (pickCount++) {
            case 0:
                resetLevel();
                freeAssets();
                System.gc();
                return;
            case 2:
                loadImages();
                menuSheet = null;
                return;
            case 3:
                beginAssetGroup("/MMG");
                menuSheet = loadSpriteSheet(0, 0);
                menuSheet.setBounds(1, 0, -1, -1);
                menuSheet.build();
                menuSheet.setAlignment(1);
                clearLoadQueue();
                // Counts the filled config slots. With all 20 filled, the summary (mode 8) opens;
                // otherwise the board opens on the first empty slot.
                if (inGame) {
                    int count = 0;
                    for (int i = 0; i < 20; ++i) {
                        if (activeConfig[i] != 0) {
                            ++count;
                        }
                    }
                    if (count == 20) {
                        filledCount = count;
                        lastGameMode = 8;
                        cursorRow = 0;
                    } else {
                        lastGameMode = 1;
                        selectFirstEmpty();
                    }
                    setGameState(8);
                    countCompletedRows();
                    System.out.println("thi is in update cluster 444444444");
                } else if (dragging && !ladderOpen && (unlockedLevel != 11 || levelIndex != 11)) {
                    setGameState(32);
                } else {
                    setGameState(7);
                }
                ladderOpen = false;
                redraw = true;
                soundToggle = true;
                break;
            default:
                break;
        }
    }

    /**
     * Little-endian: low byte first. Returns the offset just past the 4 bytes written, so calls
     * can be chained.
     */
    private static int writeInt(byte[] buffer, int offset, int value) {

        buffer[offset++] = (byte) (value & 255);
        buffer[offset++] = (byte) (value >>> 8 & 255);
        buffer[offset++] = (byte) (value >>> 16 & 255);
        buffer[offset++] = (byte) (value >>> 24 & 255);
        return offset;
    }

    private static int writeLong(byte[] buffer, int offset, long value) {

        buffer[offset++] = (byte) ((int) (value & 255L));
        buffer[offset++] = (byte) ((int) (value >>> 8 & 255L));
        buffer[offset++] = (byte) ((int) (value >>> 16 & 255L));
        buffer[offset++] = (byte) ((int) (value >>> 24 & 255L));
        buffer[offset++] = (byte) ((int) (value >>> 32 & 255L));
        buffer[offset++] = (byte) ((int) (value >>> 40 & 255L));
        buffer[offset++] = (byte) ((int) (value >>> 48 & 255L));
        buffer[offset++] = (byte) ((int) (value >>> 56 & 255L));
        return offset;
    }

    /**
     * Writes only the low 16 bits of value.
     */
    private static int writeShort(byte[] buffer, int offset, int value) {

        buffer[offset++] = (byte) (value & 255);
        buffer[offset++] = (byte) (value >>> 8 & 255);
        return offset;
    }

    /**
     * Little-endian 32-bit read; the top byte sets the sign of the result.
     */
    private static int readInt(byte[] buffer, int offset) {

        return (buffer[offset++] & 255 |
                (buffer[offset++] & 255) << 8 |
                (buffer[offset++] & 255) << 16 |
                (buffer[offset] & 255) << 24);
    }

    // Little-endian 64-bit read; each byte is widened to long before shifting.
    private static long readLong(byte[] buffer, int offset) {

        return (buffer[offset++] & 255L |
                ((buffer[offset++] & 255L) << 8) |
                ((buffer[offset++] & 255L) << 16) |
                ((buffer[offset++] & 255L) << 24) |
                ((buffer[offset++] & 255L) << 32) |
                ((buffer[offset++] & 255L) << 40) |
                ((buffer[offset++] & 255L) << 48) |
                ((buffer[offset] & 255L) << 56));
    }

    /**
     * Result is unsigned, 0..65535, because both bytes are masked.
     */
    private static int readShort(byte[] buffer, int offset) {

        return (buffer[offset++] & 255 |
                (buffer[offset] & 255) << 8);
    }

    /**
     * Copies value.length() bytes of the encoded string. This matches the stored length only when
     * each character encodes to one byte.
     */
    private static int writeString(byte[] buffer, int offset, String value) {
        byte[] newBuffer = value.getBytes();
        for (int i = 0; i < value.length(); i++)
            buffer[offset++] = newBuffer[i];
        return offset;
    }

    /**
     * Decodes with the platform default encoding, as getBytes() did when writing.
     */
    private static String readString(byte[] buffer, int offset, int length) {
        return new String(buffer, offset, length);
    }

    /**
     * Saves the settings and progress record when saveFlag is true, otherwise loads it. Writes and
     * reads must keep exactly the same field order and sizes, since the record has no field tags.
     * Every exception is swallowed, so a failed load leaves the previous in-memory values in
     * place.
     */
    private static void persistRecords(boolean saveFlag) {
        if (saveFlag) {
            // Each save appends another record to this store, while the read below always takes
            // record id 1, the first one ever added.
            try {
                RecordStore store = RecordStore.openRecordStore("ENABLE_REINITIALOPTION", true);
                reinitValue = 10;
                String value = String.valueOf(reinitValue);
                store.addRecord(value.getBytes(), 0, value.getBytes().length);
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            resetFlag = 1;
        }
        if (resetFlag == 1) {
            try {
                RecordStore store = RecordStore.openRecordStore("ENABLE_REINITIALOPTION", true);
                recordBytes = store.getRecord(1);
                storedOption = Integer.parseInt(new String(recordBytes));
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("E: " + e);
            }
        }
        // Only the first record from the enumeration is used; a save overwrites it, or adds it
        // when the store is empty.
        try {
            recordStore = RecordStore.openRecordStore("APOAL", true);
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            if (saveFlag) {
                nameLength = nameText.length();
                // Layout: 4 flag bytes, 20 config ints (80), a long, 5 ints, a long, 5 ints, a
                // long (148 so far), one byte per bonus count, 1 bonus-total byte, 5 code bytes,
                // 20 + 20 + 60 ints (400), an int, a short length and the name. That is 560 bytes
                // plus bonusCounts.length plus the name, and recordSize must hold all of it or the
                // writes overflow the array.
                byte[] recordData = new byte[recordSize];
                int day = 0;
                recordData[day++] = hasSave ? (byte) 1 : (byte) 0;
                recordData[day++] = started ? (byte) 1 : (byte) 0;
                recordData[day++] = boardOpen ? (byte) 1 : (byte) 0;
                recordData[day++] = hasContinue ? (byte) 1 : (byte) 0;
                for (int i = 0; i < 20; ++i) {
                    day = writeInt(recordData, day, activeConfig[i]);
                }
                day = writeLong(recordData, day, elapsedTime);
                day = writeInt(recordData, day, player1Low);
                day = writeInt(recordData, day, bestTotalFirst);
                day = writeInt(recordData, day, lowTotalFirst);
                day = writeInt(recordData, day, bestTotalSecond);
                day = writeInt(recordData, day, lowTotalSecond);
                day = writeLong(recordData, day, bestTime);
                day = writeInt(recordData, day, player2Low);
                day = writeInt(recordData, day, bestTimeFirst);
                day = writeInt(recordData, day, lowTimeFirst);
                day = writeInt(recordData, day, bestTimeSecond);
                day = writeInt(recordData, day, lowTimeSecond);
                day = writeLong(recordData, day, scoreTotal);
                for (int i = 0; i < bonusCounts.length; ++i) recordData[day++] = bonusCounts[i];
                // Only the low 8 bits of bonusTotal are kept; the read below sign-extends, so
                // values over 127 load back negative.
                recordData[day++] = (byte) bonusTotal;
                for (int i = 0; i < 5; ++i) recordData[day++] = codeBytes[i];
                for (int i = 0; i < 20; ++i) {
                    day = writeInt(recordData, day, boardHigh[i]);
                }
                for (int i = 0; i < 20; ++i) {
                    day = writeInt(recordData, day, boardLow[i]);
                }
                for (int i = 0; i < 60; ++i) {
                    day = writeInt(recordData, day, scoreTable[i]);
                }
                day = writeInt(recordData, day, unlockedLevel);
                // The stored length is nameText.length(), the character count, while writeString
                // copies one byte per character. readString reads back exactly that many bytes.
                day = writeShort(recordData, day, nameLength);
                day = writeString(recordData, day, nameText);
                if (re.hasNextElement()) {
                    int recordId = re.nextRecordId();
                    recordStore.setRecord(recordId, recordData, 0, recordData.length);
                } else {
                    recordStore.addRecord(recordData, 0, recordData.length);
                }
            } else if (re.hasNextElement()) {
                int day = 0;
                int recordId = re.nextRecordId();
                byte[] recordData = recordStore.getRecord(recordId);
                hasSave = recordData[day++] != 0;
                started = recordData[day++] != 0;
                boardOpen = recordData[day++] != 0;
                hasContinue = recordData[day++] != 0;
                for (int i = 0; i < 20; ++i) {
                    activeConfig[i] = readInt(recordData, day);
                    day += 4;
                }
                elapsedTime = readLong(recordData, day);
                day += 8;
                player1Low = readInt(recordData, day);
                day += 4;
                bestTotalFirst = readInt(recordData, day);
                day += 4;
                lowTotalFirst = readInt(recordData, day);
                day += 4;
                bestTotalSecond = readInt(recordData, day);
                day += 4;
                lowTotalSecond = readInt(recordData, day);
                day += 4;
                bestTime = readLong(recordData, day);
                day += 8;
                player2Low = readInt(recordData, day);
                day += 4;
                bestTimeFirst = readInt(recordData, day);
                day += 4;
                lowTimeFirst = readInt(recordData, day);
                day += 4;
                bestTimeSecond = readInt(recordData, day);
                day += 4;
                lowTimeSecond = readInt(recordData, day);
                day += 4;
                scoreTotal = readLong(recordData, day);
                day += 8;
                for (int i = 0; i < bonusCounts.length; ++i) bonusCounts[i] = recordData[day++];
                // Signed byte read, matching the single byte written above.
                bonusTotal = recordData[day++];
                for (int i = 0; i < 5; ++i) codeBytes[i] = recordData[day++];
                for (int i = 0; i < 20; ++i) {
                    boardHigh[i] = readInt(recordData, day);
                    day += 4;
                }
                for (int i = 0; i < 20; ++i) {
                    boardLow[i] = readInt(recordData, day);
                    day += 4;
                }
                for (int i = 0; i < 60; ++i) {
                    scoreTable[i] = readInt(recordData, day);
                    day += 4;
                }
                unlockedLevel = readInt(recordData, day);
                day += 4;
                // Unsigned 16-bit length, 0..65535.
                nameLength = readShort(recordData, day);
                day += 2;
                nameText = readString(recordData, day, nameLength);
                playerName = nameText;
                // Only playerName is cut to 8 characters; nameText keeps the full stored name, so
                // the next save writes it back unchanged.
                if (playerName.length() > 8) {
                    playerName = playerName.substring(0, 8);
                }
            }
            re.destroy();
        } catch (Exception ex) {
            ex.toString();
        }
        // The close sits in its own try so it is still attempted after a failed read or write.
        // Nulling the field stops a later call from closing the store twice.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * The logo sheet is loaded once and kept. The PNG is decoded again on every call, and a
     * missing image just leaves the screen undrawn.
     */
    private void drawLogo(Graphics gIn) {
        if (logoSheet == null) {
            beginAssetGroup("/GL");
            logoSheet = loadSpriteSheet(0, 0);
            clearLoadQueue();
        }

        try {
            gIn.drawImage(Image.createImage("/Logo.png"), 0, 0, 0);
        } catch (Exception ex) {
        }
    }

    private static void drawSplash(Graphics gIn) {

        fillWhite(gIn);
        overlaySprite.draw(gIn, 0, 120, 200, 0, 0, 0);
    }

    private void drawHelpScreen(Graphics g) {
        fillWhite(g);
        font.setAlignment(0);
        // The wrapped lines are cached in messages, so whatever leaves this screen must null
        // messages or the next screen shows these lines.
        if (messages == null) messages = font.wrapText(strings[62], 240);
        drawCenteredLines(g, messages, 14, 3, font, false);
    }

    private void drawCreditsScreen(Graphics g) {
        fillWhite(g);
        font.setAlignment(0);
        if (messages == null) messages = font.wrapText(strings[61], 240);
        drawCenteredLines(g, messages, 14, 3, font, false);
    }

    private void drawEndScreen(Graphics g) {
        drawSoftKeys(g, 46, 46);
        if (backSprite2 != null) backSprite2.draw(g, 0, 0, 0, 0, 0, 0);
        font.setAlignment(3);
        // Blinks: the prompt shows on 4 of every 10 ticks (remainders 6 to 9).
        if (blinkTick % 10 > 5) font.drawText(g, strings[59], 120, 364, 3);
        font.setAlignment(0);
        stepEndScreen();
    }

    /**
     * Staged load like drawLoadingScreen: stages 0 to 8 run one per frame. updateScreenState
     * leaves mode 4 once pickCount reaches 9, so the progress text is drawn only while stages
     * remain.
     */
    private void drawMenuScreen2(Graphics g) {

        drawBackground(g);
        if (pickCount < 9) {
            if (frameLayer == null || frameSprite == null) {
                drawProgressBar(g, 12);
            } else {
                int alignment = font.alignment;
                font.setAlignment(3);
                font.drawText(g, strings[17], 120, 157, 3);
                font.setAlignment(alignment);
                frameSprite.setFrame(0, 0);
                frameSprite.moveTo(120, 200);
                frameSprite.draw(g);
            }
        }
        switch (pickCount++) {
            case 0:
                resetLevel();
                messages = null;
                break;
            case 3:
                menuSheet = null;
                break;
            case 4:
                beginAssetGroup("/MMG");
                menuSheet = loadSpriteSheet(0, 0);
                menuSheet.setBounds(0, 0, -1, -1);
                menuSheet.build();
                menuSheet.setAlignment(0);
                clearLoadQueue();
                messages = null;
                break;
            case 5:
                if (overlayImage == null) {
                    beginAssetGroup("/AUDIENCE");
                    overlayImage = loadSpriteSheet(0, 0);
                    overlayImage.setBounds(0, 0, -1, -1);
                    overlayImage.build();
                    // The audience sprite is only created together with its sheet. Stage 5 must
                    // therefore run before anything draws or updates audienceSprite.
                    audienceSprite = new Sprite(overlayImage);
                    clearLoadQueue();
                }
                audienceSprite.update();
                break;
            case 6:
                if (cursorSprites == null) {
                    beginAssetGroup("/W");
                    cursorSprites = loadSpriteSheet(0, 0);
                    animator = new Sprite(cursorSprites);
                    animator.moveTo(0, 80);
                    clearLoadQueue();
                    beginAssetGroup("/HB");
                    backgroundImage = loadSpriteSheet(0, 0);
                    backgroundImage.setBounds(0, 0, -1, -1);
                    backgroundImage.build();
                    clearLoadQueue();
                }
                break;
            case 7:
            case 8:
                helpOpen = true;
                break;
            default:
                break;
        }
        drawSoftKeys(g, 46, 46);
    }

    private void drawScreenState(Graphics g) {

        switch (lastGameMode) {
            case 1:
                drawBoard(g);
                break;
            case 2:
                drawGameOverScreen(g);
                break;
            case 4:
                drawMenuScreen2(g);
                break;
            case 8:
                drawSummary(g);
                break;
        }
        // The text panel is drawn only in these modes and only while messages holds wrapped text.
        if (lastGameMode == 2 || lastGameMode == 5 || lastGameMode == 6) {
            if (messages != null) {
                drawPanel(g, overlayX, overlayY, overlayW, overlayH);
            }
        }
    }

    private void updateScreenState() {

        switch (lastGameMode) {
            case 1:
                handleBoardInputTick();
                break;
            case 2:
                updateGameOver();
                break;
            case 4:
                if (pickCount >= 9) {
                    menuFrame = 0;
                    lastGameMode = 2;
                    setPhase(1);
                    playEffect(16);
                }
                break;
        }
        advanceAnimation();
    }

    private void drawGameOverScreen(Graphics g) {

        if (menuFrame == 0 || menuFrame == 1) {
            drawOverlayTop(g);
            fillPanel(g, 6, 150, 226, 50);
            font.setAlignment(3);
            font.drawText(g, strings[155] + " :  " + currentLevel, 120, 175, 3);
            if (menuFrame != 0) {
                // fadeAlpha is shifted into the alpha byte of an ARGB colour, giving a black fill
                // whose opacity rises with fadeAlpha.
                setFillColor(fadeAlpha << 24);
                fillPanel(g, 0, 0, 240, 400);
                return;
            }
            if (blinkTick % 10 > 5) {
                font.drawText(g, strings[59], 120, 380, 17);
                return;
            }
            return;
        }
        if (menuFrame == 6) {
            fillBlack(g);
            audienceSprite.draw(g);
            return;
        }
        drawPanelLowerTick(g);
        if (menuFrame != 7) {
            animator.moveTo(0, 80);
            animator.draw(g);
        }
        if (menuFrame == 2 || menuFrame == 7) {
            setFillColor(fadeAlpha << 24);
            fillPanel(g, 0, 0, 240, 400);
        } else if (menuFrame > 3) {
            drawSoftKeys(g, 44, 46);
        }
    }

    /**
     * Runs one tick of the post-level sequence. menuFrame 0 waits for a key, 1 fades to black, 2
     * fades back, 3 pauses, 4 and 5 page through text, 6 plays the audience animation, and 7 fades
     * out.
     */
    private void updateGameOver() {

        if (menuFrame == 0) {
            if (isFireHeld()) {
                // Holding fire injects this key mask, so the hasKeyMask check that follows treats
                // it as a press.
                pendingKeys = 49184;
            }
            if (hasKeyMask(-1, false)) {
                menuFrame = 1;
                fadeAlpha = 8;
            }
            frameTick = 0;
        } else if (menuFrame == 1) {
            // From 8, rising by 30 per tick, fadeAlpha passes 240 on the ninth tick (248). The
            // fade-out below falls below 0 after nine more ticks.
            fadeAlpha += 30;
            if (fadeAlpha > 240) {
                menuFrame = 2;
                animationId = 6;
                animator.update();
                animator.setFrame(animationId, 1);
            }
            frameTick = 0;
        } else if (menuFrame == 2) {
            fadeAlpha -= 30;
            if (fadeAlpha < 0) {
                menuFrame = 3;
                animationId = 6;
                animator.update();
                animator.setFrame(animationId, 1);
            }
            frameTick = 0;
        } else if (menuFrame == 3) {
            // Post-increment: the check passes on the seventh tick, when frameTick is 6.
            if (frameTick++ > 5) {
                advanceStage();
                frameTick = 0;
            }
        } else if (menuFrame == 6) {
            if (audienceSprite.isDone()) {
                menuFrame = 7;
                fadeAlpha = 8;
                frameTick = 0;
                setGameState(16);
                pickCount = 0;
            }
        } else if (menuFrame == 7) {
            fadeAlpha += 30;
            if (fadeAlpha > 240) ;
        } else {
            if (isFireHeld()) {
                pendingKeys = 16416;
            }
            if (hasKeyMask(32768, false)) {
                phase = 0;
                gameState2 = 19;
                pauseSound();
                playEffect(24);
                return;
            }
            if (!hasKeyMask(16416, false)) {
                return;
            }
            playEffect(11);
            // Text advances mode2 lines per key press. Once the next page would start past the
            // last line, the sequence moves to the next stage instead.
            if (progress + mode2 < messages.length) {
                animator.update();
                // Frame 4 is swapped for 3 when a text page advances; other animation ids are
                // replayed as they are.
                if (animationId == 4) animationId = 3;
                animator.setFrame(animationId, 1);
                progress += mode2;
            } else advanceStage();
            frameTick = 0;
        }
    }

    /**
     * Moves menuFrame forward by one and sets up the text or animation for the new stage. Stages 7
     * and beyond are left alone, so this has no effect once the final fade has begun.
     */
    private void advanceStage() {
        if (menuFrame < 7) {
            messages = null;
            if (menuFrame == 3) {
                animationId = 8;
                setupTextPage(-1, strings[454], 206, 2);
            } else if (menuFrame == 4) {
                animationId = 8;
                // Fills the *** token with the default config value for the current level.
                // currentLevel is used 1-based here, so it must be at least 1.
                setupTextPage(-1, replaceToken(strings[156], "***", formatNumber("" + defaultConfig[currentLevel - 1])), 206, 2);
            } else if (menuFrame == 5) {
                playEffect(16);
                audienceSprite.setFrame(1, 1);
            }
            ++menuFrame;
            animator.update();
            animator.setFrame(animationId, 1);
        }
    }

}
