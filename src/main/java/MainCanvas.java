import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Menu screen canvas. Most of its state lives in static fields shared across screens, and drawing
 * and input handling both read and change them.
 */
public final class MainCanvas extends Canvas implements Runnable {
    private static boolean fresh = true;
    public static boolean paused = false;
    public static String[] textLines;
    public static int frameCounter = 0;
    public static int menuIndex = 0;
    public static int frameCounter2 = 0;
    public static int mode2 = 2;
    public static int phase2 = 0;
    public static SpriteSheet textRenderer = null;
    /**
     * This is read once, when the class is first loaded, from the MIDlet's application properties.
     */
    public static final String appVersion = ((MIDlet) GloftAPL2.instance).getAppProperty("MIDlet-Version");
    public static int counter = 0;
    private static boolean compactLayout = false;
    public static Sprite animator = null;
    public static SpriteSheet iconSprite = null;
    public static SpriteSheet auditionLayer = null;
    public static SpriteSheet buttonImage = null;
    public static Sprite leftArrow = null;
    public static Sprite rightArrow = null;
    public static Sprite cursor = null;
    private static final int[] columnWidths = {6, 5, 4, 3, 1, 1, 1, 1, 1};
    public static boolean scrollReset = false;
    public static int pendingKeys;
    private static SpriteSheet bottomBar = null;
    public static int subState = 0;
    public static int animOffset = 0;
    public static final boolean[] featureFlags;
    public static boolean redrawNeeded;
    public static Sprite cardAnimation;
    public static SpriteSheet buttonSheet;
    public static SpriteSheet aboutBanner;
    public int lastMenuItem = 0;
    public static final int[] defaultMenuOrder;
    public static int arrowOffset;
    public static boolean arrowDirection;
    public static boolean soundToggle;
    public int[] activeMenu;
    public static int pageStart;
    public static int cursorRow;
    public static int textScrollX;
    public static int textScrollDirection;
    /**
     * -200 places the about text at 200 - (-200) = 400, just below the screen, so it scrolls in
     * from the bottom.
     */
    private int aboutScrollY = -200;
    public static boolean inputBlocked;
    public static String playerName;
    public static int bonusLevel2;
    public static int cycleIndex;
    public static int nameCursor;
    public static int comboCount;
    public static int emptyTextWidth;
    public static int lastKeyCode;
    private static boolean hasSave;
    private static int[] activeConfig;
    public static final int screenRows;
    private static int lastGameMode;
    public static int menuFrame;
    public static int completedRows;
    public static int gridRow;
    public static int gridCol;
    public static int currentLevel;
    public static boolean inGame;
    public static boolean dragging;
    public int filledCount = 0;
    public static boolean extraLivesOn;
    public static String[] labels;
    public static int pointerY;
    public static int pointerStartY;
    public static int dragX;
    public static int dragY;
    public static boolean dragging2;
    public static int itemPadding;
    public static int[] upKeys;
    public static int[] downKeys;
    public static int[] selectKeys;
    public static int buttonGap;
    public static int buttonAreaX;
    public static int buttonAreaY;
    public static int buttonAreaWidth;
    public static int buttonHeight;
    public static int hoverIndex;
    public static boolean actionPending;
    public static int pendingAction;
    public static boolean actionPending2;
    public static boolean scrollEnabled;

    private static void drawHeaderBar(Graphics graphics) {
        if (buttonSheet != null) {
            buttonSheet.drawFrame(graphics, 0, 0, 120, 6, 0, 0, 0);
        }
    }

    // Highlight band across the screen with a bouncing arrow on each side of the item
    private static void drawOptionPicker(Graphics graphics, int y, int width, int height) {
        graphics.setColor(0xFFFFFF);
        // The white band is 1 px taller on each side than the black one, which leaves a thin white
        // frame around the highlight.
        graphics.fillRect(0, y - 1 - 1, 240, height + 2 + 2);
        graphics.setColor(0);
        graphics.fillRect(0, y - 1, 240, height + 2);
        leftArrow.setFrame(0, 0);
        // The shift binds looser than the subtraction, so this is (240 - width) / 2 - 15. For
        // example, width 100 puts the left arrow at 55 and the right arrow at (340 >> 1) + 15 =
        // 185, each 15 px outside the item.
        leftArrow.setPosition((240 - width >> 1) - 15, y + (height >> 1));
        leftArrow.paint(graphics);
        rightArrow.setFrame(1, 0);
        rightArrow.setPosition((240 + width >> 1) + 15, y + (height >> 1));
        rightArrow.paint(graphics);
    }

