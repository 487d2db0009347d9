import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	// ═══════════  Fields  ═══════════
	private static boolean ready = true;
	public static boolean busy = false;
	public static int frameTick = 0;
	public static int phase = 0;
	public static int frameCounter2 = 0;
	public static int mode2 = 2;
	public static int phase2 = 0;
	public static SpriteSheet textRenderer = null;
	public static int frame = 0;
	private static boolean hintShown = false;
	public static SpriteSheet backgroundImage = null;
	public static SpriteSheet digitSprite = null;
	public static SpriteSheet highlightSprite = null;
	public static SpriteSheet buttonImage = null;
	public static Sprite cursor = null;
	public static int gameState2 = 0;
	public static int pendingKeys;
	private static int[] columnOrder = new int[] { 0, 1, 2, 3 };
	public static int nextState = -1;
	public static byte[] bonusCounts = new byte[((GameCanvas) null).carNameIds.length];
	public static long scoreTotal = 0L;
	public static int subState = 0;
	public static int bestScore;
	public static int levelRank;
	public static int pendingMoves;
	public static long elapsedTime;
	public static int player1Low;
	public static long bestTime;
	public static int player2Low;
	public static SpriteSheet aboutBanner;
	public static int bobOffset;
	public static boolean bobDirection;
	public static int resetFlag;
	public static final int[] subMenuIds;
	public static final int[] pageMenuIds;
	public String[] wrappedLines;
	public int cursorX2 = 0;
	public static final int[] settingMenuIds;
	public static boolean hasHighScore;
	public static boolean isNewRecord;
	public static int[] boardHigh;
	public static int[] boardLow;
	public static String playerName;
	public static int bonusTotal;
	public static int bonusCount;
	public static int animTick;
	public static int lastKeyCode;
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
	public static int gridCol;
	public static int hudAlpha;
	public static int cacheIndex;
	public static int currentLevel;
	public static boolean helpOpen;
	public int filledCount = 0;
	private static int listCount;
	private static int[] scoreTable;
	public static int screenTimer;
	public static String[] labels;
	public static boolean dragging2;
	public static int hoverIndex;
	public static boolean actionPending;
	public static int pendingAction;
	public static boolean actionPending2;
	private static byte[] codeBytes;	
	/**
	 * Draws option rows 13 and 14. The first draw after the reset screen sets resetFlag appends a
	 * "0" record to ENABLE_REINITIALOPTION, creating the store if it is absent. Any storage
	 * failure is ignored so drawing still goes on.
	 */
	private static void drawOptionsScreen(Graphics graphics) {
		if (resetFlag == 1) {
			lastKeyCode = 0;
			resetFlag = 0;
			try {
				RecordStore store = RecordStore.openRecordStore("ENABLE_REINITIALOPTION", true);
				String str = String.valueOf(0);
				store.addRecord(str.getBytes(), 0, str.getBytes().length);
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		drawBackground(graphics);

		aboutBanner.drawFrame(graphics, 4, 120, 0, 0, 0, 0);

		int h = buttonImage.frameHeight(buttonImage.frameIndex(4, 0));
		int w = buttonImage.frameWidth(buttonImage.frameIndex(4, 0));
		int btnY = 125;
		// Rows 13 and 14 use subMenuIds[0] and [1]. btnY goes 125 then 160, and each touch rect
		// starts 4 px above its row, at 121 and 156, 35 px tall.
		for (int row = 13; row < 15; row++) {

			if (phase == row) {
				drawOptionPicker(graphics, btnY, w, h);

				// Frame 3 is the pressed look, shown while a finger is held on the highlighted row
				// without dragging. Otherwise frame 4 shows the highlight.
				if (actionPending && !dragging2) {
					buttonImage.drawSprite(graphics, 3, 0, 120, btnY, 0, 0, 0);
				} else {
					buttonImage.drawSprite(graphics, 4, 0, 120, btnY, 0, 0, 0);
				}

				// Cursor animation 42 plays during confirmation, and the input handler applies the
				// action only once cursor.isTriggered() is true.
				if (actionPending2) {
					cursor.setAnimation(42, 1);
					cursor.setPosition(120, btnY);
					cursor.draw(graphics);
				}
			} else {
				buttonImage.drawSprite(graphics, 3, 0, 120, btnY, 0, 0, 0);
			}

			String label;
			if (row != 13) {
				label = labels[subMenuIds[row - 13]];
			} else {
				// Row 13 shows its toggle state: labels[15] when busy is true, labels[16] when
				// false.
				label = labels[subMenuIds[row - 13]] + " :  "
				 + ((busy)? labels[15] : labels[16]);
			}

			setButtonState(row, phase);

			// Draw centered button text
			textRenderer.drawText(graphics, label, 120, btnY + (h >> 1), 3);

			flushTextRow();

			btnY += 35;
		}

		drawSoftKeys(graphics, 46, 41);

	}

	/**
	 * Touch is ignored while a confirmation animation runs. Row 14 reacts to touch, keys and
	 * confirm only when lastKeyCode is 10.
	 */
	private static void handleOptionInput() {
		if (!actionPending2) {
			// A finger held on the highlighted row only sets the pressed look and returns, so no
			// key mask is handled that frame.
			if (isInsideRect(20, 121, 200, 35) && phase == 13) {
				actionPending = true;
				return;
			} else if (isInsideRect(20, 156, 200, 35) && phase == 14 && lastKeyCode == 10) {
				actionPending = true;
				return;
			}

			else if (dragging2) {

				if (isDragInside(20, 121, 200, 35) && phase != 13) {
					phase = 13;
					playEffect(23);
				} else if (isDragInside(20, 156, 200, 35) && phase != 14 && lastKeyCode == 10) {
					phase = 14;
					playEffect(23);
				}
			} else if (isPressedInside(20, 121, 200, 35)) {

				if (phase != 13) {
					phase = 13;
					playEffect(23);
				} else {
					// A second tap on the highlighted row is turned into the select mask, so taps
					// and keys share one confirm path.
					pendingKeys = 0xC020; // select
				}

			} else if (isPressedInside(20, 156, 200, 35) && lastKeyCode == 10) {

				if (phase != 14) {
					phase = 14;
					playEffect(23);
				} else {
					pendingKeys = 0xC020; // select
				}
			}
		}

		if (hasKeyMask(0xC020, false) && !actionPending2) {
			actionPending2 = true;

		}
		else if (hasKeyMask(0x10000, false) && !actionPending2) {
			setGameState(7);
			playEffect(25);

		}
		// Navigation keys
		else if ((hasKeyMask(0x0404, false) || hasKeyMask(0x0900, false)) && !actionPending2) {
			// Without lastKeyCode 10, up and down neither move nor play a sound.
			if (lastKeyCode == 10) {
				playEffect(23);
				if (phase == 13)
					phase = 14;
				else if (phase == 14)
					phase = 13;
			}
		}

		// Cursor trigger handling
		if (cursor.isTriggered() && actionPending2) {
			actionPending2 = false;
			cursor.reset();

			if (phase == 13) {
				// Turning busy on plays effect 24, then blocks the calling thread for 100 ms
				// before starting sound 0. Exceptions from either step are dropped.
				busy = !(busy);
				if (busy) {
					try {
						playEffect(24);
						Thread.sleep(100L);
						playSoundOnce(0x00);
					} catch (Exception ex) {
					}
				} else {
					pauseSound();
				}
			}

			else if (phase == 14 && lastKeyCode == 10) {
				playEffect(24);
				// frameTick is cleared because drawResetScreen steps through its frames by
				// counting on this field.
				frameTick = 0;
				openMenu(24, 334);
			}
		}
	}

	private static void drawResetScreen(Graphics graphics) {
		fillBlack(graphics);
		textRenderer.setFontStyle(3);
		drawSoftKeys(graphics, 46, 46);
		textRenderer.drawText(graphics, labels[60], 120, 369, 3);

		textRenderer.setFontStyle(0x00);
		frameTick++;

		// The first two ticks only draw the message, so it is already on screen before the wipe
		// and save run.
		if (frameTick <= 2)
			return;

		// Tick 5 leaves for state 24 with phase 14, matching the row numbering used by
		// drawOptionsScreen.
		if (frameTick > 4) {
			setGameState(24);
			phase = 14;
		} else if (frameTick > 2) {
			nameText = "";
			playerName = "";
			bonusCount = 0;
			hasSave = false;
			hasContinue = false;
			bonusTotal = 0x01;
			animTick = 0;

			// These fixed counts (5, 20, 20, 20, 60) require codeBytes, boardHigh, boardLow,
			// activeConfig and scoreTable to be at least that long.
			for (int i = 0; i < 5; i++) {
				codeBytes[i] = 0;
			}

			elapsedTime = 0L;
			player1Low = 0;
			bestTotalFirst = 0;
			lowTotalFirst = 0;
			bestTotalSecond = 0;
			lowTotalSecond = 0;
			bestTime = 0L;
			player2Low = 0;
			bestTimeFirst = 0;
			lowTimeFirst = 0;
			bestTimeSecond = 0;
			lowTimeSecond = 0;
			scoreTotal = 0L;

			for (int i = 0; i < bonusCounts.length; i++) {
				bonusCounts[i] = 0;
			}

			for (int i = 0; i < 20; i++) {
				boardHigh[i] = 0;
			}

			for (int i = 0; i < 20; i++) {
				boardLow[i] = 0;
			}

			for (int i = 0; i < 20; i++) {
				activeConfig[i] = 0;
			}

			listCount = 0;

			for (int i = 0; i < 60; i++) {
				scoreTable[i] = 0;
			}

			persistRecords(true);
		}
		// Set on every tick from 3 on. drawOptionsScreen consumes it once.
		resetFlag = 1;
	}

	private static void drawMenuScreen(Graphics graphics) {
		drawBackground(graphics);

		aboutBanner.drawFrame(graphics, 6, 120, 0, 0, 0, 0);

		int h = buttonImage.frameHeight(buttonImage.frameIndex(4, 0));
		int w = buttonImage.frameWidth(buttonImage.frameIndex(4, 0));

		int btnY = 125;
		for (int row = 0; row < 2; row++) {

			if (phase == row) {
				drawOptionPicker(graphics, btnY, w, h);

				if (actionPending && !dragging2) {
					buttonImage.drawSprite(graphics, 3, 0, 120, btnY, 0, 0, 0);
				} else {
					buttonImage.drawSprite(graphics, 4, 0, 120, btnY, 0, 0, 0);
				}

				if (actionPending2) {
					cursor.setAnimation(42, 1);
					cursor.setPosition(120, btnY);
					cursor.draw(graphics);
				}
			} else {
				buttonImage.drawSprite(graphics, 3, 0, 120, btnY, 0, 0, 0);
			}

			textRenderer.setFontStyle(0x00);

			setButtonState(row, phase);

			// Draw label centered
			textRenderer.drawText(graphics, labels[pageMenuIds[row]], 120, btnY + (h >> 1), 3);

			flushTextRow();

			btnY += 35;
		}

		drawSoftKeys(graphics, 46, 41);
	}

	/**
	 * A pressed arrow shows frame 1 for a single draw, then actionPending is cleared. Both arrows
	 * move outward by bobOffset.
	 */
	private static void drawArrows(Graphics graphics, int leftX, int y, int rightX) {
		if (actionPending && pendingAction == 37) {
			buttonImage.drawSprite(graphics, 37, 1, leftX - bobOffset, y, 0, 0, 0);
			actionPending = false;
		} else {
			buttonImage.drawSprite(graphics, 37, 0, leftX - bobOffset, y, 0, 0, 0);
		}

		if (actionPending && pendingAction == 38) {
			buttonImage.drawSprite(graphics, 38, 1, rightX + bobOffset, y, 0, 0, 0);
			actionPending = false;
		} else {
			buttonImage.drawSprite(graphics, 38, 0, rightX + bobOffset, y, 0, 0, 0);

		}
	}

	/**
	 * frameTick is post-incremented, so with speed 5 the offset moves on every 7th call. It runs
	 * 0, 2, 4, 2, 0 in steps of 2. The counter is shared with the reset screen.
	 */
	private static void updateBobbing(int speed) {
		if (frameTick++ <= speed) {
			return;
		}

		frameTick = 0;
		if (bobDirection) {
			if ((bobOffset -= 2) <= 0) {
				bobDirection = false;
			}
		} else {
			if ((bobOffset += 2) >= 4) {
				bobDirection = true;
			}
		}
	}

	/**
	 * Confirming row 0 sets gameState2 to 22 and clears wrappedLines so the pages rewrap. Row 1
	 * sets 23.
	 */
	private void handleMainMenuInput() {
		if (!actionPending2) {
			// Drag selection
			if (dragging2) {
				if (isDragInside(20, 121, 200, 35) && phase != 0) {
					phase = 0;
					playEffect(23);
				} else if (isDragInside(20, 156, 200, 35) && phase != 1) {
					phase = 1;
					playEffect(23);
				}
			}
			// Tap / click selection
			else {
				if (isPressedInside(20, 121, 200, 35)) {
					if (phase != 0) {
						phase = 0;
						playEffect(23);
					} else {
						pendingKeys = 0xC020; // select
					}

				} else if (isPressedInside(20, 156, 200, 35)) {
					if (phase != 1) {
						phase = 1;
						playEffect(23);
					} else {
						pendingKeys = 0xC020; // select
					}
				}
			}

			// Visual action feedback
			if (isInsideRect(20, 121, 200, 35) && phase == 0) {
				actionPending = true;
				return;
			} else if (isInsideRect(20, 156, 200, 35) && phase == 1) {
				actionPending = true;
				return;
			}
		}

		// Navigation between the two rows
		if ((hasKeyMask(0x0404, false) || hasKeyMask(0x0900, false)) && !actionPending2) {
			if (phase == 0) {
				phase = 1;
			} else if (phase == 1) {
				phase = 0;
			}
			playEffect(23);
		}
		else if (hasKeyMask(0xC020, false) && !actionPending2) {
			actionPending2 = true;
			playEffect(24);
		}
		else if (hasKeyMask(0x10000, false) && !actionPending2) {
			// Back goes to state 9 with phase 2 when subState is 5, to state 0x13 when help is
			// open, and to state 7 otherwise.
			playEffect(25);
			if (subState == 0x05) {
				setGameState(0x9);
				phase = 0x2;
				subState = 0x5;
			} else if (helpOpen) {
				phase = 0x2;
				setGameState(0x13);
			} else {
				setGameState(0x7);
			}
		}

		// Cursor trigger handling
		if (cursor.isTriggered() && actionPending2) {
			actionPending2 = false;
			cursor.reset();

			if (phase == 0) {
				gameState2 = 22;
				wrappedLines = null;
			} else {
				gameState2 = 23;
			}
		}
	}

	/**
	 * There are five pages: phase 0..4 shows labels[145 + phase], wrapped to 240 px. The wrap is
	 * cached in wrappedLines until the page changes.
	 */
	private void drawPagedList(Graphics graphics) {

		drawBackground(graphics);

		textRenderer.setFontStyle(3);
		drawCenteredText(graphics, labels[18], 2);

		String pageText = new StringBuffer().append(phase + 1).append("/").append(5).toString();

		textRenderer.drawText(graphics, pageText, 120, 26, 3);

		drawArrows(graphics, 51, 23, 171);
		updateBobbing(5);

		if (wrappedLines == null) {
			wrappedLines = textRenderer.wrapText(labels[145 + phase], 240);
		}
		// Holds x 120, top 36, width 240 and height 344. drawWrappedText reads only indices 0, 1
		// and 3.
		int[] positions = new int[] { 120, 36, 240, 344 };
		drawWrappedText(graphics, wrappedLines, positions, 14, 3, 12, textRenderer, true);
		drawSoftKeys(graphics, 46, 41);
		textRenderer.setFontStyle(0);
	}

	private void handlePageInput() {
		// Taps become key masks: 4112 = 0x1010 (previous), 8256 = 0x2040 (next), 1028 = 0x0404
		// (up), 2304 = 0x0900 (down).
		if (isPressedInside(40, 0, 40, 40))
			pendingKeys = 4112;
		else if (isPressedInside(160, 0, 40, 40))
			pendingKeys = 8256;
		else if (isPressedInside(80, 38, 80, 24))
			pendingKeys = 1028;
		else if (isPressedInside(80, 350, 80, 24))
			pendingKeys = 2304;

		// While a finger is held, pendingAction picks the arrow drawn pressed (37 left, 38 right,
		// 35 up, 36 down). The method returns before key handling.
		if (isInsideRect(40, 0, 40, 40)) {
			pendingAction = 37;
			actionPending = true;
			return;
		} else if (isInsideRect(160, 0, 40, 40)) {
			pendingAction = 38;
			actionPending = true;
			return;
		} else if (isInsideRect(80, 38, 80, 24)) {
			pendingAction = 35;
			actionPending = true;
			return;
		} else if (isInsideRect(80, 350, 80, 24)) {
			pendingAction = 36;
			actionPending = true;
			return;
		}

		if (hasKeyMask(0xC020, false) || hasKeyMask(0x2040, false)) {
			moveSelection(1); // Next page
			playEffect(23);

		} else if (hasKeyMask(0x1010, false)) {
			moveSelection(-1); // Previous page
			playEffect(23);

		} else if (hasKeyMask(0x10000, false)) {
			if (subState == 0x05) {
				setGameState(0x9);
				phase = 0x2;
				subState = 0x5;
			} else if (helpOpen) {
				phase = 0x2;
				setGameState(0x13);
			} else {
				setGameState(0x7);
			}
			wrappedLines = null;
			phase = 0;
			cursorX2 = 0;
			playEffect(25);

		} else if (hasKeyMask(0x0900, false)) { // Scroll down
			// Scrolling down is allowed only while lines remain past the 12 visible ones, the
			// maxVisibleLines that drawPagedList passes.
			if (cursorX2 + 12 < wrappedLines.length) {
				cursorX2++;
				playEffect(23);
			}

		} else if (hasKeyMask(0x0404, false)) { // Scroll up
			if (cursorX2 > 0) {
				cursorX2--;
				playEffect(23);
			}
		}
	}

	/**
	 * Wraps the page within 0..4 and drops the wrap cache and scroll offset.
	 */
	private void moveSelection(int delta) {

		wrappedLines = null;
		phase += delta;

		if (phase > 4) {
			phase = 0;
		} else if (phase < 0) {
			phase = 4;
		}

		cursorX2 = 0;
	}

	/**
	 * Centres up to maxVisibleLines lines inside a box params[3] tall. Example with height 344,
	 * top 36, lineHeight 14, spacing 3: three lines start at 36 + 172 - (17 + 7) = 184, and four
	 * start at 36 + 172 - 34 + 1 = 175.
	 */
	private void drawWrappedText(Graphics graphics, String[] lines, int[] params, int lineHeight, int spacing,
			int maxVisibleLines, SpriteSheet font, boolean center) {

		int x = params[0];
		int startY = params[1];

		int totalLines = lines.length;
		int linesToDraw = totalLines > maxVisibleLines ? maxVisibleLines : totalLines;

		// Center vertically
		int startRenderY;
		if (linesToDraw % 2 == 1) {
			startRenderY = startY
					+ ((params[3] >> 1) - (((linesToDraw - 1) * (lineHeight + spacing) >> 1) + (lineHeight >> 1)));
		} else {
			startRenderY = startY + ((params[3] >> 1) - (linesToDraw * (lineHeight + spacing) >> 1) + (spacing >> 1));
		}

		int currentY = startRenderY;

		// Draw lines from scroll offset
		for (int i = cursorX2; i < cursorX2 + linesToDraw; i++) {

			if (center) {
				// 17 and 20 equal the MIDP anchors HCENTER|TOP and LEFT|TOP.
				font.drawText(graphics, lines[i].trim(), x, currentY, 17);
			} else {
				font.drawText(graphics, lines[i].trim(), x, currentY, 20);
			}

			if (i + 1 > lines.length) {
				break;
			}

			currentY += lineHeight + spacing;
		}

		int ARROW_Y_UP = 40;
		int ARROW_Y_DOWN = 352;
		int ARROW_X_CENTER = 120;

		// Down arrow
		if (cursorX2 + maxVisibleLines < lines.length) {
			if (actionPending && pendingAction == 36) {
				buttonImage.drawSprite(graphics, 36, 1, ARROW_X_CENTER, ARROW_Y_DOWN, 0, 0, 0);
				actionPending = false;
			} else {
				buttonImage.drawSprite(graphics, 6, 0, ARROW_X_CENTER, ARROW_Y_DOWN, 0, 0, 0);
			}
		}

		// Up arrow
		if (cursorX2 > 0) {
			if (actionPending && pendingAction == 35) {
				buttonImage.drawSprite(graphics, 35, 1, ARROW_X_CENTER, ARROW_Y_UP, 0, 0, 0);
				actionPending = false;
			} else {

				buttonImage.drawSprite(graphics, 5, 0, ARROW_X_CENTER, ARROW_Y_UP, 0, 0, 0);
			}
		}
	}

	private void drawRecordsScreen(Graphics graphics) {
		int y1 = 0;
		int y2 = 0;
		int y3 = 0;

		drawBackground(graphics); // background

		graphics.setColor(0xCC, 0xCC, 0xCC); // light gray
		textRenderer.setFontStyle(3);
		drawCenteredText(graphics, labels[19], 2); // title

		String bestTitle = labels[74];
		int bestWidth = textRenderer.textWidth(bestTitle);
		int bestX = (240 - bestWidth) >> 1;
		textRenderer.drawText(graphics, bestTitle, bestX, 34, 0);
		graphics.drawLine(bestX, 34 + 15, bestX + bestWidth, 34 + 15); // underline

		// drawSlotButton returns the label's y, so the rows chain. The first slot at 62 returns
		// 87, and adding 22 gives 109 for the second row.
		y1 = drawSlotButton(graphics, "", 109, 62, labels[65]);
		buttonImage.drawSprite(graphics, 11, 0, 117, y1 - 20, 0, 0, 0);

		y1 += 22;
		drawSlotButton(graphics, "", 65, y1, labels[66]);
		buttonImage.drawSprite(graphics, 9, 0, 63, y1 + 11, 0, 0, 0);

		y2 = drawSlotButton(graphics, "", 153, y1, labels[67]);
		buttonImage.drawSprite(graphics, 10, 0, 156, y2 - 14, 0, 0, 0);

		// Third row (center)
		y2 += 22;
		y3 = drawSlotButton(graphics, "", 109, y2, labels[68]);
		buttonImage.drawSprite(graphics, 12, 0, 117, y3 - 18, 0, 0, 0);

		y3 += 36;
		String newTitle = labels[75];
		int newWidth = textRenderer.textWidth(newTitle);
		int newX = (240 - newWidth) >> 1;
		textRenderer.drawText(graphics, newTitle, newX, y3, 0);
		y3 += 14;
		graphics.drawLine(newX, y3 + 1, newX + newWidth, y3 + 1); // underline

		y3 += 17;
		int rankYOffset = 11;
		textRenderer.textWidth(labels[76]);
		textRenderer.textWidth(labels[77]);

		int rankY = y3 + rankYOffset - 14 - 1;
		textRenderer.drawText(graphics, labels[76], 120, rankY, 3);

		rankY += 17;
		textRenderer.drawText(graphics, labels[77], 120, rankY, 3);

		drawSoftKeys(graphics, 46, 41);
		textRenderer.setFontStyle(0);
	}

	/**
	 * Draws a 24×24 outer and a 22×22 inner box and centres text at x + 11, y + 11. It returns y +
	 * 25 when a label is drawn, else y unchanged.
	 */
	private static int drawSlotButton(Graphics graphics, String text, int x, int y, String label) {

		graphics.setColor(0x88, 0x88, 0x88); // outer border
		graphics.drawRect(x - 1, y - 1, 24, 24);

		graphics.setColor(0xCC, 0xCC, 0xCC); // inner border
		graphics.drawRect(x, y, 22, 22);

		textRenderer.drawText(graphics, text, x + 11, y + 11, 3);

		if (label != null) {
			y += 25;
			textRenderer.drawText(graphics, label, x + 11, y, 1);
		}

		return y;
	}

	/**
	 * Back goes to state 0x15 with phase 1.
	 */
	private static void handleStartInput() {
		if (hasKeyMask(0x10000, false)) {
			setGameState(0x15);
			phase = 0x01;
			playEffect(25);
		}
	}

	/**
	 * Centres the block around y 200. For three lines with lineHeight 14 and spacing 3, the start
	 * is 200 - 17 - 7 = 176.
	 */
	private static void drawCenteredLines(Graphics graphics, String[] lines, int lineHeight, int spacing,
			SpriteSheet font, boolean leftAligned) {
		int startY = 0;

		if (lines.length % 2 == 1) {
			startY = 200 - ((lines.length - 1) * (lineHeight + spacing) >> 1) - (lineHeight >> 1);
		} else {
			startY = 200 - (lines.length * (lineHeight + spacing) >> 1);
		}

		if (gameState2 == 14) {
			startY += 0;
		}

		int currentY = startY;

		for (int i = 0; i < lines.length; i++) {
			if (leftAligned) {
				font.drawText(graphics, lines[i], 4, currentY, 20);
			} else {
				font.drawText(graphics, lines[i], 120, currentY, 17);
			}

			currentY += 14 + spacing;
		}
	}

	/**
	 * Draws one row per settingMenuIds entry, 35 px apart from y 125.
	 */
	private static void drawSettingsScreen(Graphics graphics) {
		drawBackground(graphics);

		aboutBanner.drawFrame(graphics, 7, 120, 0, 0, 0, 0);

		int h = buttonImage.frameHeight(buttonImage.frameIndex(4, 0));
		int w = buttonImage.frameWidth(buttonImage.frameIndex(4, 0));

		int startY = 125;

		for (int i = 0; i < settingMenuIds.length; i++) {

			if (phase == i) {
				drawOptionPicker(graphics, startY, w, h);

				if (actionPending && !dragging2) {
					buttonImage.drawSprite(graphics, 3, 0, 120, startY, 0, 0, 0);
				} else {
					buttonImage.drawSprite(graphics, 4, 0, 120, startY, 0, 0, 0);
				}

				if (actionPending2) {
					cursor.setAnimation(42, 1);
					cursor.setPosition(120, startY);
					cursor.draw(graphics);
				}
			} else {
				buttonImage.drawSprite(graphics, 3, 0, 120, startY, 0, 0, 0);
			}

			setButtonState(i, phase);

			// Draw label centered
			textRenderer.drawText(graphics, labels[settingMenuIds[i]], 120, startY + (h >> 1), 3);

			flushTextRow();

			startY += 35;
		}

		drawSoftKeys(graphics, 46, 41);
	}

	/**
	 * Touch covers only the first two rows. Keys move within all rows and clamp at both ends
	 * rather than wrapping.
	 */
	private static void handleSettingsInput() {
		if (!actionPending2) {
			if (dragging2) {
				if (isDragInside(20, 121, 200, 35) && phase != 0) {
					phase = 0;
					playEffect(23);
				} else if (isDragInside(20, 156, 200, 35) && phase != 1) {
					phase = 1;
					playEffect(23);
				}
			}

			else {
				if (isPressedInside(20, 121, 200, 35)) {
					if (phase != 0) {
						phase = 0;
						playEffect(23);
					} else {
						pendingKeys = 0xC020; // select
					}

				} else if (isPressedInside(20, 156, 200, 35)) {
					if (phase != 1) {
						phase = 1;
						playEffect(23);
					} else {
						pendingKeys = 0xC020; // select
					}
				}
			}

			if (isInsideRect(20, 121, 200, 35) && phase == 0) {
				actionPending = true;
				return;
			} else if (isInsideRect(20, 156, 200, 35) && phase == 1) {
				actionPending = true;
				return;
			}
		}

		if (hasKeyMask(0xC020, false) && !actionPending2) {
			actionPending2 = true;
			playEffect(24);

		} else if (hasKeyMask(0x10000, false) && !actionPending2) {
			// A pending nextState is used once for back, then reset to -1. Without one, back goes
			// to state 7.
			if (nextState == -1) {
				setGameState(7);
			} else {
				setGameState(nextState);
				nextState = -1;
			}
			playEffect(25);

		} else if (hasKeyMask(0x0404, false) && !actionPending2) {

			phase--;
			if (phase < 0) {
				phase = 0;
			}
			playEffect(23);

		} else if (hasKeyMask(0x0900, false) && !actionPending2) {

			phase++;
			if (phase > settingMenuIds.length - 1) {
				phase = settingMenuIds.length - 1;
			}
			playEffect(23);
		}

		if (cursor.isTriggered() && actionPending2) {
			actionPending2 = false;
			cursor.reset();

			// Dispatch is by menu id, not row. Id 1 opens state 12 with hasHighScore set and
			// screenTimer 240. Id 3 opens state 12 without them.
			if (settingMenuIds[phase] == 1) {
				setGameState(12);
				hasHighScore = true;
				isNewRecord = true;
				screenTimer = 240;
			} else if (settingMenuIds[phase] == 3) {
				setGameState(12);
				hasHighScore = false;
				isNewRecord = true;
			}
		}
	}

}
