import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	public static long lastKeyTime = 0;
	private static boolean firstLaunch = true;

	public static boolean paused = false;
	public static int tickCount = 0;
	public static int menuIndex = 0;
	public static int frameCounter2 = 0;

	public static Random random = new Random();

	public static int mode2 = 2;

	public static int phase2 = 0;

	public static SpriteSheet textRenderer = null;

	public static int frame = 0;

	private static boolean initialized = false;
	private static boolean drawnOnce = false;

	private static SpriteSheet cursorImage = null;
	private static SpriteSheet buttonSprites = null;
	public static SpriteSheet backgroundImage = null;
	public static SpriteSheet bottomBar = null;
	public static SpriteSheet hudSprite = null;
	public static SpriteSheet menuSprite = null;
	public static SpriteSheet itemSprite = null;
	public static SpriteSheet numberSprite = null;
	public static SpriteSheet effectSprite = null;
	public static SpriteSheet titleSprite = null;
	public static SpriteSheet iconDrawer = null;
	public static Animation cursor = null;
	public static SpriteSheet frameImage = null;
	public static SpriteSheet arrowImage = null;
	public static SpriteSheet overlayImage = null;
	private static SpriteSheet popupSprite = null;
	private static SpriteSheet panelSprite = null;
	private static SpriteSheet logoSprite = null;
	private static int phase = 1;
	private static boolean optionFlag = false;
	private static boolean stateFlag = false;

	private static final int[] columnWidths = {
		6, 5, 4, 3, 1, 1, 1, 1, 1
	};

	public static boolean paused2 = false;
	public boolean needsRestart = true;
	public boolean wasInterrupted = false;
	public static boolean quitFlag = false;
	public long lastFrameTime = 0L;
	public static int frameCounter;
	public static boolean firstPaint = true;
	public static int pendingCommand = -1;
	public static int savedSubState = -1;
	public static int savedTabIndex = -1;
	public static int savedAnimMode = -1;
	public static int pendingScreen = -1;
	public static boolean ladderOpen = false;
	public static int gameState2 = 0;
	public static int pendingKeys;
	private static SpriteSheet shadowSprite = null;
	private static int[] slotOrder = {0, 1, 2, 3};
	public static final int[] digitOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
	public static byte[] bonusCounts = new byte[itemValues.length];
	public static long scoreTotal = 0L;
	public static int carIndex = 0;
	public static int[] slotScores = new int[7];
	public static SpriteSheet[] spriteSheets = null;
	public static int activeSlot = 3;
	public static int subState = 0;
	private boolean layoutDone = false;
	public static int introStep = 0;
	private static boolean readyFlag = true;
	public static int dialogTimer = 0;
	public static int stageIndex = 0;
	public static int offsetX;
	public static int offsetY;
	public static final boolean[] optionFlags;
	public static int timerValue;
	public static boolean redrawNeeded;
	private boolean keyBlocked = false;
	private boolean touchBlocked = false;
	public static long elapsedTime;
	private static Player musicPlayer;
	private static int hideState;
	private static boolean soundMuted;
	private static int listCount;
	public static int cursorRow2;
	public static int pageStart;
	public static int selectedItem;
	public int scoreView = 0;
	public static char lastChar;
	public static int cursorX;
	public static int cursorY;
	public static int scrollOffset;
	public static int itemCount;
	public static int pageCount;
	public static int animTimer;
	public static int menuFrame;
	private static int lastGameMode;
	public static int menuStep;
	public static boolean helpOpen;
	public static boolean pageOpen;
	public static boolean dragging;
	private static int savedListIndex;
	public static String[] strings;
	public static int pressX;
	public static int pressY;
	public static int dragX;
	public static int dragY;
	public static int releaseX;
	public static int releaseY;
	public static int lastPointerX;
	public static int lastPointerY;
	public static boolean leftHeld;
	public static boolean dragging2;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static int resultValue;
	public static int[] leftKeyCodes;
	public static int[] rightKeyCodes;
	public static boolean pointerPressed;
	public static int resultTimer;
	public static int resultIndex;
	public static int resultStep;
	public static boolean actionPending;
	public static boolean cancelPending;
	public static int softKeyVariant;
	public static int pendingAction;
	public static boolean actionPending2;

	public GameCanvas() {
		super();
		setFullScreenMode(true);
		gameState2 = 0;
		lastKeyTime = System.currentTimeMillis();
		// The thread starts last, so run sees gameState2 already set to 0.
		new Thread(this).start();
	}

	/**
	 * The label ids 40, 41 and 46 are special: 40 and 41 draw icon frames 8 and 7, and 46 draws
	 * nothing. Other ids found in the mapping use an icon, and unmapped ids are drawn as text from
	 * strings.
	 */
	private static void drawSoftKeys(Graphics g, int leftKey, int rightKey) {
		leftSoftKey = leftKey;
		rightSoftKey = rightKey;
		int leftIcon = 0;
		int rightIcon = 0;

		if (leftKey == 43) {
			leftIcon = 29;
		} else if (leftKey == 44) {
			leftIcon = 27;
		} else if (leftKey == 45) {
			leftIcon = 28;
		} else if (leftKey == 528) {
			leftIcon = 31;
		} else if (leftKey == 171) {
			leftIcon = 30;
		} else if (leftKey == 42) {
			leftIcon = 32;
		} else if (leftKey == 317) {
			leftIcon = 34;
		} else if (leftKey == 318) {
			leftIcon = 33;
		}

		if (rightKey == 43) {
			rightIcon = 29;
		} else if (rightKey == 44) {
			rightIcon = 27;
		} else if (rightKey == 45) {
			rightIcon = 28;
		} else if (rightKey == 528) {
			rightIcon = 31;
		} else if (rightKey == 171) {
			rightIcon = 30;
		} else if (rightKey == 42) {
			rightIcon = 32;
		} else if (rightKey == 317) {
			rightIcon = 34;
		} else if (rightKey == 318) {
			rightIcon = 33;
		}

		// The row sits 2 px above the bottom of the 400-pixel-high screen.
		int rowY = 400 - textRenderer.getLineHeight(0) - 2;

		if (leftKey == 40) {
			// softKeyVariant 1 shows the left key in its pressed frame, and 2 does the same for
			// the right key.
			if (softKeyVariant == 1) {
				iconDrawer.paintFrame(g, 8, 1, 2, rowY, 0, 0, 0);
			} else {
				iconDrawer.paintFrame(g, 8, 0, 2, rowY, 0, 0, 0);
			}
		} else if (leftKey != 46) {
			if (leftIcon == 0) {
				textRenderer.drawString(g, strings[leftKey], 2, rowY, 0);
			} else if (softKeyVariant == 1) {
				iconDrawer.paintFrame(g, leftIcon, 1, 2, rowY, 0, 0, 0);
			} else {
				iconDrawer.paintFrame(g, leftIcon, 0, 2, rowY, 0, 0, 0);
			}
		}

		int iconWidth = iconDrawer.getFrameWidth(iconDrawer.getFrame(7, 0));
		if (rightKey == 41) {
			if (softKeyVariant == 2) {
				iconDrawer.paintFrame(g, 7, 1, 238 - iconWidth, rowY, 0, 0, 0);
			} else {
				iconDrawer.paintFrame(g, 7, 0, 238 - iconWidth, rowY, 0, 0, 0);
			}
		} else if (rightKey != 46) {
			if (rightIcon == 0) {
				// Right-side text is anchored at x = 238, a 2 px margin from the 240 px width.
				textRenderer.drawString(g, strings[rightKey], 238, rowY, 8);
			} else {
				int rightWidth = iconDrawer.getFrameWidth(iconDrawer.getFrame(rightIcon, 0));
				if (softKeyVariant == 2) {
					iconDrawer.paintFrame(g, rightIcon, 1, 238 - rightWidth + 2, rowY, 0, 0, 0);
				} else {
					iconDrawer.paintFrame(g, rightIcon, 0, 238 - rightWidth + 2, rowY, 0, 0, 0);
				}
			}
		}
	}

	public final void showNotify() {
		// This does nothing unless hideNotify, or the constructor's initial value, has set
		// needsRestart.
		if (!needsRestart) {
			return;
		}
		playEffect(11);
		redrawNeeded = true;
		needsRestart = false;
		wasInterrupted = true;
		paused2 = false;
		redrawNeeded = true;
		clearAllKeys();
		if (gameState2 == 14) {
			DeviceInfo.setPaused(false);
		}
		// -1 marks "no pointer position" for every recorded coordinate.
		pressX = -1;
		pressY = -1;
		dragX = -1;
		dragY = -1;
		releaseX = -1;
		releaseY = -1;
		lastPointerX = -1;
		lastPointerY = -1;
		leftHeld = false;
		dragging2 = false;
		actionPending = false;
		cancelPending = false;
		softKeyVariant = 0;
		pendingAction = -1;
	}

	private static boolean isInputBlocked() {
		// This returns false for the listed substates and true otherwise. subState 0 with any
		// introStep other than 0 or 1 falls through to true.
		if (subState == 0) {
			if (introStep == 1 || introStep == 0) {
				return false;
			}
		} else if (subState == 3 || subState == 9 || (subState == 11 && dialogTimer < 3)) {
			return false;
		}
		if (subState == 2 && phase != 1) {
			return false;
		}
		return true;
	}

	public final void hideNotify() {
		if (gameState2 == 27) {
			// This list must match the one in openMenu. On these screens the dialog's default
			// choice is the second option (index 1).
			if (pendingScreen == 27 || pendingScreen == 25 || pendingScreen == 28 || pendingScreen == 334 || pendingScreen == 172 || pendingScreen == 533) {
				menuIndex = 1;
			} else {
				menuIndex = 0;
			}
		}

		// Errors from the sound callback are swallowed so that the pause steps below always run.
		if (hideState == 0 || hideState == 8) {
			try {
				onSoundInterrupted();
			} catch (Exception e) {
				e.toString();
			}
		}

		pauseSound();
		hideState = -1;
		paused2 = true;
		needsRestart = true;

		// wasInterrupted is set again only by showNotify, so the state changes below run once per
		// show and hide pair. Substates 5 and 6 skip them and leave the flag set.
		if (!wasInterrupted || subState == 5 || subState == 6) {
			return;
		}
		wasInterrupted = false;

		if (gameState2 == 9 && isInputBlocked()) {
			pauseGame();
		} else if (gameState2 == 8 && (lastGameMode > 4 || (lastGameMode == 2 && menuStep > 3 && menuStep < 6))) {
			menuIndex = 0;
			gameState2 = 19;
		} else if (gameState2 == 14) {
			DeviceInfo.setPaused(true);
		}
	}

	public final void run() {
		// While paused2 is set, the loop repeats without repainting or sleeping.
		while (!quitFlag) {
			if (paused2) {
				continue;
			}
			lastFrameTime = System.currentTimeMillis();
			try {
				repaint();
				serviceRepaints();
				// keep each frame at least 40 ms long
				long elapsed;
				// Each pass reads the elapsed time before it sleeps, so one more 30 ms sleep
				// always follows the last check. With a 5 ms render the reads give 5, 35 and 65,
				// and the frame ends near 95 ms. A negative reading, from the clock going back,
				// ends the wait at once.
				do {
					elapsed = System.currentTimeMillis() - lastFrameTime;
					Thread.sleep(30L);
				} while (elapsed >= 0 && elapsed < 40);
			} catch (Exception e) {
				e.toString();
			}
		}
		// The app is destroyed only after quitFlag ends the loop.
		GloftAPL2.instance.destroyApp(true);
	}

	public final synchronized void paint(Graphics g) {
		if (firstPaint) {
			System.currentTimeMillis();
			firstPaint = false;
		}

		System.currentTimeMillis();

		// Both the clip height and the clip width must differ from 240x400 to get here, so a clip
		// that is off in only one dimension still takes the normal drawing path.
		if (g.getClipHeight() != 400 && g.getClipWidth() != 240) {
			// A minimal set of assets is loaded once, and only so the message below can be drawn.
			// The buttonSprites check keeps later paints from loading it again.
			if (buttonSprites == null) {
				beginAssetGroup("/BIN");
				SpriteSheet.frameTick = loadSoundData(0);
				clearLoadQueue();
				prepareFonts();
				loadAssetFile("/TEXT", 0);
				strings = readTextResources();
				beginAssetGroup("/F");
				buttonSprites = loadSpriteSheet(1, 0);
				clearLoadQueue();
			}
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(255);
			g.setFont(Font.getFont(0, 1, 16));
			// The message is split in two lines, and the character at index 38 is dropped. The
			// string must be at least 39 characters long.
			g.drawString(strings[534].substring(0, 38), 20, getHeight() / 2, 0);
			g.drawString(strings[534].substring(39), 10, getHeight() / 2 + 25, 0);
			// Calling hide and then show pauses the sound and resets input and pointer state on
			// every frame that stays on this message.
			hideNotify();
			showNotify();
			return;
		}

		try {
			updateKeyEdges();
			updateGameState();
			if (subState != 5) {
				checkIdleTimeout();
			}
			drawCurrentScreen(g);
			updateSprites();
		} catch (Exception e) {
			e.toString();
			e.printStackTrace();
		}

		frameCounter++;
	}

	private void drawCurrentScreen(Graphics g) {
		System.out.println("mGameState:" + gameState2 + "mInGameSubState   is "
				+ subState);
		switch (gameState2) {
			case 0:
				drawLogo(g);
				break;
			case 1:
				drawLoadingStep(g);
				break;
			case 2:
				drawHelpScreen(g);
				break;
			case 3:
				drawSplash(g);
				break;
			case 4:
				drawCreditsScreen(g);
				break;
			case 6:
				drawEndScreen(g);
				break;
			case 7:
				drawMainMenu(g);
				break;
			case 8:
				drawScreenState(g);
				break;
			case 9:
				drawScreen2(g);
				break;
			case 11:
				drawSettingsScreen(g);
				break;
			case 12:
				if (scoreView == 0) {
					drawScores(g);
				} else {
					drawHistogram(g);
				}
				break;
			case 14:
				handleLevelSelect();
				DeviceInfo.draw(g);
				break;
			case 15:
				drawAboutScreen(g);
				break;
			case 16:
				drawScreen(g);
				break;
			case 17:
				drawNameMenu(g);
				break;
			case 18:
				drawLoadingScreen(g);
				break;
			case 19:
				drawResultScreen(g);
				break;
			case 21:
				drawMenuScreen(g);
				break;
			case 22:
				drawPagedList(g);
				break;
			case 23:
				drawLevelGrid(g);
				break;
			case 24:
				drawOptionsScreen(g);
				break;
			case 25:
				// This state draws only while menuFrame is 10. Any other frame leaves the previous
				// image on screen.
				if (menuFrame == 10) {
					drawResetScreen(g);
				}
				break;
			case 27:
				drawMenu(g);
				break;
			case 28:
				drawScoreScreen(g);
				break;
			case 29:
				drawCarSelect(g);
				break;
			case 31:
				renderMenu(g);
				break;
			case 32:
				drawList(g);
				break;
			default:
				break;
		}
		// A pointer action is dropped after one drawn frame, so it cannot act on a later screen.
		pendingAction = -1;
		toggleMusicPause();
	}

	private static void setGameState(int state) {
		listCount = 0;
		menuIndex = 0;
		gameState2 = state;
		redrawNeeded = true;
		if (state == 7) {
			pageStart = 0;
			cursorRow2 = 1;
		} else if (state == 32) {
			// A saved index below 6 becomes the page start with the cursor at row 0. Otherwise the
			// page starts at 0 and the cursor takes the index. For example, 3 gives start 3 and
			// row 0, while 8 gives start 0 and row 8.
			menuIndex = savedListIndex;
			if (menuIndex < 6) {
				pageStart = menuIndex;
				cursorRow2 = 0;
			} else {
				pageStart = 0;
				cursorRow2 = menuIndex;
			}
		}
	}

	private static void fillWhite(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 240, 400);
	}

	private static void fillBlack(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 400);
	}

	private static void drawBackground(Graphics g) {
		if (frameImage != null) {
			frameImage.paintFrame(g, 0, 0, 120, 200, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void drawBackgroundDefault(Graphics g) {
		drawBackground(g);
	}

	private static void drawCenteredText(Graphics g, String text, int y) {
		textRenderer.drawString(g, text, 120, y, 1);
	}

	private static void drawOverlayTop(Graphics g) {
		if (overlayImage != null) {
			overlayImage.paintFrame(g, 3, 0, 0, 0, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void drawOverlayBottom(Graphics g) {
		if (overlayImage != null) {
			overlayImage.paintFrame(g, 4, 0, 0, 0, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void drawOverlayAlt(Graphics g) {
		drawOverlayTop(g);
	}

	private static void drawPanel(Graphics g) {
		if (cursorImage != null) {
			cursorImage.paintFrame(g, 0, 0, 120, 200, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void drawFrame(Graphics g) {
		backgroundImage.drawAnimation(g, 0, 120, 200, 0, 0, 0);
	}

	private static void drawPanelLower(Graphics g) {
		if (arrowImage != null) {
			arrowImage.paintFrame(g, 0, 0, 120, 200, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void drawPanelAlt(Graphics g) {
		if (cursorImage != null) {
			cursorImage.paintFrame(g, 0, 0, 120, 200, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void openMenu(int command, int screen) {
		// A negative command or screen id leaves the current state untouched.
		if (command < 0 || screen < 0) {
			return;
		}
		gameState2 = 27;
		pendingCommand = command;
		savedSubState = subState;
		pendingScreen = screen;
		// The list position is saved into fields that restoreMenu reads back and then resets to 0,
		// -1 and -1.
		frameCounter2 = menuIndex;
		savedTabIndex = pageStart;
		savedAnimMode = cursorRow2;
		if (pendingScreen == 27 || pendingScreen == 25 || pendingScreen == 28 || pendingScreen == 334 || pendingScreen == 172 || pendingScreen == 533) {
			menuIndex = 1;
		} else {
			menuIndex = 0;
		}
	}

	private static void restoreMenu() {
		menuIndex = frameCounter2;
		pageStart = savedTabIndex;
		cursorRow2 = savedAnimMode;
		frameCounter2 = 0;
		savedTabIndex = -1;
		savedAnimMode = -1;
	}

	private void handleInput3() {
		if ((hasKeyMask(1028, false) || hasKeyMask(2304, false)) && !actionPending2) {
			menuIndex = (menuIndex == 0) ? 1 : 0;
			playEffect(23);
		}

		if (!actionPending2) {
			if (dragging2) {
				if (wasKeyPressed(leftKeyCodes) && menuIndex == 1) {
					menuIndex = 0;
					playEffect(23);
				}
				if (wasKeyPressed(rightKeyCodes) && menuIndex == 0) {
					menuIndex = 1;
					playEffect(23);
				}
				pointerPressed = false;
			} else {
				if (isKeyHeld(leftKeyCodes)) {
					if (menuIndex == 1) {
						menuIndex = 0;
						playEffect(23);
					} else {
						// Pressing toward the side that is already selected turns into the confirm
						// mask. The same happens for a pointer press.
						pendingKeys = 16384;
					}
				} else if (isKeyHeld(rightKeyCodes)) {
					if (menuIndex == 0) {
						menuIndex = 1;
						playEffect(23);
					} else {
						pendingKeys = 16384;
					}
				}
				if (pointerPressed) {
					pendingKeys = 16384;
				}
				pointerPressed = false;
			}

			// Releasing the soft key on the selected side only marks it pressed and ends this
			// frame's handling. Confirming still needs the 16384 or 32 mask.
			if (wasKeyReleased(leftKeyCodes)) {
				if (menuIndex == 0) {
					actionPending = true;
					return;
				}
			} else if (wasKeyReleased(rightKeyCodes) && menuIndex == 1) {
				actionPending = true;
				return;
			}
		}

		if ((hasKeyMask(16384, false) || hasKeyMask(32, false)) && !actionPending2) {
			actionPending2 = true;
			playEffect(24);
		}

		// A confirmed choice only takes effect once the cursor animation has finished, so the
		// selection feedback is always seen first.
		if (cursor.isFinished() && actionPending2) {
			actionPending2 = false;
			cursor.reset();
			if (menuIndex == 0) {
				switch (pendingScreen) {
					case 25:
						quitFlag = true;
						resetLevel();
						break;
					case 27:
						paused = true;
						setGameState(6);
						break;
					case 28:
						setGameState(18);
						helpOpen = false;
						pageOpen = false;
						lastGameMode = 1;
						selectFirstEmpty();
						ladderOpen = true;
						playEffect(24);
						break;
					case 172:
						elapsedTime -= slotScores[3];
						scoreTotal += slotScores[activeSlot];
						// The total is capped at 2,000,000,000, under the int limit of
						// 2,147,483,647.
						if (scoreTotal > 2000000000L) {
							scoreTotal = 2000000000L;
						}
						// The index wraps past the last digit. For example, carIndex 8 gives (8 +
						// 3) % 10 = 1.
						bonusCounts[(carIndex + 3) % digitOrder.length]++;
						persistRecords(true);
						setGameState(pendingCommand);
						pauseSound();
						playEffect(22);
						break;
					case 230:
						resetGameState();
						setGameState(9);
						setPageLevel(0);
						break;
					case 331:
						persistRecords(true);
						setGameState(28);
						playSoundLooped(8, -1);
						break;
					case 334:
						setGameState(25);
						playEffect(24);
						break;
					case 438:
						if (dragging) {
							resetGameState();
							dragging = true;
							setGameState(9);
							playSoundOnce(1);
							setPageLevel(13);
							pickTheme();
						}
						break;
				}
			} else if (menuIndex == 1) {
				switch (pendingScreen) {
					case 25:
						setGameState(pendingCommand);
						if (pendingCommand == 9) {
							subState = savedSubState;
						}
						// These saved values make restoreMenu give menuIndex 0, pageStart 0 and
						// cursorRow2 1, the same position setGameState(7) sets.
						if (pendingCommand == 7) {
							frameCounter2 = 0;
							savedTabIndex = 0;
							savedAnimMode = 1;
						}
						playEffect(24);
						// This must run after setGameState, which zeroes menuIndex. Called
						// earlier, its restored values would be overwritten.
						restoreMenu();
						break;
					case 27:
						paused = false;
						setGameState(6);
						break;
					case 28:
						// The state is assigned directly instead of through setGameState, so the
						// list position is not reset before restoreMenu.
						gameState2 = pendingCommand;
						if (!helpOpen) {
							subState = 5;
						}
						restoreMenu();
						playEffect(24);
						break;
					case 172:
						setGameState(pendingCommand);
						playEffect(24);
						break;
					case 230:
						setGameState(18);
						playEffect(24);
						break;
					case 331:
						setGameState(31);
						playEffect(24);
						break;
					case 334:
						setGameState(pendingCommand);
						restoreMenu();
						playEffect(24);
						break;
					case 438:
						setGameState(18);
						playEffect(24);
						break;
				}
			}

			// Dialog state is cleared after every confirmed choice, including screens that no
			// switch case matches.
			savedSubState = -1;
			pendingCommand = -1;
			actionPending2 = false;
		}
	}

	private static void drawMenu(Graphics g) {
		drawBackground(g);
		drawFooterBar(g);
		setPhase(0x7F000000);
		drawInfoBox(g, 19, 81, 202, 98);

		if (pendingScreen >= 0) {
			String text = strings[pendingScreen];
			String fitted = textRenderer.wrapText(text, 204);
			textRenderer.setPalette(3);
			textRenderer.drawSubstring(g, fitted, 122, 130, 3, 0, fitted.length());
			textRenderer.setPalette(0);
		}

		int itemWidth = iconDrawer.getFrameWidth(iconDrawer.getFrame(3, 0));
		int itemHeight = iconDrawer.getFrameHeight(iconDrawer.getFrame(3, 0));

		for (int row = 0; row < 2; row++) {
			// Two rows are stacked 15 px apart, starting at y = 240. Text is centred at half the
			// row height.
			int rowY = 240 + row * (15 + itemHeight);
			if (row == menuIndex) {
				drawHighlightRow(g, rowY, itemWidth, itemHeight);
				// The selected row shows the unpressed frame while a key release is pending,
				// unless the dialog is in the dragging2 mode.
				if (actionPending && !dragging2) {
					iconDrawer.paintFrame(g, 3, 0, 120, rowY, 0, 0, 0);
				} else {
					iconDrawer.paintFrame(g, 4, 0, 120, rowY, 0, 0, 0);
				}
				if (actionPending2) {
					cursor.setAnim(42, 1);
					cursor.setPosition(120, rowY);
					cursor.draw(g);
				}
			} else {
				iconDrawer.paintFrame(g, 3, 0, 120, rowY, 0, 0, 0);
			}
			setButtonState(row, menuIndex);
			if (row == 0) {
				textRenderer.drawString(g, strings[47], 120, rowY + (itemHeight >> 1), 3);
			} else {
				textRenderer.drawString(g, strings[48], 120, rowY + (itemHeight >> 1), 3);
			}
			flushTextRow();
		}
	}

}