    private static void drawScrollingBanner(Graphics graphics, int y, int height) {
        setPhase(Integer.MAX_VALUE);
        drawBox(graphics, 0, y - 2, 240, height + 4);
        graphics.setColor(0);
        graphics.fillRect(0, y - 1, 240, height + 2);
        int iconHeight = buttonImage.getHeight(buttonImage.getFrame(9, 0));
        // The pressed frame is shown for one frame only: the flag is cleared as soon as it is
        // drawn.
        if (actionPending && pendingAction == 37) {
            buttonImage.drawFrame(graphics, 37, 1, arrowOffset, y + (height >> 1), 0, 0, 0);
            actionPending = false;
        } else {
            buttonImage.drawFrame(graphics, 37, 0, arrowOffset, y + (height >> 1), 0, 0, 0);
        }

        if (actionPending && pendingAction == 38) {
            buttonImage.drawFrame(graphics, 38, 1, 240 - iconHeight - arrowOffset + 8, y + (height >> 1), 0, 0, 0);
            actionPending = false;
        } else {
            buttonImage.drawFrame(graphics, 38, 0, 240 - iconHeight - arrowOffset + 8, y + (height >> 1), 0, 0, 0);
        }

        // Arrows bounce between offsets 0 and 10
        if (arrowOffset < 0) {
            arrowDirection = true;
        } else if (arrowOffset > 10) {
            arrowDirection = false;
        }

        if (arrowDirection) {
            arrowOffset += 2;
            return;
        }
        arrowOffset -= 2;
    }

    private static void drawBlankBanner(Graphics graphics, int y, int height) {
        setPhase(Integer.MAX_VALUE);
        drawBox(graphics, 0, y - 2, 240, height + 4);
        graphics.setColor(0);
        graphics.fillRect(0, y - 1, 240, height + 2);
    }

