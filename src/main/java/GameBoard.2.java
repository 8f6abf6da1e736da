/*
 * Holds one game's board state in static fields and parallel arrays, and provides setup, slot
 * pooling, enemy mode changes and bubble firing. initResources must run first: it takes the shared
 * scene, sound and level objects from Effects, loads sounds and images, and allocates the random
 * source, timers and tile map that the other methods read. The init*Arrays methods then size each
 * group of per-slot arrays. Each enemy, shot and ball slot packs its state into one int of bit
 * fields, with bit 0 marking the slot in use. shootBubble and updateEnemies read and change those
 * fields through spawnEnemy, setEnemyMode and the pool helpers.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    private static Scene scene;
    private static Strings pieceView;
    private static IconSprite boardView;
    private static LevelData levelData2;
    /**
     * Null until initResources creates it; the enemy state code and the start-up tables draw from
     * it.
     */
    private static Random random = null;
    private static int screenWidth;
    private static int screenHeight;
    private static int currentMode;
    private static int score;
    private static int bestScore;
    private static int level;
    private static int counter;
    private static byte[][] mapGrid;
    private static byte[][] collisionMap;
    /**
     * Holds the id returned by loadSound in initResources, cast to byte; it stays -1 until that
     * runs. The two fields below work the same way.
     */
    private static byte lastDirection = ((byte) (-1));
    private static byte exitMenuItem = ((byte) (-1));
    private static byte musicIdC = ((byte) (-1));
    private static Image backgroundImage2;
    private static Image spriteSheet;
    private static Image digitSheet;
    private static Sprite player;
    private static Sprite bubbleSpriteA;
    private static Sprite itemSprite;
    private static Sprite bubbleBigSprite;
    private static Sprite bulletSprite;
    private static Sprite fireSprite;
    private static Sprite coinSprite;
    private static Sprite backLayer;
    private static Sprite dinoSpriteB = null;
    private static Image[] frameImages;
    private static Sprite activeLayer = null;
    private static int viewX;
    private static int viewY;
    private static int boardWidth;
    private static int boardHeight;
    private static byte[] tileMap = null;
    private static int bonusCount3 = 0;
    private static int lastPhase = -1;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static byte[] animTable;
    private static byte[] bufferD;
    private static int itemCount;
    private static int[] timers = null;
    private static Sprite bossSprite = null;
    private static int playerX;
    private static int playerY;
    private static byte facing = 0;
    private static int[] rankValues = null;
    private static int[] pointsTable = null;
    private static int[] bonusTable = null;
    private static byte activeLimit;
    private static int[] playerPool;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] heightBuffer;
    private static int[] indexBuffer;
    private static int[] colorBuffer;
    private static int[] spriteFlags;
    private static byte[] bubbleTable = null;
    private static int[] baseFramesA = null;
    private static int[] baseFramesB = null;
    private static int[] altBaseX = null;
    private static int[] altBaseY = null;
    private static int[] enemyPhase = null;
    private static int[] enemyCooldown = null;
    private static int[] enemyActive;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] enemyStartX;
    private static int[] enemyStartY;
    private static int[] deltaX;
    private static int[] deltaY;
    private static int[] enemyAnim;
    private static int[] enemyTimer;
    private static int[] animCounters;
    private static int[] edgeTable;
    private static int activeIndex;
    private static int fallDelay;
    private static int bounceCount;
    private static int[] cellInfo;
    private static byte enemyCount2;
    private static boolean active;
    private static int[] bubbleX;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyPrevX;
    private static int[] bubbleTime;
    private static int[] bubbleLinked;
    private static int[] accel;
    private static int[] bubbleColor;
    private static int[] accelFrac;
    private static int[] bubbleFlags;
    /**
     * setBubbleType type 1 uses this table's length minus one, here 5, as a frame index.
     */
    private static final byte[] bubbleFrames = {100, 100, 101, 101, 102, 102};
    private static int[] doorSlots;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballVelX;
    private static int[] ballVelY;
    private static int[] levelData = null;
    private static int inputFlags = 0;
    private static byte[] levelDataFlags = null;
    private static int[] ballFlags;
    private static int[] ballTimers;
    private static byte comboCount;
    private static int[] aiTargets;
    private static int[] bubbleAttrs;
    private static int[] bubbleX2;
    private static int[] bubbleY;
    private static int[] bubbleDelay;
    private static int[] bubbleSlots;
    private static int activeBubbles;
    private static Image bonusSprite;
    private static Sprite lastSprite = null;
    /**
     * One row of per-digit widths for each of three digit sets; layoutHud reads row 2, which is 8
     * wide for every digit.
     */
    private static byte[][] digitWidths = {{5, 5, 6, 6, 6, 6, 6, 7, 6, 6}, {10, 10, 12, 12, 12, 12, 12, 14, 12, 12},
            {8, 8, 8, 8, 8, 8, 8, 8, 8, 8}};
    private static int[] attackCounts = null;
    private static int hudLeft;
    private static int hudTop;
    private static int buttonX;
    private static int buttonY;
    private static int buttonWidth;
    private static int buttonHeight;
    private static int hudX3;
    private static int hudY3;
    private static int bestX;
    private static int bestY;
    private static int coinX;
    private static int coinY;
    private static int hudX5;
    private static int hudY6;
    private static int infoX;
    private static int infoY;
    private static int heartX;
    private static int heartY;
    /**
     * Indexed by lastPhase in updateEnemies, so lastPhase must stay within 0 to 10 whenever it is
     * not negative.
     */
    private static final int[] pointValues = {20, 21, 15, 19, 34, 33, 69, 68, 67, 66, 65};
    private static int floorY = 0;
    private static boolean blockUp = false;
    private static int frameCounter = 0;
    /**
     * Has one entry per level number from 0 to 99; updateEnemies reads it with the current level
     * as index.
     */
    private static final byte[] cellBuffer;
    private static final byte[] pointTable;

    /**
     * Must run before any other method here, since it creates random, timers, tileMap and the
     * sprites. screenWidth and screenHeight must already be non-zero because the loop below uses
     * them as modulus divisors.
     */
    public static void initResources() {
        scene = Effects.scene;
        boardView = Effects.iconSprite;
        pieceView = Effects.strings;
        levelData2 = Effects.levelData;
        // The progress reported to Effects goes 80, then 90 after allocation, then 100 at the end.
        Effects.setProgress(80);
        lastDirection = (byte) boardView.loadSound("/bbno.mid");
        exitMenuItem = (byte) boardView.loadSound("/bbhu.mid");
        musicIdC = (byte) boardView.loadSound("/bbgr.mid");
        player = new Sprite();
        bubbleSpriteA = new Sprite();
        itemSprite = new Sprite();
        bubbleBigSprite = new Sprite();
        bulletSprite = new Sprite();
        fireSprite = new Sprite();
        coinSprite = new Sprite();
        backLayer = new Sprite();
        random = new Random();
        baseFramesA = new int[10];
        baseFramesB = new int[10];
        altBaseX = new int[10];
        altBaseY = new int[10];
        enemyPhase = new int[10];
        enemyCooldown = new int[10];
        bufferA = new byte[100];
        bufferB = new byte[100];
        animTable = new byte[100];
        bufferD = new byte[100];
        levelData = new int[29];
        levelDataFlags = new byte[29];
        timers = new int[15];
        mapGrid = new byte[2][100];
        collisionMap = new byte[2][100];
        attackCounts = new int[2];
        rankValues = new int[20];
        pointsTable = new int[20];
        bonusTable = new int[20];
        tileMap = new byte[831];
        bubbleTable = new byte[100];
        bossSprite = new Sprite();
        lastSprite = new Sprite();
        dinoSpriteB = new Sprite();
        Effects.setProgress(90);
        backgroundImage2 = DrawUtil.loadImage("/dino.png");
        player.setFrames(backgroundImage2, 0, 0, 16, 16, 50);
        player.setBounds(2, 9, 12, 7);
        dinoSpriteB.setFrames(backgroundImage2, 48, 48, 16, 16, 4);
        // The bubble sheet loads only once; later calls reuse the image already held.
        if (spriteSheet == null) {
            spriteSheet = DrawUtil.loadImage("/bubbles.png");
        }
        bubbleSpriteA.setFrames(spriteSheet, 0, 0, 16, 16, 58);
        bubbleSpriteA.setBounds(1, 1, 14, 14);
        bubbleBigSprite.setFrames(spriteSheet, 0, 64, 32, 32, 5);
        bubbleBigSprite.setBounds(8, 8, 16, 24);
        digitSheet = DrawUtil.loadImage("/projectiles.png");
        bulletSprite.setFrames(digitSheet, 0, 0, 16, 16, 30);
        bulletSprite.setBounds(1, 9, 14, 7);
        fireSprite.setFrames(digitSheet, 0, 96, 8, 8, 7);
        coinSprite.setFrames(digitSheet, 56, 96, 8, 8, 10);
        bonusSprite = DrawUtil.loadImage("/ui.png");
        lastSprite.setFrames(bonusSprite, 0, 32, 8, 10, 6);
        frameCounter = 0;
        bestScore = scene.getRecord(1);
        // Gives each of the 20 entries a random x in 0 to screenWidth-1 and a random y in
        // screenHeight to 2*screenHeight-1, so every y starts below the visible height. bonusTable
        // is zeroed.
        for (int i = 0; i < 20; i++) {
            rankValues[i] = Math.abs(random.nextInt()) % screenWidth;
            pointsTable[i] = screenHeight + (Math.abs(random.nextInt()) % screenHeight);
            bonusTable[i] = 0;
        }
        gcAndSleep();
        Effects.setProgress(100);
    }


    /**
     * Places the HUD in a strip starting 22 pixels above the board's top edge at viewY, with
     * positions measured from viewX and boardWidth. The score area sits at the left, the coin area
     * at the right, and the best-score area is centred in the gap between them.
     */
    private static void layoutHud() {
        hudLeft = viewX + 2;
        hudTop = viewY - 22;
        byte digitWidth = digitWidths[2][0];
        buttonX = hudLeft;
        buttonY = hudTop + 2;
        buttonWidth = buttonX;
        buttonHeight = buttonY + 9;
        // The right block is at least 39 pixels wide. For example, viewX 0 and boardWidth 240 give
        // coinX = 240 - 2 - 39 = 199.
        coinX = (viewX + boardWidth) - 2 - Math.max(39, digitWidth * 3);
        coinY = hudTop + 2;
        hudX5 = coinX;
        hudY6 = coinY + 9;
        // With those numbers, buttonX is 2 and centerWidth = 199 - (2 + 56) = 141, so hudX3 = 2 +
        // 56 + (141 - 71) / 2 = 93.
        int centerWidth = coinX - (buttonX + (7 * digitWidth));
        hudX3 = buttonWidth + (digitWidth * 7) + ((centerWidth - 71) / 2);
        hudY3 = hudTop + 2;
        bestX = hudX3;
        bestY = hudY3 + 9;
        heartX = hudLeft + 8;
        heartY = (viewY + boardHeight) - 8;
        infoX = hudLeft;
        infoY = hudTop + 22 + 8;
    }

    /**
     * Allocates 50 parallel ball slots. doorSlots gets one extra entry, the shape resetPool and
     * popPool expect for a counter in the last slot.
     */
    private static void initBallArrays() {
        ballX = new int[50];
        ballY = new int[50];
        ballVelX = new int[50];
        ballVelY = new int[50];
        ballFlags = new int[50];
        ballTimers = new int[50];
        doorSlots = new int[51];
        // Clears bit 0, the in-use flag, in every ball slot.
        for (int i = 0; i < ballFlags.length; i++) {
            ballFlags[i] &= -2;
        }
    }

    /**
     * Sets up eight enemy slots. enemyActive has nine entries so it can serve as the free-index
     * pool for them, which updateEnemies pushes freed indices back into.
     */
    private static void initEnemyArrays() {
        entityX = new int[8];
        entityY = new int[8];
        enemyStartX = new int[8];
        enemyStartY = new int[8];
        deltaX = new int[8];
        deltaY = new int[8];
        enemyAnim = new int[8];
        enemyTimer = new int[8];
        cellInfo = new int[8];
        animCounters = new int[8];
        edgeTable = new int[8];
        enemyActive = new int[9];
        for (int i = 0; i < cellInfo.length; i++) {
            cellInfo[i] &= -2;
        }
    }

    private static void initBubbleArrays() {
        enemyX = new int[20];
        enemyY = new int[20];
        enemyPrevX = new int[20];
        bubbleTime = new int[20];
        bubbleLinked = new int[20];
        accel = new int[20];
        bubbleColor = new int[20];
        accelFrac = new int[20];
        bubbleFlags = new int[20];
        bubbleX = new int[21];
        for (int i = 0; i < bubbleFlags.length; i++) {
            bubbleFlags[i] &= -2;
        }
    }

    /**
     * Sets up 32 shot slots. playerPool, with 33 entries, is the pool shootBubble pops from.
     * activeLimit starts at 0 and counts shots created by spawnPlayer.
     */
    private static void initPlayerArrays() {
        spriteX = new int[32];
        spriteY = new int[32];
        heightBuffer = new int[32];
        indexBuffer = new int[32];
        spriteFlags = new int[32];
        colorBuffer = new int[32];
        activeLimit = 0;
        playerPool = new int[33];
        for (int i = 0; i < 16; i++) {
            spriteFlags[i] &= -2;
        }
    }

    private static void initAiArray() {
        aiTargets = new int[10];
    }

    private static void initQueueArrays() {
        bubbleAttrs = new int[12];
        bubbleX2 = new int[12];
        bubbleY = new int[12];
        bubbleDelay = new int[12];
        bubbleSlots = new int[13];
        for (int i = 0; i < bubbleAttrs.length; i++) {
            bubbleAttrs[i] &= -2;
        }
        activeBubbles = 0;
    }

    // Free-index pool: the last slot holds how many indices are currently taken.
    private static void resetPool(int[] pool) {
        for (int i = 0; i < pool.length - 1; i++) {
            pool[i] = i;
        }
        pool[pool.length - 1] = 0;
    }

    /**
     * Returns the number of indices taken; a full pool of length n reports n-1.
     */
    private static int poolCount(int[] pool) {
        return pool[pool.length - 1];
    }

    /**
     * Returns a freed index by moving the counter down one and writing the value into that
     * position. It refuses when nothing is taken. For example, with a reset pool of length 4 after
     * two pops (counter 2), pushing 0 sets the counter to 1 and pool[1] to 0, so the next pop
     * returns 0.
     */
    private static boolean pushPool(int[] pool, int value) {
        if (pool[pool.length - 1] == 0) {
            return false;
        }
        int last = pool.length - 1;
        int slot = pool[last] - 1;
        pool[last] = slot;
        pool[slot] = value;
        return true;
    }

    /**
     * Hands out the index stored at the counter's position and moves the counter up, returning -1
     * once every slot is taken. The stored indices must have been filled, as resetPool does, for
     * the results to be distinct.
     */
    private static int popPool(int[] pool) {
        if (pool[pool.length - 1] == pool.length - 1) {
            return -1;
        }
        int slot = pool[pool.length - 1];
        pool[pool.length - 1] = slot + 1;
        return pool[slot];
    }

    /**
     * Resets enemy slot index to a fresh start at (x, y), with the start position kept separately
     * in enemyStartX/Y. It packs the kind into bits 4-7, the mode into bits 8-10 and other flags
     * into cellInfo, and marks the slot in use last.
     */
    private static void spawnEnemy(int index, int x, int y, int kind) {
        entityX[index] = x;
        entityY[index] = y;
        enemyStartX[index] = x;
        enemyStartY[index] = y;
        deltaX[index] = 0;
        deltaY[index] = 0;
        enemyAnim[index] = 0;
        enemyTimer[index] = 0;
        cellInfo[index] = 0;
        // Bits 8-15 of animCounters get 24 plus twice the index, so slot 3 stores 30; the low byte
        // is cleared.
        int shift = 24 + (index * 2);
        animCounters[index] &= -65281;
        animCounters[index] |= shift << 8;
        animCounters[index] &= -256;
        cellInfo[index] &= -3;
        cellInfo[index] &= -9;
        cellInfo[index] |= 4;
        cellInfo[index] &= -241;
        cellInfo[index] |= kind << 4;
        cellInfo[index] |= 4194304;
        cellInfo[index] |= 2097152;
        // The mode field is set to 7 so the setEnemyMode call below never matches the current mode
        // and returns early.
        cellInfo[index] |= 1792;
        cellInfo[index] &= -524289;
        // Bit 18 is set when the enemy starts with x + 8 at 120 or more.
        cellInfo[index] |= entityX[index] + 8 >= 120 ? 262144 : 0;
        if (kind == 6) {
            setEnemyMode(index, 0);
        } else if (kind == 7) {
            // For kind 7, bits 24-27 get (4 * index) % 16; slot 5 gives 20 % 16 = 4.
            cellInfo[index] |= ((4 * index) % 16) << 24;
            setEnemyMode(index, 0);
        } else {
            setEnemyMode(index, 3);
        }
        // The in-use bit is set only after the mode is applied, so the slot counts as active only
        // once it is fully set up.
        cellInfo[index] |= 1;
    }

    /**
     * Respawns the slot as kind 9 at (16, 16). Because kind 9 is not 6 or 7, spawnEnemy puts it in
     * mode 3. Bit 2 is then cleared and bounceCount reset.
     */
    private static void resetEnemy(int index) {
        spawnEnemy(index, 16, 16, 9);
        cellInfo[index] &= -5;
        bounceCount = 0;
    }

    /**
     * Stores mode in bits 8-10, clears bits 11-15 and the top byte, and then sets per-mode values,
     * some depending on the kind in bits 4-7. It finishes by calling applyEnemyMode. A call with
     * the mode already set does nothing.
     */
    private static void setEnemyMode(int index, int mode) {
        if (mode == ((cellInfo[index] >> 8) & 7)) {
            return;
        }
        cellInfo[index] &= -1793;
        cellInfo[index] |= mode << 8;
        int kind = (cellInfo[index] >> 4) & 15;
        // -63489 clears bits 11-15 and 16777215 clears bits 24-31, so every mode starts with both
        // fields at zero.
        cellInfo[index] &= -63489;
        cellInfo[index] &= 16777215;
        switch (mode) {
            case 0:
                if (kind == 9) {
                    fallDelay = 36;
                    cellInfo[index] &= -63489;
                }
                break;
            case 2:
                cellInfo[index] &= -63489;
                // 12288 sets bits 12 and 13, which stores 6 in the field at bits 11-15; 8192 in
                // mode 4 stores 4.
                cellInfo[index] |= 12288;
                break;
            case 3:
                if (kind == 9) {
                    cellInfo[index] &= -63489;
                    // For kind 9, the field at bits 11-15 holds the length of blockOffsets[9], so
                    // that length must fit in 5 bits.
                    cellInfo[index] |= blockOffsets[9].length << 11;
                }
                break;
            case 4:
                if (kind == 5) {
                    cellInfo[index] &= -63489;
                    cellInfo[index] |= 8192;
                    break;
                }
                if (kind == 2) {
                    cellInfo[index] &= -63489;
                    cellInfo[index] |= 12288;
                    break;
                }
                cellInfo[index] &= -63489;
                break;
            case 5:
                if (kind == 9) {
                    cellInfo[index] &= -63489;
                    cellInfo[index] |= blockOffsets[9].length << 11;
                    break;
                }
                // For kinds other than 9, mode 5 also resets the state field to 0, which gives a
                // fresh random jump, and clears bit 2.
                setEnemyState(index, (byte) 0);
                cellInfo[index] &= -5;
                break;
            default:
                break;
        }
        applyEnemyMode(index, mode, kind);
    }

    /**
     * Runs one clearing pass over the board. Every active shot is removed, possibly dropping an
     * item chosen by lastPhase or the score digits. Then enemies are either freed (kill true) or
     * switched to mode 5 with behavior stored in edgeTable. mask is passed to spawnEntity only
     * when kill is false.
     */
    private static void updateEnemies(boolean kill, int mask, int behavior) {
        blockUp = true;
        // Any exception thrown during the pass is caught and ignored, so the work done before it
        // stays in place.
        try {
            timers[1] = 84;
            itemCount = timers[0];
            // While comboCount is positive, active balls whose field in bits 10-12 equals 4 are
            // released first.
            if (comboCount > 0) {
                for (int i = 0; i < ballFlags.length; i++) {
                    int type;
                    if ((ballFlags[i] & 1) > 0 && (type = (ballFlags[i] >> 10) & 7) == 4) {
                        releaseItem(i);
                    }
                }
            }
            if (level < 99) {
                if (activeLimit > 0) {
                    // These three values are the ones, tens and hundreds digits of score. For
                    // score 4330 they are 0, 3 and 3, which meets the test below, so the item
                    // comes from pointTable at the tens digit.
                    int count = score - ((score / 10) * 10);
                    int count1k = (score - ((score / 100) * 100)) / 10;
                    int count10k = (score - ((score / 1000) * 1000)) / 100;
                    if (lastPhase >= 0) {
                        for (int i3 = 0; i3 < spriteFlags.length; i3++) {
                            if ((spriteFlags[i3] & 1) > 0) {
                                spawnEntity(i3, false, false, -1);
                                // A pending lastPhase takes priority: each active shot is removed
                                // and leaves an item worth pointValues[lastPhase] at its position.
                                spawnItem(spriteX[i3], spriteY[i3], 2, pointValues[lastPhase], 3, false, false);
                                int j = 25;
                                // Scans column 15 of the 30-wide tileMap upward from row 25 to the
                                // first tile whose low three bits are non-zero. Row 20 gives
                                // floorY = 168 - 32 = 136, and a scan reaching row 0 gives -24.
                                // The result is the same for every shot, though it is recomputed
                                // for each.
                                while (j > 0 && (tileMap[(j * 30) + 15] & 7) == 0) {
                                    j--;
                                }
                                floorY = ((j + 1) * 8) - 32;
                            }
                        }
                        // One extra item is spawned at (104, -32), and lastPhase goes back to -1
                        // so this branch runs once per phase.
                        spawnItem(104, -32, 2, lastPhase, 3, true, true);
                        lastPhase = -1;
                    } else if (count == 0 && count1k == count10k) {
                        byte item = pointTable[count1k];
                        for (int i4 = 0; i4 < spriteFlags.length; i4++) {
                            if ((spriteFlags[i4] & 1) > 0) {
                                if (kill) {
                                    spawnEntity(i4, false, false, -1);
                                } else {
                                    spawnEntity(i4, false, true, mask);
                                }
                                spawnItem(spriteX[i4], spriteY[i4], 2, item, 3, false, false);
                            }
                        }
                    } else if (cellBuffer[level] > 0) {
                        byte item2 = cellBuffer[level];
                        for (int i5 = 0; i5 < spriteFlags.length; i5++) {
                            if ((spriteFlags[i5] & 1) > 0) {
                                if (kill) {
                                    spawnEntity(i5, false, false, -1);
                                } else {
                                    spawnEntity(i5, false, true, mask);
                                }
                                spawnItem(spriteX[i5], spriteY[i5], 3, item2, 3, false, false);
                            }
                        }
                    } else {
                        for (int i6 = 0; i6 < spriteFlags.length; i6++) {
                            if ((spriteFlags[i6] & 1) > 0) {
                                if (kill) {
                                    spawnEntity(i6, false, false, -1);
                                } else {
                                    spawnEntity(i6, false, true, mask);
                                }
                            }
                        }
                    }
                }
            } else if (activeLimit > 0) {
                for (int i7 = 0; i7 < spriteFlags.length; i7++) {
                    if ((spriteFlags[i7] & 1) > 0) {
                        spawnEntity(i7, false, false, -1);
                    }
                }
            }
            // Level 99 exactly stops here, so enemies are left untouched on that level.
            if (level == 99) {
                return;
            }
            if ((cellInfo[activeIndex] & 1) > 0) {
                setEnemyMode(activeIndex, 5);
            }
            // With kill set, every enemy slot loses its in-use bit and is pushed back to the pool.
            // pushPool ignores pushes once the taken count reaches zero.
            if (enemyCount2 > 0) {
                if (kill) {
                    for (int i8 = 0; i8 < cellInfo.length; i8++) {
                        cellInfo[i8] &= -2;
                        pushPool(enemyActive, i8);
                    }
                } else {
                    for (int i9 = 0; i9 < cellInfo.length; i9++) {
                        if ((cellInfo[i9] & 1) > 0 && ((cellInfo[i9] >> 8) & 7) != 5) {
                            setEnemyMode(i9, 5);
                            edgeTable[i9] = behavior;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stores state in bits 16-17 and sets motion for it. State 0 gives a random horizontal speed
     * of 4000 to 7999, positive when the player is left of the enemy, with an upward deltaY of
     * -12000. State 2 sets straight vertical motion of 3000. State 3 only stores the field.
     */
    private static void setEnemyState(int index, byte state) {
        cellInfo[index] &= -196609;
        cellInfo[index] |= state << 16;
        switch (state) {
            case 0:
                cellInfo[index] &= 16777215;
                int speed = 4000 + (Math.abs(random.nextInt()) % 4000);
                deltaX[index] = playerX < entityX[index] ? speed : -speed;
                deltaY[index] = -12000;
                return;
            case 1:
                cellInfo[index] &= 16777215;
                // State 1 writes 40 into the top byte (bits 24-31), after clearing it.
                cellInfo[index] |= 671088640;
                return;
            case 2:
                deltaX[index] = 0;
                deltaY[index] = 3000;
                return;
            default:
                return;
        }
    }

    /**
     * Reads back the 2-bit field written by setEnemyState, so the value is always 0 to 3.
     */
    private static int getEnemyState(int index) {
        return (cellInfo[index] >> 16) & 3;
    }

    /**
     * Stores type in bits 13-15 of the ball's flags and sets bits 2-9 for that type. Type 0 also
     * sets bit 1; type 3 leaves bits 2-9 at zero.
     */
    private static void setBubbleType(int index, int type) {
        ballFlags[index] &= -57345;
        ballFlags[index] |= type << 13;
        switch (type) {
            case 0:
                ballFlags[index] &= -1021;
                // 336 stores 84 in bits 2-9, and 144 for type 2 stores 36.
                ballFlags[index] |= 336;
                ballFlags[index] |= 2;
                return;
            case 1:
                ballFlags[index] &= -1021;
                // Stores 5 in bits 2-9, the last index of bubbleFrames.
                ballFlags[index] |= (bubbleFrames.length - 1) << 2;
                return;
            case 2:
                ballFlags[index] &= -1021;
                ballFlags[index] |= 144;
                return;
            case 3:
                ballFlags[index] &= -1021;
                return;
            default:
                return;
        }
    }

    /**
     * Fires one shot from the player's position. While timers[7] is positive, it fires spawnEnemy2
     * shots and counts the timer down. Otherwise it takes a free slot from playerPool, and the new
     * shot either captures a nearby enemy, is removed at once when the tiles ahead test empty, or
     * becomes type 0. Every path except an empty pool ends with trySelect(facing).
     */
    private static void shootBubble() {
        if (timers[7] > 0) {
            spawnEnemy2(playerX, playerY, -1, 0);
            timers[7] = timers[7] - 1;
        } else {
            // With all 32 slots taken the call returns without firing and without calling
            // trySelect.
            int index = popPool(playerPool);
            if (index < 0) {
                return;
            }
            advanceProgress(1, 0);
            // inputFlags bit 8 awards 100 points per shot; bits 0 and 1 set flags 21 and 22 on the
            // new shot.
            if ((inputFlags & 256) > 0) {
                addScore(100);
            }
            spawnPlayer(index, playerX, playerY, active ? 2 : 0);
            if ((inputFlags & 1) > 0) {
                spriteFlags[index] |= 2097152;
            }
            if ((inputFlags & 2) > 0) {
                spriteFlags[index] |= 4194304;
            }
            // A bubble fired right next to an enemy captures it at once.
            int i = 0;
            while (i < cellInfo.length) {
                // Skips enemies that are free, of kind 9, already in mode 5 or with bit 3 set. It
                // also skips any at 21 or more pixels horizontally or 16 or more vertically from
                // the shot. The first enemy left is captured.
                if ((cellInfo[i] & 1) <= 0 || ((cellInfo[i] >> 4) & 15) == 9 || ((cellInfo[i] >> 8) & 7) == 5 || (cellInfo[i] & 8) > 0 || Math.abs(entityX[i] - spriteX[index]) >= 21 || Math.abs(entityY[i] - spriteY[index]) >= 16) {
                    i++;
                } else {
                    moveTo(index, entityX[i], entityY[i]);
                    spawnEntity(index, false, false, -1);
                    setEnemyMode(i, 5);
                    // The captured enemy is put in mode 5 with 17 in its edgeTable entry, the
                    // value updateEnemies otherwise takes from its behavior argument.
                    edgeTable[i] = 17;
                    trySelect(facing);
                    return;
                }
            }
            // Pixel positions round to 8-pixel cells, rounding up when the remainder is over 4:
            // playerX 45 gives 5 remainder 5, so column 6.
            int col = playerX / 8;
            if (playerX % 8 > 4) {
                col++;
            }
            // The column checked is one left of the player's cell when facing is 1, otherwise two
            // to the right. Both it and the row below are tested.
            int nextCol = col + (facing == 1 ? -1 : 2);
            int row = playerY / 8;
            if (playerY % 8 > 4) {
                row++;
            }
            if ((tileMap[(row * 30) + nextCol] & 7) == 0 || (tileMap[((row + 1) * 30) + nextCol] & 7) == 0) {
                spawnEntity(index, true, false, -1);
                trySelect(facing);
                return;
            }
            setSpriteType(index, 0);
            // Once 16 or more shots are out, the first active shot with type 1 and kind 0 (any
            // kind on level 99) is removed to keep the count down.
            if (poolCount(playerPool) >= 16) {
                for (int j = 0; j < spriteFlags.length; j++) {
                    int kind = (spriteFlags[j] >> 8) & 15;
                    int type = (spriteFlags[j] >> 2) & 63;
                    if ((spriteFlags[j] & 1) > 0 && type == 1 && (level == 99 || kind == 0)) {
                        spawnEntity(j, false, false, -1);
                        break;
                    }
                }
            }
        }
        trySelect(facing);
    }

    /**
     * Starts a shot in slot index at (x, y), marked in use with bits 2-7 all set (63) and
     * direction stored in bits 8-11.
     */
    private static void spawnPlayer(int index, int x, int y, int direction) {
        spriteFlags[index] = 0;
        colorBuffer[index] = 0;
        spriteX[index] = x;
        spriteY[index] = y;
        // spriteX/Y are set first, so moveTo records the same point as the previous position and
        // no stale position from the slot's earlier use remains.
        moveTo(index, x, y);
        spriteFlags[index] &= -3;
        spriteFlags[index] &= 0xFFFEFFFF;
        spriteFlags[index] &= 0xFFFBFFFF;
        spriteFlags[index] &= 0xFFF7FFFF;
        spriteFlags[index] &= 0xFFEFFFFF;
        spriteFlags[index] |= 1;
        spriteFlags[index] |= 252;
        spriteFlags[index] &= -3841;
        spriteFlags[index] |= direction << 8;
        // activeLimit counts shots created here. updateEnemies removes shots only while it is
        // positive.
        activeLimit = (byte) (activeLimit + 1);
    }

    /**
     * Keeps the old position in heightBuffer and indexBuffer before storing the new one, so
     * callers can compare the two.
     */
    private static void moveTo(int index, int x, int y) {
        heightBuffer[index] = spriteX[index];
        indexBuffer[index] = spriteY[index];
        spriteX[index] = x;
        spriteY[index] = y;
    }


    static {
        // cellBuffer starts as 100 zeros. pointTable has ten entries, one per possible tens digit
        // of the score.
        cellBuffer = new byte[100];
        pointTable = new byte[]{29, 27, 31, 32, 33, 34, 41, 30, 26, 21};
    }
}
