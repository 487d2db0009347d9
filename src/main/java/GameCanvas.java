import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Screen and main-loop holder for the game. Nearly all state is static, so one instance is
 * assumed, and the static block at the end must finish before any of these fields are read.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static long lastFrameTime = 0L;
   private static boolean firstRun = true;
   public static boolean debugMode = false;
   public static String[] debugLines;
   public static int selectedLine = 0;
   public static int frameCounter = 0;
   public static int gameState = 0;
   public static Random random = new Random();
   public static int difficulty = 2;
   public static int subState = 0;
   public static SpriteSheet fontSheet = null;
   /**
    * This runs during class initialisation, so GloftAPL2.midlet must already be set when
    * GameCanvas is first touched. If it is still null, getAppProperty throws and the class fails
    * to initialise (ExceptionInInitializerError). The value is null when the descriptor has no
    * MIDlet-Version attribute.
    */
   public static final String MIDLET_VERSION = ((MIDlet) GloftAPL2.midlet).getAppProperty("MIDlet-Version");
   public static int loadStep = 0;
   private static boolean paused = false;
   private static boolean interrupted = false;
   private static SpriteSheet menuSheet = null;
   private SpriteSheet backgroundSheet = null;
   private SpriteSheet overlaySheet = null;
   private static SpriteSheet iconSheet = null;
   private static SpriteSheet buttonSheet = null;
   private static SpriteSheet arrowSheet = null;
   public static SpriteSheet titleSheet = null;
   public static SpriteSheet logoSheet = null;
   public static Sprite logoSprite = null;
   public static Sprite titleSprite = null;
   public static Sprite menuSprite = null;
   public static SpriteSheet hudSheet = null;
   public static SpriteSheet numberSheet = null;
   public static Sprite hudSprite = null;
   public static Sprite numberSprite = null;
   public static SpriteSheet tileSheet = null;
   public static SpriteSheet objectSheet = null;
   public static SpriteSheet effectSheet = null;
   public static SpriteSheet itemSheet = null;
   public static SpriteSheet panelSheet = null;
   public static SpriteSheet cursorSheet = null;
   public static Sprite cursorSprite = null;
   public static SpriteSheet characterSheet = null;
   public static SpriteSheet enemySheet = null;
   public static SpriteSheet bulletSheet = null;
   public static Sprite characterSprite = null;
   public static Sprite enemySprite = null;
   public static Sprite bulletSprite = null;
   public static SpriteSheet popupSheet = null;
   public static SpriteSheet dialogSheet = null;
   public static SpriteSheet portraitSheet = null;
   private Sprite dialogSprite = null;
   private static SpriteSheet shopSheet = null;
   private static SpriteSheet mapSheet = null;
   private SpriteSheet miniMapSheet = null;
   private SpriteSheet frameSheet = null;
   /**
    * Seven entries, the same count as the slot arrays below.
    */
   private Sprite[] layerSprites = new Sprite[7];
   private static SpriteSheet loadingSheet = null;
   private static SpriteSheet splashSheet = null;
   private static Sprite splashSprite = null;
   private static SpriteSheet resultSheet = null;
   private static SpriteSheet rankSheet = null;
   private static Sprite rankSprite = null;
   private static SpriteSheet softKeySheet = null;
   private static Sprite softKeySprite = null;
   private static int speedFactor = 1;
   private static boolean musicMuted = false;
   private static boolean vibrationOn = false;
   /**
    * -1 is the starting value for these three screen fields, so -1 cannot also be used as a real
    * screen number.
    */
   private static int pendingScreen = -1;
   private static int previousScreen = -1;
   private static int nextScreen = -1;
   private static int scrollStep = 1;
   /**
    * Nine entries, starting high and dropping to 1 from index 4 on.
    */
   private static final int[] STEP_TABLE = {6, 5, 4, 3, 1, 1, 1, 1, 1};
   /**
    * Reads STEP_TABLE while the class is initialising, so STEP_TABLE must stay declared above this
    * line (a forward reference will not compile). The start value is STEP_TABLE[0] = 6.
    */
   private static int currentStep = STEP_TABLE[0];
   private static String pendingMessage = null;
   private static String pendingTitle = null;
   private static int messageTimer = 0;
   private static int messageX = 0;
   private static int messageY = 0;
   private static int messageWidth = 0;
   private static int messageHeight = 0;
   private static int messagePage = 1;
   public static boolean exitRequested = false;
   public boolean running = true;
   public boolean suspended = false;
   public static boolean keyLocked = false;
   public long nextFrameTime = 0L;
   public static int tickCount;
   public static boolean needsRepaint = true;
   public static int pressedKey = 0;
   public static int releasedKey = 0;
   /**
    * Every menu index starts at -1 until a menu sets it.
    */
   public static int menuIndex = -1;
   public static int menuTop = -1;
   public static int menuBottom = -1;
   public static int menuCount = -1;
   public static int lastKey = -1;
   public static boolean keyRepeat = false;
   public static long keyTime = 0L;
   public static int keyHoldTicks = 0;
   public static int heldKey = -1;
   public static boolean touchActive = false;
   public static int touchMode = 1;
   public static boolean pointerPressed = false;
   public static boolean pointerReleased = false;
   public static int pointerX;
   public static int pointerY;
   public static int pressX;
   public static int pressY;
   /**
    * Fixed capacity of 64. spritePoolSize counts the used entries and must stay within 0..64.
    */
   public static Sprite[] spritePool = new Sprite[64];
   public static int spritePoolSize = 0;
   private static SpriteSheet particleSheet = null;
   private static Sprite particleSprite = null;
   private static int[] directionOrder = {0, 1, 2, 3};
   /**
    * Four entries, one per value in directionOrder (0..3). Keep both arrays the same length.
    */
   public static final int[] DIRECTION_TEXT_IDS = {453, 450, 451, 452};
   public static int currentDirection = 0;
   public static boolean directionLocked = false;
   public static int selectedItem = -1;
   /**
    * ITEM_ORDER, ITEM_PRICES and ITEM_NAME_IDS each hold ten entries and are read in parallel by
    * item index.
    */
   public static final int[] ITEM_ORDER = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
   public static final int[] LEVEL_ITEM_TYPES = {0, 2, 0, 3, 2, 1, 0, 4, 1, 0, 2, 0, 0, 1, 1, 2, 0, 5, 1, 1, 0, 0};
   /**
    * Prices never decrease along the array. The largest, 6,000,000, still fits in an int, while
    * the money total is kept in a long.
    */
   public static final int[] ITEM_PRICES = {10000, 15000, 20000, 20000, 50000, 100000, 500000, 2000000, 5000000, 6000000};
   public static final int[] ITEM_NAME_IDS = {163, 165, 170, 169, 162, 164, 161, 166, 168, 167};
   public static final int[] ITEM_DESC_IDS = {441, 440, 449, 448, 446, 442, 444, 443, 447, 445, 439};
   /**
    * The length comes from ITEM_NAME_IDS, so adding an item grows this array. It also grows
    * SAVE_RECORD_SIZE, which adds one byte per item. Counts are bytes, so each one is limited to
    * -128..127.
    */
   public static byte[] itemCounts = new byte[ITEM_NAME_IDS.length];
   public static long money = 0L;
   public static int itemCursor = 0;
   public static int itemScroll = 0;
   /**
    * The nine slot arrays are parallel: each has seven entries, indexed by the same slot number.
    */
   public static int[] slotX = new int[7];
   public static int[] slotY = new int[7];
   public static int[] slotWidth = new int[7];
   public static int[] slotHeight = new int[7];
   public static int[] slotFrame = new int[7];
   public static int[] slotState = new int[7];
   public static int[] slotTimer = new int[7];
   public static int[] slotValue = new int[7];
   public static int[] slotFlags = new int[7];
   public static SpriteSheet[] slotSheets = null;
   public static int lives = 3;
   public static int levelScore = 0;
   public static int bonusMultiplier = 2;
   public static int comboCount = 0;
   public static int comboTimer = 0;
   private boolean levelLoaded = false;
   public static int levelIndex = 0;
   private static boolean firstLevelStart = true;
   public static int stageIndex = 0;
   public static int stageTimer = 0;
   public static int stageProgress = 0;
   private static int stageStep = 1;
   public static int tutorialStep = -1;
   public static int tutorialTimer = 0;
   public static int hintIndex = 0;
   public static boolean hintVisible = false;
   public boolean hintShown = false;
   public static int cameraX;
   public static int cameraY;
   public static boolean cameraLocked;
   public static boolean cameraShaking;
   public static int shakeAmount;
   private static int shakeTimer;
   public static int targetScore;
   public static boolean showTarget;
   /**
    * These blank finals get their only assignment in the static block below. Removing that
    * assignment, or adding a second one, will not compile.
    */
   public static final boolean[] achievementUnlocked;
   public static final boolean[] achievementShown;
   public static final int[] achievementProgress;
   public static int[] achievementValues;
   /**
    * Twenty-four goals in rising order, one per achievement index. This matches the 24-entry
    * achievement arrays and ACHIEVEMENT_TEXT_IDS.
    */
   public static final int[] ACHIEVEMENT_GOALS;
   private static int achievementCursor;
   private static int achievementScroll;
   private static int achievementPopup;
   private static int achievementTimer;
   private static final int[][] scoreRows;
   public static int scoreRowIndex;
   /**
    * queueCapacity must equal queue.length (24). Change both together.
    */
   private int queueCapacity = 24;
   private int[] queue = new int[24];
   private int queueSize = 0;
   public static boolean queueEnabled;
   private static int popupDuration;
   public static boolean popupEnabled;
   private int popupStep = 1;
   private int popupIndex = -1;
   private static int popupX;
   private static int popupY;
   private boolean popupOpening = false;
   private boolean popupClosing = false;
   private int popupOffset = 0;
   private int popupAlpha = 0;
   private int popupFrame = 0;
   private static int scrollOffset;
   public boolean scrolling = false;
   private static int scrollLimit;
   private static int scrollMin;
   private static int scrollSpeed;
   public int scrollTarget = 0;
   public static long sessionStart;
   public static int sessionFrames;
   public static long playTime;
   public static int playMinutes;
   public static int playSeconds;
   private int idleTicks = 0;
   private static int soundVolume;
   private static Player musicPlayer;
   private static byte[][] soundData;
   private static int currentSound;
   public static boolean soundLooping;
   public static int queuedSound;
   public static int lastSound;
   public static final int[] MUSIC_IDS;
   private static int transitionX;
   private static int transitionY;
   private static int transitionStep;
   private static int transitionTimer;
   private static int transitionTarget;
   private static int transitionType;
   private static boolean transitionDone;
   public static SpriteSheet transitionSheet;
   public static Sprite transitionSprite;
   public static SpriteSheet weatherSheet;
   public static boolean weatherActive;
   private static int weatherType;
   private static int weatherSeed;
   private static int weatherTimer;
   public static SpriteSheet boardSheet;
   public static SpriteSheet pieceSheet;
   public static Sprite pieceSprite;
   public static int pieceCount;
   public static boolean pieceMoving;
   public int pieceFrame = 0;
   public static final int[] PIECE_TYPES;
   public static int pieceIndex;
   public static boolean boardDirty;
   public static boolean boardVisible;
   public int[] boardCells;
   public static int boardX;
   public static int boardY;
   public static int boardWidth;
   public static int boardHeight;
   private int boardOffset = -200;
   public static int boardScroll;
   public static final int[] SIDE_MENU_IDS;
   public static final int[] SIDE_ICON_IDS;
   public String[] wrappedLines;
   public int lineCount = 0;
   public int lineOffset = 0;
   public static final int[] SPEED_OPTIONS;
   public static boolean soundOn;
   public static boolean musicOn;
   public static int[] highScores;
   public static int[] highScoreLevels;
   public static boolean nameEntryActive;
   public static char currentChar;
   public static String enteredName;
   public static final char[][] KEYPAD_CHARS;
   public static int charIndex;
   public static int lastDigitKey;
   public static int[] ACHIEVEMENT_TEXT_IDS;
   public static int optionIndex;
   public static int optionScroll;
   public static int optionCount;
   public static int optionSelected;
   public static final int[] OPTION_TEXT_IDS;
   public static int dragStartX;
   public static int dragStartY;
   public static int dragLastX;
   public static int dragLastY;
   public static int viewWidth;
   public static int viewOffset;
   private static RecordStore recordStore;
   public static int saveSize;
   public static int saveVersion;
   public static byte[] saveBuffer;
   private static int savePosition;
   private static boolean saveLoaded;
   private static boolean saveDirty;
   private static boolean saveFailed;
   private static int[] levelStars;
   private static int statTotal;
   private static int statBest;
   private static int statGames;
   private static int statWins;
   private static int statLosses;
   private static int statStreak;
   private static int statBestStreak;
   private static int statTime;
   private static String statusText;
   private static int statusTimer;
   public static final int SAVE_RECORD_SIZE;
   public static final int[] LEVEL_TARGETS;
   private static int levelRows;
   public static int gridX;
   public static int gridY;
   public static int gridColumn;
   public static int gridRow;
   public static int startColumn;
   public static int startRow;
   public static int gridState;
   public static boolean gridSelected;
   public static boolean gridSwapping;
   public static boolean gridFalling;
   public int gridFrame = 0;
   public static boolean gridMatched;
   private static int matchCount;
   private static int matchTimer;
   private static String matchText;
   private static int chainCount;
   private static int chainTimer;
   private static int chainX;
   private static int chainY;
   private static int chainBonus;
   private static final int[] TILE_PATTERN;
   private int[] tileBuffer;
   private static int tileStep;
   private int tileColumns = 1;
   private int tileRows = 1;
   private int[] tileCounts = new int[6];
   private int tileCursor = 0;
   private boolean tileSelected = false;
   private boolean tileMoving = false;
   private boolean tileCleared = false;
   public static int clearedTiles;
   private boolean bonusActive = false;
   private int bonusTimer = 0;
   private static int[] frameTimes;
   private boolean timerRunning = false;
   private int timerTicks = 0;
   /**
    * Twelve thresholds in strictly falling order, from 320000 down to 160000.
    */
   private int[] scoreThresholds = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
   private boolean thresholdReached = false;
   public static int textId;
   public static int textWidth;
   public static String[] texts;
   private static String textFile;
   private static InputStream textStream;
   private static int textOffset;
   private static int textLength;
   private static int[] textOffsets;
   private static int textCount;
   private static short[] textIndex;
   private static int textPosition;
   public static int loadedPack;
   private static boolean packOpen;
   private static int packEntry;
   public static byte[] packData;
   public static int packSize;
   public static long packStart;
   public static long packEnd;
   public static byte[] resourceData;
   public static int resourceSize;
   private static short[] resourceTable;
   public static int resourceCount;
   public static String textEncoding;
   private static byte[] readBuffer;
   private static int[] fontWidths;
   private static String[] cachedStrings;
   private static int[] cachedStringIds;
   public static int touchButton;
   public static int touchButtonLast;
   public static int touchSlider;
   public static int touchSliderLast;
   public static int touchItem;
   public static int touchItemLast;
   public static int touchMenu;
   public static int touchMenuLast;
   public static boolean touchDragging;
   public static boolean touchHeld;
   public static int sliderValue;
   public static int sliderX;
   public static int sliderY;
   public static int sliderWidth;
   public static int sliderHeight;
   public static int sliderMin;
   public static int sliderMax;
   public static int sliderPos;
   public static int buttonWidth;
   public static int buttonHeight;
   public static int[] firstButtonRect;
   public static int[] secondButtonRect;
   public static boolean buttonPressed;
   public static int[] okButtonRect;
   public static int[] backButtonRect;
   public static int[] titleRect;
   public static int listX;
   public static int listY;
   public static int listWidth;
   public static int listHeight;
   public static int listRowHeight;
   public static int listSelected;
   public static int keyboardX;
   public static int keyboardY;
   public static int keyboardGap;
   public static int keyboardTop;
   public static int keyWidth;
   public static int keyHeight;
   public static char[] NAME_CHARS;
   public static int nameFieldX;
   public static int nameFieldY;
   public static int nameFieldHeight;
   public static int nameFieldWidth;
   public static int confirmY;
   public static int confirmWidth;
   public static int maxNameLength;
   public static int[] upArrowRect;
   public static int[] downArrowRect;
   public static int arrowSpacing;
   public int scrollBarX = 36;
   public int scrollBarY = 234;
   public int scrollBarWidth = 167;
   public int scrollBarHeight = 62;
   public static int[] pageUpRect;
   public static int[] pageDownRect;
   public static int pageIndex;
   public static int pageCount;
   public static int pageOffset;
   public static int softKeyRightX;
   public static int softKeyY;
   public static int softKeyLeftX;
   public static int softKeyHeight;
   public static int softKeyWidth;
   public static int softKeyMargin;
   public static boolean leftSoftPressed;
   public static boolean rightSoftPressed;
   public static int softKeyTimer;
   public static int softKeyPending;
   public static boolean confirmShown;
   public static boolean confirmAccepted;
   private static int rewardIndex;
   private static int rewardTimer;
   private static int rewardX;
   private static int rewardY;
   private static int rewardFrame;
   private int[] rewardValues = new int[5];
   private static final int[] REWARD_ICONS;
   private static final int[] REWARD_TEXT_IDS;
   private static byte[] rewardFlags;
   private static final int[] REWARD_DESC_IDS;
   private static final int[] PANEL_COLORS;
   private static final int[] BORDER_COLORS;
   private static final int[] TEXT_COLORS;
   private static final int[] HIGHLIGHT_COLORS;
   private static final int[] SHADOW_COLORS;
   public static int bannerX;
   public static int bannerY;
   public static boolean bannerVisible;
   public static boolean bannerSliding;
   public static boolean bannerClosed;
   public static boolean bannerTouched;
   public static boolean bannerDone;

   static {
      // The static block runs once, top to bottom, when the class loads. Several fields below are
      // computed from fields set earlier in the block, so statements cannot be reordered freely.
      int[] gradientColors = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
            -1367806, -3399168};
      cameraX = 0;
      cameraY = 0;
      cameraLocked = false;
      cameraShaking = false;
      shakeAmount = 0;
      shakeTimer = 0;
      targetScore = 250000;
      showTarget = true;
      achievementUnlocked = new boolean[24];
      achievementShown = new boolean[24];
      achievementProgress = new int[24];
      achievementValues = new int[24];
      // Goal i belongs to achievement i. For example, index 0 needs 1 and index 23 needs 500000.
      ACHIEVEMENT_GOALS = new int[]{1, 1, 5, 10, 15, 20, 50, 100, 250, 500, 1000, 5000, 10000, 15000, 20000, 25000, 30000, 35000,
            75000, 100000, 150000, 200000, 250000, 500000};
      achievementCursor = 0;
      achievementScroll = 0;
      achievementPopup = 0;
      achievementTimer = 0;
      // A jagged table with row lengths 5, 4, 5, 4, 5. Do not assume every row has five columns.
      scoreRows = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0}};
      scoreRowIndex = 0;
      queueEnabled = true;
      popupDuration = 150;
      popupEnabled = true;
      popupX = 129;
      popupY = 307;
      int[] paletteColors = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
            -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
            -3543932};
      scrollOffset = 0;
      scrollLimit = 40;
      // Derived from scrollLimit, so it must come after that assignment. With scrollLimit = 40
      // this gives -40, a symmetric range of -40..40.
      scrollMin = -scrollLimit;
      scrollSpeed = 60;
      sessionStart = 0L;
      sessionFrames = 0;
      playTime = 0L;
      playMinutes = 0;
      playSeconds = 0;
      soundVolume = 1;
      // Twenty-six sound slots. Each inner array stays null until data is stored in it.
      soundData = new byte[26][];
      currentSound = -1;
      soundLooping = false;
      queuedSound = -1;
      lastSound = -1;
      // Five music ids, 20 through 24.
      MUSIC_IDS = new int[]{20, 21, 22, 23, 24};
      transitionX = 0;
      transitionY = 0;
      transitionStep = 0;
      transitionTimer = 0;
      transitionTarget = -1;
      transitionType = 0;
      transitionDone = true;
      transitionSheet = null;
      transitionSprite = null;
      weatherSheet = null;
      weatherActive = false;
      weatherType = -1;
      weatherSeed = -30929;
      weatherTimer = 0;
      boardSheet = null;
      pieceSheet = null;
      pieceSprite = null;
      pieceCount = 0;
      pieceMoving = false;
      PIECE_TYPES = new int[]{3, 1, 2, 4, 8, 9, 10, 11, 12};
      pieceIndex = 0;
      boardDirty = false;
      boardVisible = true;
      boardX = 0;
      boardY = 0;
      boardWidth = 0;
      boardHeight = 0;
      SIDE_MENU_IDS = new int[]{13, 14};
      SIDE_ICON_IDS = new int[]{18, 19};
      SPEED_OPTIONS = new int[]{1, 3};
      soundOn = true;
      musicOn = true;
      // highScores and highScoreLevels are parallel, with 20 entries each. levelStars and
      // LEVEL_TARGETS also hold 20 entries.
      highScores = new int[20];
      highScoreLevels = new int[20];
      nameEntryActive = false;
      currentChar = ' ';
      enteredName = "";
      // Row k lists the characters for digit key k, and each row except row 0 ends with the digit
      // itself. Row lengths differ: 1, 2, 4, 4, 4, 4, 4, 5, 4, 5. Key 7 gives P, Q, R, S, 7, so
      // any cycling index must wrap on the row's own length.
      KEYPAD_CHARS = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}};
      charIndex = 1;
      lastDigitKey = 0;
      // Twenty-four consecutive text ids, 238 to 261, one per achievement index.
      ACHIEVEMENT_TEXT_IDS = new int[]{238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256,
            257, 258, 259, 260, 261};
      optionIndex = 0;
      optionScroll = 0;
      optionCount = 0;
      optionSelected = -1;
      OPTION_TEXT_IDS = new int[]{54, 55, 56, 47};
      dragStartX = -1;
      dragStartY = -1;
      dragLastX = -1;
      dragLastY = -1;
      viewWidth = 240;
      viewOffset = 0;
      recordStore = null;
      savePosition = 0;
      saveLoaded = false;
      saveDirty = false;
      saveFailed = false;
      levelStars = new int[20];
      statTotal = 0;
      statBest = 0;
      statGames = 0;
      statWins = 0;
      statLosses = 0;
      statStreak = 0;
      statBestStreak = 0;
      statTime = 0;
      statusText = "";
      statusTimer = 0;
      // The sum is 148 + 10 + 2 + 12 + 1 + 5 + 160 + 4 + 240 = 582 with ten items. The second term
      // tracks itemCounts.length, so the record size changes whenever the item list does.
      // itemCounts is initialised before this block, so its length is already known here.
      SAVE_RECORD_SIZE = 148 + 1 * itemCounts.length + 2 + 12 + 1 + 5 + 160 + 4 + 240;
      int[][] levelLayouts = {{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1}, {3, 3, 1},
            {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 3, 2, 1},
            {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
      // Twenty targets rising by 10000: the target for level i is 15000 + 10000 * i. For example,
      // level 0 needs 15000 and level 19 needs 205000.
      LEVEL_TARGETS = new int[]{15000, 25000, 35000, 45000, 55000, 65000, 75000, 85000, 95000, 105000, 115000, 125000, 135000,
            145000, 155000, 165000, 175000, 185000, 195000, 205000};
      int[] skyColors = {-14547914, -13433773, -12647833, -11795077, -11006837};
      int[] waterColors = {-15515765, -15184471, -15379523, -15180330, -14849812};
      int[] columnX = {0, 129, 0, 129};
      int[] columnY = {254, 254, 320, 320};
      int[] innerX = {5, 129, 5, 129};
      int[] textX = {10, 134, 10, 134};
      int[] textY = {259, 259, 325, 325};
      levelRows = 2;
      gridX = 0;
      gridY = 0;
      gridColumn = 0;
      gridRow = 0;
      // Copies the values just assigned to gridColumn and gridRow (both 0), so these two lines
      // must stay after them.
      startColumn = gridColumn;
      startRow = gridRow;
      gridState = 0;
      gridSelected = false;
      gridSwapping = false;
      gridFalling = false;
      gridMatched = false;
      matchCount = 0;
      matchTimer = 0;
      matchText = "";
      chainCount = 0;
      chainTimer = 0;
      chainX = 0;
      chainY = 0;
      chainBonus = 0;
      // Thirty-two entries, each in 0..3.
      TILE_PATTERN = new int[]{0, 0, 0, 0, 2, 2, 1, 1, 2, 1, 0, 1, 1, 3, 0, 3, 0, 0, 0, 0, 2, 2, 1, 2, 1, 0, 0, 3, 2, 3, 0, 1};
      tileStep = 1;
      clearedTiles = 0;
      // Sixty stored frame times.
      frameTimes = new int[60];
      textId = -1;
      textWidth = 240;
      packEntry = 0;
      textEncoding = "UTF-8";
      touchButton = -1;
      touchButtonLast = -1;
      touchSlider = -1;
      touchSliderLast = -1;
      touchItem = -1;
      touchItemLast = -1;
      touchMenu = -1;
      touchMenuLast = -1;
      touchDragging = false;
      touchHeld = false;
      sliderValue = 0;
      sliderX = 175;
      sliderY = 370;
      sliderWidth = 65;
      sliderHeight = 30;
      sliderMin = 0;
      sliderMax = 0;
      sliderPos = 0;
      buttonWidth = 200;
      buttonHeight = 35;
      // Each rect is {x, y, width, height}. The width and height are copied from buttonWidth and
      // buttonHeight at this moment, so those two must be assigned first. Changing them later does
      // not resize these rects.
      firstButtonRect = new int[]{20, 235, buttonWidth, buttonHeight};
      secondButtonRect = new int[]{20, 280, buttonWidth, buttonHeight};
      buttonPressed = false;
      okButtonRect = new int[]{80, 152, 80, 32};
      backButtonRect = new int[]{80, 322, 80, 118};
      titleRect = new int[]{18, 100, 202, 52};
      listX = 5;
      listY = 38;
      listWidth = 185;
      listHeight = 164;
      listRowHeight = 30;
      listSelected = -1;
      keyboardX = 27;
      keyboardY = 20;
      keyboardGap = 3;
      keyboardTop = 140;
      keyWidth = 26;
      keyHeight = 26;
      // Thirty-eight selectable characters: A to Z, two '-' entries, then 0 to 9.
      NAME_CHARS = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '-', '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
      nameFieldX = 195;
      nameFieldY = 25;
      nameFieldHeight = 30;
      nameFieldWidth = 180;
      confirmY = 280;
      confirmWidth = 118;
      // Names are capped at eight characters.
      maxNameLength = 8;
      upArrowRect = new int[]{105, 90, 35, 25};
      downArrowRect = new int[]{105, 270, 35, 25};
      arrowSpacing = 246;
      pageUpRect = new int[]{105, 72, 35, 25};
      pageDownRect = new int[]{105, 313, 35, 25};
      pageIndex = 0;
      pageCount = 0;
      pageOffset = 0;
      softKeyRightX = 171;
      softKeyY = 321;
      softKeyLeftX = 9;
      softKeyHeight = 30;
      softKeyWidth = 44;
      softKeyMargin = 30;
      int[] leftTabRect = {50, 40, 36, 26};
      int[] rightTabRect = {157, 40, 36, 26};
      int[] yesRect = {75, 120, 80, 40};
      int[] noRect = {75, 280, 80, 40};
      int[] upMarkRect = {227, 168, 12, 12};
      int[] downMarkRect = {227, 266, 12, 12};
      leftSoftPressed = false;
      rightSoftPressed = false;
      softKeyTimer = 0;
      softKeyPending = -1;
      confirmShown = false;
      confirmAccepted = false;
      rewardIndex = 0;
      rewardTimer = 0;
      rewardX = 0;
      rewardY = 0;
      rewardFrame = 0;
      // REWARD_ICONS, REWARD_TEXT_IDS, REWARD_DESC_IDS, rewardFlags and rewardValues all have five
      // entries, indexed by the same reward number.
      REWARD_ICONS = new int[]{21, 22, 23, 20, 25};
      REWARD_TEXT_IDS = new int[]{326, 327, 328, 325, 330};
      rewardFlags = new byte[5];
      REWARD_DESC_IDS = new int[]{321, 322, 323, 320, 330};
      // Every colour here is below 0x1000000, so the values carry only red, green and blue bytes
      // and no alpha byte. PANEL, BORDER and TEXT hold four entries each, HIGHLIGHT and SHADOW
      // three, so one index range cannot cover all five arrays.
      PANEL_COLORS = new int[]{6636987, 10688680, 9540661, 15111420};
      BORDER_COLORS = new int[]{12166855, 13533403, 11850115, 10397409};
      TEXT_COLORS = new int[]{13067322, 11042944, 2432799, 9645349};
      HIGHLIGHT_COLORS = new int[]{15967348, 7292735, 16244153};
      SHADOW_COLORS = new int[]{16039036, 11366481, 16113593};
      bannerVisible = false;
      bannerSliding = false;
      bannerClosed = false;
      bannerTouched = false;
      bannerDone = false;
      new StringBuffer(20);
   }
}