    private void drawMainMenu(Graphics graphics) {
        activeMenu = defaultMenuOrder;
        int left = 0;
        int top = 0;
        int scrollTextWidth = 0;
        if (redrawNeeded) {
            redrawNeeded = false;
            soundToggle = false;
        }

        drawPanelAlt(graphics);
        drawHeaderBar(graphics);

        if (menuIndex == 0) {
            drawOptionPicker(graphics, 106, buttonImage.getWidth(buttonImage.getFrame(2, 0)), buttonImage.getHeight(buttonImage.getFrame(2, 0)));
            // A pending tap on the selected item shows the same frame as the unselected header, so
            // the press reads as a release.
            if (actionPending && !dragging2) {
                buttonImage.drawFrame(graphics, 16, 0, 120, 106, 0, 0, 0);
            } else {
                buttonImage.drawFrame(graphics, 2, 0, 120, 106, 0, 0, 0);
            }

            if (actionPending2) {
                cursor.setFrame(41, 1);
                cursor.setPosition(120, 106);
                cursor.paint(graphics);
            }
        } else {
            buttonImage.drawFrame(graphics, 16, 0, 120, 106, 0, 0, 0);
        }

        // Pressed frames 35 and 36 appear only for the key that set pendingAction, and the flag is
        // cleared after one frame.
        if (actionPending && pendingAction == 35) {
            buttonImage.drawFrame(graphics, 35, 1, 120, 158, 0, 0, 0);
            actionPending = false;
        } else {
            buttonImage.drawFrame(graphics, 5, 0, 120, 158, 0, 0, 0);
        }

        if (actionPending && pendingAction == 36) {
            buttonImage.drawFrame(graphics, 36, 1, 120, 328, 0, 0, 0);
            actionPending = false;
        } else {
            buttonImage.drawFrame(graphics, 6, 0, 120, 328, 0, 0, 0);
        }

        int completion = completionPercent();
        setButtonState(0, menuIndex);
        if (completion > 0) {
            // '|' splits the label and the completion percentage into two lines. The y is pushed
            // down half a line so the pair stays centred on the button.
            textRenderer.drawText(graphics, labels[activeMenu[0]] + "|" + labels[0x0000021B] + " " + completion + "%",
                    120, 106 + (textRenderer.getHeight(0) >> 1) + (buttonImage.getHeight(buttonImage.getFrame(2, 0)) >> 1), 3);
        } else {
            textRenderer.drawString(graphics, labels[activeMenu[0]], 120, 106 + (buttonImage.getHeight(buttonImage.getFrame(2, 0)) >> 1), 3);
        }

        flushTextRow();
        int row = 0;
        int itemHeight = buttonImage.getHeight(buttonImage.getFrame(4, 0));
        int itemWidth = buttonImage.getWidth(buttonImage.getFrame(4, 0));

        // Up to four entries of the current page
        for (int item = pageStart; item < activeMenu.length && row < 4; ++item) {
            String text;
            if (activeMenu[item] != 4) {
                text = getMenuLabel(activeMenu[item]);
            } else {
                // Without touch, entries with id 4 are skipped without using a row, so the page
                // still shows four visible entries.
                if (!Platform.isTouchDevice()) {
                    continue;
                }

                String toggleText = "";
                // Only counter values 0, 2 and 1 have a label; any other value leaves empty text
                // of width 0.
                if (counter == 0) {
                    toggleText = getToggleLabel(5);
                } else if (counter == 2) {
                    toggleText = getToggleLabel(6);
                } else if (counter == 1) {
                    toggleText = getToggleLabel(7);
                }

                text = toggleText;
                scrollTextWidth = textRenderer.getTextWidth(toggleText);
            }

            // Rows are 35 px apart starting at y = 186, so row 3 sits at 291.
            int itemY = 186 + row * 35;
            if (menuIndex == item) {
                drawOptionPicker(graphics, itemY, itemWidth, itemHeight);
                if (actionPending && !dragging2) {
                    buttonImage.drawFrame(graphics, 3, 0, 120, itemY, 0, 0, 0);
                } else {
                    buttonImage.drawFrame(graphics, 4, 0, 120, itemY, 0, 0, 0);
                }

                if (actionPending2) {
                    cursor.setFrame(42, 1);
                    cursor.setPosition(120, itemY);
                    cursor.paint(graphics);
                }
            } else {
                buttonImage.drawFrame(graphics, 3, 0, 120, itemY, 0, 0, 0);
            }

            int textY = itemY + (itemHeight >> 1);
            if (activeMenu[item] != 4) {
                setButtonState(item, menuIndex);
                textRenderer.drawString(graphics, text, 120, textY, 3);
                flushTextRow();
            } else {
                // Text that does not fit scrolls back and forth inside the clipped button
                if (scrollReset) {
                    // A reset starts the text 3 px past the right edge of the button, so it
                    // scrolls in.
                    textScrollX = 120 + (itemWidth >> 1) + 3;
                    scrollReset = false;
                }

                // On touch devices in the normal layout, the right turn point moves 45 px left to
                // match the narrower clip below.
                int scrollLimit = 120 + (itemWidth >> 1);
                if (!compactLayout && Platform.isTouchDevice()) {
                    scrollLimit = 120 + (itemWidth >> 1) - 45;
                }

                // The direction turns once the whole text has passed the left edge; the text moves
                // 2 px per frame.
                if (textScrollX < 120 - (itemWidth >> 1) - scrollTextWidth) {
                    textScrollDirection = 1;
                } else if (textScrollX > scrollLimit) {
                    textScrollDirection = 0;
                }

                if (textScrollDirection == 1) {
                    textScrollX += 2;
                } else if (textScrollDirection == 0) {
                    textScrollX -= 2;
                }

                if (!compactLayout) {
                    graphics.setClip(120 - (itemWidth >> 1) + 5, textY - (itemHeight >> 1), itemWidth - 45, itemHeight);
                } else {
                    graphics.setClip(120 - (itemWidth >> 1) + 5, textY - (itemHeight >> 1), itemWidth - 10, itemHeight);
                }

                if (!compactLayout) {
                    if (scrollTextWidth < itemWidth - 45) {
                        // This is (240 - width) >> 1, which centres text that fits, e.g. width 100
                        // gives x = 70. It overrides the scroll position every frame, so text that
                        // fits never moves.
                        textScrollX = 240 - scrollTextWidth >> 1;
                    }
                } else if (scrollTextWidth < itemWidth) {
                    textScrollX = 240 - scrollTextWidth >> 1;
                }

                textRenderer.setTextStyle(5);
                textRenderer.drawString(graphics, text, textScrollX, textY, 6);
                textRenderer.setTextStyle(0);
                // The full clip must be restored before the next row, or later buttons are drawn
                // inside this one's clip.
                graphics.setClip(0, 0, 240, 400);
            }

            ++row;
        }

        graphics.setClip(0, 0, 240, 400);
        drawSoftKeys(graphics, 46, 46);
    }

