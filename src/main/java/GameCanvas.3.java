import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Static fields hold the whole game state, so every screen method reads and writes the same key
 * masks, selection index and shop slots.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static long splashStartTime = 0L;
    public static boolean loadingComplete = false;
    public static String[] introTexts;
    public static int selectedIndex = 0;
    public static int screenParam = 0;
    public static int defaultLevel = 2;
    public static int pendingValue = 0;
    public static SpriteSheet font = null;
    public static int auxCounter = 0;
    private SpriteSheet splashSheet = null;
    private static SpriteSheet tickerFont = null;
    public static SpriteSheet titleSheet = null;
    public static SpriteSheet hudSheet = null;
    public static SpriteSheet itemSheet = null;
    public static SpriteSheet effectSheet = null;
    public static SpriteSheet panelSheet = null;
    public static SpriteSheet iconSheet = null;
    public static SpriteSheet numberSheet = null;
    public static SpriteSheet menuSheet = null;
    public static Animation confirmAnimation = null;
    public static SpriteSheet popupSheet = null;
    public static SpriteSheet extraSheet = null;
    public static long frameCounter = 0L;
    public static int gameState = 0;
    public static int previousState = -1;
    public static boolean menuEntered = false;
    public static int lastSelectedIndex = 1;
    public static boolean pendingSelect = false;
    public static boolean pointerSelect = false;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysDown;
    public static int keysReleased;
    public static Animation[] animations = new Animation[64];
    public static int animationCount = 0;
    private static SpriteSheet cursorSheet = null;
    /**
     * Maps a menu position to the action run in updateSubMenu; its length sets the wrap point for
     * up/down navigation.
     */
    private static int[] menuOrder = {0, 1, 2, 3};
    public static final int[] menuTextIds = {453, 450, 451, 452};
    public static int arrowBounce = 0;
    public static boolean bounceUp = false;
    public static int returnState = -1;
    /**
     * These ids equal their own positions, which lets the shop use slotItem values directly as
     * indexes into shopPrices, shopOwned and shopSpriteRefs.
     */
    public static final int[] shopItemIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    // pairs of (sprite sheet index, frame) per item; the last pair is the locked item
    public static final int[] shopSpriteRefs = {0, 2, 0, 3, 2, 1, 0, 4, 1, 0, 2, 0, 0, 1, 1, 2, 0, 5, 1, 1, 0, 0};
    public static final int[] shopPrices = {10000, 15000, 20000, 20000, 50000, 100000, 500000, 2000000, 5000000, 6000000};
    public static final int[] shopNameTextIds = {163, 165, 170, 169, 162, 164, 161, 166, 168, 167};
    /**
     * Eleven entries against ten items: index 10 is the description shown for a locked item.
     */
    public static final int[] shopDescTextIds = {441, 440, 449, 448, 446, 442, 444, 443, 447, 445, 439};
    /**
     * Per-item owned count; a value above 0 also unlocks an item the player can no longer afford.
     */
    public static byte[] shopOwned = new byte[shopNameTextIds.length];
    public static long recordScore = 0L;
    public static int scrollTicks = 0;
    public static int shopOffset = 0;
    public static int[] slotItem = new int[7];
    public static int[] slotPrice = new int[7];
    public static int[] slotNameText = new int[7];
    public static int[] slotTargetX = new int[7];
    public static int[] slotTargetY = new int[7];
    public static int[] slotX = new int[7];
    public static int[] slotY = new int[7];
    public static int[] slotStepX = new int[7];
    public static int[] slotStepY = new int[7];
    public static SpriteSheet[] shopSprites = null;
    public static int centerSlot = 3;
    public static int tickerX = 0;
    public static int tickerSpeed = 2;
    public static int popupType = 0;
    public static long money;
    public static int pendingMoney;
    public static boolean savePending;
    public static SpriteSheet loadingSheet;
    public static SpriteSheet shopBackground;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public int animationFrame = 0;
    public static int pointerDownX;
    public static int pointerDownY;
    public static String[] texts;
    public static int pointerUpX;
    public static int pointerUpY;
    public static int pointerMoveX;
    public static int dragStartY;
    public static int pointerMoveY;
    public static boolean pointerDragging;
    public static int listX;
    public static int listWidth;
    public static int itemHeight;
    public static int scrollBarX;
    public static int scrollBarY;
    public static int scrollBarHeight;
    public static int scrollBarPos;
    public static int listY;
    public static int itemSpacing;
    public static int[] upArrowRect;
    public static int[] downArrowRect;
    public static int shopArrowY;
    public static boolean buttonPressed;
    public static int pressedButtonId;
    public static boolean confirmAnimating;

    /**
     * Runs one game tick: screen logic for the current state, then pointer auto-confirm, a pending
     * save and the effect updates.
     */
    private void updateFrame() {
        // A pointer selection queued on the previous frame arrives here as a press of the 16384
        // (fire) bit.
        if (pendingSelect) {
            keysPressed = 16384;
            pendingSelect = false;
        }
        switch (gameState) {
            case 2:
                // The post-increment makes the test pass when the counter was 36, so this screen
                // lasts 37 ticks; state 3 below lasts 32.
                if (frameCounter++ > 35L) {
                    frameCounter = 0L;
                    introTexts = null;
                    setState(4);
                }
                break;
            case 3:
                if (frameCounter++ > 30L) {
                    frameCounter = 0L;
                    loadingSheet = null;
                    introTexts = null;
                    font.setStyle(3);
                    setState(2);
                }
                break;
            case 4:
                if (frameCounter++ > 35L) {
                    frameCounter = 0L;
                    font.setStyle(0);
                    loadingComplete = true;
                    setState(6);
                }
                break;
            case 5:
                showConfirm(5, 27);
                break;
            case 6:
                // Setting every bit makes the any-key test below accept a screen tap.
                if (isScreenTapped()) {
                    keysPressed = -1;
                }
                if (isKeyActive(-1, false)) {
                    splashSheet = null;
                    setState(7);
                    selectedIndex = 0;
                }
                break;
            case 7:
                if (previousState != gameState) {
                    menuEntered = true;
                }
                updateMainMenu();
                break;
            case 8:
                updateState8();
                break;
            case 9:
                updateState9();
                break;
            case 11:
                updateState11();
                break;
            case 12:
                updateState12();
                break;
            case 15:
                updateState15();
                break;
            case 17:
                updateState17();
                break;
            case 19:
                updateState19();
                break;
            case 21:
                updateState21();
                break;
            case 22:
                updateState22();
                break;
            case 23:
                updateState23();
                break;
            case 24:
                updateState24();
                break;
            case 27:
                updateState27();
                break;
            case 28:
                updateSubMenu();
                break;
            case 29:
                updateShop();
                break;
            case 31:
                updateState31();
                break;
            case 32:
                updateState32();
                break;
            default:
                break;
        }
        // After a state change the current index counts as unchanged, so a new screen is not
        // auto-confirmed.
        if (previousState != gameState) {
            lastSelectedIndex = selectedIndex;
        }
        // a selection changed by the pointer is confirmed on the next frame unless a navigation key moved it
        if (previousState == gameState && lastSelectedIndex != selectedIndex && pointerSelect && popupType != 4 && popupType != 10 && gameState != 22) {
            // 1024/2048/4096/8192 are the direction bits and 1028, 2304, 4112, 8256 combine them
            // with the digit bits for 2, 8, 4 and 6; a move made by one of these is never
            // auto-confirmed.
            if (keysPressed != 1024 && keysPressed != 2048 && keysPressed != 4096 && keysPressed != 8192 && keysPressed != 1028 && keysPressed != 2304 && keysPressed != 4112 && keysPressed != 8256) {
                pendingSelect = true;
            }
            lastSelectedIndex = selectedIndex;
            pointerSelect = false;
        }
        previousState = gameState;
        updateCommon();
        // The flag is cleared on failure as well, so a failing save is not retried on every frame.
        if (savePending) {
            try {
                saveRecords();
                savePending = false;
            } catch (Exception e1) {
                savePending = false;
                e1.toString();
            }
        }
        updateStaticEffects();
        updateEffects();
    }

    public final void keyPressed(int keyCode) {
        keysDown |= keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {}

    /**
     * A key still latched as held is dropped from keysDown; only keys not held are added to
     * keysReleased.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((keysHeld & mask) != 0) {
            keysDown &= ~mask;
            return;
        }
        keysReleased |= mask;
    }

    // maps a key code to its bit in the key masks
    private static int keyToMask(int keyCode) {
        // Negative codes are folded onto the positive labels, so -5 and 5 both give 16384.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case -7:
            case 7:
                return 65536;
            case -6:
            case 6:
                return 32768;
            case -5:
            case 5:
                return 16384;
            case -4:
            case 4:
                return 8192;
            case -3:
            case 3:
                return 4096;
            case -2:
            case 2:
                return 2048;
            case -1:
            case 1:
                return 1024;
            // Digits 48-57 take bits 1 to 512, 42 and 35 the two highest bits; an unknown code
            // gives 0 and sets nothing.
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    // held == true tests keys held down, otherwise keys newly pressed this frame
    private static boolean isKeyActive(int mask, boolean held) {
        if (held) {
            if ((mask & keysHeld) != 0) {
                return true;
            }
            return false;
        }
        if ((mask & keysPressed) != 0) {
            return true;
        }
        return false;
    }

    private static void clearKeys(int mask) {
        keysHeld &= ~mask;
        keysPressed &= ~mask;
        keysDown &= ~mask;
    }

    private static void clearAllKeys() {
        clearKeys(-1);
    }

    /**
     * keysPressed gets only the bits that went down since the last latch, e.g. held 4 and down 6
     * give pressed 2.
     */
    private static void latchKeys() {
        keysPressed = ~keysHeld & keysDown;
        keysHeld = keysDown;
    }

    /**
     * Leaves state 0 for state 1 once 3000 ms have passed since splashStartTime; state 9 is never
     * changed here.
     */
    private static void checkSplashTimeout() {
        if (gameState == 9) {
            return;
        }
        if (gameState == 0 && System.currentTimeMillis() - splashStartTime > 3000L) {
            setState(1);
        }
    }

    /**
     * Only an animation with frames and slot <= 0 is placed, in the first free of the 64 slots;
     * with all slots full it is silently not added.
     */
    public static void addAnimation(Animation animation) {
        if (animation.frames != null && animation.slot <= 0) {
            for (int i1 = 0; i1 < 64; i1++) {
                if (animations[i1] == null) {
                    animations[i1] = animation;
                    animation.slot = i1;
                    animationCount++;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Out-of-range slots are ignored. The shift below keeps the table packed from slot 0, which
     * updateAnimations relies on.
     */
    public static void removeAnimation(int slot) {
        if (slot >= 0 && slot < 64) {
            if (animations != null) {
                animations[slot] = null;
                animationCount--;
            }
            // close the gap by moving the following animations down one slot
            for (int i2 = slot + 1; i2 < 64 && animations[i2] != null; i2++) {
                animations[i2 - 1] = animations[i2];
                animations[i2 - 1].slot = i2 - 1;
                animations[i2] = null;
            }
            return;
        }
    }

    /**
     * Visits only the first animationCount slots, so the table must stay packed.
     */
    private static void updateAnimations() {
        for (int i1 = 0; i1 < animationCount; i1++) {
            if (animations[i1] != null) {
                animations[i1].update();
            }
        }
    }

    private static void drawSubMenu(Graphics graphics) {
        int arrowHeight = menuSheet.getFrameHeight(menuSheet.getFrameId(11, 0));
        int itemFrameHeight = menuSheet.getFrameHeight(menuSheet.getFrameId(4, 0));
        int itemFrameWidth = menuSheet.getFrameWidth(menuSheet.getFrameId(4, 0));
        // The pressed frame is drawn for one paint only, because the flag is cleared right after.
        if (buttonPressed && pressedButtonId == 39) {
            menuSheet.drawFrame(graphics, 39, 1, 115, 120 - arrowHeight - 10 + arrowBounce, 0, 0, 0);
            buttonPressed = false;
        } else {
            menuSheet.drawFrame(graphics, 39, 0, 115, 120 - arrowHeight - 10 + arrowBounce, 0, 0, 0);
        }
        if (buttonPressed && pressedButtonId == 40) {
            menuSheet.drawFrame(graphics, 40, 1, 120, 120 + (itemFrameHeight + 10) * menuTextIds.length + 0 - arrowBounce, 0, 0, 0);
            buttonPressed = false;
        } else {
            menuSheet.drawFrame(graphics, 40, 0, 120, 120 + (itemFrameHeight + 10) * menuTextIds.length + 0 - arrowBounce, 0, 0, 0);
        }
        // The offset swings between -1 and 6, moving the arrows by one pixel per paint.
        if (arrowBounce < 0) {
            bounceUp = true;
        } else if (arrowBounce > 5) {
            bounceUp = false;
        }
        if (bounceUp) {
            arrowBounce++;
        } else {
            arrowBounce--;
        }
        for (int i1 = 0; i1 < menuTextIds.length; i1++) {
            // Items start at y 120 and are one frame height plus 10 pixels apart.
            int itemY = 120 + (itemFrameHeight + 10) * i1;
            if (i1 == selectedIndex) {
                drawHighlight(graphics, itemY, itemFrameWidth, itemFrameHeight);
                if (buttonPressed && !pointerDragging) {
                    menuSheet.drawFrame(graphics, 3, 0, 120, itemY, 0, 0, 0);
                } else {
                    menuSheet.drawFrame(graphics, 4, 0, 120, itemY, 0, 0, 0);
                }
                if (confirmAnimating) {
                    confirmAnimation.setAnimation(42, 1);
                    confirmAnimation.setPosition(120, itemY);
                    confirmAnimation.paint(graphics);
                }
            } else {
                menuSheet.drawFrame(graphics, 3, 0, 120, itemY, 0, 0, 0);
            }
            applyItemStyle(i1, selectedIndex);
            font.drawString(graphics, texts[menuTextIds[i1]], 120, itemY + (itemFrameHeight >> 1), 3);
            resetItemStyle();
        }
    }

    private void paintSubMenu(Graphics graphics) {
        drawBackground(graphics);
        drawHeader(graphics);
        drawSubMenu(graphics);
        String s1;
        // Zero is drawn directly; any other amount goes through formatMoney with the same suffix.
        if (money == 0L && pendingMoney == 0) {
            s1 = "0}";
        } else {
            String s2 = new StringBuffer().append("").append(money).toString();
            s1 = new StringBuffer().append(formatMoney(s2)).append("}").toString();
        }
        font.setStyle(3);
        font.drawString(graphics, texts[336], 120, 320 - font.getHeight(0) - 2, 3);
        font.drawString(graphics, s1, 120, 320, 3);
        font.setStyle(0);
        drawSoftKeys(graphics, 46, 41);
    }

    private void updateSubMenu() {
        if (!confirmAnimating) {
            if (pointerDragging) {
                // The hit area covers four items and the three gaps between them. The row is (y -
                // listY) / (spacing + height), e.g. listY 100, height 30, spacing 10, y 175 gives
                // row 1; a gap counts as the item above it.
                if (draggedInArea(listX, listY, listWidth, 4 * itemHeight + 3 * itemSpacing)) {
                    selectedIndex = (pointerMoveY - listY) / (itemSpacing + itemHeight);
                }
            } else if (releasedInRect(upArrowRect)) {
                keysPressed = 1028;
            } else if (releasedInRect(downArrowRect)) {
                keysPressed = 2304;
            } else if (releasedInArea(listX, listY, listWidth, 4 * itemHeight + 3 * itemSpacing)) {
                // Releasing on the item already selected confirms it; releasing on another item
                // only selects it.
                if ((pointerUpY - listY) / (itemSpacing + itemHeight) == selectedIndex) {
                    keysPressed = 16384;
                } else {
                    selectedIndex = (pointerUpY - listY) / (itemSpacing + itemHeight);
                }
            }
            if (pressedInRect(upArrowRect)) {
                pressedButtonId = 39;
                buttonPressed = true;
                return;
            }
            if (pressedInRect(downArrowRect)) {
                pressedButtonId = 40;
                buttonPressed = true;
                return;
            }
            if (pressedInArea(listX, listY, listWidth, 4 * itemHeight + 3 * itemSpacing) && (pointerMoveY - listY) / (itemSpacing + itemHeight) == selectedIndex) {
                buttonPressed = true;
            }
        }
        // Up also accepts the 4112 (left) mask and down the 8256 (right) mask. Both wrap around
        // menuOrder and do nothing while the confirm animation runs.
        if (!isKeyActive(1028, false) && !isKeyActive(4112, false) || confirmAnimating) {
            if ((isKeyActive(2304, false) || isKeyActive(8256, false)) && !confirmAnimating) {
                selectedIndex++;
                if (selectedIndex >= menuOrder.length) {
                    selectedIndex = 0;
                }
                playSound(23);
            }
        } else {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuOrder.length - 1;
            }
            playSound(23);
        }
        // A confirm starts the animation; the action runs only after the animation finishes,
        // below.
        if (isKeyActive(49184, false) && !confirmAnimating) {
            confirmAnimating = true;
            playSound(24);
        } else if (isKeyActive(65536, false) && !confirmAnimating) {
            setState(7);
            resetMenu(0);
        }
        if (confirmAnimation.isFinished() && confirmAnimating) {
            confirmAnimating = false;
            confirmAnimation.reset();
            switch (menuOrder[selectedIndex]) {
                case 0:
                    activateFirstEntry();
                    return;
                case 1:
                    prepareState31();
                    setState(31);
                    break;
                case 2:
                    returnState = 28;
                    setState(11);
                    return;
                case 3:
                    tickerX = 240;
                    initShop();
                    setState(29);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Resets scrolling and places each slot at its target so nothing slides on entry.
     */
    private void initShop() {
        int itemWidth = 0;
        shopOffset = 0;
        centerSlot = 3;
        scrollTicks = 0;
        if (shopSprites != null) {
            itemWidth = shopSprites[0].getWidth(0);
        }
        fillShopSlots();
        int slotLeft = 0;
        int slotTop = 0;
        // slots 0-2 stack on the left, slot 3 is centred, slots 4-6 stack on the right
        for (int slot = 0; slot < 7; slot++) {
            if (slot < 3) {
                slotLeft = 1 + slot * 3 + 0;
            } else if (slot == 3) {
                // Shift binds looser than minus, so this is (240 - itemWidth) / 2, e.g. width 60
                // gives x 90.
                slotLeft = 240 - itemWidth >> 1;
            } else if (slot > 3) {
                // Slots 4, 5 and 6 sit at 233, 236 and 239 minus the item width, mirroring x 1, 4
                // and 7 on the left.
                slotLeft = 239 - 3 * (6 - slot) - itemWidth - 0;
            }
            // Y runs 105, 120, 135, 150 up to the centre, then back down to 135, 120, 105 on the
            // right.
            if (slot <= 3) {
                slotTop = 105 + slot * 15;
            }
            if (slot > 3) {
                slotTop -= 15;
            }
            slotTargetX[slot] = slotLeft;
            slotX[slot] = slotLeft;
            slotTargetY[slot] = slotTop;
            slotY[slot] = slotTop;
        }
    }

    /**
     * Wraps shopOffset into 0..9. Slot i then shows item (shopOffset + i) mod 10, e.g. offset 8
     * fills items 8, 9, 0, 1, 2, 3, 4.
     */
    private static void fillShopSlots() {
        if (shopOffset < 0) {
            shopOffset = shopItemIds.length - 1;
        }
        if (shopOffset >= shopItemIds.length) {
            shopOffset = 0;
        }
        int item = shopOffset;
        for (int slot = 0; slot < 7; slot++) {
            if (item >= shopItemIds.length) {
                item = 0;
            }
            slotItem[slot] = shopItemIds[item];
            slotPrice[slot] = shopPrices[item];
            slotNameText[slot] = shopNameTextIds[item];
            item++;
        }
    }

    private void updateShop() {
        // Releasing on the left arrow sends 8256 and on the right arrow 4112. The taller, wider
        // strips above the arrows, tested afterwards, send the opposite masks.
        if (releasedInArea(0, shopArrowY, downArrowRect[2], downArrowRect[3])) {
            keysPressed = 8256;
        } else if (releasedInArea(240 - downArrowRect[2] - 0, shopArrowY, downArrowRect[2], downArrowRect[3])) {
            keysPressed = 4112;
        } else if (releasedInArea(0, shopArrowY - 110, downArrowRect[2] + 20, downArrowRect[3] + 110)) {
            keysPressed = 4112;
        } else if (releasedInArea(240 - downArrowRect[2] - 20 - 0, shopArrowY - 110, downArrowRect[2] + 20, downArrowRect[3] + 110)) {
            keysPressed = 8256;
        }
        if (pressedInArea(0, shopArrowY, downArrowRect[2], downArrowRect[3])) {
            pressedButtonId = 37;
            buttonPressed = true;
            return;
        }
        if (pressedInArea(240 - downArrowRect[2] - 0, shopArrowY, downArrowRect[2], downArrowRect[3])) {
            pressedButtonId = 38;
            buttonPressed = true;
            return;
        }
        if (isKeyActive(4112, false)) {
            // A new scroll starts only after the previous slide has finished, but the sound plays
            // on every press.
            if (scrollTicks == 0) {
                scrollTicks = 4;
                // centerSlot follows the item that was in the centre, so it is still drawn last
                // and opaque while it slides one slot away.
                centerSlot++;
                if (centerSlot >= 7) {
                    centerSlot = 3;
                }
                shopOffset--;
                fillShopSlots();
                shiftShopSlots(false);
            }
            playSound(23);
        } else if (isKeyActive(8256, false)) {
            if (scrollTicks == 0) {
                scrollTicks = 4;
                centerSlot--;
                if (centerSlot < 0) {
                    centerSlot = 3;
                }
                shopOffset++;
                fillShopSlots();
                shiftShopSlots(true);
            }
            playSound(23);
        } else if (isKeyActive(49184, false)) {
            // Buying uses the price in slot 3, which holds the centre item once scrolling has
            // stopped.
            if (scrollTicks == 0 && money >= slotPrice[3]) {
                showConfirm(gameState, 172);
                playSound(24);
            }
        } else if (isKeyActive(65536, false)) {
            setState(28);
            prepareScreen(8, -1);
            playSound(25);
        }
        animateShopSlots();
        // Ticks run 4, 3, 2, 1, 0 and then stay at 0.
        scrollTicks--;
        if (scrollTicks <= 0) {
            scrollTicks = 0;
        }
    }

    // moves the slots towards their targets over four frames
    private static void animateShopSlots() {
        if (slotX[3] == slotTargetX[3]) {
            return;
        }
        // The step is set on tick 4 and applied on ticks 3 to 1; tick 0 snaps to the target, which
        // covers the last quarter and any loss from integer division. For example, a 15-pixel move
        // takes 3 steps of 3 and then a snap of 6.
        if (scrollTicks == 4) {
            for (int slot = 0; slot < 7; slot++) {
                slotStepX[slot] = (slotTargetX[slot] - slotX[slot]) / 4;
                slotStepY[slot] = (slotTargetY[slot] - slotY[slot]) / 4;
            }
        } else {
            // The snap also returns the centre index to 3 for the next scroll.
            if (scrollTicks == 0) {
                for (int slot = 0; slot < 7; slot++) {
                    slotX[slot] = slotTargetX[slot];
                    slotY[slot] = slotTargetY[slot];
                }
                centerSlot = 3;
                return;
            }
            for (int slot = 0; slot < 7; slot++) {
                slotX[slot] += slotStepX[slot];
                slotY[slot] += slotStepY[slot];
            }
        }
    }

    /**
     * After the items are refilled, each slot takes its neighbour's current position, so the items
     * appear to start where they were and slide to the fixed targets. The ticker restarts for the
     * new item.
     */
    private static void shiftShopSlots(boolean towardsStart) {
        tickerX = 240;
        if (towardsStart) {
            for (int slot = 0; slot < 7; slot++) {
                if (slot != 6) {
                    slotX[slot] = slotX[slot + 1];
                    slotY[slot] = slotY[slot + 1];
                }
            }
        } else {
            for (int slot = 6; slot >= 0; slot--) {
                if (slot != 0) {
                    slotX[slot] = slotX[slot - 1];
                    slotY[slot] = slotY[slot - 1];
                }
            }
        }
    }

    private static void paintShop(Graphics graphics) {
        drawShopBackground(graphics);
        shopBackground.drawSprite(graphics, 3, 120, 0, 0, 0, 0);
        font.setStyle(3);
        String moneyLabel = new StringBuffer().append(texts[312]).append(" : ").toString();
        font.drawString(graphics, moneyLabel, 20, 40, 20);
        font.setStyle(0);
        String moneyText = formatNumber(new StringBuffer().append("").append(money).toString());
        font.setStyle(3);
        font.drawString(graphics, moneyText, 220, 40, 24);
        font.setStyle(0);
        font.setStyle(3);
        String recordLabel = new StringBuffer().append(texts[313]).append(" : ").toString();
        font.drawString(graphics, recordLabel, 20, 60, 20);
        font.setStyle(0);
        String recordText = formatNumber(new StringBuffer().append("").append(recordScore).toString());
        font.setStyle(3);
        font.drawString(graphics, recordText, 220, 60, 24);
        font.setStyle(0);
        // slots left of the centre fade in towards it
        for (int slot = 0; slot < centerSlot; slot++) {
            int sheetIndex;
            int frame;
            // An item the player cannot afford and does not own is drawn with the last sprite
            // pair, which is the locked picture.
            if (money < shopPrices[slotItem[slot]] && shopOwned[slotItem[slot]] <= 0) {
                sheetIndex = shopSpriteRefs[20];
                frame = shopSpriteRefs[21];
            } else {
                sheetIndex = shopSpriteRefs[(slotItem[slot] << 1) + 0];
                frame = shopSpriteRefs[(slotItem[slot] << 1) + 1];
            }
            SpriteSheet sheet = shopSprites[sheetIndex];
            sheet.beginBlend();
            // Slots 0, 1 and 2 get 20%, 40% and 60% opacity (alpha 51, 102, 153).
            sheet.setAlpha((20 + 20 * slot) * 255 / 100);
            sheet.drawFrame(graphics, frame, 0, slotX[slot], slotY[slot], 0, 0, 0);
            sheet.endBlend();
        }
        // slots right of the centre fade out away from it
        for (int slot = 6; slot > centerSlot; slot--) {
            int sheetIndex;
            int frame;
            if (money < shopPrices[slotItem[slot]] && shopOwned[slotItem[slot]] <= 0) {
                sheetIndex = shopSpriteRefs[20];
                frame = shopSpriteRefs[21];
            } else {
                sheetIndex = shopSpriteRefs[(slotItem[slot] << 1) + 0];
                frame = shopSpriteRefs[(slotItem[slot] << 1) + 1];
            }
            SpriteSheet sheet = shopSprites[sheetIndex];
            sheet.beginBlend();
            // With the centre at 3, slots 4, 5 and 6 get 80%, 60% and 40% (alpha 204, 153, 102).
            sheet.setAlpha((80 - (slot - centerSlot) * 20) * 255 / 100);
            sheet.drawFrame(graphics, frame, 0, slotX[slot], slotY[slot], 0, 0, 0);
            sheet.endBlend();
        }
        int sheetIndex;
        int frame;
        if (money < shopPrices[slotItem[centerSlot]] && shopOwned[slotItem[centerSlot]] <= 0) {
            sheetIndex = shopSpriteRefs[20];
            frame = shopSpriteRefs[21];
        } else {
            sheetIndex = shopSpriteRefs[(slotItem[centerSlot] << 1) + 0];
            frame = shopSpriteRefs[(slotItem[centerSlot] << 1) + 1];
        }
        SpriteSheet sheet = shopSprites[sheetIndex];
        sheet.drawFrame(graphics, frame, 0, slotX[centerSlot], slotY[centerSlot], 0, 0, 0);
        font.setStyle(3);
        font.drawString(graphics, formatNumber(new StringBuffer().append("").append(slotPrice[centerSlot]).toString()), 120, 281, 3);
        // (shopOffset + 3) mod 10 is the centre item while the shop is idle.
        if (shopOwned[(shopOffset + 3) % shopItemIds.length] > 0) {
            font.drawString(graphics, new StringBuffer().append("X").append(shopOwned[(shopOffset + 3) % shopItemIds.length]).toString(), 190, 281, 3);
        }
        font.setStyle(0);
        int nameWidth = menuSheet.getFrameWidth(menuSheet.getFrameId(13, 0));
        int nameHeight = menuSheet.getFrameHeight(menuSheet.getFrameId(13, 0));
        drawHighlight(graphics, 333, nameWidth, nameHeight);
        menuSheet.drawFrame(graphics, 13, 0, 120, 333, 0, 0, 0);
        font.drawString(graphics, texts[slotNameText[centerSlot]], 120, 333 + (nameHeight >> 1), 3);
        int arrowWidth = menuSheet.getFrameWidth(menuSheet.getFrameId(10, 0));
        if (buttonPressed && pressedButtonId == 37) {
            menuSheet.drawFrame(graphics, 37, 1, 5, 260, 0, 0, 0);
            buttonPressed = false;
        } else {
            menuSheet.drawFrame(graphics, 9, 0, 5, 260, 0, 0, 0);
        }
        if (buttonPressed && pressedButtonId == 38) {
            menuSheet.drawFrame(graphics, 38, 1, 230 - arrowWidth, 260, 0, 0, 0);
            buttonPressed = false;
        } else {
            menuSheet.drawFrame(graphics, 10, 0, 230 - arrowWidth, 260, 0, 0, 0);
        }
        tickerFont.setStyle(1);
        String description;
        // Uses the same lock rule as the sprites, so a locked item shows the shared description at
        // index 10.
        if (money < shopPrices[slotItem[centerSlot]] && shopOwned[slotItem[centerSlot]] <= 0) {
            description = texts[shopDescTextIds[10]];
        } else {
            description = texts[shopDescTextIds[(shopOffset + 3) % shopItemIds.length]];
        }
        // scrolls the description from right to left and wraps around
        int descriptionWidth = tickerFont.stringWidth(description);
        tickerX -= tickerSpeed;
        // Restarts at the right edge once the text has fully left the screen, e.g. a 300-pixel
        // string at speed 2 takes 270 frames per pass.
        if (tickerX < -descriptionWidth) {
            tickerX = 240;
        }
        tickerFont.drawString(graphics, description, tickerX, 320, 6);
        tickerFont.setStyle(0);
        font.setStyle(3);
        // The buy label appears under exactly the condition that updateShop checks before it opens
        // the purchase confirmation.
        if (scrollTicks == 0 && money >= slotPrice[3]) {
            drawSoftKeys(graphics, 171, 41);
        } else {
            drawSoftKeys(graphics, 46, 41);
        }
        font.setStyle(0);
    }
}
