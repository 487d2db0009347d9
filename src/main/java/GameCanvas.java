import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Screen and main-loop holder for the game. Nearly all state is static, so one instance is
 * assumed, and the static block below must finish before any of these fields are read.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static long lastKeyTime = 0L;
   private static boolean firstRun = true;
   public static boolean soundEnabled = false;
   public static String[] textLines;
   public static int frameCounter = 0;
   public static int menuIndex = 0;
   public static int savedMenuIndex = 0;
   public static Random random = new Random();
   public static int linesPerPage = 2;
   public static int firstPageLine = 0;
   public static SpriteSheet textRenderer = null;
   /**
    * This runs during class initialisation, so GloftAPL2.instance must already be set when
    * GameCanvas is first touched. If it is still null, getAppProperty throws and the class fails
    * to initialise (ExceptionInInitializerError). The value is null when the descriptor has no
    * MIDlet-Version attribute.
    */
   public static final String MIDLET_VERSION = GloftAPL2.instance.getAppProperty("MIDlet-Version");
   public static int moreGamesLabelIndex = 0;
   private static boolean moreGamesAvailable = false;
   private static boolean moreGamesVisited = false;
   private static SpriteSheet menuBackground = null;
   private SpriteSheet logoSheet = null;
   private SpriteSheet splashSheet = null;
   private static SpriteSheet keyboardSheet = null;
   private static SpriteSheet smallFont = null;
   private static SpriteSheet presenterSheet = null;
   public static SpriteSheet backgroundImage = null;
   public static SpriteSheet backSprite = null;
   public static Sprite presenterSprite = null;
   public static Sprite banner = null;
   public static Sprite rightSprite = null;
   public static SpriteSheet bodySpriteA = null;
   public static SpriteSheet bodySpriteB = null;
   public static Sprite baseSpriteA = null;
   public static Sprite baseSpriteB = null;
   public static SpriteSheet topSprite = null;
   public static SpriteSheet headSpriteA = null;
   public static SpriteSheet headSpriteB = null;
   public static SpriteSheet layerSpriteA = null;
   public static SpriteSheet layerSpriteB = null;
   public static SpriteSheet loadingSheet = null;
   public static Sprite loadingSprite = null;
   public static SpriteSheet auditionLayer = null;
   public static SpriteSheet bannerSprites = null;
   public static SpriteSheet buttonImage = null;
   public static Sprite leftArrow = null;
   public static Sprite rightArrow = null;
   public static Sprite cursor = null;
   public static SpriteSheet frameImage = null;
   public static SpriteSheet boardBackground = null;
   public static SpriteSheet overlayImage = null;
   private Sprite audienceSprite = null;
   private static SpriteSheet dialogSheet = null;
   private static SpriteSheet dialogIconSheet = null;
   private SpriteSheet bottomBarSheet = null;
   private SpriteSheet valueLabelSheet = null;
   /**
    * Seven entries, the same count as the slot arrays below.
    */
   private Sprite[] valueLabelSprites = new Sprite[7];
   private static SpriteSheet boxGridSheet = null;
   private static SpriteSheet boxSheet = null;
   private static Sprite revealSprite = null;
   private static SpriteSheet boxValueSheet = null;
   private static SpriteSheet congratsSheet = null;
   private static Sprite resultSprite = null;
   private static SpriteSheet gaugeSheet = null;
   private static Sprite gaugePanel = null;
   private static int phase = 1;
   private static boolean initialized = false;
   private static boolean roundComplete = false;
   /**
    * -1 is the starting value for these three screen fields, so -1 cannot also be used as a real
    * screen number.
    */
   private static int heldValue = -1;
   private static int chosenIndex = -1;
   private static int chosenNumber = -1;
   private static int roundNumber = 1;
   /**
    * Nine entries, starting high and dropping to 1 from index 4 on.
    */
   private static final int[] boxesPerRound = {6, 5, 4, 3, 1, 1, 1, 1, 1};
   /**
    * Reads boxesPerRound while the class is initialising, so boxesPerRound must stay declared above this
    * line (a forward reference will not compile). The start value is boxesPerRound[0] = 6.
    */
   private static int boxesToOpen = boxesPerRound[0];
   private static String roundText = null;
   private static String quotaText = null;
   private static int roundTextWidth = 0;
   private static int quotaTextWidth = 0;
   private static int revealDelay = 0;
   private static int valueEntryY = 0;
   private static int focusIndex = 0;
   private static int valueBoardMode = 1;
   public static volatile boolean appHidden = false;
   public boolean needsRestart = true;
   public boolean wasInterrupted = false;
   public static boolean quitFlag = false;
   public long lastFrameTime = 0L;
   public static int blinkTick;
   public static boolean firstPaint = true;
   public static int soundPlayCount = 0;
   public static int soundStopCount = 0;
   /**
    * Every menu index starts at -1 until a menu sets it.
    */
   public static int dialogReturnState = -1;
   public static int savedSubState = -1;
   public static int savedCursorRow = -1;
   public static int savedPageStart = -1;
   public static int dialogTextId = -1;
   public static boolean ladderOpen = false;
   public static long screenTicks = 0L;
   public static int gameState = 0;
   public static int previousState = -1;
   public static boolean scrollReset = false;
   public static int lastSelectedIndex = 1;
   public static boolean pendingSelect = false;
   public static boolean pointerSelect = false;
   public static int keysHeld;
   public static int pendingKeys;
   public static int keysDown;
   public static int releasedKeys;
   /**
    * Fixed capacity of 64. animationCount counts the used entries and must stay within 0..64.
    */
   public static Sprite[] spritePool = new Sprite[64];
   public static int animationCount = 0;
   private static SpriteSheet cursorSprite = null;
   private static Sprite cursorActor = null;
   private static int[] menuOrder = {0, 1, 2, 3};
   /**
    * Four entries, one per value in menuOrder (0..3). Keep both arrays the same length.
    */
   public static final int[] menuTextIds = {453, 450, 451, 452};
   public static int verticalBobOffset = 0;
   public static boolean bobUp = false;
   public static int nextState = -1;
   /**
    * shopItemIds, shopPrices and ITEM_NAME_IDS each hold ten entries and are read in parallel by
    * item index.
    */
   public static final int[] shopItemIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
   public static final int[] shopSpriteRefs = {0, 2, 0, 3, 2, 1, 0, 4, 1, 0, 2, 0, 0, 1, 1, 2, 0, 5, 1, 1, 0, 0};
   /**
    * Prices never decrease along the array. The largest, 6,000,000, still fits in an int, while
    * the money total is kept in a long.
    */
   public static final int[] shopPrices = {10000, 15000, 20000, 20000, 50000, 100000, 500000, 2000000, 5000000, 6000000};
   public static final int[] ITEM_NAME_IDS = {163, 165, 170, 169, 162, 164, 161, 166, 168, 167};
   public static final int[] shopDescTextIds = {441, 440, 449, 448, 446, 442, 444, 443, 447, 445, 439};
   /**
    * The length comes from ITEM_NAME_IDS, so adding an item grows this array. It also grows
    * SAVE_RECORD_SIZE, which adds one byte per item. Counts are bytes, so each one is limited to
    * -128..127.
    */
   public static byte[] itemCounts = new byte[ITEM_NAME_IDS.length];
   public static long totalSpent = 0L;
   public static int scrollTicks = 0;
   public static int shopOffset = 0;
   /**
    * The nine slot arrays are parallel: each has seven entries, indexed by the same slot number.
    */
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
   public static int descriptionX = 0;
   public static int descriptionScrollSpeed = 2;
   public static int subState = 0;
   public static int previousSubState = 0;
   private boolean returnPending = false;
   public static int introStep = 0;
   private static boolean drawing = true;
   public static int fadeAlpha = 0;
   public static int variantIndex = 0;
   public static int roundIntroStep = 0;
   private static int page = 1;
   public static int messageVariant = -1;
   public static int currentOffer = 0;
   public static int highestOffer = 0;
   public static boolean fromRules = false;
   public boolean commentaryPainted = false;
   public static int bandHeight;
   public static int pose;
   public static boolean cursorShown;
   public static boolean sliding;
   public static int buttonSlideOffset;
   private static int animationId;
   public static int openedPrize;
   public static boolean declineSelected;
   /**
    * These blank finals get their only assignment in the static block below. Removing that
    * assignment, or adding a second one, will not compile.
    */
   public static final boolean[] boxTaken;
   public static final boolean[] prizeTaken;
   public static final int[] slotValues;
   public static int[] shuffledMap;
   /**
    * Twenty-four goals in rising order, one per achievement index. This matches the 24-entry
    * achievement arrays and optionIds.
    */
   public static final int[] prizeValues;
   private static int boxCursorRow;
   private static int boxCursorCol;
   private static int achievementPopup;
   private static int achievementTimer;
   private static final int[][] gridLayout;
   public static int revealProgress;
   /**
    * freeCount must equal freeSlots.length (24). Change both together.
    */
   private int freeCount = 24;
   private int[] freeSlots = new int[24];
   private int lockTimer = 0;
   public static boolean redrawNeeded;
   private static int dialogY;
   public static boolean boxChosen;
   private int swapPhase = 1;
   private int previousIndex = -1;
   private static int slideX;
   private static int slideY;
   private boolean lowValueRevealed = false;
   private boolean highValueRevealed = false;
   private int lastHintVariant = 0;
   private int answerRevealTick = 0;
   private int answerRevealSlot = 0;
   private static int finalRevealPhase;
   public boolean showPayout = false;
   private static int slideRange;
   private static int revealSlideOffset;
   private static int slideTimer;
   public int frameOffset = 0;
   public static long careerMoney;
   public static int careerMoneyCents;
   public static long quickGameMoney;
   public static int quickGameMoneyCents;
   public static int lastPlayedLevel;
   private int summaryPage = 0;
   private static int offerDiscount;
   private static Player musicPlayer;
   private static byte[][] soundData;
   private static int currentSound;
   public static boolean soundResumePending;
   public static int currentSoundLoops;
   public static int interruptedSound;
   public static final int[] settingsItems;
   private static int textBoxX;
   private static int textBoxY;
   private static int textBoxWidth;
   private static int textBoxHeight;
   private static int messageIndex;
   private static int messageCount;
   private static boolean panelIconsShown;
   public static SpriteSheet cardSprite;
   public static Sprite cardAnimation;
   public static SpriteSheet licensorLogo;
   public static boolean boardOpen;
   private static int progressOutlineColor;
   private static int progressFillColor;
   private static int loadStep;
   public static SpriteSheet buttonSheet;
   public static SpriteSheet titleSheet;
   public static Sprite scoreActor;
   public static int bobOffset;
   public static boolean bobDirection;
   public int lastMenuItem = 0;
   public static final int[] MAIN_MENU_IDS;
   public static int arrowOffset;
   public static boolean arrowDirection;
   public static boolean soundToggle;
   public int[] activeMenu;
   public static int pageStart;
   public static int cursorRow;
   public static int textScrollX;
   public static int textScrollDirection;
   private int aboutScrollY = -200;
   public static int resetFlag;
   public static final int[] OPTIONS_MENU_IDS;
   public static final int[] HELP_MENU_IDS;
   public String[] wrappedLines;
   public int firstVisibleLine = 0;
   public int statsPage = 0;
   public static final int[] statsMenuIds;
   public static boolean showCareerStats;
   public static boolean openedFromMenu;
   public static int[] careerScoreHistory;
   public static int[] quickScoreHistory;
   public static boolean nameFull;
   public static char currentChar;
   public static String playerName;
   public static final char[][] letterTable;
   public static int playerCharacterType;
   public static int chosenOptionIndex;
   public static int[] optionIds;
   public static int tapLetterCount;
   public static int tapLetterIndex;
   public static int nameCharCount;
   public static int pendingTapKey;
   public static final int[] menuItemCodes;
   public static int cellW;
   public static int cellH;
   public static int iconFrameW;
   public static int iconH;
   public static int nameHintX;
   public static int reinitSaved;
   private static RecordStore recordStore;
   public static int reinitValue;
   public static int storedReinitValue;
   public static byte[] recordBytes;
   private static int lastScore;
   private static boolean dealTaken;
   private static boolean hasSave;
   private static boolean challengeCompleted;
   private static int[] levelScores;
   private static int careerBestBoxPrize;
   private static int careerLowestBoxPrize;
   private static int careerBestDeal;
   private static int careerLowestDeal;
   private static int quickBestBoxPrize;
   private static int quickLowestBoxPrize;
   private static int quickBestDeal;
   private static int quickLowestDeal;
   private static String nameText;
   private static int nameLength;
   public static final int SAVE_RECORD_SIZE;
   public static final int[] levelGoals;
   private static int careerScreen;
   public static int levelIntroStep;
   public static int completedRows;
   public static int gridRow;
   public static int gridCol;
   public static int lastGridRow;
   public static int lastGridCol;
   public static int currentLevel;
   public static boolean inCareerIntro;
   public static boolean careerMode;
   public static boolean challengeMode;
   public int filledCount = 0;
   public static boolean unlockLevelsCheat;
   private static int highestUnlockedStage;
   private static int stageIndex;
   private static String altPlayerName;
   private static int altCharacterType;
   private static int altHeadVariant;
   private static int altHeadPalette;
   private static int altBodyPalette;
   private static int altBackPalette;
   private static final int[] themeTable;
   private int[] answerRow;
   private static int tileStep;
   private int animStep = 1;
   private int bidCursor = 1;
   private int[] bidDigits = new int[6];
   private int bidAmount = 0;
   private boolean confirmed = false;
   private boolean bidAccepted = false;
   private boolean gaugeShown = false;
   public static int bidResultStep;
   private boolean seatBidAccepted = false;
   private int seat = 0;
   private static int[] scoreTable;
   private boolean stageTargetMet = false;
   private int subStage = 0;
   /**
    * Twelve thresholds in strictly falling order, from 320000 down to 160000.
    */
   private int[] targetScores = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
   private boolean animating = false;
   public static int lastPaintedSubState;
   public static int tickerX;
   public static String[] strings;
   private static String packFileName;
   private static InputStream inFile;
   private static int readPos;
   private static int totalEntryCount;
   private static int[] chunkOffsets;
   private static int chunkCount;
   private static short[] chunkFirstEntries;
   private static int currentChunk;
   public static int entryHeaderByte;
   private static boolean entryCompressed;
   private static int streamBytesRead;
   public static byte[] rangeInput;
   public static int rangeInputLength;
   public static long rangeSize;
   public static long rangeCode;
   public static byte[] outputBuf;
   public static int rangeInputPos;
   private static short[] probs;
   public static int stringCount;
   public static String textEncoding;
   private static byte[] stringData;
   private static int[] stringOffsets;
   private static String[] decodedStrings;
   private static int[] fillBuffer;
   public static int pointerX;
   public static int pointerY;
   public static int releaseX;
   public static int releaseY;
   public static int pointerStartX;
   public static int pointerStartY;
   public static int dragX;
   public static int dragY;
   public static boolean releasePending;
   public static boolean pointerDown;
   public static int leftSoftKeyX;
   public static int rightSoftKeyX;
   public static int softKeyY;
   public static int softKeyWidth;
   public static int softKeyHeight;
   public static int leftSoftKeyLabel;
   public static int rightSoftKeyLabel;
   public static int touchedSoftKey;
   public static int buttonWidth;
   public static int buttonHeight;
   public static int[] yesButtonRect;
   public static int[] noButtonRect;
   public static boolean pointerConfirm;
   public static int[] menuUpArrowRect;
   public static int[] menuDownArrowRect;
   public static int[] headerItemRect;
   public static int buttonGap;
   public static int buttonAreaX;
   public static int buttonAreaY;
   public static int listWidth;
   public static int itemHeight;
   public static int hoverIndex;
   public static int keyboardKeyCount;
   public static int nameRowX;
   public static int keyboardLeft;
   public static int keyboardTop;
   public static int keyWidth;
   public static int keyHeight;
   public static char[] NAME_CHARS;
   public static int menuLeft;
   public static int menuTop;
   public static int sectionRowHeight;
   public static int sideLeft;
   public static int sideTop;
   public static int listY;
   public static int itemSpacing;
   public static int[] upArrowRect;
   public static int[] downArrowRect;
   public static int shopArrowY;
   public int panelX = 36;
   public int panelY = 234;
   public int panelW = 167;
   public int panelH = 62;
   public static int[] pageUpRect;
   public static int[] pageDownRect;
   public static int listX;
   public static int listRowWidth;
   public static int rowHeight;
   public static int boardY;
   public static int boardBottom;
   public static int boardX;
   public static int boardOddRowX;
   public static int boardColumnWidth;
   public static int boardRowHeight;
   public static boolean actionPending;
   public static boolean textPaletteChanged;
   public static int pressedSoftKey;
   public static int pendingAction;
   public static boolean selectionConfirmed;
   public static boolean scrollEnabled;
   private static int currentSection;
   private static int backPaletteSelection;
   private static int headVariantSelection;
   private static int headPaletteSelection;
   private static int bodyPaletteSelection;
   private int[] rowOffsets = new int[5];
   private static final int[] SECTION_ICONS;
   private static final int[] SECTION_LABEL_IDS;
   private static byte[] appearanceBytes;
   private static final int[] rowTextIds;
   private static final int[] BACK_A_SWATCH_COLORS;
   private static final int[] BACK_B_SWATCH_COLORS;
   private static final int[] HEAD_SWATCH_COLORS;
   private static final int[] BODY_A_SWATCH_COLORS;
   private static final int[] BODY_B_SWATCH_COLORS;
   public static int cheatCode;
   public static int codeModulus;
   public static boolean skipRoundCheat;
   public static boolean lastRoundLowCheat;
   public static boolean lastRoundHighCheat;
   public static boolean unusedCheatFlag;
   public static boolean acceptBidsCheat;

   static {
      // The static block runs once, top to bottom, when the class loads. Several fields below are
      // computed from fields set earlier in the block, so statements cannot be reordered freely.
      int[] gradientColors = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
            -1367806, -3399168};
      bandHeight = 0;
      pose = 0;
      cursorShown = false;
      sliding = false;
      buttonSlideOffset = 0;
      animationId = 0;
      openedPrize = 250000;
      declineSelected = true;
      boxTaken = new boolean[24];
      prizeTaken = new boolean[24];
      slotValues = new int[24];
      shuffledMap = new int[24];
      // Goal i belongs to achievement i. For example, index 0 needs 1 and index 23 needs 500000.
      prizeValues = new int[]{1, 1, 5, 10, 15, 20, 50, 100, 250, 500, 1000, 5000, 10000, 15000, 20000, 25000, 30000, 35000,
            75000, 100000, 150000, 200000, 250000, 500000};
      boxCursorRow = 0;
      boxCursorCol = 0;
      achievementPopup = 0;
      achievementTimer = 0;
      // A jagged table with row lengths 5, 4, 5, 4, 5. Do not assume every row has five columns.
      gridLayout = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0}};
      revealProgress = 0;
      redrawNeeded = true;
      dialogY = 150;
      boxChosen = true;
      slideX = 129;
      slideY = 307;
      int[] paletteColors = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
            -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
            -3543932};
      finalRevealPhase = 0;
      slideRange = 40;
      // Derived from slideRange, so it must come after that assignment. With slideRange = 40
      // this gives -40, a symmetric range of -40..40.
      revealSlideOffset = -slideRange;
      slideTimer = 60;
      careerMoney = 0L;
      careerMoneyCents = 0;
      quickGameMoney = 0L;
      quickGameMoneyCents = 0;
      lastPlayedLevel = 0;
      offerDiscount = 1;
      // Twenty-six sound slots. Each inner array stays null until data is stored in it.
      soundData = new byte[26][];
      currentSound = -1;
      soundResumePending = false;
      currentSoundLoops = -1;
      interruptedSound = -1;
      // Five music ids, 20 through 24.
      settingsItems = new int[]{20, 21, 22, 23, 24};
      textBoxX = 0;
      textBoxY = 0;
      textBoxWidth = 0;
      textBoxHeight = 0;
      messageIndex = -1;
      messageCount = 0;
      panelIconsShown = true;
      cardSprite = null;
      cardAnimation = null;
      licensorLogo = null;
      boardOpen = false;
      progressOutlineColor = -1;
      progressFillColor = -30929;
      loadStep = 0;
      buttonSheet = null;
      titleSheet = null;
      scoreActor = null;
      bobOffset = 0;
      bobDirection = false;
      MAIN_MENU_IDS = new int[]{3, 1, 2, 4, 8, 9, 10, 11, 12};
      arrowOffset = 0;
      arrowDirection = false;
      soundToggle = true;
      pageStart = 0;
      cursorRow = 0;
      textScrollX = 0;
      textScrollDirection = 0;
      OPTIONS_MENU_IDS = new int[]{13, 14};
      HELP_MENU_IDS = new int[]{18, 19};
      statsMenuIds = new int[]{1, 3};
      showCareerStats = true;
      openedFromMenu = true;
      // careerScoreHistory and quickScoreHistory are parallel, with 20 entries each. levelScores and
      // levelGoals also hold 20 entries.
      careerScoreHistory = new int[20];
      quickScoreHistory = new int[20];
      nameFull = false;
      currentChar = ' ';
      playerName = "";
      // Row k lists the characters for digit key k, and each row except row 0 ends with the digit
      // itself. Row lengths differ: 1, 2, 4, 4, 4, 4, 4, 5, 4, 5. Key 7 gives P, Q, R, S, 7, so
      // any cycling index must wrap on the row's own length.
      letterTable = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}};
      playerCharacterType = 1;
      chosenOptionIndex = 0;
      // Twenty-four consecutive text ids, 238 to 261, one per achievement index.
      optionIds = new int[]{238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256,
            257, 258, 259, 260, 261};
      tapLetterCount = 0;
      tapLetterIndex = 0;
      nameCharCount = 0;
      pendingTapKey = -1;
      menuItemCodes = new int[]{54, 55, 56, 47};
      cellW = -1;
      cellH = -1;
      iconFrameW = -1;
      iconH = -1;
      nameHintX = 240;
      reinitSaved = 0;
      recordStore = null;
      lastScore = 0;
      dealTaken = false;
      hasSave = false;
      challengeCompleted = false;
      levelScores = new int[20];
      careerBestBoxPrize = 0;
      careerLowestBoxPrize = 0;
      careerBestDeal = 0;
      careerLowestDeal = 0;
      quickBestBoxPrize = 0;
      quickLowestBoxPrize = 0;
      quickBestDeal = 0;
      quickLowestDeal = 0;
      nameText = "";
      nameLength = 0;
      // The sum is 148 + 10 + 2 + 12 + 1 + 5 + 160 + 4 + 240 = 582 with ten items. The second term
      // tracks itemCounts.length, so the record size changes whenever the item list does.
      // itemCounts is initialised before this block, so its length is already known here.
      SAVE_RECORD_SIZE = 148 + 1 * itemCounts.length + 2 + 12 + 1 + 5 + 160 + 4 + 240;
      int[][] levelLayouts = {{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1}, {3, 3, 1},
            {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 3, 2, 1},
            {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
      // Twenty targets rising by 10000: the target for level i is 15000 + 10000 * i. For example,
      // level 0 needs 15000 and level 19 needs 205000.
      levelGoals = new int[]{15000, 25000, 35000, 45000, 55000, 65000, 75000, 85000, 95000, 105000, 115000, 125000, 135000,
            145000, 155000, 165000, 175000, 185000, 195000, 205000};
      int[] skyColors = {-14547914, -13433773, -12647833, -11795077, -11006837};
      int[] waterColors = {-15515765, -15184471, -15379523, -15180330, -14849812};
      int[] columnX = {0, 129, 0, 129};
      int[] columnY = {254, 254, 320, 320};
      int[] innerX = {5, 129, 5, 129};
      int[] textX = {10, 134, 10, 134};
      int[] textY = {259, 259, 325, 325};
      careerScreen = 2;
      levelIntroStep = 0;
      completedRows = 0;
      gridRow = 0;
      gridCol = 0;
      // Copies the values just assigned to gridRow and gridCol (both 0), so these two lines
      // must stay after them.
      lastGridRow = gridRow;
      lastGridCol = gridCol;
      currentLevel = 0;
      inCareerIntro = false;
      careerMode = false;
      challengeMode = false;
      unlockLevelsCheat = false;
      highestUnlockedStage = 0;
      stageIndex = 0;
      altPlayerName = "";
      altCharacterType = 0;
      altHeadVariant = 0;
      altHeadPalette = 0;
      altBodyPalette = 0;
      altBackPalette = 0;
      // Thirty-two entries, each in 0..3.
      themeTable = new int[]{0, 0, 0, 0, 2, 2, 1, 1, 2, 1, 0, 1, 1, 3, 0, 3, 0, 0, 0, 0, 2, 2, 1, 2, 1, 0, 0, 3, 2, 3, 0, 1};
      tileStep = 1;
      bidResultStep = 0;
      // Sixty stored frame times.
      scoreTable = new int[60];
      lastPaintedSubState = -1;
      tickerX = 240;
      streamBytesRead = 0;
      textEncoding = "UTF-8";
      pointerX = -1;
      pointerY = -1;
      releaseX = -1;
      releaseY = -1;
      pointerStartX = -1;
      pointerStartY = -1;
      dragX = -1;
      dragY = -1;
      releasePending = false;
      pointerDown = false;
      leftSoftKeyX = 0;
      rightSoftKeyX = 175;
      softKeyY = 370;
      softKeyWidth = 65;
      softKeyHeight = 30;
      leftSoftKeyLabel = 0;
      rightSoftKeyLabel = 0;
      touchedSoftKey = 0;
      buttonWidth = 200;
      buttonHeight = 35;
      // Each rect is {x, y, width, height}. The width and height are copied from buttonWidth and
      // buttonHeight at this moment, so those two must be assigned first. Changing them later does
      // not resize these rects.
      yesButtonRect = new int[]{20, 235, buttonWidth, buttonHeight};
      noButtonRect = new int[]{20, 280, buttonWidth, buttonHeight};
      pointerConfirm = false;
      menuUpArrowRect = new int[]{80, 152, 80, 32};
      menuDownArrowRect = new int[]{80, 322, 80, 118};
      headerItemRect = new int[]{18, 100, 202, 52};
      buttonGap = 5;
      buttonAreaX = 38;
      buttonAreaY = 185;
      listWidth = 164;
      itemHeight = 30;
      hoverIndex = -1;
      keyboardKeyCount = 27;
      nameRowX = 20;
      keyboardLeft = 3;
      keyboardTop = 140;
      keyWidth = 26;
      keyHeight = 26;
      // Thirty-eight selectable characters: A to Z, two '-' entries, then 0 to 9.
      NAME_CHARS = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '-', '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
      menuLeft = 195;
      menuTop = 25;
      sectionRowHeight = 30;
      sideLeft = 180;
      sideTop = 280;
      listY = 118;
      // Names are capped at eight characters.
      itemSpacing = 8;
      upArrowRect = new int[]{105, 90, 35, 25};
      downArrowRect = new int[]{105, 270, 35, 25};
      shopArrowY = 246;
      pageUpRect = new int[]{105, 72, 35, 25};
      pageDownRect = new int[]{105, 313, 35, 25};
      listX = 0;
      listRowWidth = 0;
      rowHeight = 0;
      boardY = 171;
      boardBottom = 321;
      boardX = 9;
      boardOddRowX = 30;
      boardColumnWidth = 44;
      boardRowHeight = 30;
      int[] leftTabRect = {50, 40, 36, 26};
      int[] rightTabRect = {157, 40, 36, 26};
      int[] yesRect = {75, 120, 80, 40};
      int[] noRect = {75, 280, 80, 40};
      int[] upMarkRect = {227, 168, 12, 12};
      int[] downMarkRect = {227, 266, 12, 12};
      actionPending = false;
      textPaletteChanged = false;
      pressedSoftKey = 0;
      pendingAction = -1;
      selectionConfirmed = false;
      scrollEnabled = false;
      currentSection = 0;
      backPaletteSelection = 0;
      headVariantSelection = 0;
      headPaletteSelection = 0;
      bodyPaletteSelection = 0;
      // SECTION_ICONS, SECTION_LABEL_IDS, rowTextIds, appearanceBytes and rowOffsets all have five
      // entries, indexed by the same section number.
      SECTION_ICONS = new int[]{21, 22, 23, 20, 25};
      SECTION_LABEL_IDS = new int[]{326, 327, 328, 325, 330};
      appearanceBytes = new byte[5];
      rowTextIds = new int[]{321, 322, 323, 320, 330};
      // Every colour here is below 0x1000000, so the values carry only red, green and blue bytes
      // and no alpha byte. PANEL, BORDER and TEXT hold four entries each, HIGHLIGHT and SHADOW
      // three, so one index range cannot cover all five arrays.
      BACK_A_SWATCH_COLORS = new int[]{6636987, 10688680, 9540661, 15111420};
      BACK_B_SWATCH_COLORS = new int[]{12166855, 13533403, 11850115, 10397409};
      HEAD_SWATCH_COLORS = new int[]{13067322, 11042944, 2432799, 9645349};
      BODY_A_SWATCH_COLORS = new int[]{15967348, 7292735, 16244153};
      BODY_B_SWATCH_COLORS = new int[]{16039036, 11366481, 16113593};
      skipRoundCheat = false;
      lastRoundLowCheat = false;
      lastRoundHighCheat = false;
      unusedCheatFlag = false;
      acceptBidsCheat = false;
      new StringBuffer(20);
   }

	public GameCanvas() {
		super();
		setFullScreenMode(true);
		gameState = 0;
		lastKeyTime = System.currentTimeMillis();
		// The thread starts last, so run sees gameState already set to 0.
		new Thread(this).start();
	}

	/**
	 * The label ids 40, 41 and 46 are special: 40 and 41 draw icon frames 8 and 7, and 46 draws
	 * nothing. Other ids found in the mapping use an icon, and unmapped ids are drawn as text from
	 * strings.
	 */
	private static void drawSoftKeys(Graphics g, int leftKey, int rightKey) {
		leftSoftKeyLabel = leftKey;
		rightSoftKeyLabel = rightKey;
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
		int rowY = 400 - textRenderer.getModuleHeight(0) - 2;

		if (leftKey == 40) {
			// pressedSoftKey 1 shows the left key in its pressed frame, and 2 does the same for
			// the right key.
			if (pressedSoftKey == 1) {
				buttonImage.drawFrame(g, 8, 1, 2, rowY, 0, 0, 0);
			} else {
				buttonImage.drawFrame(g, 8, 0, 2, rowY, 0, 0, 0);
			}
		} else if (leftKey != 46) {
			if (leftIcon == 0) {
				textRenderer.drawString(g, strings[leftKey], 2, rowY, 0);
			} else if (pressedSoftKey == 1) {
				buttonImage.drawFrame(g, leftIcon, 1, 2, rowY, 0, 0, 0);
			} else {
				buttonImage.drawFrame(g, leftIcon, 0, 2, rowY, 0, 0, 0);
			}
		}

		int iconWidth = buttonImage.getFrameWidth(buttonImage.getFrame(7, 0));
		if (rightKey == 41) {
			if (pressedSoftKey == 2) {
				buttonImage.drawFrame(g, 7, 1, 238 - iconWidth, rowY, 0, 0, 0);
			} else {
				buttonImage.drawFrame(g, 7, 0, 238 - iconWidth, rowY, 0, 0, 0);
			}
		} else if (rightKey != 46) {
			if (rightIcon == 0) {
				// Right-side text is anchored at x = 238, a 2 px margin from the 240 px width.
				textRenderer.drawString(g, strings[rightKey], 238, rowY, 8);
			} else {
				int rightWidth = buttonImage.getFrameWidth(buttonImage.getFrame(rightIcon, 0));
				if (pressedSoftKey == 2) {
					buttonImage.drawFrame(g, rightIcon, 1, 238 - rightWidth + 2, rowY, 0, 0, 0);
				} else {
					buttonImage.drawFrame(g, rightIcon, 0, 238 - rightWidth + 2, rowY, 0, 0, 0);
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
		appHidden = false;
		redrawNeeded = true;
		clearAllKeys();
		if (gameState == 14) {
			DeviceInfo.setPaused(false);
		}
		// -1 marks "no pointer position" for every recorded coordinate.
		pointerX = -1;
		pointerY = -1;
		releaseX = -1;
		releaseY = -1;
		pointerStartX = -1;
		pointerStartY = -1;
		dragX = -1;
		dragY = -1;
		releasePending = false;
		pointerDown = false;
		actionPending = false;
		textPaletteChanged = false;
		pressedSoftKey = 0;
		pendingAction = -1;
	}

	private static boolean isPauseAllowed() {
		// This returns false for the listed substates and true otherwise. subState 0 with any
		// introStep other than 0 or 1 falls through to true.
		if (subState == 0) {
			if (introStep == 1 || introStep == 0) {
				return false;
			}
		} else if (subState == 3 || subState == 9 || (subState == 11 && roundIntroStep < 3)) {
			return false;
		}
		if (subState == 2 && phase != 1) {
			return false;
		}
		return true;
	}

	public final void hideNotify() {
		if (gameState == 27) {
			// This list must match the one in openConfirmDialog. On these screens the dialog's default
			// choice is the second option (index 1).
			if (dialogTextId == 27 || dialogTextId == 25 || dialogTextId == 28 || dialogTextId == 334 || dialogTextId == 172 || dialogTextId == 533) {
				menuIndex = 1;
			} else {
				menuIndex = 0;
			}
		}

		// Errors from the sound callback are swallowed so that the pause steps below always run.
		if (currentSound == 0 || currentSound == 8) {
			try {
				onSoundInterrupted();
			} catch (Exception e) {
				e.toString();
			}
		}

		pauseSound();
		currentSound = -1;
		appHidden = true;
		needsRestart = true;

		// wasInterrupted is set again only by showNotify, so the state changes below run once per
		// show and hide pair. Substates 5 and 6 skip them and leave the flag set.
		if (!wasInterrupted || subState == 5 || subState == 6) {
			return;
		}
		wasInterrupted = false;

		if (gameState == 9 && isPauseAllowed()) {
			openPauseMenu();
		} else if (gameState == 8 && (careerScreen > 4 || (careerScreen == 2 && levelIntroStep > 3 && levelIntroStep < 6))) {
			menuIndex = 0;
			gameState = 19;
		} else if (gameState == 14) {
			DeviceInfo.setPaused(true);
		}
	}

	public final void run() {
		// While appHidden is set, the loop repeats without repainting or sleeping.
		while (!quitFlag) {
			if (appHidden) {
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
			// The smallFont check keeps later paints from loading it again.
			if (smallFont == null) {
				beginAssetGroup("/BIN");
				SpriteSheet.glyphTable = readPackEntry(0);
				closePack();
				clearStringTable();
				loadStringTable("/TEXT", 0);
				strings = readTextResources();
				beginAssetGroup("/F");
				smallFont = loadSpriteSheet(1, 0);
				closePack();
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
			latchKeys();
			updateFrame();
			if (subState != 5) {
				checkLogoTimeout();
			}
			drawCurrentScreen(g);
			updateAnimations();
		} catch (Exception e) {
			e.toString();
			e.printStackTrace();
		}

		blinkTick++;
	}

	private void drawCurrentScreen(Graphics g) {
		System.out.println("mGameState:" + gameState + "mInGameSubState   is "
				+ subState);
		switch (gameState) {
			case 0:
				drawLogo(g);
				break;
			case 1:
				drawLoadingStep(g);
				break;
			case 2:
				drawFirstNotice(g);
				break;
			case 3:
				drawSplash(g);
				break;
			case 4:
				drawSecondNotice(g);
				break;
			case 6:
				drawTitleScreen(g);
				break;
			case 7:
				drawMainMenu(g);
				break;
			case 8:
				drawCareerScreen(g);
				break;
			case 9:
				paintCurrentScreen(g);
				break;
			case 11:
				drawStatsMenu(g);
				break;
			case 12:
				if (statsPage == 0) {
					drawScores(g);
				} else {
					drawHistogram(g);
				}
				break;
			case 14:
				updateMoreGames();
				DeviceInfo.draw(g);
				break;
			case 15:
				drawAboutScreen(g);
				break;
			case 16:
				drawGameLoadingScreen(g);
				break;
			case 17:
				drawNameMenu(g);
				break;
			case 18:
				drawLoadingScreen(g);
				break;
			case 19:
				drawPauseMenu(g);
				break;
			case 21:
				drawHelpMenu(g);
				break;
			case 22:
				drawPagedList(g);
				break;
			case 23:
				drawControlsScreen(g);
				break;
			case 24:
				drawOptionsScreen(g);
				break;
			case 25:
				// This state draws only while storedReinitValue is 10. Any other frame leaves the
				// previous image on screen.
				if (storedReinitValue == 10) {
					drawResetScreen(g);
				}
				break;
			case 27:
				drawConfirmDialog(g);
				break;
			case 28:
				paintSubMenu(g);
				break;
			case 29:
				paintShop(g);
				break;
			case 31:
				drawAvatarMenu(g);
				break;
			case 32:
				drawChallengeList(g);
				break;
			default:
				break;
		}
		// A pointer action is dropped after one drawn frame, so it cannot act on a later screen.
		pendingAction = -1;
		ensureMenuMusic();
	}

	private static void setGameState(int state) {
		loadStep = 0;
		menuIndex = 0;
		gameState = state;
		redrawNeeded = true;
		if (state == 7) {
			cursorRow = 0;
			pageStart = 1;
		} else if (state == 32) {
			// A saved index below 6 becomes the page start with the cursor at row 0. Otherwise the
			// page starts at 0 and the cursor takes the index. For example, 3 gives start 3 and
			// row 0, while 8 gives start 0 and row 8.
			menuIndex = stageIndex;
			if (menuIndex < 6) {
				cursorRow = menuIndex;
				pageStart = 0;
			} else {
				cursorRow = 0;
				pageStart = menuIndex;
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
			frameImage.drawFrame(g, 0, 0, 120, 200, 0, 0, 0);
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
			overlayImage.drawFrame(g, 3, 0, 0, 0, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void drawOverlayBottom(Graphics g) {
		if (overlayImage != null) {
			overlayImage.drawFrame(g, 4, 0, 0, 0, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void drawBoardDecoration(Graphics g) {
		drawOverlayTop(g);
	}

	private static void drawTableBackground(Graphics g) {
		if (menuBackground != null) {
			menuBackground.drawFrame(g, 0, 0, 120, 200, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void paintBackground(Graphics g) {
		backgroundImage.drawFrame(g, 0, 120, 200, 0, 0, 0);
	}

	private static void drawBoardBackground(Graphics g) {
		if (boardBackground != null) {
			boardBackground.drawFrame(g, 0, 0, 120, 200, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void drawPanelAlt(Graphics g) {
		if (menuBackground != null) {
			menuBackground.drawFrame(g, 0, 0, 120, 200, 0, 0, 0);
		} else {
			fillBlack(g);
		}
	}

	private static void openConfirmDialog(int returnState, int messageId) {
		// A negative returnState or messageId leaves the current state untouched.
		if (returnState < 0 || messageId < 0) {
			return;
		}
		gameState = 27;
		dialogReturnState = returnState;
		savedSubState = subState;
		dialogTextId = messageId;
		// The list position is saved into fields that restoreMenu reads back and then resets to 0,
		// -1 and -1.
		savedMenuIndex = menuIndex;
		savedCursorRow = cursorRow;
		savedPageStart = pageStart;
		if (dialogTextId == 27 || dialogTextId == 25 || dialogTextId == 28 || dialogTextId == 334 || dialogTextId == 172 || dialogTextId == 533) {
			menuIndex = 1;
		} else {
			menuIndex = 0;
		}
	}

	private static void restoreMenu() {
		menuIndex = savedMenuIndex;
		cursorRow = savedCursorRow;
		pageStart = savedPageStart;
		savedMenuIndex = 0;
		savedCursorRow = -1;
		savedPageStart = -1;
	}

	private void handleConfirmDialogInput() {
		if ((hasKeyMask(1028, false) || hasKeyMask(2304, false)) && !selectionConfirmed) {
			menuIndex = (menuIndex == 0) ? 1 : 0;
			playEffect(23);
		}

		if (!selectionConfirmed) {
			if (pointerDown) {
				if (isDragInRect(yesButtonRect) && menuIndex == 1) {
					menuIndex = 0;
					playEffect(23);
				}
				if (isDragInRect(noButtonRect) && menuIndex == 0) {
					menuIndex = 1;
					playEffect(23);
				}
				pointerConfirm = false;
			} else {
				if (wasClicked(yesButtonRect)) {
					if (menuIndex == 1) {
						menuIndex = 0;
						playEffect(23);
					} else {
						// Pressing toward the side that is already selected turns into the confirm
						// mask. The same happens for a pointer press.
						pendingKeys = 16384;
					}
				} else if (wasClicked(noButtonRect)) {
					if (menuIndex == 0) {
						menuIndex = 1;
						playEffect(23);
					} else {
						pendingKeys = 16384;
					}
				}
				if (pointerConfirm) {
					pendingKeys = 16384;
				}
				pointerConfirm = false;
			}

			// Releasing the soft key on the selected side only marks it pressed and ends this
			// frame's handling. Confirming still needs the 16384 or 32 mask.
			if (isPressedInRect(yesButtonRect)) {
				if (menuIndex == 0) {
					actionPending = true;
					return;
				}
			} else if (isPressedInRect(noButtonRect) && menuIndex == 1) {
				actionPending = true;
				return;
			}
		}

		if ((hasKeyMask(16384, false) || hasKeyMask(32, false)) && !selectionConfirmed) {
			selectionConfirmed = true;
			playEffect(24);
		}

		// A confirmed choice only takes effect once the cursor animation has finished, so the
		// selection feedback is always seen first.
		if (cursor.isFinished() && selectionConfirmed) {
			selectionConfirmed = false;
			cursor.reset();
			if (menuIndex == 0) {
				switch (dialogTextId) {
					case 25:
						quitFlag = true;
						stopPlayer();
						break;
					case 27:
						soundEnabled = true;
						setGameState(6);
						break;
					case 28:
						setGameState(18);
						inCareerIntro = false;
						careerMode = false;
						careerScreen = 1;
						selectFirstEmpty();
						ladderOpen = true;
						playEffect(24);
						break;
					case 172:
						careerMoney -= slotPrice[3];
						totalSpent += slotPrice[centerSlot];
						// The total is capped at 2,000,000,000, under the int limit of
						// 2,147,483,647.
						if (totalSpent > 2000000000L) {
							totalSpent = 2000000000L;
						}
						// The index wraps past the last digit. For example, shopOffset 8 gives (8 +
						// 3) % 10 = 1.
						itemCounts[(shopOffset + 3) % shopItemIds.length]++;
						persistRecords(true);
						setGameState(dialogReturnState);
						pauseSound();
						playEffect(22);
						break;
					case 230:
						resetGameState();
						setGameState(9);
						setSubState(0);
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
						if (challengeMode) {
							resetGameState();
							challengeMode = true;
							setGameState(9);
							playSoundOnce(1);
							setSubState(13);
							pickTheme();
						}
						break;
				}
			} else if (menuIndex == 1) {
				switch (dialogTextId) {
					case 25:
						setGameState(dialogReturnState);
						if (dialogReturnState == 9) {
							subState = savedSubState;
						}
						// These saved values make restoreMenu give menuIndex 0, cursorRow 0 and
						// pageStart 1, the same position setGameState(7) sets.
						if (dialogReturnState == 7) {
							savedMenuIndex = 0;
							savedCursorRow = 0;
							savedPageStart = 1;
						}
						playEffect(24);
						// This must run after setGameState, which zeroes menuIndex. Called
						// earlier, its restored values would be overwritten.
						restoreMenu();
						break;
					case 27:
						soundEnabled = false;
						setGameState(6);
						break;
					case 28:
						// The state is assigned directly instead of through setGameState, so the
						// list position is not reset before restoreMenu.
						gameState = dialogReturnState;
						if (!inCareerIntro) {
							subState = 5;
						}
						restoreMenu();
						playEffect(24);
						break;
					case 172:
						setGameState(dialogReturnState);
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
						setGameState(dialogReturnState);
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
			dialogReturnState = -1;
			selectionConfirmed = false;
		}
	}

	private static void drawConfirmDialog(Graphics g) {
		drawBackground(g);
		drawFooterBar(g);
		setFillColor(0x7F000000);
		drawPanel(g, 19, 81, 202, 98);

		if (dialogTextId >= 0) {
			String fitted = textRenderer.wrapText(strings[dialogTextId], 204);
			textRenderer.setPalette(3);
			textRenderer.drawSubstring(g, fitted, 122, 130, 3, 0, fitted.length());
			textRenderer.setPalette(0);
		}

		int itemWidth = buttonImage.getFrameWidth(buttonImage.getFrame(3, 0));
		int itemHeight = buttonImage.getFrameHeight(buttonImage.getFrame(3, 0));

		for (int row = 0; row < 2; row++) {
			// Two rows are stacked 15 px apart, starting at y = 240. Text is centred at half the
			// row height.
			int rowY = 240 + row * (15 + itemHeight);
			if (row == menuIndex) {
				drawOptionPicker(g, rowY, itemWidth, itemHeight);
				// The selected row shows the unpressed frame while a key release is pending,
				// unless the pointer is down.
				if (actionPending && !pointerDown) {
					buttonImage.drawFrame(g, 3, 0, 120, rowY, 0, 0, 0);
				} else {
					buttonImage.drawFrame(g, 4, 0, 120, rowY, 0, 0, 0);
				}
				if (selectionConfirmed) {
					cursor.setAnimation(42, 1);
					cursor.setPosition(120, rowY);
					cursor.paint(g);
				}
			} else {
				buttonImage.drawFrame(g, 3, 0, 120, rowY, 0, 0, 0);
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

    /**
     * Runs one game tick: screen logic for the current state, then pointer auto-confirm, a pending
     * save and the effect updates.
     */
    private void updateFrame() {
        // A pointer selection queued on the previous frame arrives here as a press of the 16384
        // (fire) bit.
        if (pendingSelect) {
            pendingKeys = 16384;
            pendingSelect = false;
        }
        switch (gameState) {
            case 2:
                // The post-increment makes the test pass when the counter was 36, so this screen
                // lasts 37 ticks; state 3 below lasts 32.
                if (screenTicks++ > 35L) {
                    screenTicks = 0L;
                    textLines = null;
                    setGameState(4);
                }
                break;
            case 3:
                if (screenTicks++ > 30L) {
                    screenTicks = 0L;
                    licensorLogo = null;
                    textLines = null;
                    textRenderer.setPalette(3);
                    setGameState(2);
                }
                break;
            case 4:
                if (screenTicks++ > 35L) {
                    screenTicks = 0L;
                    textRenderer.setPalette(0);
                    soundEnabled = true;
                    setGameState(6);
                }
                break;
            case 5:
                openConfirmDialog(5, 27);
                break;
            case 6:
                // Setting every bit makes the any-key test below accept a screen tap.
                if (wasScreenTapped()) {
                    pendingKeys = -1;
                }
                if (hasKeyMask(-1, false)) {
                    splashSheet = null;
                    setGameState(7);
                    menuIndex = 0;
                }
                break;
            case 7:
                if (previousState != gameState) {
                    scrollReset = true;
                }
                handleMainMenuInput();
                break;
            case 8:
                updateCareerScreen();
                break;
            case 9:
                updateCurrentScreen();
                break;
            case 11:
                handleStatsMenuInput();
                break;
            case 12:
                handleStatsPageInput();
                break;
            case 15:
                updateAboutScroll();
                break;
            case 17:
                handleNameEntry();
                break;
            case 19:
                handlePauseMenuInput();
                break;
            case 21:
                handleHelpMenuInput();
                break;
            case 22:
                handlePageInput();
                break;
            case 23:
                handleControlsInput();
                break;
            case 24:
                handleOptionInput();
                break;
            case 27:
                handleConfirmDialogInput();
                break;
            case 28:
                updateSubMenu();
                break;
            case 29:
                updateShop();
                break;
            case 31:
                handleAvatarInput();
                break;
            case 32:
                handleChallengeListInput();
                break;
            default:
                break;
        }
        // After a state change the current index counts as unchanged, so a new screen is not
        // auto-confirmed.
        if (previousState != gameState) {
            lastSelectedIndex = menuIndex;
        }
        // a selection changed by the pointer is confirmed on the next frame unless a navigation key moved it
        if (previousState == gameState && lastSelectedIndex != menuIndex && pointerSelect && subState != 4 && subState != 10 && gameState != 22) {
            // 1024/2048/4096/8192 are the direction bits and 1028, 2304, 4112, 8256 combine them
            // with the digit bits for 2, 8, 4 and 6; a move made by one of these is never
            // auto-confirmed.
            if (pendingKeys != 1024 && pendingKeys != 2048 && pendingKeys != 4096 && pendingKeys != 8192 && pendingKeys != 1028 && pendingKeys != 2304 && pendingKeys != 4112 && pendingKeys != 8256) {
                pendingSelect = true;
            }
            lastSelectedIndex = menuIndex;
            pointerSelect = false;
        }
        previousState = gameState;
        handleButtons();
        // The flag is cleared on failure as well, so a failing save is not retried on every frame.
        if (soundResumePending) {
            try {
                resumeInterruptedSound();
                soundResumePending = false;
            } catch (Exception e1) {
                soundResumePending = false;
                e1.toString();
            }
        }
        resetPointer();
        checkCodeKeys();
    }

    public final void keyPressed(int keyCode) {
        keysDown |= keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {}

    /**
     * A key still latched as held is dropped from keysDown; a key not yet latched is added to
     * releasedKeys, and the next latchKeys() counts it once as a press and then drops it.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((keysHeld & mask) != 0) {
            keysDown &= ~mask;
            return;
        }
        releasedKeys |= mask;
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
    private static boolean hasKeyMask(int mask, boolean held) {
        if (held) {
            if ((mask & keysHeld) != 0) {
                return true;
            }
            return false;
        }
        if ((mask & pendingKeys) != 0) {
            return true;
        }
        return false;
    }

    private static void clearKeys(int mask) {
        keysHeld &= ~mask;
        pendingKeys &= ~mask;
        keysDown &= ~mask;
    }

    private static void clearAllKeys() {
        clearKeys(-1);
    }

    /**
     * pendingKeys gets only the bits that went down since the last latch, e.g. held 4 and down 6
     * give pressed 2. Keys released before this latch (releasedKeys) then leave keysDown.
     */
    private static void latchKeys() {
        pendingKeys = ~keysHeld & keysDown;
        keysHeld = keysDown;
        keysDown &= ~releasedKeys;
        releasedKeys = 0;
    }

    /**
     * Leaves state 0 for state 1 once 3000 ms have passed since lastKeyTime; state 9 is never
     * changed here.
     */
    private static void checkLogoTimeout() {
        if (gameState == 9) {
            return;
        }
        if (gameState == 0 && System.currentTimeMillis() - lastKeyTime > 3000L) {
            setGameState(1);
        }
    }

    /**
     * Only an animation with a sheet and slot <= 0 is placed, in the first free of the 64 slots;
     * with all slots full it is silently not added.
     */
    public static void addAnimation(Sprite animation) {
        if (animation.animSheet != null && animation.slot <= 0) {
            for (int poolSlot = 0; poolSlot < 64; poolSlot++) {
                if (spritePool[poolSlot] == null) {
                    spritePool[poolSlot] = animation;
                    animation.slot = poolSlot;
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
            if (spritePool != null) {
                spritePool[slot] = null;
                animationCount--;
            }
            // close the gap by moving the following animations down one slot
            for (int laterSlot = slot + 1; laterSlot < 64 && spritePool[laterSlot] != null; laterSlot++) {
                spritePool[laterSlot - 1] = spritePool[laterSlot];
                spritePool[laterSlot - 1].slot = laterSlot - 1;
                spritePool[laterSlot] = null;
            }
            return;
        }
    }

    /**
     * Visits only the first animationCount slots, so the table must stay packed.
     */
    private static void updateAnimations() {
        for (int poolIndex = 0; poolIndex < animationCount; poolIndex++) {
            if (spritePool[poolIndex] != null) {
                spritePool[poolIndex].update();
            }
        }
    }

    private static void drawSubMenu(Graphics graphics) {
        int arrowHeight = buttonImage.getFrameHeight(buttonImage.getFrame(11, 0));
        int itemFrameHeight = buttonImage.getFrameHeight(buttonImage.getFrame(4, 0));
        int itemFrameWidth = buttonImage.getFrameWidth(buttonImage.getFrame(4, 0));
        // The pressed frame is drawn for one paint only, because the flag is cleared right after.
        if (actionPending && pendingAction == 39) {
            buttonImage.drawFrame(graphics, 39, 1, 115, 120 - arrowHeight - 10 + verticalBobOffset, 0, 0, 0);
            actionPending = false;
        } else {
            buttonImage.drawFrame(graphics, 39, 0, 115, 120 - arrowHeight - 10 + verticalBobOffset, 0, 0, 0);
        }
        if (actionPending && pendingAction == 40) {
            buttonImage.drawFrame(graphics, 40, 1, 120, 120 + (itemFrameHeight + 10) * menuTextIds.length + 0 - verticalBobOffset, 0, 0, 0);
            actionPending = false;
        } else {
            buttonImage.drawFrame(graphics, 40, 0, 120, 120 + (itemFrameHeight + 10) * menuTextIds.length + 0 - verticalBobOffset, 0, 0, 0);
        }
        // The offset swings between -1 and 6, moving the arrows by one pixel per paint.
        if (verticalBobOffset < 0) {
            bobUp = true;
        } else if (verticalBobOffset > 5) {
            bobUp = false;
        }
        if (bobUp) {
            verticalBobOffset++;
        } else {
            verticalBobOffset--;
        }
        for (int menuRow = 0; menuRow < menuTextIds.length; menuRow++) {
            // Items start at y 120 and are one frame height plus 10 pixels apart.
            int itemY = 120 + (itemFrameHeight + 10) * menuRow;
            if (menuRow == menuIndex) {
                drawOptionPicker(graphics, itemY, itemFrameWidth, itemFrameHeight);
                if (actionPending && !pointerDown) {
                    buttonImage.drawFrame(graphics, 3, 0, 120, itemY, 0, 0, 0);
                } else {
                    buttonImage.drawFrame(graphics, 4, 0, 120, itemY, 0, 0, 0);
                }
                if (selectionConfirmed) {
                    cursor.setAnimation(42, 1);
                    cursor.setPosition(120, itemY);
                    cursor.paint(graphics);
                }
            } else {
                buttonImage.drawFrame(graphics, 3, 0, 120, itemY, 0, 0, 0);
            }
            setButtonState(menuRow, menuIndex);
            textRenderer.drawString(graphics, strings[menuTextIds[menuRow]], 120, itemY + (itemFrameHeight >> 1), 3);
            flushTextRow();
        }
    }

    private void paintSubMenu(Graphics graphics) {
        drawBackground(graphics);
        drawFooterBar(graphics);
        drawSubMenu(graphics);
        String balanceText;
        // Zero is drawn directly; any other amount goes through groupDigitsPlain with the same suffix.
        if (careerMoney == 0L && careerMoneyCents == 0) {
            balanceText = "0}";
        } else {
            String balanceDigits = new StringBuffer().append("").append(careerMoney).toString();
            balanceText = new StringBuffer().append(groupDigitsPlain(balanceDigits)).append("}").toString();
        }
        textRenderer.setPalette(3);
        textRenderer.drawString(graphics, strings[336], 120, 320 - textRenderer.getModuleHeight(0) - 2, 3);
        textRenderer.drawString(graphics, balanceText, 120, 320, 3);
        textRenderer.setPalette(0);
        drawSoftKeys(graphics, 46, 41);
    }

    private void updateSubMenu() {
        if (!selectionConfirmed) {
            if (pointerDown) {
                // The hit area covers four items and the three gaps between them. The row is (y -
                // listY) / (spacing + height), e.g. listY 100, height 30, spacing 10, y 175 gives
                // row 1; a gap counts as the item above it.
                if (isDragInside(buttonAreaX, listY, listWidth, 4 * itemHeight + 3 * itemSpacing)) {
                    menuIndex = (dragY - listY) / (itemSpacing + itemHeight);
                }
            } else if (wasClicked(upArrowRect)) {
                pendingKeys = 1028;
            } else if (wasClicked(downArrowRect)) {
                pendingKeys = 2304;
            } else if (isPointerInRect(buttonAreaX, listY, listWidth, 4 * itemHeight + 3 * itemSpacing)) {
                // Releasing on the item already selected confirms it; releasing on another item
                // only selects it.
                if ((pointerY - listY) / (itemSpacing + itemHeight) == menuIndex) {
                    pendingKeys = 16384;
                } else {
                    menuIndex = (pointerY - listY) / (itemSpacing + itemHeight);
                }
            }
            if (isPressedInRect(upArrowRect)) {
                pendingAction = 39;
                actionPending = true;
                return;
            }
            if (isPressedInRect(downArrowRect)) {
                pendingAction = 40;
                actionPending = true;
                return;
            }
            if (isInsideRect(buttonAreaX, listY, listWidth, 4 * itemHeight + 3 * itemSpacing) && (dragY - listY) / (itemSpacing + itemHeight) == menuIndex) {
                actionPending = true;
            }
        }
        // Up also accepts the 4112 (left) mask and down the 8256 (right) mask. Both wrap around
        // menuOrder and do nothing while the confirm animation runs.
        if (!hasKeyMask(1028, false) && !hasKeyMask(4112, false) || selectionConfirmed) {
            if ((hasKeyMask(2304, false) || hasKeyMask(8256, false)) && !selectionConfirmed) {
                menuIndex++;
                if (menuIndex >= menuOrder.length) {
                    menuIndex = 0;
                }
                playEffect(23);
            }
        } else {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuOrder.length - 1;
            }
            playEffect(23);
        }
        // A confirm starts the animation; the action runs only after the animation finishes,
        // below.
        if (hasKeyMask(49184, false) && !selectionConfirmed) {
            selectionConfirmed = true;
            playEffect(24);
        } else if (hasKeyMask(65536, false) && !selectionConfirmed) {
            setGameState(7);
            playSoundOnce(0);
        }
        if (cursor.isFinished() && selectionConfirmed) {
            selectionConfirmed = false;
            cursor.reset();
            switch (menuOrder[menuIndex]) {
                case 0:
                    enterBoard();
                    return;
                case 1:
                    resetAvatarMenu();
                    setGameState(31);
                    break;
                case 2:
                    nextState = 28;
                    setGameState(11);
                    return;
                case 3:
                    descriptionX = 240;
                    initShop();
                    setGameState(29);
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
            itemWidth = shopSprites[0].getModuleWidth(0);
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
            slotNameText[slot] = ITEM_NAME_IDS[item];
            item++;
        }
    }

    private void updateShop() {
        // Releasing on the left arrow sends 8256 and on the right arrow 4112. The taller, wider
        // strips above the arrows, tested afterwards, send the opposite masks.
        if (isPointerInRect(0, shopArrowY, downArrowRect[2], downArrowRect[3])) {
            pendingKeys = 8256;
        } else if (isPointerInRect(240 - downArrowRect[2] - 0, shopArrowY, downArrowRect[2], downArrowRect[3])) {
            pendingKeys = 4112;
        } else if (isPointerInRect(0, shopArrowY - 110, downArrowRect[2] + 20, downArrowRect[3] + 110)) {
            pendingKeys = 4112;
        } else if (isPointerInRect(240 - downArrowRect[2] - 20 - 0, shopArrowY - 110, downArrowRect[2] + 20, downArrowRect[3] + 110)) {
            pendingKeys = 8256;
        }
        if (isInsideRect(0, shopArrowY, downArrowRect[2], downArrowRect[3])) {
            pendingAction = 37;
            actionPending = true;
            return;
        }
        if (isInsideRect(240 - downArrowRect[2] - 0, shopArrowY, downArrowRect[2], downArrowRect[3])) {
            pendingAction = 38;
            actionPending = true;
            return;
        }
        if (hasKeyMask(4112, false)) {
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
            playEffect(23);
        } else if (hasKeyMask(8256, false)) {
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
            playEffect(23);
        } else if (hasKeyMask(49184, false)) {
            // Buying uses the price in slot 3, which holds the centre item once scrolling has
            // stopped.
            if (scrollTicks == 0 && careerMoney >= slotPrice[3]) {
                openConfirmDialog(gameState, 172);
                playEffect(24);
            }
        } else if (hasKeyMask(65536, false)) {
            setGameState(28);
            playSoundLooped(8, -1);
            playEffect(25);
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
        descriptionX = 240;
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
        drawBackgroundDefault(graphics);
        titleSheet.drawFrame(graphics, 3, 120, 0, 0, 0, 0);
        textRenderer.setPalette(3);
        String moneyLabel = new StringBuffer().append(strings[312]).append(" : ").toString();
        textRenderer.drawString(graphics, moneyLabel, 20, 40, 20);
        textRenderer.setPalette(0);
        String moneyText = formatNumber(new StringBuffer().append("").append(careerMoney).toString());
        textRenderer.setPalette(3);
        textRenderer.drawString(graphics, moneyText, 220, 40, 24);
        textRenderer.setPalette(0);
        textRenderer.setPalette(3);
        String recordLabel = new StringBuffer().append(strings[313]).append(" : ").toString();
        textRenderer.drawString(graphics, recordLabel, 20, 60, 20);
        textRenderer.setPalette(0);
        String recordText = formatNumber(new StringBuffer().append("").append(totalSpent).toString());
        textRenderer.setPalette(3);
        textRenderer.drawString(graphics, recordText, 220, 60, 24);
        textRenderer.setPalette(0);
        // slots left of the centre fade in towards it
        for (int slot = 0; slot < centerSlot; slot++) {
            int sheetIndex;
            int frame;
            // An item the player cannot afford and does not own is drawn with the last sprite
            // pair, which is the locked picture.
            if (careerMoney < shopPrices[slotItem[slot]] && itemCounts[slotItem[slot]] <= 0) {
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
            if (careerMoney < shopPrices[slotItem[slot]] && itemCounts[slotItem[slot]] <= 0) {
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
        if (careerMoney < shopPrices[slotItem[centerSlot]] && itemCounts[slotItem[centerSlot]] <= 0) {
            sheetIndex = shopSpriteRefs[20];
            frame = shopSpriteRefs[21];
        } else {
            sheetIndex = shopSpriteRefs[(slotItem[centerSlot] << 1) + 0];
            frame = shopSpriteRefs[(slotItem[centerSlot] << 1) + 1];
        }
        shopSprites[sheetIndex].drawFrame(graphics, frame, 0, slotX[centerSlot], slotY[centerSlot], 0, 0, 0);
        textRenderer.setPalette(3);
        textRenderer.drawString(graphics, formatNumber(new StringBuffer().append("").append(slotPrice[centerSlot]).toString()), 120, 281, 3);
        // (shopOffset + 3) mod 10 is the centre item while the shop is idle.
        if (itemCounts[(shopOffset + 3) % shopItemIds.length] > 0) {
            textRenderer.drawString(graphics, new StringBuffer().append("X").append(itemCounts[(shopOffset + 3) % shopItemIds.length]).toString(), 190, 281, 3);
        }
        textRenderer.setPalette(0);
        int nameWidth = buttonImage.getFrameWidth(buttonImage.getFrame(13, 0));
        int nameHeight = buttonImage.getFrameHeight(buttonImage.getFrame(13, 0));
        drawOptionPicker(graphics, 333, nameWidth, nameHeight);
        buttonImage.drawFrame(graphics, 13, 0, 120, 333, 0, 0, 0);
        textRenderer.drawString(graphics, strings[slotNameText[centerSlot]], 120, 333 + (nameHeight >> 1), 3);
        int arrowWidth = buttonImage.getFrameWidth(buttonImage.getFrame(10, 0));
        if (actionPending && pendingAction == 37) {
            buttonImage.drawFrame(graphics, 37, 1, 5, 260, 0, 0, 0);
            actionPending = false;
        } else {
            buttonImage.drawFrame(graphics, 9, 0, 5, 260, 0, 0, 0);
        }
        if (actionPending && pendingAction == 38) {
            buttonImage.drawFrame(graphics, 38, 1, 230 - arrowWidth, 260, 0, 0, 0);
            actionPending = false;
        } else {
            buttonImage.drawFrame(graphics, 10, 0, 230 - arrowWidth, 260, 0, 0, 0);
        }
        smallFont.setPalette(1);
        String description;
        // Uses the same lock rule as the sprites, so a locked item shows the shared description at
        // index 10.
        if (careerMoney < shopPrices[slotItem[centerSlot]] && itemCounts[slotItem[centerSlot]] <= 0) {
            description = strings[shopDescTextIds[10]];
        } else {
            description = strings[shopDescTextIds[(shopOffset + 3) % shopItemIds.length]];
        }
        // scrolls the description from right to left and wraps around
        int descriptionWidth = smallFont.stringWidth(description);
        descriptionX -= descriptionScrollSpeed;
        // Restarts at the right edge once the text has fully left the screen, e.g. a 300-pixel
        // string at speed 2 takes 270 frames per pass.
        if (descriptionX < -descriptionWidth) {
            descriptionX = 240;
        }
        smallFont.drawString(graphics, description, descriptionX, 320, 6);
        smallFont.setPalette(0);
        textRenderer.setPalette(3);
        // The buy label appears under exactly the condition that updateShop checks before it opens
        // the purchase confirmation.
        if (scrollTicks == 0 && careerMoney >= slotPrice[3]) {
            drawSoftKeys(graphics, 171, 41);
        } else {
            drawSoftKeys(graphics, 46, 41);
        }
        textRenderer.setPalette(0);
    }

    /*
     * Screen logic keyed by subState. updateCurrentScreen and paintCurrentScreen switch on the same
     * values but 9, a one-frame step that draws nothing and that updateMode leaves for 3; most state
     * is static.
     */

    private void paintCurrentScreen(Graphics g) {
        // Any change of screen since the last paint restarts tickerX at 240, whether or not it
        // went through setSubState.
        if (lastPaintedSubState != subState) {
            tickerX = 240;
            lastPaintedSubState = subState;
        }

        switch (subState) {
            case 0: {
                paintIntro(g);
                break;
            }
            case 2: {
                paintBoxPick(g);
                break;
            }
            case 3: {
                drawValueScreen(g);
                break;
            }
            case 4: {
                paintScreen(g);
                break;
            }
            case 5: {
                drawPauseMenu(g);
                break;
            }
            case 7: {
                drawPayoutScreen(g);
                break;
            }
            case 8: {
                drawBoxSelection(g);
                break;
            }
            case 10: {
                drawBidScreen(g);
                break;
            }
            case 11: {
                paintRoundIntro(g);
                break;
            }
            case 12: {
                drawScoreScreen(g);
                break;
            }
            case 13: {
                drawSummary(g);
                break;
            }
        }
        
        // && binds tighter than ||, so setup (3) counts only in valueBoardMode 2 in challenge mode.
        // The box also needs drawing to be on and textLines to be non-null.
        if (drawing && (subState == 0 || subState == 4 || subState == 7 || subState == 11 || subState == 3 && valueBoardMode == 2 && challengeMode) && 
                GameCanvas.textLines != null) {
            paintTextBox(g, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
        }
    }

    /**
     * Fade screen 13 always starts at fadeAlpha 100. Audio pauses only when soundEnabled is true as
     * the pause screen (5) is entered.
     */
    private static void setSubState(int state) {
        // Entering the box pick (2) or the box swap (8) puts the cursor on the first free box,
        // unless the caller is the pause menu (5) or the value board viewed by soft key (3,
        // valueBoardMode 1). The check uses subState before it is overwritten below.
        if ((state == 2 || state == 8) && subState != 5 && 
                (subState != 3 || valueBoardMode != 1)) {
            findNextSlot();
        }
        if (state == 13) {
            GameCanvas.fadeAlpha = 100;
        }
        GameCanvas.redrawNeeded = true;
        // Saves the screen being left so a later step can return to it.
        GameCanvas.previousSubState = GameCanvas.subState;
        GameCanvas.subState = state;
        if (GameCanvas.soundEnabled && GameCanvas.subState == 5) {
            pauseSound();
        }
    }

    private void openPauseMenu() {
        menuIndex = 0;
        // returnPending is set only when the text box was on at the moment it is turned off.
        if (GameCanvas.drawing) {
            returnPending = true;
            GameCanvas.drawing = false;
        }
        setSubState(5);
    }

    private void updateCurrentScreen() {
        switch (subState) {
            case 0: {
                updateIntro();
                break;
            }
            case 2: {
                updateSelection();
                break;
            }
            case 3: {
                updateValueScreen();
                break;
            }
            case 4: {
                updatePlay();
                break;
            }
            case 5: {
                handlePauseMenuInput();
                break;
            }
            case 7: {
                updatePayout();
                break;
            }
            case 8: {
                handleBoxSwapInput();
                break;
            }
            case 9: {
                updateMode();
                break;
            }
            case 10: {
                updateBidScreen();
                break;
            }
            case 11: {
                updateRoundIntro();
                break;
            }
            case 12: {
                updateScoring();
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
            // The extra back layer appears only after the presenter's currentAnim passes 11.
            if (presenterSprite.currentAnim > 11) {
                backSprite.drawFrame(g, 0, 0, 80, 0, 0, 0);
            }
            presenterSprite.setPosition(0, 80);
            presenterSprite.paint(g);
            // fadeAlpha goes into the top byte with the low 24 bits zero. For example, 240 gives
            // 0xF0000000. updateIntro lowers it by 30 per frame.
            setFillColor(fadeAlpha << 24);
            drawPanel(g, 0, 0, 240, 400);
        } else if (introStep == 7) {
            if (challengeMode) {
                drawAltCharacter(g);
            } else {
                drawCharacter(g);
            }
            drawHeldBox(g);
            drawSoftKeys(g, 44, 46);
        } else {
            paintBackground(g);
            if (presenterSprite.currentAnim > 11) {
                backSprite.drawFrame(g, 0, 0, 80, 0, 0, 0);
            }
            presenterSprite.setPosition(0, 80);
            presenterSprite.paint(g);
            drawSoftKeys(g, 44, 46);
        }
    }

    private void updateIntro() {
        if (introStep == 0) {
            // Music 1 and its sound start only once, not on every frame spent in this step.
            if (currentSound != 1) {
                playSoundOnce(1);
                playEffect(16);
            }
            audienceSprite.setAnimation(1, 1);
            if (audienceSprite.isFinished()) {
                // When the audience animation ends, step 0 goes straight to step 2 and never
                // enters the fade step 1.
                introStep = 2;
                animationId = 14;
                presenterSprite.reset();
                presenterSprite.setAnimation(animationId, 1);
                String panelLabel;
                
                if (challengeMode) {
                    panelLabel = strings[337];
                } else {
                    panelLabel = strings[187 + variantIndex];
                }
                
                String text;
                if (challengeMode) {
                    text = replaceToken(panelLabel, "$$$", altPlayerName);
                } else {
                    text = replaceToken(panelLabel, "$$$", playerName);
                }
                
                setupTextPage(-1, text, 220, 2);
            }
        } else if (introStep == 1) {
            fadeAlpha -= 30;
            if (fadeAlpha < 0) {
                introStep = 2;
                animationId = 14;
                presenterSprite.reset();
                presenterSprite.setAnimation(animationId, 1);
                
                String panelLabel = strings[187 + variantIndex];
                
                String text;
                if (challengeMode) {
                    text = replaceToken(panelLabel, "$$$", altPlayerName);
                } else {
                    text = replaceToken(panelLabel, "$$$", playerName);
                }
                
                setupTextPage(-1, text, 220, 2);
            }
        } else {
            if (wasScreenTapped()) {
                // A tap becomes the same mask the confirm test reads, so touch and keys take one
                // path.
                pendingKeys = 16_416;
            }
            
            // Pause is tested before confirm, so it wins when both arrive in the same frame.
            if (hasKeyMask(32_768, false)) {
                openPauseMenu();
            } else if (hasKeyMask(16_416, false)) {
                playEffect(11);
                // firstPageLine is the first line shown and linesPerPage the lines per page. With 5
                // lines and linesPerPage = 2, pages start at 0, 2 and 4. At 4, 4 + 2 is not below
                // 5, so the next step runs.
                if (firstPageLine + linesPerPage < textLines.length) {
                    presenterSprite.reset();
                    presenterSprite.setAnimation(animationId, 1);
                    firstPageLine += linesPerPage;
                } else {
                    nextIntroPage();
                }
                frameCounter = 0;
            }
        }
        updatePresenterAnimation();
    }

    private void nextIntroPage() {
        frameCounter = 0;
        // The challenge-mode sequence is 2, 3, 7 (round starts), 8, 9, then finish. The presenter
        // restarts only for steps other than 7 that are at most 9.
        if (challengeMode) {
            if (introStep == 2) {
                setupTextPage(338, "", 206, 2);
                introStep = 3;
            } else if (introStep == 3) {
                startRound();
                introStep = 7;
            } else if (introStep == 7) {
                setupTextPage(339, "", 206, 2);
                introStep = 8;
            } else if (introStep == 8) {
                setupTextPage(340, "", 206, 2);
                introStep = 9;
            } else {
                finishIntro();
            }
            if (introStep != 7 && introStep <= 9) {
            animationId = 14;
            presenterSprite.reset();
            presenterSprite.setAnimation(animationId, 1);
            }
        } else {
            // introStep is raised again after the branch. So step 2 becomes 3, step 3 jumps to 5
            // (set to 4, then incremented), and step 7 jumps to 9. At 9 or above the intro ends.
            if (introStep < 9) {
                if (introStep == 2) {
                    setupTextPage(-1, replaceToken(strings[188 + variantIndex], "$$$", playerName), 220, 2);
                } else if (introStep == 3) {
                    setupTextPage(189 + variantIndex, "", 206, 2);
                    introStep = 4;
                } else if (introStep == 4) {
                    setupTextPage(190 + variantIndex, "", 206, 2);
                } else if (introStep == 5) {
                    setupTextPage(191 + variantIndex, "", 206, 2);
                } else if (introStep == 6) {
                    startRound();
                } else if (introStep == 7) {
                    setupTextPage(192 + variantIndex, "", 206, 2);
                    introStep = 8;
                } else if (introStep == 8) {
                    if (challengeMode) {
                        setupTextPage(340, "", 206, 2);
                    } else {
                        setupTextPage(193 + variantIndex, "", 206, 2);
                    }
                }

                introStep++;
                // At step 7 the board is showing, so the talking animation is not restarted.
                if (introStep != 7) {
                animationId = 14;
                presenterSprite.reset();
                presenterSprite.setAnimation(animationId, 1);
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
        // Integer.MIN_VALUE. So boxTaken, slotValues and shuffledMap need at least 24 entries.
        int boxIndex = Math.abs(random.nextInt() % 24);
        revealProgress = 0;
        boxTaken[boxIndex] = true;
        prizeTaken[slotValues[boxIndex]] = true;
        heldValue = slotValues[boxIndex];
        chosenIndex = boxIndex;
        // 1-based copy of the pick, used for the "###" text: index 0 is shown as "1".
        chosenNumber = boxIndex + 1;
        buildGrid();
        shuffleOptions();
        textLines = null;
        messageVariant = Math.abs(random.nextInt() % 6);
        String text = strings[201];
        text = replaceToken(text, "###", "" + chosenNumber);
        setupTextPage(-1, text, 220, 2);
        frameCounter = 0;

        {
            
            // A value of 1 selects baseSpriteA; anything else selects baseSpriteB.
            int characterVariant = playerCharacterType;
            if (challengeMode) {
                characterVariant = altCharacterType;
            }
            
            if (characterVariant == 1) {
                baseSpriteA.reset();
                baseSpriteA.setAnimation(0, 1);
            } else {
                baseSpriteB.reset();
                baseSpriteB.setAnimation(0, 1);
            }
        }
        
    }

    // Resets the per-round values
    private static void resetRound() {
        highestOffer = 0;
        dealTaken = false;
        roundNumber = 1;
        // boxesPerRound[0] is 6, so each round starts with boxesToOpen = 6 and roundNumber = 1.
        boxesToOpen = boxesPerRound[0];
        boxCursorRow = 0;
        boxCursorCol = 0;
        frameCounter = 0;
        offerDiscount = 5;
        heldValue = -1;
    }

    /* Copies the option order and shuffles it, keeping the chosen option in place. */
    private static void shuffleOptions() {
        // Slot chosenIndex first receives the entry from slot chosenOptionIndex, and the loop below
        // never swaps into or out of it. Every swap target r is 0..23, so shuffledMap must hold at
        // least 24 entries. If chosenIndex equals chosenOptionIndex, the first swap changes
        // nothing.
        System.arraycopy(optionIds, 0, shuffledMap, 0, shuffledMap.length);
        {
            int tile = shuffledMap[chosenIndex];
            shuffledMap[chosenIndex] = shuffledMap[chosenOptionIndex];
            shuffledMap[chosenOptionIndex] = tile;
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
        page = 1;

        if (challengeMode) {
            setSubState(9);
        } else  {
            setSubState(2);
        }

        linesPerPage = 2;
        firstPageLine = 0;
        textLines = null;
        // The earlier null assignment is replaced at once by strings[78] wrapped to 214 pixels. The
        // next page loop then starts at firstPageLine 0 with 2 lines per page.
        textLines = smallFont.wrapTextLines(strings[78], 214);
        boxChosen = false;
        // 401 is one more than the 400-pixel height used for full-screen fills.
        dialogY = 401;
        phase = 3;
    }

    private static void paintRoundIntro(Graphics g) {
        if (roundIntroStep == 4) {
            if (challengeMode) {
                drawAltCharacter(g);
            } else {
                drawCharacter(g);
            }
        } else {
            paintBackground(g);
            if (presenterSprite.currentAnim > 11) {
                backSprite.drawFrame(g, 0, 0, 80, 0, 0, 0);
            }
            presenterSprite.setPosition(0, 80);
            presenterSprite.paint(g);
        }

        if (roundIntroStep == 0) {
            setFillColor(fadeAlpha << 24);
            drawPanel(g, 0, 0, 240, 400);
        } else if ((roundIntroStep == 1) || (roundIntroStep == 2)) {
            // The colour is 0x90000000: top byte 0x90, low 24 bits zero.
            setFillColor(-1879048192);
            // The band is centred on y = 168 with height bandHeight. At the 78 maximum it covers
            // 129..206. The clip keeps the label inside the band, and the second setClip restores
            // the full 240x400 screen.
            drawPanel(g, 0, 168 - (bandHeight >> 1), 240, bandHeight);
            g.setClip(0, 168 - (bandHeight >> 1), 240, bandHeight);
            // roundNumber is 1-based here: 1 selects strings[173].
            textRenderer.drawString(g, strings[173 + (roundNumber - 1)], 120, 168, 3);
            g.setClip(0, 0, 240, 400);
        } else if (roundIntroStep == 4) {
            drawHeldBox(g);
        }

        if (roundIntroStep >= 3) {
            drawSoftKeys(g, 44, 46);
        } else {
            // Shows the prompt on ticks 6..9 of every 10.
            if (blinkTick % 10 > 5) {
                textRenderer.drawString(g, strings[59], 120, 364, 3);
            }
        }

        updatePresenterAnimation();
    }

    private static void updateRoundIntro() {
        if (roundIntroStep == 0) {
            fadeAlpha -= 30;
            if (fadeAlpha < 0) {
                bandHeight = 0;
                roundIntroStep = 1;
                playSoundOnce(7);
            }
        } else if (roundIntroStep == 1) {
            if (wasScreenTapped()) {
                pendingKeys = 16_416;
            }
            // Opens 8 pixels per frame and is clamped at 78, which it reaches on the tenth frame.
            bandHeight += 8;
            if (bandHeight >= 78) {
                bandHeight = 78;
            }

            // Mask -1 accepts any key to start closing the band.
            if (hasKeyMask(-1, false)) {
                roundIntroStep = 2;
            }
        } else if (roundIntroStep == 2) {
            bandHeight -= 8;
            // The band closes until bandHeight goes below zero. Only then does the dialog step
            // begin.
            if (bandHeight < 0) {
                roundIntroStep = 3;
                frameCounter = 0;
                animationId = 14;
                presenterSprite.reset();
                presenterSprite.setAnimation(animationId, 1);
                // Offset is roundNumber - 2: roundNumber 2 selects strings[231].
                setupTextPage(-1, replaceToken(strings[218], "###", strings[231 + (roundNumber - 2)]), 206, 2);
            }
        } else if (roundIntroStep == 3) {
            if (wasScreenTapped()) {
                pendingKeys = 16_416;
            }
            if (hasKeyMask(16_416, false)) {
                playEffect(11);
                frameCounter = 0;
                if (firstPageLine + linesPerPage < textLines.length) {
                    presenterSprite.reset();
                    presenterSprite.setAnimation(animationId, 1);
                    firstPageLine += linesPerPage;
                } else {
                    // Above roundNumber 1 the option panel step (4) is skipped and play goes
                    // straight to the closing text (5).
                    if (roundNumber > 1) {
                        roundIntroStep = 5;
                        animationId = 14;
                        presenterSprite.reset();
                        presenterSprite.setAnimation(animationId, 1);
                        if (challengeMode) {
                            setupTextPage(340 + (roundNumber - 1), "", 206, 2);
                        } else {
                            setupTextPage(220, "", 206, 2);
                        }
                    } else {
                        roundIntroStep = 4;
                        if (playerCharacterType == 1) {
                            baseSpriteA.reset();
                            baseSpriteA.setAnimation(0, 1);
                        } else {
                            baseSpriteB.reset();
                            baseSpriteB.setAnimation(0, 1);
                        }
                        // A fresh pick in 0..3, so the text comes from strings[201..204].
                        // startRound allows 0..5 but always uses strings[201].
                        messageVariant = Math.abs(random.nextInt() % 4);
                        String label = strings[201 + messageVariant];
                        label = replaceToken(label, "###", "" + chosenNumber);
                        setupTextPage(-1, label, 206, 2);
                    }
                }
            }
        } else if (roundIntroStep == 4) {
            if (wasScreenTapped()) {
                pendingKeys = 16_416;
            }
            if (hasKeyMask(16_416, false)) {
                playEffect(11);
                frameCounter = 0;
                if (firstPageLine + linesPerPage < textLines.length) {
                    // Each new page replays the panel animation chosen by playerCharacterType, matching
                    // startRound's choice.
                    if (playerCharacterType == 1) {
                        baseSpriteA.reset();
                        baseSpriteA.setAnimation(0, 1);
                    } else {
                        baseSpriteB.reset();
                        baseSpriteB.setAnimation(0, 1);
                    }
                    firstPageLine += linesPerPage;

                } else {
                    roundIntroStep = 5;
                    animationId = 14;
                    presenterSprite.reset();
                    presenterSprite.setAnimation(animationId, 1);

                    if (challengeMode) {
                        setupTextPage(340 + (roundNumber - 1), "", 206,2);
                    } else {
                        setupTextPage(220, "", 206, 2);
                    }
                }
            }
        } else if (roundIntroStep == 5) {
            if (wasScreenTapped()) {
                pendingKeys = 16_416;
            }
            if (hasKeyMask(16_416, false)) {
                playEffect(11);
                frameCounter = 0;
                if (firstPageLine + linesPerPage < textLines.length) {
                    presenterSprite.reset();
                    presenterSprite.setAnimation(animationId, 1);
                    firstPageLine += linesPerPage;
                } else {
                    textLines = null;
                    enterBoxPick();
                }
            }
        }

        // Pause is only offered once the dialog steps (3 and later) are reached.
        if (roundIntroStep >= 3) {
            if (hasKeyMask(32_768, false)) {
                menuIndex = 0;
                setSubState(5);
            }
        }
    }

    private void updatePlay() {

        switch (page) {
            case 1: {
                if (wasScreenTapped()) {
                    pendingKeys = 16_416;
                }

                commentaryPainted = false;
                if (hasKeyMask(32_768, false)) {
                    openPauseMenu();
                } else if (hasKeyMask(16_416, false)) {
                    playEffect(11);
                    advanceText();
                } else if (hasKeyMask(65_536, false)) {
                    enterBoxPick();
                }

                break;
            }

            case 2: {
                if (wasScreenTapped()) {
                    pendingKeys = 16_416;
                }

                commentaryPainted = false;
                if (hasKeyMask(32_768, false)) {
                    openPauseMenu();
                } else if (hasKeyMask(16_416, false)) {
                    playEffect(11);
                    advanceIntroText();
                } else if (hasKeyMask(65_536, false)) {
                    redrawNeeded = true;
                    // A pending exit takes precedence over the challenge-mode branch.
                    if (fromRules) {
                        page = 9;
                        frameCounter = 0;
                        fromRules = false;
                        drawing = false;
                    } else if (challengeMode) {
                        page = 12;
                        frameCounter = 0;
                        drawing = false;
                    } else {
                        enterSelect();
                    }
                }

                break;
            }

            case 3: {
                drawing = false;
                if (animationId != 24) {
                    // With the key held, || skips the increment. Otherwise the check first passes
                    // when frameCounter was 21, the 22nd frame counted from 0.
                    if (hasKeyMask(32, false) || frameCounter++ > 20) {
                        animationId = 24;
                        presenterSprite.reset();
                        presenterSprite.setAnimation(animationId, 1);
                        playEffect(18);
                    }
                } else if (animationId == 24) {
                    if (hasKeyMask(32, false) || presenterSprite.isFinished()) {
                        enterCountdownIntro();
                        animationId = 28;
                        presenterSprite.reset();
                        presenterSprite.setAnimation(animationId, 1);
                        redrawNeeded = true;
                    }
                }

                if (hasKeyMask(32_768, false)) {
                    openPauseMenu();
                }

                break;
            }

            case 4: {
                if (hasKeyMask(32, false) || (animationId == 29 && presenterSprite.isFinished())) {
                    playEffect(19);
                    String text = strings[131];
                    String value;
                    if (challengeMode) {
                        if (bidAmount < 100) {
                            value = "" + bidAmount;
                        } else {
                            // Division binds tighter than string +, so this is the same as the
                            // currentOffer case. Scores of 100 and up show the quotient by 100,
                            // grouped: 12345 shows as a grouping of "123".
                            value = groupDigits("" + bidAmount / 100);
                        }
                    } else {
                        if (currentOffer < 100) {
                            value = "" + currentOffer;
                        } else {
                            value = groupDigits("" + (currentOffer / 100));
                        }
                    }
                    text = replaceToken(text, "***", value);
                    setupTextPage(-1, text, 220, 2);
                    // The bonus follows roundNumber 4 outside challenge mode, or a confirmed result in
                    // challenge mode. Clearing confirmed lets it trigger once per confirmation.
                    if ((roundNumber == 4 && !challengeMode) || (challengeMode && 
                            confirmed)) {
                        showRules();
                        confirmed = false;
                    } else {
                        page = 6;
                    }
                    frameCounter = 0;
                    animationId = 15;
                    presenterSprite.setAnimation(animationId, 1);
                    redrawNeeded = true;
                }

                if (hasKeyMask(32_768, false)) {
                    openPauseMenu();
                }

                break;
            }
            case 5: {
                if (commentaryPainted) {
                    if (wasScreenTapped()) {
                        pendingKeys = 16_416;
                    }
                    if (hasKeyMask(32_768, false)) {
                        openPauseMenu();
                    } else if (hasKeyMask(16_416, false)) {
                        playEffect(11);
                        // 21 is the first value for which the frameCounter++ > 20 test in state 3
                        // passes.
                        frameCounter = 21;
                        updateCommentary();
                    }
                }

                break;
            }
            case 6: {
                if (wasScreenTapped()) {
                    pendingKeys = 16_416;
                }
                if (hasKeyMask(32_768, false)) {
                    openPauseMenu();
                }

                // Animation 15 leads to 16. After the last text page, 16 leads to 17. When 17 ends
                // or is confirmed, the results state (7) begins.
                if (animationId == 15 && presenterSprite.isFinished()) {
                    animationId = 16;
                    presenterSprite.setAnimation(animationId, 1);
                    drawing = true;
                } else if (animationId == 17 && (hasKeyMask(16_416, false) || presenterSprite
                        .isFinished())) {
                    frameCounter = 0;
                    if (challengeMode) {
                        gaugeShown = false;
                    }

                    drawing = false;
                    page = 7;
                    if (careerMode) {
                        // currentLevel is 1-based here, so it must be at least 1. The grade
                        // compares whole hundreds of currentOffer against the target.
                        if ((currentOffer / 100) >= levelGoals[currentLevel -
                                1]) {
                            pose = 1;
                        } else {
                            pose = 2;
                        }
                    } else if (challengeMode) {
                        bidResultStep = 0;
                    } else if ((currentOffer / 100) >= prizeValues[11]) {
                        pose = 1;
                    } else {
                        pose = 2;
                    }

                    playEffect(20);
                    scoreActor.setPosition(120, 10);
                    scoreActor.reset();
                    scoreActor.setAnimation(1, 1);
                    banner.reset();
                    banner.setAnimation(0, 1);
                    rightSprite.reset();
                    rightSprite.setAnimation(2, 1);
                    // Places the cursor so a frame of that width ends at x = 194.
                    cursorActor.setPosition(194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285);
                    cursorShown = false;
                    declineSelected = true;
                    redrawNeeded = true;
                } else if (animationId != 15 && hasKeyMask(16_416, false)) {
                    playEffect(11);
                    if (firstPageLine + linesPerPage < textLines.length) {
                        firstPageLine += linesPerPage;
                        presenterSprite.reset();
                        presenterSprite.setAnimation(animationId, 1);
                        drawing = true;
                        frameCounter = 0;
                    } else if (animationId == 16) {
                        animationId = 17;
                        presenterSprite.setAnimation(animationId, 1);
                        drawing = false;
                    }
                }
                break;
            }
            case 7: {
                if (challengeMode) {
                    updateBidPhase();
                } else {
                    drawing = false;
                    updateCursor();
                    handleChoiceInput();
                }
                break;
            }
            case 8: {
                if (wasScreenTapped()) {
                    pendingKeys = 16_416;
                }

                if (hasKeyMask(32_768, false)) {
                    openPauseMenu();
                } else if (hasKeyMask(16_416, false)) {
                    if (firstPageLine + linesPerPage < textLines.length) {
                        firstPageLine += linesPerPage;
                        frameCounter = 0;
                        animationId = 14;
                        presenterSprite.reset();
                        presenterSprite.setAnimation(animationId, 1);
                        drawing = true;
                    } else {
                        continueAfterResult();
                    }

                    playEffect(11);
                }

                break;
            }

            case 9: {
                if (challengeMode) {
                    updateStartingPlayer();
                } else {
                    handleSwapChoiceInput();
                }
                break;
            }

            case 10: {
                if (presenterSprite.isFinished()) {
                    // Animations 18 and 20 each hand over to the next id once done. Confirm is
                    // ignored while either is playing.
                    if (animationId == 18 || animationId == 20) {
                        if (animationId == 18) {
                            animationId = 19;
                            presenterSprite.setAnimation(animationId, 1);
                            drawing = true;
                        } else if (animationId == 20) {
                            animationId = 21;
                            presenterSprite.setAnimation(animationId, 1);
                            drawing = true;
                        }
                    }
                }

                if (wasScreenTapped()) {
                    pendingKeys = 16_416;
                }

                if (hasKeyMask(16_416, false) && animationId != 18 && animationId != 20) {
                    if (firstPageLine + linesPerPage < textLines.length) {
                        presenterSprite.reset();
                        presenterSprite.setAnimation(animationId, 1);
                        firstPageLine += linesPerPage;
                        frameCounter = 0;
                    } else {
                        startLevel();
                    }
                }

                if (hasKeyMask(32_768, false)) {
                    openPauseMenu();
                }

                break;
            }

            case 11: {
                if (textLines != null) {
                    if (wasScreenTapped()) {
                        pendingKeys = 16_416;
                    }

                    if (hasKeyMask(16_416, false)) {
                        if (firstPageLine + linesPerPage < textLines.length) {
                            presenterSprite.reset();
                            animationId = 14;
                            presenterSprite.setAnimation(animationId, 1);
                            firstPageLine += linesPerPage;
                            frameCounter = 0;
                        } else {
                            animationId = 12;
                            presenterSprite.reset();
                            presenterSprite.setAnimation(animationId, 1);
                            fadeAlpha = 8;
                            textLines = null;
                        }
                    }
                } else {
                    // Starts from the 8 set below and rises 30 per frame. It passes 240 on the
                    // ninth frame (8 + 30*8 = 248).
                    fadeAlpha += 30;
                    if (fadeAlpha > 240) {
                        // Assigns subState directly instead of calling setSubState. previousSubState,
                        // redrawNeeded and the music are left as they were.
                        subState = 11;
                        roundIntroStep = 0;
                        animationId = 12;
                        presenterSprite.reset();
                        presenterSprite.setAnimation(animationId, 1);
                    }
                }

                if (hasKeyMask(32_768, false)) {
                    openPauseMenu();
                }
                break;
            }

            case 12: {
                // || short-circuits, so a tap is not consumed in a frame where the key already
                // matched.
                if (hasKeyMask(16_416, false) || wasScreenTapped()) {
                    enterSelect();
                }

                if (hasKeyMask(32_768, false)) {
                    openPauseMenu();
                }
                break;
            }
        }

        updatePresenterAnimation();
    }

   /**
    * Paints in this order: background, base, body, layer, head, top. Each later layer covers the
    * one before. appearance holds the layer frame at [0], the head variant at [1], the head frame
    * at [2] and the body frame at [3]. pose 1 and 2 select body frames 2 and 3; any other pose
    * selects frame 1.
    */
   private static void drawCharacter(Graphics g) {
      drawBackground(g);
      if (playerCharacterType == 1) {
         bodySpriteA.setPalette(appearanceBytes[3]);
         baseSpriteA.setPosition(0, 80);
         baseSpriteA.paint(g);
         if (pose == 1) {
            bodySpriteA.drawFrame(g, 2, 0, 0, 80, 0, 0, 0);
         } else if (pose == 2) {
            bodySpriteA.drawFrame(g, 3, 0, 0, 80, 0, 0, 0);
         } else {
            bodySpriteA.drawFrame(g, 1, 0, 0, 80, 0, 0, 0);
         }

         layerSpriteA.setPalette(appearanceBytes[0]);
         layerSpriteA.drawFrame(g, 0, 0, 0, 80, 0, 0, 0);
         headSpriteA.setPalette(appearanceBytes[2]);
         // Each head variant has three pose frames on this side, e.g. variant 2 with pose 1 uses
         // frame 7. Side B below uses the variant alone and ignores pose.
         headSpriteA.drawFrame(g, 0 + (appearanceBytes[1] * 3 + pose), 0, 0, 80, 0, 0, 0);
         if (topSprite != null) {
            topSprite.drawFrame(g, 0, 0, 0, 80, 0, 0, 0);
            return;
         }
      } else {
         bodySpriteB.setPalette(appearanceBytes[3]);
         baseSpriteB.setPosition(0, 80);
         baseSpriteB.paint(g);
         if (pose == 1) {
            bodySpriteB.drawFrame(g, 2, 0, 0, 80, 0, 0, 0);
         } else if (pose == 2) {
            bodySpriteB.drawFrame(g, 3, 0, 0, 80, 0, 0, 0);
         } else {
            bodySpriteB.drawFrame(g, 1, 0, 0, 80, 0, 0, 0);
         }

         layerSpriteB.setPalette(appearanceBytes[0]);
         layerSpriteB.drawFrame(g, 0, 0, 0, 80, 0, 0, 0);
         headSpriteB.setPalette(appearanceBytes[2]);
         headSpriteB.drawFrame(g, 0 + appearanceBytes[1], 0, 0, 80, 0, 0, 0);
         if (topSprite != null) {
            topSprite.drawFrame(g, 1, 0, 0, 80, 0, 0, 0);
         }
      }
   }

   private static void drawAltCharacter(Graphics g) {
      drawBackground(g);
      if (altCharacterType == 1) {
         bodySpriteA.setPalette(altBodyPalette);
         baseSpriteA.setPosition(0, 80);
         baseSpriteA.paint(g);
         if (pose == 1) {
            bodySpriteA.drawFrame(g, 2, 0, 0, 80, 0, 0, 0);
         } else if (pose == 2) {
            bodySpriteA.drawFrame(g, 3, 0, 0, 80, 0, 0, 0);
         } else {
            bodySpriteA.drawFrame(g, 1, 0, 0, 80, 0, 0, 0);
         }

         layerSpriteA.setPalette(altBackPalette);
         layerSpriteA.drawFrame(g, 0, 0, 0, 80, 0, 0, 0);
         headSpriteA.setPalette(altHeadPalette);
         headSpriteA.drawFrame(g, 0 + (altHeadVariant * 3 + pose), 0, 0, 80, 0, 0, 0);
         topSprite.drawFrame(g, 0, 0, 0, 80, 0, 0, 0);
         return;
      }

      bodySpriteB.setPalette(altBodyPalette);
      baseSpriteB.setPosition(0, 80);
      baseSpriteB.paint(g);
      if (pose == 1) {
         bodySpriteB.drawFrame(g, 2, 0, 0, 80, 0, 0, 0);
      } else if (pose == 2) {
         bodySpriteB.drawFrame(g, 3, 0, 0, 80, 0, 0, 0);
      } else {
         bodySpriteB.drawFrame(g, 1, 0, 0, 80, 0, 0, 0);
      }

      layerSpriteB.setPalette(altBackPalette);
      layerSpriteB.drawFrame(g, 0, 0, 0, 80, 0, 0, 0);
      headSpriteB.setPalette(altHeadPalette);
      headSpriteB.drawFrame(g, 0 + altHeadVariant, 0, 0, 80, 0, 0, 0);
      topSprite.drawFrame(g, 1, 0, 0, 80, 0, 0, 0);
   }

   /**
    * The side picks the badge frame (48 or 49). The level digit is then drawn over it at frame 24
    * + level, e.g. level 3 uses frame 27.
    */
   private static void drawHeldBox(Graphics g) {
      if (playerCharacterType == 1) {
         boxGridSheet.drawFrame(g, 48, 0, 129, 307, 0, 0, 0);
      } else {
         boxGridSheet.drawFrame(g, 49, 0, 129, 307, 0, 0, 0);
      }

      boxGridSheet.drawFrame(g, 24 + chosenIndex, 0, 129, 307, 0, 0, 0);
   }

   private void paintScreen(Graphics g) {
      if (page != 7 && page != 9) {
         paintBackground(g);
         // The overlay is drawn before the presenter, so the presenter stays on top. It appears
         // only while the presenter's currentAnim is past 11.
         if (presenterSprite.currentAnim > 11) {
            backSprite.drawFrame(g, 0, 0, 80, 0, 0, 0);
         }

         presenterSprite.setPosition(0, 80);
         presenterSprite.paint(g);
      } else if (page == 7 || page == 9) {
         if (challengeMode) {
            drawAltCharacter(g);
         } else {
            drawCharacter(g);
         }

         drawHeldBox(g);
      }

      switch (page) {
         case 1 -> drawSoftKeys(g, 44, 43);
         case 2 -> drawSoftKeys(g, 44, 43);
         case 3 -> drawSoftKeys(g, 44, 46);
         case 4 -> drawSoftKeys(g, 44, 46);
         case 5 -> {
            this.commentaryPainted = true;
            drawSoftKeys(g, 44, 46);
         }
         case 6 -> drawSoftKeys(g, 44, 46);
         case 7 -> {
            if (challengeMode) {
               if (this.gaugeShown) {
                  gaugePanel.setPosition(0, 200);
                  gaugePanel.paint(g);
                  if (gaugePanel.isFinished() && blinkTick % 10 > 5) {
                     textRenderer.drawString(g, strings[140], 120, 372, 3);
                  }
               }
            } else if (scoreActor.isFinished()) {
               buttonSheet.drawFrame(g, 1, scoreActor.currentFrame, 120, 10, 0, 0, 0);
               // Scores of 100 and up are shown divided by 100, e.g. 2500 shows as "25"; smaller
               // scores are shown as they are.
               String scoreText = formatScore(currentOffer < 100 ? "" + currentOffer : "" + currentOffer / 100);
               textRenderer.drawString(g, scoreText, 120, 10 + (buttonSheet.getFrameHeight(buttonSheet.getFrame(1, scoreActor.currentFrame)) >> 1) + 0, 3);
               if (careerMode) {
                  int width = buttonSheet.getFrameWidth(buttonSheet.getFrame(1, scoreActor.currentFrame));
                  int height = buttonSheet.getFrameHeight(buttonSheet.getFrame(1, scoreActor.currentFrame));
                  // Shift binds looser than minus, so this is (240 - width) >> 1, which centres
                  // the frame. Width 200 gives x = 20 and a panel 200 wide.
                  int x = 240 - width - 0 >> 1;
                  setFillColor(-872415232);
                  drawPanel(g, x, 10 + height, 240 - (x << 1), smallFont.getFrameHeight(0) + 1);
                  // target reached: highlight the target line
                  if (currentOffer / 100 >= levelGoals[currentLevel - 1]) {
                     smallFont.setPalette(1);
                  } else {
                     smallFont.setPalette(2);
                  }

                  String target = strings[158] + " " + formatNumber("" + levelGoals[currentLevel - 1]);
                  smallFont.drawString(g, target, 120, 10 + height + 1, 1);
                  // Set the font back to frame 1 so later text drawn with smallFont does not keep
                  // the frame chosen above.
                  smallFont.setPalette(1);
               }
            } else {
               scoreActor.paint(g);
            }

            if (challengeMode) {
               drawSoftKeys(g, 44, 46);
               return;
            }

            this.bottomBarSheet.drawFrame(g, 8, 0, 120, 288, 0, 0, 0);
            banner.paint(g);
            rightSprite.paint(g);
            if (banner.isFinished() && rightSprite.isFinished() && !sliding) {
               cursorActor.paint(g);
            } else if (declineSelected) {
               cursorSprite.drawFrame(g, 0, 0, 194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285, 0, 0, 0);
            } else {
               cursorSprite.drawFrame(g, 0, 0, 46, 285, 0, 0, 0);
            }

            if (!sliding) {
               drawSoftKeys(g, 44, 45);
               return;
            }

            drawSoftKeys(g, 44, 46);
         }
         case 8 -> drawSoftKeys(g, 44, 46);
         case 9 -> {
            if (!challengeMode) {
               this.bottomBarSheet.drawFrame(g, 8, 0, 120, 288, 0, 0, 0);
               banner.paint(g);
               rightSprite.paint(g);
               if (banner.isFinished() && rightSprite.isFinished() && !sliding) {
                  cursorActor.paint(g);
               } else if (declineSelected) {
                  cursorSprite.drawFrame(g, 0, 0, 194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285, 0, 0, 0);
               } else {
                  cursorSprite.drawFrame(g, 0, 0, 46, 285, 0, 0, 0);
               }

               if (!sliding) {
                  drawSoftKeys(g, 44, 45);
                  return;
               }

               drawSoftKeys(g, 44, 46);
               return;
            }

            drawSoftKeys(g, 44, 46);
         }
         case 10 -> drawSoftKeys(g, 44, 46);
         case 11 -> {
            // fadeAlpha is moved into the top byte of the colour, e.g. 128 gives 0x80000000. Below
            // 8 no panel is drawn.
            if (fadeAlpha >= 8) {
               setFillColor(fadeAlpha << 24);
               drawPanel(g, 0, 0, 240, 400);
            }

            drawSoftKeys(g, 44, 46);
         }
         case 12 -> {
            setFillColor(-1728053248);
            drawPanel(g, 0, 240, 240, 35);
            textRenderer.drawString(g, strings[364], 120, 257, 3);
            int textWidth = textRenderer.stringWidth(strings[364]);
            int iconHeight = buttonImage.getFrameHeight(buttonImage.getFrame(26, 0));
            // The text is centred at 120, so its right edge is at 120 + textWidth / 2 and the icon
            // starts there. Vertically it is centred in the 35-pixel strip, e.g. an icon 15 high
            // sits at 240 + 10.
            buttonImage.drawFrame(g, 26, 0, 120 + (textWidth >> 1), 240 + (35 - iconHeight >> 1), 0, 0, 0);
            drawSoftKeys(g, 44, 46);
         }
         default -> {
         }
      }
   }

   /**
    * Does nothing without a presenter or with a negative currentAnim. While busy, and unless
    * currentAnim is 17, it restarts an animation by currentAnim: up to 4 gives 1, 5 to 11 gives
    * 6, 12 to 23 gives 13, and 24 or more gives animationId.
    */
   private static void updatePresenterAnimation() {
      if (presenterSprite == null) {
         return;
      }

      if (presenterSprite.currentAnim < 0) {
         return;
      }

      int anim = animationId;
      if (presenterSprite.isFinished() && presenterSprite.currentAnim != 17) {
         if (presenterSprite.currentAnim > 11) {
            if (presenterSprite.currentAnim < 24) {
               anim = 13;
            }

            presenterSprite.reset();
            presenterSprite.setAnimation(anim, 1);
            return;
         }

         int idleAnim;
         if (presenterSprite.currentAnim > 4) {
            idleAnim = 6;
         } else {
            idleAnim = 1;
         }

         presenterSprite.reset();
         presenterSprite.setAnimation(idleAnim, 1);
      }
   }

   private void nextRound() {
      revealDelay = 0;
      // Another round is played unless countUnsolved() is exactly 1 or the last round has been
      // reached. In either of those cases it goes straight to payout.
      if (countUnsolved() + 1 != 2 && roundNumber != boxesPerRound.length) {
         page = 11;
         presenterSprite.reset();
         animationId = 14;
         presenterSprite.setAnimation(animationId, 1);
         frameCounter = 0;
         redrawNeeded = true;
         int line = Math.abs(random.nextInt()) % 3;
         // Once prizeTaken[23] is set, the round message is skipped and no text lines are
         // shown.
         if (!prizeTaken[23]) {
            setupTextPage(135 + line, "", 220, 2);
            return;
         }

         textLines = null;
         return;
      }

      this.startPayout();
   }

   private void showRules() {
      redrawNeeded = true;
      fromRules = true;
      enterChoice();
   }

   private static void enterSelect() {
      page = 3;
      playEffect(17);
      frameCounter = 0;
   }

   /**
    * Opens with the right option selected. The button states 0/2 and the cursor position must
    * match the right-hand branch in handleChoiceInput.
    */
   private static void enterChoice() {
      frameCounter = 0;
      page = 2;
      banner.setAnimation(0, 1);
      rightSprite.setAnimation(2, 1);
      cursorActor.setPosition(194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285);
      presenterSprite.reset();
      animationId = 14;
      presenterSprite.setAnimation(animationId, 1);
      cursorShown = false;
      redrawNeeded = true;
      if (challengeMode) {
         setupTextPage(371, "", 220, 2);
      } else {
         setupTextPage(138, "", 220, 2);
      }

      drawing = true;
   }

   private static void advanceText() {
      frameCounter = 0;
      if (firstPageLine + linesPerPage < textLines.length) {
         presenterSprite.reset();
         presenterSprite.setAnimation(animationId, 1);
         firstPageLine += linesPerPage;
         // the last line of a single-line message gets its own smaller box
         if (messageVariant == 1 && firstPageLine + linesPerPage >= textLines.length) {
            linesPerPage = 1;
            // One line gives textBoxHeight = 15 + 9 = 24 and textBoxY = 87 - 24 - 1 - 3 = 59.
            textBoxHeight = linesPerPage * 15 + 9;
            textBoxY = 87 - textBoxHeight - 1 - 3;
         }

         drawing = true;
         return;
      }

      enterBoxPick();
   }

   /**
    * When the text runs out, the next step is chosen here. Coming from the rules it returns to
    * page 9, challenge mode goes to page 12, and anything else goes to selection. fromRules is
    * cleared so the next pass does not return to page 9.
    */
   private void advanceIntroText() {
      frameCounter = 0;
      if (firstPageLine + linesPerPage < textLines.length) {
         firstPageLine += linesPerPage;
         drawing = true;
         return;
      }

      redrawNeeded = true;
      if (fromRules) {
         page = 9;
         frameCounter = 0;
         fromRules = false;
         drawing = false;
         return;
      }

      if (challengeMode) {
         page = 12;
         frameCounter = 0;
         drawing = false;
         return;
      }

      enterSelect();
   }

   private static void enterCountdownIntro() {
      frameCounter = 1;
      if (challengeMode) {
         setupTextPage(366, "", 220, 2);
      } else {
         // One of five messages spaced three apart: 116, 119, 122, 125 or 128.
         setupTextPage(116 + Math.abs(random.nextInt() % 5) * 3, "", 220, 2);
      }

      // updateCommentary decrements before testing, so 3 gives two follow-up comment lines after
      // the first one.
      messageCount = 3;
      page = 5;
   }

   /**
    * page is set to 2 after setSubState, and textLines is cleared so no message box stays on the
    * results.
    */
   private static void enterBoxPick() {
      animationId = 22;
      if (challengeMode) {
         tileStep = 1;
         setSubState(9);
      } else {
         boxChosen = false;
         dialogY = 401;
         phase = 3;
         setSubState(2);
      }

      drawing = false;
      quotaText = strings[80] + " " + boxesToOpen + strings[81];
      quotaTextWidth = textRenderer.stringWidth(quotaText);
      roundText = strings[79] + " " + roundNumber;
      roundTextWidth = textRenderer.stringWidth(roundText);
      textLines = null;
      declineSelected = true;
      page = 2;
   }

   private void startPayout() {
      // heldValue must be a valid index into prizeValues. Index 0 is taken as stored, and higher
      // indexes are scaled by 100 to match score.
      if (heldValue > 0) {
         lastScore = prizeValues[heldValue] * 100;
      } else {
         lastScore = prizeValues[heldValue];
      }

      fromRules = false;
      roundComplete = false;
      initialized = true;
      frameCounter = 0;
      finalRevealPhase = 0;
      setSubState(7);
      this.showPayout = true;
      page = 1;
      frameCounter = 0;
   }

   private void continueAfterResult() {
      frameCounter = 0;
      // A banked score goes straight back to the payout scene instead of starting another round.
      if (dealTaken) {
         frameCounter = 0;
         setSubState(7);
         this.showPayout = true;
         return;
      }

      this.nextRound();
   }

   private void updateCommentary() {
      if (firstPageLine + linesPerPage < textLines.length) {
         // Each further page waits until frameCounter passes 20. After the first page, one line is
         // shown per page.
         if (frameCounter > 20) {
            firstPageLine += linesPerPage;
            frameCounter = 0;
            animationId = 28;
            presenterSprite.reset();
            presenterSprite.setAnimation(animationId, 1);
            linesPerPage = 1;
            drawing = true;
            return;
         }
      } else {
         if (--messageCount > 0 && !challengeMode) {
            messageIndex++;
            setupTextPage(messageIndex, "", 220, 2);
            animationId = 28;
            presenterSprite.reset();
            presenterSprite.setAnimation(animationId, 1);
            return;
         }

         if (frameCounter > 20) {
            if (challengeMode) {
               setSubState(10);
               menuIndex = 0;
               this.bidCursor = 6;
               this.animStep = 1;
               drawing = false;
               this.resetSlots();
               return;
            }

            frameCounter = 0;
            page = 4;
            animationId = 29;
            presenterSprite.setAnimation(animationId, 1);
         }
      }
   }

   private static void updateCursor() {
      if (banner.isFinished() && rightSprite.isFinished() && !cursorShown) {
         cursorShown = true;
         cursorActor.setAnimation(0, 0);
      }
   }

   private void handleChoiceInput() {
      if (!sliding) {
         if (pointerDown) {
            // Touch areas are x 0 to 99 for left and 140 to 239 for right, both at y 276 to 308. A
            // tap selects immediately.
            if (isDragInside(0, 276, 100, 33)) {
               banner.setAnimation(3, 1);
               rightSprite.setAnimation(1, 1);
               cursorActor.setPosition(46, 285);
               cursorShown = false;
               declineSelected = false;
            } else if (isDragInside(140, 276, 100, 33)) {
               banner.setAnimation(0, 1);
               rightSprite.setAnimation(2, 1);
               cursorActor.setPosition(194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285);
               cursorShown = false;
               declineSelected = true;
            }
         } else if (isPointerInRect(0, 276, 100, 33)) {
            // When the pad is released on the side already selected, it confirms by queuing the
            // same key as the confirm button.
            if (declineSelected) {
               banner.setAnimation(3, 1);
               rightSprite.setAnimation(1, 1);
               cursorActor.setPosition(46, 285);
               cursorShown = false;
               declineSelected = false;
            } else {
               pendingKeys = 16416;
            }
         } else if (isPointerInRect(140, 276, 100, 33)) {
            if (!declineSelected) {
               banner.setAnimation(0, 1);
               rightSprite.setAnimation(2, 1);
               cursorActor.setPosition(194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285);
               cursorShown = false;
               declineSelected = true;
            } else {
               pendingKeys = 16416;
            }
         }
      }

      // Left/right keys toggle the selection at the end of the method, but only while no slide is
      // running.
      if (!hasKeyMask(4112, false) && !hasKeyMask(8256, false) || sliding) {
         if (hasKeyMask(65536, false) && !sliding) {
            frameCounter = 0;
            setSubState(3);
            phase = 1;
            valueBoardMode = 1;
            return;
         }

         if (hasKeyMask(32768, false)) {
            this.openPauseMenu();
            return;
         }

         if (hasKeyMask(16416, false) && !sliding) {
            if (declineSelected) {
            }

            playEffect(12);
            buttonSlideOffset = 0;
            sliding = true;
            return;
         }

         if (sliding) {
            // slide the chosen button off the screen
            boolean finished;
            // While right is selected, the left button is the one moved, and it is done once its
            // offset passes the width of frame 4.
            if (declineSelected) {
               buttonSlideOffset += 4;
               finished = buttonSlideOffset - 0 > this.bottomBarSheet.getFrameWidth(this.bottomBarSheet.getFrame(4, 0));
               banner.setPosition(0 - buttonSlideOffset, 280);
            } else {
               buttonSlideOffset += 4;
               int startX = 240 - this.bottomBarSheet.getFrameWidth(this.bottomBarSheet.getFrame(6, 0)) - 0;
               int x = startX + buttonSlideOffset;
               // The button starts at 240 minus the width of frame 6. It is done once it passes
               // 240, e.g. width 100 needs 26 steps of 4.
               finished = x > 240;
               rightSprite.setPosition(x, 280);
            }

            if (finished) {
               sliding = false;
               // Both buttons go back to their home positions so the next choice screen starts
               // unshifted.
               banner.setPosition(0, 280);
               rightSprite.setPosition(240 - this.bottomBarSheet.getFrameWidth(this.bottomBarSheet.getFrame(6, 0)), 280);
               pose = 0;
               if (declineSelected) {
                  frameCounter = 0;
                  page = 8;
                  animationId = 14;
                  presenterSprite.reset();
                  presenterSprite.setAnimation(animationId, 1);
                  frameCounter = 0;
                  redrawNeeded = true;
                  setupTextPage(-1, getChoiceReactionText(), 220, 2);
                  return;
               }

               // Choosing left banks the current score as the prize. dealTaken then sends
               // continueAfterResult to payout. The screen still ends on page 8, because page 1 is
               // overwritten below.
               lastScore = currentOffer;
               dealTaken = true;
               frameCounter = 0;
               page = 1;
               initialized = true;
               animationId = 14;
               presenterSprite.reset();
               presenterSprite.setAnimation(animationId, 1);
               page = 8;
               frameCounter = 0;
               redrawNeeded = true;
               setupTextPage(-1, getChoiceReactionText() + " " + strings[134], 220, 2);
            }
         }

         return;
      }

      declineSelected = !declineSelected;
      if (declineSelected) {
         banner.setAnimation(0, 1);
         rightSprite.setAnimation(2, 1);
         cursorActor.setPosition(194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285);
      } else {
         banner.setAnimation(3, 1);
         rightSprite.setAnimation(1, 1);
         cursorActor.setPosition(46, 285);
      }

      cursorShown = false;
      playEffect(23);
   }

   private void handleSwapChoiceInput() {
      if (!sliding) {
         if (pointerDown) {
            // The bottom bar has two hit areas, x 0..100 and x 140..240. Dragging only switches
            // sides. A tap on the side already chosen confirms it through the same mask as the
            // key.
            if (isDragInside(0, 276, 100, 33)) {
               banner.setAnimation(3, 1);
               rightSprite.setAnimation(1, 1);
               cursorActor.setPosition(46, 285);
               cursorShown = false;
               declineSelected = false;
            } else if (isDragInside(140, 276, 100, 33)) {
               banner.setAnimation(0, 1);
               rightSprite.setAnimation(2, 1);
               cursorActor.setPosition(194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285);
               cursorShown = false;
               declineSelected = true;
            }
         } else if (isPointerInRect(0, 276, 100, 33)) {
            if (declineSelected) {
               banner.setAnimation(3, 1);
               rightSprite.setAnimation(1, 1);
               cursorActor.setPosition(46, 285);
               cursorShown = false;
               declineSelected = false;
            } else {
               pendingKeys = 16416;
            }
         } else if (isPointerInRect(140, 276, 100, 33)) {
            if (!declineSelected) {
               banner.setAnimation(0, 1);
               rightSprite.setAnimation(2, 1);
               cursorActor.setPosition(194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285);
               cursorShown = false;
               declineSelected = true;
            } else {
               pendingKeys = 16416;
            }
         }
      }
      // This chain is else-if. The back key is checked even during the slide, and when it fires,
      // that frame's slide step is skipped.
      if ((hasKeyMask(4112, false) || hasKeyMask(8256, false)) && !sliding) {
         declineSelected = !declineSelected;
         if (declineSelected) {
            banner.setAnimation(0, 1);
            rightSprite.setAnimation(2, 1);
            cursorActor.setPosition(194 - cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)), 285);
         } else {
            banner.setAnimation(3, 1);
            rightSprite.setAnimation(1, 1);
            cursorActor.setPosition(46, 285);
         }
         cursorShown = false;
         playEffect(23);
      } else if (hasKeyMask(65536, false) && !sliding) {
         frameCounter = 0;
         phase = 1;
         setSubState(3);
         valueBoardMode = 1;
         redrawNeeded = true;
         drawing = false;
      } else if (hasKeyMask(32768, false)) {
         openPauseMenu();
      } else if (hasKeyMask(16416, false) && !sliding) {
         // buttonSlideOffset is reused as the slide offset. Returning here starts the slide on the next
         // frame.
         sliding = true;
         buttonSlideOffset = 0;
         playEffect(12);
         return;
      } else if (sliding) {
         // Slide the chosen side out of the screen, then continue
         boolean completed = false;
         // Moves 4 pixels a frame. The left banner slides off to the left until the offset passes
         // its frame width. Otherwise the right sprite slides right from its resting x until it
         // passes 240.
         if (declineSelected) {
            buttonSlideOffset = buttonSlideOffset + 4;
            if (buttonSlideOffset - 0 > bottomBarSheet.getFrameWidth(bottomBarSheet.getFrame(4, 0))) {
               completed = true;
            }

            banner.setPosition(0 - buttonSlideOffset, 280);
         } else {
            buttonSlideOffset = buttonSlideOffset + 4;
            int slideX = 240 - bottomBarSheet.getFrameWidth(bottomBarSheet.getFrame(6, 0)) - 0 + buttonSlideOffset;
            if (slideX > 240) {
               completed = true;
            }

            rightSprite.setPosition(slideX, 280);
         }

         // Both sprites return to their resting positions before applySwapChoice, so the bar is laid
         // out again for the next visit.
         if (completed) {
            sliding = false;
            banner.setPosition(0, 280);
            rightSprite.setPosition(240 - bottomBarSheet.getFrameWidth(bottomBarSheet.getFrame(6, 0)), 280);
            applySwapChoice();
         }
      }
   }

   private void applySwapChoice() {
      // Only roundNumber 4 triggers a page change here.
      switch (roundNumber) {
      case 4:
         if (!declineSelected) {
            dialogY = 150;
            if (challengeMode) {
               swapPhase = 3;
            } else {
               swapPhase = 1;
            }
            setSubState(8);
         } else {
            setSubState(4);
            page = 11;
            presenterSprite.reset();
            animationId = 14;
            presenterSprite.setAnimation(animationId, 1);
            setupTextPage(-1, strings[84], 220, 2);
         }
         break;
      default:
         break;
      }
   }

   private void startLevel() {
      if (!roundComplete) {
         drawing = false;
         if (challengeMode) {
            tileStep = 1;
            setSubState(9);
         } else {
            setSubState(2);
            boxChosen = false;
            dialogY = 401;
            phase = 3;
         }
      } else {
         showResultMessage();
         frameCounter = 0;
         focusIndex = -1;
         setSubState(4);
         currentOffer = calculateScore();
         roundComplete = true;
         page = 2;
         animationId = 23;
         presenterSprite.setAnimation(animationId, 1);
         linesPerPage = 2;
         firstPageLine = 0;
      }
   }

   // Marks up to count free tiles as taken, scanning forward or backward
   private static void markTiles(int count, boolean fromStart) {
      int candidateValue = 0;
      int slot = 0;
      if (fromStart) {
         for (candidateValue = 0; candidateValue < 24; candidateValue++) {
            if (count <= 0) {
               break;
            }

            if (candidateValue != heldValue && !prizeTaken[candidateValue]) {
               for (slot = 0; slot < 24; slot++) {
                  if (slotValues[slot] == candidateValue) {
                     break;
                  }
               }

               boxTaken[slot] = true;
               prizeTaken[candidateValue] = true;
               count--;
            }
         }
      } else {
         for (candidateValue = 23; candidateValue >= 0; candidateValue--) {
            if (count <= 0) {
               break;
            }

            if (candidateValue != heldValue && !prizeTaken[candidateValue]) {
               for (slot = 0; slot < 24; slot++) {
                  if (slotValues[slot] == candidateValue) {
                     break;
                  }
               }

               boxTaken[slot] = true;
               prizeTaken[candidateValue] = true;
               count--;
            }
         }
      }
   }

   /**
    * Wraps from the last row back to the first. At least one slot must be neither taken nor the
    * blank, or the loop never ends.
    */
   private static void findNextSlot() {
      boolean found = false;
      int rowIndex = 0;
      int col = 0;
      while (!found) {
         for (; col < gridLayout[rowIndex].length; ++col) {
            if (!boxTaken[gridLayout[rowIndex][col] - 1] && heldValue != slotValues[gridLayout[rowIndex][col] - 1]) {
               boxCursorRow = rowIndex;
               boxCursorCol = col;
               found = true;
               break;
            }
         }

         col = 0;
         rowIndex++;
         if (rowIndex >= gridLayout.length) {
            rowIndex = 0;
         }
      }
   }

   /**
    * Fills gridLayout with 1-based slot numbers in reading order and skips the slot that holds
    * heldValue. If slotValues[2] is the blank, the cells read 1, 2, 4, 5 and so on. With heldValue
    * at -1, nothing is skipped.
    */
   private static void buildGrid() {
      int boxNumber = 1;

      for (int row = 0; row < gridLayout.length; row++) {
         for (int col = 0; col < gridLayout[row].length; col++) {
            if (heldValue == slotValues[boxNumber - 1]) {
               boxNumber++;
            }

            gridLayout[row][col] = boxNumber;
            if (heldValue != slotValues[boxNumber - 1]) {
               boxNumber++;
            }
         }
      }
   }

   private void updateSelection() {
      switch (phase) {
      case 1: {
         int prevRow = boxCursorRow;
         int prevCol = boxCursorCol;
         // Hit-testing uses boardX as the x origin and boardY as the y origin. Rows are
         // clamped to 0..4. Odd rows start at boardOddRowX and hold at most four columns.
         if (!actionPending && isInsideRect(boardX, boardY, 5 * boardColumnWidth, boardBottom - boardY)) {
            boxCursorRow = (dragY - boardY) / boardRowHeight;
            if (boxCursorRow > 4) {
               boxCursorRow = 4;
            }

            if (boxCursorRow < 0) {
               boxCursorRow = 0;
            }

            if (boxCursorRow % 2 == 0) {
               boxCursorCol = (dragX - boardX) / boardColumnWidth;
            } else {
               boxCursorCol = (dragX - boardOddRowX) / boardColumnWidth;
               if (boxCursorCol > 3) {
                  boxCursorCol = 3;
               }
            }

            // A taken tile cannot be selected: the previous cursor is restored, and the early
            // return also skips collectFreeSlots for this frame.
            if (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
               boxCursorRow = prevRow;
               boxCursorCol = prevCol;
               return;
            }

            if (prevRow == boxCursorRow && prevCol == boxCursorCol) {
               actionPending = false;
            } else {
               actionPending = true;
               playEffect(13);
            }
         }

         if (!pointerDown && isPointerInRect(boardX, boardY, 5 * boardColumnWidth, boardBottom - boardY)) {
            boxCursorRow = (pointerY - boardY) / boardRowHeight;
            if (boxCursorRow > 4) {
               boxCursorRow = 4;
            }

            if (boxCursorRow < 0) {
               boxCursorRow = 0;
            }

            if (boxCursorRow % 2 == 0) {
               boxCursorCol = (pointerX - boardX) / boardColumnWidth;
            } else {
               boxCursorCol = (pointerX - boardOddRowX) / boardColumnWidth;
               if (boxCursorCol > 3) {
                  boxCursorCol = 3;
               }
            }

            if (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
               boxCursorRow = prevRow;
               boxCursorCol = prevCol;
               return;
            }

            // A second tap on the same tile confirms it
            if (prevRow == boxCursorRow && prevCol == boxCursorCol && !actionPending) {
               pendingKeys = 16416;
            } else {
               actionPending = false;
            }
         } else if (pointerDown && isDragInside(boardX, boardY, 5 * boardColumnWidth, boardBottom - boardY)) {
            boxCursorRow = (dragY - boardY) / boardRowHeight;
            if (boxCursorRow % 2 == 0) {
               boxCursorCol = (dragX - boardX) / boardColumnWidth;
            } else {
               boxCursorCol = (dragX - boardOddRowX) / boardColumnWidth;
               if (boxCursorCol > 3) {
                  boxCursorCol = 3;
               }
            }

            if (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
               boxCursorRow = prevRow;
               boxCursorCol = prevCol;
               return;
            }

            if (boxCursorRow != prevRow || boxCursorCol != prevCol) {
               playEffect(13);
            }
         }

         if (hasKeyMask(4112, false)) {
            --boxCursorCol;
            if (boxCursorCol < 0) {
               boxCursorCol = gridLayout[boxCursorRow].length - 1;
            }

            // Wraps within the row past taken tiles. The row must keep at least one free tile, or
            // this loop never ends.
            while (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
               --boxCursorCol;
               if (boxCursorCol < 0) {
                  boxCursorCol = gridLayout[boxCursorRow].length - 1;
               }
            }

            playEffect(13);
         } else if (hasKeyMask(8256, false)) {
            ++boxCursorCol;
            if (boxCursorCol > gridLayout[boxCursorRow].length - 1) {
               boxCursorCol = 0;
            }

            while (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
               ++boxCursorCol;
               if (boxCursorCol > gridLayout[boxCursorRow].length - 1) {
                  boxCursorCol = 0;
               }
            }

            playEffect(13);
         } else if (hasKeyMask(1028, false)) {
            --boxCursorRow;
            if (boxCursorRow < 0) {
               boxCursorRow = gridLayout.length - 1;
            }

            if (boxCursorCol >= gridLayout[boxCursorRow].length) {
               boxCursorCol = gridLayout[boxCursorRow].length - 1;
            }

            while (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
               if (boxCursorCol >= gridLayout[boxCursorRow].length) {
                  boxCursorCol = gridLayout[boxCursorRow].length - 1;
               }

               boolean rowBlocked = true;
               // The scan starts from whichever end of the row is nearer the old column. With five
               // tiles and column 3, 3 > 2, so it scans down from column 4. If the whole row is
               // taken, the cursor moves on another row.
               if (boxCursorCol > gridLayout[boxCursorRow].length >> 1) {
                  for (int col = gridLayout[boxCursorRow].length - 1; col >= 0; --col) {
                     if (!boxTaken[gridLayout[boxCursorRow][col] - 1]) {
                        boxCursorCol = col;
                        rowBlocked = false;
                        break;
                     }
                  }
               } else {
                  for (int col = 0; col < gridLayout[boxCursorRow].length; ++col) {
                     if (!boxTaken[gridLayout[boxCursorRow][col] - 1]) {
                        boxCursorCol = col;
                        rowBlocked = false;
                        break;
                     }
                  }
               }

               if (rowBlocked) {
                  --boxCursorRow;
               }

               if (boxCursorRow < 0) {
                  boxCursorRow = gridLayout.length - 1;
               }

               if (boxCursorCol > gridLayout[boxCursorRow].length - 1) {
                  boxCursorCol = gridLayout[boxCursorRow].length - 1;
               }
            }

            playEffect(13);
         } else if (hasKeyMask(2304, false)) {
            ++boxCursorRow;
            if (boxCursorRow > gridLayout.length - 1) {
               boxCursorRow = 0;
            }

            if (boxCursorCol >= gridLayout[boxCursorRow].length) {
               boxCursorCol = gridLayout[boxCursorRow].length - 1;
            }

            while (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1] || heldValue == slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
               if (boxCursorCol >= gridLayout[boxCursorRow].length) {
                  boxCursorCol = gridLayout[boxCursorRow].length - 1;
               }

               boolean rowBlocked = true;
               if (boxCursorCol > gridLayout[boxCursorRow].length >> 1) {
                  for (int col = gridLayout[boxCursorRow].length - 1; col >= 0; --col) {
                     if (!boxTaken[gridLayout[boxCursorRow][col] - 1]) {
                        boxCursorCol = col;
                        rowBlocked = false;
                        break;
                     }
                  }
               } else {
                  for (int col = 0; col < gridLayout[boxCursorRow].length; ++col) {
                     if (!boxTaken[gridLayout[boxCursorRow][col] - 1]) {
                        boxCursorCol = col;
                        rowBlocked = false;
                        break;
                     }
                  }
               }

               if (rowBlocked) {
                  ++boxCursorRow;
               }

               if (boxCursorRow > gridLayout.length - 1) {
                  boxCursorRow = 0;
               }

               if (boxCursorCol > gridLayout[boxCursorRow].length - 1) {
                  boxCursorCol = gridLayout[boxCursorRow].length - 1;
               }
            }

            playEffect(13);
         } else if (hasKeyMask(16416, false)) {
            // Confirm does nothing while lockTimer is nonzero. When heldValue is set, the value
            // under the cursor becomes focusIndex instead of the tile being placed.
            if (lockTimer == 0) {
               if (heldValue != -1) {
                  initialized = true;
                  frameCounter = 0;
                  boxChosen = true;
                  phase = 3;
                  valueBoardMode = 1;
                  focusIndex = slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1];
               } else {
                  openTile();
                  redrawNeeded = true;
                  drawing = true;
                  pauseSound();
               }
            }
         } else if (hasKeyMask(32768, false)) {
            openPauseMenu();
         } else if (hasKeyMask(65536, false)) {
            focusIndex = -1;
            frameCounter = 0;
            setSubState(3);
            valueBoardMode = 1;
            focusIndex = -1;
         }
         break;
      }
      case 3:
         if (boxChosen) {
            resetCardReveal();
            phase = 2;
         } else {
            dialogY = 150;
            phase = 1;
         }
         break;
      default:
         break;
      }

      this.collectFreeSlots();
   }

   /**
    * Lists the slot indices that are neither taken nor the blank. freeCount is the number shown as
    * "freeCount / 24".
    */
   private void collectFreeSlots() {
      int idx = 0;
      for (int i = 0; i < 24; i++) {
         if (!boxTaken[i] && slotValues[i] != heldValue) {
            freeSlots[idx++] = i;
         }
      }
      this.freeCount = idx;
   }

   private void shuffleBoard() {
      this.shuffleSlotValues();
   }

   // Fills slotValues with a random permutation of 0..23
   private void shuffleSlotValues() {
      chosenNumber = -1;
      int count = 0;
      // The remainder is taken before Math.abs, so the result is always in 0..23, even for
      // Integer.MIN_VALUE.
      slotValues[0] = Math.abs(random.nextInt() % 24);
      boxTaken[0] = false;
      prizeTaken[0] = false;
      ++count;
      boolean done = false;

      // Rejection sampling: repeated values are drawn again until all 24 slots hold distinct
      // values. This also clears both flag arrays for every index.
      while (!done) {
         boolean unique = true;
         int value = Math.abs(random.nextInt() % 24);
         for (int i = 0; i < count; ++i) {
            if (slotValues[i] == value) {
               unique = false;
               break;
            }
         }

         if (unique) {
            slotValues[count] = value;
            boxTaken[count] = false;
            prizeTaken[count] = false;
            ++count;
            if (count > 23) {
               done = true;
            }
         }
      }

      this.collectFreeSlots();
   }

   private void paintBoxPick(Graphics g) {
      int takenCount;
      switch (phase) {
      case 1:
         drawOverlayBottom(g);
         // This is the number of tiles already taken this round. It runs from 0 to
         // boxesPerRound[roundNumber - 1] - 1 and selects the prompt string.
         takenCount = boxesPerRound[roundNumber - 1] - boxesToOpen;
         String promptText = textRenderer.wrapText(strings[181 + takenCount], 220);
         textRenderer.setPalette(0);
         textRenderer.drawSubstring(g, promptText, 120, dialogY - 40 + 20, 3, 0, promptText.length());
         this.paintGridPanel(g);
         textRenderer.setPalette(3);
         drawSoftKeys(g, 44, 45);
         textRenderer.setPalette(0);
         return;
      case 2:
         drawOverlayTop(g);
         drawCardReveal(g);
         break;
      default:
         break;
      }
   }

   private void paintGridPanel(Graphics g) {
      titleSheet.drawFrame(g, 0, 120, 0, 0, 0, 0);
      setFillColor(Integer.MAX_VALUE);
      // The fill starts one pixel below the box top and ends one pixel above its bottom, so the
      // box's top and bottom edges stay visible.
      drawPanel(g, 0, 150, 240, 180);
      g.setColor(0);
      g.fillRect(0, 151, 240, 178);
      this.paintBoxGrid(g);
   }

   private void paintBoxGrid(Graphics g) {
      int tileWidth = boxGridSheet.getFrameWidth(boxGridSheet.getFrame(0, 0));
      int tileHeight = boxGridSheet.getFrameHeight(boxGridSheet.getFrame(0, 0));
      int cursorWidth = boxGridSheet.getFrameWidth(boxGridSheet.getFrame(50, 0));
      int cursorHeight = boxGridSheet.getFrameHeight(boxGridSheet.getFrame(50, 0));
      int nGapY = 8;
      int nGapX = 10;
      int rowSpan = 0;
      for (int j = 0; j < gridLayout.length; j++) {
         int y = 180 + j * (tileHeight + nGapY);

         // Each row is centered on the 240-pixel width. With 30-pixel tiles and five of them, the
         // row spans 40 * 5 - 10 = 190 pixels and starts at x = 25.
         rowSpan = (tileWidth + nGapX) * gridLayout[j].length - nGapX;
         int x = (240 - rowSpan) >> 1;
         for (int i = 0; i < gridLayout[j].length; i++) {
            int tileX = x + i * (tileWidth + nGapX);
            if (!boxTaken[gridLayout[j][i] - 1] && heldValue != slotValues[gridLayout[j][i] - 1]) {
               // The cursor tile is left out here and drawn last with its highlighted frame, so it
               // sits on top. Frame numbers are offset by slot number, not by tile value.
               if (j != boxCursorRow || i != boxCursorCol) {
                  boxGridSheet.drawFrame(g, 98, 0, tileX, y, 0, 0, 0);
                  boxGridSheet.drawFrame(g, 0 + (gridLayout[j][i] - 1), 0, tileX, y, 0, 0, 0);
               }
            } else {
               boxGridSheet.drawFrame(g, 98, 0, tileX, y, 0, 0, 0);
               boxGridSheet.drawFrame(g, 74 + (gridLayout[j][i] - 1), 0, tileX, y, 0, 0, 0);
            }
         }
      }

      rowSpan = (tileWidth + nGapX) * gridLayout[boxCursorRow].length - nGapX;
      int x = ((240 - rowSpan) >> 1) + boxCursorCol * (tileWidth + nGapX) - 4;
      int y = 180 + boxCursorRow * (tileHeight + nGapY) - 6;
      boxGridSheet.drawFrame(g, 50 + (gridLayout[boxCursorRow][boxCursorCol] - 1), 0, x, y, 0, 0, 0);
      cursorActor.setPosition(x + (cursorWidth >> 1), y + (cursorHeight >> 1));
      cursorActor.paint(g);
      textRenderer.setPalette(3);
      if (phase == 1) {
         textRenderer.drawString(g, strings[shuffledMap[gridLayout[boxCursorRow][boxCursorCol] - 1]], 120, 165, 3);
      }

      textRenderer.drawString(g, new StringBuffer().append(freeCount).append(" / ").append(24).toString(), 120, dialogY + 180 + 5, 1);
      textRenderer.setPalette(0);
   }

   private void openTile() {
      frameCounter = 0;
      revealProgress = 0;
      boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1] = true;
      prizeTaken[slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1]] = true;
      // Each branch leaves boxesToOpen at 1, so the decrement below always ends the round. With
      // lastRoundHighCheat at the first round (roundNumber 1, boxesToOpen 6), count is
      // 5+4+3+1+1+1+1+1 + 6 - 2 = 21. With the tile just placed that makes 22 taken, leaving one
      // free tile besides the blank for the last round.
      if (skipRoundCheat) {
         markTiles(boxesToOpen - 1, true);
         boxesToOpen = 1;
      } else if (lastRoundLowCheat || lastRoundHighCheat) {
         int sum = 0;

         for (int level = roundNumber; level < boxesPerRound.length; ++level) {
            sum += boxesPerRound[level];
         }

         int count = sum + boxesToOpen - 1 - 1;
         if (lastRoundLowCheat) {
            markTiles(count, true);
         } else {
            markTiles(count, false);
         }

         boxesToOpen = 1;
         roundNumber = boxesPerRound.length - 1;
      }

      linesPerPage = 2;
      firstPageLine = 0;
      // roundNumber is one past the index of the current round's entry in boxesPerRound. When a
      // round runs out, boxesToOpen is loaded from the next entry. Once roundNumber reaches 9,
      // nothing below runs.
      if (roundNumber < boxesPerRound.length) {
         --boxesToOpen;
         if (boxesToOpen < 1) {
            boxesToOpen = boxesPerRound[roundNumber];
            ++roundNumber;
            roundComplete = true;
         } else {
            roundComplete = false;
            // Entry 81 is used when more than one tile is left and entry 82 when exactly one is.
            quotaText = new StringBuffer().append(strings[80]).append(" ").append(boxesToOpen).append(strings[boxesToOpen > 1 ? 81 : 82]).toString();
            quotaTextWidth = textRenderer.stringWidth(quotaText);
         }
         int tileValue = slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1];

         // prizeValues is indexed by tile value, not by slot.
         openedPrize = prizeValues[tileValue];
         // Only the values 0, 1, 22 and 23 open a text page; each of them picks one of two strings
         // at random. Every other value goes back to page level 3.
         if (tileValue == 0 || tileValue == 1 || tileValue == 22 || tileValue == 23) {
            int textId = 0;
            setSubState(4);
            page = 10;
            if (tileValue >= 22) {
               animationId = 20;
               textId = 206 + Math.abs(random.nextInt() % 2);
            } else if (tileValue == 0 || tileValue == 1) {
               animationId = 18;
               textId = 209 + Math.abs(random.nextInt() % 2);
            }

            String strScore = new StringBuffer().append("").append(openedPrize).toString();
            String amountText;
            if (tileValue == 0) {
               amountText = new StringBuffer().append("0,0").append(strScore).append("}").toString();
            } else {
               amountText = formatScore(strScore);
            }

            String template = strings[textId];
            String text;
            if (tileValue == 1) {
               text = replaceToken(template, "***", strings[455 + this.frameOffset]);
            } else {
               text = replaceToken(template, "***", amountText);
            }
            setupTextPage(-1, text, 216, 2);
            drawing = false;
            presenterSprite.reset();
            presenterSprite.setAnimation(animationId, 1);
         } else {
            valueLabelSprites[0].setAnimation(0, 1);
            valueBoardMode = 2;
            setSubState(3);
         }
      }
   }

   /**
    * The blank's slot is counted too unless it has been flagged.
    */
   private static int countUnsolved() {
      int count = 0;
      for (int i = 23; i >= 0; i--) {
         if (!boxTaken[i]) {
            count++;
         }
      }
      return count;
   }

    private void handleBoxSwapInput() {
        if (swapPhase == 1) {
            int previousRow = boxCursorRow;
            int previousCol = boxCursorCol;
            // A release over the board moves the cursor. A release on a different box sets
            // actionPending, so the press check below does not take it as the confirming second
            // tap.
            if (!actionPending && isInsideRect(boardX, boardY, 5 * boardColumnWidth, boardBottom - boardY)) {
                boxCursorRow = (dragY - boardY) / boardRowHeight;
                // Rows alternate. Even rows start at boardX, while odd rows are offset to
                // boardOddRowX and hold at most four boxes, so the column is capped at 3.
                if (boxCursorRow % 2 == 0) {
                    boxCursorCol = (dragX - boardX) / boardColumnWidth;
                } else {
                    boxCursorCol = (dragX - boardOddRowX) / boardColumnWidth;
                    if (boxCursorCol > 3) {
                        boxCursorCol = 3;
                    }
                }
                // Landing on a taken box restores the old cursor and leaves the whole method. This
                // skips back-key handling and collectFreeSlots for this frame.
                if (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
                    boxCursorRow = previousRow;
                    boxCursorCol = previousCol;
                    return;
                }
                if (previousRow == boxCursorRow && previousCol == boxCursorCol) {
                    actionPending = false;
                } else {
                    actionPending = true;
                    playEffect(13);
                }
            }
            if (!pointerDown && isPointerInRect(boardX, boardY, 5 * boardColumnWidth, boardBottom - boardY)) {
                boxCursorRow = (pointerY - boardY) / boardRowHeight;
                if (boxCursorRow % 2 == 0) {
                    boxCursorCol = (pointerX - boardX) / boardColumnWidth;
                } else {
                    boxCursorCol = (pointerX - boardOddRowX) / boardColumnWidth;
                    if (boxCursorCol > 3) {
                        boxCursorCol = 3;
                    }
                }
                if (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
                    boxCursorRow = previousRow;
                    boxCursorCol = previousCol;
                    return;
                }
                // a second tap on the same box confirms it
                if (previousRow == boxCursorRow && previousCol == boxCursorCol && !actionPending) {
                    // Raises the same mask that the confirm branch below tests.
                    pendingKeys = 16416;
                } else {
                    actionPending = false;
                }
            } else if (pointerDown && isDragInside(boardX, boardY, 5 * boardColumnWidth, boardBottom - boardY)) {
                boxCursorRow = (dragY - boardY) / boardRowHeight;
                if (boxCursorRow % 2 == 0) {
                    boxCursorCol = (dragX - boardX) / boardColumnWidth;
                } else {
                    boxCursorCol = (dragX - boardOddRowX) / boardColumnWidth;
                    if (boxCursorCol > 3) {
                        boxCursorCol = 3;
                    }
                }
                if (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
                    boxCursorRow = previousRow;
                    boxCursorCol = previousCol;
                    return;
                }
                if (boxCursorRow != previousRow || boxCursorCol != previousCol) {
                    playEffect(13);
                }
            }
            if (hasKeyMask(4112, false)) {
                // Wraps to the row end, then keeps stepping past taken boxes. The row needs at
                // least one free box for this loop to end.
                boxCursorCol--;
                if (boxCursorCol < 0) {
                    boxCursorCol = gridLayout[boxCursorRow].length - 1;
                }
                while (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
                    boxCursorCol--;
                    if (boxCursorCol < 0) {
                        boxCursorCol = gridLayout[boxCursorRow].length - 1;
                    }
                }
                playEffect(13);
            } else if (hasKeyMask(8256, false)) {
                // Same as moving left, wrapping to column 0 instead.
                boxCursorCol++;
                if (boxCursorCol > gridLayout[boxCursorRow].length - 1) {
                    boxCursorCol = 0;
                }
                while (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
                    boxCursorCol++;
                    if (boxCursorCol > gridLayout[boxCursorRow].length - 1) {
                        boxCursorCol = 0;
                    }
                }
                playEffect(13);
            } else if (hasKeyMask(1028, false)) {
                boxCursorRow--;
                if (boxCursorRow < 0) {
                    boxCursorRow = gridLayout.length - 1;
                }
                if (boxCursorCol >= gridLayout[boxCursorRow].length) {
                    boxCursorCol = gridLayout[boxCursorRow].length - 1;
                }
                // skip rows whose boxes are all taken
                while (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
                    if (boxCursorCol >= gridLayout[boxCursorRow].length) {
                        boxCursorCol = gridLayout[boxCursorRow].length - 1;
                    }
                    int rowBlocked = 1;
                    // Searches the row from the end nearer the cursor, so the cursor takes the
                    // closest free box on that side. Only a row with every box taken advances to
                    // the next row.
                    if (boxCursorCol > gridLayout[boxCursorRow].length >> 1) {
                        for (int col = gridLayout[boxCursorRow].length - 1; col >= 0; col--) {
                            if (!boxTaken[gridLayout[boxCursorRow][col] - 1]) {
                                boxCursorCol = col;
                                rowBlocked = 0;
                                break;
                            }
                        }
                    } else {
                        for (int col = 0; col < gridLayout[boxCursorRow].length; col++) {
                            if (!boxTaken[gridLayout[boxCursorRow][col] - 1]) {
                                boxCursorCol = col;
                                rowBlocked = 0;
                                break;
                            }
                        }
                    }
                    if (rowBlocked != 0) {
                        boxCursorRow--;
                    }
                    if (boxCursorRow < 0) {
                        boxCursorRow = gridLayout.length - 1;
                    }
                    if (boxCursorCol > gridLayout[boxCursorRow].length - 1) {
                        boxCursorCol = gridLayout[boxCursorRow].length - 1;
                    }
                }
                playEffect(13);
            } else if (hasKeyMask(2304, false)) {
                boxCursorRow++;
                if (boxCursorRow > gridLayout.length - 1) {
                    boxCursorRow = 0;
                }
                if (boxCursorCol >= gridLayout[boxCursorRow].length) {
                    boxCursorCol = gridLayout[boxCursorRow].length - 1;
                }
                // Moving down also refuses the box holding the held value (heldValue).
                while (boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1] || heldValue == slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1]) {
                    if (boxCursorCol >= gridLayout[boxCursorRow].length) {
                        boxCursorCol = gridLayout[boxCursorRow].length - 1;
                    }
                    int rowBlocked = 1;
                    if (boxCursorCol > gridLayout[boxCursorRow].length >> 1) {
                        for (int col = gridLayout[boxCursorRow].length - 1; col >= 0; col--) {
                            if (!boxTaken[gridLayout[boxCursorRow][col] - 1]) {
                                boxCursorCol = col;
                                rowBlocked = 0;
                                break;
                            }
                        }
                    } else {
                        for (int col = 0; col < gridLayout[boxCursorRow].length; col++) {
                            if (!boxTaken[gridLayout[boxCursorRow][col] - 1]) {
                                boxCursorCol = col;
                                rowBlocked = 0;
                                break;
                            }
                        }
                    }
                    if (rowBlocked != 0) {
                        boxCursorRow++;
                    }
                    if (boxCursorRow > gridLayout.length - 1) {
                        boxCursorRow = 0;
                    }
                    if (boxCursorCol > gridLayout[boxCursorRow].length - 1) {
                        boxCursorCol = gridLayout[boxCursorRow].length - 1;
                    }
                }
                playEffect(13);
            } else if (hasKeyMask(16416, false) && lockTimer == 0 && swapPhase == 1) {
                // gridLayout holds 1-based box numbers. boxTaken is indexed by box number minus
                // one, and prizeTaken by the value that slotValues maps that box to.
                boxTaken[gridLayout[boxCursorRow][boxCursorCol] - 1] = true;
                prizeTaken[slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1]] = true;
                previousIndex = chosenIndex;
                heldValue = slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1];
                chosenIndex = gridLayout[boxCursorRow][boxCursorCol] - 1;
                chosenNumber = gridLayout[boxCursorRow][boxCursorCol];
                buildGrid();
                // Un-flags the box held before this pick, which returns it to the board while the
                // new box becomes the held one. chosenIndex must already be a valid box here,
                // since previousIndex is used as an array index; buildGrid above runs while both
                // boxes are still flagged.
                boxTaken[previousIndex] = false;
                prizeTaken[slotValues[previousIndex]] = false;
                swapPhase = 2;
            }
        } else if (swapPhase == 3) {
            // A held fire key becomes the confirm mask, so holding works like a tap.
            if (wasScreenTapped()) {
                pendingKeys = 16416;
            }
            if (gaugePanel.isFinished()) {
                // An automatic pick performs the same swap as a manual confirm, but on a random
                // free box from the pool just collected. box is 0-based, so chosenNumber is box +
                // 1.
                if (!declineSelected) {
                    collectFreeSlots();
                    int box = randomPoolEntry();
                    boxTaken[box] = true;
                    prizeTaken[slotValues[box]] = true;
                    previousIndex = chosenIndex;
                    heldValue = slotValues[box];
                    chosenIndex = box;
                    chosenNumber = box + 1;
                    buildGrid();
                    boxTaken[previousIndex] = false;
                    prizeTaken[slotValues[previousIndex]] = false;
                    swapPhase = 2;
                } else {
                    setSubState(4);
                    seatBidAccepted = false;
                    frameCounter = 0;
                    animationId = 14;
                    presenterSprite.reset();
                    presenterSprite.setAnimation(animationId, 1);
                    page = 8;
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
            openPauseMenu();
        }
        // While a box is sliding, updateSlide takes over input and the free-slot pool is not
        // rebuilt.
        if (swapPhase == 2) {
            updateSlide();
            return;
        }
        if (swapPhase == 1) {
            collectFreeSlots();
        }
    }

    private void drawBoxSelection(Graphics graphics) {
        switch (swapPhase) {
            case 1:
                drawCharacter(graphics);
                drawHeldBox(graphics);
                titleSheet.drawFrame(graphics, 0, 120, 0, 0, 0, 0);
                setFillColor(Integer.MAX_VALUE);
                drawPanel(graphics, 0, 150, 240, 180);
                graphics.setColor(0);
                graphics.fillRect(0, 151, 240, 178);
                paintBoxGrid(graphics);
                textRenderer.setPalette(0);
                drawSoftKeys(graphics, 44, 46);
                return;
            case 2:
                {
                    drawing = false;
                    if (challengeMode) {
                        drawAltCharacter(graphics);
                    } else {
                        drawCharacter(graphics);
                    }
                    // Until updateSlide clears previousIndex, the outgoing box is drawn at slideX;
                    // after that, the newly chosen one is drawn.
                    int shownIndex = chosenIndex;
                    if (previousIndex != -1) {
                        shownIndex = previousIndex;
                    }
                    if (playerCharacterType == 1) {
                        boxGridSheet.drawFrame(graphics, 48, 0, slideX, slideY, 0, 0, 0);
                    } else {
                        boxGridSheet.drawFrame(graphics, 49, 0, slideX, slideY, 0, 0, 0);
                    }
                    // Box animations start at 24, one for each box index.
                    boxGridSheet.drawFrame(graphics, 24 + shownIndex, 0, slideX, slideY, 0, 0, 0);
                    // 129 is the resting x that updateSlide clamps to. The bar and prompt appear
                    // only after the box has arrived.
                    if (slideX <= 129) {
                        setFillColor(Integer.MAX_VALUE);
                        drawPanel(graphics, 0, 345, 240, 28);
                        setFillColor(-1308622848);
                        drawPanel(graphics, 0, 346, 240, 26);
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
                drawAltCharacter(graphics);
                drawHeldBox(graphics);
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
        int boxWidth = boxGridSheet.getFrameWidth(boxGridSheet.getFrame(24, 0));
        // the previous box slides out to the right before the new one slides in
        if (slideX - (boxWidth >> 1) < 240 && previousIndex != -1) {
            slideX += 10;
            return;
        }
        previousIndex = -1;
        if (slideX <= 129) {
            slideX = 129;
            if (wasScreenTapped()) {
                pendingKeys = 16416;
            }
            if (hasKeyMask(16416, false)) {
                setSubState(4);
                seatBidAccepted = false;
                frameCounter = 0;
                animationId = 14;
                presenterSprite.reset();
                presenterSprite.setAnimation(animationId, 1);
                page = 8;
                frameCounter = 0;
                redrawNeeded = true;
                // The % 6 gives -5 to 5 and abs folds it to 0 to 5, picking one of strings 85 to
                // 90.
                messageVariant = Math.abs(random.nextInt() % 6);
                // chosenIndex is 0-based, so one is added for the number shown.
                String message = new StringBuffer().append(strings[83]).append(chosenIndex + 1).append(". ").append(strings[84]).append(" ")
                        .append(strings[85 + messageVariant]).toString();
                if (countUnsolved() == 1) {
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
     * Picks a reaction line by first-hint state, highValueRevealed, roundNumber, and which of
     * values 19 to 23 are flagged or held. The first two branches apply only until
     * showResultMessage clears both flags.
     */
    private String getReactionText() {
        if (lowValueRevealed && !highValueRevealed) {
            if (roundNumber != 1) {
                return strings[93 + Math.abs(random.nextInt() % 4)];
            }
            return strings[97];
        }
        if (highValueRevealed && !lowValueRevealed) {
            return strings[98 + Math.abs(random.nextInt() % 4)];
        }
        if (!prizeTaken[23] && heldValue != 23 || heldValue == 23 && prizeTaken[23]) {
            return strings[102 + Math.abs(random.nextInt() % 4)];
        }
        // Having failed the test above, exactly one of "value 23 is flagged" and "value 23 is
        // held" is true. Strings 112 to 114 follow unless values 19 to 22 are all flagged, which
        // gives 109 to 111. With none of 19 to 22 flagged and 23 held but unflagged, 106 to 108
        // follows.
        if (prizeTaken[23] && heldValue != 23 || prizeTaken[22] || prizeTaken[21] || prizeTaken[20] || prizeTaken[19]) {
            if (!prizeTaken[23] && heldValue != 23 || !prizeTaken[22] || !prizeTaken[21] || !prizeTaken[20] || !prizeTaken[19]) {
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
     * Returns one of three consecutive strings from 212, or from 215 once dealTaken is true.
     */
    private static String getChoiceReactionText() {
        int base;
        if (!dealTaken) {
            base = 212;
        } else {
            base = 215;
        }
        return strings[base + Math.abs(random.nextInt() % 3)];
    }

    private void drawValueScreen(Graphics graphics) {
        if (valueBoardMode == 1) {
            drawBoardBackground(graphics);
            drawBoardDecoration(graphics);
            drawValueBoard(graphics);
        }
        if (valueBoardMode == 2) {
            if (redrawNeeded) {
                drawBoardBackground(graphics);
                if (!challengeMode) {
                    drawBoardDecoration(graphics);
                }
                drawValueBoard(graphics);
                drawing = false;
            }
            if (challengeMode) {
                drawRevealedValues(graphics);
            } else {
                drawValueEntry(graphics, focusIndex, 0);
            }
            int last = 0;
            if (challengeMode && answerRow != null) {
                last = answerRow.length - 1;
            }
            // last is the final answer slot while the answer row is shown, otherwise slot 0. The
            // footer waits for that animation to end and for revealProgress to reach 105.
            if (valueLabelSprites[last].isFinished() && revealProgress >= 105) {
                drawSoftKeys(graphics, 46, 46);
                if (challengeMode) {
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
        if (challengeMode && answerRow != null) {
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
        int labelWidth = valueLabelSheet.getFrameWidth(valueLabelSheet.getFrame(2, 0));
        // left column holds values 0..11, right column values 12..23
        for (int row = 0; row < 12; row++) {
            int leftFrame = 0;
            // The focused value is skipped here. Its y is kept in valueEntryY so drawValueEntry can
            // draw it afterwards.
            if (row != focusIndex) {
                // Flagged values use the alternate frame (2 on the left, 5 on the right), except
                // the held value and values in the answer row.
                if (prizeTaken[row] && row != heldValue && !isInAnswerRow(row)) {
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
                    label = formatNumber(new StringBuffer().append("").append(prizeValues[row]).toString());
                }
                drawValueLabel(graphics, leftFrame, 0, y, 0 + (labelWidth >> 1), label, 6);
            } else {
                valueEntryY = y;
            }
            int rightFrame = 3;
            if (row + 12 != focusIndex) {
                if (prizeTaken[row + 12] && row + 12 != heldValue && !isInAnswerRow(row + 12)) {
                    rightFrame = 5;
                }
                drawValueLabel(graphics, rightFrame, 240 - labelWidth, y, 240 - (labelWidth >> 1),
                        formatNumber(new StringBuffer().append("").append(prizeValues[row + 12]).toString()), 6);
            } else {
                valueEntryY = y;
            }
            // Rows are 20 px apart starting at y = 85, so the twelfth row sits at 305.
            y += 20;
        }
        if (!challengeMode) {
            if (phase == 1) {
                drawSoftKeys(graphics, 46, 41);
                return;
            }
            // Phase 2 switches to valueBoardMode 2 from inside the draw pass, and answerRevealSlot
            // restarts so the reveal begins at the first slot.
            if (phase == 2) {
                answerRevealSlot = 0;
                valueBoardMode = 2;
                return;
            }
        } else if (valueBoardMode == 1) {
            drawSoftKeys(graphics, 46, 41);
        }
    }

    private void resetReveal() {
        answerRevealTick = 0;
        answerRevealSlot = 0;
        // Resets only the animations used by the current answer row; answerRow must be non-null
        // here.
        for (int i = 0; i < answerRow.length; i++) {
            valueLabelSprites[i].setAnimation(0, 1);
        }
    }

    private void drawRevealedValues(Graphics graphics) {
        for (int slot = 0; slot < answerRow.length && slot <= answerRevealSlot; slot++) {
            int y = 85;
            // Finds this answer value's row y in either column. If the value matches no row,
            // valueEntryY keeps its previous value.
            for (int row = 0; row < 12; row++) {
                if (row == answerRow[slot]) {
                    valueEntryY = y;
                    break;
                }
                if (row + 12 == answerRow[slot]) {
                    valueEntryY = y;
                    break;
                }
                y += 20;
            }
            drawValueEntry(graphics, answerRow[slot], slot);
        }
        // one more value is revealed every third frame
        if (answerRevealTick < 2) {
            answerRevealTick++;
        } else {
            answerRevealTick = 0;
            answerRevealSlot++;
        }
        // answerRevealSlot stays on the last slot, so once every value is revealed, all slots keep
        // being drawn.
        if (answerRevealSlot >= answerRow.length) {
            answerRevealSlot = answerRow.length - 1;
        }
    }

    private void drawValueEntry(Graphics graphics, int valueIndex, int slot) {
        int labelWidth = valueLabelSheet.getFrameWidth(valueLabelSheet.getFrame(2, 0));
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
                label = formatNumber(new StringBuffer().append("").append(prizeValues[valueIndex]).toString());
            }
            // Erases the left half of this row by redrawing the background under an 18 px clip.
            // The full 240 by 400 clip is restored before the label is painted.
            graphics.setClip(0, valueEntryY, 120, 18);
            drawBoardBackground(graphics);
            graphics.setClip(0, 0, 240, 400);
            // The text appears only after the slot's animation has finished; until then only the
            // frame is drawn.
            if (valueLabelSprites[slot].isFinished()) {
                drawValueLabel(graphics, 1, 0, valueEntryY, 0 + (labelWidth >> 1), label, slot);
                return;
            }
            drawValueLabel(graphics, 1, 0, valueEntryY, 0 + (labelWidth >> 1), null, slot);
            return;
        }
        String label = formatNumber(new StringBuffer().append("").append(prizeValues[valueIndex]).toString());
        graphics.setClip(120, valueEntryY, 120, 18);
        drawBoardBackground(graphics);
        graphics.setClip(0, 0, 240, 400);
        if (valueLabelSprites[slot].isFinished()) {
            drawValueLabel(graphics, 4, 240 - labelWidth, valueEntryY, 240 - (labelWidth >> 1), label, slot);
            return;
        }
        drawValueLabel(graphics, 4, 240 - labelWidth, valueEntryY, 240 - (labelWidth >> 1), null, slot);
    }

    /**
     * Sets and paints the slot's animation, then draws the text at y + 9, the middle of an 18 px
     * row, in a palette chosen by frame. The palette is set back to 0 afterwards so later text is
     * unaffected.
     */
    private void drawValueLabel(Graphics graphics, int frame, int x, int y, int textX, String text, int slot) {
        valueLabelSprites[slot].setAnimation(frame, 1);
        valueLabelSprites[slot].setPosition(x, y);
        valueLabelSprites[slot].paint(graphics);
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
        if (challengeMode) {
            int variant = Math.abs(random.nextInt() % 4);
            // There are four variants each: 356 to 359 when hasLowMajority() holds, 360 to 363
            // otherwise. "$$$" in the chosen string is replaced with altPlayerName.
            int index = hasLowMajority() ? 356 + variant : 360 + variant;
            setupTextPage(-1, replaceToken(strings[index], "$$$", altPlayerName), 220, 2);
        } else {
            setupTextPage(91, message, 220, 2);
        }
        // Cleared so the first two branches of getReactionText apply to a single message only.
        lowValueRevealed = false;
        highValueRevealed = false;
    }

    private void updateValueReveal() {
        int last = 0;
        if (challengeMode && answerRow != null) {
            last = answerRow.length - 1;
        }
        if (valueBoardMode == 2) {
            // revealDelay grows on every fourth call (frameCounter is post-incremented past 2), so
            // the reveal starts after about 24 frames. revealProgress then rises by 5 per frame
            // and takes 21 frames to reach 105.
            if (revealDelay > 5) {
                if (revealProgress < 105) {
                    revealProgress += 5;
                    frameCounter = 0;
                    return;
                }
                if (valueLabelSprites[last].isFinished() && hasKeyMask(49184, false)) {
                    revealProgress = 0;
                    frameCounter = 0;
                    valueEntryY = 0;
                    revealDelay = 0;
                    if (!roundComplete) {
                        setSubState(2);
                        boxChosen = false;
                        // 401 places the dialog just below the 400 px high area used by the clips.
                        dialogY = 401;
                        phase = 3;
                    } else {
                        showResultMessage();
                        frameCounter = 0;
                        focusIndex = -1;
                        setSubState(4);
                        page = 2;
                        animationId = 23;
                        presenterSprite.setAnimation(animationId, 1);
                        currentOffer = calculateScore();
                    }
                    // Dropping answerRow returns drawing and isInAnswerRow to the plain board.
                    answerRow = null;
                    return;
                }
            } else if (frameCounter++ > 2) {
                revealDelay++;
                frameCounter = 0;
            }
        }
    }

    private void updateValueScreen() {
        if (valueBoardMode == 2 && wasScreenTapped()) {
            // While in valueBoardMode 2, a held fire key is fed in as the combined mask, which is
            // the same mask updateValueReveal tests.
            pendingKeys = 49184;
        }
        updateValueReveal();
        // updateValueReveal has already run with this mask. In valueBoardMode 2 nothing further is
        // done with it here.
        if (valueBoardMode == 2) {
            if (hasKeyMask(49184, false)) {
                return;
            }
        } else if (valueBoardMode == 1 && hasKeyMask(65536, false)) {
            frameCounter = 0;
            valueEntryY = 0;
            if (challengeMode) {
                setSubState(10);
                animStep = 1;
                return;
            }
            if (page == 7 || page == 9) {
                setSubState(4);
                return;
            }
            if (phase == 1 && !challengeMode) {
                setSubState(2);
                boxChosen = false;
                dialogY = 401;
                phase = 3;
            }
        }
    }

    private void drawPayoutScreen(Graphics graphics) {
        if (finalRevealPhase != 2) {
            drawOverlayTop(graphics);
        }
        int shown = currentOffer;
        if (challengeMode) {
            shown = bidAmount;
        }
        int target;
        // Targets above tile 2 are scaled by 100, the same as in calculateScore.
        if (heldValue > 2) {
            target = prizeValues[Math.abs(heldValue)] * 100;
        } else {
            target = prizeValues[Math.abs(heldValue)];
        }
        if (finalRevealPhase != 0) {
            if (finalRevealPhase == 1) {
                textRenderer.setPalette(3);
                String message = textRenderer.wrapText(strings[160], 220);
                textRenderer.drawSubstring(graphics, message, 120, 40, 3, 0, message.length());
                drawCardReveal(graphics);
            } else if (finalRevealPhase != 2 && finalRevealPhase != 3) {
                if (finalRevealPhase == 4) {
                    resultSprite.paint(graphics);
                }
            } else {
                drawPanelAlt(graphics);
                presenterSprite.setPosition(0, 80);
                presenterSprite.paint(graphics);
            }
        }
        drawSoftKeys(graphics, 44, 46);
        textRenderer.setPalette(0);
    }

    private void updatePayout() {
        if (finalRevealPhase == 0) {
            finalRevealPhase = 1;
            resetCardReveal();
            drawing = false;
        } else if (finalRevealPhase == 1) {
            if (!initialized) {
                if (challengeMode) {
                    subStage = 0;
                    setSubState(12);
                    fadeAlpha = 0;
                } else {
                    showResultScreen();
                }
                saveScore();
            }
        } else if (finalRevealPhase == 2) {
            // Holding fire injects key mask 16416, so it advances text the same way a press does.
            if (wasScreenTapped()) {
                pendingKeys = 16416;
            }
            if (showPayout) {
                showPayout = false;
                shiftScoreHistory();
            }
            if (hasKeyMask(16416, false)) {
                playEffect(11);
                // Text advances by linesPerPage lines per page; once the lines run out, the next message
                // string is shown.
                if (firstPageLine + linesPerPage < textLines.length) {
                    firstPageLine += linesPerPage;
                    presenterSprite.reset();
                    presenterSprite.setAnimation(animationId, 1);
                } else if (messageCount > 1) {
                    messageIndex++;
                    String line = strings[messageIndex];
                    long totalAmount;
                    if (careerMode) {
                        totalAmount = careerMoney;
                    } else {
                        totalAmount = quickGameMoney;
                    }
                    // "***" is replaced by the formatted total and "$$$" by the player name.
                    String text = replaceToken(replaceToken(line, "***", formatScore("" + totalAmount + "")), "$$$",
                            playerName);
                    int savedIndex = messageIndex;
                    setupTextPage(-1, text, 220, 2);
                    messageIndex = savedIndex;
                    presenterSprite.reset();
                    presenterSprite.setAnimation(animationId, 1);
                    messageCount--;
                } else if (messageCount == 1) {
                    finalRevealPhase = 3;
                    presenterSprite.reset();
                    animationId = 11;
                    presenterSprite.setAnimation(animationId, 1);
                    playEffect(16);
                }
            }
        } else if (finalRevealPhase == 3) {
            // The result animation can be skipped with key mask 16416 instead of waiting for it to
            // finish.
            if (presenterSprite.isFinished() || hasKeyMask(16416, false)) {
                finalRevealPhase = 4;
                drawing = false;
                frameCounter = 0;
                resultSprite.reset();
                resultSprite.setAnimation(0, 1);
                resultSprite.setPosition(120, 200);
            }
        } else if (finalRevealPhase == 4 && resultSprite.isFinished()) {
            finishLevel();
        }
        // Key mask 32768 is handled in every state, after that state's own step.
        if (hasKeyMask(32768, false)) {
            openPauseMenu();
        }
    }

    private void showResultScreen() {
        int winFlag = 0;
        System.out.println("" + currentLevel + "");
        if (careerMode) {
            // In game the win uses the level's levelGoals threshold; otherwise the score must
            // reach half of the tile's target and also prizeValues[12].
            if (lastScore / 100 >= levelGoals[currentLevel - 1]) {
                winFlag = 1;
            }
        } else if (lastScore / 100 >= prizeValues[Math.abs(heldValue)] >> 1) {
            if (lastScore / 100 >= prizeValues[12]) {
                winFlag = 1;
            }
        }
        if (winFlag != 0) {
            messageIndex = 224;
        } else {
            messageIndex = 227;
        }
        String line = strings[messageIndex];
        long totalAmount;
        int amountCents;
        if (careerMode) {
            totalAmount = careerMoney;
            amountCents = careerMoneyCents;
        } else {
            totalAmount = quickGameMoney;
            amountCents = quickGameMoneyCents;
        }
        String amountText = formatScore("" + totalAmount + "");
        if (amountCents > 0) {
            // Drops the trailing "}" so the low part joins the whole part before a new suffix is
            // added.
            String trimmed = amountText.substring(0, amountText.length() - 1);
            amountText = "" + trimmed + formatScore(new StringBuffer().append(amountCents < 10 ? ",0" : ",").append(amountCents).toString()) + "";
        }
        String message = replaceToken(replaceToken(line, "***", amountText), "$$$", playerName);
        int savedIndex = messageIndex;
        // setupTextPage may change messageIndex, so it is saved and restored around the call.
        setupTextPage(-1, message, 220, 2);
        messageIndex = savedIndex;
        // Three messages remain; updatePayout shows each following string on key presses and moves
        // to state 3 on the last.
        messageCount = 3;
        animationId = 3;
        presenterSprite.reset();
        presenterSprite.setAnimation(3, 1);
        playSoundOnce(2);
        finalRevealPhase = 2;
    }

    private void finishLevel() {
        // A lower currentOffer than the tile's target plays sound 5, otherwise sound 4.
        if (prizeValues[slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1]] > currentOffer / 100) {
            playSoundOnce(5);
        } else {
            playSoundOnce(4);
        }
        previousSubState = -1;
        menuIndex = lastMenuItem;
        showCareerStats = careerMode;
        openedFromMenu = false;
        setGameState(12);
        clearAllKeys();
    }

    private static void resetCardReveal() {
        revealSprite.reset();
        revealSprite.setAnimation(0, 1);
        frameCounter = 0;
        // Starting at -slideRange puts the tile at y = 205 + slideRange, below the clip band drawn
        // in drawCardReveal, so it stays hidden until it slides up.
        revealSlideOffset = -slideRange;
        slideTimer = 60;
    }

    private void drawCardReveal(Graphics graphics) {
        if (revealSprite.isFinished()) {
            revealSlideOffset += 5;
        }
        // Once the slide reaches 0 it is held there for 45 frames before it may move on past 0.
        if (revealSlideOffset > 0 && frameCounter < 45) {
            revealSlideOffset = 0;
            frameCounter++;
        }
        if (frameCounter >= 45) {
            slideTimer -= 10;
            if (slideTimer < 0) {
                slideTimer = 1;
            }
        }
        int tileFrame;
        if (subState == 7) {
            tileFrame = heldValue;
        } else {
            tileFrame = slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1];
        }
        // Tile values 1, 3 and 5 use the frames from 24, 46 and 68, offset by frameOffset.
        if (tileFrame == 1) {
            tileFrame = 24 + frameOffset;
        } else if (tileFrame == 3) {
            tileFrame = 46 + frameOffset;
        } else if (tileFrame == 5) {
            tileFrame = 68 + frameOffset;
        }
        // Shift binds looser than subtraction, so this is (240 - width) >> 1, centring the tile on
        // the 240-pixel screen; a 100-pixel-wide frame gives x = 70.
        int centerX = 240 - boxValueSheet.getFrameWidth(tileFrame) >> 1;
        // The effect fires on the second-to-last reveal frame; values below 12 use effect 9,
        // others effect 10.
        if (revealSprite.currentFrame == revealSprite.getFrameCount() - 2) {
            if (subState == 2) {
                if (slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1] < 12) {
                    playEffect(9);
                } else {
                    playEffect(10);
                }
            }
        }
        // The outcome is decided once the tile has passed half of slideRange; this check runs on
        // every frame after that point, not just once.
        if (revealSlideOffset > slideRange >> 1) {
            if (subState == 7) {
                initialized = false;
                if (prizeValues[heldValue] > currentOffer / 100) {
                    lowValueRevealed = true;
                } else {
                    highValueRevealed = true;
                }
            } else if (subState == 2) {
                if (slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1] < 12) {
                    playEffect(15);
                    lowValueRevealed = true;
                } else {
                    playEffect(14);
                    highValueRevealed = true;
                }
                initialized = false;
                openTile();
            }
        }
        revealSprite.setPosition(120, 400);
        revealSprite.paint(graphics);
        if (revealSprite.isFinished()) {
            if (slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1] < 12) {
                boxValueSheet.setPalette(1);
            } else {
                boxValueSheet.setPalette(0);
            }
            if (subState == 2) {
                if (slotValues[gridLayout[boxCursorRow][boxCursorCol] - 1] < 12) {
                    boxValueSheet.setPalette(1);
                } else {
                    boxValueSheet.setPalette(0);
                }
            } else if (subState == 7) {
                if (heldValue < 12) {
                    boxValueSheet.setPalette(1);
                } else {
                    boxValueSheet.setPalette(0);
                }
            }
            // The clip opens a band from 200 - slideRange that is 2*slideRange - 1 tall, so the
            // tile is only visible near y = 200; the full 240x400 clip is restored right after
            // drawing.
            graphics.setClip(0, 200 - slideRange, 240, (slideRange << 1) - 1);
            boxValueSheet.drawFrame(graphics, tileFrame, centerX, 205 - revealSlideOffset, 0, 0, 0);
            graphics.setClip(0, 0, 240, 400);
            boxValueSheet.setPalette(0);
        }
    }

    private static void shiftScoreHistory() {
        int[] boards;
        if (careerMode) {
            boards = careerScoreHistory;
        } else {
            boards = quickScoreHistory;
        }
        int[] shifted = new int[boards.length];
        System.arraycopy(boards, 1, shifted, 0, shifted.length - 1);
        // The oldest entry at index 0 is dropped and the newest goes last; the array needs at
        // least one entry, because a length of 0 makes arraycopy throw.
        if (lastScore >= 100) {
            // Scores of 100 or more are stored in whole units; smaller ones are stored raw.
            shifted[shifted.length - 1] = lastScore / 100;
        } else {
            shifted[shifted.length - 1] = lastScore;
        }
        System.arraycopy(shifted, 0, boards, 0, boards.length);
        persistRecords(true);
    }

    /**
     * The grid is 5 columns by 4 rows, slot = col + row*5 (0-based) and currentLevel = slot + 1;
     * the column wraps from 4 back to 0 within the same row.
     */
    private void findFreeSlot(int row, int col) {
        int nextCol;
        if (col + row * 5 + 1 > row * 5 + 4) {
            nextCol = 0;
        } else {
            nextCol = col + 1;
        }
        int slot = nextCol + row * 5;
        System.out.println(new StringBuffer().append("NO  :  ").append(slot).toString());
        if (levelScores[slot] == 0) {
            currentLevel = slot + 1;
            gridCol = nextCol;
            gridRow = row;
            return;
        }
        // Coming back to the starting column means every slot in the row is filled, so selection
        // moves to column 0 of the next row without checking it, or stays at level 20 on the last
        // row.
        if (gridRow == row) {
            if (gridCol == nextCol) {
                if (row == 3) {
                    currentLevel = 20;
                    gridCol = 4;
                    gridRow = 3;
                    return;
                }
                currentLevel = (row + 1) * 5 + 1;
                gridCol = 0;
                gridRow = ++row;
                return;
            }
        }
        // This ends within five steps because the column cycles back to gridCol; the caller calls
        // it only when the current slot is already filled.
        findFreeSlot(row, nextCol);
    }

    private void saveScore() {
        if (!challengeMode) {
            if (careerMode) {
                // A slot record is only written when the score reaches that level's levelGoals
                // threshold.
                if (lastScore / 100 >= levelGoals[currentLevel - 1]) {
                    levelScores[currentLevel - 1] = lastScore / 100;
                }
                lastPlayedLevel = currentLevel;
                if (levelScores[currentLevel - 1] != 0) {
                    if (filledCount != 20) {
                        findFreeSlot(gridRow, gridCol);
                    }
                }
                // Scores of 100 or more add only their whole hundreds; smaller scores build up in
                // careerMoneyCents and carry one unit at every 100. For example, 70 + 45 leaves 15 and
                // adds 1.
                if (lastScore >= 100) {
                    careerMoney += lastScore / 100;
                    if (careerMoney > 2000000000L) {
                        careerMoney = 2000000000L;
                    }
                } else {
                    careerMoneyCents += lastScore;
                    if (careerMoneyCents >= 100) {
                        careerMoneyCents -= 100;
                        careerMoney += 1L;
                        // At the 2,000,000,000 cap the low part is pinned to 99, so the total
                        // stays at its maximum.
                        if (careerMoney > 2000000000L) {
                            careerMoney = 2000000000L;
                            careerMoneyCents = 99;
                        }
                    }
                }
                // The first score seen while both fields are zero sets both best and low; later
                // scores widen the range.
                if (dealTaken) {
                    if (careerLowestDeal == 0 && careerLowestDeal == 0) {
                        careerBestDeal = lastScore;
                        careerLowestDeal = lastScore;
                    } else if (lastScore > careerBestDeal) {
                        careerBestDeal = lastScore;
                    } else if (lastScore < careerLowestDeal) {
                        careerLowestDeal = lastScore;
                    }
                } else if (careerBestBoxPrize == 0 && careerBestBoxPrize == 0) {
                    careerBestBoxPrize = lastScore;
                    careerLowestBoxPrize = lastScore;
                } else if (lastScore > careerBestBoxPrize) {
                    careerBestBoxPrize = lastScore;
                } else if (lastScore < careerLowestBoxPrize) {
                    careerLowestBoxPrize = lastScore;
                }
            } else {
                if (lastScore >= 100) {
                    quickGameMoney += lastScore / 100;
                    if (quickGameMoney > 2000000000L) {
                        quickGameMoney = 2000000000L;
                    }
                } else {
                    quickGameMoneyCents += lastScore;
                    if (quickGameMoneyCents >= 100) {
                        quickGameMoneyCents -= 100;
                        quickGameMoney += 1L;
                        if (quickGameMoney > 2000000000L) {
                            quickGameMoney = 2000000000L;
                            quickGameMoneyCents = 99;
                        }
                    }
                }
                if (dealTaken) {
                    if (quickLowestDeal == 0 && quickLowestDeal == 0) {
                        quickBestDeal = lastScore;
                        quickLowestDeal = lastScore;
                    } else if (lastScore > quickBestDeal) {
                        quickBestDeal = lastScore;
                    } else if (lastScore < quickLowestDeal) {
                        quickLowestDeal = lastScore;
                    }
                } else if (quickBestBoxPrize == 0 && quickBestBoxPrize == 0) {
                    quickBestBoxPrize = lastScore;
                    quickLowestBoxPrize = lastScore;
                } else if (lastScore > quickBestBoxPrize) {
                    quickBestBoxPrize = lastScore;
                } else if (lastScore < quickLowestBoxPrize) {
                    quickLowestBoxPrize = lastScore;
                }
            }
        }
        persistRecords(true);
    }

    private void drawInfoScreen(Graphics graphics) {
        drawBackground(graphics);
        textRenderer.setPalette(3);
        String text = null;
        if (summaryPage == 0) {
            text = textRenderer.wrapText(strings[525], 220);
        } else if (summaryPage == 1) {
            text = textRenderer.wrapText(strings[527], 220);
        }
        textRenderer.drawMultiline(graphics, text, 120, 200, 3);
        if (hasKeyMask(32768, false)) {
            if (summaryPage == 0) {
                // Page 1 is only shown when Platform.isSupported(); otherwise the back key goes
                // straight to state 7.
                if (DeviceInfo.isAvailable()) {
                    ++summaryPage;
                } else {
                    setGameState(7);
                }
            } else if (summaryPage == 1) {
                openMoreGames();
            }
        }
        drawSoftKeys(graphics, 42, 46);
        textRenderer.setPalette(0);
    }

    private int calculateScore() {
        // The +1 keeps the divisor at least 1 when nothing is left unsolved.
        int divisor = countUnsolved() + 1;
        int total;
        if (heldValue > 2) {
            total = prizeValues[Math.abs(heldValue)] * 100 / divisor;
        } else {
            total = prizeValues[Math.abs(heldValue)] / divisor;
        }
        // Index 0 is added unscaled; every other entry counts 100 times its target, and only
        // entries whose feature flag is false contribute.
        for (int index = 23; index >= 0; --index) {
            int part;
            if (index < 1) {
                part = prizeValues[index];
            } else {
                part = 100 * prizeValues[index];
            }
            total += part * (prizeTaken[index] ? 0 : 1) / divisor;
        }
        // Each call takes one more percent off than the last; with total 5000 and offerDiscount 3 this
        // gives 4850.
        int reduced = total - total * offerDiscount / 100;
        ++offerDiscount;
        // Widening to long before multiplying keeps reduced * percent from overflowing int.
        long reducedLong = reduced;
        int percent;
        // Difficulty 1 keeps 60%, each level adds 5%, and the result is capped at 100% from
        // roundNumber 9 up.
        if ((percent = 60 + (roundNumber - 1) * 5) > 100) {
            percent = 100;
        }
        int score;
        // Scores above 100 are rounded down to whole hundreds (2910 becomes 2900), and scores
        // above 100000 to whole hundred-thousands (234500 becomes 200000).
        if ((score = (int) (reducedLong * percent / 100L)) > 100) {
            score -= score % 100;
        }
        if (score > 100000) {
            score -= score % 100000;
        }
        // A score is never 0, so a play always counts for something.
        if (score == 0) {
            score = 1;
        }
        // highestOffer keeps the highest score returned so far.
        if (highestOffer < score) {
            highestOffer = score;
        }
        return score;
    }

    private static String formatScore(String text) {
        return formatNumber(text);
    }

    private static String groupDigits(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int groups = 0;
        if (text.length() >= 5) {
            // Counts how many 3-digit groups fit left of the last digit; a 7-digit string gives 2
            // groups, and strings shorter than 5 are left as they are.
            for (int step = 3; text.length() > step; step += 3) {
                ++groups;
            }
            for (int step = 1; step <= groups; ++step) {
                // Positions come from the original length, and later inserts fall further left, so
                // earlier inserts do not move them: "1234567" becomes "1234 567", then "1 234
                // 567".
                buffer.insert(text.length() - step * 3, ' ');
            }
        }
        return new String(buffer);
    }

    private static String formatNumber(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int groups = 0;
        if (text.length() >= 5) {
            for (int step = 3; text.length() > step; step += 3) {
                ++groups;
            }
            for (int step = 1; step <= groups; ++step) {
                buffer.insert(text.length() - step * 3, ' ');
            }
        }
        // Same grouping as groupDigits plus a trailing "}", so "1234567" becomes "1 234 567}".
        return new StringBuffer().append(new String(buffer)).append("}").toString();
    }

    private static String groupDigitsPlain(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int groups = 0;
        // Unlike groupDigits there is no 5-character minimum, so "1234" becomes "1 234".
        for (int step = 3; text.length() > step; step += 3) {
            ++groups;
        }
        for (int step = 1; step <= groups; ++step) {
            buffer.insert(text.length() - step * 3, ' ');
        }
        return new String(buffer);
    }

    private static void loadAllSounds() {
        for (int i = 0; i < 26; ++i) {
            // Sounds already loaded are kept; only empty slots among the 26 are filled.
            if (soundData[i] != null) continue;
            soundData[i] = readPackEntry(i);
        }
    }

    private static void releasePlayer() {
        if (musicPlayer != null) {
            try {
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                // -1 marks that no sound is loaded; if deallocate or close throws, the old player
                // reference is kept.
                currentSound = -1;
            } catch (Exception ex) {
            }
        }
    }

    private static void playSoundOnce(int index) {
        startSound(index, 1);
    }

    private static void playSoundLooped(int index, int loops) {
        startSound(index, loops);
    }

    private static void startSound(int soundIndex, int loops) {
        // Sounds play only while soundEnabled is true; when it is false, nothing is counted either.
        if (!soundEnabled) {
            return;
        }
        // The play count goes up even when the sound data is missing or the sound is already
        // running.
        ++soundPlayCount;
        if (soundData[soundIndex] == null) {
            return;
        }
        if (currentSound == soundIndex && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        try {
            if (musicPlayer != null) {
                // There is one shared player, so the previous sound is stopped and released before
                // a new one starts.
                stopPlayer();
                releasePlayer();
            }
            InputStream stream = new ByteArrayInputStream(soundData[soundIndex]);
            // 77 is 'M', the first byte of a MIDI header
            if (soundData[soundIndex][0] == 77) {
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                System.out.println("mddddddddddddddddddddiiiiiiiii");
            } else {
                musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
            }
            // Closing a ByteArrayInputStream has no effect, so the player can still read the data.
            stream.close();
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
            currentSound = soundIndex;
            currentSoundLoops = loops;
            try {
                Thread.sleep(5);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
    }

    private static void pauseSound() {
        stopPlayer();
    }

    private static void stopPlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception exception) {
        }
    }

    private static void playEffect(int soundIndex) {
        if (!soundEnabled) {
            return;
        }
        ++soundPlayCount;
        if (soundData[soundIndex] == null) {
            return;
        }
        if (currentSound == soundIndex && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        // Effects do not cut off sounds 0, 1 or 2 while they are playing.
        if ((currentSound == 0 || currentSound == 1 || currentSound == 2) && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        try {
            if (musicPlayer != null) {
                pauseEffect();
                releaseEffectPlayer();
            }
            InputStream stream = new ByteArrayInputStream(soundData[soundIndex]);
            if (soundData[soundIndex][0] == 77) {
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
            } else {
                musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
            }
            musicPlayer.realize();
            stream.close();
            musicPlayer.start();
            currentSound = soundIndex;
            try {
                Thread.sleep(5);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
    }

    private static void pauseEffect() throws Exception {
        if (musicPlayer != null) {
            musicPlayer.stop();
            ++soundStopCount;
        }
    }

    private static void releaseEffectPlayer() {
        if (musicPlayer != null) {
            try {
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                currentSound = -1;
            } catch (Exception ex) {
            }
        }
    }

    private static void onSoundInterrupted() throws Exception {
        if (soundEnabled) {
            if (currentSound < 0) {
                return;
            }
            if (musicPlayer == null) {
                return;
            }
            if (musicPlayer.getState() == Player.STARTED) {
                // Remembers which sound was playing so resumeInterruptedSound can restart it with
                // the same loop count.
                interruptedSound = currentSound;
                System.out.println(new StringBuffer().append("THI IS  IN THE INTERRUPT SOUND....").append(interruptedSound).toString());
                pauseSound();
            }
        }
    }

    private static void resumeInterruptedSound() throws Exception {
        // Only sounds 0 and 8 are resumed, and a negative value means nothing is waiting.
        if (interruptedSound != 0) {
            if (interruptedSound != 8) {
                return;
            }
        }
        if (interruptedSound < 0) {
            return;
        }
        if (soundEnabled) {
            startSound(interruptedSound, currentSoundLoops);
            interruptedSound = -1;
        }
    }

    private static void ensureMenuMusic() {
        // Only acts in gameState 7, 6 or 14, and only while sound 0 is not the current sound.
        if (gameState == 7 || gameState == 6 || gameState == 14) {
            if (currentSound != 0) {
                if (firstRun) {
                    // Turning the toggle off restarts sound 0 once.
                    if (soundToggle) {
                        soundToggle = false;
                        playSoundOnce(0);
                    } else {
                        soundToggle = true;
                    }
                }
            }
        }
    }

    private static void drawPauseMenu(Graphics graphics) {
        drawBackground(graphics);
        drawFooterBar(graphics);
        int cellWidth = buttonImage.getFrameWidth(buttonImage.getFrame(3, 0));
        int cellHeight = buttonImage.getFrameHeight(buttonImage.getFrame(3, 0));
        for (int item = 0; item < settingsItems.length; ++item) {
            // Rows start at y = 120 and are spaced one button height plus 10 pixels apart.
            int y = 120 + item * (10 + cellHeight);
            int spriteIndex = 3;
            if (item == menuIndex) {
                drawOptionPicker(graphics, y, cellWidth, cellHeight);
                spriteIndex = actionPending && !pointerDown ? 3 : 4;
            }
            buttonImage.drawFrame(graphics, spriteIndex, 0, 120, y, 0, 0, 0);
            if (selectionConfirmed && item == menuIndex) {
                cursor.setAnimation(42, 1);
                cursor.setPosition(120, y);
                cursor.paint(graphics);
            }
            String label = strings[settingsItems[item]];
            // Entry 21 shows strings[15] or strings[16] after its label, depending on soundEnabled.
            if (settingsItems[item] == 21) {
                label = soundEnabled ? new StringBuffer().append(label).append(" :  ").append(strings[15]).toString() : new StringBuffer().append(label).append(" :  ").append(strings[16]).toString();
            }
            textRenderer.setPalette(0);
            setButtonState(item, menuIndex);
            textRenderer.drawString(graphics, label, 120, y + (cellHeight >> 1), 3);
            flushTextRow();
        }
    }

	private void handlePauseMenuInput()
	{
		if(!selectionConfirmed)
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
			if(isPointerInRect(20, 116, 200, 35))
			{
				// A tap on a row that is not highlighted only moves the highlight. A tap on the
				// row that is already highlighted queues the same key mask as the confirm keys.
				if(menuIndex != 0)
					menuIndex = 0;
				else
					pendingKeys = 49184;
			} else
			if(isPointerInRect(20, 154, 200, 35))
			{
				if(menuIndex != 1)
					menuIndex = 1;
				else
					pendingKeys = 49184;
			} else
			if(isPointerInRect(20, 192, 200, 35))
			{
				if(menuIndex != 2)
					menuIndex = 2;
				else
					pendingKeys = 49184;
			} else
			if(isPointerInRect(20, 230, 200, 35))
			{
				if(menuIndex != 3)
					menuIndex = 3;
				else
					pendingKeys = 49184;
			} else
			if(isPointerInRect(20, 268, 200, 35))
				if(menuIndex != 4)
					menuIndex = 4;
				else
					pendingKeys = 49184;
			// A release over the highlighted row sets actionPending and returns, so the key
			// handling below is skipped for this call.
			if(isDragInside(20, 116, 200, 35) && menuIndex == 0)
			{
				actionPending = true;
				return;
			}
			if(isDragInside(20, 154, 200, 35) && menuIndex == 1)
			{
				actionPending = true;
				return;
			}
			if(isDragInside(20, 192, 200, 35) && menuIndex == 2)
			{
				actionPending = true;
				return;
			}
			if(isDragInside(20, 230, 200, 35) && menuIndex == 3)
			{
				actionPending = true;
				return;
			}
			if(isDragInside(20, 268, 200, 35) && menuIndex == 4)
			{
				actionPending = true;
				return;
			}
		}
		// Moving past either end of the list wraps to the other end. For example, going up from
		// index 0 lands on settingsItems.length - 1.
		if(hasKeyMask(1028, false) && !selectionConfirmed)
		{
			menuIndex--;
			if(menuIndex < 0)
				menuIndex = settingsItems.length - 1;
			playEffect(23);
		} else
		if(hasKeyMask(2304, false) && !selectionConfirmed)
		{
			menuIndex++;
			if(menuIndex >= settingsItems.length)
				menuIndex = 0;
			playEffect(23);
		} else
		if(hasKeyMask(49184, false) && !selectionConfirmed)
			selectionConfirmed = true;
		// The back key does the same as the menu action with code 20.
		if(hasKeyMask(65536, false) && !selectionConfirmed)
		{
			redrawNeeded = true;
			if(inCareerIntro)
			{
				gameState = 8;
				playEffect(25);
			} else
			{
				setSubState(previousSubState);
			}
			if(returnPending)
			{
				returnPending = false;
				drawing = true;
			}
		}
		// The action is deferred until the cursor animation ends. The cursor is reset before
		// selectPauseMenuItem runs, so the next selection animates again.
		if(cursor.isFinished() && selectionConfirmed)
		{
			selectionConfirmed = false;
			cursor.reset();
			selectPauseMenuItem();
			playEffect(24);
		}
	}

	private void selectPauseMenuItem()
	{
		// menuIndex is used directly as an array index, so it must stay in 0..settingsItems.length -
		// 1.
		switch(settingsItems[menuIndex])
		{
		default:
			break;

		case 20:
			redrawNeeded = true;
			if(inCareerIntro)
			{
				gameState = 8;
			} else
			{
				setSubState(previousSubState);
			}
			if(returnPending)
			{
				returnPending = false;
				drawing = true;
			}
			break;

		case 21:
			// Turning sound off also pauses what is playing. Turning it on does not restart
			// anything here.
			soundEnabled = !soundEnabled;
			if(!soundEnabled)
			{
				pauseSound();
			}
			break;

		case 24:
			// The first argument is 19 during the career intro and 9 otherwise. The second argument is
			// the same in both branches.
			if(inCareerIntro)
			{
				openConfirmDialog(19, 25);
			} else
			{
				openConfirmDialog(9, 25);
			}
			break;

		case 23:
			if(inCareerIntro)
			{
				openConfirmDialog(19, 28);
			} else
			{
				openConfirmDialog(9, 28);
			}
			break;

		case 22:
			redrawNeeded = true;
			menuIndex = 0;
			gameState = 22;
			break;
		}
	}

	private static void setupTextPage(int index, String text, int width, int lines)
	{
		textLines = null;
		// Index -1 means no prefix from texts; otherwise strings[index] is placed in front of text
		// before decoding and wrapping.
		if(index != -1)
		{
			textLines = smallFont.wrapTextLines(decodeText((new StringBuffer()).append(strings[index]).append(text).toString()), width);
		} else
		{
			textLines = smallFont.wrapTextLines(decodeText(text), width);
		}
		// A lines value of -1 sizes the box to every wrapped line. Any other value fixes the
		// visible line count, and firstPageLine scrolls through the rest.
		if(lines == -1)
		{
			linesPerPage = textLines.length;
		} else
		{
			linesPerPage = lines;
		}
		messageIndex = index;
		firstPageLine = 0;
		// 12 px is added to the wrap width to allow for the panel borders. Height uses 15 px per
		// line plus 9 px. For example, width 200 with 3 lines gives a 212 x 54 box at x = 120 -
		// 106 = 14, y = 87 - 54 - 4 = 29.
		width += 12;
		int height = linesPerPage * 15 + 9;
		// The box is centred on x = 120, half of the 240 px screen. Its bottom edge always sits at
		// y = 83.
		textBoxX = 120 - (width >> 1);
		textBoxY = 87 - height - 1 - 3;
		textBoxWidth = width;
		textBoxHeight = height;
		drawing = true;
	}

	private void paintTextBox(Graphics graphics, int x, int y, int w, int h)
	{
		drawPanelWithAlpha(graphics, x, y, w, h, false, 0);
		drawTextLines(graphics, textLines, y);
	}

	private static void drawPanelWithAlpha(Graphics graphics, int x, int y, int w, int h, boolean fill, int alpha)
	{
		if(fill)
		{
			dialogSheet.beginBlend();
			dialogSheet.setAlpha(alpha);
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
			dialogSheet.drawFrameModule(graphics, 0, 0, colX, y, 0, 0, 0);

		graphics.setClip(0, 0, 240, 400);
		// The side and middle rows are clipped 6 px short of the bottom so they stop above the
		// bottom corners.
		graphics.setClip(x, y, w, h - 6);
		for(int endY = rowY + h; rowY < endY; rowY += tileH)
		{
			dialogSheet.drawFrameModule(graphics, 0, 1, x, rowY, 0, 0, 0);
			if(fill)
			{
				// The alpha goes in the top byte of a white ARGB colour. For example, alpha 0x80
				// gives 0x80FFFFFF.
				setFillColor((alpha & 0xff) << 24 | 0xffffff);
				drawPanel(graphics, x + sideW, rowY, w - sideW, tileH);
			} else
			{
				graphics.setColor(255, 255, 255);
				graphics.fillRect(x + sideW, rowY, w - sideW, tileH);
			}
			dialogSheet.drawFrameModule(graphics, 0, 1, x + w, rowY, 1, 0, 0);
		}

		graphics.setClip(0, 0, 240, 400);
		graphics.setClip(x, y, w, h);
		// Corners are drawn after the sides so they sit on top. Transforms 0 to 3 pick the
		// orientation for each corner.
		dialogSheet.drawFrameModule(graphics, 0, 2, x, y, 0, 0, 0);
		dialogSheet.drawFrameModule(graphics, 0, 2, x + w, y, 1, 0, 0);
		dialogSheet.drawFrameModule(graphics, 0, 2, x, y + h, 2, 0, 0);
		dialogSheet.drawFrameModule(graphics, 0, 2, x + w, y + h, 3, 0, 0);
		graphics.setClip(0, 0, 240, 400);
		graphics.setClip(x + 6, y, w - 12, h);
		for(int bottomX = x, endX = x + w; bottomX < endX; bottomX += tileW)
			dialogSheet.drawFrameModule(graphics, 0, 0, bottomX, y + h, 2, 0, 0);

		graphics.setClip(0, 0, 240, 400);
		if(panelIconsShown)
		{
			if(subState == 0 || subState == 4 || subState == 11)
				dialogIconSheet.drawFrameModule(graphics, 0, 0, 94, y + h - 2, 0, 0, 0);
			else
			if(subState == 7)
				dialogIconSheet.drawFrameModule(graphics, 0, 0, 84, y + h - 2, 0, 0, 0);
			else
			if(gameState == 8)
				dialogIconSheet.drawFrameModule(graphics, 0, 0, 94, y + h - 2, 0, 0, 0);
		}
		int iconW = buttonImage.getFrameWidth(buttonImage.getFrame(19, 0));
		int iconH = buttonImage.getFrameHeight(buttonImage.getFrame(19, 0));
		if(!fill && panelIconsShown)
		{
			buttonImage.drawFrame(graphics, 19, 0, x + 0 + w - (iconW << 1), y + 2 + h - (iconH << 1), 0, 0, 0);
			// blinking prompt at the bottom of the screen
			if(inCareerIntro)
			{
				// blinkTick % 10 > 5 is true for 4 values out of every 10, which makes the prompt
				// blink.
				if(blinkTick % 10 > 5 && page != 9 && careerScreen != 1 && finalRevealPhase != 3)
				{
					textRenderer.setPalette(3);
					textRenderer.drawString(graphics, strings[59], 120, 372, 3);
				}
			} else
			if(blinkTick % 10 > 5 && page != 9 && finalRevealPhase != 3)
			{
				textRenderer.setPalette(3);
				textRenderer.drawString(graphics, strings[59], 120, 372, 3);
			}
		}
		if(fill)
			dialogSheet.endBlend();
	}

	private static void drawPanelWithoutIcons(Graphics graphics, int x, int y, int w, int h, boolean fillPanel, int alpha)
	{
		// panelIconsShown is always left true afterwards, whatever it was before this call.
		panelIconsShown = false;
		drawPanelWithAlpha(graphics, x, y, w, h, fillPanel, alpha);
		panelIconsShown = true;
	}

	private static void drawTextLines(Graphics graphics, String[] pageLines, int y)
	{
		y += 6;
		// Draws at most linesPerPage lines starting at firstPageLine and skips any index past the end of
		// the array. The 15 px step matches the height used in setupTextPage.
		for(int line = firstPageLine; line < firstPageLine + linesPerPage; line++)
			if(line < pageLines.length)
			{
				smallFont.setPalette(0);
				smallFont.drawString(graphics, pageLines[line], 120, y, 1);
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
			closePack();
		}
		try
		{
			graphics.drawImage(Image.createImage("/Logo.png"), 0, 0, 0);
		}
		catch(Exception _ex) { }
		try
		{
			// loadStep advances once per call, so each frame runs one loading step. If a step
			// throws, the exception is swallowed and the counter has already moved on, so that
			// step is never retried.
			switch(loadStep++)
			{
			case 0:
				beginAssetGroup("/BIN");
				SpriteSheet.glyphTable = readPackEntry(0);
				closePack();
				clearStringTable();
				// The text table has to be in place before any later step or screen reads texts.
				loadStringTable("/TEXT", 0);
				strings = readTextResources();
				break;

			case 1:
				persistRecords(false);
				beginAssetGroup("/ENDEMOL");
				licensorLogo = loadSpriteSheet(0, 0);
				licensorLogo.buildImages(0, 0, -1, -1);
				licensorLogo.finishImages();
				closePack();
				beginAssetGroup("/SP");
				splashSheet = loadSpriteSheet(0, 0);
				splashSheet.buildImages(0, 0, -1, -1);
				splashSheet.finishImages();
				keyboardSheet = loadSpriteSheet(1, 0);
				closePack();
				break;

			case 2:
				beginAssetGroup("/MMG");
				menuBackground = loadSpriteSheet(0, 0);
				menuBackground.buildImages(1, 0, -1, -1);
				menuBackground.finishImages();
				menuBackground.setPalette(1);
				closePack();
				DeviceInfo.init(GloftAPL2.instance, this, 240, 400);
				moreGamesAvailable = DeviceInfo.isAvailable();
				if(!moreGamesVisited && moreGamesAvailable)
				{
					Image.createImage("/new.png");
					break;
				}
				return;

			case 3:
				beginAssetGroup("/F");
				smallFont = loadSpriteSheet(1, 0);
				textRenderer = loadSpriteSheet(0, 0);
				closePack();
				break;

			case 4:
				beginAssetGroup("/MT");
				buttonSheet = loadSpriteSheet(0, 0);
				titleSheet = loadSpriteSheet(1, 0);
				titleSheet.buildImages(0, 0, -1, -1);
				titleSheet.finishImages();
				closePack();
				scoreActor = new Sprite(buttonSheet);
				break;

			case 5:
				beginAssetGroup("/SOUND");
				loadAllSounds();
				closePack();
				beginAssetGroup("/EP");
				cardSprite = loadSpriteSheet(0, 0);
				cardSprite.buildImages(0, 0, -1, -1);
				cardSprite.finishImages();
				cardAnimation = new Sprite(cardSprite);
				closePack();
				break;

			case 6:
				shopSprites = new SpriteSheet[3];
				beginAssetGroup("/BN");
				for(int step = 0; step < 3; step++)
					shopSprites[step] = loadSpriteSheet(0 + step, 0);

				closePack();
				beginAssetGroup("/PHE");
				cursorSprite = loadSpriteSheet(0, 0);
				cursorSprite.buildImages(0, 0, -1, -1);
				cursorSprite.finishImages();
				cursorActor = new Sprite(cursorSprite);
				cursorActor.setAnimation(0, 0);
				closePack();
				break;

			case 7:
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
				closePack();
				leftArrow = new Sprite(buttonImage);
				rightArrow = new Sprite(buttonImage);
				cursor = new Sprite(buttonImage);
				new Sprite(buttonImage);
				new Sprite(buttonImage);
				new Sprite(buttonImage);
				new Sprite(buttonImage);
				beginAssetGroup("/LI");
				loadingSheet = loadSpriteSheet(0, 0);
				loadingSheet.buildImages(0, 0, -1, -1);
				loadingSheet.finishImages();
				loadingSprite = new Sprite(loadingSheet);
				closePack();
				break;

			case 8:
				beginAssetGroup("/D");
				// drawPanelWithAlpha depends on dialogSheet and dialogIconSheet, so panels can
				// only be drawn after this step has run.
				dialogSheet = loadSpriteSheet(0, 0);
				dialogIconSheet = loadSpriteSheet(1, 0);
				closePack();
				break;

			case 9:
				beginAssetGroup("/PRS");
				bodySpriteA = loadSpriteSheet(0, 0);
				bodySpriteB = loadSpriteSheet(1, 0);
				topSprite = loadSpriteSheet(4, 0);
				topSprite.buildImages(0, 0, -1, -1);
				topSprite.finishImages();
				headSpriteA = loadSpriteSheet(2, 0);
				headSpriteB = loadSpriteSheet(3, 0);
				layerSpriteA = loadSpriteSheet(5, 0);
				layerSpriteB = loadSpriteSheet(6, 0);
				baseSpriteA = new Sprite(bodySpriteA);
				baseSpriteB = new Sprite(bodySpriteB);
				baseSpriteA.setPosition(0, 80);
				baseSpriteB.setPosition(0, 80);
				baseSpriteA.setAnimation(0, 1);
				baseSpriteB.setAnimation(0, 1);
				break;

			case 10:
				// This is the last step. Any later call falls through to the default branch and
				// loads nothing.
				logoSheet = null;
				setGameState(3);
				screenTicks = 0L;
				initCodeEntry();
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
		if(revealSprite != null)
		{
			revealSprite.release();
			revealSprite = null;
		}
		if(audienceSprite != null)
		{
			audienceSprite.release();
			audienceSprite = null;
		}
		overlayImage = null;
		boxGridSheet = null;
		boxSheet = null;
		boxValueSheet = null;
		for(int index = 0; index < 7; index++)
			if(valueLabelSprites[index] != null)
			{
				valueLabelSprites[index].release();
				valueLabelSprites[index] = null;
			}

		valueLabelSheet = null;
		if(presenterSprite != null)
		{
			presenterSprite.release();
			presenterSprite = null;
		}
		presenterSheet = null;
		backSprite = null;
		backgroundImage = null;
		bottomBarSheet = null;
		boardBackground = null;
		if(resultSprite != null)
		{
			resultSprite.release();
			resultSprite = null;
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
		finalRevealPhase = 0;
		frameCounter = 0;
		roundComplete = false;
		fromRules = false;
		initialized = false;
		bidAmount = 0;
		dealTaken = false;
		// The round starts with the first entry of boxesPerRound, which is 6.
		boxesToOpen = boxesPerRound[0];
		shuffleSlotValues();
		roundNumber = 1;
		lastScore = 0;
		subState = -1;
		introStep = 0;
		// variantIndex is only ever 0 or 7.
		variantIndex = Math.abs(random.nextInt() % 2) * 7;
		if(variantIndex < 0)
			variantIndex = 0;
	}

	private static void releaseImages()
	{
		if(cardAnimation != null)
		{
			cardAnimation.release();
			cardAnimation = null;
		}
		cardSprite = null;
		shopSprites = null;
	}

	// Draws the loading screen and loads one game resource group per call.
	private void drawGameLoadingScreen(Graphics graphics)
	{
		drawBackground(graphics);
		// The plain progress bar stands in until loadingSheet and loadingSprite exist. After that, a
		// text line and a frame animation are shown instead.
		if(loadingSheet == null || loadingSprite == null)
			drawProgressBar(graphics, 12);
		else
		{
			int oldPalette = textRenderer.palette;
			textRenderer.setPalette(3);
			textRenderer.drawString(graphics, strings[17], 120, 157, 3);
			textRenderer.setPalette(oldPalette);
			loadingSprite.setAnimation(0, 0);
			loadingSprite.setPosition(120, 200);
			loadingSprite.paint(graphics);
		}
		try
		{
			// The steps run in numeric order from 0 to 12, one per call, so case 8 runs after case
			// 7 even though it is written earlier. Steps at 13 and beyond do nothing.
			switch(loadStep++)
			{
			case -2: 
			case -1: 
			default:
				break;

			case 0:
				releaseImages();
				stopPlayer();
				menuBackground = null;
				break;

			case 1:
				firstRun = true;
				// The presenter and background are only loaded when presenterSheet is null, so they
				// stay loaded across games until releaseScreenAssets drops them.
				if(presenterSheet == null)
				{
					beginAssetGroup("/W");
					presenterSheet = loadSpriteSheet(0, 0);
					presenterSprite = new Sprite(presenterSheet);
					presenterSprite.setPosition(0, 80);
					closePack();
					beginAssetGroup("/HB");
					backgroundImage = loadSpriteSheet(0, 0);
					backgroundImage.buildImages(0, 0, -1, -1);
					backgroundImage.finishImages();
					closePack();
				}
				break;

			case 8:
				subState = -1;
				if(inCareerIntro)
				{
					introStep = 1;
					animationId = 12;
					presenterSprite.reset();
					presenterSprite.setAnimation(animationId, 1);
				} else
				{
					introStep = 0;
				}
				variantIndex = Math.abs(random.nextInt() % 2) * 7;
				if(variantIndex < 0)
					variantIndex = 0;
				frameCounter = 0;
				break;

			case 2:
				beginAssetGroup("/B");
				boxGridSheet = loadSpriteSheet(0, 0);
				closePack();
				break;

			case 3:
				beginAssetGroup("/CB");
				boxSheet = loadSpriteSheet(0, 0);
				boxSheet.buildImages(0, 0, -1, -1);
				boxSheet.finishImages();
				revealSprite = new Sprite(boxSheet);
				boxValueSheet = loadSpriteSheet(1, 0);
				break;

			case 4:
				beginAssetGroup("/PT");
				valueLabelSheet = loadSpriteSheet(0, 0);
				valueLabelSheet.buildImages(0, 0, -1, -1);
				valueLabelSheet.finishImages();
				for(int index = 0; index < 7; index++)
					valueLabelSprites[index] = new Sprite(valueLabelSheet);

				closePack();
				if(challengeMode)
				{
					beginAssetGroup("/DL");
					gaugeSheet = loadSpriteSheet(0, 0);
					gaugeSheet.buildImages(0, 0, -1, -1);
					gaugeSheet.finishImages();
					gaugePanel = new Sprite(gaugeSheet);
					closePack();
				}
				break;

			case 5:
				beginAssetGroup("/DK");
				backSprite = loadSpriteSheet(0, 0);
				backSprite.buildImages(0, 0, -1, -1);
				backSprite.finishImages();
				closePack();
				break;

			case 6:
				beginAssetGroup("/MMG");
				menuBackground = loadSpriteSheet(0, 0);
				menuBackground.buildImages(0, 0, -1, -1);
				menuBackground.finishImages();
				menuBackground.setPalette(0);
				closePack();
				break;

			case 7:
				shuffleBoard();
				break;

			case 9:
				if(overlayImage == null)
				{
					beginAssetGroup("/AUDIENCE");
					overlayImage = loadSpriteSheet(0, 0);
					overlayImage.buildImages(0, 0, -1, -1);
					overlayImage.finishImages();
					audienceSprite = new Sprite(overlayImage);
					closePack();
				}
				// The audience sheet is loaded once, but the sprite is reset every time this step
				// runs.
				audienceSprite.reset();
				break;

			case 10:
				beginAssetGroup("/DSG");
				boardBackground = loadSpriteSheet(0, 0);
				boardBackground.buildImages(0, 0, -1, -1);
				boardBackground.finishImages();
				closePack();
				beginAssetGroup("/BO");
				bottomBarSheet = loadSpriteSheet(0, 0);
				bottomBarSheet.buildImages(0, 0, -1, -1);
				bottomBarSheet.finishImages();
				banner = new Sprite(bottomBarSheet);
				rightSprite = new Sprite(bottomBarSheet);
				banner.setPosition(0, 280);
				// rightSprite is placed so that frame 4 of bottomBarSheet lines up with the right
				// edge of the 240 px screen.
				rightSprite.setPosition(240 - bottomBarSheet.getFrameWidth(bottomBarSheet.getFrame(4, 0)), 280);
				break;

			case 11:
				beginAssetGroup("/CONG");
				congratsSheet = loadSpriteSheet(0, 0);
				congratsSheet.buildImages(0, 0, -1, -1);
				congratsSheet.finishImages();
				closePack();
				resultSprite = new Sprite(congratsSheet);
				break;

			case 12:
				persistRecords(false);
				if(challengeMode)
				{
					// Each slot owns 5 consecutive entries in scoreTable. The block for
					// stageIndex is cleared when stageIndex is below highestUnlockedStage or when
					// challengeCompleted is set.
					if(stageIndex < highestUnlockedStage || challengeCompleted)
					{
						for(int slot = 0; slot < 5; slot++)
							scoreTable[stageIndex * 5 + slot] = 0;

					}
					seat = 0;
					// seat ends up as the count of non-zero entries in the current slot's block,
					// from 0 to 5.
					for(int slot = 0; slot < 5; slot++)
						if(scoreTable[stageIndex * 5 + slot] != 0)
							seat++;

					playSoundOnce(1);
					setSubState(13);
					pickTheme();
				} else
				{
					setSubState(0);
				}
				// frameOffset is between 0 and 21.
				frameOffset = Math.abs(random.nextInt() % 22);
				drawing = false;
				inCareerIntro = false;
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
		graphics.setColor(progressOutlineColor);
		// The outline is 101 px wide with its left edge at x=69. The fill starts 1 px inside it at
		// x=70.
		graphics.drawRoundRect(69, 384, 101, 3, 2, 2);
		graphics.setColor(progressFillColor);
		// The fill width scales loadStep to 100 px. With total 12, loadStep 6 gives 50 px.
		graphics.fillRect(70, 385, (100 * loadStep) / total, 2);
	}

	/**
	 * Draws option rows 13 and 14. The first draw after the reset screen sets resetFlag appends a
	 * "0" record to ENABLE_REINITIALOPTION, creating the store if it is absent. Any storage
	 * failure is ignored so drawing still goes on.
	 */
	private static void drawOptionsScreen(Graphics graphics) {
		if (resetFlag == 1) {
			storedReinitValue = 0;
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

		titleSheet.drawFrame(graphics, 4, 120, 0, 0, 0, 0);

		int h = buttonImage.getFrameHeight(buttonImage.getFrame(4, 0));
		int w = buttonImage.getFrameWidth(buttonImage.getFrame(4, 0));
		int btnY = 125;
		// Rows 13 and 14 use OPTIONS_MENU_IDS[0] and [1]. btnY goes 125 then 160, and each touch rect
		// starts 4 px above its row, at 121 and 156, 35 px tall.
		for (int row = 13; row < 15; row++) {

			if (menuIndex == row) {
				drawOptionPicker(graphics, btnY, w, h);

				// Frame 3 is the pressed look, shown while a finger is held on the highlighted row
				// without dragging. Otherwise frame 4 shows the highlight.
				if (actionPending && !pointerDown) {
					buttonImage.drawFrame(graphics, 3, 0, 120, btnY, 0, 0, 0);
				} else {
					buttonImage.drawFrame(graphics, 4, 0, 120, btnY, 0, 0, 0);
				}

				// Cursor animation 42 plays during confirmation, and the input handler applies the
				// action only once cursor.isTriggered() is true.
				if (selectionConfirmed) {
					cursor.setAnimation(42, 1);
					cursor.setPosition(120, btnY);
					cursor.paint(graphics);
				}
			} else {
				buttonImage.drawFrame(graphics, 3, 0, 120, btnY, 0, 0, 0);
			}

			String label;
			if (row != 13) {
				label = strings[OPTIONS_MENU_IDS[row - 13]];
			} else {
				// Row 13 shows its toggle state: strings[15] when soundEnabled is true, strings[16] when
				// false.
				label = strings[OPTIONS_MENU_IDS[row - 13]] + " :  "
				 + ((soundEnabled)? strings[15] : strings[16]);
			}

			setButtonState(row, menuIndex);

			// Draw centered button text
			textRenderer.drawString(graphics, label, 120, btnY + (h >> 1), 3);

			flushTextRow();

			btnY += 35;
		}

		drawSoftKeys(graphics, 46, 41);

	}

	/**
	 * Touch is ignored while a confirmation animation runs. Row 14 reacts to touch, keys and
	 * confirm only when storedReinitValue is 10.
	 */
	private static void handleOptionInput() {
		if (!selectionConfirmed) {
			// A finger held on the highlighted row only sets the pressed look and returns, so no
			// key mask is handled that frame.
			if (isInsideRect(20, 121, 200, 35) && menuIndex == 13) {
				actionPending = true;
				return;
			} else if (isInsideRect(20, 156, 200, 35) && menuIndex == 14 && storedReinitValue == 10) {
				actionPending = true;
				return;
			}

			else if (pointerDown) {

				if (isDragInside(20, 121, 200, 35) && menuIndex != 13) {
					menuIndex = 13;
					playEffect(23);
				} else if (isDragInside(20, 156, 200, 35) && menuIndex != 14 && storedReinitValue == 10) {
					menuIndex = 14;
					playEffect(23);
				}
			} else if (isPointerInRect(20, 121, 200, 35)) {

				if (menuIndex != 13) {
					menuIndex = 13;
					playEffect(23);
				} else {
					// A second tap on the highlighted row is turned into the select mask, so taps
					// and keys share one confirm path.
					pendingKeys = 0xC020; // select
				}

			} else if (isPointerInRect(20, 156, 200, 35) && storedReinitValue == 10) {

				if (menuIndex != 14) {
					menuIndex = 14;
					playEffect(23);
				} else {
					pendingKeys = 0xC020; // select
				}
			}
		}

		if (hasKeyMask(0xC020, false) && !selectionConfirmed) {
			selectionConfirmed = true;

		}
		else if (hasKeyMask(0x10000, false) && !selectionConfirmed) {
			setGameState(7);
			playEffect(25);

		}
		// Navigation keys
		else if ((hasKeyMask(0x0404, false) || hasKeyMask(0x0900, false)) && !selectionConfirmed) {
			// Without storedReinitValue 10, up and down neither move nor play a sound.
			if (storedReinitValue == 10) {
				playEffect(23);
				if (menuIndex == 13)
					menuIndex = 14;
				else if (menuIndex == 14)
					menuIndex = 13;
			}
		}

		// Cursor trigger handling
		if (cursor.isFinished() && selectionConfirmed) {
			selectionConfirmed = false;
			cursor.reset();

			if (menuIndex == 13) {
				// Turning busy on plays effect 24, then blocks the calling thread for 100 ms
				// before starting sound 0. Exceptions from either step are dropped.
				soundEnabled = !(soundEnabled);
				if (soundEnabled) {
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

			else if (menuIndex == 14 && storedReinitValue == 10) {
				playEffect(24);
				// frameCounter is cleared because drawResetScreen steps through its frames by
				// counting on this field.
				frameCounter = 0;
				openConfirmDialog(24, 334);
			}
		}
	}

	private static void drawResetScreen(Graphics graphics) {
		fillBlack(graphics);
		textRenderer.setPalette(3);
		drawSoftKeys(graphics, 46, 46);
		textRenderer.drawString(graphics, strings[60], 120, 369, 3);

		textRenderer.setPalette(0x00);
		frameCounter++;

		// The first two ticks only draw the message, so it is already on screen before the wipe
		// and save run.
		if (frameCounter <= 2)
			return;

		// Tick 5 leaves for state 24 with phase 14, matching the row numbering used by
		// drawOptionsScreen.
		if (frameCounter > 4) {
			setGameState(24);
			menuIndex = 14;
		} else if (frameCounter > 2) {
			nameText = "";
			playerName = "";
			chosenOptionIndex = 0;
			hasSave = false;
			challengeCompleted = false;
			playerCharacterType = 0x01;
			nameCharCount = 0;

			// These fixed counts (5, 20, 20, 20, 60) require appearanceBytes, careerScoreHistory,
			// quickScoreHistory, levelScores and scoreTable to be at least that long.
			for (int i = 0; i < 5; i++) {
				appearanceBytes[i] = 0;
			}

			careerMoney = 0L;
			careerMoneyCents = 0;
			careerBestBoxPrize = 0;
			careerLowestBoxPrize = 0;
			careerBestDeal = 0;
			careerLowestDeal = 0;
			quickGameMoney = 0L;
			quickGameMoneyCents = 0;
			quickBestBoxPrize = 0;
			quickLowestBoxPrize = 0;
			quickBestDeal = 0;
			quickLowestDeal = 0;
			totalSpent = 0L;

			for (int i = 0; i < itemCounts.length; i++) {
				itemCounts[i] = 0;
			}

			for (int i = 0; i < 20; i++) {
				careerScoreHistory[i] = 0;
			}

			for (int i = 0; i < 20; i++) {
				quickScoreHistory[i] = 0;
			}

			for (int i = 0; i < 20; i++) {
				levelScores[i] = 0;
			}

			highestUnlockedStage = 0;

			for (int i = 0; i < 60; i++) {
				scoreTable[i] = 0;
			}

			persistRecords(true);
		}
		// Set on every tick from 3 on. drawOptionsScreen consumes it once.
		resetFlag = 1;
	}

	private static void drawHelpMenu(Graphics graphics) {
		drawBackground(graphics);

		titleSheet.drawFrame(graphics, 6, 120, 0, 0, 0, 0);

		int h = buttonImage.getFrameHeight(buttonImage.getFrame(4, 0));
		int w = buttonImage.getFrameWidth(buttonImage.getFrame(4, 0));

		int btnY = 125;
		for (int row = 0; row < 2; row++) {

			if (menuIndex == row) {
				drawOptionPicker(graphics, btnY, w, h);

				if (actionPending && !pointerDown) {
					buttonImage.drawFrame(graphics, 3, 0, 120, btnY, 0, 0, 0);
				} else {
					buttonImage.drawFrame(graphics, 4, 0, 120, btnY, 0, 0, 0);
				}

				if (selectionConfirmed) {
					cursor.setAnimation(42, 1);
					cursor.setPosition(120, btnY);
					cursor.paint(graphics);
				}
			} else {
				buttonImage.drawFrame(graphics, 3, 0, 120, btnY, 0, 0, 0);
			}

			textRenderer.setPalette(0x00);

			setButtonState(row, menuIndex);

			// Draw label centered
			textRenderer.drawString(graphics, strings[HELP_MENU_IDS[row]], 120, btnY + (h >> 1), 3);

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
			buttonImage.drawFrame(graphics, 37, 1, leftX - bobOffset, y, 0, 0, 0);
			actionPending = false;
		} else {
			buttonImage.drawFrame(graphics, 37, 0, leftX - bobOffset, y, 0, 0, 0);
		}

		if (actionPending && pendingAction == 38) {
			buttonImage.drawFrame(graphics, 38, 1, rightX + bobOffset, y, 0, 0, 0);
			actionPending = false;
		} else {
			buttonImage.drawFrame(graphics, 38, 0, rightX + bobOffset, y, 0, 0, 0);

		}
	}

	/**
	 * frameCounter is post-incremented, so with speed 5 the offset moves on every 7th call. It runs
	 * 0, 2, 4, 2, 0 in steps of 2. The counter is shared with the reset screen.
	 */
	private static void updateBobbing(int speed) {
		if (frameCounter++ <= speed) {
			return;
		}

		frameCounter = 0;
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
	 * Confirming row 0 sets gameState to 22 and clears wrappedLines so the pages rewrap. Row 1
	 * sets 23.
	 */
	private void handleHelpMenuInput() {
		if (!selectionConfirmed) {
			// Drag selection
			if (pointerDown) {
				if (isDragInside(20, 121, 200, 35) && menuIndex != 0) {
					menuIndex = 0;
					playEffect(23);
				} else if (isDragInside(20, 156, 200, 35) && menuIndex != 1) {
					menuIndex = 1;
					playEffect(23);
				}
			}
			// Tap / click selection
			else {
				if (isPointerInRect(20, 121, 200, 35)) {
					if (menuIndex != 0) {
						menuIndex = 0;
						playEffect(23);
					} else {
						pendingKeys = 0xC020; // select
					}

				} else if (isPointerInRect(20, 156, 200, 35)) {
					if (menuIndex != 1) {
						menuIndex = 1;
						playEffect(23);
					} else {
						pendingKeys = 0xC020; // select
					}
				}
			}

			// Visual action feedback
			if (isInsideRect(20, 121, 200, 35) && menuIndex == 0) {
				actionPending = true;
				return;
			} else if (isInsideRect(20, 156, 200, 35) && menuIndex == 1) {
				actionPending = true;
				return;
			}
		}

		// Navigation between the two rows
		if ((hasKeyMask(0x0404, false) || hasKeyMask(0x0900, false)) && !selectionConfirmed) {
			if (menuIndex == 0) {
				menuIndex = 1;
			} else if (menuIndex == 1) {
				menuIndex = 0;
			}
			playEffect(23);
		}
		else if (hasKeyMask(0xC020, false) && !selectionConfirmed) {
			selectionConfirmed = true;
			playEffect(24);
		}
		else if (hasKeyMask(0x10000, false) && !selectionConfirmed) {
			// Back goes to state 9 with phase 2 when subState is 5, to state 0x13 when help is
			// open, and to state 7 otherwise.
			playEffect(25);
			if (subState == 0x05) {
				setGameState(0x9);
				menuIndex = 0x2;
				subState = 0x5;
			} else if (inCareerIntro) {
				setGameState(0x13);
				menuIndex = 0x2;
			} else {
				setGameState(0x7);
			}
		}

		// Cursor trigger handling
		if (cursor.isFinished() && selectionConfirmed) {
			selectionConfirmed = false;
			cursor.reset();

			if (menuIndex == 0) {
				gameState = 22;
				wrappedLines = null;
			} else {
				gameState = 23;
			}
		}
	}

	/**
	 * There are five pages: phase 0..4 shows strings[145 + menuIndex], wrapped to 240 px. The wrap is
	 * cached in wrappedLines until the page changes.
	 */
	private void drawPagedList(Graphics graphics) {

		drawBackground(graphics);

		textRenderer.setPalette(3);
		drawCenteredText(graphics, strings[18], 2);

		String pageText = new StringBuffer().append(menuIndex + 1).append("/").append(5).toString();

		textRenderer.drawString(graphics, pageText, 120, 26, 3);

		drawArrows(graphics, 51, 23, 171);
		updateBobbing(5);

		if (wrappedLines == null) {
			wrappedLines = textRenderer.wrapTextLines(strings[145 + menuIndex], 240);
		}
		// Holds x 120, top 36, width 240 and height 344. drawWrappedText reads only indices 0, 1
		// and 3.
		int[] positions = new int[] { 120, 36, 240, 344 };
		drawWrappedText(graphics, wrappedLines, positions, 14, 3, 12, textRenderer, true);
		drawSoftKeys(graphics, 46, 41);
		textRenderer.setPalette(0);
	}

	private void handlePageInput() {
		// Taps become key masks: 4112 = 0x1010 (previous), 8256 = 0x2040 (next), 1028 = 0x0404
		// (up), 2304 = 0x0900 (down).
		if (isPointerInRect(40, 0, 40, 40))
			pendingKeys = 4112;
		else if (isPointerInRect(160, 0, 40, 40))
			pendingKeys = 8256;
		else if (isPointerInRect(80, 38, 80, 24))
			pendingKeys = 1028;
		else if (isPointerInRect(80, 350, 80, 24))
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
			turnPage(1); // Next page
			playEffect(23);

		} else if (hasKeyMask(0x1010, false)) {
			turnPage(-1); // Previous page
			playEffect(23);

		} else if (hasKeyMask(0x10000, false)) {
			menuIndex = 0;
			if (subState == 0x05) {
				setGameState(0x9);
				menuIndex = 0x2;
				subState = 0x5;
			} else if (inCareerIntro) {
				setGameState(0x13);
				menuIndex = 0x2;
			} else {
				setGameState(0x7);
			}
			wrappedLines = null;
			firstVisibleLine = 0;
			playEffect(25);

		} else if (hasKeyMask(0x0900, false)) { // Scroll down
			// Scrolling down is allowed only while lines remain past the 12 visible ones, the
			// maxVisibleLines that drawPagedList passes.
			if (firstVisibleLine + 12 < wrappedLines.length) {
				firstVisibleLine++;
				playEffect(23);
			}

		} else if (hasKeyMask(0x0404, false)) { // Scroll up
			if (firstVisibleLine > 0) {
				firstVisibleLine--;
				playEffect(23);
			}
		}
	}

	/**
	 * Wraps the page within 0..4 and drops the wrap cache and scroll offset.
	 */
	private void turnPage(int delta) {

		wrappedLines = null;
		menuIndex += delta;

		if (menuIndex > 4) {
			menuIndex = 0;
		} else if (menuIndex < 0) {
			menuIndex = 4;
		}

		firstVisibleLine = 0;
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
		for (int i = firstVisibleLine; i < firstVisibleLine + linesToDraw; i++) {

			if (center) {
				// 17 and 20 equal the MIDP anchors HCENTER|TOP and LEFT|TOP.
				font.drawString(graphics, lines[i].trim(), x, currentY, 17);
			} else {
				font.drawString(graphics, lines[i].trim(), x, currentY, 20);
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
		if (firstVisibleLine + maxVisibleLines < lines.length) {
			if (actionPending && pendingAction == 36) {
				buttonImage.drawFrame(graphics, 36, 1, ARROW_X_CENTER, ARROW_Y_DOWN, 0, 0, 0);
				actionPending = false;
			} else {
				buttonImage.drawFrame(graphics, 6, 0, ARROW_X_CENTER, ARROW_Y_DOWN, 0, 0, 0);
			}
		}

		// Up arrow
		if (firstVisibleLine > 0) {
			if (actionPending && pendingAction == 35) {
				buttonImage.drawFrame(graphics, 35, 1, ARROW_X_CENTER, ARROW_Y_UP, 0, 0, 0);
				actionPending = false;
			} else {

				buttonImage.drawFrame(graphics, 5, 0, ARROW_X_CENTER, ARROW_Y_UP, 0, 0, 0);
			}
		}
	}

	private void drawControlsScreen(Graphics graphics) {
		int y1 = 0;
		int y2 = 0;
		int y3 = 0;

		drawBackground(graphics); // background

		graphics.setColor(0xCC, 0xCC, 0xCC); // light gray
		textRenderer.setPalette(3);
		drawCenteredText(graphics, strings[19], 2); // title

		String firstHeading = strings[74];
		int firstHeadingWidth = textRenderer.stringWidth(firstHeading);
		int firstHeadingX = (240 - firstHeadingWidth) >> 1;
		textRenderer.drawString(graphics, firstHeading, firstHeadingX, 34, 0);
		graphics.drawLine(firstHeadingX, 34 + 15, firstHeadingX + firstHeadingWidth, 34 + 15); // underline

		// drawKeyBox returns the label's y, so the rows chain. The first slot at 62 returns
		// 87, and adding 22 gives 109 for the second row.
		y1 = drawKeyBox(graphics, "", 109, 62, strings[65]);
		buttonImage.drawFrame(graphics, 11, 0, 117, y1 - 20, 0, 0, 0);

		y1 += 22;
		drawKeyBox(graphics, "", 65, y1, strings[66]);
		buttonImage.drawFrame(graphics, 9, 0, 63, y1 + 11, 0, 0, 0);

		y2 = drawKeyBox(graphics, "", 153, y1, strings[67]);
		buttonImage.drawFrame(graphics, 10, 0, 156, y2 - 14, 0, 0, 0);

		// Third row (center)
		y2 += 22;
		y3 = drawKeyBox(graphics, "", 109, y2, strings[68]);
		buttonImage.drawFrame(graphics, 12, 0, 117, y3 - 18, 0, 0, 0);

		y3 += 36;
		String secondHeading = strings[75];
		int secondHeadingWidth = textRenderer.stringWidth(secondHeading);
		int secondHeadingX = (240 - secondHeadingWidth) >> 1;
		textRenderer.drawString(graphics, secondHeading, secondHeadingX, y3, 0);
		y3 += 14;
		graphics.drawLine(secondHeadingX, y3 + 1, secondHeadingX + secondHeadingWidth, y3 + 1); // underline

		y3 += 17;
		int rankYOffset = 11;
		textRenderer.stringWidth(strings[76]);
		textRenderer.stringWidth(strings[77]);

		int rankY = y3 + rankYOffset - 14 - 1;
		textRenderer.drawString(graphics, strings[76], 120, rankY, 3);

		rankY += 17;
		textRenderer.drawString(graphics, strings[77], 120, rankY, 3);

		drawSoftKeys(graphics, 46, 41);
		textRenderer.setPalette(0);
	}

	/**
	 * Draws a 24×24 outer and a 22×22 inner box and centres text at x + 11, y + 11. It returns y +
	 * 25 when a label is drawn, else y unchanged.
	 */
	private static int drawKeyBox(Graphics graphics, String text, int x, int y, String label) {

		graphics.setColor(0x88, 0x88, 0x88); // outer border
		graphics.drawRect(x - 1, y - 1, 24, 24);

		graphics.setColor(0xCC, 0xCC, 0xCC); // inner border
		graphics.drawRect(x, y, 22, 22);

		textRenderer.drawString(graphics, text, x + 11, y + 11, 3);

		if (label != null) {
			y += 25;
			textRenderer.drawString(graphics, label, x + 11, y, 1);
		}

		return y;
	}

	/**
	 * Back goes to state 0x15 with phase 1.
	 */
	private static void handleControlsInput() {
		if (hasKeyMask(0x10000, false)) {
			setGameState(0x15);
			menuIndex = 0x01;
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

		if (gameState == 14) {
			startY += 0;
		}

		int currentY = startY;

		for (int i = 0; i < lines.length; i++) {
			if (leftAligned) {
				font.drawString(graphics, lines[i], 4, currentY, 20);
			} else {
				font.drawString(graphics, lines[i], 120, currentY, 17);
			}

			currentY += 14 + spacing;
		}
	}

	/**
	 * Draws one row per statsMenuIds entry, 35 px apart from y 125.
	 */
	private static void drawStatsMenu(Graphics graphics) {
		drawBackground(graphics);

		titleSheet.drawFrame(graphics, 7, 120, 0, 0, 0, 0);

		int h = buttonImage.getFrameHeight(buttonImage.getFrame(4, 0));
		int w = buttonImage.getFrameWidth(buttonImage.getFrame(4, 0));

		int startY = 125;

		for (int i = 0; i < statsMenuIds.length; i++) {

			if (menuIndex == i) {
				drawOptionPicker(graphics, startY, w, h);

				if (actionPending && !pointerDown) {
					buttonImage.drawFrame(graphics, 3, 0, 120, startY, 0, 0, 0);
				} else {
					buttonImage.drawFrame(graphics, 4, 0, 120, startY, 0, 0, 0);
				}

				if (selectionConfirmed) {
					cursor.setAnimation(42, 1);
					cursor.setPosition(120, startY);
					cursor.paint(graphics);
				}
			} else {
				buttonImage.drawFrame(graphics, 3, 0, 120, startY, 0, 0, 0);
			}

			setButtonState(i, menuIndex);

			// Draw label centered
			textRenderer.drawString(graphics, strings[statsMenuIds[i]], 120, startY + (h >> 1), 3);

			flushTextRow();

			startY += 35;
		}

		drawSoftKeys(graphics, 46, 41);
	}

	/**
	 * Touch covers only the first two rows. Keys move within all rows and clamp at both ends
	 * rather than wrapping.
	 */
	private static void handleStatsMenuInput() {
		if (!selectionConfirmed) {
			if (pointerDown) {
				if (isDragInside(20, 121, 200, 35) && menuIndex != 0) {
					menuIndex = 0;
					playEffect(23);
				} else if (isDragInside(20, 156, 200, 35) && menuIndex != 1) {
					menuIndex = 1;
					playEffect(23);
				}
			}

			else {
				if (isPointerInRect(20, 121, 200, 35)) {
					if (menuIndex != 0) {
						menuIndex = 0;
						playEffect(23);
					} else {
						pendingKeys = 0xC020; // select
					}

				} else if (isPointerInRect(20, 156, 200, 35)) {
					if (menuIndex != 1) {
						menuIndex = 1;
						playEffect(23);
					} else {
						pendingKeys = 0xC020; // select
					}
				}
			}

			if (isInsideRect(20, 121, 200, 35) && menuIndex == 0) {
				actionPending = true;
				return;
			} else if (isInsideRect(20, 156, 200, 35) && menuIndex == 1) {
				actionPending = true;
				return;
			}
		}

		if (hasKeyMask(0xC020, false) && !selectionConfirmed) {
			selectionConfirmed = true;
			playEffect(24);

		} else if (hasKeyMask(0x10000, false) && !selectionConfirmed) {
			// A pending nextState is used once for back, then reset to -1. Without one, back goes
			// to state 7.
			if (nextState == -1) {
				setGameState(7);
			} else {
				setGameState(nextState);
				nextState = -1;
			}
			playEffect(25);

		} else if (hasKeyMask(0x0404, false) && !selectionConfirmed) {

			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
			}
			playEffect(23);

		} else if (hasKeyMask(0x0900, false) && !selectionConfirmed) {

			menuIndex++;
			if (menuIndex > statsMenuIds.length - 1) {
				menuIndex = statsMenuIds.length - 1;
			}
			playEffect(23);
		}

		if (cursor.isFinished() && selectionConfirmed) {
			selectionConfirmed = false;
			cursor.reset();

			// Dispatch is by menu id, not row. Id 1 opens state 12 with showCareerStats set and
			// tickerX 240. Id 3 opens state 12 without them.
			if (statsMenuIds[menuIndex] == 1) {
				setGameState(12);
				showCareerStats = true;
				openedFromMenu = true;
				tickerX = 240;
			} else if (statsMenuIds[menuIndex] == 3) {
				setGameState(12);
				showCareerStats = false;
				openedFromMenu = true;
			}
		}
	}

    private void drawScores(Graphics graphics) {
        drawBackground(graphics);

        long totalWhole;
        int totalLow;
        int topScore1;
        int topScore2;

        // showCareerStats picks which of the two records, and its best values, is shown.
        if (showCareerStats) {
            totalWhole = careerMoney;

            totalLow = careerMoneyCents;
            topScore1 = careerBestBoxPrize;
            topScore2 = careerBestDeal;
        } else {
            totalWhole = quickGameMoney;

            totalLow = quickGameMoneyCents;
            topScore1 = quickBestBoxPrize;
            topScore2 = quickBestDeal;
        }

        textRenderer.setPalette(3);
        String titleText = strings[8];

        drawArrows(graphics, 64, 20, 156);
        updateBobbing(5);
        drawCenteredText(graphics, titleText, 12);

        String currentLabel = new StringBuffer()
                .append(strings[31])
                .append(" ")
                .append(strings[30])
                .append(" ")
                .append(strings[38])
                .toString();

        textRenderer.setPalette(1);
        textRenderer.drawString(graphics, currentLabel, 120, 112, 3);

        String currentStr;
        textRenderer.setPalette(3);
        // When both values are zero, digit grouping is skipped.
        if (totalWhole == 0L && totalLow == 0) {
            currentStr = "0}";
        } else {
            String currentRaw = new StringBuffer()
                    .append("")
                    .append(totalWhole)
                    .toString();

            String currentCore = groupDigitsPlain(currentRaw);

            currentStr = new StringBuffer()
                    .append(currentCore)
                    .append("}")
                    .toString();
        }
        textRenderer.drawString(graphics, currentStr, 120, 141, 3);

        String bestLabel1 = new StringBuffer()
                .append(strings[31])
                .append(" ")
                .append(strings[32])
                .append(" ")
                .append(strings[35])
                .toString();
        textRenderer.setPalette(1);
        textRenderer.drawString(graphics, bestLabel1, 120, 179, 3);

        String bestStr1;
        textRenderer.setPalette(3);
        // Scores are shown divided by 100. Java division truncates toward zero, so any value from
        // -99 to 99 shows as 0 and is not grouped.
        if (topScore1 < 100) {
            String bestRaw1 = new StringBuffer()
                    .append("")
                    .append(topScore1 / 100)
                    .append("}")
                    .toString();

            bestStr1 = bestRaw1;
        } else {
            String bestRawCore1 = new StringBuffer()
                    .append("")
                    .append(topScore1 / 100)
                    .toString();

            String bestCore1 = groupDigitsPlain(bestRawCore1);

            bestStr1 = new StringBuffer()
                    .append(bestCore1)
                    .append("}")
                    .toString();
        }
        textRenderer.drawString(graphics, bestStr1, 120, 208, 3);

        String bestLabel2 = new StringBuffer()
                .append(strings[31])
                .append(" ")
                .append(strings[32])
                .append(" ")
                .append(strings[34])
                .toString();
        textRenderer.setPalette(1);
        textRenderer.drawString(graphics, bestLabel2, 120, 246, 3);

        String bestStr2;
        textRenderer.setPalette(3);
        if (topScore2 < 100) {
            String bestRaw2 = new StringBuffer()
                    .append("")
                    .append(topScore2 / 100)
                    .append("}")
                    .toString();

            bestStr2 = bestRaw2;
        } else {
            String bestRawCore2 = new StringBuffer()
                    .append("")
                    .append(topScore2 / 100)
                    .toString();

            String bestCore2 = groupDigitsPlain(bestRawCore2);

            bestStr2 = new StringBuffer()
                    .append(bestCore2)
                    .append("}")
                    .toString();
        }
        textRenderer.drawString(graphics, bestStr2, 120, 275, 3);


        // Outside the new-record flow a bottom bar shows strings[140]; inside it, the soft keys are
        // drawn instead.
        if (!openedFromMenu) {
            setFillColor(-1308622848);
            drawPanel(graphics, 0, 346, 240, 26);
            textRenderer.drawString(graphics, strings[140], 120, 359, 3);
        }

        textRenderer.setPalette(0);
        if (openedFromMenu) {
            drawSoftKeys(graphics, 46, 41);
        }

    }

    private void handleStatsPageInput() {
        if (statsPage == 0) {
            if (isPointerInRect(40, 0, 40, 40)) {
                // Pointer hotspots sit at x 40 and 160 when statsPage is 0, and at x 0 and 200
                // otherwise. The masks combine bits: 4112 is 4096|16, 8256 is 8192|64 and 16416 is
                // 16384|32.
                pendingKeys = 4112;
            } else if (isPointerInRect(160, 0, 40, 40)) {
                pendingKeys = 8256;
            } else if (wasScreenTapped()) {
                pendingKeys = 16416;
            }
        } else if (isPointerInRect(0, 0, 40, 40)) {
            pendingKeys = 4112;
        } else if (isPointerInRect(200, 0, 40, 40)) {
            pendingKeys = 8256;
        } else if (wasScreenTapped()) {
            pendingKeys = 16416;
        }

        if (statsPage == 0) {
            // Hitting a hotspot queues its action and skips the key checks below for this call.
            if (isInsideRect(40, 0, 40, 40)) {
                pendingAction = 37;
                actionPending = true;
                return;
            }

            if (isInsideRect(160, 0, 40, 40)) {
                pendingAction = 38;
                actionPending = true;
                return;
            }
        } else {
            if (isInsideRect(0, 0, 40, 40)) {
                pendingAction = 37;
                actionPending = true;
                return;
            }

            if (isInsideRect(200, 0, 40, 40)) {
                pendingAction = 38;
                actionPending = true;
                return;
            }
        }

        if (openedFromMenu) {
            if (hasKeyMask(65536, false)) {
                setGameState(11);
                playEffect(25);
                statsPage = 0;
                return;
            }

            if (hasKeyMask(4112, false) || hasKeyMask(8256, false)) {
                if (statsPage == 0) {
                    statsPage = 1;
                } else {
                    statsPage = 0;
                }

                // In the new-record view each toggle also restarts tickerX.
                tickerX = 240;
                return;
            }
        } else {
            if (hasKeyMask(4112, false) || hasKeyMask(8256, false)) {
                if (statsPage == 0) {
                    statsPage = 1;
                } else {
                    statsPage = 0;
                }
                return;
            }

            if (hasKeyMask(16416, false)) {
                frameCounter = 0;
                subState = 0;
                // levelScores is read only while careerMode is set, and then lastPlayedLevel must be at
                // least 1.
                if (careerMode && levelScores[lastPlayedLevel - 1] == 0) {
                    openConfirmDialog(12, 230);
                } else {
                    setGameState(18);
                }

                statsPage = 0;
                playEffect(24);
            }
        }
    }

    private void drawHistogram(Graphics graphics) {
        textRenderer.setPalette(3);

        int[] scores;
        // In the new-record flow showCareerStats picks the board; otherwise careerMode does.
        if (openedFromMenu) {
            if (showCareerStats) {
                scores = careerScoreHistory;
            } else {
                scores = quickScoreHistory;
            }
        } else if (careerMode) {
            scores = careerScoreHistory;
        } else {
            scores = quickScoreHistory;
        }

        drawBackground(graphics);

        graphics.setColor(15589055);
        graphics.drawRect(58, 91, 169, 186);
        graphics.setColor(9402185);
        graphics.drawRect(59, 92, 167, 184);

        // Count the trailing non-empty entries to find the first bar shown
        int firstBar = 20;
        // Scans back from slot 19 and stops at the first zero, so only the unbroken run of
        // non-zero scores at the end is drawn; a zero earlier hides every entry before it. The
        // array must hold at least 20 entries.
        for (int i3 = 19; i3 >= 0 && scores[i3] != 0; i3--) {
            firstBar--;
        }

        int barColumn = 0;
        for (int i2 = firstBar; i2 < 20; i2++) {
            if (scores[i2] != 0) {
                if (i2 != 19) {
                    graphics.setColor(13400576);
                } else {
                    graphics.setColor(13374464);
                }
                // Each slot owns an 8 px column starting at x 65, and the bar fills offsets 1 to
                // 3. Height is score / 2857, so 100000 gives 35 px, matching the 35 px spacing of
                // the axis labels.
                graphics.drawLine(65 + (barColumn * 8 + 1), 275 - scores[i2] / 2857, 65 + (barColumn * 8 + 1), 275);
                graphics.drawLine(65 + (barColumn * 8 + 2), 275 - scores[i2] / 2857, 65 + (barColumn * 8 + 2), 275);
                if (i2 != 19) {
                    graphics.setColor(16759895);
                } else {
                    graphics.setColor(16738135);
                }
                graphics.drawLine(65 + (barColumn * 8 + 3), 275 - scores[i2] / 2857, 65 + (barColumn * 8 + 3), 275);
            }
            barColumn++;
        }
        // The marker bobs by half of bobOffset.
        if (scores[19] != 0) {
            drawMarker(graphics, 275 - scores[19] / 2857 + bobOffset / 2, firstBar);
        }

        // Axis labels run from 0k to 500k, every 35 px up from y 275. The seventh step draws a
        // blank.
        for (int i2 = 0; i2 <= 6; i2++) {
            if (i2 != 6) {
                textRenderer.drawString(graphics, new StringBuffer().append(100 * i2).append("k").toString(), 55, 275 - i2 * 35 - 7, 20 | 4);
            } else {
                textRenderer.drawString(graphics, " ", 55, 72, 20 | 4);
            }
        }

        String labelText = strings[142];

        drawArrows(graphics, 21, 12, 199);
        updateBobbing(5);
        textRenderer.drawString(graphics, labelText, 120, 2, 1);

        labelText = strings[141];
        textRenderer.drawString(graphics, labelText, 120, 2 + textRenderer.getFontHeight() + 3, 1);
        labelText = new StringBuffer().append("20 ").append(strings[143]).append(" ").append(strings[144]).toString();
        textRenderer.drawString(graphics, labelText, 142, 281, 1);

        if (!openedFromMenu) {
            setFillColor(-1308622848);
            drawPanel(graphics, 0, 346, 240, 26);
            labelText = strings[140];
            textRenderer.drawString(graphics, labelText, 120, 359, 3);
        }


        textRenderer.setPalette(0);
        if (openedFromMenu) {
            drawSoftKeys(graphics, 46, 41);
        }
    }

    // Small arrow above the newest bar of the histogram
    private static void drawMarker(Graphics g, int markerY, int firstIndex) {
        // 19 - firstIndex is the column of slot 19 counted from the first drawn bar, so the arrow
        // sits over the newest bar and spans its offsets 0 to 4.
        int markerColumn = 19 - firstIndex;
        // The three rows narrow from 5 px to 1 px, forming a downward arrow whose top is 6 px
        // above markerY.
        int top = markerY - 6;

        int x0 = 65 + markerColumn * 8;

        g.drawLine(x0, top, x0 + 4, top);
        g.drawLine(x0 + 1, top + 1, x0 + 3, top + 1);
        g.drawLine(x0 + 2, top + 2, x0 + 2, top + 2);
    }

    private void handleNameEntry() {
        if (hasKeyMask(65536, false)) {
            playerName = nameText;
            // Requires nameText to be set. Stored names are capped at 8 characters, the same limit
            // typing keeps.
            if (playerName.length() > 8) {
                playerName = playerName.substring(0, 8);
            }

            tapLetterIndex = 0;
            tapLetterCount = 0;
            currentChar = ' ';
            nameCharCount = 0;
            pendingTapKey = -1;
            nameFull = false;
            hasSave = false;

            setGameState(7);

            playEffect(25);
        } else if (hasKeyMask(1024, false)) {
            menuIndex--;
            if (menuIndex < 0) {
                // Moving up from the top wraps to the confirm row (3) only when the name has at
                // least 3 characters; otherwise it wraps to row 2.
                if (playerName.length() > 2) {
                    menuIndex = 3;
                } else {
                    menuIndex = 2;
                }
            }

            playEffect(23);
        } else if (hasKeyMask(2048, false)) {
            menuIndex++;

            // Moving down skips the confirm row while the name is shorter than 3 characters, then
            // wraps to 0.
            if (menuIndex >= 4 || menuIndex == 3 && playerName.length() < 3) {
                menuIndex = 0;
            }
            playEffect(23);
        }

        // Dragging over the key grid only updates the highlight. The key is typed on release,
        // below.
        if (menuIndex == 0 && isInsideRect(4, keyboardTop * 1, 230, 77)) {
            // The grid is 9 keys wide. With the pointer two cell heights below keyboardTop and three
            // key widths in, hoverIndex is 2*9+3 = 21.
            hoverIndex = 9 * ((dragY - keyboardTop * 1) / keyHeight) + dragX / keyWidth;
            return;
        }

        if (!pointerDown) {
            if (menuIndex == 0 && isPointerInRect(4, keyboardTop * 1, 230, 77)) {
                hoverIndex = 9 * ((pointerY - keyboardTop * 1) / keyHeight) + pointerX / keyWidth;

                char nextChar = NAME_CHARS[hoverIndex];

                // The '-' key deletes instead of typing, and it also unlocks input that a full
                // name had locked.
                if (nextChar != '-') {
                    if (playerName.length() < 8) {
                        playerName = new StringBuffer().append(playerName).append(nextChar).toString();
                    }
                } else if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                    nameFull = false;
                }
            } else if (pointerX > nameRowX && pointerX < cellW * 1 + nameRowX) {
                for (int i = 0; i < 4; i++) {
                    // Row i starts at y 10 + i*(10 + cellH); with cellH of 30, rows 0 to 2 start
                    // at 10, 50 and 90. Row 2 uses the icon height, and row 3 is the full-width
                    // bar at y 280.
                    int w = (cellW + 20) * 1;
                    int h = cellH * 1;
                    int x = nameRowX;
                    int y = 10 + i * (10 + h);

                    if (i == 2) {
                        h = iconH * 1;
                    }

                    if (i == 3) {
                        x = 0;
                        w = 240;
                        h = buttonSheet.getFrameHeight(buttonSheet.getFrame(2, 0)) * 1;
                        y = 280;
                    }

                    if (isPointerInRect(x, y, w, h)) {
                        if (playerName.length() >= 3) {
                            // This is false only when both i and menuIndex are 3. The first tap on
                            // the confirm row focuses it, and a second tap queues 49184
                            // (32768|16384|32), the mask case 3 checks.
                            if (menuIndex != i || menuIndex != 3) {
                                menuIndex = i;
                                break;
                            }
                            pendingKeys = 49184;
                        } else if (i < 3) {
                            menuIndex = i;
                            break;
                        }
                    }
                }
            } else if ((menuIndex == 1 || menuIndex == 2) && pointerY > 10 + 1 * (10 + cellH * 1)) {
                if (pointerY < 10 + 1 * (10 + cellH * 1) + cellH * 1 && menuIndex == 1) {
                    if (pointerX < nameRowX) {
                        pendingKeys = 4096;
                    }

                    if (pointerX > cellW * 1 + nameRowX) {
                        pendingKeys = 8192;
                    }
                } else if (pointerY > 10 + 1 * (10 + cellH * 1) + cellH * 1 && pointerY < 10 + 3 * (10 + cellH * 1) && menuIndex == 2) {
                    if (pointerX < nameRowX) {
                        pendingKeys = 4096;
                    }

                    if (pointerX > cellW * 1 + nameRowX) {
                        pendingKeys = 8192;
                    }
                }

            }
        }

        // The same sides checked at the press start queue actions 37 and 38, and the key handling
        // is skipped for this call.
        if ((menuIndex == 1 || menuIndex == 2) && pointerStartY > 10 + 1 * (10 + cellH * 1)) {
            if (pointerStartY < 10 + 1 * (10 + cellH * 1) + cellH * 1 && menuIndex == 1) {
                if (pointerStartX < nameRowX) {
                    pendingAction = 37;
                    actionPending = true;
                    return;
                }

                if (pointerStartX > cellW * 1 + nameRowX) {
                    pendingAction = 38;
                    actionPending = true;
                    return;
                }
            } else if (pointerStartY > 10 + 1 * (10 + cellH * 1) + cellH * 1 && pointerStartY < 10 + 3 * (10 + cellH * 1) && menuIndex == 2) {
                if (pointerStartX < nameRowX) {
                    pendingAction = 37;
                    actionPending = true;
                    return;
                }

                if (pointerStartX > cellW * 1 + nameRowX) {
                    pendingAction = 38;
                    actionPending = true;
                    return;
                }
            }
        }

        // Runs before the switch so a pending letter is committed as soon as focus leaves the name
        // row.
        commitPendingChar();
        switch (menuIndex) {
            case 0:
                handleNameInput();
                return;
            case 1:
                if (!hasKeyMask(4112, false) && !hasKeyMask(8256, false)) {
                    break;
                }
                playerCharacterType = playerCharacterType == 0 ? 1 : 0;
                return;
            case 2:
                if (hasKeyMask(4112, false)) {
                    chosenOptionIndex--;
                    if (chosenOptionIndex < 0) {
                        // Cycles through optionIds in both directions, so chosenOptionIndex always stays
                        // a valid index into it.
                        chosenOptionIndex = optionIds.length - 1;
                        return;
                    }
                } else if (hasKeyMask(8256, false)) {
                    chosenOptionIndex++;
                    if (chosenOptionIndex >= optionIds.length) {
                        chosenOptionIndex = 0;
                        return;
                    }
                }
                break;
            case 3:
                if (hasKeyMask(49184, false)) {
                    // Appends a letter that is still pending from multi-tap before saving.
                    if (pendingTapKey != -1) {
                        tapLetterIndex = 0;
                        tapLetterCount = 0;
                        playerName = new StringBuffer().append(playerName).append(currentChar).toString();
                    }

                    if (nameText != null) {
                        // A stored name longer than 8 characters is kept while its first 8 match
                        // playerName. It is replaced only when the visible part was edited.
                        if (nameText.length() <= 8) {
                            nameText = playerName;
                        } else {
                            if (!nameText.substring(0, 8).equals(playerName)) {
                                nameText = playerName;
                            }
                        }
                    } else {
                        nameText = playerName;
                    }

                    hasSave = true;
                    currentChar = ' ';

                    persistRecords(true);

                    // Inside a game, sound is paused and the menu reset before switching to state
                    // 31.
                    if (careerMode) {
                        pauseSound();
                        resetAvatarMenu();
                        setGameState(31);
                    } else {
                        setGameState(16);
                    }

                    playEffect(24);
                }
                break;
            default:
                break;
        }
    }

    // Appends the pending multi-tap character once it times out or focus leaves the name field
    private static void commitPendingChar() {
        // Commits only while a letter is pending (pendingTapKey above -1) and either a second has
        // passed since the last press or focus left the name row. Nothing is appended once the
        // name has 8 characters.
        if (pendingTapKey > -1 && (System.currentTimeMillis() - lastKeyTime > 1000L || menuIndex != 0) && playerName.length() != 8) {
            tapLetterIndex = 0;
            tapLetterCount = 0;
            playerName = new StringBuffer().append(playerName).append(currentChar).toString();

            currentChar = ' ';
            nameCharCount++;
            pendingTapKey = -1;
            // nameCharCount counts committed characters, so the eighth one locks further typing.
            if (nameCharCount > 7) {
                nameFull = true;
            }

            lastKeyTime = -1L;
        }
    }

    /**
     * On the name row, 32768 deletes and the digit bits type letters.
     */
    private static void handleNameInput() {
        if (hasKeyMask(32768, false)) {
            if (playerName.length() > 0) {
                nameFull = false;
                // While a multi-tap letter is pending, delete only discards it. A committed
                // character is removed only when nothing is pending.
                if (pendingTapKey == -1) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                    nameCharCount--;

                    // Dropping to two characters makes the name too short again, so the scrolling
                    // hint restarts from the right edge.
                    if (nameCharCount == 2) {
                        nameHintX = 240;
                    }
                }

                pendingTapKey = -1;
                currentChar = ' ';
                tapLetterIndex = 0;
                return;
            }
        } else {
            typeDigit(readPressedDigit());
        }
    }

    private static int readPressedDigit() {
        // Bits 1 to 512 map to digits 0 to 9, and the lowest digit set wins.
        if (hasKeyMask(1, false)) {
            return 0;
        }

        if (hasKeyMask(2, false)) {
            return 1;
        }

        if (hasKeyMask(4, false)) {
            return 2;
        }

        if (hasKeyMask(8, false)) {
            return 3;
        }

        if (hasKeyMask(16, false)) {
            return 4;
        }

        if (hasKeyMask(32, false)) {
            return 5;
        }

        if (hasKeyMask(64, false)) {
            return 6;
        }

        if (hasKeyMask(128, false)) {
            return 7;
        }

        if (hasKeyMask(256, false)) {
            return 8;
        }

        if (hasKeyMask(512, false)) {
            return 9;
        }

        return -1;
    }

    // Multi-tap entry: repeated presses of one digit cycle through its letters
    private static void typeDigit(int digitKey) {
        if (!nameFull && digitKey >= 0) {
            // Pressing a different digit while one is pending commits the pending letter first, so
            // only repeated presses of one key cycle.
            if (pendingTapKey != digitKey && pendingTapKey > -1 && digitKey >= 0 && digitKey <= 9) {
                tapLetterCount = 0;
                playerName = new StringBuffer().append(playerName).append(currentChar).toString();
                nameCharCount++;
                tapLetterIndex = 0;
                lastKeyTime = -1L;
            }

            // When the name is full the pending state is dropped and typing locks until a delete
            // clears nameFull.
            if (playerName.length() >= 8) {
                pendingTapKey = -1;
                nameFull = true;
                return;
            }

            if (digitKey >= 0 && digitKey <= 9) {
                pendingTapKey = digitKey;
                lastKeyTime = System.currentTimeMillis();
                // A tapLetterCount of 0 marks a new cycle; it then takes the number of letters on
                // that key.
                if (tapLetterCount == 0) {
                    tapLetterCount = letterTable[digitKey].length;
                    frameCounter = 0;
                }

                // If tapLetterIndex is past the end of this key's letters, the first letter is used
                // instead.
                try {
                    currentChar = letterTable[digitKey][tapLetterIndex];
                } catch (Exception e1) {
                    e1.toString();
                    currentChar = letterTable[digitKey][0];
                }

                // The index wraps to 0 after the last letter. With three letters, presses give
                // indices 0, 1, 2, 0.
                tapLetterIndex++;
                if (tapLetterIndex >= tapLetterCount) {
                    tapLetterIndex = 0;
                }
            }
            return;
        }

    }

    private static void drawNameMenu(Graphics graphics) {
        drawBackground(graphics);

        // A cellW of -1 means the sizes are not measured yet. They are read once from frames 13
        // and 2 and kept in the statics.
        if (cellW == -1) {
            cellW = buttonImage.getFrameWidth(buttonImage.getFrame(13, 0));
            cellH = buttonImage.getFrameHeight(buttonImage.getFrame(13, 0));
            iconFrameW = buttonImage.getFrameWidth(buttonImage.getFrame(2, 0));
            iconH = buttonImage.getFrameHeight(buttonImage.getFrame(2, 0));
        }

        int cellW = GameCanvas.cellW;
        int cellH = GameCanvas.cellH;
        int iconW = GameCanvas.iconFrameW;
        int iconH = GameCanvas.iconH;
        // Centers the cell in the 240 px width, plus 4: a cellW of 200 gives 24.
        int labelX = (240 - cellW >> 1) + 4;

        if (keyboardSheet != null) {
            keyboardSheet.cellMode = true;
            graphics.setColor(0);
            graphics.fillRect(0, keyboardTop, 240, 77);
            for (int i = 0; i < keyboardKeyCount; i++) {
                if (hoverIndex == i) {
                    keyboardSheet.setPalette(1);
                } else {
                    keyboardSheet.setPalette(0);
                }

                keyboardSheet.drawCell(graphics, i, keyboardLeft, keyboardTop, 0);
            }
            keyboardSheet.cellMode = false;
            // Reset every frame, so the grid highlight shows only while handleNameEntry sets it
            // again.
            hoverIndex = -1;
        }

        int rowTop;

        for (int i = 0; i < 4; i++) {
            rowTop = 10 + i * (10 + cellH);

            // Code 47 is the confirm bar. It is drawn with style 1 while the name is under 3
            // characters, the same length below which it cannot take focus.
            if (menuItemCodes[i] == 47) {
                if (playerName.length() > 2) {
                    buttonSheet.setPalette(0);
                } else {
                    buttonSheet.setPalette(1);
                }

                buttonSheet.drawFrame(graphics, 2, 0, 0, 280, 0, 0, 0);

                buttonSheet.setPalette(0);

                if (i == menuIndex) {
                    graphics.setColor(16777215);
                    graphics.drawLine(0, 277, 240, 277);
                    graphics.drawLine(0, 326, 240, 326);
                }
            } else if (menuItemCodes[i] == 56) {
                if (i == menuIndex) {
                    drawArrowHighlight(graphics, rowTop, iconH);
                }

                buttonImage.drawFrame(graphics, 43, 0, 120, rowTop, 0, 0, 0);
                textRenderer.drawString(graphics, strings[menuItemCodes[i]], labelX, rowTop + 13, 2);
                drawMenuItem(graphics, i, rowTop, iconW, iconH);
            } else {
                if (i == menuIndex) {
                    if (menuItemCodes[i] == 54) {
                        drawPlainHighlight(graphics, rowTop, cellH);
                    } else {
                        drawArrowHighlight(graphics, rowTop, cellH);
                    }
                }

                buttonImage.drawFrame(graphics, 13, 0, 120, rowTop, 0, 0, 0);
                textRenderer.drawString(graphics, strings[menuItemCodes[i]], labelX, rowTop + (cellH >> 1), 2);
                drawMenuItem(graphics, i, rowTop, cellW, cellH);
            }
        }

        textRenderer.setPalette(3);
        if (menuIndex == 3 && playerName.length() > 2 || menuIndex != 0 || playerName.length() > 0) {}

        drawSoftKeys(graphics, 46, 41);
        textRenderer.setPalette(0);
    }

    private static void drawMenuItem(Graphics graphics, int index, int top, int width, int height) {
        // Value column: a width of 200 gives x 150.
        int x = 120 + (width >> 2) - 20;
        int y = top + (height >> 1);
        String message = null;
        switch (index) {
            case 0:
                if (playerName.length() > 0) {
                    textRenderer.drawString(graphics, playerName, x, y, 1 | 2);
                }

                if (!nameFull && index == menuIndex && playerName.length() < 8) {
                    graphics.setColor(0);

                    // The name is centered on x, so the caret starts half the name width to the
                    // right, at its end.
                    int nameTextWidth = textRenderer.stringWidth(playerName);

                    textRenderer.drawString(graphics, " ", x + (nameTextWidth >> 1), y, 2);
                    graphics.drawLine(x + (nameTextWidth >> 1), y + (textRenderer.getModuleHeight(0) >> 1) + 2,
                            x + (nameTextWidth >> 1) + textRenderer.stringWidth(new StringBuffer().append("").append(currentChar).toString()),
                            y + (textRenderer.getModuleHeight(0) >> 1) + 2);
                }

                textRenderer.setPalette(3);
                if (playerName.length() < 3) {
                    textRenderer.drawString(graphics, strings[529], nameHintX, 280 - textRenderer.getFontHeight() + 0, 2);
                }
                textRenderer.setPalette(0);

                // The hint scrolls 2 px per frame and restarts at 240 once fully past the left
                // edge; a 100 px hint wraps below -100.
                nameHintX -= 2;
                if (nameHintX < -textRenderer.stringWidth(strings[529])) {
                    nameHintX = 240;
                    return;
                }
                break;
            case 1:
                message = playerCharacterType == 0 ? strings[58] : strings[57];
                textRenderer.stringWidth(message);
                textRenderer.drawString(graphics, message, x, y, 1 | 2);
                break;
            case 2:
                message = strings[optionIds[chosenOptionIndex]];

                textRenderer.stringWidth(message);
                textRenderer.drawString(graphics, message, 120, top + 30, 1 | 2);

                if (index == menuIndex) {
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void loadImages() {
        // Each group loads only once; the null checks keep repeated calls from reloading.
        if (cardSprite == null) {
            beginAssetGroup("/EP");
            cardSprite = loadSpriteSheet(0, 0);
            cardSprite.buildImages(0, 0, -1, -1);
            cardSprite.finishImages();
            cardAnimation = new Sprite(cardSprite);
            closePack();
        }

        if (shopSprites == null) {
            // Three sheets, indexes 0 to 2 of the "/BN" group.
            shopSprites = new SpriteSheet[3];

            beginAssetGroup("/BN");
            for (int i = 0; i < 3; i++) {
                shopSprites[i] = loadSpriteSheet(0 + i, 0);
            }
            closePack();
        }
    }

    /**
     * Loads assets in steps across frames. Each call draws the loading screen and runs one stage
     * chosen by loadStep, so each stage gets a frame drawn before it. Value 1 is an idle frame
     * after the gc.
     */
    private void drawLoadingScreen(Graphics gIn) {
        drawBackground(gIn);
        // The font's palette is shared state, so it is saved and restored around the centred
        // text.
        int savedPalette = textRenderer.palette;
        textRenderer.setPalette(3);
        textRenderer.drawString(gIn, strings[60], 120, 157, 3);
        textRenderer.setPalette(savedPalette);
        drawSoftKeys(gIn, 46, 46);
        if (loadingSheet != null && loadingSprite != null) {
            loadingSprite.setAnimation(0, 0);
            loadingSprite.setPosition(120, 200);
            loadingSprite.paint(gIn);
        }

        switch (loadStep++) {
            case 0:
                stopPlayer();
                releaseScreenAssets();
                System.gc();
                return;
            case 2:
                loadImages();
                menuBackground = null;
                return;
            case 3:
                beginAssetGroup("/MMG");
                menuBackground = loadSpriteSheet(0, 0);
                menuBackground.buildImages(1, 0, -1, -1);
                menuBackground.finishImages();
                menuBackground.setPalette(1);
                closePack();
                // Counts the filled level scores. With all 20 filled, the summary (careerScreen 8) opens;
                // otherwise the board opens on the first empty slot.
                if (careerMode) {
                    int count = 0;
                    for (int i = 0; i < 20; ++i) {
                        if (levelScores[i] != 0) {
                            ++count;
                        }
                    }
                    if (count == 20) {
                        filledCount = count;
                        careerScreen = 8;
                        summaryPage = 0;
                    } else {
                        careerScreen = 1;
                        selectFirstEmpty();
                    }
                    setGameState(8);
                    countCompletedRows();
                    System.out.println("thi is in update cluster 444444444");
                } else if (challengeMode && !ladderOpen && (highestUnlockedStage != 11 || stageIndex != 11)) {
                    setGameState(32);
                } else {
                    setGameState(7);
                }
                ladderOpen = false;
                firstRun = true;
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

        buffer[offset++] = (byte) (value & 255L);
        buffer[offset++] = (byte) (value >>> 8 & 255L);
        buffer[offset++] = (byte) (value >>> 16 & 255L);
        buffer[offset++] = (byte) (value >>> 24 & 255L);
        buffer[offset++] = (byte) (value >>> 32 & 255L);
        buffer[offset++] = (byte) (value >>> 40 & 255L);
        buffer[offset++] = (byte) (value >>> 48 & 255L);
        buffer[offset++] = (byte) (value >>> 56 & 255L);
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
            reinitSaved = 1;
        }
        if (reinitSaved == 1) {
            try {
                RecordStore store = RecordStore.openRecordStore("ENABLE_REINITIALOPTION", true);
                recordBytes = store.getRecord(1);
                storedReinitValue = Integer.parseInt(new String(recordBytes));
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
                // Layout: 4 flag bytes, 20 level-score ints (80), a long, 5 ints, a long, 5 ints, a
                // long (148 so far), one byte per item count, 1 character-type byte, 5 appearance
                // bytes, 20 + 20 + 60 ints (400), an int, a short length and the name. That is 560
                // bytes plus itemCounts.length plus the name, and SAVE_RECORD_SIZE must hold all of
                // it or the writes overflow the array.
                byte[] recordData = new byte[SAVE_RECORD_SIZE];
                int recordOffset = 0;
                recordData[recordOffset++] = hasSave ? (byte) 1 : (byte) 0;
                recordData[recordOffset++] = moreGamesVisited ? (byte) 1 : (byte) 0;
                recordData[recordOffset++] = boardOpen ? (byte) 1 : (byte) 0;
                recordData[recordOffset++] = challengeCompleted ? (byte) 1 : (byte) 0;
                for (int i = 0; i < 20; ++i) {
                    recordOffset = writeInt(recordData, recordOffset, levelScores[i]);
                }
                recordOffset = writeLong(recordData, recordOffset, careerMoney);
                recordOffset = writeInt(recordData, recordOffset, careerMoneyCents);
                recordOffset = writeInt(recordData, recordOffset, careerBestBoxPrize);
                recordOffset = writeInt(recordData, recordOffset, careerLowestBoxPrize);
                recordOffset = writeInt(recordData, recordOffset, careerBestDeal);
                recordOffset = writeInt(recordData, recordOffset, careerLowestDeal);
                recordOffset = writeLong(recordData, recordOffset, quickGameMoney);
                recordOffset = writeInt(recordData, recordOffset, quickGameMoneyCents);
                recordOffset = writeInt(recordData, recordOffset, quickBestBoxPrize);
                recordOffset = writeInt(recordData, recordOffset, quickLowestBoxPrize);
                recordOffset = writeInt(recordData, recordOffset, quickBestDeal);
                recordOffset = writeInt(recordData, recordOffset, quickLowestDeal);
                recordOffset = writeLong(recordData, recordOffset, totalSpent);
                for (int i = 0; i < itemCounts.length; ++i) recordData[recordOffset++] = itemCounts[i];
                // Only the low 8 bits of playerCharacterType are kept; the read below sign-extends, so
                // values over 127 load back negative.
                recordData[recordOffset++] = (byte) playerCharacterType;
                for (int i = 0; i < 5; ++i) recordData[recordOffset++] = appearanceBytes[i];
                for (int i = 0; i < 20; ++i) {
                    recordOffset = writeInt(recordData, recordOffset, careerScoreHistory[i]);
                }
                for (int i = 0; i < 20; ++i) {
                    recordOffset = writeInt(recordData, recordOffset, quickScoreHistory[i]);
                }
                for (int i = 0; i < 60; ++i) {
                    recordOffset = writeInt(recordData, recordOffset, scoreTable[i]);
                }
                recordOffset = writeInt(recordData, recordOffset, highestUnlockedStage);
                // The stored length is nameText.length(), the character count, while writeString
                // copies one byte per character. readString reads back exactly that many bytes.
                recordOffset = writeShort(recordData, recordOffset, nameLength);
                recordOffset = writeString(recordData, recordOffset, nameText);
                if (re.hasNextElement()) {
                    recordStore.setRecord(re.nextRecordId(), recordData, 0, recordData.length);
                } else {
                    recordStore.addRecord(recordData, 0, recordData.length);
                }
            } else if (re.hasNextElement()) {
                int recordOffset = 0;
                byte[] recordData = recordStore.getRecord(re.nextRecordId());
                hasSave = recordData[recordOffset++] != 0;
                moreGamesVisited = recordData[recordOffset++] != 0;
                boardOpen = recordData[recordOffset++] != 0;
                challengeCompleted = recordData[recordOffset++] != 0;
                for (int i = 0; i < 20; ++i) {
                    levelScores[i] = readInt(recordData, recordOffset);
                    recordOffset += 4;
                }
                careerMoney = readLong(recordData, recordOffset);
                recordOffset += 8;
                careerMoneyCents = readInt(recordData, recordOffset);
                recordOffset += 4;
                careerBestBoxPrize = readInt(recordData, recordOffset);
                recordOffset += 4;
                careerLowestBoxPrize = readInt(recordData, recordOffset);
                recordOffset += 4;
                careerBestDeal = readInt(recordData, recordOffset);
                recordOffset += 4;
                careerLowestDeal = readInt(recordData, recordOffset);
                recordOffset += 4;
                quickGameMoney = readLong(recordData, recordOffset);
                recordOffset += 8;
                quickGameMoneyCents = readInt(recordData, recordOffset);
                recordOffset += 4;
                quickBestBoxPrize = readInt(recordData, recordOffset);
                recordOffset += 4;
                quickLowestBoxPrize = readInt(recordData, recordOffset);
                recordOffset += 4;
                quickBestDeal = readInt(recordData, recordOffset);
                recordOffset += 4;
                quickLowestDeal = readInt(recordData, recordOffset);
                recordOffset += 4;
                totalSpent = readLong(recordData, recordOffset);
                recordOffset += 8;
                for (int i = 0; i < itemCounts.length; ++i) itemCounts[i] = recordData[recordOffset++];
                // Signed byte read, matching the single byte written above.
                playerCharacterType = recordData[recordOffset++];
                for (int i = 0; i < 5; ++i) appearanceBytes[i] = recordData[recordOffset++];
                for (int i = 0; i < 20; ++i) {
                    careerScoreHistory[i] = readInt(recordData, recordOffset);
                    recordOffset += 4;
                }
                for (int i = 0; i < 20; ++i) {
                    quickScoreHistory[i] = readInt(recordData, recordOffset);
                    recordOffset += 4;
                }
                for (int i = 0; i < 60; ++i) {
                    scoreTable[i] = readInt(recordData, recordOffset);
                    recordOffset += 4;
                }
                highestUnlockedStage = readInt(recordData, recordOffset);
                recordOffset += 4;
                // Unsigned 16-bit length, 0..65535.
                nameLength = readShort(recordData, recordOffset);
                recordOffset += 2;
                nameText = readString(recordData, recordOffset, nameLength);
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
            closePack();
        }

        try {
            gIn.drawImage(Image.createImage("/Logo.png"), 0, 0, 0);
        } catch (Exception ex) {
        }
    }

    private static void drawSplash(Graphics gIn) {

        fillWhite(gIn);
        licensorLogo.drawFrame(gIn, 0, 120, 200, 0, 0, 0);
    }

    private void drawFirstNotice(Graphics g) {
        fillWhite(g);
        textRenderer.setPalette(0);
        // The wrapped lines are cached in messages, so whatever leaves this screen must null
        // messages or the next screen shows these lines.
        if (textLines == null) textLines = textRenderer.wrapTextLines(strings[62], 240);
        drawCenteredLines(g, textLines, 14, 3, textRenderer, false);
    }

    private void drawSecondNotice(Graphics g) {
        fillWhite(g);
        textRenderer.setPalette(0);
        if (textLines == null) textLines = textRenderer.wrapTextLines(strings[61], 240);
        drawCenteredLines(g, textLines, 14, 3, textRenderer, false);
    }

    private void drawTitleScreen(Graphics g) {
        drawSoftKeys(g, 46, 46);
        if (splashSheet != null) splashSheet.drawFrame(g, 0, 0, 0, 0, 0, 0);
        textRenderer.setPalette(3);
        // Blinks: the prompt shows on 4 of every 10 ticks (remainders 6 to 9).
        if (blinkTick % 10 > 5) textRenderer.drawString(g, strings[59], 120, 364, 3);
        textRenderer.setPalette(0);
        stepTitleScreen();
    }

    /**
     * Per-frame step of the title screen (state 6). Its input is handled in updateFrame and the
     * blink counter advances in paint, so there is nothing left to step here.
     */
    private static void stepTitleScreen() {
    }

    /**
     * Staged load like drawLoadingScreen: stages 0 to 8 run one per frame. updateCareerScreen
     * leaves mode 4 once loadStep reaches 9, so the progress text is drawn only while stages
     * remain.
     */
    private void drawLevelLoading(Graphics g) {

        drawBackground(g);
        if (loadStep < 9) {
            if (loadingSheet == null || loadingSprite == null) {
                drawProgressBar(g, 12);
            } else {
                int savedPalette = textRenderer.palette;
                textRenderer.setPalette(3);
                textRenderer.drawString(g, strings[17], 120, 157, 3);
                textRenderer.setPalette(savedPalette);
                loadingSprite.setAnimation(0, 0);
                loadingSprite.setPosition(120, 200);
                loadingSprite.paint(g);
            }
        }
        switch (loadStep++) {
            case 0:
                stopPlayer();
                textLines = null;
                break;
            case 3:
                menuBackground = null;
                break;
            case 4:
                beginAssetGroup("/MMG");
                menuBackground = loadSpriteSheet(0, 0);
                menuBackground.buildImages(0, 0, -1, -1);
                menuBackground.finishImages();
                menuBackground.setPalette(0);
                closePack();
                textLines = null;
                break;
            case 5:
                if (overlayImage == null) {
                    beginAssetGroup("/AUDIENCE");
                    overlayImage = loadSpriteSheet(0, 0);
                    overlayImage.buildImages(0, 0, -1, -1);
                    overlayImage.finishImages();
                    // The audience sprite is only created together with its sheet. Stage 5 must
                    // therefore run before anything draws or updates audienceSprite.
                    audienceSprite = new Sprite(overlayImage);
                    closePack();
                }
                audienceSprite.reset();
                break;
            case 6:
                if (presenterSheet == null) {
                    beginAssetGroup("/W");
                    presenterSheet = loadSpriteSheet(0, 0);
                    presenterSprite = new Sprite(presenterSheet);
                    presenterSprite.setPosition(0, 80);
                    closePack();
                    beginAssetGroup("/HB");
                    backgroundImage = loadSpriteSheet(0, 0);
                    backgroundImage.buildImages(0, 0, -1, -1);
                    backgroundImage.finishImages();
                    closePack();
                }
                break;
            case 7:
            case 8:
                inCareerIntro = true;
                break;
            default:
                break;
        }
        drawSoftKeys(g, 46, 46);
    }

    private void drawCareerScreen(Graphics g) {

        switch (careerScreen) {
            case 1:
                drawBoard(g);
                break;
            case 2:
                drawLevelIntro(g);
                break;
            case 4:
                drawLevelLoading(g);
                break;
            case 8:
                drawInfoScreen(g);
                break;
        }
        // The text panel is drawn only in these modes and only while messages holds wrapped text.
        if (careerScreen == 2 || careerScreen == 5 || careerScreen == 6) {
            if (textLines != null) {
                paintTextBox(g, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
            }
        }
    }

    private void updateCareerScreen() {

        switch (careerScreen) {
            case 1:
                handleBoardInput();
                break;
            case 2:
                updateLevelIntro();
                break;
            case 4:
                if (loadStep >= 9) {
                    levelIntroStep = 0;
                    careerScreen = 2;
                    playSoundOnce(1);
                    playEffect(16);
                }
                break;
        }
        updatePresenterAnimation();
    }

    private void drawLevelIntro(Graphics g) {

        if (levelIntroStep == 0 || levelIntroStep == 1) {
            drawOverlayTop(g);
            drawPanel(g, 6, 150, 226, 50);
            textRenderer.setPalette(3);
            textRenderer.drawString(g, strings[155] + " :  " + currentLevel, 120, 175, 3);
            if (levelIntroStep != 0) {
                // fadeAlpha is shifted into the alpha byte of an ARGB colour, giving a black fill
                // whose opacity rises with fadeAlpha.
                setFillColor(fadeAlpha << 24);
                drawPanel(g, 0, 0, 240, 400);
                return;
            }
            if (blinkTick % 10 > 5) {
                textRenderer.drawString(g, strings[59], 120, 380, 17);
                return;
            }
            return;
        }
        if (levelIntroStep == 6) {
            fillBlack(g);
            audienceSprite.paint(g);
            return;
        }
        paintBackground(g);
        if (levelIntroStep != 7) {
            presenterSprite.setPosition(0, 80);
            presenterSprite.paint(g);
        }
        if (levelIntroStep == 2 || levelIntroStep == 7) {
            setFillColor(fadeAlpha << 24);
            drawPanel(g, 0, 0, 240, 400);
        } else if (levelIntroStep > 3) {
            drawSoftKeys(g, 44, 46);
        }
    }

    /**
     * Runs one tick of the post-level sequence. levelIntroStep 0 waits for a key, 1 fades to black, 2
     * fades back, 3 pauses, 4 and 5 page through text, 6 plays the audience animation, and 7 fades
     * out.
     */
    private void updateLevelIntro() {

        if (levelIntroStep == 0) {
            if (wasScreenTapped()) {
                // Holding fire injects this key mask, so the hasKeyMask check that follows treats
                // it as a press.
                pendingKeys = 49184;
            }
            if (hasKeyMask(-1, false)) {
                levelIntroStep = 1;
                fadeAlpha = 8;
            }
            frameCounter = 0;
        } else if (levelIntroStep == 1) {
            // From 8, rising by 30 per tick, fadeAlpha passes 240 on the ninth tick (248). The
            // fade-out below falls below 0 after nine more ticks.
            fadeAlpha += 30;
            if (fadeAlpha > 240) {
                levelIntroStep = 2;
                animationId = 6;
                presenterSprite.reset();
                presenterSprite.setAnimation(animationId, 1);
            }
            frameCounter = 0;
        } else if (levelIntroStep == 2) {
            fadeAlpha -= 30;
            if (fadeAlpha < 0) {
                levelIntroStep = 3;
                animationId = 6;
                presenterSprite.reset();
                presenterSprite.setAnimation(animationId, 1);
            }
            frameCounter = 0;
        } else if (levelIntroStep == 3) {
            // Post-increment: the check passes on the seventh tick, when frameCounter is 6.
            if (frameCounter++ > 5) {
                advanceStage();
                frameCounter = 0;
            }
        } else if (levelIntroStep == 6) {
            if (audienceSprite.isFinished()) {
                levelIntroStep = 7;
                fadeAlpha = 8;
                frameCounter = 0;
                setGameState(16);
                loadStep = 0;
            }
        } else if (levelIntroStep == 7) {
            fadeAlpha += 30;
        } else {
            if (wasScreenTapped()) {
                pendingKeys = 16416;
            }
            if (hasKeyMask(32768, false)) {
                menuIndex = 0;
                gameState = 19;
                pauseSound();
                playEffect(24);
                return;
            }
            if (!hasKeyMask(16416, false)) {
                return;
            }
            playEffect(11);
            // Text advances linesPerPage lines per key press. Once the next page would start past the
            // last line, the sequence moves to the next stage instead.
            if (firstPageLine + linesPerPage < textLines.length) {
                presenterSprite.reset();
                // Frame 4 is swapped for 3 when a text page advances; other animation ids are
                // replayed as they are.
                if (animationId == 4) animationId = 3;
                presenterSprite.setAnimation(animationId, 1);
                firstPageLine += linesPerPage;
            } else advanceStage();
            frameCounter = 0;
        }
    }

    /**
     * Moves levelIntroStep forward by one and sets up the text or animation for the new stage. Stages 7
     * and beyond are left alone, so this has no effect once the final fade has begun.
     */
    private void advanceStage() {
        if (levelIntroStep < 7) {
            textLines = null;
            if (levelIntroStep == 3) {
                animationId = 8;
                setupTextPage(-1, strings[454], 206, 2);
            } else if (levelIntroStep == 4) {
                animationId = 8;
                // Fills the *** token with the levelGoals value for the current level.
                // currentLevel is used 1-based here, so it must be at least 1.
                setupTextPage(-1, replaceToken(strings[156], "***", formatNumber("" + levelGoals[currentLevel - 1])), 206, 2);
            } else if (levelIntroStep == 5) {
                playEffect(16);
                audienceSprite.setAnimation(1, 1);
            }
            ++levelIntroStep;
            presenterSprite.reset();
            presenterSprite.setAnimation(animationId, 1);
        }
    }

    private void drawBoard(Graphics g) {
        int cellOffsetX = 0;
        int rowOffsetY = 0;

        drawBackground(g);
        // 标题栏
        titleSheet.drawFrame(g, 1, 120, 0, 0, 0, 0);

        redrawNeeded = false;

        for (int boardRow = 0; boardRow < 4; boardRow++) {
            // Rows up to completedRows show cards. The row just reached plays cardAnimation until
            // it finishes, and later rows draw the locked frame 41.
            if (completedRows >= boardRow) {
                if (completedRows == boardRow && cardAnimation.currentAnim > 0 && !cardAnimation.isFinished()) {
                    cardAnimation.setPosition(10, 90 + rowOffsetY);
                    cardAnimation.paint(g);
                } else {
                    for (int boardCol = 0; boardCol < 5; boardCol++) {
                        int cellNumber = cellIndex(boardRow, boardCol) - 1; // 0-based
                        if (boardRow == gridRow && boardCol == gridCol) {
                            // The selected cell draws frame 0 under frame 21 + index. Other cells
                            // use frame 1 + index, so cell frames run 1..20 and 21..40.
                            cardSprite.drawFrame(g, 0,  0, 10 + cellOffsetX, 90 + rowOffsetY, 0, 0, 0);
                            cardSprite.drawFrame(g, 21 + cellNumber, 0, 10 + cellOffsetX, 90 + rowOffsetY, 0, 0, 0);
                        } else {
                            cardSprite.drawFrame(g, 1 + cellNumber, 0, 10 + cellOffsetX, 90 + rowOffsetY, 0, 0, 0);
                        }
                        if (levelScores[cellNumber] != 0) {
                            auditionLayer.drawFrame(g, 0, 10 + cellOffsetX + 39 - auditionLayer.getFrameWidth(0), 90 + rowOffsetY + 39 - auditionLayer.getFrameHeight(0) + 5, 0, 0, 0);
                        }

                        cellOffsetX += 45;
                    }
                }
            } else {
                cardSprite.drawFrame(g, 41, 0,  10, 90 + rowOffsetY, 0, 0, 0);
            }
            cellOffsetX = 0;
            rowOffsetY += 48;
        }

        // 底部信息框
        drawPanel(g, 6, 285, 228, 50);

        String valueText = null;

        textRenderer.setPalette(3);
        int selectedValue = levelScores[cellIndex(gridRow, gridCol) - 1];
        // A cell with a value shows two lines; otherwise a single line is drawn at y 310.
        if (selectedValue > 0) {
            textRenderer.drawString(g, strings[157], 20, 292, 0);
            valueText = formatScore(new StringBuffer().append("").append(selectedValue).toString());
            textRenderer.drawString(g, valueText, 220, 292, 8);

            textRenderer.drawString(g, strings[158], 20, 312, 0);
            valueText = formatNumber(new StringBuffer().append("").append(levelGoals[cellIndex(gridRow, gridCol) - 1]).toString());
            textRenderer.drawString(g, valueText, 220, 312, 8);
        } else {
            textRenderer.drawString(g, strings[158], 20, 310, 2);
            valueText = formatNumber(new StringBuffer().append("").append(levelGoals[cellIndex(gridRow, gridCol) - 1]).toString());
            textRenderer.drawString(g, valueText, 220, 310, 10);
        }

        if (boardOpen) {
            drawSoftKeys(g, 46, 41);
        }

        textRenderer.setPalette(1);

        if (!boardOpen) {
            drawPanelWithoutIcons(g, 6, 125, 228, 150, false, 90);

            String text = textRenderer.wrapText(strings[532], 216);
            // 段落
            textRenderer.setPalette(0);
            // The shift binds after the addition, so y is (400 + lineHeight) / 2. A 20-pixel line
            // height gives 210.
            textRenderer.drawSubstring(g, text, 120, 400 + textRenderer.getFontHeight() >> 1, 3,
                    0, text.length());
            setFillColor(Integer.MAX_VALUE);
            drawPanel(g, 0, 371, 240, 28);
            setFillColor(-872415232);
            drawPanel(g, 0, 372, 240, 26);

            textRenderer.setPalette(3);
            // 闪烁提示
            if (blinkTick % 10 > 5) {
                textRenderer.drawString(g, strings[140], 120, 385, 3);
            }
            textRenderer.setPalette(0);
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
        // levelGoals must not be empty. Counts the cells whose value has reached its target.
        // The result truncates, so 7 of 20 gives 35.
        for (int i = 0; i < levelGoals.length; i++) {
            if (levelScores[i] >= levelGoals[i]) {
                c++;
            }
        }
        return c * 100 / levelGoals.length;
    }

    /** 选中第一个值为 0 的格子 */
    private void selectFirstEmpty() {
        mainLoop:
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                if (levelScores[cellIndex(row, col) - 1] == 0) {
                    gridCol = col;
                    gridRow = row;
                    break mainLoop;
                }
            }
        }
    }

    private void handleBoardInput() {
        int hitFound = 0;
        if (!boardOpen) {
            if (wasScreenTapped()) {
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
                        if (pointerDown) {
                            if (isDragInside(8 + 45 * col, 90 - 2 + 48 * row, 42, 42)) {
                                gridRow = row;
                                gridCol = col;
                                hitFound = 1;
                                break;
                            }
                        } else if (isPointerInRect(8 + 45 * col, 90 - 2 + 48 * row, 42, 42)) {
                            // 再次点击已选中的格子视为确认
                            if (lastGridRow == row && lastGridCol == col) {
                                pendingKeys = 16384;
                            } else {
                                gridRow = row;
                                gridCol = col;
                            }
                            hitFound = 1;
                            break;
                        }
                    }
                    if (hitFound != 0) break;
                }
            }
        }

        // Stored after touch handling, so the next frame's tap compares against this frame's
        // selection. A second tap on the same cell then confirms.
        lastGridRow = gridRow;
        lastGridCol = gridCol;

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
                loadStep = 0;
                textLines = null;
                careerScreen = 4;
            }
            playEffect(24);
        } else if (hasKeyMask(65536, false) && boardOpen) {
            gridRow = 0;
            gridCol = 0;
            lastGridRow = gridRow;
            lastGridCol = gridCol;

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
        careerScreen = 1;
        selectFirstEmpty();

        setGameState(8);
    }

    private static void handleChallengeListInput() {
        // While the selection animation runs, all touch input on the list is ignored.
        if (!selectionConfirmed) {
            if (menuIndex > 0 && wasClicked(pageUpRect)) {
                pendingKeys = 1028;
            } else if (menuIndex < 11 && wasClicked(pageDownRect)) {
                pendingKeys = 2304;
            } else {
                if (pointerDown) {
                    for (int row = 0; row < 6; row++) {
                        if (isDragInside(listX * 1, (98 + (9 + rowHeight) * row) * 1, listRowWidth * 1, rowHeight * 1)) {
                            // Entries above highestUnlockedStage are locked and cannot be focused.
                            if (menuIndex <= highestUnlockedStage && pageStart + row <= highestUnlockedStage) {
                                if (menuIndex != pageStart + row) {
                                    menuIndex = pageStart + row;
                                    cursorRow = row;
                                }
                            }
                            break;
                        }
                    }
                } else {
                    for (int row = 0; row < 6; row++) {
                        if (isPointerInRect(listX * 1, (98 + (9 + rowHeight) * row) * 1, listRowWidth * 1, rowHeight * 1)) {
                            if (menuIndex <= highestUnlockedStage && pageStart + row <= highestUnlockedStage) {
                                if (menuIndex != pageStart + row) {
                                    menuIndex = pageStart + row;
                                    cursorRow = row;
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
            if (menuIndex > 0 && isPressedInRect(pageUpRect)) {
                pendingAction = 39;
                return;
            }
            if (menuIndex < 11 && isPressedInRect(pageDownRect)) {
                pendingAction = 40;
                return;
            }

            for (int row = 0; row < 6; row++) {
                // Pressing on a row focuses it and returns, so keys are not read in the same
                // frame.
                if (isInsideRect(listX * 1, (98 + (9 + rowHeight) * row) * 1, listRowWidth * 1, rowHeight * 1)) {
                    if (menuIndex <= highestUnlockedStage && pageStart + row <= highestUnlockedStage) {
                        if (menuIndex != pageStart + row) {
                            menuIndex = pageStart + row;
                            cursorRow = row;
                        }
                        actionPending = true;
                        return;
                    }
                    break;
                }
            }
        }

        if (hasKeyMask(1028, false) && !selectionConfirmed) {
            playEffect(23);
            cursorRow--;
            menuIndex--;
            // Focus stays within the six visible rows; going past the top scrolls the page up by
            // one line.
            if (cursorRow < 0) {

                cursorRow = 0;

                if (pageStart > 0) {
                    pageStart--;
                }
            }

            if (menuIndex < 0) {
                menuIndex = 0;
                pageStart = 0;
            }
        } else if (hasKeyMask(2304, false) && !selectionConfirmed) {
            playEffect(23);
            if (menuIndex < highestUnlockedStage) {
                cursorRow++;
                menuIndex++;
                // Past the sixth row, the page scrolls down instead of the focus moving.
                if (cursorRow > 5) {
                    pageStart++;
                    cursorRow = 5;
                }
            }
        }

        if (hasKeyMask(49184, false) && !selectionConfirmed) {
            selectionConfirmed = true; // 等待选择动画结束
        }

        if (hasKeyMask(65536, false) && !selectionConfirmed) {
            setGameState(7);
            playEffect(25);
        }

        // 选择动画结束后进入所选项
        if (cursor.isFinished() && selectionConfirmed) {
            selectionConfirmed = false;
            cursor.reset();
            challengeMode = true;
            stageIndex = menuIndex;
            if (stageIndex < highestUnlockedStage) {
                for (int col = 0; col < 5; col++) {
                    scoreTable[stageIndex * 5 + col] = 0;
                }
            }
            setGameState(16);
        }

    }

    private static void drawChallengeList(Graphics g) {
        drawing = false;

        drawBackground(g);

        drawFooterBar(g);

        int rowIndex = 0;
        int banner_w = cardSprite.getFrameWidth(cardSprite.getFrame(43, 0));
        int banner_h = cardSprite.getFrameHeight(cardSprite.getFrame(43, 0));
        int banner_x = (240 - banner_w) >> 1;
        // 首次绘制时计算列表区域
        if (listX == 0) {
            listX = banner_x - 5;
            listRowWidth = banner_w + 10;
            rowHeight = banner_h;
        }

        // Draws at most six rows from pageStart, never past entry 11.
        for (int entry = pageStart; entry < 12 && rowIndex < 6; rowIndex++, entry++) {
            int rowY = 98 + (rowIndex * (9 + banner_h));

            textRenderer.setPalette(0);

            if (entry == menuIndex) {
                drawOptionPicker(g, rowY, banner_w, banner_h);

                if (!actionPending || pointerDown) {
                    buttonImage.drawFrame(g, 4, 0, 120, rowY, 0, 0, 0);
                } else {
                    buttonImage.drawFrame(g, 3, 0, 120, rowY, 0, 0, 0);
                }

                if (selectionConfirmed) {
                    cursor.setAnimation(42, 1);
                    cursor.setPosition(120, rowY);
                    cursor.paint(g);
                }

                setButtonState(entry, menuIndex);

                textRenderer.drawString(g, strings[389 + entry], 120, rowY + (banner_h >> 1), 3);

                flushTextRow();
            } else {
                if (entry <= highestUnlockedStage) {
                    buttonImage.drawFrame(g, 3, 0, 120, rowY, 0, 0, 0);
                    textRenderer.drawString(g, strings[389 + entry], 120, rowY + (banner_h >> 1), 3);
                } else {
                    // 未解锁的条目
                    cardSprite.drawFrame(g, 43, 0, banner_x, rowY, 0, 0, 0);
                }
            }
        }


        // verticalBobOffset swings between -1 and 6, turning whenever it leaves 0..5.
        if (verticalBobOffset < 0) {
            bobUp = true;
        } else if (verticalBobOffset > 5) {
            bobUp = false;
        }

        if (bobUp) {
            ++verticalBobOffset;
        } else {
            --verticalBobOffset;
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
        if (menuIndex != 11 && menuIndex != highestUnlockedStage) {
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
        altCharacterType = Math.abs(random.nextInt() % 2);
        int nameIndex = Math.abs(random.nextInt() % 0x10);
        // Names come from labels 262..277 when altCharacterType is 0 and from labels 278..293
        // when it is 1.
        altPlayerName = altCharacterType == 1 ?
                strings[185 + nameIndex + 93] : strings[185 + nameIndex + 77];

        // themeTable holds 16 values per character type, as four groups of four; type 1 with
        // group 2 starts at 24. If the table is too short, the previous colours stay.
        int start = 16 * altCharacterType + Math.abs(random.nextInt() % 4) * 4;
        if (start + 4 <= themeTable.length) {
            altHeadVariant = themeTable[start + 0];
            altHeadPalette = themeTable[start + 1];
            altBodyPalette = themeTable[start + 2];
            altBackPalette = themeTable[start + 3];
        }
    }

    private int randomPoolEntry() {
        // freeCount must be above 0 or the modulo throws. Math.abs of a remainder by a positive
        // count lands in 0..freeCount-1, so the index stays inside freeSlots.
        int pick = Math.abs(random.nextInt() % freeCount);
        return freeSlots[pick];
    }

    private void fillRound() {
        frameCounter = 0;
        answerRow = null;
        // Sized from boxesToOpen, which must be at least 1 here because the do-while draws once
        // before testing.
        answerRow = new int[boxesToOpen];
        do {
            // The pool is rebuilt before every draw, after the previous draw has set its boxTaken
            // entry.
            collectFreeSlots();
            int pick = randomPoolEntry();
            boxTaken[pick] = true;
            prizeTaken[slotValues[pick]] = true;
            linesPerPage = 2;
            firstPageLine = 0;

            // Values fill answerRow from the last slot down, so answerRow[0] holds the final draw
            // and focusIndex ends equal to it.
            focusIndex = answerRow[boxesToOpen - 1] = slotValues[pick];
            boxesToOpen--;
        } while (boxesToOpen >= 1);

        if (roundNumber < boxesPerRound.length) {
            // The page text uses roundNumber before the increment below, so round 1 shows label
            // 348.
            setupTextPage(348 + (roundNumber - 1), "", 206, 2);
            // The loop only exits with boxesToOpen at 0, so this branch always runs. The next
            // round's size is read from boxesPerRound[roundNumber] before roundNumber is bumped,
            // giving rounds of 6, 5, 4, 3 and then 1.
            if (boxesToOpen < 1) {
                boxesToOpen = boxesPerRound[roundNumber];
                roundNumber++;
                roundComplete = true;
            }

            resetReveal();
            setSubState(3);
            valueBoardMode = 2;
        }
    }

    private void updateMode() {
        switch (tileStep) {
            case 1:
                fillRound();
                break;
            default:
                break;
        }
    }

    /**
     * 按 bid 在当前分数与最高未出现值之间的位置，随机决定是否显示
     */
    private boolean isBidAccepted(int bid) {
        if (acceptBidsCheat) return true;

        if (bid <= 0) {
            return false;
        }

        int score = calculateScore();
        int limit = highestFreeLimit();

        if (bid < score) {
            return false;
        }

        if (bid >= limit) {
            return true;
        }

        // 区间分成 10 段，bid 越高，概率越大
        int step = (limit - score) / 10;

        int weight = 1;
        for (int i = 0; i < 10; i++) {
            if (bid <= score + i * step) break;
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
            if (!prizeTaken[i]) {
                return prizeValues[i];
            }
        }
        return -1;
    }

    private void updateBidScreen() {
        switch (animStep) {
            case 1:
                handleBidInput();
                break;
            default:
                break;
        }

    }

    private void drawBidScreen(Graphics g) {
        switch (animStep) {
            case 1:
                drawBidding(g);
                break;
            default:
                break;
        }
    }

    /** 清空输入的数字 */
    private void resetSlots() {
        // -1 marks an empty digit.
        for (int i = 0; i < 6; i++) {
            bidDigits[i] = -1;
        }
        bidAmount = 0;
        confirmed = false;
    }

    private void handleBidInput() {

        // On this screen menuIndex only takes 0 (the digit panel) or 1 (the bottom button).
        if (menuIndex > 1) {
            menuIndex = 1;
        }

        if (menuIndex == 0) {
            if (isPointerInRect(panelX * 1, panelY * 1, panelW * 1, panelH * 1) && bidCursor != 0) {
                // 面板为 5 列，每格 35x32
                bidDigits[bidCursor - 1] = (pointerX - panelX * 1) / 35 + 5 * ((pointerY - panelY * 1) / 32);

                pendingKeys = 8192;
            } else if (isPointerInRect(30,  198, 180, buttonImage.getFrameHeight(buttonImage.getFrame(13, 0)) * 1)) {
                if (pointerX < 150) {
                    // Slot buttons are 20 px wide starting at x 30, with position 6 leftmost: x
                    // 30..49 gives 6 and x 130..149 gives 1. Taps between x 150 and 170 do
                    // nothing.
                    bidCursor = 6 - (pointerX - 30) / 20;
                } else if (pointerX > 170) {
                    // Position 0 is the confirm spot; tapping it again while there confirms with
                    // 16384.
                    if (bidCursor != 0) {
                        bidCursor = 0;
                    } else {
                        pendingKeys = 16384;
                    }
                }
            }
        }

        if (pointerDown) {
            if (menuIndex == 0 && isInsideRect(panelX * 1, panelY * 1, panelW * 1, panelH * 1) && bidCursor != 0) {
                // Records the panel cell under the pointer and returns, so keys are not read in
                // this frame.
                pendingAction = (dragX - panelX * 1) / 35 + (dragY - panelY * 1) / 32 * 5;
                return;
            }
        } else if (!pointerDown) {
            if (menuIndex == 1 && isInsideRect(20,  300, 200, buttonImage.getFrameHeight(buttonImage.getFrame(13, 0)) * 1)) {
                actionPending = true;
                return;
            } else if (menuIndex == 0 && isInsideRect(panelX * 1, panelY * 1, panelW * 1, panelH * 1) && bidCursor != 0) {
                pendingAction = (dragX - panelX * 1) / 35 + (dragY - panelY * 1) / 32 * 5;
                return;
            } else {
                if (isPointerInRect(20,  198, 200, buttonImage.getFrameHeight(buttonImage.getFrame(13, 0)) * 1)) {
                    if (menuIndex == 1) {
                        menuIndex = 0;
                        playEffect(23);
                    }
                } else if (isPointerInRect(20,  300, 200, buttonImage.getFrameHeight(buttonImage.getFrame(13, 0)) * 1)) {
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
            // The index check covers bidCursor = 0, which has no slot.
            if (hasKeyMask(4096, false)) {
                if (bidCursor - 1 >= 0 && bidCursor - 1 < bidDigits.length) {
                    if (bidDigits[bidCursor - 1] < 0) {
                        bidDigits[bidCursor - 1] = 0;
                    }
                }
                bidCursor++;
                if (bidCursor > 6) {
                    bidCursor = 6;
                }
            } else if (hasKeyMask(8192, false)) {
                if (bidCursor - 1 >= 0 && bidCursor - 1 < bidDigits.length) {
                    if (bidDigits[bidCursor - 1] < 0) {
                        bidDigits[bidCursor - 1] = 0;
                    }
                }
                bidCursor--;
                if (bidCursor < 0) {
                    bidCursor = 0;
                }
            } else if (hasKeyMask(16416, false) && bidCursor == 0) {
                // 各位数字组成数值，再乘以 100
                for (int i = 0; i < 6; i++) {
                    if (bidDigits[i] > 0) {
                        bidAmount += bidDigits[i] * powerOfTen(i);
                    }
                }
                bidAmount *= 100;
                frameCounter = 0;
                setSubState(4);
                page = 4;
                animationId = 29;
                presenterSprite.setAnimation(animationId, 1);
            } else if (readPressedDigit() >= 0) {
                int digit = readPressedDigit();
                if (bidCursor != 0) {
                    bidDigits[bidCursor - 1] = digit;
                }
                bidCursor--;
                if (bidCursor < 0) {
                    bidCursor = 0;
                }
            }

        } else if (menuIndex == 1) {

            if (hasKeyMask(16416, false)) {
                frameCounter = 0;
                setSubState(4);
                page = 4;
                confirmed = true;
                animationId = 29;
                presenterSprite.setAnimation(animationId, 1);
            }
        }

        if (hasKeyMask(32768, false)) {
            openPauseMenu();
            return;
        }

        if (hasKeyMask(65536, false)) {
            frameCounter = 0;

            setSubState(3);
            phase = 1;
            valueBoardMode = 1;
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

    private void drawBidding(Graphics g) {
        String valStr;

        textRenderer.setPalette(0);
        paintBackground(g);

        if (presenterSprite.currentAnim > 11) {
            backSprite.drawFrame(g, 0, 0, 80, 0, 0, 0);
        }
        presenterSprite.setPosition(0, 80);
        presenterSprite.paint(g);

        textRenderer.drawString(g, strings[381], 120, 190, 3);

        final int buttonFrameWidth = buttonImage.getFrameWidth(buttonImage.getFrame(13, 0));
        final int buttonFrameHeight = buttonImage.getFrameHeight(buttonImage.getFrame(13, 0));
        if (menuIndex == 0) {
            drawOptionPicker(g, 200, buttonFrameWidth, buttonFrameHeight);
        } else {
            drawOptionPicker(g, 300, buttonFrameWidth, buttonFrameHeight);
        }
        buttonImage.drawFrame(g, 13, 0, 120, 200, 0, 0, 0);
        buttonImage.drawFrame(g, 13, 0, 120, 300, 0, 0, 0);

        // Vertical centre between the picker at 200 and the bottom of a 400-pixel screen.
        final int frameY = ((400 + buttonFrameHeight) >> 1); //center
        setButtonState(1, menuIndex);
        textRenderer.drawString(g, strings[530], 120, frameY + 100, 3);

        flushTextRow();

        g.setColor(0);
        g.fillRect(this.panelX, this.panelY, this.panelW, this.panelH);

        keyboardSheet.cellMode = true;
        // Cells 27 to 36; the cell at 27 + pendingAction is drawn in colour 1.
        for (int i = 27; i < 37; ++i) {
            if (pendingAction + 27 == i) {
                keyboardSheet.setPalette(1);
            } else {
                keyboardSheet.setPalette(0);
            }
            keyboardSheet.drawCell(g, i, this.panelX, this.panelY - 78, 0);
        }
        keyboardSheet.cellMode = false;

        int pos = 0;
        // Draw bidding panels (for loop, starting from 6 down to 0)
        for (int i = 6; i >= 0; i--) {
            final int screenX = 40 + pos * 20 + 0;
            // Draw blinking highlight box
            if (i == bidCursor && blinkTick % 10 > 5 && menuIndex == 0) {
                if (bidCursor != 0) {
                    setFillColor(-1308622593);
                    drawPanel(g, screenX - 7, 205, 15, 20);
                } else {
                    setFillColor(-1308622593);
                    drawPanel(g, screenX - 12 + 20 + 5, 205, 25, 20);
                }
            }

            // Draw panel values
            if (i != 0) {
                // Negative slots are unset: they show "0" while OK is selected and "-" otherwise.
                if (bidDigits[i - 1] >= 0) {
                    valStr = "" + bidDigits[i - 1];
                    textRenderer.drawString(g, valStr, screenX, 215, 3);
                } else {
                    if (bidCursor == 0) {
                        valStr = "0";
                        textRenderer.drawString(g, valStr, screenX, 215, 3);
                    } else {
                        valStr = "-";
                        textRenderer.drawString(g, valStr, screenX, 215, 3);
                    }
                }
                if (i - 1 == 3) {
                    valStr = " ";
                    textRenderer.drawString(g, valStr, screenX + 10, 215, 3);
                } else if (i - 1 == 0) {
                    valStr = "}";
                    textRenderer.drawString(g, valStr, screenX + 15, 215, 3);
                }
            } else {
                valStr = "OK";
                textRenderer.drawString(g, valStr, screenX + 20 + 5, 215, 3);
            }

            pos++;
        }

        // Draw soft keys
        drawSoftKeys(g, 44, 45);
    }

    private void updateBidPhase() {
        if (wasScreenTapped()) pendingKeys = 16416;
        if (hasKeyMask(32768, false)) openPauseMenu();

        if (bidResultStep == 0) {
            bidAccepted = isBidAccepted(bidAmount);

            drawing = true;
            // abs of nextInt() % 4 lies in 0..3 and chooses one of four consecutive message pages.
            int rnd = Math.abs(random.nextInt() % 4);
            if (bidAccepted) {
                pose = 1;
                setupTextPage(372 + rnd, "", 206, 2);
            } else {
                pose = 2;
                setupTextPage(376 + rnd, "", 206, 2);
            }

            bidResultStep = 1;

        } else if (bidResultStep == 1) {
            if (hasKeyMask(16416, false)) {
                // Each confirm advances linesPerPage lines. Once no full page is left, the gauge
                // animation starts.
                if (firstPageLine + linesPerPage < textLines.length) {
                    firstPageLine += linesPerPage;
                } else {
                    gaugeShown = true;

                    gaugePanel.reset();
                    gaugePanel.setAnimation(bidAccepted ? 0 : 1, 1);
                    playEffect(12);
                    bidResultStep = 2;

                    drawing = false;
                }
            }
        } else if (bidResultStep == 2 && hasKeyMask(16416, false)) {
            // Confirms are ignored until the gauge animation has finished.
            if (gaugePanel.isFinished()) {
                pose = 0;
                if (bidAccepted) {
                    seatBidAccepted = true;
                    lastScore = bidAmount;
                    dealTaken = true;

                    frameCounter = 0;
                    page = 1;
                    initialized = true;

                    animationId = 14;
                    presenterSprite.reset();
                    presenterSprite.setAnimation(animationId, 1);

                    page = 8;
                    frameCounter = 0;
                    redrawNeeded = true;
                    setupTextPage(-1, getChoiceReactionText() + " " + strings[134], 220, 2);

                } else {
                    seatBidAccepted = false;

                    frameCounter = 0;

                    animationId = 14;
                    presenterSprite.reset();
                    presenterSprite.setAnimation(animationId, 1);

                    page = 8;
                    frameCounter = 0;
                    redrawNeeded = true;

                    // The reaction text gets strings[134] appended only when countUnsolved()
                    // returns exactly 1.
                    if (countUnsolved() == 1) {
                        setupTextPage(-1, getChoiceReactionText() + " " + strings[134], 220, 2);
                    } else {
                        setupTextPage(-1, getChoiceReactionText(), 220, 2);
                    }
                }
            }
        }

        frameCounter++;
    }

    /**
     * False as soon as any value is 22 or more. Otherwise true only when strictly more values are
     * below 12 than from 12 to 21, so an empty row gives false.
     */
    private boolean hasLowMajority() {
        int lowCount = 0;
        int highCount = 0;
        for (int i = 0; i < answerRow.length; i++) {
            if (answerRow[i] >= 22) return false;

            if (answerRow[i] < 12) lowCount++;
            else highCount++;
        }

        if (lowCount > highCount) return true;
        return false;
    }

    /**
     * While animating, only the fade runs and all key input is skipped. When the fade is complete,
     * play moves to the next seat and page 13.
     */
    private void updateScoring() {
        if (wasScreenTapped()) pendingKeys = 16416;
        drawing = false;

        if (animating) {
            if (fadeAlpha < 100) {
                fadeAlpha += 10;
            } else {
                resetGameState();
                challengeMode = true;
                seat++;
                persistRecords(true);
                playSoundOnce(1);
                setSubState(13);
                pickTheme();
                animating = false;
            }
            return;
        }

        if (hasKeyMask(16416, false)) {
            switch (subStage) {
                case 0: {
                    // Scores are kept at 100 times the scale of targetScores. Five seats of
                    // 4,000,000 each total 20,000,000, which becomes 200,000 for the comparison.
                    int total_score = totalScore();

                    total_score /= 100;
                    // Lower is better: the run counts only while the total stays at or under the
                    // stage target.
                    if (total_score > targetScores[stageIndex]) {
                        stageTargetMet = false;
                    } else {
                        stageTargetMet = true;
                    }

                    // Seats run 0 to 4. Seats before the last store their score and fade to the
                    // next one; the last seat, or a run over target, goes to the result page.
                    if (seat != 4 && stageTargetMet) {
                        // scoreTable holds 5 seats per stage, indexed stageIndex * 5 + seat.
                        scoreTable[(stageIndex * 5) + seat] = lastScore;
                        animating = true;
                        fadeAlpha = 0;
                    } else {
                        subStage = 1;
                    }
                }
                break;
                case 1: {
                    if (stageTargetMet) {
                        scoreTable[(stageIndex * 5) + seat] = lastScore;

                        seat = 0;
                        // Clearing the highest unlocked stage unlocks the next one, capped at
                        // index 11, since there are 12 stages.
                        if (stageIndex == highestUnlockedStage) {
                            highestUnlockedStage++;

                            if (highestUnlockedStage >= 12) {
                                highestUnlockedStage = 11;
                            }

                            subStage = 2;
                        } else {
                            setGameState(18);
                        }
                    } else {
                        seat = 0;

                        // Failing the target wipes every seat score for the stage, so the stage
                        // starts over.
                        for (int i = 0; i < 5; i++) {
                            scoreTable[(stageIndex * 5) + i] = 0;
                        }

                        openConfirmDialog(9, 438);
                    }

                    persistRecords(true);
                }
                break;
                case 2: {
                    setGameState(18);
                }
                break;
                default:
                    break;
            }
        }

        if (hasKeyMask(32768, false)) {
            if (fadeAlpha <= 0) {
                openPauseMenu();
            }
        }
    }

    /**
     * The current seat's score is not yet in scoreTable, so lastScore stands in for it.
     */
    private int totalScore() {
        int total_score = 0;

        for (int i = 0; i < 5; i++) {
            if (i == seat) {
                total_score += lastScore;
            } else {
                total_score += scoreTable[(stageIndex * 5) + i];
            }
        }
        return total_score;
    }

    private void drawScoreScreen(Graphics g) {
        drawing = false;

        switch (subStage) {
            case 0: {
                drawTableBackground(g);

                textRenderer.setPalette(3);
                smallFont.setPalette(1);
                textRenderer.drawString(g, strings[389 + stageIndex], 120, 10, 1);

                smallFont.drawString(g, strings[382 + seat], 120, 35, 1);

                setFillColor(-1291845633);
                drawPanel(g, 0, 110, 240, 2);
                drawPanel(g, 0, 250, 240, 2);

                setFillColor(-1308622848);
                drawPanel(g, 0, 112, 240, 138);

                String msg1;
                if (seatBidAccepted) {
                    msg1 = smallFont.wrapText(strings[424], 240);
                } else {
                    msg1 = smallFont.wrapText(strings[425], 240);
                }
                smallFont.drawString(g, msg1, 120, 145, 1);

                textRenderer.setPalette(3);

                textRenderer.drawString(g, formatScore("" + lastScore / 100), 120, 185, 1);

                // scrolling ticker text
                if (tickerX >= 0 - smallFont.stringWidth(strings[423])) {
                    tickerX -= 2;
                } else {
                    tickerX = 240;
                }

                smallFont.drawString(g, strings[423], tickerX, 365, 4);

                if (fadeAlpha > 0) {//fade...
                    // Scales fadeAlpha 0..100 to 0..255 and shifts it into the top byte with zero
                    // below it. 50 gives 127, i.e. 0x7F000000.
                    setFillColor((fadeAlpha * 255 / 100) << 24);
                    drawPanel(g, 0, 0, 240, 400);
                }
            }
            break;
            case 1: {
                drawPanelAlt(g);

                textRenderer.setPalette(3);
                smallFont.setPalette(1);

                if (stageTargetMet) {
                    textRenderer.drawString(g, strings[408 + stageIndex], 120, 50, 1);
                } else {
                    textRenderer.drawString(g, strings[426 + stageIndex], 120, 50, 1);
                }

                String msg1;
                if (stageTargetMet) {
                    msg1 = smallFont.wrapText(strings[406], 220);
                } else {
                    msg1 = smallFont.wrapText(strings[405], 220);
                }

                int y = 85;
                smallFont.drawString(g, msg1, 120, y, 1);
                y += 40;

                int h = smallFont.getModuleHeight(0) + 5;
                for (int i = 0; i < 5; i++) {
                    y += h;

                    smallFont.drawString(g, strings[382 + i], 40, y, 4);

                    String valStr = "" + scoreTable[(stageIndex * 5) + i] / 100;
                    if (i == seat) {
                        valStr = "" + lastScore / 100;
                    }
                    smallFont.drawString(g, formatScore(valStr), 140, y, 4);
                }

                y += 40;

                smallFont.drawString(g, strings[404] + " " + formatScore("" + targetScores[stageIndex]), 20, y, 4);
                y += h;

                int sum = totalScore();
                sum /= 100;

                smallFont.drawString(g, strings[403] + " " + formatScore("" + sum), 20, y, 4);
                y += 40;

                setFillColor(-1308622848);
                drawPanel(g, 0, y + 1, 240, 39);

                // Visible for 4 frames out of every 10, when blinkTick % 10 is 6 to 9.
                if (blinkTick % 10 > 5) {
                    textRenderer.drawString(g, strings[140], 120, y + 20, 3);
                }

            }
            break;
            case 2: {
                drawPanelAlt(g);
                textRenderer.setPalette(3);

                String msg = null;
                if (highestUnlockedStage == 11 && stageIndex == 11) {
                    msg = textRenderer.wrapText(strings[526], 220);

                    challengeCompleted = true;
                    persistRecords(true);

                } else {
                    msg = textRenderer.wrapText(strings[407], 220);
                }
                textRenderer.drawMultiline(g, msg, 120, 200, 3);

                setFillColor(-1291845633);
                drawPanel(g, 0, 320, 240, 1);
                drawPanel(g, 0, 360, 240, 1);

                setFillColor(-1308622848);
                drawPanel(g, 0, 321, 240, 39);

                if (blinkTick % 10 > 5) {
                    textRenderer.drawString(g, strings[140], 120, 340, 3);
                }
            }
            break;
            default:
                break;
        }

        textRenderer.setPalette(3);
        if (fadeAlpha <= 0) {
            drawSoftKeys(g, 44, 46);
        }

        textRenderer.setPalette(0);
    }

    private void updateFade() {
        // Each tick lowers the fade by 10, so it takes 10 ticks from 100, and input is ignored
        // until it reaches 0.
        if (fadeAlpha > 0) {//fade in
            fadeAlpha -= 10;
            return;
        }

        if (wasScreenTapped()) pendingKeys = 16416;

        if (hasKeyMask(16416, false)) {
            setSubState(0);
        }

        if (hasKeyMask(32768, false)) {
            if (fadeAlpha <= 0) {//fade end
                openPauseMenu();
            }
        }
    }

    private void drawSummary(Graphics g) {
        drawing = false;

        drawTableBackground(g);

        int y = 95;

        setFillColor(-1308622848);
        drawPanel(g, 0, 97, 240, 223);

        textRenderer.setPalette(3);
        textRenderer.drawString(g, strings[389 + stageIndex], 120, 10, 1);
        smallFont.setPalette(1);
        smallFont.drawString(g, strings[382 + seat], 120, 35, 1);
        y += 20;

        smallFont.drawString(g, strings[420], 120, 115, 1);
        y += 40;

        int lineHeight = smallFont.getModuleHeight(0);
        for (int j = 0; j < 5; j++) {
            // The current seat's row uses colour 2. The colour is reset to 1 after every row.
            if (seat == j) {
                smallFont.setPalette(2);
            }

            y += lineHeight + 5;

            smallFont.drawString(g, strings[382 + j], 40, y, 4);

            String text = strings[422];

            if (seat == j) {
                text = strings[421];
            }

            // A stored score of 0 counts as not played yet, so a row shows a label instead of a
            // number.
            if (scoreTable[(stageIndex * 5) + j] != 0) {
                text = formatScore("" + scoreTable[(stageIndex * 5) + j] / 100);
            }

            smallFont.drawString(g, text, 140, y, 4);

            smallFont.setPalette(1);
        }

        y += 40;

        smallFont.drawString(g, strings[404] + " " + formatScore("" + targetScores[stageIndex]), 20, y, 4);
        y += lineHeight + 5;

        int total_score = totalScore();

        smallFont.drawString(g, strings[403] + " " + formatScore("" + total_score / 100), 20, y, 4);

        // Margin left under the target, negative once the total is over it.
        int marginLeft = targetScores[stageIndex] - (total_score / 100);

        g.setColor(0xFFFFFF);
        g.fillRect(0, y + (lineHeight << 1), 240, 1);

        y += (lineHeight + 5) << 1;

        smallFont.drawString(g, strings[380] + " " + formatScore("" + marginLeft), 20, y, 4);

        // scrolling ticker text
        if (tickerX >= 0 - smallFont.stringWidth(strings[423])) {
            tickerX -= 2;
        } else {
            tickerX = 240;
        }

        smallFont.drawString(g, strings[423], tickerX, 365, 4);

        if (fadeAlpha > 0) {//fade...
            setFillColor((fadeAlpha * 255 / 100) << 24);
            drawPanel(g, 0, 0, 240, 400);
        }

        if (fadeAlpha <= 0) {
            drawSoftKeys(g, 44, 46);
        }

        textRenderer.setPalette(0);
    }

    private void updateStartingPlayer() {
        if (wasScreenTapped()) pendingKeys = 16416;

        // Fires on the 32nd tick when frameCounter starts at 0.
        if (frameCounter++ > 30) {
            // abs of nextInt() % 100 lies in 0..99. Values 51..99 let the player start, so the CPU
            // starts 51 times in 100.
            if (Math.abs(random.nextInt() % 100) > 50) {
                declineSelected = false;
            } else {
                declineSelected = true;
            }
            gaugePanel.reset();
            // Gauge animation 0 marks the player's turn and 1 the CPU's.
            gaugePanel.setAnimation(!declineSelected ? 0 : 1, 1);
            playEffect(12);

            dialogY = 150;
            swapPhase = 3;

            setSubState(8);
        }

        if (hasKeyMask(32768, false)) {
            openPauseMenu();
        }
    }

    private static void updateMoreGames() {
        int promoAction = 0;

        // The masks are tested in order and the first match wins. With no matching key promoAction
        // stays 0, and the state changes only when onFrame succeeds.
        if (hasKeyMask(1028, false)) {
            promoAction = 21;
        } else if (hasKeyMask(2304, false)) {
            promoAction = 22;
        } else if (hasKeyMask(4112, false)) {
            promoAction = 23;
        } else if (hasKeyMask(8256, false)) {
            promoAction = 24;
        } else if (hasKeyMask(49184, false)) {
            promoAction = 25;
        } else if (hasKeyMask(65536, false)) {
            promoAction = 26;
        }

        if (DeviceInfo.onFrame(promoAction)) {
            setGameState(7);
        }
    }

    private static void openMoreGames() {
        // The static flag limits this save to the first start in each run of the program.
        if (!moreGamesVisited) {
            moreGamesVisited = true;

            persistRecords(true);
        }

        DeviceInfo.start(getString(17), 0);
        setGameState(14);
        pauseSound();
    }

    /**
     * Returns null on any failure while loading or parsing, so callers must check for null.
     */
    private static SpriteSheet loadSpriteSheet(int resourceId, int mode) {
        SpriteSheet v = null;
        try {
            v = new SpriteSheet();

            v.load(readPackEntry(resourceId), mode);

            return v;
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
            return null;
        }
    }

    //ホルダーを変換
    private static String replaceToken(String source, String target, String replacement) {
        int index = source.indexOf(target);
        String result = source;

        while (-1 != index) {
            result = "" + source.substring(0, index) + replacement;
            // A match that reaches the end of the string leaves no tail to append.
            if (index + target.length() > source.length() - 1) {
                break;
            }
            result = "" + result + source.substring(index + target.length(), source.length());
            index = result.indexOf(target);
        }

        return result;
    }

    //[...|...]
    // Replaces each bracketed block with its first or second variant, depending on the text setting.
    private static String decodeText(String text) {
        String result = text;
        int open = text.indexOf("[");
        int close = text.indexOf("]");

        while (open != -1 && close != -1 && open + 1 != close) {
            String inner = result.substring(open + 1, close);
            String first = inner;
            String second = inner;
            int separator;
            if ((separator = inner.indexOf("|")) != -1 && separator < inner.length()) {
                first = inner.substring(0, separator);
                second = inner.substring(separator + 1, inner.length());
            }

            int variant = playerCharacterType;
            // While challengeMode is set, altCharacterType picks the variant instead of the text
            // setting.
            if (challengeMode) {
                variant = altCharacterType;
            }

            String head;
            if (variant == 1) {
                head = "" + result.substring(0, open) + first;
            } else {
                head = "" + result.substring(0, open) + second;
            }

            result = head + result.substring(close + 1, result.length());
            open = result.indexOf("[");
            close = result.indexOf("]");
        }

        return result;
    }

    /**
     * Reading the same file again is a no-op. Otherwise the header gives the total entry count,
     * the chunk count and each chunk's first entry, and chunk 0 becomes current.
     */
    private static void beginAssetGroup(String fileName) {
        if (packFileName != null && fileName.compareTo(packFileName) == 0) {//既にロード済み
            return;
        }

        closePack();

        packFileName = fileName;
        inFile = openResource(packFileName);

        totalEntryCount = readUShort();
        chunkCount = readUShort();
        chunkFirstEntries = new short[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            // Stored as short, so chunk start values above 32767 wrap around.
            chunkFirstEntries[i] = (short) readUShort();
        }
        currentChunk = 0;
        readChunkOffsets();
    }

    /**
     * Resolves through String.class. getResourceAsStream returns null when no such resource
     * exists.
     */
    private static InputStream openResource(String path) {
        InputStream stream = null;
        stream = path.getClass().getResourceAsStream(path);
        return stream;
    }

    /**
     * Reads length + 1 offsets so the last entry also has an end. With pointers {0, 40} and
     * totalEntryCount 100, chunk 0 has 40 entries (41 values) and chunk 1 has 60.
     */
    private static void readChunkOffsets() {
        int length;
        if (currentChunk == chunkCount - 1) {
            // The last chunk has no following pointer, so totalEntryCount serves as the total entry
            // count.
            length = totalEntryCount - chunkFirstEntries[currentChunk];
        } else {
            length = chunkFirstEntries[currentChunk + 1] - chunkFirstEntries[currentChunk];
        }
        chunkOffsets = new int[length + 1];

        for (int index = 0; index < length + 1; index++) {
            chunkOffsets[index] = readInt();
        }
    }

    /**
     * Leaves inFile null and readPos 0, so the next read starts from the beginning of a freshly
     * opened stream. Close errors are ignored.
     */
    private static void closePack() {
        // inFileがNULLの場合は閉じる処理を行わない
        if (inFile != null) {
            try {
                inFile.close();
            } catch (Exception e) {
                e.toString();
            }
            inFile = null;
        }

        readPos = 0;

        System.gc();
    }

    /**
     * Maps a global entry offset to its chunk, switches the open stream if needed, positions at the
     * entry and returns its remaining length after the first byte has been read into
     * entryHeaderByte.
     */
    private static int seekPackEntry(int entryIndex) {
        int length = 0;
        int pointer = chunkCount - 1;

        // Scans down for the last chunk whose first entry is at or below entryIndex, so the pointer
        // list must be ascending.
        for (; pointer >= 0 && chunkFirstEntries[pointer] > entryIndex; --pointer) {
        }

        if (currentChunk != pointer) {
            currentChunk = pointer;

            closePack();

            // Chunk 0 lives in the base file, whose entry table is read by beginAssetGroup;
            // clearing the name first stops its same-name early return.
            if (currentChunk == 0) {
                String baseName = packFileName;
                packFileName = null;
                beginAssetGroup(baseName);
            } else {
                // Other chunks live in files named "<base>.<chunk number>", and their entry tables
                // have to be reread after the switch.
                inFile = openResource(packFileName + "." + currentChunk);
                readChunkOffsets();
            }
        } else if (inFile == null) {
            if (currentChunk == 0) {
                String baseName = packFileName;
                packFileName = null;
                beginAssetGroup(baseName);
            } else {
                inFile = openResource(packFileName + "." + currentChunk);
            }
        }

        // Entry position inside the current chunk; an entry's data runs from chunkOffsets[n] up to
        // chunkOffsets[n + 1].
        int entryInChunk = entryIndex - chunkFirstEntries[currentChunk];
        int entryStart = chunkOffsets[entryInChunk];
        length = chunkOffsets[entryInChunk + 1] - chunkOffsets[entryInChunk];

        skipTo(entryStart);
        entryCompressed = false;

        if (length > 0) {
            // First byte of the entry: values of 0x7F or more are reduced by 0x7F and raise the
            // flag, so 0x85 gives count 6 with the flag set.
            entryHeaderByte = readByte() & 0xFF;

            if (entryHeaderByte >= 0x7F) {
                entryHeaderByte -= 0x7F;
                entryCompressed = true;
            }
            // The first byte is already consumed, so the returned length counts only the bytes
            // after it.
            length--;
        }

        return length;
    }

    private static byte[] readPackEntry(int entryIndex) {
        int size = seekPackEntry(entryIndex);
        byte data[] = null;

        // When entryCompressed is set the chunk is LZMA-compressed, and readPos advances by the stored
        // size, not the decoded one. The result is taken out of outputBuf so the static holds no
        // reference to it.
        if (entryCompressed) {
            try {
                decodeStream(inFile, size);
                readPos += size;

                data = outputBuf;
                outputBuf = null;
            } catch (Exception e) {
                e.toString();
                e.printStackTrace();
            }

        } else {
            data = new byte[size];
            readBytes(data, 0, data.length);
        }
        return data;
    }

    private static void skipTo(int targetPos)
    {

        if (readPos == targetPos) {
            return;
        }

        // A target behind the current position cannot be reached by skipping. The stream is
        // reopened (base path for chunk 0, otherwise path plus "." and chunk number) and skipped
        // forward by the absolute target. A target ahead is skipped by the difference.
        if (readPos > targetPos) {
            closePack();

            if (currentChunk == 0) {
                inFile = openResource(packFileName);
            } else {
                inFile = openResource(
                                  new StringBuffer().append(packFileName).append(
                                          ".").append(currentChunk).toString());
            }
        } else {
            targetPos -= readPos;
        }

        skipBytes(targetPos);
    }

    private static void skipBytes(int n)
    {

        if (n == 0) {
            return;
        }

        // readPos is advanced by the full request up front. skip may return fewer bytes, so the
        // loop repeats until n reaches zero.
        readPos += n;

        try {

            for (long skipped = 0L; n > 0;
                    n -= (int) skipped) {
                skipped = inFile.skip(n);
            }
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }

    }

    private static int readByte() {
        int ch = 0;

        try {
            ch = inFile.read();
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }

        // readPos advances even when read returns -1 at end of stream. If read throws, 0 is
        // returned.
        ++readPos;

        return ch;
    }

    private static int readUShort() {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    private static int readInt() {
        return readByte() & 255 | (readByte() & 255) << 8 | (
                   readByte() & 255) << 16 | (readByte() & 255) << 24;
    }

    private static int readBytes(byte buffer[], int off, int len)
    {
        int offset;
        int remaining;
        offset = off;
        remaining = len;
        try {

            while (remaining > 0) {
                int read = inFile.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
            }
        } catch (Exception exception) {
            exception.toString();
            exception.printStackTrace();
        }
        readPos += len;
        return len;
    }

    private static int nextByte() {
        // Past the end of input it supplies 255 instead of failing, so decoding runs to completion
        // on a truncated buffer.
        return rangeInputPos == rangeInputLength ?
               255 : rangeInput[rangeInputPos++] & 255;
    }

    private static void initRangeDecoder(byte data[], int len) {
        rangeInput = data;
        rangeInputLength = len;
        rangeInputPos = 0;
        rangeCode = 0L;
        rangeSize = 0xffffffffL;
        // Reads five bytes into rangeCode. In a well-formed stream the first is zero, so the code
        // still fits 32 bits.
        for (int j = 0; j < 5;
                rangeCode = rangeCode << 8 | nextByte()) {
            j++;
        }
    }

    private static int decodeBit(int probsIndex) {
        // Probabilities are 11-bit (0..2048). The bit splits the range at mid, and the chosen
        // side's probability moves 1/32 of the way toward certainty.
        long mid = (rangeSize >> 11) * probs[probsIndex];
        int ret;
        if (rangeCode < mid) {
            rangeSize = mid;
            probs[probsIndex] = (short) (probs[probsIndex] +
                                         (2048 -
                                          probs[probsIndex] >>
                                          5));
            // Normalising whenever the range drops below 2^24 keeps range and code within 32 bits.
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | nextByte();
                rangeSize <<= 8;
            }
            ret = 0;
        } else {
            rangeSize -= mid;
            rangeCode -= mid;
            probs[probsIndex] = (short) (probs[probsIndex] -
                                         (probs[probsIndex] >> 5));
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | nextByte();
                rangeSize <<= 8;
            }
            ret = 1;
        }
        return ret;
    }

    private static int decodeLiteral(int probsIndex, byte matchByte) {
        int j = 1;

        do {
            // While the decoded bits match the match byte, the tables offset by 0x100 or 0x200 are
            // used. At the first mismatch it falls back to the plain tree for the remaining bits.
            // The result is 256..511, and the caller masks off the top bit.
            int k = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = decodeBit(probsIndex + (1 + k << 8) + j);
            j = j << 1 | bit;

            if (k == bit) {
                continue;
            }

            while (j < 256) {
                j = j << 1 | decodeBit(probsIndex + j);
            }

            break;
        } while (j < 256);

        return j;
    }

    private static int decodeBitTree(int probsIndex) {
        int j = 1;
        // Eight tree bits with a leading 1, so the result is 256..511.
        do {
            j = j << 1 |
                decodeBit(probsIndex + j);
        } while (j < 256);
        return j;
    }

    private static int decodeBits(int probsIndex, int loops)
    {
        int j = 1;

        for (int i = loops; i > 0; i--) {

            j = (j << 1) +
                decodeBit(probsIndex + j);
        }

        // Removes the leading marker bit, giving 0..2^loops-1.
        return j - (1 << loops);
    }

    private static int decodeLength(int probsIndex, int posState) {

        // Length classes: 0-7 and 8-15 from per-posState 3-bit trees, 16-271 from one 8-bit tree.
        if (decodeBit(probsIndex + 0) ==
                0) {
            return decodeBits(probsIndex + 2 + (posState << 3), 3);
        }
        if (decodeBit(probsIndex + 1) ==
                0) {
            return 8 +
                   decodeBits(probsIndex + 130 + (posState << 3), 3);
        } else {
            return 16 + decodeBits(probsIndex + 258, 8);
        }
    }

    private static int decodeReverseBits(int probsIndex, int loops)
    {
        int j = 1;
        int l = 0;
        for (int i = 0; i < loops; i++) {
            int k = decodeBit(probsIndex + j);
            j = (j << 1) +
                k;
            // Bits arrive least significant first. With bits 1,0,1 the result is 5.
            l |= k << i;
        }

        return l;
    }

    private static int decodeDirectBits(int loops)
    {
        long range = rangeSize;
        long code = rangeCode;
        int result = 0;
        for (int j = loops; j > 0;) {
            // Fixed half-probability bits, decoded on local copies that are written back at the
            // end.
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | nextByte();
            }
            j--;

        }

        rangeSize = range;
        rangeCode = code;
        return result;
    }

    // Range-decodes the compressed input into outputBuf.
    private static void decodeData(int probTableBytes, int lc, int lp, int pb, byte input[], int uncompressedSize) {
        int length = input.length;
        // lc and lp size the literal tables, 768 entries each. With lc=3, lp=0 this is 1846 + (768
        // << 3) = 7990 entries.
        int probTotal = 1846 + (768 << lc + lp);
        short probTable[] = probs;
        int state = 0;
        int prevMatch = 0;
        int prevByte = 0;
        // Distances are kept one above the real distance, so outputBuf[position - rep0] is the
        // byte rep0 back.
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int position = 0;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;

        // Returns with outputBuf untouched when the supplied table is smaller than this stream's
        // parameters need.
        if (probTableBytes < probTotal << 1) {
            return;
        }

        for (int i = 0; i < probTotal; i++) {
            probTable[i] = 1024;
        }

        initRangeDecoder(input, length);

        while (position < uncompressedSize) {
            int posState = position & posMask;
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                int literalProbs = 1846 + 768 * (((position & literalPosMask) << lc)
                                                 + ((prevByte & 255) >> 8 - lc));
                // Literal state transition: states 0-3 go to 0, 4-9 drop by 3, 10-11 drop by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Right after a match the literal is coded against the byte at rep0, so the match
                // byte must be read before position advances.
                if (prevMatch != 0) {
                    prevByte = decodeLiteral(literalProbs, outputBuf[position -
                                                                     rep0]) & 255;
                    prevMatch = 0;
                } else {
                    prevByte = decodeBitTree(literalProbs) & 255;
                }
                outputBuf[position++] = (byte) prevByte;
                continue;
            }
            prevMatch = 1;
            int matchLen;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // A short rep copies exactly one byte from rep0 and skips the length decoder.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = outputBuf[position -
                                             rep0] & 255;
                        outputBuf[position++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    // Using rep1..rep3 rotates that distance to the front and shifts the others
                    // down one slot.
                    int distance;
                    if (decodeBit(216 + state) == 0) {
                        distance = rep1;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                matchLen = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                matchLen = decodeLength(818, posState);
                // Slot tables are chosen by length, with all lengths 3 and up sharing table 3.
                int posSlot = decodeBits(432 + ((matchLen <
                                                 4 ?
                                                 matchLen :
                                                 3) << 6), 6);
                if (posSlot >= 4) {
                    // Slot 9 gives 3 extra bits and base (2|1) << 3 = 24, so distances 24..31.
                    // From slot 14 the high bits are fixed-probability and the low 4 come from the
                    // align table at 802.
                    int numDirectBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << numDirectBits;
                    if (posSlot < 14) {
                        rep0 = base + decodeReverseBits(
                                   688 + base - posSlot - 1, numDirectBits);
                    } else {
                        rep0 = base + (decodeDirectBits(numDirectBits - 4) << 4)
                               + decodeReverseBits(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }
                rep0++;
            }
            // Decoded lengths 0..271 become copy lengths 2..273. The copy stops early at
            // uncompressedSize even if length remains.
            matchLen += 2;
            do {
                prevByte = outputBuf[position - rep0] & 255;
                outputBuf[position++] = (byte) prevByte;
            } while (--matchLen > 0 && position < uncompressedSize);
        }
    }

    private static void decodeStream(InputStream inputstream, int size) throws Exception {

        // The 13-byte header is one properties byte, four dictionary-size bytes that are not read,
        // and an eight-byte size of which only the low four bytes are used. size counts the header
        // too.
        byte properties[] = new byte[13];
        byte input[] = new byte[size - properties.length];

        readFully(inputstream, properties, 0, properties.length);
        readFully(inputstream, input, 0, size - properties.length);

        int propBytes[] = new int[5];
        for (int i = 0; i < 5; i++) {
            propBytes[i] = properties[i] & 255;
        }
        int uncompressedSize = 0;
        for (int j = 0; j < 4; j++) {
            uncompressedSize += (properties[5 + j] & 255) << (j << 3);
        }

        // Properties byte 93 gives pb = 2, then 93 % 45 = 3, so lp = 0 and lc = 3.
        int pb = propBytes[0] / 45;
        int lp = (propBytes[0] %= 45) / 9;
        int lc = propBytes[0] % 9;
        int probCount = 1846 + (768 << lc + lp);
        outputBuf = new byte[uncompressedSize];
        probs = new short[probCount];

        decodeData(probCount << 1, lc, lp, pb, input, uncompressedSize);

        // Releases the table and the input so only outputBuf stays reachable.
        probs = null;
        rangeInput = null;

        System.gc();
    }

    private static int readUnsignedByte(InputStream in) throws Exception {
        int read = in.read();
        // Only bytes actually read are counted. At end of stream -1 is returned, and & 255 turns
        // it into 255 in readIntFrom.
        if (read >= 0) {
            streamBytesRead++;
        }
        return read;
    }

    private static int readIntFrom(InputStream inputstream) throws Exception
    {
        return readUnsignedByte(inputstream) & 255 |
               (readUnsignedByte(inputstream) & 255) << 8 |
               (readUnsignedByte(inputstream) & 255) << 16 | (
                   readUnsignedByte(inputstream) & 255) << 24;
    }

    private static int readFully(InputStream inputstream, byte buffer[], int off, int len)
    {
        int offset = off;
        int remaining = len;
        try {

            while (remaining > 0) {
                int read = inputstream.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
            }
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
        }
        streamBytesRead += len;
        return len;
    }

    private static int loadStrings(InputStream inputstream)
    {
        // Layout: an int count, then count end offsets, with offset 0 left at zero. The last
        // offset is the total text size. Count 2 with offsets 5, 9 reads 9 bytes of text.
        try {
            stringCount = readIntFrom(inputstream);

            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readIntFrom(inputstream);
            }

            stringData = new byte[stringOffsets[stringCount]];
            readFully(inputstream, stringData, 0, stringData.length);
        } catch (Exception e) {
            e.toString();
        }
        // Bytes consumed: 9 of text + (2 + 1) * 4 = 21 in the example above.
        return stringData.length + (stringCount + 1 << 2);
    }

    private static void loadStringTable(String packName, int entryIndex) {

        // Clears the previous table first, so getString decodes the new raw bytes instead of
        // returning old cached entries.
        clearStringTable();
        beginAssetGroup(packName);

        // The returned size is unused. This call runs before entryCompressed is tested.
        seekPackEntry(entryIndex);

        if (entryCompressed) {
            loadStrings(new ByteArrayInputStream(readPackEntry(entryIndex)));
        } else {
            loadStrings(inFile);
        }

        closePack();
        buildStringTable();
    }

    private static String getString(int index)
    {
        if (decodedStrings != null) {
            return decodedStrings[index];
        }

        try {
            int len = stringOffsets[index + 1] -
                      stringOffsets[index];
            // An entry whose two offsets are equal yields null rather than an empty string.
            if (len == 0) {
                return null;
            } else {
                return new String(stringData, stringOffsets[index], len, textEncoding);
            }
        } catch (Exception exception) {
            exception.toString();
            return null;
        }
    }

    private static void buildStringTable()
    {
        // Must fill tmp before assigning decodedStrings, because getString uses the cache whenever
        // it is non-null. The raw bytes and offsets are dropped afterwards.
        String tmp[] = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            tmp[i] = getString(i);
        }
        decodedStrings = tmp;
        stringOffsets = null;
        stringData = null;
    }

    private static String[] readTextResources()
    {
        String strings[] = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            strings[i] = getString(i);
        }
        return strings;
    }

    private static void clearStringTable()
    {
        if (decodedStrings != null) {
            for (int i = 0; i < stringCount; i++) {
                decodedStrings[i] = null;
            }
            decodedStrings = null;
        }
        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    private static void setFillColor(int value)
    {
        if (fillBuffer == null) {
            fillBuffer = new int[256];
        }
        // Refill is skipped when element 0 already holds the value. A new buffer starts at zero,
        // so filling with 0 returns at once.
        if (fillBuffer[0] == value) {
            return;
        }
        for (int i = 0; i < fillBuffer.length; i++) {
            fillBuffer[i] = value;
        }
    }

    private static void drawPanel(Graphics g, int x, int y, int w,
                                       int h) {

        // A full 240x400 area gets no frame. Otherwise it draws a one-pixel white border around a
        // black fill.
        if (w == 240 && h == 400) {
            return;
        }

        g.setColor(0xffffff);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
    }

    private void handleButtons()
    {
        // A release inside a soft-key area (pointerX/pointerY) sends key -6 or -7 once. touchedSoftKey
        // remembers which, so pointerReleased can send the matching release. A level of 46
        // disables that key.
        if (!pointerDown) {
            if (leftSoftKeyLabel != 46 && isPointerInRect(leftSoftKeyX, softKeyY,
                                                   softKeyWidth, softKeyHeight)) {
                keyPressed(-6);
                touchedSoftKey = 1;
                pressedSoftKey = 0;
            }
            if (rightSoftKeyLabel != 46 && isPointerInRect(rightSoftKeyX, softKeyY,
                                                    softKeyWidth, softKeyHeight)) {
                keyPressed(-7);
                touchedSoftKey = 2;
                pressedSoftKey = 0;
            }
        }
        // Highlight follows the current drag position, not the release.
        if (leftSoftKeyLabel != 46 && isInsideRect(leftSoftKeyX, softKeyY, softKeyWidth,
                                            softKeyHeight)) {
            pressedSoftKey = 1;
        } else if (rightSoftKeyLabel != 46 &&
                   isInsideRect(rightSoftKeyX, softKeyY, softKeyWidth, softKeyHeight)) {
            pressedSoftKey = 2;
        } else {
            pressedSoftKey = 0;
        }
    }

    private static void resetPointer() {

        // Press and drag coordinates are cleared only after a release has been recorded. The
        // release point then becomes the position tested by isPointerInBounds.
        if (releasePending) {
            dragX = -1;
            dragY = -1;
            pointerStartX = -1;
            pointerStartY = -1;
            releasePending = false;
        }

        pointerX = releaseX;
        pointerY = releaseY;
        releaseX = -1;
        releaseY = -1;
    }

    public final void pointerPressed(int x, int y) {

        // In these states, touches with y 331..399 across the 240-wide screen are dropped before
        // any pointer state changes.
        if ((gameState == 9 &&
                subState == 5) || ((gameState == 19) &&
                                   (subState == -1)) || ((gameState == 19) &&
                                           (subState == 0))) {
            if ((x >= 0 && x < 240) && (y > 330 && y < 400)) {
                return;
            }
        }

        pointerDown = true;
        pointerStartX = x;
        pointerStartY = y;
        dragX = x;
        dragY = y;
        pointerSelect = true;
        scrollEnabled = true;

        DeviceInfo.onPointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {

        if ((gameState == 9 &&
                subState == 5) || ((gameState == 19) &&
                                   (subState == -1)) || ((gameState == 19) &&
                                           (subState == 0))) {
            if ((x >= 0 && x < 240) && (y > 330 && y < 400)) {
                return;
            }
        }

        releaseX = x;
        releaseY = y;
        releasePending = true;
        scrollEnabled = false;

        if (touchedSoftKey == 1) {
            keyReleased(-6);
            touchedSoftKey = 0;
        } else if (touchedSoftKey == 2) {
            keyReleased(-7);
            touchedSoftKey = 0;
        }

        if (pointerDown) {
            pointerDown = false;
        }

        DeviceInfo.onPointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
        // Movement counts as a drag only past 5 pixels on either axis from the press point.
        if ((Math.abs(pointerStartX - x) > 5 || Math.abs(
                               pointerStartY - y) > 5)) {

            pointerSelect = false;
            pointerDown = true;
        }
        DeviceInfo.onPointerDragged(x, y);
    }

    private static boolean wasClicked(int[] rect) {
        if (rect.length != 4) {
            return false;
        }

        return isPointerInBounds(rect[0], rect[1], rect[2], rect[3]);
    }

    private static boolean isPointerInRect(int x, int y, int w, int h) {
        return isPointerInBounds(x, y, w, h);
    }

    private static boolean isPointerInBounds(int x, int y, int w, int h) {
        // Both edges are inclusive, so a rectangle of width w covers w + 1 pixels.
        // isDragInside excludes the edges.
        if (pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y +
                h) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean wasScreenTapped() {
        // Reports false while a soft key is held down through the pointer.
        if (touchedSoftKey != 0) {
            return false;
        }

        if (pointerY >= 0 && pointerY <= 400) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isDragInRect(int[] rect) {
        if (rect.length != 4) {
            return false;
        }

        if (dragX >= rect[0] && dragX <= rect[0] + rect[2] && dragY >= rect[1] &&
                dragY <= rect[1] + rect[3]) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isDragInside(int x, int y, int w, int h) {
        if (dragX > x && dragX < x + w && dragY > y && dragY < y + h) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isPressedInRect(int[] rect) {
        if (rect.length != 4) {
            return false;
        }

        if (dragX >= rect[0] && dragX <= rect[0] + rect[2] && dragY >= rect[1] &&
                dragY <= rect[1] + rect[3]) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isInsideRect(int x, int y, int w, int h) {
        if (dragX >= x && dragX <= x + w && dragY >= y && dragY <= y + h) {
            return true;
        } else {
            return false;
        }
    }

    private static void setButtonState(int buttonId, int selectedIndex)
    {
        // Style 3 is set only while an action is pending and the ids match. flushTextRow restores
        // style 0 and clears both flags.
        if (actionPending && buttonId == selectedIndex) {
            textRenderer.setPalette(3);
            textPaletteChanged = true;
        }
    }

    private static void flushTextRow() {
        if (textPaletteChanged) {
            textRenderer.setPalette(0);
            textPaletteChanged = false;
            actionPending = false;
        }
    }

    private static void loadAvatarChoices() {
        // Bytes are sign-extended, so stored values land in -128..127.
        backPaletteSelection = appearanceBytes[0];
        headVariantSelection = appearanceBytes[1];
        headPaletteSelection = appearanceBytes[2];
        bodyPaletteSelection = appearanceBytes[3];
    }

    /**
     * Sections 0-3 each cycle one value and section 4 opens menu 31. Pointer hits are turned into
     * pendingKeys using the same mask values the hasKeyMask checks below test.
     */
    private void handleAvatarInput()
    {
        if (pointerDown)
        {
            if (isDragInside(menuLeft, menuTop, 240 - menuLeft, sectionRowHeight * 5))
            {
                // Inside this rect the result is always 0..4, one index per sectionRowHeight-tall row.
                currentSection = (dragY - menuTop) / sectionRowHeight;
            }
        }
        else if (isPointerInRect(menuLeft, menuTop,
                (240 - menuLeft), (sectionRowHeight * 5)))
        {
            // A first tap on a row only selects it; tapping row 4 again while it is selected
            // confirms it.
            if (currentSection != (pointerY - menuTop) / sectionRowHeight)
            {
                currentSection = (pointerY - menuTop) / sectionRowHeight;
            }
            else if (currentSection == 4)
            {
                pendingKeys = 49184;
            }
        }
        else if (isPointerInRect(menuLeft - 60, menuTop + sectionRowHeight * 4, (240 - menuLeft + 60), (sectionRowHeight)))
        {
            if (currentSection == 4)
            {
                pendingKeys = 49184;
            }
        }
        else if (isPointerInRect(sideLeft, 0, (240 - sideLeft), sectionRowHeight))
        {
            pendingKeys = 1028;
        }
        else if (isPointerInRect(sideLeft, (menuTop + sectionRowHeight * 5 + 5), (240 - sideLeft), sectionRowHeight))
        {
            pendingKeys = 2304;
        }
        else if (currentSection < 4)
        {
            if (isPointerInRect(0, sideTop, sectionRowHeight, 47))
            {
                pendingKeys = 4112;
            }
            else if (isPointerInRect(240 - sectionRowHeight, sideTop, sectionRowHeight, 47))
            {
                pendingKeys = 8256;
            }
        }

        // A press in an arrow area records that arrow's frame id (37 left, 38 right, 39 top, 40
        // bottom) so the next paint draws it pressed. Returning skips the key checks and the
        // appearanceBytes write-back for this call.
        if (isInsideRect(0, sideTop, sectionRowHeight, 47))
        {
            pendingAction = 37;
            actionPending = true;
            return;
        }
        else if (isInsideRect(240 - sectionRowHeight, sideTop, sectionRowHeight, 47))
        {
            pendingAction = 38;
            actionPending = true;
            return;
        }
        else if (isInsideRect(sideLeft, 0, (240 - sideLeft), sectionRowHeight))
        {
            pendingAction = 39;
            actionPending = true;
            return;
        }
        else if (isInsideRect(sideLeft, (menuTop + sectionRowHeight * 5 + 5), (240 - sideLeft), sectionRowHeight))
        {
            pendingAction = 40;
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

            loadAvatarChoices();
            playEffect(23);
        }
        else if (hasKeyMask(2304, false))
        {
            currentSection++;

            if (currentSection >= 5)
            {
                currentSection = 0;
            }

            loadAvatarChoices();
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
                    // appearanceBytes write below for this call.
                    currentSection++;

                    if (currentSection >= 5)
                    {
                        currentSection = 0;
                    }

                    loadAvatarChoices();
                    playEffect(24);
                    return;

                case 4:
                    // The switch below has no case 4, so nothing else changes after the menu
                    // opens.
                    openConfirmDialog(31, 331);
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
                    headVariantSelection--;

                    if (headVariantSelection < 0)
                    {
                        if (playerCharacterType == 1)
                        {
                        }

                        // headVariantSelection always wraps within 0..2, whatever
                        // playerCharacterType is.
                        headVariantSelection = 2;
                    }

                    playEffect(23);
                }
                else if (hasKeyMask(8256, false))
                {
                    headVariantSelection++;

                    if (playerCharacterType == 1)
                    {
                        if (headVariantSelection >= 3)
                        {
                            headVariantSelection = 0;
                        }
                    } else if (headVariantSelection >= 3)
                    {
                        headVariantSelection = 0;
                    }

                    playEffect(23);
                }

                // Written on every call for the current section, whether or not a key was pressed.
                appearanceBytes[1] = (byte) headVariantSelection;
                return;

            case 1:
                if (hasKeyMask(4112, false))
                {
                    headPaletteSelection--;

                    if (headPaletteSelection < 0)
                    {
                        headPaletteSelection = headSpriteA.paletteCount - 1;
                    }

                    playEffect(23);
                } else if (hasKeyMask(8256, false))
                {
                    headPaletteSelection++;

                    if (headPaletteSelection >= headSpriteA.paletteCount)
                    {
                        headPaletteSelection = 0;
                    }

                    playEffect(23);
                }

                appearanceBytes[2] = (byte) headPaletteSelection;
                return;

            case 2:
                if (hasKeyMask(4112, false))
                {
                    bodyPaletteSelection--;

                    if (playerCharacterType == 1)
                    {
                        if (bodyPaletteSelection < 0)
                        {
                            // The palette range comes from bodySpriteA when playerCharacterType is 1
                            // and from bodySpriteB otherwise. These are the sprites drawAvatarMenu
                            // tints with this value.
                            bodyPaletteSelection = bodySpriteA.paletteCount - 1;
                        }
                    } else if (bodyPaletteSelection < 0)
                    {
                        bodyPaletteSelection = bodySpriteB.paletteCount - 1;
                    }

                    playEffect(23);
                } else if (hasKeyMask(8256, false))
                {
                    bodyPaletteSelection++;

                    if (playerCharacterType == 1)
                    {
                        if (bodyPaletteSelection >= bodySpriteA.paletteCount)
                        {
                            bodyPaletteSelection = 0;
                        }
                    } else if (bodyPaletteSelection >= bodySpriteB.paletteCount)
                    {
                        bodyPaletteSelection = 0;
                    }

                    playEffect(23);
                }

                appearanceBytes[3] = (byte) bodyPaletteSelection;
                return;

            case 3:
                if (hasKeyMask(4112, false))
                {
                    backPaletteSelection--;

                    if (playerCharacterType == 1)
                    {
                        if (backPaletteSelection < 0)
                        {
                            // The side range comes from layerSpriteA or layerSpriteB, matching the
                            // layer drawAvatarMenu tints with appearanceBytes[0].
                            backPaletteSelection = layerSpriteA.paletteCount - 1;
                        }
                    } else if (backPaletteSelection < 0)
                    {
                        backPaletteSelection = layerSpriteB.paletteCount - 1;
                    }

                    playEffect(23);
                } else if (hasKeyMask(8256, false))
                {
                    backPaletteSelection++;

                    if (playerCharacterType == 1)
                    {
                        if (backPaletteSelection >= layerSpriteA.paletteCount)
                        {
                            backPaletteSelection = 0;
                        }
                    } else if (backPaletteSelection >= layerSpriteB.paletteCount)
                    {
                        backPaletteSelection = 0;
                    }

                    playEffect(23);
                }

                appearanceBytes[0] = (byte) backPaletteSelection;
                return;
        }
    }

    private void drawAvatarMenu(Graphics g)
    {
        drawBackgroundDefault(g);
        // translucent black overlay
        setFillColor(-1728053248);
        drawPanel(g, 0, 0, 240, 400);
        int x = -20;
        int y = 10;
        if (playerCharacterType == 1)
        {
            // The preview uses appearanceBytes, so it shows a swatch tap only after
            // handleAvatarInput has copied that selection back.
            bodySpriteA.setPalette(appearanceBytes[3]);
            baseSpriteA.setPosition(x, y);
            baseSpriteA.paint(g);
            bodySpriteA.drawFrame(g, 1, 0, x, y, 0, 0, 0);
            layerSpriteA.setPalette(appearanceBytes[0]);
            layerSpriteA.drawFrame(g, 0, 0, x, y, 0, 0, 0);
            headSpriteA.setPalette(appearanceBytes[2]);
            // Each mode step moves headSpriteA three frames (mode 2 draws frame 6), while
            // headSpriteB below moves one frame per mode.
            headSpriteA.drawFrame(g, 0 + appearanceBytes[1] * 3, 0, x, y, 0, 0, 0);
        }
        else
        {
            bodySpriteB.setPalette(appearanceBytes[3]);
            baseSpriteB.setPosition(x, y);
            baseSpriteB.paint(g);
            bodySpriteB.drawFrame(g, 1, 0, x, y, 0, 0, 0);
            layerSpriteB.setPalette(appearanceBytes[0]);
            layerSpriteB.drawFrame(g, 0, 0, x, y, 0, 0, 0);
            headSpriteB.setPalette(appearanceBytes[2]);
            headSpriteB.drawFrame(g, 0 + appearanceBytes[1], 0, x, y, 0, 0, 0);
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
        // This is the same ping-pong as verticalBobOffset, so arrowOffset cycles -1..6. The left
        // arrow at 2 + arrowOffset and the right arrow at 226 - arrowOffset move as mirror images.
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
                textRenderer.drawString(g, "" + (headVariantSelection + 1), x, y, 3);
                if (actionPending)
                {
                    if (pendingAction == 37)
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
                    if (pendingAction == 38)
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
                textRenderer.drawString(g, strings[rowTextIds[currentSection]], x, y, 3);
                break;
            case 1:
            {
                x = 120;
                y = 305;
                final int count = headSpriteA.paletteCount;
                // HEAD_SWATCH_COLORS must have at least headSpriteA.paletteCount entries, because every
                // index below count is read.
                final int[] colors = HEAD_SWATCH_COLORS;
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
                    // A tap on a swatch sets the selection during paint. handleAvatarInput copies it
                    // into appearanceBytes on its next pass through this section.
                    if (isPointerInRect(cellX, y, size, size))
                    {
                        headPaletteSelection = index;
                    }
                    g.setColor(0xffffff);
                    g.drawRect(cellX, y, size, size);
                    if (index == headPaletteSelection)
                    {
                        drawFocus(g, cellX, y, size, size);
                    }
                }

                y = 305;
                if (actionPending)
                {
                    if (pendingAction == 37)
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
                    if (pendingAction == 38)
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
                textRenderer.drawString(g, strings[rowTextIds[currentSection]], x, y, 3);
                break;
            }
            case 2:
            {
                int[] colors;
                int count;
                // The chosen colors array must have at least as many entries as the sprite's
                // palette count. The count source matches handleAvatarInput's wrap limit for
                // bodyPaletteSelection.
                if(playerCharacterType == 1){
                    count = bodySpriteA.paletteCount;
                    colors = BODY_A_SWATCH_COLORS;
                } else {
                    count = bodySpriteB.paletteCount;
                    colors = BODY_B_SWATCH_COLORS;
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
                        bodyPaletteSelection = index;
                    }
                    g.setColor(0xffffff);
                    g.drawRect(cellX, y, size, size);
                    if (index == bodyPaletteSelection)
                    {
                        drawFocus(g, cellX, y, size, size);
                    }
                }

                y = 305;
                if (actionPending)
                {
                    if (pendingAction == 37)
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
                    if (pendingAction == 38)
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
                textRenderer.drawString(g, strings[rowTextIds[currentSection]], x, y, 3);
                break;
            }
            case 3:
            {
                int[] colors;
                int count;
                // BACK_A_SWATCH_COLORS and BACK_B_SWATCH_COLORS must cover layerSpriteA and
                // layerSpriteB palette counts respectively.
                if (playerCharacterType == 1)
                {
                    count = layerSpriteA.paletteCount;
                    colors = BACK_A_SWATCH_COLORS;
                }
                else
                {
                    count = layerSpriteB.paletteCount;
                    colors = BACK_B_SWATCH_COLORS;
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
                        backPaletteSelection = index;
                    }
                    g.setColor(0xffffff);
                    g.drawRect(cellX, y, size, size);
                    if (index == backPaletteSelection)
                    {
                        drawFocus(g, cellX, y, size, size);
                    }
                }
                y = 305;
                if (actionPending)
                {
                    if (pendingAction == 37)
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
                    if (pendingAction == 38)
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
                textRenderer.drawString(g, strings[rowTextIds[currentSection]], x, y, 3);
                break;
            }
            case 4:
            {
                x = 120;
                y = 305;
                textRenderer.drawString(g, strings[rowTextIds[currentSection]], x, y, 3);
                break;
            }
        }

        textRenderer.setPalette(3);
        drawSoftKeys(g, 46, 41);
        // Palette 0 is restored for whatever draws after the menu.
        textRenderer.setPalette(0);
    }

    private void resetAvatarMenu()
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

        // persistRecords and loadAvatarChoices run after currentSection is reset to 0.
        persistRecords(false);
        loadAvatarChoices();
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
            buttonImage.drawFrame(g, SECTION_ICONS[row], 0, rowOffsets[row], rowY, 0, 0, 0);
            // The label starts 30 px right of the row's left edge, so a parked row's label begins
            // at x = 240, the right screen edge.
            textRenderer.drawString(g, strings[SECTION_LABEL_IDS[row]], rowOffsets[row] - (rowWidth >> 1) + 40 - 10, rowY + (rowHeight >> 1), 6);
            if (row == currentSection)
            {
                g.setColor(0xFFFFFF);
                g.drawRect(rowOffsets[row] - (rowWidth >> 1), rowY, rowWidth, rowHeight);
                // The selected row slides left 10 px per paint down to 220, and every other row
                // slides right back to the parked value. Both limits must match resetAvatarMenu.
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
            if (pendingAction == 39)
            {
                // The up arrow is drawn at y = 18 - arrowHeight + verticalBobOffset, just above the
                // first row.
                buttonImage.drawFrame(g, 39, 1, 200, 25 - arrowHeight - 5 + verticalBobOffset - 2, 0, 0, 0);
                actionPending = false;
            }
            else
            {
                buttonImage.drawFrame(g, 39, 0, 200, 25 - arrowHeight - 5 + verticalBobOffset - 2, 0, 0, 0);
            }
        }
        else
        {
            buttonImage.drawFrame(g, 39, 0, 200, 25 - arrowHeight - 5 + verticalBobOffset - 2, 0, 0, 0);
        }
        if (actionPending)
        {
            if (pendingAction == 40)
            {
                // The down arrow is drawn at 35 - verticalBobOffset px below the top of row 4; with a 30
                // px frame that is y = 192 - verticalBobOffset. It moves opposite to the up arrow.
                buttonImage.drawFrame(g, 40, 1, 200, 25 + (25 + (rowHeight + 3) * 4) + 5 - verticalBobOffset + 5, 0, 0, 0);
                actionPending = false;
            }
            else
            {
                buttonImage.drawFrame(g, 40, 0, 200, 25 + (25 + (rowHeight + 3) * 4) + 5 - verticalBobOffset + 5, 0, 0, 0);
            }

        }
        else
        {
            buttonImage.drawFrame(g, 40, 0, 200, 25 + (25 + (rowHeight + 3) * 4) + 5 - verticalBobOffset + 5, 0, 0, 0);
        }
        // The direction flips below 0 and above 5, so verticalBobOffset cycles -1..6, one step per
        // paint.
        if (verticalBobOffset < 0)
        {
            bobUp = true;
        }
        else
        {
            if (verticalBobOffset > 5)
            {
                bobUp = false;
            }
        }

        if (bobUp)
        {
            ++verticalBobOffset;
        }
        else
        {
            --verticalBobOffset;
        }
    }

    private static void drawFocus(final Graphics g, final int x, final int y, final int w, final int h)
    {
        // Centers cursorActor on the cell using the size of cursorSprite frame 0, not the cursor's
        // own size, then shifts it 4 px down.
        cursorActor.setPosition(x + (w >> 1) - (cursorSprite.getFrameWidth(cursorSprite.getFrame(0, 0)) >> 1), y + (h >> 1) - (cursorSprite.getFrameHeight(cursorSprite.getFrame(0, 0)) >> 1) + 4);
        cursorActor.paint(g);
    }

    private static void initCodeEntry()
    {
        cheatCode = 0;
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
        // codeModulus is 0 until initCodeEntry runs. Returning here keeps appendCodeDigit from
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
        // codeModulus is 10000, so at most four earlier digits survive and cheatCode always holds
        // the last five typed. For example, 12345 followed by 6 becomes 23456.
        cheatCode %= codeModulus;
        cheatCode = cheatCode * 10 + digit;
    }

    private static void applyCheat()
    {
        // Only a matching code clears cheatCode. Any other value is kept, so later digits keep
        // sliding through the five-digit window.
        switch (cheatCode)
        {
            case 33777:
                acceptBidsCheat = !acceptBidsCheat;
                cheatCode = 0;
                break;
            case 77997:
                skipRoundCheat = !skipRoundCheat;

                // skipRoundCheat and lastRoundLowCheat each exclude lastRoundHighCheat. Turning
                // either on clears lastRoundHighCheat, and turning lastRoundHighCheat on clears
                // both.
                if (skipRoundCheat)
                {
                    lastRoundHighCheat = false;
                }

                cheatCode = 0;
                return;
            case 77999:
                lastRoundLowCheat = !lastRoundLowCheat;

                if (lastRoundLowCheat)
                {
                    lastRoundHighCheat = false;
                }

                cheatCode = 0;
                return;
            case 79797:
                completedRows = 3;
                unlockLevelsCheat = true;
                cheatCode = 0;
                return;
            case 79799:
                completedRows = 3;
                unlockLevelsCheat = true;

                // The loop stops at length - 1, so the last entry of levelScores keeps its
                // current value.
                for (int i = 0; i < levelGoals.length - 1; i++)
                {
                    levelScores[i] = levelGoals[i];
                }

                persistRecords(true);
                gridRow = 3;
                gridCol = 4;
                cheatCode = 0;
                return;
            case 99779:
                lastRoundHighCheat = !lastRoundHighCheat;

                if (lastRoundHighCheat)
                {
                    lastRoundLowCheat = false;
                    skipRoundCheat = false;
                }

                cheatCode = 0;
                return;
            case 99999:
                unusedCheatFlag = !unusedCheatFlag;
                cheatCode = 0;
                return;
        }
    }

    private static void drawFooterBar(Graphics graphics) {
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
        leftArrow.setAnimation(0, 0);
        // The shift binds looser than the subtraction, so this is (240 - width) / 2 - 15. For
        // example, width 100 puts the left arrow at 55 and the right arrow at (340 >> 1) + 15 =
        // 185, each 15 px outside the item.
        leftArrow.setPosition((240 - width >> 1) - 15, y + (height >> 1));
        leftArrow.paint(graphics);
        rightArrow.setAnimation(1, 0);
        rightArrow.setPosition((240 + width >> 1) + 15, y + (height >> 1));
        rightArrow.paint(graphics);
    }

    private static void drawArrowHighlight(Graphics graphics, int y, int height) {
        setFillColor(Integer.MAX_VALUE);
        drawPanel(graphics, 0, y - 2, 240, height + 4);
        graphics.setColor(0);
        graphics.fillRect(0, y - 1, 240, height + 2);
        int iconHeight = buttonImage.getFrameHeight(buttonImage.getFrame(9, 0));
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

    private static void drawPlainHighlight(Graphics graphics, int y, int height) {
        setFillColor(Integer.MAX_VALUE);
        drawPanel(graphics, 0, y - 2, 240, height + 4);
        graphics.setColor(0);
        graphics.fillRect(0, y - 1, 240, height + 2);
    }

    private void drawMainMenu(Graphics graphics) {
        activeMenu = MAIN_MENU_IDS;
        int scrollTextWidth = 0;
        if (redrawNeeded) {
            redrawNeeded = false;
            soundToggle = false;
        }

        drawPanelAlt(graphics);
        drawFooterBar(graphics);

        if (menuIndex == 0) {
            drawOptionPicker(graphics, 106, buttonImage.getFrameWidth(buttonImage.getFrame(2, 0)), buttonImage.getFrameHeight(buttonImage.getFrame(2, 0)));
            // A pending tap on the selected item shows the same frame as the unselected header, so
            // the press reads as a release.
            if (actionPending && !pointerDown) {
                buttonImage.drawFrame(graphics, 16, 0, 120, 106, 0, 0, 0);
            } else {
                buttonImage.drawFrame(graphics, 2, 0, 120, 106, 0, 0, 0);
            }

            if (selectionConfirmed) {
                cursor.setAnimation(41, 1);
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
            textRenderer.drawMultiline(graphics, strings[activeMenu[0]] + "|" + strings[0x0000021B] + " " + completion + "%",
                    120, 106 + (textRenderer.getFrameHeight(0) >> 1) + (buttonImage.getFrameHeight(buttonImage.getFrame(2, 0)) >> 1), 3);
        } else {
            textRenderer.drawString(graphics, strings[activeMenu[0]], 120, 106 + (buttonImage.getFrameHeight(buttonImage.getFrame(2, 0)) >> 1), 3);
        }

        flushTextRow();
        int row = 0;
        int itemHeight = buttonImage.getFrameHeight(buttonImage.getFrame(4, 0));
        int itemWidth = buttonImage.getFrameWidth(buttonImage.getFrame(4, 0));

        // Up to four entries of the current page
        for (int item = pageStart; item < activeMenu.length && row < 4; ++item) {
            String text;
            if (activeMenu[item] != 4) {
                text = getMenuLabel(activeMenu[item]);
            } else {
                // Without touch, entries with id 4 are skipped without using a row, so the page
                // still shows four visible entries.
                if (!DeviceInfo.isAvailable()) {
                    continue;
                }

                String toggleText = "";
                // Only moreGamesLabelIndex values 0, 2 and 1 have a label; any other value leaves
                // empty text of width 0.
                if (moreGamesLabelIndex == 0) {
                    toggleText = getString(5);
                } else if (moreGamesLabelIndex == 2) {
                    toggleText = getString(6);
                } else if (moreGamesLabelIndex == 1) {
                    toggleText = getString(7);
                }

                text = toggleText;
                scrollTextWidth = textRenderer.stringWidth(toggleText);
            }

            // Rows are 35 px apart starting at y = 186, so row 3 sits at 291.
            int itemY = 186 + row * 35;
            if (menuIndex == item) {
                drawOptionPicker(graphics, itemY, itemWidth, itemHeight);
                if (actionPending && !pointerDown) {
                    buttonImage.drawFrame(graphics, 3, 0, 120, itemY, 0, 0, 0);
                } else {
                    buttonImage.drawFrame(graphics, 4, 0, 120, itemY, 0, 0, 0);
                }

                if (selectionConfirmed) {
                    cursor.setAnimation(42, 1);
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
                if (!moreGamesVisited && DeviceInfo.isAvailable()) {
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

                if (!moreGamesVisited) {
                    graphics.setClip(120 - (itemWidth >> 1) + 5, textY - (itemHeight >> 1), itemWidth - 45, itemHeight);
                } else {
                    graphics.setClip(120 - (itemWidth >> 1) + 5, textY - (itemHeight >> 1), itemWidth - 10, itemHeight);
                }

                if (!moreGamesVisited) {
                    if (scrollTextWidth < itemWidth - 45) {
                        // This is (240 - width) >> 1, which centres text that fits, e.g. width 100
                        // gives x = 70. It overrides the scroll position every frame, so text that
                        // fits never moves.
                        textScrollX = 240 - scrollTextWidth >> 1;
                    }
                } else if (scrollTextWidth < itemWidth) {
                    textScrollX = 240 - scrollTextWidth >> 1;
                }

                textRenderer.setPalette(5);
                textRenderer.drawString(graphics, text, textScrollX, textY, 6);
                textRenderer.setPalette(0);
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
        String label = strings[id];
        // Only id 13 gets a suffix, and it reflects the soundEnabled flag.
        if (id == 13) {
            if (soundEnabled) {
                label = label + " ON";
            } else {
                label = label + " OFF";
            }
        }
        return label;
    }

    private void handleMainMenuInput() {
        // While the pointer is down, only the highlight moves; activation waits for the tap
        // handling below.
        if (pointerDown) {
            if (isDragInRect(headerItemRect) && menuIndex != 0) {
                menuIndex = 0;
                playEffect(23);
            }

            if (dragX > buttonAreaX && dragX < buttonAreaX + listWidth && dragY > buttonAreaY
                    && dragY < buttonAreaY + 4 * itemHeight + 3 * buttonGap) {
                for (int row = 0; row < 4; ++row) {
                    // The first row whose bottom edge lies below dragY wins. A point in the gap
                    // between two buttons gives a negative difference for the next row, so the gap
                    // belongs to the row below it.
                    if (dragY - (buttonAreaY + row * buttonGap + row * itemHeight) < itemHeight) {
                        // Without touch and on pages 1 and 2, rows map to fixed indices with index
                        // 3 left out: page 1 gives 1, 2, 4, 5 and page 2 gives 2, 4, 5, 6. Any
                        // other page maps row to pageStart + row.
                        if (!DeviceInfo.isAvailable() && pageStart < 3) {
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
        } else if (wasClicked(menuUpArrowRect)) {
            // 1024 is one of the bits in the up mask 1028 tested below, so a click behaves like an
            // up key. 2048 likewise lies inside the down mask 2304.
            pendingKeys = 1024;
        } else if (wasClicked(menuDownArrowRect)) {
            pendingKeys = 2048;
        } else if (wasClicked(headerItemRect)) {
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
                if (isPointerInRect(buttonAreaX, buttonAreaY + row * itemHeight + row * buttonGap, listWidth, itemHeight)) {
                    if (!DeviceInfo.isAvailable() && pageStart < 3) {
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
        if (isPressedInRect(headerItemRect) && menuIndex == 0) {
            actionPending = true;
        } else {
            if (isPressedInRect(menuUpArrowRect)) {
                pendingAction = 35;
                actionPending = true;
            } else if (isPressedInRect(menuDownArrowRect)) {
                pendingAction = 36;
                actionPending = true;
            } else {
                for (int row = 0; row < 4; ++row) {
                    if (isInsideRect(buttonAreaX, buttonAreaY + row * itemHeight + row * buttonGap, listWidth, itemHeight)) {
                        if (!DeviceInfo.isAvailable() && pageStart < 3) {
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
                if (hasKeyMask(49184, false) && !selectionConfirmed) {
                    selectionConfirmed = true;
                    playEffect(24);
                } else if (hasKeyMask(1028, false) && !selectionConfirmed) {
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
                        if (activeMenu[menuIndex] == 4 && !DeviceInfo.isAvailable()) {
                            --menuIndex;
                        }

                        if (cursorRow < 0) {
                            cursorRow = 0;
                            --pageStart;
                            if (activeMenu[pageStart] == 4 && !DeviceInfo.isAvailable()) {
                                --pageStart;
                            }
                        }
                    } else if (menuIndex == 0) {
                        menuIndex = activeMenu.length - 1;
                        cursorRow = 3;
                        pageStart = 5;
                    }
                } else if (hasKeyMask(2304, false) && !selectionConfirmed) {
                    if (menuIndex < activeMenu.length - 1) {
                        playEffect(23);
                    }

                    if (menuIndex == 0) {
                        menuIndex = pageStart;
                        cursorRow = 0;
                    } else if (menuIndex < activeMenu.length - 1) {
                        ++cursorRow;
                        ++menuIndex;
                        if (activeMenu[menuIndex] == 4 && !DeviceInfo.isAvailable()) {
                            ++menuIndex;
                        }

                        if (cursorRow > 3) {
                            ++pageStart;
                            cursorRow = 3;
                        }

                        // After paging, a hidden id-4 entry may not open the page, or the first
                        // visible row would be blank.
                        if (activeMenu[pageStart] == 4 && !DeviceInfo.isAvailable()) {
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
                if (cursor.isFinished() && selectionConfirmed) {
                    selectionConfirmed = false;
                    cursor.reset();
                    activateMenuItem();
                }
            }
        }
    }

    private void initTextEntry() {
        setGameState(17);
        frameCounter = -1;
        tapLetterCount = 0;
        tapLetterIndex = 0;
        nameCharCount = 0;
        if (playerName != null && playerName.length() > 0) {
            // An existing name is kept, with the cursor after its last character.
            nameCharCount = playerName.length();
        } else {
            playerName = "";
            // An empty name resets the text width to the full 240 px.
            nameHintX = 240;
        }

        pendingTapKey = -1;
        nameFull = false;
    }

    private void activateMenuItem() {
        // This clears the first-visit flag and remembers the item so the menu can return to it.
        firstRun = false;
        lastMenuItem = menuIndex;
        switch (activeMenu[menuIndex]) {
            case 1:
                careerMode = true;
                challengeMode = false;
                currentLevel = 1;
                gridRow = 0;
                gridCol = 0;
                // Start at the first level that is not yet done
                for (int row = 0; row < 4; ++row) {
                    boolean rowFull = true;
                    for (int col = 0; col < 5; ++col) {
                        if (levelScores[col + row * 5] == 0) {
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

                if (DeviceInfo.isAvailable()) {
                    filledCount = 0;
                    // filledCount is refreshed only on touch devices and otherwise keeps its last
                    // value.
                    for (int cell = 0; cell < 20; ++cell) {
                        if (levelScores[cell] != 0) {
                            ++filledCount;
                        }
                    }
                }

                countCompletedRows();
                if (hasSave) {
                    textLines = null;
                    careerScreen = 1;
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
                careerMode = false;
                setGameState(32);
                break;
            case 3:
                if (hasSave) {
                    setGameState(16);
                } else {
                    initTextEntry();
                }

                careerMode = false;
                challengeMode = false;
                playEffect(24);
                break;
            case 4:
                openMoreGames();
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
                openConfirmDialog(7, 25);
                playEffect(24);
                break;
            default:
                break;
        }

    }

    private static void countCompletedRows() {
        if (unlockLevelsCheat) {
            // Extra lives force three rows and skip both the scan and the card animation.
            completedRows = 3;
        } else {
            int completed = 0;
            // Only leading full rows count; counting stops at the first row with an empty cell.
            // For example, cells 0-9 set and cell 10 zero give 2, even if row 3 is full.
            for (int rowIndex = 0; rowIndex < 4; ++rowIndex) {
                boolean rowFull = true;
                for (int col = 0; col < 5; ++col) {
                    if (levelScores[col + rowIndex * 5] == 0) {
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
                cardAnimation.setAnimation(42, 1);
            }

            completedRows = completed;
        }
    }

    private void drawAboutScreen(Graphics graphics) {
        drawBackground(graphics);
        titleSheet.drawFrame(graphics, 5, 120, 0, 0, 0, 0);
        // The clip keeps the scrolling text below the banner at the top.
        graphics.setClip(0, 50, 240, 350);
        // The "^" marker is replaced by the version. If the version attribute is absent, string
        // concatenation inserts "null".
        String aboutText = replaceToken(strings[0x00000073], "^", " " + MIDLET_VERSION);
        textRenderer.setPalette(3);
        // Text y is 200 - aboutScrollY, so a larger offset moves it up.
        textRenderer.drawSubstring(graphics, aboutText, 120, 200 - aboutScrollY, 1, 0, aboutText.length());
        textRenderer.setPalette(0);
        graphics.setClip(0, 0, 240, 400);
        drawSoftKeys(graphics, 46, 41);
    }

    private void updateAboutScroll() {
        if (isDragInside(80, 360, 40, 40)) {
            pendingKeys = 4112;
        } else if (isDragInside(120, 360, 40, 40)) {
            pendingKeys = 8256;
        }

        int[] lineIndices = new int[120];
        // Newlines and '|' separators are counted separately and added, so both count as line
        // breaks when measuring the text.
        int lineCount = SpriteSheet.splitLines(strings[0x00000073], 0, strings[0x00000073].length(), '\n', lineIndices)
                + SpriteSheet.splitLines(strings[0x00000073], 0, strings[0x00000073].length(), '|', lineIndices);
        // With no input the text scrolls up 2 px per frame. Down speeds it to 4, up reverses it at
        // 2, and an enabled scroll with no drag holds it still.
        int scroll = 2;
        if (scrollEnabled && !pointerDown) {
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