    private static String getMenuLabel(int id) {
        String label = labels[id];
        // Only id 13 gets a suffix, and it reflects the paused flag.
        if (id == 13) {
            if (paused) {
                label = label + " ON";
            } else {
                label = label + " OFF";
            }
        }
        return label;
    }

    private void handleMenuInput5() {
        // While dragging, only the highlight moves; activation waits for the tap handling below.
        if (dragging2) {
            if (isAnyPressed(selectKeys) && menuIndex != 0) {
                menuIndex = 0;
                playEffect(23);
            }

            if (dragX > buttonAreaX && dragX < buttonAreaX + buttonAreaWidth && dragY > buttonAreaY
                    && dragY < buttonAreaY + 4 * buttonHeight + 3 * buttonGap) {
                for (int row = 0; row < 4; ++row) {
                    // The first row whose bottom edge lies below dragY wins. A point in the gap
                    // between two buttons gives a negative difference for the next row, so the gap
                    // belongs to the row below it.
                    if (dragY - (buttonAreaY + row * buttonGap + row * buttonHeight) < buttonHeight) {
                        // Without touch and on pages 1 and 2, rows map to fixed indices with index
                        // 3 left out: page 1 gives 1, 2, 4, 5 and page 2 gives 2, 4, 5, 6. Any
                        // other page maps row to pageStart + row.
                        if (!Platform.isTouchDevice() && pageStart < 3) {
                            if (pageStart == 1) {
                                if (cursorRow != row) {
                                    cursorRow = row;
                                }

                                switch (row) {
                                    case 0:
                                        if (menuIndex != 1) {
                                            playEffect(23);
                                        }

                                        menuIndex = 1;
                                        break;
                                    case 1:
                                        if (menuIndex != 2) {
                                            playEffect(23);
                                        }

                                        menuIndex = 2;
                                        break;
                                    case 2:
                                        if (menuIndex != 4) {
                                            playEffect(23);
                                        }

                                        menuIndex = 4;
                                        break;
                                    case 3:
                                        if (menuIndex != 5) {
                                            playEffect(23);
                                        }

                                        menuIndex = 5;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (pageStart == 2) {
                                if (cursorRow != row) {
                                    cursorRow = row;
                                }

                                switch (row) {
                                    case 0:
                                        if (menuIndex != 2) {
                                            playEffect(23);
                                        }

                                        menuIndex = 2;
                                        break;
                                    case 1:
                                        if (menuIndex != 4) {
                                            playEffect(23);
                                        }

                                        menuIndex = 4;
                                        break;
                                    case 2:
                                        if (menuIndex != 5) {
                                            playEffect(23);
                                        }

                                        menuIndex = 5;
                                        break;
                                    case 3:
                                        if (menuIndex != 6) {
                                            playEffect(23);
                                        }

                                        menuIndex = 6;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (menuIndex != pageStart + row) {
                            menuIndex = pageStart + row;
                            cursorRow = row;
                            playEffect(23);
                        }
                        break;
                    }
                }
            }
        } else if (wasClicked(upKeys)) {
            // 1024 is one of the bits in the up mask 1028 tested below, so a click behaves like an
            // up key. 2048 likewise lies inside the down mask 2304.
            pendingKeys = 1024;
        } else if (wasClicked(downKeys)) {
            pendingKeys = 2048;
        } else if (wasClicked(selectKeys)) {
            if (menuIndex != 0) {
                menuIndex = 0;
                playEffect(23);
            } else {
                // Select on the header item queues the same mask that starts the selection
                // animation below. On any other item it first returns the cursor to the header.
                pendingKeys = 49184;
            }
        } else {
            int previousIndex = menuIndex;

            for (int row = 0; row < 4; ++row) {
                if (isPressedIn(buttonAreaX, buttonAreaY + row * buttonHeight + row * buttonGap, buttonAreaWidth, buttonHeight)) {
                    if (!Platform.isTouchDevice() && pageStart < 3) {
                        if (pageStart == 1) {
                            if (cursorRow != row) {
                                cursorRow = row;
                            }

                            switch (row) {
                                case 0:
                                    if (menuIndex != 1) {
                                        menuIndex = 1;
                                    } else {
                                        pendingKeys = 49184;
                                    }
                                    break;
                                case 1:
                                    if (menuIndex != 2) {
                                        menuIndex = 2;
                                    } else {
                                        pendingKeys = 49184;
                                    }
                                    break;
                                case 2:
                                    if (menuIndex != 4) {
                                        menuIndex = 4;
                                    } else {
                                        pendingKeys = 49184;
                                    }
                                    break;
                                case 3:
                                    if (menuIndex != 5) {
                                        menuIndex = 5;
                                    } else {
                                        pendingKeys = 49184;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            playEffect(23);
                        }

                        if (pageStart == 2) {
                            if (cursorRow != row) {
                                cursorRow = row;
                            }

                            switch (row) {
                                case 0:
                                    if (menuIndex != 2) {
                                        menuIndex = 2;
                                    } else {
                                        pendingKeys = 49184;
                                    }
                                    break;
                                case 1:
                                    if (menuIndex != 4) {
                                        menuIndex = 4;
                                    } else {
                                        pendingKeys = 49184;
                                    }
                                    break;
                                case 2:
                                    if (menuIndex != 5) {
                                        menuIndex = 5;
                                    } else {
                                        pendingKeys = 49184;
                                    }
                                    break;
                                case 3:
                                    if (menuIndex != 6) {
                                        menuIndex = 6;
                                    } else {
                                        pendingKeys = 49184;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            playEffect(23);
                        }
                    } else if (menuIndex != pageStart + row) {
                        menuIndex = pageStart + row;
                        cursorRow = row;
                        playEffect(23);
                    } else {
                        pendingKeys = 49184;
                    }

                    // Stop at the first row that changed the selection or queued an activation, so
                    // one press acts on one row only.
                    if (previousIndex != menuIndex || pendingKeys == 49184) {
                        break;
                    }
                }
            }
        }

        // A tap release on the selected item arms the pressed look. The returns below skip key
        // navigation and the activation check for that frame.
        if (wasTapped(selectKeys) && menuIndex == 0) {
            actionPending = true;
        } else {
            if (wasTapped(upKeys)) {
                pendingAction = 35;
                actionPending = true;
            } else if (wasTapped(downKeys)) {
                pendingAction = 36;
                actionPending = true;
            } else {
                for (int row = 0; row < 4; ++row) {
                    if (isInsideRect(buttonAreaX, buttonAreaY + row * buttonHeight + row * buttonGap, buttonAreaWidth, buttonHeight)) {
                        if (!Platform.isTouchDevice() && pageStart < 3) {
                            if (pageStart == 1) {
                                switch (row) {
                                    case 0:
                                        if (menuIndex == 1) {
                                            actionPending = true;
                                            return;
                                        }
                                        break;
                                    case 1:
                                        if (menuIndex == 2) {
                                            actionPending = true;
                                            return;
                                        }
                                        break;
                                    case 2:
                                        if (menuIndex == 4) {
                                            actionPending = true;
                                            return;
                                        }
                                        break;
                                    case 3:
                                        if (menuIndex == 5) {
                                            actionPending = true;
                                            return;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (pageStart == 2) {
                                switch (row) {
                                    case 0:
                                        if (menuIndex == 2) {
                                            actionPending = true;
                                            return;
                                        }
                                        break;
                                    case 1:
                                        if (menuIndex == 4) {
                                            actionPending = true;
                                            return;
                                        }
                                        break;
                                    case 2:
                                        if (menuIndex == 5) {
                                            actionPending = true;
                                            return;
                                        }
                                        break;
                                    case 3:
                                        if (menuIndex == 6) {
                                            actionPending = true;
                                            return;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (menuIndex == pageStart + row) {
                            actionPending = true;
                            return;
                        }
                    }
                }

                // Selection only starts the cursor animation; while it runs, further navigation
                // keys are ignored.
                if (hasKeyMask(49184, false) && !actionPending2) {
                    actionPending2 = true;
                    playEffect(24);
                } else if (hasKeyMask(1028, false) && !actionPending2) {
                    if (menuIndex != 0) {
                        // Up moves from index 1 back to the header item 0. From 0 it wraps to the
                        // last entry, and that wrap assumes the last page starts at index 5.
                        playEffect(23);
                    }

                    if (menuIndex == 1) {
                        menuIndex = 0;
                    } else if (menuIndex > 1) {
                        --cursorRow;
                        --menuIndex;
                        // Entries with id 4 are not drawn without touch, so the cursor steps over
                        // them. Keys and pages must skip them the same way, or the highlight lands
                        // on a hidden row.
                        if (activeMenu[menuIndex] == 4 && !Platform.isTouchDevice()) {
                            --menuIndex;
                        }

                        if (cursorRow < 0) {
                            cursorRow = 0;
                            --pageStart;
                            if (activeMenu[pageStart] == 4 && !Platform.isTouchDevice()) {
                                --pageStart;
                            }
                        }
                    } else if (menuIndex == 0) {
                        menuIndex = activeMenu.length - 1;
                        cursorRow = 3;
                        pageStart = 5;
                    }
                } else if (hasKeyMask(2304, false) && !actionPending2) {
                    if (menuIndex < activeMenu.length - 1) {
                        playEffect(23);
                    }

                    if (menuIndex == 0) {
                        menuIndex = pageStart;
                        cursorRow = 0;
                    } else if (menuIndex < activeMenu.length - 1) {
                        ++cursorRow;
                        ++menuIndex;
                        if (activeMenu[menuIndex] == 4 && !Platform.isTouchDevice()) {
                            ++menuIndex;
                        }

                        if (cursorRow > 3) {
                            ++pageStart;
                            cursorRow = 3;
                        }

                        // After paging, a hidden id-4 entry may not open the page, or the first
                        // visible row would be blank.
                        if (activeMenu[pageStart] == 4 && !Platform.isTouchDevice()) {
                            ++pageStart;
                        }
                    } else if (menuIndex == activeMenu.length - 1) {
                        // Down from the last entry wraps to the header item and resets paging to
                        // page 1.
                        menuIndex = 0;
                        cursorRow = 0;
                        pageStart = 1;
                    }
                }

                // The selection fires once the cursor animation has played out
                if (cursor.isFinished() && actionPending2) {
                    actionPending2 = false;
                    cursor.reset();
                    activateMenuItem();
                }
            }
        }
    }

    private void initTextEntry() {
        setGameState(17);
        frameCounter = -1;
        bonusLevel2 = 0;
        cycleIndex = 0;
        nameCursor = 0;
        if (playerName != null && playerName.length() > 0) {
            // An existing name is kept, with the cursor after its last character.
            nameCursor = playerName.length();
        } else {
            playerName = "";
            // An empty name resets the text width to the full 240 px.
            emptyTextWidth = 240;
        }

        comboCount = -1;
        inputBlocked = false;
    }

    private void activateMenuItem() {
        // This clears the first-visit flag and remembers the item so the menu can return to it.
        fresh = false;
        lastMenuItem = menuIndex;
        switch (activeMenu[menuIndex]) {
            case 1:
                inGame = true;
                dragging = false;
                currentLevel = 1;
                gridRow = 0;
                gridCol = 0;
                // Start at the first level that is not yet done
                for (int row = 0; row < 4; ++row) {
                    boolean rowFull = true;
                    for (int col = 0; col < 5; ++col) {
                        if (activeConfig[col + row * 5] == 0) {
                            currentLevel = col + row * 5 + 1;
                            gridRow = row;
                            gridCol = col;
                            rowFull = false;
                            break;
                        }
                    }

                    if (!rowFull) {
                        break;
                    }
                }

                if (Platform.isTouchDevice()) {
                    filledCount = 0;
                    // filledCount is refreshed only on touch devices and otherwise keeps its last
                    // value.
                    for (int cell = 0; cell < 20; ++cell) {
                        if (activeConfig[cell] != 0) {
                            ++filledCount;
                        }
                    }
                }

                countCompletedRows();
                if (hasSave) {
                    textLines = null;
                    lastGameMode = 1;
                    // With a save, play starts directly at the computed level. Without one, the
                    // name entry screen opens first.
                    selectFirstEmpty();
                    playSoundLooped(8, -1);
                    setGameState(28);
                } else {
                    initTextEntry();
                }

                playEffect(24);
                break;
            case 2:
                inGame = false;
                setGameState(32);
                break;
            case 3:
                if (hasSave) {
                    setGameState(16);
                } else {
                    initTextEntry();
                }

                inGame = false;
                dragging = false;
                playEffect(24);
                break;
            case 4:
                openOptions();
                break;
            case 8:
                setGameState(11);
                playEffect(24);
                break;
            case 9:
                setGameState(24);
                // menuIndex is set after the state change, so the new state opens with entry 13
                // selected.
                menuIndex = 13;
                playEffect(24);
                break;
            case 10:
                menuIndex = 0;
                subState = -1;
                setGameState(22);
                playEffect(24);
                break;
            case 11:
                aboutScrollY = 0;
                setGameState(15);
                playEffect(24);
                break;
            case 12:
                openMenu(7, 25);
                playEffect(24);
                break;
            default:
                break;
        }

    }

    private static void countCompletedRows() {
        if (extraLivesOn) {
            // Extra lives force three rows and skip both the scan and the card animation.
            completedRows = 3;
        } else {
            int completed = 0;
            // Only leading full rows count; counting stops at the first row with an empty cell.
            // For example, cells 0-9 set and cell 10 zero give 2, even if row 3 is full.
            for (int rowIndex = 0; rowIndex < 4; ++rowIndex) {
                boolean rowFull = true;
                for (int col = 0; col < 5; ++col) {
                    if (activeConfig[col + rowIndex * 5] == 0) {
                        rowFull = false;
                        break;
                    }
                }

                if (!rowFull) {
                    break;
                }

                ++completed;
            }

            // The card animation restarts only when the count changes from an earlier non-zero
            // value, so the first computation, coming from 0, plays nothing.
            if (completed != completedRows && completedRows != 0) {
                cardAnimation.reset();
                cardAnimation.setFrame(42, 1);
            }

            completedRows = completed;
        }
    }

    private void drawAboutScreen(Graphics graphics) {
        drawBackground(graphics);
        aboutBanner.paintFrame(graphics, 5, 120, 0, 0, 0, 0);
        // The clip keeps the scrolling text below the banner at the top.
        graphics.setClip(0, 50, 240, 350);
        // The "^" marker is replaced by the version. If the version attribute is absent, string
        // concatenation inserts "null".
        String aboutText = replaceMarker(labels[0x00000073], "^", " " + appVersion);
        textRenderer.setTextStyle(3);
        // Text y is 200 - aboutScrollY, so a larger offset moves it up.
        textRenderer.drawSubstring(graphics, aboutText, 120, 200 - aboutScrollY, 1, 0, labels[0x00000073].length());
        textRenderer.setTextStyle(0);
        graphics.setClip(0, 0, 240, 400);
        drawSoftKeys(graphics, 46, 41);
    }

    private void updateAboutScroll() {
        if (isTappedIn(80, 360, 40, 40)) {
            pendingKeys = 4112;
        } else if (isTappedIn(120, 360, 40, 40)) {
            pendingKeys = 8256;
        }

        int[] lineIndices = new int[120];
        // Newlines and '|' separators are counted separately and added, so both count as line
        // breaks when measuring the text.
        int lineCount = SpriteSheet.splitLines(labels[0x00000073], 0, labels[0x00000073].length(), '\n', lineIndices)
                + SpriteSheet.splitLines(labels[0x00000073], 0, labels[0x00000073].length(), '|', lineIndices);
        // With no input the text scrolls up 2 px per frame. Down speeds it to 4, up reverses it at
        // 2, and an enabled scroll with no drag holds it still.
        int scroll = 2;
        if (scrollEnabled && !dragging2) {
            scroll = 0;
        } else if (hasKeyMask(2304, true)) {
            scroll = 4;
        } else if (hasKeyMask(1028, true)) {
            scroll = -2;
        }

        // Besides the key or auto step, the drag distance from the pointer start is added every
        // frame.
        aboutScrollY += scroll + dragY - pointerStartY;
        System.out.println("AboutOffY_1:" + aboutScrollY);
        if (scroll < 0 && aboutScrollY <= -200) {
            aboutScrollY = -200;
        }

        // Restart from below once the whole text has scrolled past
        if (aboutScrollY > lineCount * (textRenderer.lineHeight + textRenderer.getLeading()) + 30 + 30) {
            aboutScrollY = -200;
        }

        // -200 is the floor, at which the text starts at y = 400, the bottom of the 400 px screen.
        if (aboutScrollY < -200) {
            aboutScrollY = -200;
        }

        System.out.println("AboutOffY_2:" + aboutScrollY);
        if (hasKeyMask(65536, false)) {
            setGameState(7);
            playEffect(25);
        }

    }
}
