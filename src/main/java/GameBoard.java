/*
 * Holds one game's board in static fields, so every method works on a single shared board that
 * callers reach through the class itself. Most declarations are lookup tables of sprite frame
 * numbers, offsets and score values, plus groups of same-prefixed arrays such as enemyX, enemyY
 * and enemyState. The methods shown run an event chooser. addProgress feeds packed counters,
 * selectNextEvent scans them for events that are ready, and trySelectEvent keeps the ready event
 * with the highest eventPriority, clearing the progress of each event it picks. Smaller helpers
 * record the view size, request garbage collection with a short pause, and seed the high-score
 * table through the shared Scene.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    private static Scene scene;
    private static Strings pieceView;
    private static IconSprite boardView;
    private static LevelData levelData2;
    private static Random rand = null;
    private static int screenWidth;
    private static int screenHeight;
    public static int frameDelay = 80;
    private static int viewX;
    private static int viewY;
    private static int globalOffsetX;
    private static int globalOffsetY;
    private static int scrollX;
    private static int scrollY;
    /**
     * Four unit (x, y) steps, one per axis direction. Graphics coordinates grow downward in y, so
     * the order is up, down, left, right.
     */
    private static final byte[][] DIRECTIONS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    private static byte[][] tileMap;
    private static byte[][] collisionMap;
    private static byte currentStage = -1;
    private static byte currentArea = -1;
    private static byte loadedStage = -1;
    private static Image backgroundImage2;
    private static Image spriteSheet;
    private static Image itemsImage;
    private static Image digitSheet;
    private static Sprite player;
    private static Sprite bubbleSpriteA;
    private static Sprite itemSprite;
    private static Sprite bubbleBigSprite;
    private static Sprite bulletSprite;
    private static Sprite backLayer;
    private static Sprite coinSprite;
    private static Sprite fireSprite;
    private static Sprite dinoSpriteB = null;
    private static Image[] frameImages;
    private static Sprite[] enemySprites;
    private static byte[] spriteIndex;
    private static Image backgroundImage3 = null;
    private static Image bossImage = null;
    private static Sprite iconSheet = null;
    private static Image bigItemImage = null;
    private static Image backgroundImage4 = null;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static byte[] mapData = null;
    public static Image bufferImage = null;
    public static Graphics bufferGraphics;
    private static byte playerState;
    private static byte playerDirection;
    private static byte playerFrame;
    private static byte playerAction;
    private static byte playerTimer;
    private static byte pendingAction = -1;
    private static int buttons = 0;
    private static int lastButtons = -1;
    private static byte dirX = 0;
    private static byte dirY = 0;
    private static byte moveX = 0;
    private static byte moveY = 0;
    private static byte activeState = 0;
    private static byte attackFrames = 0;
    private static byte animStep = 0;
    private static byte animSpeed = 1;
    private static byte animCounter = 0;
    private static byte jumpForce = -2;
    private static byte[] objectTypes;
    private static byte[] objectStates;
    private static byte[] objectFrames;
    private static byte[] objectTimers;
    private static byte objectCount;
    private static int objectLimit;
    private static int[] objectPool = null;
    private static int poolSize = 0;
    private static Sprite poolSprite = null;
    private static boolean running = false;
    private static boolean available = false;
    private static boolean disposed = false;
    private static boolean started = false;
    private static int score = 0;
    private static int bestScore = 0;
    private static int bonusScore = 0;
    private static int posX;
    private static int posY;
    private static int velX;
    private static int velY;
    private static byte facing = 0;
    private static byte landed = 0;
    private static int targetX;
    private static int targetY;
    private static int boundLeft;
    private static int boundRight;
    private static int boundBottom;
    private static byte doorSeq = 0;
    private static boolean doorUnlocked = false;
    /**
     * Five entries, the same length as WALK_FRAMES below. Both tables change value between index 2
     * and index 3.
     */
    private static final byte[] WALK_OFFSETS = {0, 0, 0, 2, 2};
    private static final byte[] WALK_FRAMES = {5, 5, 5, 7, 7};
    private static final byte[] RUN_FRAMES = {1, 2, 3, 4};
    /**
     * Each left-facing table is its right-facing partner plus a fixed amount. Here it is plus 5 (1
     * becomes 6, 4 becomes 9); the jump and fall pairs differ by 2, and the duck and shoot pairs
     * by 1. If one table of a pair is edited, that offset no longer holds.
     */
    private static final byte[] RUN_FRAMES_LEFT = {6, 7, 8, 9};
    private static final byte[] JUMP_FRAMES = {10, 11};
    private static final byte[] FALL_FRAMES = {14, 15};
    private static final byte[] JUMP_FRAMES_LEFT = {12, 13};
    private static final byte[] FALL_FRAMES_LEFT = {16, 17};
    /**
     * Twenty-four entries: frames 22 to 25 cycled three times, then 26 to 29 cycled three times.
     */
    private static final byte[] SPIN_FRAMES = {22, 23, 24, 25, 22, 23, 24, 25, 22, 23, 24, 25, 26, 27, 28, 29, 26, 27, 28, 29,
            26, 27, 28, 29};
    private static final byte[] HIT_FRAMES = {34, 35};
    private static final byte[] DUCK_FRAMES = {18, 18};
    private static final byte[] DUCK_FRAMES_LEFT = {19, 19};
    private static final byte[] BLINK_FRAMES = {0, 1, 2, 3};
    /**
     * Each value is held for two consecutive entries, so the sixteen entries give eight distinct
     * steps.
     */
    private static final byte[] IDLE_FRAMES = {0, 0, 6, 6, 1, 1, 7, 7, 2, 2, 8, 8, 5, 5, 11, 11};
    private static final byte[] SHOOT_FRAMES = {13, 16, 19};
    private static final byte[] SHOOT_FRAMES_LEFT = {14, 17, 20};
    private static final byte[] DEATH_FRAMES = {21, 22, 23, 24, 23, 24};
    /**
     * Ten entries, as many as there are rows in ANIM_SEQUENCES. Rows 1 to 3 of that table are each
     * one eight-entry pattern written out three times, and the value here for those rows is 8. The
     * last six rows hold a single frame each, and their value here is 1.
     */
    private static final byte[] ANIM_LENGTHS = {1, 8, 8, 8, 1, 1, 1, 1, 1, 1};
    private static final byte[][] ANIM_SEQUENCES = {{12, 15, 18},
            {25, 25, 26, 26, 27, 27, 26, 26, 25, 25, 26, 26, 27, 27, 26, 26, 25, 25, 26, 26, 27, 27, 26, 26},
            {31, 31, 32, 32, 33, 33, 32, 32, 31, 31, 32, 32, 33, 33, 32, 32, 31, 31, 32, 32, 33, 33, 32, 32},
            {28, 28, 29, 29, 30, 30, 29, 29, 28, 28, 29, 29, 30, 30, 29, 29, 28, 28, 29, 29, 30, 30, 29, 29}, {34},
            {35}, {36}, {37}, {38}, {39}};
    private static final byte[] BUBBLE_FRAMES = {0, 1, 2};
    private static final byte[] BUBBLE_POP_FRAMES = {2, 3, 4};
    private static final byte[] BUBBLE_FLOAT_FRAMES = {1, 2};
    private static int[] bubbleX = null;
    private static int[] bubbleY = null;
    private static int[] bubbleState = null;
    /**
     * One triangle-wave cycle of sixteen steps that stays between -2 and 2, with each value held
     * for two steps.
     */
    private static final int[] FLOAT_WAVE = {0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2, -1, -1};
    /**
     * Rises to -3 and returns symmetrically over five steps.
     */
    private static final int[] BOUNCE_OFFSETS = {-1, -2, -3, -2, -1};
    /**
     * Six positions 16 apart, from 64 to 144, all on the row y = 48.
     */
    private static final int[] COLUMN_X = {64, 80, 96, 112, 128, 144};
    private static final int[] COLUMN_Y = {48, 48, 48, 48, 48, 48};
    private static byte bubbleCount;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyVelX;
    private static int[] enemyVelY;
    private static int[] enemyState;
    private static int[] enemyType;
    private static int[] enemyTimer;
    private static byte[] enemyFlags = null;
    private static int[] itemX = null;
    private static int[] itemY = null;
    private static int[] itemType = null;
    private static int[] itemTimer = null;
    private static int[] itemState = null;
    private static int[] itemValue = null;
    /**
     * Ten entries, matching the ten rows of each enemy frame table below. ENEMY_ANGRY_SPEEDS is
     * identical except at index 9, where it holds 2 instead of 0.
     */
    private static final byte[] ENEMY_SPEEDS = {0, 4, 4, 4, 2, 2, 2, 2, 4, 0};
    private static final byte[] ENEMY_ANGRY_SPEEDS = {0, 4, 4, 4, 2, 2, 2, 2, 4, 2};
    private static final byte[] ENEMY_JUMP = {0, 2, 4};
    /**
     * Mirrored against the next table: entries at the same index always sum to 47, for example 8
     * with 39 and 23 with 24.
     */
    private static final byte[] ENEMY_WALK_FRAMES = {8, 9, 10, 11, 12, 13, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 18, 19, 20,
            21, 22, 23};
    private static final byte[] ENEMY_WALK_FRAMES_LEFT = {39, 38, 37, 36, 35, 34, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 29, 28, 27,
            26, 25, 24};
    /**
     * Mirrored the same way against the left table, with each pair summing to 39, for example 4
     * with 35 and 19 with 20.
     */
    private static final byte[] ENEMY_TRAPPED_FRAMES = {4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    private static final byte[] ENEMY_TRAPPED_FRAMES_LEFT = {35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20};
    /**
     * Ten rows whose lengths (2, 8, 8, 8, 4, 4, 4, 4, 8, 2) match ENEMY_MOVE_RIGHT_FRAMES row for
     * row. The right-facing rows always count up from 0.
     */
    private static final byte[][] ENEMY_MOVE_LEFT_FRAMES = {{2, 3}, {15, 14, 13, 12, 11, 10, 9, 8}, {47, 46, 45, 44, 43, 42, 41, 40},
            {15, 14, 13, 12, 11, 10, 9, 8}, {0, 1, 2, 3}, {39, 38, 37, 36}, {7, 6, 5, 4}, {0, 1, 2, 3},
            {15, 14, 13, 12, 11, 10, 9, 8}, {2, 3}};
    private static final byte[][] ENEMY_MOVE_RIGHT_FRAMES = {{0, 1}, {0, 1, 2, 3, 4, 5, 6, 7}, {0, 1, 2, 3, 4, 5, 6, 7},
            {0, 1, 2, 3, 4, 5, 6, 7}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3, 4, 5, 6, 7},
            {0, 1}};
    /**
     * Rows 0 and 9 are the same six entries; every other row has four entries.
     */
    private static final byte[][] ENEMY_ATTACK_FRAMES = {{6, 6, 5, 5, 4, 4}, {16, 16, 17, 17}, {48, 48, 49, 49}, {16, 16, 17, 17},
            {4, 4, 5, 5}, {40, 40, 41, 41}, {8, 8, 9, 9}, {4, 4, 5, 5}, {16, 16, 17, 17}, {6, 6, 5, 5, 4, 4}};
    /**
     * Rows 0 and 9 are twelve zeros, while every other row holds six consecutive frame numbers.
     */
    private static final byte[][] ENEMY_DEATH_FRAMES = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {18, 19, 20, 21, 22, 23},
            {50, 51, 52, 53, 54, 55}, {18, 19, 20, 21, 22, 23}, {6, 7, 8, 9, 10, 11}, {42, 43, 44, 45, 46, 47},
            {10, 11, 12, 13, 14, 15}, {6, 7, 8, 9, 10, 11}, {18, 19, 20, 21, 22, 23},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    private static int[] shotX;
    private static int[] shotY;
    private static int[] shotVelX;
    private static int[] shotVelY;
    private static int[] shotState;
    private static int[] shotType;
    private static int[] shotTimer;
    private static int[] shotOwner;
    private static int[] shotFrame;
    private static int[] shotRange;
    private static int[] shotFlags;
    private static int shotCount;
    private static int shotDelay;
    private static int shotMax;
    private static int[] shotSlots;
    private static byte shotIndex;
    /**
     * Holds the identity order 0 to 8.
     */
    private static final byte[] SLOT_ORDER = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static byte bossPhase = 0;
    private static int bossHealth;
    private static boolean bossActive;
    private static boolean bossHit;
    private static boolean bossDefeated;
    private static boolean bossEntering;
    private static int bossX;
    private static int bossY;
    private static int bossVelX;
    private static int bossVelY;
    private static int bossTimer;
    private static int bossFrame;
    private static int bossState;
    private static int bossAttackTimer;
    private static int bossMaxHealth;
    private static int[] bossShotX;
    private static int[] bossShotY;
    private static int[] bossShotVelX;
    private static int[] bossShotVelY;
    private static int[] bossShotState;
    private static int[] bossShotTimer;
    private static int[] bossShotFrame;
    private static int[] bossShotType;
    private static int[] bossShotFlags;
    private static final byte[] BOSS_FRAMES = {8, 7, 6};
    private static final byte[] BOSS_HIT_FRAMES = {10, 11, 12};
    private static final byte[] BOSS_SHOT_FRAMES = {2, 3, 4};
    private static final byte[] BOSS_FLASH_FRAMES = {22, 23, 22, 23};
    private static final byte[] BOSS_DEATH_FRAMES = {24, 25, 26, 27, 28, 29};
    /**
     * ITEM_FRAMES_LEFT below matches this table except in rows 0 and 1, which hold 13 instead of
     * 5.
     */
    private static final byte[][] ITEM_FRAMES = {{5}, {5}, {15, 16, 17, 18}, {19, 20, 21}, {9, 14}, {0, 0, 1, 1},
            {15, 16, 17, 18}};
    private static final byte[][] ITEM_FRAMES_LEFT = {{13}, {13}, {15, 16, 17, 18}, {19, 20, 21}, {9, 14}, {0, 0, 1, 1},
            {15, 16, 17, 18}};
    private static int[] itemSlots;
    private static byte difficulty;
    /**
     * Two rows of six columns. In every column exactly one of BONUS_TABLE and PENALTY_TABLE is
     * non-zero; column 4 is the only one where the penalty is the non-zero side.
     */
    private static final int[][] BONUS_TABLE = {{15000, 10000, 12000, 12000, 0, 4000}, {15000, 10000, 12000, 12000, 0, 6000}};
    private static final int[][] PENALTY_TABLE = {{0, 0, 0, 0, 4000, 0}, {0, 0, 0, 0, 6000, 0}};
    /**
     * Six entries made of three values, each repeated twice.
     */
    private static final byte[] SOUND_IDS = {100, 100, 101, 101, 102, 102};
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectType;
    private static int[] effectTimer;
    private static int[] effectFrame;
    // Each entry packs the current count in the low 16 bits and its threshold in the high 16 bits.
    private static int[] counters = null;
    private static int counterCount = 0;
    private static byte[] eventPriority = null;
    private static int selectedEvent = -1;
    private static int[] popupX;
    private static int[] popupY;
    private static byte popupCount;
    private static final int[] DIGIT_FRAMES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Each entry is the matching DIGIT_FRAMES entry plus 10.
     */
    private static final int[] SMALL_DIGIT_FRAMES = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * Sixteen ascending values spaced 3 apart, except for one gap of 4 between 28 and 32.
     * WAVE_FRAMES has the same count, running from 21 through 36.
     */
    private static final int[] WAVE_PHASES = {1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 32, 35, 38, 41, 44, 47};
    private static final int[] WAVE_FRAMES = {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36};
    private static boolean waveActive;
    private static int waveX;
    private static int waveY;
    private static int[] waveOffsets;
    private static final int[] WAVE_HEIGHTS = {8, 10, 12, 14, 16, 18, 20};
    private static int waveTimer = 0;
    private static byte[][] menuLayout = {{0, 0, 9}, {0, 0, 8}, {6, 7, 1}};
    private static byte[][] menuLinks = {{3, 2, 4}, {2, 3, 5}};
    /**
     * Three (x, y) unit steps.
     */
    private static byte[][] menuMoves = {{1, 0}, {-1, 0}, {0, 1}};
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleLife;
    private static int particleCount;
    private static final byte[] SINGLE_FRAME = {0};
    private static final byte[] POWER_LEVELS = {1, 2, 4, 6};
    private static final byte[] POWER_STEPS = {0, 0, 1, 1};
    private static final byte[] PANEL_X = {0, 32, 96};
    private static final byte[] PANEL_Y = {57, 57, 0};
    /**
     * PANEL_HEIGHTS holds the same values, so each panel's width equals its height.
     */
    private static final byte[] PANEL_WIDTHS = {32, 48, 96};
    private static final byte[] PANEL_HEIGHTS = {32, 48, 96};
    private static final byte[] SHAKE_STRENGTH = {2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    /**
     * Fourteen offsets that alternate in sign while their size grows to 6 and then shrinks back to
     * 0.
     */
    private static final byte[] SHAKE_OFFSETS = {0, -2, 2, -4, 4, -6, 6, -6, 6, -4, 4, -2, 2, 0};
    private static final byte[] ICON_X = {0, 32, 64};
    private static final byte[] ICON_Y = {0, 0, 0};
    private static final int[] BAR_RATES = {29333, 22000, 14667};
    /**
     * Holds the three BAR_RATES values in reverse order.
     */
    private static final int[] BAR_RATES_REVERSED = {14667, 22000, 29333};
    private static int barValue;
    private static int barTarget;
    private static int barMax;
    private static int barSpeed;
    private static Image fontImage;
    private static Sprite fontSprite = null;
    private static byte[] fontOffsetsY = {0, 0, 59};
    private static byte[] fontHeights = {24, 8, 24};
    /**
     * Each glyph's x equals the previous glyph's x plus its width from glyphWidths. In row 0, for
     * example, glyph 7 starts at 34 + 6 = 40, and glyph 8 starts at 40 + 7 = 47.
     */
    private static byte[][] glyphX = {{0, 5, 10, 16, 22, 28, 34, 40, 47, 53}, {0, 10, 20, 32, 44, 56, 68, 80, 94, 106},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 72}};
    private static byte[][] glyphWidths = {{5, 5, 6, 6, 6, 6, 6, 7, 6, 6}, {10, 10, 12, 12, 12, 12, 12, 14, 12, 12},
            {8, 8, 8, 8, 8, 8, 8, 8, 8, 8}};
    /**
     * Every glyph in a row has the same height: 8 in rows 0 and 2, and 16 in row 1.
     */
    private static byte[][] glyphHeights = {{8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, {16, 16, 16, 16, 16, 16, 16, 16, 16, 16},
            {8, 8, 8, 8, 8, 8, 8, 8, 8, 8}};
    private static int textX = 0;
    private static int textY = 0;
    private static int textWidth;
    private static int[] textBuffer = null;
    private static int[] stageOrder = {4, 5, 6, 7, 8, 9};
    private static int[] shuffleOrder = {0, 1, 2, 3, 4, 5, 2, 0, 4, 1, 5, 3, 1, 0, 2, 4};
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int menuTimer;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int titleTimer;
    private static int titleState;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int blinkTimer;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageState;
    /**
     * Exactly ten names, which is the count initHighScores loops over. Raising that loop bound
     * without adding names would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] DEFAULT_NAMES = {"A.B", "C.D", "E.F", "G.H", "I.J", "K.L", "M.N", "O.P", "Q.R", "S.T"};
    private static final int[] TITLE_IMAGE_IDS = {20, 21, 15, 19, 34, 33, 69, 68, 67, 66, 65};
    private static int loadStep = 0;
    private static byte[] saveData;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static byte currentSound = -1;
    /**
     * Eight thresholds in strictly ascending order.
     */
    private static final int[] SCORE_THRESHOLDS = {10000, 50000, 100000, 250000, 500000, 750000, 1000000, 9999999};
    private static int rankIndex = 0;
    /**
     * The sequences have lengths 6, 5, 6 and 6, so the six-byte SEQUENCE_INPUT can hold the
     * longest one. Every entry lies within the DIGIT_KEYS range.
     */
    private static final byte[][] KEY_SEQUENCES = {{55, 51, 52, 54, 50, 55}, {50, 55, 50, 52, 54}, {54, 50, 51, 52, 54, 51},
            {50, 52, 51, 51, 55, 55}};
    private static int forcedEvent = -1;
    private static int eventTimer;
    private static boolean paused = false;
    private static boolean pauseRequested = false;
    private static int sequenceIndex = 0;
    private static final byte[] SEQUENCE_INPUT = new byte[6];
    private static byte sequenceLength;
    /**
     * The values 48 to 57 are the Canvas key codes KEY_NUM0 to KEY_NUM9, which are also the
     * character codes of '0' to '9'.
     */
    private static final int[] DIGIT_KEYS = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    private static boolean keyUp = false;
    private static boolean keyDown = false;
    private static boolean keyLeft = false;
    private static boolean keyRight = false;
    public static final int[] STATS = new int[9];
    private static boolean keyFire = false;
    private static boolean keyFireHeld = false;
    private static int keyRepeat = 0;
    private static int keyHoldTime = 0;
    private static int[] scoreDigits = new int[17];
    private static final int[] RANK_IMAGE_IDS = {71, 72, 73, 74, 75, 76, 77};
    /**
     * Thirteen values that are symmetric around the middle entry. Indices 5 to 7 are zero, and the
     * values grow in size outward to ±7000.
     */
    private static final int[] SCORE_ADJUSTMENTS = {-7000, -5000, -2000, -1000, -1000, 0, 0, 0, 1000, 1000, 2000, 5000, 7000};
    private static boolean replayActive = false;
    private static int[] replayKeys = null;
    private static int[] replayTimes = null;
    private static int[] replayX = null;
    private static int[] replayY = null;
    private static int[] replayStates = null;
    private static int[] replayFrames = null;
    private static int[] replayFlags = null;
    private static int replayIndex = 0;
    private static int replayLength = 0;
    private static int replayTimer = 0;
    private static long lastActivity = 0L;
    private static String titleText = null;
    private static String messageText = null;
    private static String promptText = null;
    private static String scoreText = null;
    private static String rankText = null;
    private static byte[] textBytes;
    private static byte[] recordData = null;
    private static Image overlayImage;
    private static int overlayX;
    private static int overlayY;
    private static byte selectedRow = -1;
    private static byte selectedColumn = -1;
    private static byte rowStep = 1;
    private static byte columnStep = 1;
    private static int gridX;
    private static int gridY;
    private static byte gridState;
    private static int comboCount = 0;
    private static int comboTimer = 0;
    private static int comboScore = 0;
    private static boolean firstRun = true;
    private static final int[] ROTATION_IMAGE_IDS = {17, 15, 16, 19, 63, 64, 65, 68};
    /**
     * Holds the same eight ids as ROTATION_IMAGE_IDS in a different order. It is not a plain
     * reversal of that table.
     */
    private static final int[] ROTATION_IMAGE_IDS_REVERSED = {15, 68, 19, 65, 16, 64, 63, 17};
    private static final byte[] SCRATCH_BUFFER = new byte[100];
    private static final byte[] HINT_IMAGE_IDS = {29, 27, 31, 32, 33, 34, 41, 30, 26, 21};
    private static final int[] BONUS_POINTS = {100, 200, 300, 500, 1000, 2000, 3000, 0};
    /**
     * Twenty-nine entries, every one drawn from the values 0, 1, 3, 4, 5 and 6.
     */
    private static final byte[] ITEM_KINDS = {0, 0, 0, 1, 1, 1, 4, 4, 4, 6, 6, 6, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1, 6,
            6, 4};
    /**
     * Seventy-eight rows of four ints each. The largest image id in the tables above is 77, so
     * every id there is a valid row index.
     */
    private static int[][] imageRegions = new int[78][4];
    /**
     * Twelve values that never decrease; 10000, 20000 and 30000 each appear twice.
     */
    private static final int[] EXTEND_SCORES = {10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000, 80000,
            90000};

    // Raises the current count of a counter, capped at its threshold.
    private static void addProgress(int amount, int index) {
        int value;
        // The capped result can never exceed the threshold. For example, with counters[i] = (10 <<
        // 16) | 7 and amount 5, the sum 12 is greater than 10, so 10 is stored.
        if ((value = (counters[index] & 0xffff) + amount) > (counters[index] >> 16 & 0xffff)) {
            value = counters[index] >> 16 & 0xffff;
        }
        // Only the low 16 bits are cleared before the OR, so the threshold in the high half is
        // kept unchanged.
        counters[index] &= ~0xffff;
        counters[index] |= value;
    }

    // Picks the highest-priority event whose counter has reached its threshold.
    private static void selectNextEvent() {
        // Starts from -1, so a scan that finds nothing ready leaves selectedEvent at -1.
        selectedEvent = -1;
        // A forced event skips the counter scan and its priority check, and it is reset to -1 so
        // that it fires only once.
        if (forcedEvent >= 0) {
            selectedEvent = forcedEvent;
            forcedEvent = -1;
            return;
        }
        for (int index = 0; index < counters.length; index++) {
            if (index == 3) {
                // Counter 3 drives events 3 to 5 at successive thresholds.
                int current = counters[3] & 0xffff;
                // Events 5, 4 and 3 are tried in that order, against thresholds of +2, +1 and +0.
                // Ties in priority go to the event tried first, because trySelectEvent replaces
                // the pick only on a strictly higher priority. The check uses the local current,
                // so counter 3 being cleared by an earlier pick does not stop the later tries.
                for (int step = 2; step >= 0; step--) {
                    if (current >= (counters[3] >> 16 & 0xffff) + step) {
                        trySelectEvent(3 + step);
                    }
                }
                // The loop's own increment follows this jump, so the scan goes 3 + 7 = 10, then
                // 11. Counters 4 to 10 are therefore never checked here.
                index += 7;
            } else if ((counters[index] & 0xffff) >= (counters[index] >> 16 & 0xffff)) {
                trySelectEvent(index);
            }
        }
    }

    /**
     * Makes index the current pick only when its eventPriority is strictly higher than the pick so
     * far, and returns whether it did. Progress is cleared at the moment an index becomes the
     * pick, so an event that is displaced later in the same scan has still lost its count. A
     * negative index is rejected before it is used to read eventPriority.
     */
    private static boolean trySelectEvent(int index) {
        if (index < 0) {
            return false;
        }
        // With no pick yet, the bar is -1, so any event with a non-negative priority can win. An
        // event whose priority is -1 or lower is never picked by this path.
        if (eventPriority[index] > (selectedEvent < 0 ? (byte) -1 : eventPriority[selectedEvent])) {
            selectedEvent = index;
            // Events 3 to 5 all share counter 3, so picking any of them clears that one counter.
            // Each other index clears its own counter. Only the count is cleared; the threshold
            // stays.
            if (index >= 3 && index <= 5) {
                counters[3] &= ~0xffff;
            } else {
                counters[index] &= ~0xffff;
            }
            return true;
        }
        return false;
    }

    /**
     * Requests a garbage collection, then pauses 50 ms so the collector has time to run. Any
     * exception from the sleep, including an interruption, is swallowed.
     */
    private static void sleepAndGC() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception localException) {
        }
    }

    /**
     * Only records the two sizes; nothing that depends on them is recomputed here.
     */
    public static void setViewSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Replaces all high scores with the ten defaults and then calls scene.save().
     */
    public static void initHighScores() {
        // Also sets the static scene field, which later code in this class reads.
        scene = GameMain.scene;
        scene.clearHighScores();
        for (int i = 0; i < 10; i++) {
            // Scores fall by 100000 per entry, from 1000000 at i = 0 to 100000 at i = 9.
            scene.addHighScore(DEFAULT_NAMES[i], 1000000 - i * 100000);
        }
        scene.save();
    }
}
