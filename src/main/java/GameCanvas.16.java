import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int frameCounter2 = 0;
    public static int mode2 = 2;
    public static int phase2 = 0;
    public static SpriteSheet textRenderer = null;
    public static int frame = 0;
    public static SpriteSheet backgroundImage = null;
    public static SpriteSheet iconSprite = null;
    public static SpriteSheet boardSprite = null;
    public static Sprite choicePanel = null;
    public static Sprite altChoicePanel = null;
    public static SpriteSheet digitSprite = null;
    public static SpriteSheet highlightSprite = null;
    public static SpriteSheet backLayer = null;
    public static SpriteSheet arrowSprite = null;
    public static SpriteSheet auditionLayer = null;
    public static SpriteSheet bannerSprites = null;
    public static SpriteSheet buttonImage = null;
    public static int savedSubState = -1;
    public static int pendingKeys;
    private static SpriteSheet bottomBar = null;
    private static Sprite cursorSprite = null;
    public static int bobOffset2 = 0;
    public static boolean bobUp = false;
    public static int arrowOffset;
    public static boolean arrowDirection;
    public static int bonusTotal;
    public static int animTick;
    public static int comboCount;
    private static int[] activeConfig;
    public static final int[] defaultConfig;
    public static int completedRows;
    public static int gridRow;
    public static int gridCol;
    public static boolean extraLivesOn;
    public static String[] labels;
    public static int pointerY;
    public static int dragY;
    public static boolean dragging2;
    public static int itemCount;
    public static int bannerY;
    public static int actionQueue;
    public static int modeTimer;
    public static int cornerSize;
    public static int bottomBarY;
    public static int menuLeft;
    public static int menuTop;
    public static int rowHeight2;
    public static int sideLeft;
    public static int sideTop;
    public static boolean actionPending;
    public static int pressedArrow;
    private static int currentSection;
    private static int sideSelection;
    private static int modeSelection;
    private static int levelSelection;
    private static int weaponSelection;
    /**
     * Horizontal center of each of the five menu rows, animated by renderRows.
     */
    private int[] rowOffsets = new int[5];
    private static final int[] rowIcons;
    private static final int[] rowLabelIds;
    /**
     * One byte per menu choice: [0] side, [1] mode, [2] level, [3] weapon. renderMenu draws the
     * preview from these, not from the selection fields.
     */
    private static byte[] codeBytes;
    private static final int[] rowTextIds;
    private static final int[] sideColorsA;
    private static final int[] sideColorsB;
    private static final int[] optionColors;
    private static final int[] weaponColorsA;
    private static final int[] weaponColorsB;
    public static int keyCode;
    /**
     * Stays 0 until finishLoading runs; checkCodeKeys does nothing while it is 0.
     */
    public static int codeModulus;
    public static boolean godMode;
    public static boolean noClip;
    public static boolean debugView;
    public static boolean showFps;
    public static boolean autoSolve;

    /**
     * Sections 0-3 each cycle one value and section 4 opens menu 31. Pointer hits are turned into
     * pendingKeys using the same mask values the hasKeyMask checks below test.
     */
    private void handleInput4()
    {
        if (dragging2)
        {
            if (isDragInRect(menuLeft, menuTop, 240 - menuLeft, rowHeight2 * 5))
            {
                // Inside this rect the result is always 0..4, one index per rowHeight2-tall row.
                currentSection = (dragY - menuTop) / rowHeight2;
            }
        }
        else if (isPointerInRect(menuLeft, menuTop,
                (240 - menuLeft), (rowHeight2 * 5)))
        {
            // A first tap on a row only selects it; tapping row 4 again while it is selected
            // confirms it.
            if (currentSection != (pointerY - menuTop) / rowHeight2)
            {
                currentSection = (pointerY - menuTop) / rowHeight2;
            }
            else if (currentSection == 4)
            {
                pendingKeys = 49184;
            }
        }
        else if (isPointerInRect(menuLeft - 60, menuTop + rowHeight2 * 4, (240 - menuLeft + 60), (rowHeight2)))
        {
            if (currentSection == 4)
            {
                pendingKeys = 49184;
            }
        }
        else if (isPointerInRect(sideLeft, 0, (240 - sideLeft), rowHeight2))
        {
            pendingKeys = 1028;
        }
        else if (isPointerInRect(sideLeft, (menuTop + rowHeight2 * 5 + 5), (240 - sideLeft), rowHeight2))
        {
            pendingKeys = 2304;
        }
        else if (currentSection < 4)
        {
            if (isPointerInRect(0, sideTop, rowHeight2, 47))
            {
                pendingKeys = 4112;
            }
            else if (isPointerInRect(240 - rowHeight2, sideTop, rowHeight2, 47))
            {
                pendingKeys = 8256;
            }
        }

        // A press in an arrow area records that arrow's frame id (37 left, 38 right, 39 top, 40
        // bottom) so the next paint draws it pressed. Returning skips the key checks and the
        // codeBytes write-back for this call.
        if (isInsideRect(0, sideTop, rowHeight2, 47))
        {
            pressedArrow = 37;
            actionPending = true;
            return;
        }
        else if (isInsideRect(240 - rowHeight2, sideTop, rowHeight2, 47))
        {
            pressedArrow = 38;
            actionPending = true;
            return;
        }
        else if (isInsideRect(sideLeft, 0, (240 - sideLeft), rowHeight2))
        {
            pressedArrow = 39;
            actionPending = true;
            return;
        }
        else if (isInsideRect(sideLeft, (menuTop + rowHeight2 * 5 + 5), (240 - sideLeft), rowHeight2))
        {
            pressedArrow = 40;
            actionPending = true;
            return;
        }

        if (hasKeyMask(1028, false))
        {
            currentSection--;

            // currentSection wraps through 0..4 in both directions.
            if (currentSection < 0)
            {
                currentSection = 4;
            }

            onSectionChanged();
            playEffect(23);
        }
        else if (hasKeyMask(2304, false))
        {
            currentSection++;

            if (currentSection >= 5)
            {
                currentSection = 0;
            }

            onSectionChanged();
            playEffect(23);
        }
        else if (hasKeyMask(49184, false))
        {
            switch (currentSection)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Confirm on sections 0-3 moves to the next section. The return skips the
                    // codeBytes write below for this call.
                    currentSection++;

                    if (currentSection >= 5)
                    {
                        currentSection = 0;
                    }

                    onSectionChanged();
                    playEffect(24);
                    return;

                case 4:
                    // The switch below has no case 4, so nothing else changes after the menu
                    // opens.
                    openMenu(31, 331);
                    playEffect(24);
                    break;
            }
        }
        else if (hasKeyMask(65536, false))
        {
            // This branch does not return, so the switch below still runs for the current section.
            setGameState(28);
            playSoundLooped(8, -1);
        }

        switch (currentSection)
        {
            case 0:
                if (hasKeyMask(4112, false))
                {
                    modeSelection--;

                    if (modeSelection < 0)
                    {
                        if (bonusTotal == 1)
                        {
                        }

                        // modeSelection always wraps within 0..2, whatever bonusTotal is.
                        modeSelection = 2;
                    }

                    playEffect(23);
                }
                else if (hasKeyMask(8256, false))
                {
                    modeSelection++;

                    if (bonusTotal == 1)
                    {
                        if (modeSelection >= 3)
                        {
                            modeSelection = 0;
                        }
                    } else if (modeSelection >= 3)
                    {
                        modeSelection = 0;
                    }

                    playEffect(23);
                }

                // Written on every call for the current section, whether or not a key was pressed.
                codeBytes[1] = (byte) modeSelection;
                return;

            case 1:
                if (hasKeyMask(4112, false))
                {
                    levelSelection--;

                    if (levelSelection < 0)
                    {
                        levelSelection = digitSprite.paletteCount - 1;
                    }

                    playEffect(23);
                } else if (hasKeyMask(8256, false))
                {
                    levelSelection++;

                    if (levelSelection >= digitSprite.paletteCount)
                    {
                        levelSelection = 0;
                    }

                    playEffect(23);
                }

                codeBytes[2] = (byte) levelSelection;
                return;

            case 2:
                if (hasKeyMask(4112, false))
                {
                    weaponSelection--;

                    if (bonusTotal == 1)
                    {
                        if (weaponSelection < 0)
                        {
                            // The weapon range comes from iconSprite when bonusTotal is 1 and from
                            // boardSprite otherwise. These are the sprites renderMenu tints with
                            // this value.
                            weaponSelection = iconSprite.paletteCount - 1;
                        }
                    } else if (weaponSelection < 0)
                    {
                        weaponSelection = boardSprite.paletteCount - 1;
                    }

                    playEffect(23);
                } else if (hasKeyMask(8256, false))
                {
                    weaponSelection++;

                    if (bonusTotal == 1)
                    {
                        if (weaponSelection >= iconSprite.paletteCount)
                        {
                            weaponSelection = 0;
                        }
                    } else if (weaponSelection >= boardSprite.paletteCount)
                    {
                        weaponSelection = 0;
                    }

                    playEffect(23);
                }

                codeBytes[3] = (byte) weaponSelection;
                return;

            case 3:
                if (hasKeyMask(4112, false))
                {
                    sideSelection--;

                    if (bonusTotal == 1)
                    {
                        if (sideSelection < 0)
                        {
                            // The side range comes from backLayer or arrowSprite, matching the
                            // layer renderMenu tints with codeBytes[0].
                            sideSelection = backLayer.paletteCount - 1;
                        }
                    } else if (sideSelection < 0)
                    {
                        sideSelection = arrowSprite.paletteCount - 1;
                    }

                    playEffect(23);
                } else if (hasKeyMask(8256, false))
                {
                    sideSelection++;

                    if (bonusTotal == 1)
                    {
                        if (sideSelection >= backLayer.paletteCount)
                        {
                            sideSelection = 0;
                        }
                    } else if (sideSelection >= arrowSprite.paletteCount)
                    {
                        sideSelection = 0;
                    }

                    playEffect(23);
                }

                codeBytes[0] = (byte) sideSelection;
                return;
        }
    }

    private void renderMenu(Graphics g)
    {
        drawBackgroundDefault(g);
        // translucent black overlay
        setPhase(-1728053248);
        drawPanelFill(g, 0, 0, 240, 400);
        int x = -20;
        int y = 10;
        if (bonusTotal == 1)
        {
            // The preview uses codeBytes, so it shows a swatch tap only after handleInput4 has
            // copied that selection back.
            iconSprite.setPalette(codeBytes[3]);
            choicePanel.setPosition(x, y);
            choicePanel.paint(g);
            iconSprite.drawFrame(g, 1, 0, x, y, 0, 0, 0);
            backLayer.setPalette(codeBytes[0]);
            backLayer.drawFrame(g, 0, 0, x, y, 0, 0, 0);
            digitSprite.setPalette(codeBytes[2]);
            // Each mode step moves digitSprite three frames (mode 2 draws frame 6), while
            // highlightSprite below moves one frame per mode.
            digitSprite.drawFrame(g, 0 + codeBytes[1] * 3, 0, x, y, 0, 0, 0);
        }
        else
        {
            boardSprite.setPalette(codeBytes[3]);
            altChoicePanel.setPosition(x, y);
            altChoicePanel.paint(g);
            boardSprite.drawFrame(g, 1, 0, x, y, 0, 0, 0);
            arrowSprite.setPalette(codeBytes[0]);
            arrowSprite.drawFrame(g, 0, 0, x, y, 0, 0, 0);
            highlightSprite.setPalette(codeBytes[2]);
            highlightSprite.drawFrame(g, 0 + codeBytes[1], 0, x, y, 0, 0, 0);
        }

        // This must run before the section switch below. It draws arrows 39 and 40 and clears
        // actionPending for them, which leaves only 37 and 38 for the switch.
        renderRows(g);

        final int barHeight = 50;
        y = 280;
        g.setColor(0xffffff);
        // A black fill 2 px shorter and 1 px lower leaves a 1 px white line at y = 280 and y =
        // 329, with none at the sides.
        g.fillRect(0, y, 240, barHeight);
        g.setColor(0x000000);
        y++;
        g.fillRect(0, y, 240, barHeight - 2);

        textRenderer.setPalette(3);
        x = 120;
        y = 305;
        // This is the same ping-pong as bobOffset2, so arrowOffset cycles -1..6. The left arrow at
        // 2 + arrowOffset and the right arrow at 226 - arrowOffset move as mirror images.
        if (arrowOffset < 0)
        {
            arrowDirection = true;
        }
        else{
            if (arrowOffset > 5)
            {
                arrowDirection = false;
            }
        }
        if (arrowDirection)
        {
            ++arrowOffset;
        }
        else
        {
            --arrowOffset;
        }
        switch (currentSection)
        {
            case 0:
                textRenderer.drawString(g, "" + (modeSelection + 1), x, y, 3);
                if (actionPending)
                {
                    if (pressedArrow == 37)
                    {
                        // Clearing actionPending after the pressed frame means a press shows as
                        // pressed for one paint only.
                        buttonImage.drawFrame(g, 37, 1, 2 + arrowOffset, y, 0, 0, 0);
                        actionPending = false;
                    }
                    else
                    {
                        buttonImage.drawFrame(g, 37, 0, 2 + arrowOffset, y, 0, 0, 0);
                    }
                }
                else
                {
                    buttonImage.drawFrame(g, 37, 0, 2 + arrowOffset, y, 0, 0, 0);
                }
                if (actionPending)
                {
                    if (pressedArrow == 38)
                    {
                        buttonImage.drawFrame(g, 38, 1, 226 - arrowOffset, y, 0, 0, 0);
                        actionPending = false;
                    }
                    else
                    {
                        buttonImage.drawFrame(g, 38, 0, 226 - arrowOffset, y, 0, 0, 0);
                    }
                }
                else
                {
                    buttonImage.drawFrame(g, 38, 0, 226 - arrowOffset, y, 0, 0, 0);
                }
                x = 120;
                y = 340;
                textRenderer.drawString(g, labels[rowTextIds[currentSection]], x, y, 3);
                break;
            case 1:
            {
                x = 120;
                y = 305;
                final int count = digitSprite.paletteCount;
                // optionColors must have at least digitSprite.paletteCount entries, because every
                // index below count is read.
                final int[] colors = optionColors;
                final int gap = 16;
                final int size = 35;
                // Binary minus binds tighter than >>, so this is (240 - total width) / 2. With 3
                // swatches the width is 3*35 + 2*16 = 137, giving startX = 51.
                final int startX = (240 - (count * size + (count - 1) * gap) >> 1);
                x = 120;
                y = 286;
                for (int index = 0; index < count; ++index)
                {
                    final int cellX = startX + (size + gap) * index;
                    g.setColor(colors[index]);
                    g.fillRect(cellX, y, size, size);
                    // A tap on a swatch sets the selection during paint. handleInput4 copies it
                    // into codeBytes on its next pass through this section.
                    if (isPointerInRect(cellX, y, size, size))
                    {
                        levelSelection = index;
                    }
                    g.setColor(0xffffff);
                    g.drawRect(cellX, y, size, size);
                    if (index == levelSelection)
                    {
                        drawFocus(g, cellX, y, size, size);
                    }
                }

                y = 305;
                if (actionPending)
                {
                    if (pressedArrow == 37)
                    {
                        buttonImage.drawFrame(g, 37, 1, 2 + arrowOffset, y, 0, 0, 0);
                        actionPending = false;
                    }
                    else
                    {
                        buttonImage.drawFrame(g, 37, 0, 2 + arrowOffset, y, 0, 0, 0);
                    }
                }
                else
                {
                    buttonImage.drawFrame(g, 37, 0, 2 + arrowOffset, y, 0, 0, 0);
                }
                if (actionPending)
                {
                    if (pressedArrow == 38)
                    {
                        buttonImage.drawFrame(g, 38, 1, 226 - arrowOffset, y, 0, 0, 0);
                        actionPending = false;
                    }
                    else
                    {
                        buttonImage.drawFrame(g, 38, 0, 226 - arrowOffset, y, 0, 0, 0);
                    }
                }
                else
                {
                    buttonImage.drawFrame(g, 38, 0, 226 - arrowOffset, y, 0, 0, 0);
                }
                x = 120;
                y = 380;
                textRenderer.drawString(g, labels[rowTextIds[currentSection]], x, y, 3);
                break;
            }
            case 2:
            {
                int[] colors;
                int count;
                // The chosen colors array must have at least as many entries as the sprite's
                // palette count. The count source matches handleInput4's wrap limit for
                // weaponSelection.
                if(bonusTotal == 1){
                    count = iconSprite.paletteCount;
                    colors = weaponColorsA;
                } else {
                    count = boardSprite.paletteCount;
                    colors = weaponColorsB;
                }
                final int gap = 16;
                final int size = 35;
                final int startX = (240 - (count * size + (count - 1) * gap) >> 1);
                x = 120;
                y = 286;
                for (int index = 0; index < count; ++index)
                {
                    final int cellX = startX + (size + gap) * index;
                    g.setColor(colors[index]);
                    g.fillRect(cellX, y, size, size);
                    if (isPointerInRect(cellX, y, size, size))
                    {
                        weaponSelection = index;
                    }
                    g.setColor(0xffffff);
                    g.drawRect(cellX, y, size, size);
                    if (index == weaponSelection)
                    {
                        drawFocus(g, cellX, y, size, size);
                    }
                }

                y = 305;
                if (actionPending)
                {
                    if (pressedArrow == 37)
                    {
                        buttonImage.drawFrame(g, 37, 1, 2 + arrowOffset, y, 0, 0, 0);
                        actionPending = false;
                    }
                    else
                    {
                        buttonImage.drawFrame(g, 37, 0, 2 + arrowOffset, y, 0, 0, 0);
                    }
                }
                else
                {
                    buttonImage.drawFrame(g, 37, 0, 2 + arrowOffset, y, 0, 0, 0);
                }
                if (actionPending)
                {
                    if (pressedArrow == 38)
                    {
                        buttonImage.drawFrame(g, 38, 1, 226 - arrowOffset, y, 0, 0, 0);
                        actionPending = false;
                    }
                    else
                    {
                        buttonImage.drawFrame(g, 38, 0, 226 - arrowOffset, y, 0, 0, 0);
                    }
                }
                else
                {
                    buttonImage.drawFrame(g, 38, 0, 226 - arrowOffset, y, 0, 0, 0);
                }
                x = 120;
                y = 380;
                textRenderer.drawString(g, labels[rowTextIds[currentSection]], x, y, 3);
                break;
            }
            case 3:
            {
                int[] colors;
                int count;
                // sideColorsA and sideColorsB must cover backLayer and arrowSprite palette counts
                // respectively.
                if (bonusTotal == 1)
                {
                    count = backLayer.paletteCount;
                    colors = sideColorsA;
                }
                else
                {
                    count = arrowSprite.paletteCount;
                    colors = sideColorsB;
                }

                final int gap = 16;
                final int size = 35;
                final int startX = (240 - (count * size + (count - 1) * gap) >> 1);
                x = 120;
                y = 286;
                for (int index = 0; index < count; ++index)
                {
                    final int cellX = startX + (size + gap) * index;
                    g.setColor(colors[index]);
                    g.fillRect(cellX, y, size, size);
                    if (isPointerInRect(cellX, y, size, size))
                    {
                        sideSelection = index;
                    }
                    g.setColor(0xffffff);
                    g.drawRect(cellX, y, size, size);
                    if (index == sideSelection)
                    {
                        drawFocus(g, cellX, y, size, size);
                    }
                }
                y = 305;
                if (actionPending)
                {
                    if (pressedArrow == 37)
                    {
                        buttonImage.drawFrame(g, 37, 1, 2 + arrowOffset, y, 0, 0, 0);
                        actionPending = false;
                    }
                    else
                    {
                        buttonImage.drawFrame(g, 37, 0, 2 + arrowOffset, y, 0, 0, 0);
                    }
                }
                else
                {
                    buttonImage.drawFrame(g, 37, 0, 2 + arrowOffset, y, 0, 0, 0);
                }
                if (actionPending)
                {
                    if (pressedArrow == 38)
                    {
                        buttonImage.drawFrame(g, 38, 1, 226 - arrowOffset, y, 0, 0, 0);
                        actionPending = false;
                    }
                    else
                    {
                        buttonImage.drawFrame(g, 38, 0, 226 - arrowOffset, y, 0, 0, 0);
                    }
                }
                else
                {
                    buttonImage.drawFrame(g, 38, 0, 226 - arrowOffset, y, 0, 0, 0);
                }
                x = 120;
                y = 380;
                textRenderer.drawString(g, labels[rowTextIds[currentSection]], x, y, 3);
                break;
            }
            case 4:
            {
                x = 120;
                y = 305;
                textRenderer.drawString(g, labels[rowTextIds[currentSection]], x, y, 3);
                break;
            }
        }

        textRenderer.setPalette(3);
        drawSoftKeys(g, 46, 41);
        // Palette 0 is restored for whatever draws after the menu.
        textRenderer.setPalette(0);
    }

    private void resetMenu()
    {
        currentSection = 0;
        // This must match the width renderRows uses, or the parked position and the slide limit
        // disagree.
        final int rowWidth = buttonImage.getFrameWidth(buttonImage.getFrame(4, 0));

        for (int row = 0; row < 5; ++row)
        {
            if (row == currentSection)
            {
                rowOffsets[row] = 220;
            }
            else
            {
                // renderRows outlines a row from offset - rowWidth/2, so offsets are centers. This
                // value puts a parked row's left edge at 210 for any rowWidth, leaving 30 px on
                // the 240-wide screen. The selected row sits at 220.
                rowOffsets[row] = 240 + (rowWidth >> 1) - 40 + 10;
            }
        }

        // persistRecords and onSectionChanged run after currentSection is reset to 0.
        persistRecords(false);
        onSectionChanged();
    }

    /**
     * 菜单行
     */
    private void renderRows(Graphics g)
    {
        final int arrowHeight = buttonImage.getFrameHeight(buttonImage.getFrame(11, 0));
        final int rowHeight = buttonImage.getFrameHeight(buttonImage.getFrame(4, 0));
        int rowWidth = buttonImage.getFrameWidth(buttonImage.getFrame(4, 0));

        for (int row = 0; row < 5; ++row)
        {
            // Rows are stacked with a 3 px gap. With a 30 px frame they start at y = 25, 58, 91,
            // 124 and 157.
            final int rowY = 25 + (rowHeight + 3) * row;
            buttonImage.drawFrame(g, rowIcons[row], 0, rowOffsets[row], rowY, 0, 0, 0);
            // The label starts 30 px right of the row's left edge, so a parked row's label begins
            // at x = 240, the right screen edge.
            textRenderer.drawString(g, labels[rowLabelIds[row]], rowOffsets[row] - (rowWidth >> 1) + 40 - 10, rowY + (rowHeight >> 1), 6);
            if (row == currentSection)
            {
                g.setColor(0xFFFFFF);
                g.drawRect(rowOffsets[row] - (rowWidth >> 1), rowY, rowWidth, rowHeight);
                // The selected row slides left 10 px per paint down to 220, and every other row
                // slides right back to the parked value. Both limits must match resetMenu.
                rowOffsets[row] -= 10;
                if (rowOffsets[row] < 220)
                {
                    rowOffsets[row] = 220;
                }
            }
            else
            {
                rowOffsets[row] += 10;
                if (rowOffsets[row] > 240 + (rowWidth >> 1) - 40 + 10)
                {
                    rowOffsets[row] = 240 + (rowWidth >> 1) - 40 + 10;
                }
            }
        }
        if (actionPending)
        {
            if (pressedArrow == 39)
            {
                // The up arrow is drawn at y = 18 - arrowHeight + bobOffset2, just above the first
                // row.
                buttonImage.drawFrame(g, 39, 1, 200, 25 - arrowHeight - 5 + bobOffset2 - 2, 0, 0, 0);
                actionPending = false;
            }
            else
            {
                buttonImage.drawFrame(g, 39, 0, 200, 25 - arrowHeight - 5 + bobOffset2 - 2, 0, 0, 0);
            }
        }
        else
        {
            buttonImage.drawFrame(g, 39, 0, 200, 25 - arrowHeight - 5 + bobOffset2 - 2, 0, 0, 0);
        }
        if (actionPending)
        {
            if (pressedArrow == 40)
            {
                // The down arrow is drawn at 35 - bobOffset2 px below the top of row 4; with a 30
                // px frame that is y = 192 - bobOffset2. It moves opposite to the up arrow.
                buttonImage.drawFrame(g, 40, 1, 200, 25 + (25 + (rowHeight + 3) * 4) + 5 - bobOffset2 + 5, 0, 0, 0);
                actionPending = false;
            }
            else
            {
                buttonImage.drawFrame(g, 40, 0, 200, 25 + (25 + (rowHeight + 3) * 4) + 5 - bobOffset2 + 5, 0, 0, 0);
            }

        }
        else
        {
            buttonImage.drawFrame(g, 40, 0, 200, 25 + (25 + (rowHeight + 3) * 4) + 5 - bobOffset2 + 5, 0, 0, 0);
        }
        // The direction flips below 0 and above 5, so bobOffset2 cycles -1..6, one step per paint.
        if (bobOffset2 < 0)
        {
            bobUp = true;
        }
        else
        {
            if (bobOffset2 > 5)
            {
                bobUp = false;
            }
        }

        if (bobUp)
        {
            ++bobOffset2;
        }
        else
        {
            --bobOffset2;
        }
    }

    private static void drawFocus(final Graphics g, final int x, final int y, final int w, final int h)
    {
        // Centers cursorSprite on the cell using the size of bottomBar frame 0, not the cursor's
        // own size, then shifts it 4 px down.
        cursorSprite.setPosition(x + (w >> 1) - (bottomBar.getFrameWidth(bottomBar.getFrame(0, 0)) >> 1), y + (h >> 1) - (bottomBar.getFrameHeight(bottomBar.getFrame(0, 0)) >> 1) + 4);
        cursorSprite.paint(g);
    }

    private static void finishLoading()
    {
        keyCode = 0;
        codeModulus = 1;

        // Four passes give codeModulus = 10^4 = 10000, the bound that limits appendCodeDigit to
        // five-digit codes.
        for (int i = 1; i < 5; ++i)
        {
            codeModulus *= 10;
        }
    }

    private static void checkCodeKeys()
    {
        // codeModulus is 0 until finishLoading runs. Returning here keeps appendCodeDigit from
        // taking a remainder by zero, which would throw ArithmeticException.
        if (codeModulus == 0)
        {
            return;
        }

        // Each mask is tested separately, so several digit keys in one call are all appended,
        // lowest digit first.
        if (hasKeyMask(1, false))
        {
            appendCodeDigit(0);
        }

        if (hasKeyMask(2, false))
        {
            appendCodeDigit(1);
        }

        if (hasKeyMask(4, false))
        {
            appendCodeDigit(2);
        }

        if (hasKeyMask(8, false))
        {
            appendCodeDigit(3);
        }

        if (hasKeyMask(16, false))
        {
            appendCodeDigit(4);
        }

        if (hasKeyMask(32, false))
        {
            appendCodeDigit(5);
        }

        if (hasKeyMask(64, false))
        {
            appendCodeDigit(6);
        }

        if (hasKeyMask(128, false))
        {
            appendCodeDigit(7);
        }

        if (hasKeyMask(256, false))
        {
            appendCodeDigit(8);
        }

        if (hasKeyMask(512, false))
        {
            appendCodeDigit(9);
        }

        if (hasKeyMask(262144, false))
        {
            applyCheat();
        }
    }

    // keeps only the most recently typed digits of the code
    private static void appendCodeDigit(int digit)
    {
        // codeModulus is 10000, so at most four earlier digits survive and keyCode always holds
        // the last five typed. For example, 12345 followed by 6 becomes 23456.
        keyCode %= codeModulus;
        keyCode = keyCode * 10 + digit;
    }

    private static void applyCheat()
    {
        // Only a matching code clears keyCode. Any other value is kept, so later digits keep
        // sliding through the five-digit window.
        switch (keyCode)
        {
            case 33777:
                autoSolve = !autoSolve;
                keyCode = 0;
                break;
            case 77997:
                godMode = !godMode;

                // godMode and noClip each exclude debugView. Turning either on clears debugView,
                // and turning debugView on clears both.
                if (godMode)
                {
                    debugView = false;
                }

                keyCode = 0;
                return;
            case 77999:
                noClip = !noClip;

                if (noClip)
                {
                    debugView = false;
                }

                keyCode = 0;
                return;
            case 79797:
                completedRows = 3;
                extraLivesOn = true;
                keyCode = 0;
                return;
            case 79799:
                completedRows = 3;
                extraLivesOn = true;

                // The loop stops at length - 1, so the last entry of activeConfig keeps its
                // current value.
                for (int i = 0; i < defaultConfig.length - 1; i++)
                {
                    activeConfig[i] = defaultConfig[i];
                }

                persistRecords(true);
                gridRow = 3;
                gridCol = 4;
                keyCode = 0;
                return;
            case 99779:
                debugView = !debugView;

                if (debugView)
                {
                    noClip = false;
                    godMode = false;
                }

                keyCode = 0;
                return;
            case 99999:
                showFps = !showFps;
                keyCode = 0;
                return;
        }
    }
}
