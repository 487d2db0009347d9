import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	private static boolean loadingGame = true;
	public static boolean soundEnabled = false;
	public static String[] textLines;
	public static int progress = 0;
	public static int menuIndex = 0;
	public static int mode = 0;
	public static Random random = new Random();
	public static int lineCount = 2;
	public static int firstLine = 0;
	public static SpriteSheet mainFont = null;
	public static int flags = 0;
	private static boolean adhocLeft = false;
	private static boolean newBadgeShown = false;
	private static SpriteSheet cursorImage = null;
	private SpriteSheet logoSheet = null;
	private SpriteSheet splashSheet = null;
	private static SpriteSheet splashOverlay = null;
	private static SpriteSheet textFont = null;
	private static SpriteSheet animatorSheet = null;
	public static SpriteSheet backgroundSprite = null;
	public static SpriteSheet backSprite = null;
	public static Sprite animator = null;
	public static Sprite banner = null;
	public static Sprite rightSprite = null;
	public static SpriteSheet iconSprite = null;
	public static SpriteSheet boardSprite = null;
	public static Sprite choicePanel = null;
	public static Sprite altChoicePanel = null;
	public static SpriteSheet cellSprite = null;
	public static SpriteSheet digitSprite = null;
	public static SpriteSheet highlightSprite = null;
	public static SpriteSheet backLayer = null;
	public static SpriteSheet arrowSprite = null;
	public static SpriteSheet frameLayer = null;
	public static Sprite frameSprite = null;
	public static SpriteSheet auditionLayer = null;
	public static SpriteSheet bannerSprites = null;
	public static SpriteSheet buttonImage = null;
	public static Sprite leftArrow = null;
	public static Sprite rightArrow = null;
	public static Sprite cursor = null;
	public static SpriteSheet arrowImage = null;
	public static SpriteSheet audienceSheet = null;
	private Sprite audienceSprite = null;
	private static SpriteSheet dialogSheet = null;
	private static SpriteSheet dialogIconSheet = null;
	private SpriteSheet bottomSheet = null;
	private SpriteSheet pieceSheet = null;
	private Sprite[] pieceSprites = new Sprite[7];
	private static SpriteSheet backdropSheet = null;
	private static SpriteSheet boxSheet = null;
	private static Sprite boxSprite = null;
	private static SpriteSheet boxExtraSheet = null;
	private static SpriteSheet congratsSheet = null;
	private static Sprite congratsSprite = null;
	private static SpriteSheet gaugeSheet = null;
	private static Sprite gaugePanel = null;
	private static boolean roundStarted = false;
	private static boolean roundEnded = false;
	private static int roundNumber = 1;
	private static final int[] ROUND_PICKS = new int[] {6, 5, 4, 3, 1, 1, 1, 1, 1};
	private static int picksLeft = ROUND_PICKS[0];
	public static int mode3;
	public static long startTime = 0L;
	public static int gameState2 = 0;
	public static int pendingKeys;
	private static SpriteSheet aspect = null;
	private static Sprite aspectSprite = null;
	public static SpriteSheet[] bannerSheets = null;
	public static int subState = 0;
	public static int lastSelected = 0;
	private boolean returnPending = false;
	public static int introStep = 0;
	private static boolean dialogVisible = true;
	public static int variantIndex = 0;
	private static int screenId = 1;
	public static boolean pendingExit = false;
	private static int animationId;
	public static final boolean[] flagTable;
	public static boolean redrawNeeded;
	private static int gameState;
	public int frameOffset = 0;
	private static Player player;
	public static final int[] menuActions;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int textIndex;
	private static boolean autoPlay;
	public static SpriteSheet cardSprite;
	public static Sprite cardAnimation;
	public static SpriteSheet licensorLogo;
	private static int barBorderColor;
	private static int barFillColor;
	private static int pickCount;
	public static SpriteSheet buttonSheet;
	public static SpriteSheet aboutBanner;
	public static Sprite infoBox;
	public int scrollOffset = 0;
	public static char inputChar;
	public static int total;
	public static int amount;
	public static int limit;
	public static int offset;
	public static int delta;
	public static int target;
	public static int result;
	private static int Size;
	private static boolean choiceMade;
	private static boolean resetSlots;
	private static int roundState;
	public static boolean inTutorial;
	public static boolean challengeMode;
	private static int unlockedSlots;
	private static int currentSlot;
	private int altScore = 0;
	private int seat = 0;
	private static int[] slotValues;
	public static String[] texts;
	public static int stage;
	public static boolean pointerDown;
	public static int itemCount;
	public static int itemIndex;
	public static int pageIndex;
	public static boolean tapConfirmed;
	public static boolean selectionPending;

	private void handleMenuInput4()
	{
		if(!selectionPending)
		{
			if(pointerDown)
			{
				// While the pointer is held down, the row under it is only highlighted. Rows are
				// 200 px wide from x=20 and 35 px tall, with tops 38 px apart starting at y=116.
				if(isInsideRect(20, 116, 200, 35))
					menuIndex = 0;
				else
				if(isInsideRect(20, 154, 200, 35))
					menuIndex = 1;
				else
				if(isInsideRect(20, 192, 200, 35))
					menuIndex = 2;
				else
				if(isInsideRect(20, 230, 200, 35))
					menuIndex = 3;
				else
				if(isInsideRect(20, 268, 200, 35))
					menuIndex = 4;
			} else
			if(wasTappedIn(20, 116, 200, 35))
			{
				// A tap on a row that is not highlighted only moves the highlight. A tap on the
				// row that is already highlighted queues the same key mask as the confirm keys.
				if(menuIndex != 0)
					menuIndex = 0;
				else
					pendingKeys = 49184;
			} else
			if(wasTappedIn(20, 154, 200, 35))
			{
				if(menuIndex != 1)
					menuIndex = 1;
				else
					pendingKeys = 49184;
			} else
			if(wasTappedIn(20, 192, 200, 35))
			{
				if(menuIndex != 2)
					menuIndex = 2;
				else
					pendingKeys = 49184;
			} else
			if(wasTappedIn(20, 230, 200, 35))
			{
				if(menuIndex != 3)
					menuIndex = 3;
				else
					pendingKeys = 49184;
			} else
			if(wasTappedIn(20, 268, 200, 35))
				if(menuIndex != 4)
					menuIndex = 4;
				else
					pendingKeys = 49184;
			// A release over the highlighted row sets tapConfirmed and returns, so the key
			// handling below is skipped for this call.
			if(wasReleasedIn(20, 116, 200, 35) && menuIndex == 0)
			{
				tapConfirmed = true;
				return;
			}
			if(wasReleasedIn(20, 154, 200, 35) && menuIndex == 1)
			{
				tapConfirmed = true;
				return;
			}
			if(wasReleasedIn(20, 192, 200, 35) && menuIndex == 2)
			{
				tapConfirmed = true;
				return;
			}
			if(wasReleasedIn(20, 230, 200, 35) && menuIndex == 3)
			{
				tapConfirmed = true;
				return;
			}
			if(wasReleasedIn(20, 268, 200, 35) && menuIndex == 4)
			{
				tapConfirmed = true;
				return;
			}
		}
		// Moving past either end of the list wraps to the other end. For example, going up from
		// index 0 lands on menuActions.length - 1.
		if(hasKeyMask(1028, false) && !selectionPending)
		{
			menuIndex--;
			if(menuIndex < 0)
				menuIndex = menuActions.length - 1;
			playEffect(23);
		} else
		if(hasKeyMask(2304, false))
		{
			menuIndex++;
			if(menuIndex >= menuActions.length)
				menuIndex = 0;
			playEffect(23);
		} else
		if(hasKeyMask(49184, false) && !selectionPending)
			selectionPending = true;
		// The back key does the same as the menu action with code 20.
		if(hasKeyMask(65536, false) && !selectionPending)
		{
			redrawNeeded = true;
			if(inTutorial)
			{
				gameState2 = 8;
				playEffect(25);
			} else
			{
				setPageLevel(lastSelected);
			}
			if(returnPending)
			{
				returnPending = false;
				dialogVisible = true;
			}
		}
		// The action is deferred until the cursor animation ends. The cursor is reset before
		// handleMenuSelect runs, so the next selection animates again.
		if(cursor.isFinished() && selectionPending)
		{
			selectionPending = false;
			cursor.reset();
			handleMenuSelect();
			playEffect(24);
		}
	}

	private void handleMenuSelect()
	{
		// menuIndex is used directly as an array index, so it must stay in 0..menuActions.length -
		// 1.
		switch(menuActions[menuIndex])
		{
		default:
			break;

		case 20: // '\024'
			redrawNeeded = true;
			if(inTutorial)
			{
				gameState2 = 8;
			} else
			{
				setPageLevel(lastSelected);
			}
			if(returnPending)
			{
				returnPending = false;
				dialogVisible = true;
			}
			break;

		case 21: // '\025'
			// Turning sound off also pauses what is playing. Turning it on does not restart
			// anything here.
			soundEnabled = !soundEnabled;
			if(!soundEnabled)
			{
				pauseSound();
			}
			break;

		case 24: // '\030'
			// The first argument is 19 during the tutorial and 9 otherwise. The second argument is
			// the same in both branches.
			if(inTutorial)
			{
				openMenu(19, 25);
			} else
			{
				openMenu(9, 25);
			}
			break;

		case 23: // '\027'
			if(inTutorial)
			{
				openMenu(19, 28);
			} else
			{
				openMenu(9, 28);
			}
			break;

		case 22: // '\026'
			redrawNeeded = true;
			menuIndex = 0;
			gameState2 = 22;
			break;
		}
	}

	private static void setupTextPage(int index, String text, int width, int lines)
	{
		textLines = null;
		// Index -1 means no prefix from texts; otherwise texts[index] is placed in front of text
		// before decoding and wrapping.
		if(index != -1)
		{
			textLines = textFont.wrapText(decodeText((new StringBuffer()).append(texts[index]).append(text).toString()), width);
		} else
		{
			textLines = textFont.wrapText(decodeText(text), width);
		}
		// A lines value of -1 sizes the box to every wrapped line. Any other value fixes the
		// visible line count, and firstLine scrolls through the rest.
		if(lines == -1)
		{
			lineCount = textLines.length;
		} else
		{
			lineCount = lines;
		}
		textIndex = index;
		firstLine = 0;
		// 12 px is added to the wrap width to allow for the panel borders. Height uses 15 px per
		// line plus 9 px. For example, width 200 with 3 lines gives a 212 x 54 box at x = 120 -
		// 106 = 14, y = 87 - 54 - 4 = 29.
		width += 12;
		int height = lineCount * 15 + 9;
		// The box is centred on x = 120, half of the 240 px screen. Its bottom edge always sits at
		// y = 83.
		dialogX = 120 - (width >> 1);
		dialogY = 87 - height - 1 - 3;
		dialogWidth = width;
		dialogHeight = height;
		dialogVisible = true;
	}

	private void drawPanel(Graphics graphics, int x, int y, int w, int h)
	{
		drawPanelWithAlpha(graphics, x, y, w, h, false, 0);
		drawTextLines(graphics, textLines, y);
	}

	private static void drawPanelWithAlpha(Graphics graphics, int x, int y, int w, int h, boolean fill, int alpha)
	{
		if(fill)
		{
			dialogSheet.beginBlend();
			dialogSheet.setBlendAlpha(alpha);
		}
		// The clip is set back to the full 240 x 400 screen before each narrower clip. The top and
		// bottom edge tiles are clipped 6 px in from each side so they do not draw over the corner
		// pieces.
		graphics.setClip(x, y, w, h);
		int tileW = dialogSheet.getModuleWidth(0);
		int tileH = dialogSheet.getModuleHeight(1);
		int rowY = y + dialogSheet.getModuleHeight(0);
		int colX = x;
		int sideW = dialogSheet.getModuleWidth(1);
		graphics.setClip(0, 0, 240, 400);
		graphics.setClip(x + 6, y, w - 12, h);
		for(int endX = x + w; colX < endX; colX += tileW)
			dialogSheet.drawModule(graphics, 0, 0, colX, y, 0, 0, 0);

		graphics.setClip(0, 0, 240, 400);
		// The side and middle rows are clipped 6 px short of the bottom so they stop above the
		// bottom corners.
		graphics.setClip(x, y, w, h - 6);
		for(int endY = rowY + h; rowY < endY; rowY += tileH)
		{
			dialogSheet.drawModule(graphics, 0, 1, x, rowY, 0, 0, 0);
			if(fill)
			{
				// The alpha goes in the top byte of a white ARGB colour. For example, alpha 0x80
				// gives 0x80FFFFFF.
				setFillColor((alpha & 0xff) << 24 | 0xffffff);
				fillSpan(graphics, x + sideW, rowY, w - sideW, tileH);
			} else
			{
				graphics.setColor(255, 255, 255);
				graphics.fillRect(x + sideW, rowY, w - sideW, tileH);
			}
			dialogSheet.drawModule(graphics, 0, 1, x + w, rowY, 1, 0, 0);
		}

		graphics.setClip(0, 0, 240, 400);
		graphics.setClip(x, y, w, h);
		// Corners are drawn after the sides so they sit on top. Transforms 0 to 3 pick the
		// orientation for each corner.
		dialogSheet.drawModule(graphics, 0, 2, x, y, 0, 0, 0);
		dialogSheet.drawModule(graphics, 0, 2, x + w, y, 1, 0, 0);
		dialogSheet.drawModule(graphics, 0, 2, x, y + h, 2, 0, 0);
		dialogSheet.drawModule(graphics, 0, 2, x + w, y + h, 3, 0, 0);
		graphics.setClip(0, 0, 240, 400);
		graphics.setClip(x + 6, y, w - 12, h);
		for(int bottomX = x, endX = x + w; bottomX < endX; bottomX += tileW)
			dialogSheet.drawModule(graphics, 0, 0, bottomX, y + h, 2, 0, 0);

		graphics.setClip(0, 0, 240, 400);
		if(autoPlay)
		{
			if(subState == 0 || subState == 4 || subState == 11)
				dialogIconSheet.drawModule(graphics, 0, 0, 94, y + h - 2, 0, 0, 0);
			else
			if(subState == 7)
				dialogIconSheet.drawModule(graphics, 0, 0, 84, y + h - 2, 0, 0, 0);
			else
			if(gameState2 == 8)
				dialogIconSheet.drawModule(graphics, 0, 0, 94, y + h - 2, 0, 0, 0);
		}
		int iconW = buttonImage.getFrameWidth(buttonImage.getFrameModule(19, 0));
		int iconH = buttonImage.getFrameHeight(buttonImage.getFrameModule(19, 0));
		if(!fill && autoPlay)
		{
			buttonImage.drawFrame(graphics, 19, 0, x + 0 + w - (iconW << 1), y + 2 + h - (iconH << 1), 0, 0, 0);
			// blinking prompt at the bottom of the screen
			if(inTutorial)
			{
				// mode3 % 10 > 5 is true for 4 values out of every 10, which makes the prompt
				// blink.
				if(mode3 % 10 > 5 && screenId != 9 && roundState != 1 && gameState != 3)
				{
					mainFont.setPalette(3);
					mainFont.drawString(graphics, texts[59], 120, 372, 3);
				}
			} else
			if(mode3 % 10 > 5 && screenId != 9 && gameState != 3)
			{
				mainFont.setPalette(3);
				mainFont.drawString(graphics, texts[59], 120, 372, 3);
			}
		}
		if(fill)
			dialogSheet.endBlend();
	}

	private static void drawPanelNoShadow(Graphics graphics, int x, int y, int w, int h, boolean bool, int alpha)
	{
		// autoPlay is always left true afterwards, whatever it was before this call.
		autoPlay = false;
		drawPanelWithAlpha(graphics, x, y, w, h, bool, alpha);
		autoPlay = true;
	}

	private static void drawTextLines(Graphics graphics, String[] strings, int y)
	{
		y += 6;
		// Draws at most lineCount lines starting at firstLine and skips any index past the end of
		// the array. The 15 px step matches the height used in setupTextPage.
		for(int line = firstLine; line < firstLine + lineCount; line++)
			if(line < strings.length)
			{
				textFont.setPalette(0);
				textFont.drawString(graphics, strings[line], 120, y, 1);
				y += 15;
			}

	}

	// Draws the logo and loads one resource group per call.
	private void drawLoadingStep(Graphics graphics)
	{
		if(logoSheet == null)
		{
			beginAssetGroup("/GL");
			logoSheet = loadSpriteSheet(0, 0);
			clearLoadQueue();
		}
		try
		{
			graphics.drawImage(Image.createImage("/Logo.png"), 0, 0, 0);
		}
		catch(Exception _ex) { }
		try
		{
			// pickCount advances once per call, so each frame runs one loading step. If a step
			// throws, the exception is swallowed and the counter has already moved on, so that
			// step is never retried.
			switch(pickCount++)
			{
			case 0: // '\0'
				beginAssetGroup("/BIN");
				SpriteSheet.frameTick = loadSoundData(0);
				clearLoadQueue();
				prepareFonts();
				// The text table has to be in place before any later step or screen reads texts.
				loadTextBlock("/TEXT", 0);
				texts = readTextResources();
				break;

			case 1: // '\001'
				persistRecords(false);
				beginAssetGroup("/ENDEMOL");
				licensorLogo = loadSpriteSheet(0, 0);
				licensorLogo.buildImages(0, 0, -1, -1);
				licensorLogo.finishImages();
				clearLoadQueue();
				beginAssetGroup("/SP");
				splashSheet = loadSpriteSheet(0, 0);
				splashSheet.buildImages(0, 0, -1, -1);
				splashSheet.finishImages();
				splashOverlay = loadSpriteSheet(1, 0);
				clearLoadQueue();
				break;

			case 2: // '\002'
				beginAssetGroup("/MMG");
				cursorImage = loadSpriteSheet(0, 0);
				cursorImage.buildImages(1, 0, -1, -1);
				cursorImage.finishImages();
				cursorImage.setPalette(1);
				clearLoadQueue();
				DeviceInfo.init(GloftAPL2.instance, this, 240, 400);
				adhocLeft = DeviceInfo.isActive();
				if(!newBadgeShown && adhocLeft)
				{
					Image.createImage("/new.png");
					break;
				}
				return;

			case 3: // '\003'
				beginAssetGroup("/F");
				textFont = loadSpriteSheet(1, 0);
				mainFont = loadSpriteSheet(0, 0);
				clearLoadQueue();
				break;

			case 4: // '\004'
				beginAssetGroup("/MT");
				buttonSheet = loadSpriteSheet(0, 0);
				aboutBanner = loadSpriteSheet(1, 0);
				aboutBanner.buildImages(0, 0, -1, -1);
				aboutBanner.finishImages();
				clearLoadQueue();
				infoBox = new Sprite(buttonSheet);
				break;

			case 5: // '\005'
				beginAssetGroup("/SOUND");
				loadAllSounds();
				clearLoadQueue();
				beginAssetGroup("/EP");
				cardSprite = loadSpriteSheet(0, 0);
				cardSprite.buildImages(0, 0, -1, -1);
				cardSprite.finishImages();
				cardAnimation = new Sprite(cardSprite);
				clearLoadQueue();
				break;

			case 6: // '\006'
				bannerSheets = new SpriteSheet[3];
				beginAssetGroup("/BN");
				for(int step = 0; step < 3; step++)
					bannerSheets[step] = loadSpriteSheet(0 + step, 0);

				clearLoadQueue();
				beginAssetGroup("/PHE");
				aspect = loadSpriteSheet(0, 0);
				aspect.buildImages(0, 0, -1, -1);
				aspect.finishImages();
				aspectSprite = new Sprite(aspect);
				aspectSprite.setAnimation(0, 0);
				clearLoadQueue();
				break;

			case 7: // '\007'
				beginAssetGroup("/MM");
				buttonImage = loadSpriteSheet(0, 0);
				buttonImage.buildImages(0, 0, -1, -1);
				buttonImage.finishImages();
				auditionLayer = loadSpriteSheet(2, 0);
				auditionLayer.buildImages(0, 0, -1, -1);
				auditionLayer.finishImages();
				bannerSprites = loadSpriteSheet(3, 0);
				bannerSprites.buildImages(0, 0, -1, -1);
				bannerSprites.finishImages();
				clearLoadQueue();
				leftArrow = new Sprite(buttonImage);
				rightArrow = new Sprite(buttonImage);
				cursor = new Sprite(buttonImage);
				new Sprite(buttonImage);
				new Sprite(buttonImage);
				new Sprite(buttonImage);
				new Sprite(buttonImage);
				beginAssetGroup("/LI");
				frameLayer = loadSpriteSheet(0, 0);
				frameLayer.buildImages(0, 0, -1, -1);
				frameLayer.finishImages();
				frameSprite = new Sprite(frameLayer);
				clearLoadQueue();
				break;

			case 8: // '\b'
				beginAssetGroup("/D");
				// drawPanelWithAlpha depends on dialogSheet and dialogIconSheet, so panels can
				// only be drawn after this step has run.
				dialogSheet = loadSpriteSheet(0, 0);
				dialogIconSheet = loadSpriteSheet(1, 0);
				clearLoadQueue();
				break;

			case 9: // '\t'
				beginAssetGroup("/PRS");
				iconSprite = loadSpriteSheet(0, 0);
				boardSprite = loadSpriteSheet(1, 0);
				cellSprite = loadSpriteSheet(4, 0);
				cellSprite.buildImages(0, 0, -1, -1);
				cellSprite.finishImages();
				digitSprite = loadSpriteSheet(2, 0);
				highlightSprite = loadSpriteSheet(3, 0);
				backLayer = loadSpriteSheet(5, 0);
				arrowSprite = loadSpriteSheet(6, 0);
				choicePanel = new Sprite(iconSprite);
				altChoicePanel = new Sprite(boardSprite);
				choicePanel.setPosition(0, 80);
				altChoicePanel.setPosition(0, 80);
				choicePanel.setAnimation(0, 1);
				altChoicePanel.setAnimation(0, 1);
				break;

			case 10: // '\n'
				// This is the last step. Any later call falls through to the default branch and
				// loads nothing.
				logoSheet = null;
				setGameState(3);
				startTime = 0L;
				finishLoading();
				return;

			default:
				return;
			}
		}
		catch(Exception _ex) { }
	}

	private void releaseScreenAssets()
	{
		// Each sprite is released before its sheet reference is dropped. The method always ends by
		// resetting the round state.
		if(banner != null)
		{
			banner.release();
			banner = null;
		}
		if(rightSprite != null)
		{
			rightSprite.release();
			rightSprite = null;
		}
		if(boxSprite != null)
		{
			boxSprite.release();
			boxSprite = null;
		}
		if(audienceSprite != null)
		{
			audienceSprite.release();
			audienceSprite = null;
		}
		audienceSheet = null;
		backdropSheet = null;
		boxSheet = null;
		boxExtraSheet = null;
		for(int index = 0; index < 7; index++)
			if(pieceSprites[index] != null)
			{
				pieceSprites[index].release();
				pieceSprites[index] = null;
			}

		pieceSheet = null;
		if(animator != null)
		{
			animator.release();
			animator = null;
		}
		animatorSheet = null;
		backSprite = null;
		backgroundSprite = null;
		bottomSheet = null;
		arrowImage = null;
		if(congratsSprite != null)
		{
			congratsSprite.release();
			congratsSprite = null;
		}
		congratsSheet = null;
		if(gaugePanel != null)
		{
			gaugePanel.release();
			gaugePanel = null;
		}
		gaugeSheet = null;
		resetGameState();
	}

	private void resetGameState()
	{
		gameState = 0;
		progress = 0;
		roundEnded = false;
		pendingExit = false;
		roundStarted = false;
		altScore = 0;
		choiceMade = false;
		// The round starts with the first entry of ROUND_PICKS, which is 6.
		picksLeft = ROUND_PICKS[0];
		resetRandomStart();
		roundNumber = 1;
		Size = 0;
		subState = -1;
		introStep = 0;
		// variantIndex is only ever 0 or 7.
		variantIndex = Math.abs(random.nextInt() % 2) * 7;
		if(variantIndex < 0)
			variantIndex = 0;
	}

	private static void releaseMusic()
	{
		if(cardAnimation != null)
		{
			cardAnimation.release();
			cardAnimation = null;
		}
		cardSprite = null;
		bannerSheets = null;
	}

	// Draws the loading screen and loads one game resource group per call.
	private void drawScreen(Graphics graphics)
	{
		drawBackground(graphics);
		// The plain progress bar stands in until frameLayer and frameSprite exist. After that, a
		// text line and a frame animation are shown instead.
		if(frameLayer == null || frameSprite == null)
			drawProgressBar(graphics, 12);
		else
		{
			int oldPalette = mainFont.palette;
			mainFont.setPalette(3);
			mainFont.drawString(graphics, texts[17], 120, 157, 3);
			mainFont.setPalette(oldPalette);
			frameSprite.setAnimation(0, 0);
			frameSprite.setPosition(120, 200);
			frameSprite.paint(graphics);
		}
		try
		{
			// The steps run in numeric order from 0 to 12, one per call, so case 8 runs after case
			// 7 even though it is written earlier. Steps at 13 and beyond do nothing.
			switch(pickCount++)
			{
			case -2: 
			case -1: 
			default:
				break;

			case 0: // '\0'
				releaseMusic();
				releaseMenuAssets();
				cursorImage = null;
				break;

			case 1: // '\001'
				loadingGame = true;
				// The animator and background are only loaded when animatorSheet is null, so they
				// stay loaded across games until releaseScreenAssets drops them.
				if(animatorSheet == null)
				{
					beginAssetGroup("/W");
					animatorSheet = loadSpriteSheet(0, 0);
					animator = new Sprite(animatorSheet);
					animator.setPosition(0, 80);
					clearLoadQueue();
					beginAssetGroup("/HB");
					backgroundSprite = loadSpriteSheet(0, 0);
					backgroundSprite.buildImages(0, 0, -1, -1);
					backgroundSprite.finishImages();
					clearLoadQueue();
				}
				break;

			case 8: // '\b'
				subState = -1;
				if(inTutorial)
				{
					introStep = 1;
					animationId = 12;
					animator.reset();
					animator.setAnimation(animationId, 1);
				} else
				{
					introStep = 0;
				}
				variantIndex = Math.abs(random.nextInt() % 2) * 7;
				if(variantIndex < 0)
					variantIndex = 0;
				progress = 0;
				break;

			case 2: // '\002'
				beginAssetGroup("/B");
				backdropSheet = loadSpriteSheet(0, 0);
				clearLoadQueue();
				break;

			case 3: // '\003'
				beginAssetGroup("/CB");
				boxSheet = loadSpriteSheet(0, 0);
				boxSheet.buildImages(0, 0, -1, -1);
				boxSheet.finishImages();
				boxSprite = new Sprite(boxSheet);
				boxExtraSheet = loadSpriteSheet(1, 0);
				break;

			case 4: // '\004'
				beginAssetGroup("/PT");
				pieceSheet = loadSpriteSheet(0, 0);
				pieceSheet.buildImages(0, 0, -1, -1);
				pieceSheet.finishImages();
				for(int index = 0; index < 7; index++)
					pieceSprites[index] = new Sprite(pieceSheet);

				clearLoadQueue();
				if(challengeMode)
				{
					beginAssetGroup("/DL");
					gaugeSheet = loadSpriteSheet(0, 0);
					gaugeSheet.buildImages(0, 0, -1, -1);
					gaugeSheet.finishImages();
					gaugePanel = new Sprite(gaugeSheet);
					clearLoadQueue();
				}
				break;

			case 5: // '\005'
				beginAssetGroup("/DK");
				backSprite = loadSpriteSheet(0, 0);
				backSprite.buildImages(0, 0, -1, -1);
				backSprite.finishImages();
				clearLoadQueue();
				break;

			case 6: // '\006'
				beginAssetGroup("/MMG");
				cursorImage = loadSpriteSheet(0, 0);
				cursorImage.buildImages(0, 0, -1, -1);
				cursorImage.finishImages();
				cursorImage.setPalette(0);
				clearLoadQueue();
				break;

			case 7: // '\007'
				prepareIntro();
				break;

			case 9: // '\t'
				if(audienceSheet == null)
				{
					beginAssetGroup("/AUDIENCE");
					audienceSheet = loadSpriteSheet(0, 0);
					audienceSheet.buildImages(0, 0, -1, -1);
					audienceSheet.finishImages();
					audienceSprite = new Sprite(audienceSheet);
					clearLoadQueue();
				}
				// The audience sheet is loaded once, but the sprite is reset every time this step
				// runs.
				audienceSprite.reset();
				break;

			case 10: // '\n'
				beginAssetGroup("/DSG");
				arrowImage = loadSpriteSheet(0, 0);
				arrowImage.buildImages(0, 0, -1, -1);
				arrowImage.finishImages();
				clearLoadQueue();
				beginAssetGroup("/BO");
				bottomSheet = loadSpriteSheet(0, 0);
				bottomSheet.buildImages(0, 0, -1, -1);
				bottomSheet.finishImages();
				banner = new Sprite(bottomSheet);
				rightSprite = new Sprite(bottomSheet);
				banner.setPosition(0, 280);
				// rightSprite is placed so that frame 4 of bottomSheet lines up with the right
				// edge of the 240 px screen.
				rightSprite.setPosition(240 - bottomSheet.getFrameWidth(bottomSheet.getFrameModule(4, 0)), 280);
				break;

			case 11: // '\013'
				beginAssetGroup("/CONG");
				congratsSheet = loadSpriteSheet(0, 0);
				congratsSheet.buildImages(0, 0, -1, -1);
				congratsSheet.finishImages();
				clearLoadQueue();
				congratsSprite = new Sprite(congratsSheet);
				break;

			case 12: // '\f'
				persistRecords(false);
				if(challengeMode)
				{
					// Each slot owns 5 consecutive entries in slotValues. The block for
					// currentSlot is cleared when currentSlot is below unlockedSlots or when
					// resetSlots is set.
					if(currentSlot < unlockedSlots || resetSlots)
					{
						for(int slot = 0; slot < 5; slot++)
							slotValues[currentSlot * 5 + slot] = 0;

					}
					seat = 0;
					// seat ends up as the count of non-zero entries in the current slot's block,
					// from 0 to 5.
					for(int slot = 0; slot < 5; slot++)
						if(slotValues[currentSlot * 5 + slot] != 0)
							seat++;

					playSoundOnce(1);
					setPageLevel(13);
					pickTheme();
				} else
				{
					setPageLevel(0);
				}
				// frameOffset is between 0 and 21.
				frameOffset = Math.abs(random.nextInt() % 22);
				dialogVisible = false;
				inTutorial = false;
				// Entering state 9 ends the loading sequence.
				setGameState(9);
				break;
			}
		}
		catch(Exception _ex) { }
	}

	private static void drawProgressBar(Graphics graphics, int total)
	{
		graphics.setClip(0, 0, 240, 400);
		graphics.setColor(barBorderColor);
		// The outline is 101 px wide with its left edge at x=69. The fill starts 1 px inside it at
		// x=70.
		graphics.drawRoundRect(69, 384, 101, 3, 2, 2);
		graphics.setColor(barFillColor);
		// The fill width scales pickCount to 100 px. With total 12, pickCount 6 gives 50 px.
		graphics.fillRect(70, 385, (100 * pickCount) / total, 2);
	}
}
