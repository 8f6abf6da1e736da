/*
 * Holds one game's board in static fields, so every method works on a single shared board that
 * callers reach through the class itself. Most declarations are lookup tables of sprite frame
 * numbers, offsets and score values, plus groups of same-prefixed arrays such as projectileX, projectileY
 * and enemyState. The methods shown run an event chooser. addProgress feeds packed counters,
 * selectNextEvent scans them for events that are ready, and trySelectEvent keeps the ready event
 * with the highest eventPriority, clearing the progress of each event it picks. Smaller helpers
 * record the view size, request garbage collection with a short pause, and seed the high-score
 * table through the shared HighScoreTable.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.InputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameBoard {
    private static HighScoreTable highScores;
    private static int screenWidth;
    private static int screenHeight;
    public static int frameDelay = 80;
    public static Image bufferImage = null;
    public static Graphics bufferGraphics;
    private static final byte[][] ANIM_SEQUENCES = {{12, 15, 18},
            {25, 25, 26, 26, 27, 27, 26, 26, 25, 25, 26, 26, 27, 27, 26, 26, 25, 25, 26, 26, 27, 27, 26, 26},
            {31, 31, 32, 32, 33, 33, 32, 32, 31, 31, 32, 32, 33, 33, 32, 32, 31, 31, 32, 32, 33, 33, 32, 32},
            {28, 28, 29, 29, 30, 30, 29, 29, 28, 28, 29, 29, 30, 30, 29, 29, 28, 28, 29, 29, 30, 30, 29, 29}, {34},
            {35}, {36}, {37}, {38}, {39}};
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
    // Each entry packs the current count in the low 16 bits and its threshold in the high 16 bits.
    /**
     * loadGameData writes SpecialItems.dat bytes 200..228 into the upper 16 bits of the first 29
     * entries.
     */
    private static int[] counters = null;
    private static byte[] eventPriority = null;
    private static int selectedEvent = -1;
    /**
     * Exactly ten names, which is the count initHighScores loops over. Raising that loop bound
     * without adding names would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] DEFAULT_NAMES = {"A.B", "C.D", "E.F", "G.H", "I.J", "K.L", "M.N", "O.P", "Q.R", "S.T"};
    private static int forcedEvent = -1;
    public static final int[] STATS = new int[9];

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
        if (eventPriority[index] > (selectedEvent < 0 ? -1 : eventPriority[selectedEvent])) {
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
        } catch (Exception sleepError) {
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
     * Replaces all high scores with the ten defaults and then calls highScores.save().
     */
    public static void initHighScores() {
        // Also sets the static highScores field, which later code in this class reads.
        highScores = GameCanvas.highScores;
        highScores.clear();
        for (int i = 0; i < 10; i++) {
            // Scores fall by 100000 per entry, from 1000000 at i = 0 to 100000 at i = 9.
            highScores.insert(DEFAULT_NAMES[i], 1000000 - i * 100000);
        }
        highScores.save();
    }

    /*
     * Holds one game's board state in static fields and parallel arrays, and provides setup, slot
     * pooling, enemy mode changes and bubble firing. initResources must run first: it takes the shared
     * high-score table, sound player and text area from GameCanvas, loads sounds and images, and allocates the random
     * source, timers and tile map that the other methods read. The init*Arrays methods then size each
     * group of per-slot arrays. Each enemy, shot and ball slot packs its state into one int of bit
     * fields, with bit 0 marking the slot in use. shootBubble and endRound read and change those
     * fields through spawnEnemy, setEnemyMode and the pool helpers.
     */

    private static Sound soundPlayer;
    private static LevelData textArea;
    /**
     * Null until initResources creates it; the enemy state code and the start-up tables draw from
     * it.
     *
     * Random number generator.
     */
    private static Random random = null;
    /**
     * Selects the branch of renderFrame: 1 is the level-start wipe, 2 the level-end wipe, 3 the
     * round card, 4 game over, 5 the intro and 6 the ending. Any other value draws nothing once
     * the backdrop has been shown.
     *
     * Zero selects the in-game drawing path in paintFrame; any other value routes to renderFrame
     * and also forces every HUD and status block to redraw.
     */
    private static int currentMode;
    private static int score;
    private static int bestScore;
    /**
     * Zero-based round index, shown as level + 1 on the round card. Level 99 is the last: after
     * its end wipe the code goes to the ending instead of incrementing.
     *
     * The value 99 switches drawSprites from per-cell sprites to the boss drawing.
     */
    private static int level;
    /**
     * Raised by one on the first level-end frame when lettersComplete is 1, and capped at 6.
     *
     * Number of 8-pixel icons that drawStatusIcons lays out in a row starting at heartX.
     */
    private static int spareLives;
    /**
     * Holds TimerItems.dat as rows of 100 bytes; loadGameData puts flat byte n at row n/100,
     * column n%100.
     */
    private static byte[][] timerItemCells;
    /**
     * Rows 0 and 1 hold the first 200 bytes of SpecialItems.dat.
     */
    private static byte[][] specialItemCells;
    /**
     * Holds the id returned by loadSound in initResources, cast to byte; it stays -1 until that
     * runs. The two fields below work the same way.
     *
     * Track passed to Sound.play on the first level-start frame, then copied into currentBgm.
     */
    private static byte levelMusic = -1;
    private static byte hurryMusic = -1;
    /**
     * Track started on the first intro frame.
     */
    private static byte introMusic = -1;
    private static Image dinoImage;
    private static Image spriteSheet;
    private static Image projectilesImage;
    private static Sprite player;
    private static Sprite bubbleSprite;
    private static Sprite itemSprite;
    private static Sprite bubbleBigSprite;
    /**
     * Sprite used for every object's tile tests in updateWorld and for the object thrown in
     * updateState.
     */
    private static Sprite bulletSprite;
    private static Sprite bannerSprite;
    private static Sprite trailSprite;
    private static Sprite effectSprite;
    private static Sprite overlaySprite = null;
    private static Image[] frameImages;
    private static Sprite bigItemSprite = null;
    /**
     * viewX, viewY, boardWidth and boardHeight give the screen rectangle of the board viewport;
     * most drawing is clipped to it.
     *
     * Screen origin of the board; boardWidth and boardHeight form the clip that every draw method
     * restores.
     */
    private static int viewX;
    private static int viewY;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Tile grid 30 columns wide, read as row*30+column with rows 0..25; a tile whose low three
     * bits are zero blocks both bubbles and the trail.
     *
     * Row-major map read as row * 30 + column; only each entry's low three bits are tested, and
     * zero marks a cell the floor checks treat as open.
     *
     * At least 831 bytes in rows of 30. Rows 0-25 are the visible 240x208 board of 8-pixel cells.
     */
    private static byte[] tileMap = null;
    private static int roundsSkipped = 0;
    private static int bigItem = -1;
    /**
     * hurryTimes, hurryEnemyTimes, trapTimes and releaseTimes each take one 100-byte block of Timers.dat and are
     * indexed by level.
     */
    private static byte[] hurryTimes;
    private static byte[] hurryEnemyTimes;
    private static byte[] trapTimes;
    /**
     * Per-level reload value for timers[9], the number of frames between two slot releases.
     */
    private static byte[] releaseTimes;
    private static int clearTicks;
    /**
     * Slot 6 is a countdown that hitPlayer needs at or below zero, and slot 12 is compared
     * with hurryTimes[level]*12 there.
     *
     * Index 2 holds the per-mode timer set by switchMode, and resetLevel leaves that slot alone;
     * index 11 is the attack cooldown and index 14 the death animation length.
     *
     * Per-tick counters indexed by role: 0 level ticks, 1 mode-2 countdown, 3-5 one-shot events,
     * 12 item-phase ticks, 13 banner hold, 14 mode-5 countdown.
     *
     * Index 9 counts frames to the next slot release; index 10 counts the boss phase that ends in
     * bossAngry being set.
     *
     * updateWorld uses entry 8 as the sweep's speed index, where a negative value means no sweep,
     * and sets entry 10 to 60 when bossCountdown reaches zero.
     *
     * Only element 2 is used here, as a per-mode frame counter. It counts down to 0 in the
     * level-start wipe and game over, below 0 in the level-end wipe, and up in the intro and
     * ending.
     *
     * Shared tick counters: index 0 drives the animation cycles, and indices 1 to 8 gate or time
     * the blinking icon, marker, tile grid, centred image, shake, player blinking and bubble
     * drawing.
     */
    private static int[] timers = null;
    private static Sprite bossSprite = null;
    /**
     * playerX and playerY set the point the camera centres on.
     *
     * World coordinates of the player; drawing adds viewX/viewY and subtracts the scroll offset.
     */
    private static int playerX;
    private static int playerY;
    private static byte facing = 0;
    /**
     * X coordinates of the particles.
     */
    private static int[] sparkleX = null;
    /**
     * Y coordinates of the particles.
     */
    private static int[] sparkleY = null;
    /**
     * Per-particle state.
     * bit 0 - rising animation flag;
     * bits 1-7 - animation frame;
     * bits 8-19 - index into the vertical drift steps;
     * bits 20-31 - index into the horizontal drift steps.
     */
    private static int[] sparkleState = null;
    /**
     * The chain search in popChain stops after visiting this many active sprites, so it can
     * skip the rest of spriteFlags.
     *
     * Cap on how many active items drawItems paints per call.
     */
    private static byte activeSprites;
    private static int[] spritePool;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] prevSpriteX;
    private static int[] prevSpriteY;
    /**
     * Per-item tick count that drawItems reads to choose frames.
     */
    private static int[] spriteTimers;
    /**
     * Per-sprite bits: bit 0 must be set for bubble hits, bits 2..7 hold the type, bits 8..11 the
     * subtype, bit 16 allows bubble hits, and bit 17 is set for type 0 while facing is 0.
     *
     * Bit layout: 0 live, 1 expired once, 2-7 kind, 8-11 sub, 12-15 locked cell, 16 locked, 17
     * moves right, 21 slow, 22 large step.
     *
     * Bit 0 active, bits 2-3 allow chaining, bits 8-11 score type, bits 12-15 held slot, bit 16
     * (0x10000) holds an enemy, bit 20 (0x100000) already queued in the chain stack.
     *
     * Per-item bit fields: bit 0 active, bit 1 alternate frame blocks, bits 2-7 kind, bits 8-11
     * piece type, bits 12-15 entityFlags index, bits 18 and 19 one-shot flash requests.
     */
    private static int[] spriteFlags;
    private static byte[] bubbleTable = null;
    /**
     * These six ten-entry tables come from Enemies.dat bytes 60..119, each scaled by 100.
     *
     * setVelocity direction 0 takes x and y speeds from baseSpeedX/baseSpeedY, or from
     * altBaseX/altBaseY when entityFlags bit 0x2 is set; sideSpeed gives direction 1 speed and
     * vertSpeed gives directions 2 and 3.
     */
    private static int[] baseSpeedX = null;
    private static int[] baseSpeedY = null;
    private static int[] altBaseX = null;
    private static int[] altBaseY = null;
    private static int[] vertSpeed = null;
    private static int[] sideSpeed = null;
    /**
     * Pool that a slot is pushed back into with pushPool when its enemy leaves play.
     */
    private static int[] entityPool;
    /**
     * Board positions of the cells in entityFlags, at the same index.
     */
    private static int[] entityX;
    private static int[] entityY;
    /**
     * Hold the previous frame's position, written by advanceX/advanceY before each move; the
     * mode-5 arc measures distance moved from them.
     *
     * Position at the start of a move; snapping helpers use it to choose which side of a tile to
     * put the entity on.
     */
    private static int[] enemyStartX;
    private static int[] enemyStartY;
    /**
     * Velocities in thousandths of a pixel per frame, so 1000 moves one pixel.
     */
    private static int[] deltaX;
    private static int[] deltaY;
    /**
     * Sub-pixel remainders of x and y carried from frame to frame.
     *
     * Per-entity leftovers, in thousandths of a pixel, from horizontal (entityFracX) and vertical
     * (entityFracY) steps, so fractional speeds add up over ticks.
     */
    private static int[] entityFracX;
    private static int[] entityFracY;
    /**
     * High byte is a cycle length and low byte the current count; the pair toggles entityFlags bit
     * 0x400000.
     */
    private static int[] animCounters;
    /**
     * Item frame dropped when this slot's mode-5 arc lands.
     *
     * Code stored when an entity is put into mode 5: 66 from the sweep and variant 3 objects, 67
     * from variant 0 objects.
     */
    private static int[] dropItems;
    private static int hurrySlot;
    /**
     * Ticks left before the active entity's next run of moves; reaching zero arms a run, and it
     * stays negative while the run lasts.
     */
    private static int hurryDelay;
    /**
     * Count of axis switches; each one shortens the next hurryDelay by two ticks, down to a floor
     * of 12.
     */
    private static int hurryTurns;
    /**
     * hitPlayer reads bits 4..7 and 8..10 of each entry and clears bit 1.
     *
     * Bit layout: 0 active, 1 and 2 state bits, 3 locked, 4-7 table index, 8-10 kind, 18-19
     * velocity signs.
     *
     * Per slot: bit 0 active, bit 1 alternate speeds, bit 3 held by a sprite, bits 4-7 type, 8-10
     * mode, 11-15 step counter, 0x40000 x-flip, 0x80000 y-flip, 0x100000 released, 0x200000 shot
     * ready, 0x400000 toggle, bits 24-31 arc distance.
     *
     * Packed entity state: bit 0 active, bit 3 skipped by object hits, bits 4-7 variant, bits 8-10
     * mode, bits 11-15 a counter or table step (0 to 31), bit 18 facing left, bit 19 moving up,
     * bits 21 and 22 behaviour switches, bits 24-31 a tile row for slope climbs.
     *
     * Bits 4-7 of each entry give the block type that picks the sprite and sequence for kind 2
     * items.
     *
     * Bit fields per cell: bit 0 in use, bit 1 adds the altFrameOffsets entry, bit 3 hides the cell,
     * bits 4-7 animId, bits 8-10 animType, bits 11-15 a frame counter, bit 18 chooses the rotated
     * or left-facing sequence.
     */
    private static int[] entityFlags;
    private static byte liveEnemies;
    /**
     * In level 99, drawObjects uses rewardItem as the index of an object whose number is shown, and
     * leftDoor and rightDoor as object indices whose tiles are drawn while active is false.
     */
    private static boolean active;
    private static int[] projectilePool;
    private static int[] projectileX;
    private static int[] projectileY;
    /**
     * Projectile arrays filled by spawnProjectile; projectilePrevX is the reference x passed to
     * findTileBeside.
     *
     * Object x before this tick's steps, used by findTileBeside to snap a blocked object back
     * toward where it came from.
     *
     * Compared with projectileX to tell direction: a smaller previous x means the enemy moved right,
     * which selects projectileFramesRight or hitFramesB.
     */
    private static int[] projectilePrevX;
    private static int[] projectilePrevY;
    /**
     * Sign gives a projectile's travel side (negative puts it at the left wall x 8); it is negated
     * on a turn, and projectileFlags gets bit 0x8.
     *
     * Signed horizontal object speed in thousandths of a pixel; the sign gives the direction, and
     * zero sends the object to the falling branch.
     */
    private static int[] projectileVelX;
    private static int[] accel;
    private static int[] projectileFracX;
    private static int[] accelFrac;
    /**
     * Packed object state: bit 0 active, bit 1 dying, bit 3 returning (variant 2), bits 4-7
     * variant, bits 8-11 a bound entity index, bits 24-31 a countdown.
     *
     * Bit fields per enemy: bit 0 active, bit 1 chooses the burst/death/boss tables, bits 4-7 the
     * type, bits 24-31 a countdown that replaces the walk cycle while nonzero.
     */
    private static int[] projectileFlags;
    /**
     * setBallMode type 1 uses this table's length minus one, here 5, as a frame index.
     *
     * Frame sequence for type 1 objects; each frame is listed twice.
     */
    private static final byte[] bubbleFrames = {100, 100, 101, 101, 102, 102};
    private static int[] ballPool;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballPrevX;
    private static int[] ballPrevY;
    private static int powerFlags = 0;
    /**
     * Per-object bit fields: bit 0 active, bits 2-9 frame for type 1, bits 10-12 column, bits
     * 13-15 type, bits 16-23 value, bit 25 alternate form, bit 26 large digits.
     */
    private static int[] ballFlags;
    private static int[] ballFracY;
    /**
     * Cap on how many active objects drawObjects paints per call.
     */
    private static byte ballCount;
    /**
     * Trail of packed tile positions, direction in bits 16..17, column in bits 8..15 and row in
     * bits 0..7; index 0 is the head and the last index the tail.
     *
     * Ten entries drawn as a chain by drawTrail: bits 0-7 tile y, bits 8-15 tile x, bits 16-17 an
     * edge code that selects the frame.
     */
    private static int[] trailTiles;
    /**
     * Bubble word: bit 0 active, bits 1..2 stage, bits 4..11 width in tiles, bits 12..19 tick
     * counter, and bit 20 set for a rightward spread.
     *
     * Bit 0 active and bits 4-11 width in 8-pixel tiles; bubbleLeft/bubbleY give the left and top,
     * and activeBubbles counts active entries.
     *
     * Bit fields per effect: bit 0 active, bits 1-2 drawing mode, bits 4-11 the number of 8-pixel
     * segments, bits 12-19 a frame value used by modes 1 and 3.
     */
    private static int[] bubbleAttrs;
    private static int[] bubbleLeft;
    private static int[] bubbleY;
    private static int[] bubbleFracY;
    private static int[] bubbleSlots;
    private static int activeBubbles;
    /**
     * Source of the 8x8 edge tiles drawn along the moving line of both wipes.
     */
    private static Image uiImage;
    /**
     * Index 1 keeps the largest chain bonus (spotted minus 2) reached so far.
     */
    private static int[] attackCounts = null;
    private static int hudLeft;
    private static int hudTop;
    private static int scoreLabelX;
    private static int scoreLabelY;
    private static int scoreX;
    private static int scoreY;
    private static int bestLabelX;
    private static int bestLabelY;
    private static int bestX;
    private static int bestY;
    private static int levelLabelX;
    private static int levelLabelY;
    private static int levelX;
    private static int levelY;
    private static int letterIconX;
    private static int letterIconY;
    private static int heartX;
    private static int heartY;
    /**
     * Indexed by bigItem in endRound, so bigItem must stay within 0 to 10 whenever it is
     * not negative.
     */
    private static final int[] pointValues = {20, 21, 15, 19, 34, 33, 69, 68, 67, 66, 65};
    private static int floorY = 0;
    private static boolean roundCleared = false;
    /**
     * The zero-based selected level, displayed as selectedLevel + 1.
     */
    private static int selectedLevel = 0;
    /**
     * Has one entry per level number from 0 to 99; endRound reads it with the current level
     * as index.
     *
     * Filled from the first 100 bytes of ScreenFood.dat.
     */
    private static final byte[] levelFood;
    private static final byte[] pointTable;

    /**
     * Must run before any other method here, since it creates random, timers, tileMap and the
     * sprites. screenWidth and screenHeight must already be non-zero because the loop below uses
     * them as modulus divisors.
     */
    public static void initResources() {
        highScores = GameCanvas.highScores;
        soundPlayer = GameCanvas.soundPlayer;
        textArea = GameCanvas.textArea;
        // The progress reported to GameCanvas goes 80, then 90 after allocation, then 100 at the end.
        GameCanvas.setProgress(80);
        levelMusic = (byte) soundPlayer.loadSound("/bbno.mid");
        hurryMusic = (byte) soundPlayer.loadSound("/bbhu.mid");
        introMusic = (byte) soundPlayer.loadSound("/bbgr.mid");
        player = new Sprite();
        bubbleSprite = new Sprite();
        itemSprite = new Sprite();
        bubbleBigSprite = new Sprite();
        bulletSprite = new Sprite();
        bannerSprite = new Sprite();
        trailSprite = new Sprite();
        effectSprite = new Sprite();
        random = new Random();
        baseSpeedX = new int[10];
        baseSpeedY = new int[10];
        altBaseX = new int[10];
        altBaseY = new int[10];
        vertSpeed = new int[10];
        sideSpeed = new int[10];
        hurryTimes = new byte[100];
        hurryEnemyTimes = new byte[100];
        trapTimes = new byte[100];
        releaseTimes = new byte[100];
        counters = new int[29];
        eventPriority = new byte[29];
        timers = new int[15];
        timerItemCells = new byte[2][100];
        specialItemCells = new byte[2][100];
        attackCounts = new int[2];
        sparkleX = new int[20];
        sparkleY = new int[20];
        sparkleState = new int[20];
        tileMap = new byte[831];
        bubbleTable = new byte[100];
        bossSprite = new Sprite();
        overlaySprite = new Sprite();
        GameCanvas.setProgress(90);
        dinoImage = GraphicsHelper.loadImage("/dino.png");
        player.setFrames(dinoImage, 0, 0, 16, 16, 50);
        player.setBounds(2, 9, 12, 7);
        overlaySprite.setFrames(dinoImage, 48, 48, 16, 16, 4);
        // The bubble sheet loads only once; later calls reuse the image already held.
        if (spriteSheet == null) {
            spriteSheet = GraphicsHelper.loadImage("/bubbles.png");
        }
        bubbleSprite.setFrames(spriteSheet, 0, 0, 16, 16, 58);
        bubbleSprite.setBounds(1, 1, 14, 14);
        bubbleBigSprite.setFrames(spriteSheet, 0, 64, 32, 32, 5);
        bubbleBigSprite.setBounds(8, 8, 16, 24);
        projectilesImage = GraphicsHelper.loadImage("/projectiles.png");
        bulletSprite.setFrames(projectilesImage, 0, 0, 16, 16, 30);
        bulletSprite.setBounds(1, 9, 14, 7);
        bannerSprite.setFrames(projectilesImage, 0, 96, 8, 8, 7);
        trailSprite.setFrames(projectilesImage, 56, 96, 8, 8, 10);
        uiImage = GraphicsHelper.loadImage("/ui.png");
        selectedLevel = 0;
        bestScore = highScores.getScore(1);
        // Gives each of the 20 entries a random x in 0 to screenWidth-1 and a random y in
        // screenHeight to 2*screenHeight-1, so every y starts below the visible height. sparkleState
        // is zeroed.
        for (int i = 0; i < 20; i++) {
            sparkleX[i] = Math.abs(random.nextInt()) % screenWidth;
            sparkleY[i] = screenHeight + (Math.abs(random.nextInt()) % screenHeight);
            sparkleState[i] = 0;
        }
        sleepAndGC();
        GameCanvas.setProgress(100);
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
        scoreLabelX = hudLeft;
        scoreLabelY = hudTop + 2;
        scoreX = scoreLabelX;
        scoreY = scoreLabelY + 9;
        // The right block is at least 39 pixels wide. For example, viewX 0 and boardWidth 240 give
        // levelLabelX = 240 - 2 - 39 = 199.
        levelLabelX = (viewX + boardWidth) - 2 - Math.max(39, digitWidth * 3);
        levelLabelY = hudTop + 2;
        levelX = levelLabelX;
        levelY = levelLabelY + 9;
        // With those numbers, scoreLabelX is 2 and centerWidth = 199 - (2 + 56) = 141, so bestLabelX = 2 +
        // 56 + (141 - 71) / 2 = 93.
        int centerWidth = levelLabelX - (scoreLabelX + (7 * digitWidth));
        bestLabelX = scoreX + (digitWidth * 7) + ((centerWidth - 71) / 2);
        bestLabelY = hudTop + 2;
        bestX = bestLabelX;
        bestY = bestLabelY + 9;
        heartX = hudLeft + 8;
        heartY = (viewY + boardHeight) - 8;
        letterIconX = hudLeft;
        letterIconY = hudTop + 22 + 8;
    }

    /**
     * Allocates 50 parallel ball slots. ballPool gets one extra entry, the shape resetPool and
     * popPool expect for a counter in the last slot.
     */
    private static void initBallArrays() {
        ballX = new int[50];
        ballY = new int[50];
        ballPrevX = new int[50];
        ballPrevY = new int[50];
        ballFlags = new int[50];
        ballFracY = new int[50];
        ballPool = new int[51];
        // Clears bit 0, the in-use flag, in every ball slot.
        for (int i = 0; i < ballFlags.length; i++) {
            ballFlags[i] &= -2;
        }
    }

    /**
     * Sets up eight enemy slots. entityPool has nine entries so it can serve as the free-index
     * pool for them, which endRound pushes freed indices back into.
     */
    private static void initEnemyArrays() {
        entityX = new int[8];
        entityY = new int[8];
        enemyStartX = new int[8];
        enemyStartY = new int[8];
        deltaX = new int[8];
        deltaY = new int[8];
        entityFracX = new int[8];
        entityFracY = new int[8];
        entityFlags = new int[8];
        animCounters = new int[8];
        dropItems = new int[8];
        entityPool = new int[9];
        for (int i = 0; i < entityFlags.length; i++) {
            entityFlags[i] &= -2;
        }
    }

    private static void initProjectileArrays() {
        projectileX = new int[20];
        projectileY = new int[20];
        projectilePrevX = new int[20];
        projectilePrevY = new int[20];
        projectileVelX = new int[20];
        accel = new int[20];
        projectileFracX = new int[20];
        accelFrac = new int[20];
        projectileFlags = new int[20];
        projectilePool = new int[21];
        for (int i = 0; i < projectileFlags.length; i++) {
            projectileFlags[i] &= -2;
        }
    }

    /**
     * Sets up 32 shot slots. spritePool, with 33 entries, is the pool shootBubble pops from.
     * activeSprites starts at 0 and counts the live shots that spawnSprite creates.
     */
    private static void initSpriteArrays() {
        spriteX = new int[32];
        spriteY = new int[32];
        prevSpriteX = new int[32];
        prevSpriteY = new int[32];
        spriteFlags = new int[32];
        spriteTimers = new int[32];
        activeSprites = 0;
        spritePool = new int[33];
        for (int i = 0; i < 16; i++) {
            spriteFlags[i] &= -2;
        }
    }

    private static void initTrailArray() {
        trailTiles = new int[10];
    }

    private static void initQueueArrays() {
        bubbleAttrs = new int[12];
        bubbleLeft = new int[12];
        bubbleY = new int[12];
        bubbleFracY = new int[12];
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
     * into entityFlags, and marks the slot in use last.
     */
    private static void spawnEnemy(int index, int x, int y, int kind) {
        entityX[index] = x;
        entityY[index] = y;
        enemyStartX[index] = x;
        enemyStartY[index] = y;
        deltaX[index] = 0;
        deltaY[index] = 0;
        entityFracX[index] = 0;
        entityFracY[index] = 0;
        entityFlags[index] = 0;
        // Bits 8-15 of animCounters get 24 plus twice the index, so slot 3 stores 30; the low byte
        // is cleared.
        int cycleLen = 24 + (index * 2);
        animCounters[index] &= -65281;
        animCounters[index] |= cycleLen << 8;
        animCounters[index] &= -256;
        entityFlags[index] &= -3;
        entityFlags[index] &= -9;
        entityFlags[index] |= 4;
        entityFlags[index] &= -241;
        entityFlags[index] |= kind << 4;
        entityFlags[index] |= 4194304;
        entityFlags[index] |= 2097152;
        // The mode field is set to 7 so the setEnemyMode call below never matches the current mode
        // and returns early.
        entityFlags[index] |= 1792;
        entityFlags[index] &= -524289;
        // Bit 18 is set when the enemy starts with x + 8 at 120 or more.
        entityFlags[index] |= entityX[index] + 8 >= 120 ? 262144 : 0;
        if (kind == 6) {
            setEnemyMode(index, 0);
        } else if (kind == 7) {
            // For kind 7, bits 24-27 get (4 * index) % 16; slot 5 gives 20 % 16 = 4.
            entityFlags[index] |= ((4 * index) % 16) << 24;
            setEnemyMode(index, 0);
        } else {
            setEnemyMode(index, 3);
        }
        // The in-use bit is set only after the mode is applied, so the slot counts as active only
        // once it is fully set up.
        entityFlags[index] |= 1;
    }

    /**
     * Respawns the slot as kind 9 at (16, 16). Because kind 9 is not 6 or 7, spawnEnemy puts it in
     * mode 3. Bit 2 is then cleared and hurryTurns reset.
     */
    private static void resetEnemy(int index) {
        spawnEnemy(index, 16, 16, 9);
        entityFlags[index] &= -5;
        hurryTurns = 0;
    }

    /**
     * Stores mode in bits 8-10, clears bits 11-15 and the top byte, and then sets per-mode values,
     * some depending on the kind in bits 4-7. It finishes by calling setVelocity. A call with
     * the mode already set does nothing.
     */
    private static void setEnemyMode(int index, int mode) {
        if (mode == ((entityFlags[index] >> 8) & 7)) {
            return;
        }
        entityFlags[index] &= -1793;
        entityFlags[index] |= mode << 8;
        int kind = (entityFlags[index] >> 4) & 15;
        // -63489 clears bits 11-15 and 16777215 clears bits 24-31, so every mode starts with both
        // fields at zero.
        entityFlags[index] &= -63489;
        entityFlags[index] &= 16777215;
        switch (mode) {
            case 0:
                if (kind == 9) {
                    hurryDelay = 36;
                    entityFlags[index] &= -63489;
                }
                break;
            case 2:
                entityFlags[index] &= -63489;
                // 12288 sets bits 12 and 13, which stores 6 in the field at bits 11-15; 8192 in
                // mode 4 stores 4.
                entityFlags[index] |= 12288;
                break;
            case 3:
                if (kind == 9) {
                    entityFlags[index] &= -63489;
                    // For kind 9, the field at bits 11-15 holds the length of ENEMY_ATTACK_FRAMES[9], so
                    // that length must fit in 5 bits.
                    entityFlags[index] |= ENEMY_ATTACK_FRAMES[9].length << 11;
                }
                break;
            case 4:
                if (kind == 5) {
                    entityFlags[index] &= -63489;
                    entityFlags[index] |= 8192;
                    break;
                }
                if (kind == 2) {
                    entityFlags[index] &= -63489;
                    entityFlags[index] |= 12288;
                    break;
                }
                entityFlags[index] &= -63489;
                break;
            case 5:
                if (kind == 9) {
                    entityFlags[index] &= -63489;
                    entityFlags[index] |= ENEMY_ATTACK_FRAMES[9].length << 11;
                    break;
                }
                // For kinds other than 9, mode 5 also resets the state field to 0, which gives a
                // fresh random jump, and clears bit 2.
                setEnemyState(index, (byte) 0);
                entityFlags[index] &= -5;
                break;
            default:
                break;
        }
        setVelocity(index, mode, kind);
    }

    /**
     * Runs one clearing pass over the board. Every active shot is removed, possibly dropping an
     * item chosen by bigItem or the score digits. Then enemies are either freed (kill true) or
     * switched to mode 5 with freeDrop stored in dropItems. trappedDrop is passed to popShot only
     * when kill is false.
     */
    private static void endRound(boolean kill, int trappedDrop, int freeDrop) {
        roundCleared = true;
        // Any exception thrown during the pass is caught and ignored, so the work done before it
        // stays in place.
        try {
            timers[1] = 84;
            clearTicks = timers[0];
            // While ballCount is positive, active balls whose field in bits 10-12 equals 4 are
            // released first.
            if (ballCount > 0) {
                for (int i = 0; i < ballFlags.length; i++) {
                    if ((ballFlags[i] & 1) > 0 && ((ballFlags[i] >> 10) & 7) == 4) {
                        releaseItem(i);
                    }
                }
            }
            if (level < 99) {
                if (activeSprites > 0) {
                    // These three values are the ones, tens and hundreds digits of score. For
                    // score 4330 they are 0, 3 and 3, which meets the test below, so the item
                    // comes from pointTable at the tens digit.
                    int onesDigit = score - ((score / 10) * 10);
                    int tensDigit = (score - ((score / 100) * 100)) / 10;
                    int hundredsDigit = (score - ((score / 1000) * 1000)) / 100;
                    if (bigItem >= 0) {
                        for (int shotSlot = 0; shotSlot < spriteFlags.length; shotSlot++) {
                            if ((spriteFlags[shotSlot] & 1) > 0) {
                                popShot(shotSlot, false, false, -1);
                                // A pending bigItem takes priority: each active shot is removed
                                // and leaves an item worth pointValues[bigItem] at its position.
                                spawnItem(spriteX[shotSlot], spriteY[shotSlot], 2, pointValues[bigItem], 3, false, false);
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
                        // One extra item is spawned at (104, -32), and bigItem goes back to -1
                        // so this branch runs once per phase.
                        spawnItem(104, -32, 2, bigItem, 3, true, true);
                        bigItem = -1;
                    } else if (onesDigit == 0 && tensDigit == hundredsDigit) {
                        byte item = pointTable[tensDigit];
                        for (int shotSlot = 0; shotSlot < spriteFlags.length; shotSlot++) {
                            if ((spriteFlags[shotSlot] & 1) > 0) {
                                if (kill) {
                                    popShot(shotSlot, false, false, -1);
                                } else {
                                    popShot(shotSlot, false, true, trappedDrop);
                                }
                                spawnItem(spriteX[shotSlot], spriteY[shotSlot], 2, item, 3, false, false);
                            }
                        }
                    } else if (levelFood[level] > 0) {
                        byte levelItem = levelFood[level];
                        for (int shotSlot = 0; shotSlot < spriteFlags.length; shotSlot++) {
                            if ((spriteFlags[shotSlot] & 1) > 0) {
                                if (kill) {
                                    popShot(shotSlot, false, false, -1);
                                } else {
                                    popShot(shotSlot, false, true, trappedDrop);
                                }
                                spawnItem(spriteX[shotSlot], spriteY[shotSlot], 3, levelItem, 3, false, false);
                            }
                        }
                    } else {
                        for (int shotSlot = 0; shotSlot < spriteFlags.length; shotSlot++) {
                            if ((spriteFlags[shotSlot] & 1) > 0) {
                                if (kill) {
                                    popShot(shotSlot, false, false, -1);
                                } else {
                                    popShot(shotSlot, false, true, trappedDrop);
                                }
                            }
                        }
                    }
                }
            } else if (activeSprites > 0) {
                for (int shotSlot = 0; shotSlot < spriteFlags.length; shotSlot++) {
                    if ((spriteFlags[shotSlot] & 1) > 0) {
                        popShot(shotSlot, false, false, -1);
                    }
                }
            }
            // Level 99 exactly stops here, so enemies are left untouched on that level.
            if (level == 99) {
                return;
            }
            if ((entityFlags[hurrySlot] & 1) > 0) {
                setEnemyMode(hurrySlot, 5);
            }
            // With kill set, every enemy slot loses its in-use bit and is pushed back to the pool.
            // pushPool ignores pushes once the taken count reaches zero.
            if (liveEnemies > 0) {
                if (kill) {
                    for (int enemySlot = 0; enemySlot < entityFlags.length; enemySlot++) {
                        entityFlags[enemySlot] &= -2;
                        pushPool(entityPool, enemySlot);
                    }
                } else {
                    for (int enemySlot = 0; enemySlot < entityFlags.length; enemySlot++) {
                        if ((entityFlags[enemySlot] & 1) > 0 && ((entityFlags[enemySlot] >> 8) & 7) != 5) {
                            setEnemyMode(enemySlot, 5);
                            dropItems[enemySlot] = freeDrop;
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
        entityFlags[index] &= -196609;
        entityFlags[index] |= state << 16;
        switch (state) {
            case 0:
                entityFlags[index] &= 16777215;
                int speed = 4000 + (Math.abs(random.nextInt()) % 4000);
                deltaX[index] = playerX < entityX[index] ? speed : -speed;
                deltaY[index] = -12000;
                return;
            case 1:
                entityFlags[index] &= 16777215;
                // State 1 writes 40 into the top byte (bits 24-31), after clearing it.
                entityFlags[index] |= 671088640;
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
        return (entityFlags[index] >> 16) & 3;
    }

    /**
     * Stores type in bits 13-15 of the ball's flags and sets bits 2-9 for that type. Type 0 also
     * sets bit 1; type 3 leaves bits 2-9 at zero.
     */
    private static void setBallMode(int index, int type) {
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
     * Fires one shot from the player's position. While timers[7] is positive, it fires spawnProjectile
     * shots and counts the timer down. Otherwise it takes a free slot from spritePool, and the new
     * shot either captures a nearby enemy, is removed at once when the tiles ahead test empty, or
     * becomes type 0. Every path except an empty pool ends with setFrameSequence(facing).
     */
    private static void shootBubble() {
        if (timers[7] > 0) {
            spawnProjectile(playerX, playerY, -1, 0);
            timers[7] = timers[7] - 1;
        } else {
            // With all 32 slots taken the call returns without firing and without calling
            // setFrameSequence.
            int index = popPool(spritePool);
            if (index < 0) {
                return;
            }
            addProgress(1, 0);
            // powerFlags bit 8 awards 100 points per shot; bits 0 and 1 set flags 21 and 22 on the
            // new shot.
            if ((powerFlags & 256) > 0) {
                addScore(100);
            }
            spawnSprite(index, playerX, playerY, active ? 2 : 0);
            if ((powerFlags & 1) > 0) {
                spriteFlags[index] |= 2097152;
            }
            if ((powerFlags & 2) > 0) {
                spriteFlags[index] |= 4194304;
            }
            // A bubble fired right next to an enemy captures it at once.
            int i = 0;
            while (i < entityFlags.length) {
                // Skips enemies that are free, of kind 9, already in mode 5 or with bit 3 set. It
                // also skips any at 21 or more pixels horizontally or 16 or more vertically from
                // the shot. The first enemy left is captured.
                if ((entityFlags[i] & 1) <= 0 || ((entityFlags[i] >> 4) & 15) == 9 || ((entityFlags[i] >> 8) & 7) == 5 || (entityFlags[i] & 8) > 0 || Math.abs(entityX[i] - spriteX[index]) >= 21 || Math.abs(entityY[i] - spriteY[index]) >= 16) {
                    i++;
                } else {
                    moveTo(index, entityX[i], entityY[i]);
                    popShot(index, false, false, -1);
                    setEnemyMode(i, 5);
                    // The captured enemy is put in mode 5 with 17 in its dropItems entry, the
                    // value endRound otherwise takes from its freeDrop argument.
                    dropItems[i] = 17;
                    setFrameSequence(facing);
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
                popShot(index, true, false, -1);
                setFrameSequence(facing);
                return;
            }
            setSpriteType(index, 0);
            // Once 16 or more shots are out, the first active shot with type 1 and kind 0 (any
            // kind on level 99) is removed to keep the count down.
            if (poolCount(spritePool) >= 16) {
                for (int j = 0; j < spriteFlags.length; j++) {
                    int kind = (spriteFlags[j] >> 8) & 15;
                    int type = (spriteFlags[j] >> 2) & 63;
                    if ((spriteFlags[j] & 1) > 0 && type == 1 && (level == 99 || kind == 0)) {
                        popShot(j, false, false, -1);
                        break;
                    }
                }
            }
        }
        setFrameSequence(facing);
    }

    /**
     * Starts a shot in slot index at (x, y), marked in use with bits 2-7 all set (63) and
     * direction stored in bits 8-11.
     */
    private static void spawnSprite(int index, int x, int y, int direction) {
        spriteFlags[index] = 0;
        spriteTimers[index] = 0;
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
        // activeSprites counts live shots: one more here, one less as updateSprites frees each.
        // endRound removes shots only while it is positive.
        activeSprites = (byte) (activeSprites + 1);
    }

    /**
     * Keeps the old position in prevSpriteX and prevSpriteY before storing the new one, so
     * callers can compare the two.
     */
    private static void moveTo(int index, int x, int y) {
        prevSpriteX[index] = spriteX[index];
        prevSpriteY[index] = spriteY[index];
        spriteX[index] = x;
        spriteY[index] = y;
    }


    static {
        // levelFood starts as 100 zeros. pointTable has ten entries, one per possible tens digit
        // of the score.
        levelFood = new byte[100];
        pointTable = new byte[]{29, 27, 31, 32, 33, 34, 41, 30, 26, 21};
    }

    /*
     * Runs one game board whose entire state lives in static fields. startGame resets the counters,
     * player and per-entity arrays, then loadGameData fills the per-level tables from resource files.
     * Each tick, updateBubbles moves pooled floor bubbles, each described by a packed attribute word,
     * through fall, spread, hold and fade stages and hits sprites they touch. moveTrail advances a
     * separate trail of packed tile positions across the same 30-column tile map. setSpriteType fires
     * side effects only when a sprite's type actually changes, and refreshScreen and updateResources
     * load or drop the font and item image according to currentMode.
     */

    private static Image itemsImage;

    /**
     * Set to 1 when a level ends and the next round is queued.
     */
    private static byte rebuildLevel;
    private static byte firstLevel = 0;
    private static byte killOnTouch = 0;
    /**
     * When 1 on the first level-end frame, spareLives grows, letterMask is zeroed and this flag is
     * cleared.
     *
     * When 1 and timers[1] is positive, one key-slot icon is drawn shifted right so that it
     * blinks.
     */
    private static byte lettersComplete = 0;
    private static byte restoreMusic = 0;
    private static byte onTrail = 0;

    private static byte trailArmed = 1;
    /**
     * One-shot flag: when 1, drawPlayer paints a single frame from altFrames and then clears it.
     */
    private static byte fireRequest = 0;
    /**
     * switchMode case 2 puts this back to -2 once the level has moved past it.
     */
    private static byte bonusLevelPending = -2;
    /**
     * A value of 1 marks the coming frame as the first one of the current mode. Every branch sets
     * it back to 0 after its setup.
     */
    private static byte firstFrame;
    /**
     * Value 5 suppresses attack and fire frames and adds the overlay sprite above the player.
     */
    private static byte avatarMode = 0;

    private static int moveSpeed;
    private static int moveStep;
    private static int playerVelY;
    private static int bounceOffset;
    private static int jumpHeight;
    /**
     * Countdown of attack frames; positive values index back from the end of blowFrames, and values
     * of 0 or below draw no attack.
     */
    private static byte attackFrames = 0;
    private static boolean attacking = false;

    /**
     * Only its length, 16, is used here, as the spriteTimers value for sprite type 0.
     *
     * Frame sequence for item kind 0; each picture is listed twice, so it stays for two steps.
     */
    private static final byte[] shotFrames = new byte[]{0, 0, 6, 6, 1, 1, 7, 7, 2, 2, 8, 8, 5, 5, 11, 11};
    /**
     * Only its length, 6, is used here, as the spriteTimers value for sprite type 4.
     *
     * Six-step sequence shared by popping particles and kind 4 items; the last two frames repeat
     * once.
     */
    private static final byte[] spinFrames = new byte[]{21, 22, 23, 24, 23, 24};

    /**
     * Enables the trailTiles test; each trailTiles entry packs a tile column in bits 8-15 and a row
     * in bits 0-7.
     */
    private static boolean trailRunning;
    private static int trailFrac;
    private static int trailDir;
    /**
     * Indexed by a direction code: 0 adds one column, 1 subtracts one column, and 2 adds one row.
     */
    private static byte[][] directionDeltas = new byte[][]{{1, 0}, {-1, 0}, {0, 1}};

    /**
     * Only its length, 4, is used, as the tick count for the hold and fade stages.
     *
     * Used by drawEffects modes 1 and 3, which index it from opposite ends.
     */
    private static final byte[] pauseSteps = new byte[]{1, 2, 4, 6};

    /**
     * Bits 0..5 record which of the sprite subtypes 4..9 have reached type 4.
     *
     * Bit n set shows key-slot icon n in drawStatusIcons.
     */
    private static int letterMask;
    private static byte[] bgData;
    private static boolean skipBlink;
    /**
     * False until the first call, which paints only a black screen with one centred string.
     */
    private static boolean backdropDrawn;
    private static byte currentBgm = -1;

    private static int thresholdIndex = 0;
    private static byte cheatUsed;

    private static boolean cardFirstFrame = false;
    /**
     * While true, the round card rebuilds its four text lines once.
     */
    private static boolean rebuildCardText = false;
    /**
     * When set, the round card's first frame calls resetLevel instead of drawing.
     */
    private static boolean cardWaitShown = false;

    /**
     * drawCursor measures ticks from flashTicks and steps flashCount through spinFrames.
     */
    private static int flashTicks;

    /**
     * hitPlayer reads this with a entityFlags field minus one, so that field must lie in 1..8.
     */
    private static final int[] imageIndexTable = new int[]{15, 68, 19, 65, 16, 64, 63, 17};
    /**
     * Four values for each of 78 cells from FoodItems.dat, scaled by 10, 100, 1000 or 10000
     * depending on cell and column.
     *
     * Indexed as [param][type] for items that are not aligned; bonus items (type 4) never read it
     * because collectItem sends them to applyBonus.
     *
     * Point values for type 2 objects, indexed by the value field and then the column; level 99
     * shows entry [77][1].
     */
    private static int[][] itemScores = new int[78][4];

    private static void setSpriteType(int spriteIndex, int type) {
        // Type lives in bits 2..7 (mask 252); an unchanged type returns at once, so the side
        // effects below fire only on a real change.
        if (type == (spriteFlags[spriteIndex] >> 2 & 63)) {
            return;
        } else {
            spriteFlags[spriteIndex] &= ~252;
            spriteFlags[spriteIndex] |= type << 2;
            switch (type) {
                case 0:
                    spriteTimers[spriteIndex] = shotFrames.length;
                    // For type 0, bit 17 copies the global facing: set when facing is 0, cleared
                    // otherwise.
                    if (facing == 0) {
                        spriteFlags[spriteIndex] |= 131072;
                    } else {
                        spriteFlags[spriteIndex] &= ~131072;
                    }
                    return;
                case 1:
                    spriteTimers[spriteIndex] = 180;
                    return;
                case 2:
                    spriteTimers[spriteIndex] = trapTimes[level] * 12;
                    return;
                case 3:
                default:
                    break;
                case 4:
                    spriteTimers[spriteIndex] = spinFrames.length;
                    int subType;
                    // Type 4 acts on the subtype in bits 8..11, and subtypes outside 1..9 do
                    // nothing.
                    switch (subType = spriteFlags[spriteIndex] >> 8 & 15) {
                        case 1:
                            startTrail(spriteIndex);
                            return;
                        case 2:
                            spawnProjectile(spriteX[spriteIndex], spriteY[spriteIndex], -1, 3);
                            return;
                        case 3:
                            spawnBubble(spriteX[spriteIndex], spriteY[spriteIndex], facing);
                            return;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            // Subtypes 4..9 are counted only while timers[1] is negative; for
                            // example subtype 6 sets bit 2, value 4, of letterMask.
                            if (timers[1] < 0) {
                                letterMask |= 1 << subType - 4;
                                lettersComplete = allLettersCollected() ? 1 : (byte) 0;
                            }
                            return;
                    }
            }
        }
    }

    private static boolean allLettersCollected() {
        // True only when bits 0..5 are all set and bits 6..7 are clear; each true result also
        // calls endRound(true, -1, -1) before returning.
        if ((letterMask & 255) == 63) {
            endRound(true, -1, -1);
            return true;
        } else {
            return false;
        }
    }

    private static int spawnBubble(int x, int y, int direction) {
        // Takes a free slot first; a negative slot, y outside 0..200, 12 bubbles already active
        // or a blocked start tile all return -1, and a slot taken for them goes back to the pool.
        int slot = popPool(bubbleSlots);
        try {
            if (y <= 200 && y >= 0 && activeBubbles != 12 && slot >= 0) {
                // Offsets the bubble by 2 pixels; for example x 40, y 100 gives 42, 102, tile
                // column 5, row 12, index 365, which must be open.
                bubbleLeft[slot] = x + 2;
                bubbleY[slot] = y + 2;
                int tileX = bubbleLeft[slot] / 8;
                int tileY;
                if ((tileY = bubbleY[slot] / 8) >= 0 && tileY < 26 && (tileMap[tileY * 30 + tileX] & 7) != 0) {
                    // Resets the word to stage 0 (falling) with width and counter zero; only the
                    // direction bit and bit 0 are then set.
                    bubbleFracY[slot] = 0;
                    bubbleAttrs[slot] = 0;
                    bubbleAttrs[slot] &= ~4080;
                    bubbleAttrs[slot] &= ~1044480;
                    bubbleAttrs[slot] &= ~6;
                    bubbleAttrs[slot] |= 0;
                    if (direction == 1) {
                        bubbleAttrs[slot] |= 1048576;
                    }

                    bubbleAttrs[slot] |= 1;
                    ++activeBubbles;
                    return slot;
                } else {
                    pushPool(bubbleSlots, slot);
                    return -1;
                }
            } else {
                if (slot >= 0) {
                    pushPool(bubbleSlots, slot);
                }
                return -1;
            }
        } catch (Exception e) {
            // Any exception returns the popped slot number.
            return slot;
        }
    }

    private static void updateBubbles() {
        try {
            int seenCount = 0;

            // Stops scanning once activeBubbles live entries have been seen, so free slots past
            // the last live one are skipped.
            for (int i = 0; i < bubbleAttrs.length && seenCount < activeBubbles; ++i) {
                if ((bubbleAttrs[i] & 1) <= 0) {
                    continue;
                }

                ++seenCount;

                // only the first sprite the bubble touches is hit
                for (int j = 0; j < spriteFlags.length; ++j) {
                    // (a-b)*(a-c) <= 0 tests that a lies between b and c inclusive: here the
                    // bubble centre row (y+4) must lie within the sprite's 16 pixels.
                    if ((spriteFlags[j] & 1) > 0 && (spriteFlags[j] & 65536) > 0 && (bubbleY[i] + 4 - spriteY[j]) * (bubbleY[i] + 4 - (spriteY[j] + 16)) <= 0) {
                        int width = bubbleAttrs[i] >> 4 & 255;
                        // The sprite centre (x+8) must lie within the bubble's width*8 pixels;
                        // while width is still 0 this passes only when it equals bubbleLeft exactly.
                        if ((spriteX[j] + 8 - bubbleLeft[i]) * (spriteX[j] + 8 - (bubbleLeft[i] + width * 8)) <= 0) {
                            popShot(j, false, false, 67);
                            addProgress(1, 26);
                            break;
                        }
                    }
                }

                switch (bubbleAttrs[i] >> 1 & 3) {
                    case 0:
                        // Fixed-point fall of 5000/1000, so 5 pixels per tick with the remainder
                        // kept; y 102 becomes 107.
                        bubbleFracY[i] += 5000;
                        int dy = bubbleFracY[i] / 1000;
                        bubbleFracY[i] = bubbleFracY[i] % 1000;
                        bubbleY[i] += dy;
                        int tileCol = (bubbleLeft[i] + 4) / 8;
                        int tileY;
                        // Probes the tile row at y+8, the row just under the bubble.
                        if ((tileY = (bubbleY[i] + 8) / 8) < 0 || tileY >= 26) {
                            bubbleAttrs[i] &= ~1;
                            pushPool(bubbleSlots, i);
                            --activeBubbles;
                            continue;
                        }

                        // landed: spread along the floor until a gap or a wall
                        if ((tileMap[tileY * 30 + tileCol] & 7) == 0) {
                            // Direction bit 20 picks the spread direction; the bubble then works
                            // in the row above the blocking tile.
                            int step = (bubbleAttrs[i] & 1048576) > 0 ? 1 : -1;
                            --tileY;
                            int startX = tileCol;

                            // Walks at most 30 tiles and steps back from the first tile that is
                            // blocked or has no floor under it.
                            for (int s = 0; s < 30; ++s) {
                                tileCol += step;
                                if ((tileMap[tileY * 30 + tileCol] & 7) == 0 || (tileMap[(tileY + 1) * 30 + tileCol] & 7) != 0) {
                                    tileCol -= step;
                                    break;
                                }
                            }

                            // Width counts both end tiles; for example start 5 and stop 9 going
                            // right give width 5, x 40 and the stored x at the left end either
                            // way.
                            int width = Math.abs(startX - tileCol) + 1;
                            bubbleAttrs[i] &= ~4080;
                            bubbleAttrs[i] |= width << 4;
                            bubbleAttrs[i] &= ~1044480;
                            // Enters stage 1 with a counter of 4.
                            bubbleAttrs[i] |= pauseSteps.length << 12;
                            bubbleLeft[i] = (step < 0 ? tileCol : startX) * 8;
                            bubbleY[i] = tileY * 8;
                            bubbleAttrs[i] &= ~6;
                            bubbleAttrs[i] |= 2;
                        }
                        break;
                    case 1:
                        int holdTicks;
                        // Stays 4 ticks in stage 1 (4, 3, 2, 1), then moves to stage 2 with
                        // counter 81920>>12 = 20.
                        if ((holdTicks = bubbleAttrs[i] >> 12 & 255) - 1 > 0) {
                            bubbleAttrs[i] &= ~1044480;
                            bubbleAttrs[i] |= holdTicks - 1 << 12;
                        } else {
                            bubbleAttrs[i] &= ~6;
                            bubbleAttrs[i] |= 4;
                            bubbleAttrs[i] &= ~1044480;
                            bubbleAttrs[i] |= 81920;
                        }
                        break;
                    case 2:
                        int pauseTicks;
                        // Stage 2 counts down to 0 and so lasts 21 ticks, then moves to stage 3
                        // with counter 4.
                        if ((pauseTicks = bubbleAttrs[i] >> 12 & 255) > 0) {
                            bubbleAttrs[i] &= ~1044480;
                            bubbleAttrs[i] |= pauseTicks - 1 << 12;
                        } else {
                            bubbleAttrs[i] &= ~6;
                            bubbleAttrs[i] |= 6;
                            bubbleAttrs[i] &= ~1044480;
                            bubbleAttrs[i] |= pauseSteps.length << 12;
                        }
                        break;
                    case 3:
                        int fadeTicks;
                        // Stage 3 also lasts 4 ticks, then clears bit 0 and returns the slot to
                        // the pool.
                        if ((fadeTicks = bubbleAttrs[i] >> 12 & 255) - 1 > 0) {
                            bubbleAttrs[i] &= ~1044480;
                            bubbleAttrs[i] |= fadeTicks - 1 << 12;
                        } else {
                            bubbleAttrs[i] &= ~1;
                            pushPool(bubbleSlots, i);
                            --activeBubbles;
                        }
                        break;
                    default:
                }
            }

        } catch (Exception e) {
        }
    }

    private static boolean startTrail(int spriteSlot) {
        // Only one trail runs at a time; a second request returns false until the tail has left
        // the map.
        if (trailRunning) {
            return false;
        } else {
            trailFrac = 0;
            // Horizontal direction is the opposite of facing: facing 1 gives code 0, one column
            // right.
            trailDir = facing == 1 ? 0 : 1;
            // Takes the tile holding the sprite's top-left pixel and falls back to the player's
            // tile if that one blocks; false if both block.
            int tileX = (spriteX[spriteSlot] + 8 - 1) / 8;
            int tileY = (spriteY[spriteSlot] + 8 - 1) / 8;
            if ((tileMap[tileY * 30 + tileX] & 7) == 0) {
                tileX = (playerX + 8 - 1) / 8;
                tileY = (playerY + 8 - 1) / 8;
                if ((tileMap[tileY * 30 + tileX] & 7) == 0) {
                    return false;
                }
            }

            // Starts by falling (code 2) unless the tile below blocks, in which case it starts
            // sideways.
            int exitDir = 2;
            if ((tileMap[(tileY + 1) * 30 + tileX] & 7) == 0) {
                exitDir = trailDir;
            }

            // packed as direction << 16 | tile x << 8 | tile y
            int packed = (tileX & 255) << 8 | (tileY & 255) << 0 | (exitDir & 3) << 16;
            int idx = 0;

            // Every trail entry starts on the same tile, so the trail stretches out from one point
            // as it moves.
            for (int len = trailTiles.length; idx < len; ++idx) {
                trailTiles[idx] = packed;
            }

            trailRunning = true;
            trailArmed = 1;
            return true;
        }
    }

    private static void moveTrail() {
        try {
            if (!trailRunning) {
                return;
            } else {
                // Adds 2000 per call, so each call makes two trail steps.
                trailFrac += 2000;
                int steps = trailFrac / 1000;

                for (int step = 0; step < steps; ++step) {
                    trailFrac %= 1000;
                    // Shifts the trail back one slot so each entry follows the one ahead and the
                    // head is rebuilt below.
                    for (int shift = trailTiles.length - 1; shift > 0; --shift) {
                        trailTiles[shift] = trailTiles[shift - 1];
                    }

                    int dir = trailTiles[0] >> 16 & 3;
                    int tileX = trailTiles[0] >> 8 & 255;
                    int tileY = trailTiles[0] >> 0 & 255;
                    // Ends the trail once its tail's row passes 26, past the 26 map rows.
                    if ((trailTiles[trailTiles.length - 1] >> 0 & 255) > 26) {
                        trailRunning = false;
                        return;
                    }

                    int nextX = tileX + directionDeltas[dir][0];
                    int nextY = tileY + directionDeltas[dir][1];
                    // The head is cleared and rebuilt field by field; 196608 masks bits 16..17,
                    // 0xff00 the column and -256 clears the row byte.
                    trailTiles[0] = 0;
                    // At or below the last row the head keeps falling and the call returns without
                    // its remaining steps.
                    if (nextY >= 26) {
                        trailTiles[0] &= ~196608;
                        trailTiles[0] |= 131072;
                        trailTiles[0] &= ~0xff00;
                        trailTiles[0] |= nextX << 8;
                        trailTiles[0] &= -256;
                        trailTiles[0] |= nextY << 0;
                        return;
                    }

                    // Floor under the next tile: a trail that was falling turns sideways, keeping
                    // its direction unless the tile ahead blocks.
                    if ((tileMap[(nextY + 1) * 30 + nextX] & 7) == 0) {
                        // For example head (5,12) falling onto floor at row 14 moves to (5,13); if
                        // (6,13) is open and trailDir is 0 the new head is (5,13) moving
                        // right.
                        if (dir == 2) {
                            int aheadIdx = nextY * 30 + nextX + directionDeltas[trailDir][0];
                            if ((tileMap[aheadIdx] & 7) == 0) {
                                trailDir = trailDir == 1 ? 0 : 1;
                            }

                            trailTiles[0] &= ~196608;
                            trailTiles[0] |= trailDir << 16;
                            trailTiles[0] &= ~0xff00;
                            trailTiles[0] |= nextX << 8;
                            trailTiles[0] &= -256;
                            trailTiles[0] |= nextY << 0;
                        } else {
                            int checkX;
                            // A trail moving sideways reverses when the tile beyond is off columns
                            // 0..29 or blocks.
                            if ((checkX = nextX + directionDeltas[dir][0]) < 0 || checkX > 29 || (tileMap[nextY * 30 + checkX] & 7) == 0) {
                                trailDir = dir == 1 ? 0 : 1;
                            }

                            trailTiles[0] &= ~196608;
                            trailTiles[0] |= trailDir << 16;
                            trailTiles[0] &= ~0xff00;
                            trailTiles[0] |= nextX << 8;
                            trailTiles[0] &= -256;
                            trailTiles[0] |= nextY << 0;
                        }
                    } else {
                        // No floor under the next tile, so the head falls (code 2).
                        trailTiles[0] &= ~196608;
                        trailTiles[0] |= 131072;
                        trailTiles[0] &= ~0xff00;
                        trailTiles[0] |= nextX << 8;
                        trailTiles[0] &= -256;
                        trailTiles[0] |= nextY << 0;
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    private static boolean hitPlayer(int index) {
        // With killOnTouch set and a valid index, switches that enemy to mode 5 and picks its image
        // from bits 4..7 of entityFlags minus one.
        if (killOnTouch == 1 && index >= 0) {
            setEnemyMode(index, 5);
            dropItems[index] = imageIndexTable[(entityFlags[index] >> 4 & 15) - 1];
            return false;
        } else if (timers[6] <= 0 && onTrail == 0) {
            if (level < 99) {
                // -8 clears bits 0..2 of powerFlags, but only below level 99.
                powerFlags &= -8;
            }

            for (int idx = 0; idx < entityFlags.length; ++idx) {
                // -3 clears bit 1, and each entry's speed is reset from its own bits 8..10 and
                // 4..7.
                entityFlags[idx] &= -3;
                setVelocity(idx, entityFlags[idx] >> 8 & 7, entityFlags[idx] >> 4 & 15);
            }

            // For example hurryTimes[level] of 5 needs timers[12] of at least 60 to mark the level
            // complete.
            if (timers[12] >= hurryTimes[level] * 12) {
                restoreMusic = 1;
            }

            timers[12] = 0;
            changeState((byte) 5, facing);
            return true;
        } else {
            return false;
        }
    }

    private static void resetPlayer() {
        // Puts the player at pixel (16, 184) with all movement and attack counters cleared.
        playerX = 16;
        playerY = 184;
        moveSpeed = 5;
        moveStep = 0;
        playerVelY = 0;
        bounceOffset = 0;
        jumpHeight = 0;
        timers[7] = 0;
        attackFrames = -1;
        attacking = false;
        // -449 clears bits 6..8 of powerFlags.
        powerFlags &= -449;
        active = false;
        onTrail = 0;
        trailArmed = 1;
        // Normally starts the timers[6] countdown at 36; when skipBlink is set the flag is consumed
        // instead and timers[6] keeps its value.
        if (!skipBlink) {
            timers[6] = 36;
        } else {
            skipBlink = false;
        }

        // avatarMode is set to -1 before changeState(0, 0) runs.
        avatarMode = -1;
        changeState((byte) 0, (byte) 0);

        GameCanvas.frameTicks = 0;
    }

    public static void requestNewGame() {
        currentMode = 7;
        backdropDrawn = false;
    }

    private static void startGame() {
        cheatUsed = 0;
        score = 0;
        // A positive selectedLevel selects the starting level and is then cleared, so it applies to
        // one start only.
        level = selectedLevel > 0 ? selectedLevel : 0;
        spareLives = 2;
        selectedLevel = 0;
        firstLevel = (byte) level;
        // Caps the board at 240 by 208 with 22 pixels reserved above it; a 176 by 208 screen gives
        // 176 by 186 at viewX 0, viewY 22.
        boardWidth = Math.min(screenWidth, 240) - 0;
        boardHeight = Math.min(screenHeight - 22, 208) - 0;
        viewX = Math.max(0, (screenWidth - boardWidth) / 2);
        viewY = Math.max(22, (screenHeight + 22 - boardHeight) / 2);
        letterMask = 0;
        attackCounts[0] = 0;
        attackCounts[1] = 0;
        thresholdIndex = 0;
        powerFlags = 0;
        // resetPlayer runs before the array setup calls, so the player state is already cleared
        // when they run.
        resetPlayer();
        layoutHud();
        initSpriteArrays();
        initEnemyArrays();
        initProjectileArrays();
        initBallArrays();
        initTrailArray();
        initQueueArrays();
        int idx = 0;

        for (int len = counters.length; idx < len; ++idx) {
            // Keeps only the upper 16 bits of each entry.
            counters[idx] &= -65536;
        }

        rebuildLevel = 1;
        currentMode = -1;
        if (level > 0) {
            // A level above 0 opens mode 3; level 0 opens mode 5.
            switchMode(3);
        } else {
            switchMode(5);
        }

        loadGameData();
        // bg.bin is read once and reused by every later start.
        if (bgData == null) {
            bgData = GraphicsHelper.readResource("/bg.bin");
        }

        GraphicsHelper.loadFrames(bgData);
        sleepAndGC();
        GameCanvas.frameTicks = 0;

    }

    private static void loadGameData() {
        byte[] timerItems;
        // Every resource is optional: a missing file skips its block, and a short one stops that
        // copy with earlier bytes kept.
        if ((timerItems = GraphicsHelper.readResource("/TimerItems.dat")) != null) {
            try {
                int idx = 0;

                for (int len = timerItems.length; idx < len; ++idx) {
                    // For example flat byte 250 lands at row 2, column 50.
                    byte row = (byte) (idx / 100);
                    timerItemCells[row][(byte) (idx - row * 100)] = timerItems[idx];
                }
            } catch (Exception e) {
            }
        }

        byte[] specialItems;
        if ((specialItems = GraphicsHelper.readResource("/SpecialItems.dat")) != null) {
            try {
                int offset;
                for (offset = 0; offset < 200; ++offset) {
                    byte row = (byte) (offset / 100);
                    specialItemCells[row][(byte) (offset - row * 100)] = specialItems[offset];
                }

                int slot;
                for (slot = 0; slot < 29; ++slot) {
                    counters[slot] = 0;
                    // Bytes 200..228 go into the upper 16 bits; a negative byte is sign-extended
                    // and fills every upper bit.
                    counters[slot] |= specialItems[offset + slot] << 16;
                }

                offset += slot;

                for (int k = 0; k < 29; ++k) {
                    // Bytes 229..257 become the 29 eventPriority entries.
                    eventPriority[k] = specialItems[offset + k];
                }
            } catch (Exception e) {
            }
        }

        byte[] specialBubbles;
        if ((specialBubbles = GraphicsHelper.readResource("/SpecialBubbleTable.dat")) != null) {
            try {
                int idx = 0;

                for (int len = bubbleTable.length; idx < len; ++idx) {
                    bubbleTable[idx] = specialBubbles[idx];
                }
            } catch (Exception e) {
            }
        }

        byte[] timerData;
        if ((timerData = GraphicsHelper.readResource("/Timers.dat")) != null) {
            try {
                int idx = 0;

                for (int len = timerData.length; idx < len; ++idx) {
                    // Four 100-byte blocks in order; a file longer than 400 bytes keeps writing
                    // into releaseTimes modulo 100.
                    if (idx < 100) {
                        hurryTimes[idx % 100] = timerData[idx];
                    } else if (idx < 200) {
                        hurryEnemyTimes[idx % 100] = timerData[idx];
                    } else if (idx < 300) {
                        trapTimes[idx % 100] = timerData[idx];
                    } else {
                        releaseTimes[idx % 100] = timerData[idx];
                    }
                }
            } catch (Exception e) {
            }
        }

        byte[] screenFood;
        if ((screenFood = GraphicsHelper.readResource("/ScreenFood.dat")) != null) {
            try {
                int idx = 0;

                for (int len = levelFood.length; idx < len; ++idx) {
                    levelFood[idx] = screenFood[idx];
                }
            } catch (Exception e) {
            }
        }

        byte[] enemyData;
        if ((enemyData = GraphicsHelper.readResource("/Enemies.dat")) != null) {

            try {
                // Skips the first 60 bytes and reads six groups of ten from bytes 60..119.
                for (int idx = 0; idx < 60; ++idx) {
                    if (idx < 10) {
                        baseSpeedX[idx] = enemyData[idx + 60] * 100;
                    } else if (idx < 20) {
                        baseSpeedY[idx - 10] = enemyData[idx + 60] * 100;
                    } else if (idx < 30) {
                        altBaseX[idx - 20] = enemyData[idx + 60] * 100;
                    } else if (idx < 40) {
                        altBaseY[idx - 30] = enemyData[idx + 60] * 100;
                    } else if (idx < 50) {
                        vertSpeed[idx - 40] = enemyData[idx + 60] * 100;
                    } else {
                        sideSpeed[idx - 50] = enemyData[idx + 60] * 100;
                    }
                }
            } catch (Exception e) {
            }
        }

        byte[] foodItems;
        if ((foodItems = GraphicsHelper.readResource("/FoodItems.dat")) != null) {
            // Reads 4 bytes per cell, 312 in all, with no catch, so this file must hold at least
            // 312 bytes.
            for (int cell = 0; cell < 78; ++cell) {
                for (int sub = 0; sub < 4; ++sub) {
                    if (cell >= 27 && cell <= 53 && sub == 0) {
                        itemScores[cell][sub] = foodItems[cell * 4 + sub] * 100;
                    } else if ((cell == 15 || cell == 17 || cell == 16 || cell == 19 || cell == 63 || cell == 64 || cell == 65) && sub == 1) {
                        itemScores[cell][sub] = foodItems[cell * 4 + sub] * 100;
                    } else if (cell >= 66 && cell <= 76 && sub == 1) {
                        // For example a byte of 5 at cell 70, column 1 becomes 5000.
                        itemScores[cell][sub] = foodItems[cell * 4 + sub] * 1000;
                    } else if (cell == 77 && sub == 1) {
                        itemScores[cell][sub] = foodItems[cell * 4 + sub] * 10000;
                    } else {
                        itemScores[cell][sub] = foodItems[cell * 4 + sub] * 10;
                    }
                }
            }
        }

        sleepAndGC();
    }

    public static int loadResources() {
        // Loads the font only when it is not already loaded, and stops Sound when a soundPlayer
        // exists.
        try {
            if (!GraphicsHelper.isCustomFont()) {
                GraphicsHelper.loadFont("/font.png");
                GraphicsHelper.setCustomFont(true);
            }

            if (soundPlayer != null) {
                Sound.stop();
            }

            sleepAndGC();
        } catch (Exception e) {
        }

        // Always returns -1, whether or not loading threw.
        return -1;
    }

    public static void refreshScreen() {
        try {
            sleepAndGC();
            // The font is kept only in modes 3, 4, 5 and 6.
            if (currentMode != 3 && currentMode != 5 && currentMode != 4 && currentMode != 6) {
                GraphicsHelper.setCustomFont(false);
                GraphicsHelper.reset();
            }

            if (level < 99) {
                // items.png is loaded once, cut into 16 by 16 frames with a 14 by 15 collision
                // box, and dropped from level 99 up.
                if (itemsImage == null) {
                    itemsImage = GraphicsHelper.loadImage("/items.png");
                    itemSprite = new Sprite(itemsImage, 0, 0, 16, 16, 117);
                    itemSprite.setBounds(1, 1, 14, 15);
                }
            } else if (itemsImage != null) {
                itemsImage = null;
            }

            GameCanvas.frameTicks = 0;
            // Restarts the current music in any mode but 5 and 6 and the credits in mode 3; those
            // cases set firstFrame to 1 instead, and mode 3 also clears cardWaitShown.
            if (currentMode != 6 && currentMode != 5 && (!cardFirstFrame || currentMode != 3)) {
                if (currentBgm >= 0) {
                    Sound.stop();
                    Sound.play(currentBgm, 0);
                }
            } else {
                firstFrame = 1;
                if (currentMode == 3) {
                    cardWaitShown = false;
                }
            }

            // Reloads flashTicks from timers[0] on every refresh.
            flashTicks = timers[0];
            if (currentMode == 3) {
                rebuildCardText = true;
            }

            setFrameSequence(facing);
            sleepAndGC();
        } catch (Exception e) {
        }
    }

    private static void updateResources() {
        // Unlike refreshScreen this also keeps the font in mode 2, and it unloads or loads only
        // when the current state differs.
        if (currentMode != 3 && currentMode != 2 && currentMode != 5 && currentMode != 4 && currentMode != 6) {
            if (GraphicsHelper.isCustomFont()) {
                GraphicsHelper.setCustomFont(false);
                GraphicsHelper.reset();
            }
        } else if (!GraphicsHelper.isCustomFont()) {
            GraphicsHelper.loadFont("/font.png");
            GraphicsHelper.setCustomFont(true);
        }

        sleepAndGC();
    }

    /*
     * Runs a single-screen platform game board whose state is held entirely in static fields: screen
     * modes, scoring, level setup, player animation, key input with a typed-code detector, and tile
     * collision queries. switchMode changes the screen mode, seeds its timer and frees images.
     * resetLevel rebuilds the current level only when rebuildLevel is 1: it reloads images, empties the object
     * pools, and spawns enemies, or the boss and its two doors on level 99. handleKeyPress feeds
     * pushKeyHistory and drives changeState and setFrameSequence for the avatar. The collision helpers
     * share tileHits: collectTileHits fills it, and the findTile methods read its first count
     * entries, so they must run right after a fill.
     */

  /**
   * The highest index selectedLevel can reach; it is persisted by saveState and loadState.
   */
  private static int maxLevel;
  /**
   * Indexed through spriteIndex, either by an entity's variant or by the fixed slot 6 in
   * moveSprite.
   *
   * Indexed through spriteIndex by block type when items of kind 2 are drawn.
   */
  private static Sprite[] enemySprites;
  /**
   * Maps an enemy type (bits 4-7 of entityFlags) to an index into enemySprites, whose bounds are
   * set before tile tests.
   */
  private static byte[] spriteIndex;
  private static Image bossImage = null;
  private static Image bigItemImage = null;
  private static Image bigEffectsImage = null;
  /**
   * Loaded from /extro.png on the first ending frame only when it is null, and set back to null
   * when the ending is left.
   */
  private static Image endingImage = null;
  /**
   * redrawScore, redrawLives, redrawLetters and redrawLevel are all forced to 1 at the start of every frame body.
   *
   * Redraw flag for the score area of the HUD; it is cleared once drawHud has run.
   */
  private static byte redrawScore;
  /**
   * While nonzero, updateFrame skips every slot's AI step, but bubble, target-tile and player
   * contact checks still run.
   *
   * While nonzero, animTypes 0-3 hold their base frame instead of cycling.
   */
  private static byte enemiesFrozen = 0;
  /**
   * Becomes 1 once the release countdown has handed out the last slot, after which timers[9] is
   * no longer reloaded.
   */
  private static byte endFlag = 0;
  
  /**
   * Each pair of frame tables gives the sequence for facing 0 (first table) and facing 1 (second
   * table); setFrameSequence picks between them.
   */
  private static final byte[] idleFrames = { 0, 0, 0, 2, 2 };
  private static final byte[] idleFramesAlt = { 5, 5, 5, 7, 7 };
  private static final byte[] walkFrames = { 1, 2, 3, 4 };
  private static final byte[] walkFramesAlt = { 6, 7, 8, 9 };
  private static final byte[] riseFrames = { 10, 11 };
  private static final byte[] riseFramesAlt = { 14, 15 };
  private static final byte[] fallFrames = { 12, 13 };
  private static final byte[] fallFramesAlt = { 16, 17 };
  /**
   * changeState copies this table's length (24) into timers[14] when the avatar enters mode 5.
   */
  private static final byte[] playerDeathFrames = { 22, 23, 24, 25, 22,23,24,25,22, 23, 24, 25, 26, 27, 28, 29, 26, 27, 28, 29, 26, 27, 28, 29 };
  /**
   * Besides giving the attack frames, the length of blowFrames (2) is the value attackFrames takes
   * when an attack starts, and setFrameSequence tests for it.
   *
   * Only its length is read, which sets how many attack frames drawPlayer plays.
   */
  private static final byte[] blowFrames = { 18, 18 };
  private static final byte[] blowFramesAlt = { 19, 19 };
  private static final byte[] enemyTypeMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
  /**
   * Next slot index to be released by the countdown.
   */
  private static byte currentSlot = 0;
  
  /**
   * Hits left on the level 99 target area; the hit that brings it to exactly zero sets
   * bossTrapped.
   */
  private static int bossCountdown;
  /**
   * Set when the boss is beaten; from then on updateBoss only drifts it up and left by 4 px a
   * frame.
   */
  private static boolean bossDefeated;
  /**
   * Opening boss phase lasting timers[10] frames, during which touching the boss beats it.
   */
  private static boolean bossTrapped;
  /**
   * Doubles the boss's speed once the opening phase ends.
   */
  private static boolean bossAngry;
  private static int leftDoor;
  private static int rightDoor;
  private static int rewardItem;
  /**
   * Sub-pixel remainders for the boss's x and y moves.
   */
  private static int bossFracX;
  private static int bossFracY;
  /**
   * bossLeft holds the boss's left x and bossTop its top y; the boss is treated as a 64-by-64
   * box from that corner.
   *
   * bossLeft is the left edge and bossTop the top edge of the 64 by 64 area hit by variant 3
   * objects on level 99.
   *
   * Used by drawSprites as the boss's board x; bossTop below is added to the y coordinate, so
   * it acts as the boss's board y.
   */
  private static int bossLeft;
  private static int bossTop;
  /**
   * bossDirX is the boss's horizontal direction sign and bossDirY its vertical one, each -1
   * or +1.
   *
   * The sign selects the boss's facing in drawSprites: a negative value draws the flipped
   * layout.
   */
  private static int bossDirX;
  private static int bossDirY;
  /**
   * drawProjectiles stops its scan at once when this is zero or less.
   */
  private static byte activeCount;
  /**
   * 0 means no banner; 1 to 3 are its slide-in, hold and slide-out phases, and bannerSpeed is
   * its per-tick y velocity.
   *
   * When nonzero, paintFrame animates and paints bannerSprite.
   */
  private static int bannerPhase = 0;
  /**
   * addScore walks thresholdIndex through this table, raising spareLives once for each threshold the
   * score reaches.
   */
  private static final int[] scoreThresholds = new int[] { 10000, 50000, 100000, 250000, 500000, 750000, 1000000, 9999999 };
  
    /**
     * pushKeyHistory compares each row with the newest keys; the row index picks the effect (0 and
     * 1 start two-digit entry, 2 and 3 toggle flags).
     */
    private static final byte[][] cheatCodes = new byte[][]
    {
        { 55, 51, 52, 54, 50, 55         },
        { 50, 55, 50, 52, 54       },
        { 54, 50, 51, 52, 54, 51     },
        { 50, 52, 51, 51, 55, 55 },
    };
    private static int cheatState;
    private static boolean cheatInvincible = false;
    private static boolean cheatLevelSkip = false;
    private static int cheatCount = 0;
    /**
     * Six entries, the length of the longest code, so the longest code still fits in the history.
     */
    private static final byte[] keyBuffer = new byte[6];
    /**
     * digitIndex searches this table, so a key code's index here equals the digit it stands for.
     */
    private static final int[] digitChars = new int[] { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
            Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };
  
  /**
   * Skips the intro, leaves game over and the ending, and leaves the round card.
   */
  private static boolean actionPressed = false;
  /**
   * Set during the round card's first frame, so a press seen on the next frame is ignored until
   * one normal card frame has been drawn.
   */
  private static boolean inputBlocked = false;
  /**
   * Each entry packs a tile as row << 16 | column; nine entries is the most one collectTileHits
   * call can record.
   */
  public static final int[] tileHits = new int[9];
  /**
   * Forces the tile grid to be drawn even while timers[3] is negative.
   */
  private static boolean deathSequence = false;
  private static int nextSpecialKind = 0;
  
  private static void switchMode(int newMode)
  {
    // Re-entering the current mode returns at once, so its timers and freed resources are not
    // reset twice.
    if (currentMode == newMode) {
      return;
    }
    currentMode = newMode;
    updateResources();
    
    flashTicks = timers[0];
    firstFrame = 1;
    
    switch (currentMode)
    {
    case 0: 
      setFrameSequence(facing);
      inputBlocked = false;
      break;
    case 1: 
      timers[2] = 27;
      // releaseTimes is indexed by level, so it must hold at least level + 1 entries.
      timers[9] = (releaseTimes[level] + 12);
      break;
    case 2: 
      timers[2] = 27;
      if (bonusLevelPending < level) {
        bonusLevelPending = -2;
      }
      break;
    case 3: 
      timers[2] = 36;
      // Music is stopped only when soundPlayer exists.
      if (soundPlayer != null)
      {
        Sound.stop();
        currentBgm = -1;
      }
      actionPressed = false;
      rebuildCardText = true;
      break;
    case 4: 
      timers[2] = 48;
      endingImage = null;
      bossImage = null;
      bigEffectsImage = null;
      bigItemImage = null;
      bigItemSprite = null;
      // The enemy arrays are cleared only alongside frameImages, because both are allocated
      // together in resetLevel with the same length.
      if (frameImages != null)
      {
        for (int i = 0; i < frameImages.length; i++) {
          frameImages[i] = null;
        }
        for (int i = 0; i < enemySprites.length; i++) {
          enemySprites[i] = null;
        }
      }
      frameImages = null;
      actionPressed = false;
      break;
    case 5: 
      timers[2] = 0;
      actionPressed = false;
      break;
    case 6: 
      timers[2] = 0;
      actionPressed = false;
      break;
    
    }
    cardWaitShown = false;
    // Runs after every mode change, so images dropped in case 4 can be collected.
    sleepAndGC();
  }
  
  private static void addScore(int points)
  {
    try {
      // Caps the score at 9999999. For example, score 9,500 plus 600 gives 10,100; that passes the
      // 10000 threshold, so spareLives rises by one and thresholdIndex becomes 1. The next threshold,
      // 50000, stops the loop.
      score = Math.min(9999999, score + points);
      bestScore = (score > bestScore ? score : bestScore);
      while (score >= scoreThresholds[thresholdIndex]) {
        spareLives = Math.min(6, spareLives + 1);
        thresholdIndex += 1;
      }
      // The catch swallows any exception from this block, so in that case redrawScore is not set.
      redrawScore = 1;
    }catch(Exception ex){}
  }
  
  private static void resetLevel()
  {
    // Records the highest level reached before any rebuild.
    maxLevel = Math.max(maxLevel, level);
    
    Sound.stop();
    // The full rebuild happens only while rebuildLevel is 1; rebuildLevel is cleared at the end, so later calls
    // only reset the player.
    if (rebuildLevel == 1)
    {

      endingImage = null;
      bossImage = null;
      bigEffectsImage = null;
      bigItemImage = null;
      bigItemSprite = null;
      if (frameImages != null)
      {
        for (int i = 0; i < frameImages.length; i++) {
          frameImages[i] = null;
        }
        for (int i = 0; i < enemySprites.length; i++) {
          enemySprites[i] = null;
        }
      }
      frameImages = null;
      
      
      sleepAndGC();
      


      // The map is loaded before the pools are filled, because spawn positions come from the
      // level's fields.
      loadMap(level);
      

      // Each pool is refilled and bit 0 of its matching flag array is cleared. This is the same
      // bit changeState tests on entityFlags to see whether an enemy is active.
      resetPool(spritePool);
      for (int i = 0; i < spriteFlags.length; i++) {
        spriteFlags[i] &= 0xFFFFFFFE;
      }
      activeSprites = 0;
      

      resetPool(entityPool);
      for (int i = 0; i < entityFlags.length; i++) {
        entityFlags[i] &= 0xFFFFFFFE;
      }
      liveEnemies = 0;
      

      resetPool(ballPool);
      for (int i = 0; i < ballFlags.length; i++) {
        ballFlags[i] &= 0xFFFFFFFE;
      }
      ballCount = 0;
      

      resetPool(projectilePool);
      for (int i = 0; i < projectileFlags.length; i++) {
        projectileFlags[i] &= 0xFFFFFFFE;
      }
      activeCount = 0;
      

      resetPool(bubbleSlots);
      for (int i = 0; i < bubbleAttrs.length; i++) {
        bubbleAttrs[i] &= 0xFFFFFFFE;
      }
      activeBubbles = 0;
      

      // -1 marks the door slots as unused; on level 99 spawnDoors fills leftDoor and
      // rightDoor.
      leftDoor = (rightDoor = rewardItem = -1);
      if (level != 99)
      {
        if (itemsImage == null)
        {
          itemsImage = GraphicsHelper.loadImage("/items.png");
          itemSprite = new Sprite(itemsImage, 0, 0, 16, 16, 117);
          itemSprite.setBounds(1, 1, 14, 15);
        }
        // count the distinct enemy types used on this level
        byte countedTypes = 0;
        byte typeCount = 0;
        for (int field = 0; 
            field < 7; field++)
        {
          int pos = getSpawnType(field);int typeId;
          // typeId 0 means an empty field. Bit typeId - 1 of countedTypes marks a type already counted;
          // for example, types 3, 3, 5 give typeCount 2.
          if (((typeId = enemyTypeMap[pos]) > 0) && ((countedTypes >> typeId - 1 & 0x1) == 0))
          {
            typeCount = (byte) (typeCount + 1);
            // Clearing and then setting the same bit leaves it set, whatever it was before.
            countedTypes = (byte) (countedTypes & (1 << typeId - 1 ^ 0xFF));
            countedTypes = (byte) (countedTypes | 1 << typeId - 1);
          }
        }
        // One slot more than the type count, kept for the shared "/enemy9" sprite loaded after the
        // loop.
        frameImages = new Image[typeCount + 1];
        enemySprites = new Sprite[typeCount + 1];
        spriteIndex = new byte[10];
        
        int spriteIdIndex = 0;
        byte loadedTypes = 0;
        for (int field = 0; 
            field < 7; field++)
        {
          // Integer division scales field units by 8/6; for example, width 30 gives x 40, and
          // height 30 gives 40 - 32 = 8.
          int placeX = getSpawnX(field) / 6 * 8;
          int placeY = getSpawnY(field) / 6 * 8 - 32;
          int pos = getSpawnType(field);int typeId;
          if ((typeId = enemyTypeMap[pos]) > 0)
          {
            int count;
            if ((loadedTypes >> typeId - 1 & 0x1) == 0)
            {
              // Each type's image is loaded once, and spriteIndex maps the typeId to its slot in
              // frameImages.
              frameImages[spriteIdIndex] = GraphicsHelper.loadImage("/enemy" + typeId);
              
              enemySprites[spriteIdIndex] = new Sprite(frameImages[spriteIdIndex], 16, 16);
              loadedTypes = (byte) (loadedTypes & (1 << typeId - 1 ^ 0xFF));
              loadedTypes = (byte) (loadedTypes | 1 << typeId - 1);
              
              spriteIndex[typeId] = (byte) spriteIdIndex;
              spriteIdIndex++;
            }
            int enemySlot;
            // On levels 79, 85 and 86 the first non-empty field spawns seven enemies and the loop
            // then stops; other levels spawn one enemy per non-empty field. A negative popPool
            // result skips the spawn.
            for (int i = count = level == 79 ? 7 : level == 86 ? 7 : level == 85 ? 7 : 1; i > 0; i--) {
              if ((enemySlot = popPool(entityPool)) >= 0) {
                spawnEnemy(enemySlot, placeX, placeY, typeId);
              }
            }
            if (count > 1) {
              break;
            }
          }
          else {
            entityFlags[field] &= 0xFFFFFFFE;
          }
        }
        byte last = (byte) (frameImages.length - 1);
        frameImages[last] = GraphicsHelper.loadImage("/enemy9");
        enemySprites[last] = new Sprite(frameImages[last], 16, 16);
        enemySprites[last].setBounds(4, 4, 8, 8);
        spriteIndex[9] = last;
        
        // One more enemy slot is taken and reset, but its bit 0 is cleared, so the slot is held
        // without being active.
        hurrySlot = popPool(entityPool);
        resetEnemy(hurrySlot);
        entityFlags[hurrySlot] &= 0xFFFFFFFE;
      }
      else
      {
        // The boss level has no items sprite, so it is dropped and collected before the boss image
        // loads.
        itemsImage = null;
        itemSprite = null;
        sleepAndGC();
        if (bossImage == null) {
          bossImage = GraphicsHelper.loadImage("/boss_.png");
        }
        bossCountdown = 50;
        bossFracX = (bossFracY = 0);
        bossLeft = (bossTop = 88);
        
        bossDirX = -1;
        bossDirY = 1;
        bossTrapped = (bossDefeated = false);active = (bossAngry = false);
        // Sets input bits 0 to 2; bit 2 (0x4) shortens the attack cooldown in handleKeyPress from
        // 6 to 3.
        powerFlags |= 0x7;
        


        spawnDoors();
      }
      nextSpecialKind = 0;
      trailRunning = false;
      

      // Slot 0 keeps the larger of its value and the last level's count, and slot 1 restarts from
      // zero.
      attackCounts[0] = (attackCounts[0] < attackCounts[1] ? attackCounts[1] : attackCounts[0]);
      attackCounts[1] = 0;
      

      int timerIndex;
      for (timerIndex = 0; timerIndex < timers.length; timerIndex++) {
        // timers[2] is skipped because switchMode has just set it for the current mode.
        if (timerIndex != 2) {
          timers[timerIndex] = -1;
        }
      }
      timers[0] = timers[12] = timers[7] = 0;
      
      attacking = (roundCleared = deathSequence = false);
      killOnTouch = (enemiesFrozen = endFlag = currentSlot = 0);
      
      if (level < 99) {
        selectNextEvent();
      }
      // Only a selectedEvent of 12 to 21 loads the big items sprite; 9 or 25 loads the big effects
      // image instead.
      if ((level < 99) && (selectedEvent >= 12) && (selectedEvent <= 21))
      {
        bigItemImage = GraphicsHelper.loadImage("/bigitems.PNG");
        bigItemSprite = new Sprite(bigItemImage, 0, 0, 32, 32, 11);
        bigItemSprite.setBounds(8, 8, 16, 24);
      }
      if ((level < 99) && ((selectedEvent == 9) || (selectedEvent == 25))) {
        bigEffectsImage = GraphicsHelper.loadImage("/bigeffects.PNG");
      }
      // Drops any half-typed level or slot entry, so it does not carry into the new level.
      cheatState = 0;
      skipBlink = true;
    }
    resetPlayer();
    rebuildLevel = 0;
    sleepAndGC();
  }
  
  private static void spawnDoors()
  {
    leftDoor = spawnItem(40, 64, 4, 28, 0, false, false);
    // Clears bit 1 of each door's ballFlags; leftDoor and rightDoor keep the door slot
    // indices.
    ballFlags[leftDoor] &= 0xFFFFFFFD;
    rightDoor = spawnItem(184, 64, 4, 28, 0, false, false);
    ballFlags[rightDoor] &= 0xFFFFFFFD;
  }
  
  private static void setFrameSequence(byte dir)
  {
    // facing is updated even when one of the early returns below keeps the current sequence.
    facing = dir;
    if (avatarMode == 5)
    {
      player.setSequence(playerDeathFrames);
      return;
    }
    // The attack animation starts only while attackFrames equals its start value of 2, and it
    // takes priority over the mode sequences.
    if (attackFrames == blowFrames.length)
    {
      player.setSequence(facing == 0 ? blowFrames : blowFramesAlt);
      return;
    }
    byte[] frames = null;
    switch (avatarMode)
    {
    case 0: 
      frames = facing == 0 ? idleFrames : idleFramesAlt;
      break;
    case 1: 
      frames = facing == 0 ? walkFrames : walkFramesAlt;
      break;
    case 2: 
    case 3: 
    case 4: 
      // A negative playerVelY selects the first pair of tables; changeState sets playerVelY to -12 on
      // entering mode 4 and to 6 on entering mode 3.
      if (playerVelY < 0) {
        frames = facing == 0 ? riseFrames : riseFramesAlt;
      } else {
        frames = facing == 0 ? fallFrames : fallFramesAlt;
      }
      break;
    }
    // While an attack is under way (attackFrames > 0), the mode sequence is not applied, so the
    // attack frames keep playing.
    if ((frames != null) && (attackFrames <= 0)) {
      player.setSequence(frames);
    }
  }
  
  public static void paintClipped(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
    GraphicsHelper.setColor(g, 0);
    // Fills the whole view with colour 0, and setClip limits the fill to the given rectangle.
    GraphicsHelper.fillRect(g, 0, 0, screenWidth, screenHeight);
  }
  
  // Keeps the last key codes and matches them against the cheat codes.
  private static void pushKeyHistory(int keyCode)
  {
    // History is kept only in mode 0, so keys typed in menus never match a code.
    if (currentMode != 0) {
      return;
    }
    int i = 0;
    // Shifts the buffer left, so the newest key is always in the last slot.
    for (; i < keyBuffer.length - 1; i++) {
      keyBuffer[i] = keyBuffer[(i + 1)];
    }
    keyBuffer[i] = ((byte)keyCode);
    switch (cheatState)
    {
    case 0: 
      for (int codeIndex = 0; codeIndex < cheatCodes.length; codeIndex++)
      {
        int hits;
        // Each code is compared with the last code-length entries, so a shorter code matches the
        // tail of the buffer.
        for (hits = 0; 
            (hits < cheatCodes[codeIndex].length) && 
            (cheatCodes[codeIndex][hits] == keyBuffer[(keyBuffer.length - cheatCodes[codeIndex].length + hits)]); hits++) {
          continue;
        }
        if (hits == cheatCodes[codeIndex].length)
        {
          switch (codeIndex)
          {
          case 0: 
            cheatState = 1;
            cheatCount = 0;
            break;
          case 1: 
            cheatState = 2;
            cheatCount = 0;
            break;
          case 2: 
            cheatInvincible = !cheatInvincible;
            break;
          case 3: 
            cheatLevelSkip = !cheatLevelSkip;
            break;
          }
          cheatUsed = 1;
        }
      }
      break;
    case 1: 
      int value = 0;
      cheatCount += 1;
      if (cheatCount >= 2)
      {
        // Uses the two keys typed after the code; for example, digits 1 then 5 give 15, which sets
        // level 13, while 00 sets level 98.
        if ((value = 10 * digitIndex(keyBuffer[(keyBuffer.length - 2)]) + digitIndex(keyBuffer[(keyBuffer.length - 1)])) == 0) {
          level = 98;
        } else {
          level = value - 2;
        }
        cheatState = 0;
        cheatUsed = 1;
        switchMode(2);
      }
      break;
    case 2: 
      value = 0;
      cheatCount += 1;
      if (cheatCount >= 2)
      {
        // Values above 27 are thrown away, but entry mode still ends.
        if ((value = 10 * digitIndex(keyBuffer[(keyBuffer.length - 2)]) + digitIndex(keyBuffer[(keyBuffer.length - 1)])) <= 27)
        {
          forcedEvent = value;
          cheatUsed = 1;
        }
        cheatState = 0;
      }
      break;
    }
  }
  
  private static int digitIndex(int code)
  {
    // A key code that is not a digit returns 0, the same result as the digit zero.
    int idx = 0;
    for (int i = 0; i < 10; i++) {
      if (code == digitChars[i])
      {
        idx = i;
        break;
      }
    }
    return idx;
  }
  
  private static void changeState(byte newMode, byte facingDir)
  {
    // Mode 5 is final: once entered, no other mode can replace it.
    if ((newMode == avatarMode) || (avatarMode == 5)) {
      return;
    }
    if ((avatarMode = newMode) == 0) {
      Keys.state = 0;
    } else if (newMode == 4)
    {
      jumpHeight = 0;
      playerVelY = -12;
      // Bit 0x80 of powerFlags adds a 500-point bonus to each entry into mode 4.
      if ((powerFlags & 0x80) > 0) {
        addScore(500);
      }
      addProgress(1, 2);
    }
    else if (newMode == 3)
    {
      playerVelY = 6;
      moveSpeed = 2;
      bounceOffset = 0;
    }
    else if (newMode == 5)
    {
      timers[14] = playerDeathFrames.length;
      // The active enemy, if bit 0 of its entityFlags is set, enters mode 5 along with the avatar.
      if ((entityFlags[hurrySlot] & 0x1) > 0) {
        setEnemyMode(hurrySlot, 5);
      }
    }
    setFrameSequence(facingDir);
  }
  
  public static void handleKeyPress(int key)
  {
    if (avatarMode == 5) {
      return;
    }
    // Fire sets actionPressed in every mode unless input is blocked, so screens other than play
    // can read it.
    if (!inputBlocked)
    {
      if (Keys.isFire(key)) {
        actionPressed = true;
      }
    }
    if (bannerPhase != 0) {
      return;
    }
    if (currentMode != 0) {
      return;
    }
    pushKeyHistory(key);
    // An attack needs no crash, no attack already running, and an expired cooldown in timers[11].
    if ((Keys.isFire(key)) && (avatarMode != 5) && (onTrail == 0) && (attackFrames <= 0) && (timers[11] <= 0))
    {
      if ((powerFlags & 0x4) > 0) {
        timers[11] = 3;
      } else {
        timers[11] = 6;
      }
      attackFrames = ((byte)blowFrames.length);
      attacking = true;
    }
    else if ((Keys.isLeft(key)) || ((Keys.state & 0x40) != 0))
    {
      if (avatarMode == 0) {
        changeState((byte) 1, (byte) 1);
      } else {
        setFrameSequence((byte) 1);
      }
    }
    else if ((Keys.isRight(key)) || ((Keys.state & 0x100) != 0))
    {
      if (avatarMode == 0) {
        changeState((byte) 1, (byte) 0);
      } else {
        setFrameSequence((byte) 0);
      }
    }
    // onTrail 1 is cleared by up or by a held direction bit.
    if (onTrail == 1) {
      if ((Keys.isUp(key)) || ((Keys.state & 0x100) != 0) || ((Keys.state & 0x40) != 0)) {
        onTrail = 0;
      }
    }
    // Up from mode 0 or 1 enters mode 4 with no sideways push, while a held direction gives a push
    // of 5 toward the facing.
    if ((Keys.isUp(key)) && ((avatarMode == 1) || (avatarMode == 0)))
    {
      changeState((byte) 4, facing);
      bounceOffset = 0;
      moveSpeed = 2;
    }
    else if ((((Keys.state & 0x40) != 0) || ((Keys.state & 0x100) != 0)) && ((avatarMode == 1) || (avatarMode == 0)))
    {
      changeState((byte) 4, facing);
      bounceOffset = facing == 0 ? 5 : -5;
      moveSpeed = 2;
    }
    // When the level-skip flag is on, the # key jumps to mode 2.
    if ((cheatLevelSkip) && (key == Canvas.KEY_POUND))
    {
      cheatUsed = 1;
      switchMode(2);
    }
  }
  
  // Stores the tiles covered by the sprite's collision box into tileHits (row << 16 | column).
  private static int collectTileHits(Sprite sprite, int x, int y, int mode)
  {
    int px = x + sprite.collideX;int py = y + sprite.collideY;
    int tx = px / 8;int ty = py / 8;
    px += sprite.collideWidth;py += sprite.collideHeight;
    // The end tile is rounded up and exclusive. For example, x 10, collideX 1 and collideWidth 14
    // give columns 1 to 3: 11/8 = 1, and 25 rounds up to 4.
    int ex = px / 8;int ey = py / 8;
    if (px > ex * 8) {
      ex++;
    }
    if (py > ey * 8) {
      ey++;
    }
    int total = 0;
    for (int tileY = ty; tileY < ey; tileY++)
    {
      int mapRow = tileY;
      // Mode 1 wraps rows below -1 to row 25 and moves row -1 to row 0, mode 0 moves negative rows
      // to 0, and mode 2 skips rows above 1.
      if (mode == 1)
      {
        if (mapRow < -1) {
          mapRow = 25;
        } else if (mapRow < 0) {
          mapRow = 0;
        }
      }
      else if (mode == 0) {
        mapRow = mapRow < 0 ? 0 : mapRow;
      } else if (mapRow < 1) {
        continue;
      }
      // The map is 30 tiles wide and rows are capped at 25; the recorded row is the unclamped
      // tileY.
      mapRow = mapRow > 25 ? 25 : mapRow;
      for (int tileX = tx; tileX < ex; tileX++) {
        // mode 2 also looks at the neighbouring tiles, depending on the horizontal movement
        if (((tileMap[(mapRow * 30 + tileX)] & 0x7) == 0) && (
            (mode != 2) || (moveStep + bounceOffset < 0
                ? tileX != 29 && (tileX == 0 || (tileMap[(mapRow * 30 + (tileX + 1))] & 0x7) != 0 || (tileMap[(mapRow * 30 + (tileX - 1))] & 0x7) != 0)
                : moveStep + bounceOffset <= 0 || tileX != 0 && (tileX == 29 || (tileMap[(mapRow * 30 + (tileX + 1))] & 0x7) != 0 || (tileMap[(mapRow * 30 + (tileX - 1))] & 0x7) != 0)))
            && (total < tileHits.length)) {
          tileHits[(total++)] = (tileY << 16 & 0xFFFF0000 | tileX & 0xFFFF);
        }
      }
    }
    return total;
  }
  

  
  private static int findTileBelow(Sprite sprite, int count, int y, int landX)
  {
    int nextY = -1;
    int bestY = -10000;
    for (int i = 0; i < count; i++)
    {
      int val;
      // Keeps the highest row at or below the collision box bottom: the first match, or any
      // smaller row top after it.
      if ((val = (tileHits[i] >> 16 & 0xFFFF) * 8) >= y + sprite.collideY + sprite.collideHeight) {
        if ((bestY < 0 ? 1 : 0) + (val < bestY ? 1 : 0) != 0) {
          nextY = val - sprite.height;
          bestY = val;
        }
      }
    }
    // Re-checks the landing spot with collectTileHits in mode 0, which overwrites tileHits. For
    // example, row 10 (top 80) with height 16 gives nextY 64; collideY 1 and collideHeight 15
    // then return 64.
    if ((nextY >= 0) && (collectTileHits(sprite, landX, nextY, 0) == 0)) {
      return nextY + (sprite.height - sprite.collideHeight - sprite.collideY);
    }
    return -1;
  }
  
  private static int findTileAbove(Sprite sprite, int count, int y)
  {
    int nextY = -1;
    for (int i = 0; i < count; i++)
    {
      int val;
      // A row ending above the collision top moves the sprite below it. For example, collideY 1
      // and y 40 give a top of 41, and row 3 (24) gives 24 + 8 - 1 = 31. The last matching entry
      // wins, and -1 means none matched.
      if ((val = (tileHits[i] >> 16 & 0xFFFF) * 8) <= y + sprite.collideY - 8) {
        nextY = val + 8 - sprite.collideY;
      } else if (val >= y + sprite.collideY + sprite.collideHeight) {
        nextY = val - sprite.collideHeight - sprite.collideY;
      }
    }
    return nextY;
  }
  
  private static final int findTileBeside(Sprite sprite, int count, int x)
  {
    int nextX = -1;
    for (int i = 0; i < count; i++)
    {
      int val;
      // Works like findTileAbove on columns: a column right of the box moves the sprite to its
      // left side, and one left of it moves the sprite right. The last match wins, and -1 means
      // none.
      if ((val = (tileHits[i] & 0xFFFF) * 8) >= x + sprite.collideX + sprite.collideWidth) {
        nextX = val - sprite.collideX - sprite.collideWidth;
      } else if (val <= x + sprite.collideX - 8) {
        nextX = val + 8 - sprite.collideX;
      }
    }
    return nextX;
  }

    /*
     * Runs one game tick on a board whose state is held entirely in static fields, so every method
     * reads and writes what the previous tick left behind. update() is the per-tick entry point. In
     * mode 0 it advances the shared timers, fires one-shot timer events, runs a
     * slide-in/hold/slide-out banner that freezes play, and spawns items at fixed tick counts. It then
     * calls the movement and sprite routines in a fixed order. Exceptions in update, moveAvatar and
     * updateSprites are caught and end the tick early without reporting anything.
     */


	public static void update()
	{
		// Mode 7 does nothing until backdropDrawn is set, then calls startGame and falls through;
		// the tick goes on only if currentMode is 0 afterwards.
		if (currentMode == 7)
		{
			if (! backdropDrawn)
			{
				return;
			}

			startGame();
		}

		try
		{
			if (currentMode!= 0) { return;}
			timers[0]++;
			timers[12]++;
			
			liveEnemies = 0;
			// Counts active cells (bit 0 set), skipping hurrySlot and any cell whose bits 8-10
			// hold 5; a value of 0x0501 has that field equal to 5, so it is not counted.
			for (int i = 0;i< entityFlags.length;i++)
			{
				if ((i!= hurrySlot) && (entityFlags[i] & 0x1)> 0
						&&(((entityFlags[i] >> 8) & 0x7)!= 5))
				{
					liveEnemies++;
				}
			}

			if ((level < 99) && (liveEnemies <= 0)
					&&!roundCleared) {
				endRound(true, -1, -1);
			}

			// Pre-decrement, so mode 2 is entered on the tick timers[1] goes from 1 to 0. After
			// that it stays negative, and the item spawns and tryFire require it to be negative.
			if (-- timers[1] == 0)
			{
				switchMode(2);
				return;
			}

			timers[11]--;

			// While the banner runs, an odd timers[6] is bumped to the next even value. Otherwise
			// it counts down to 0, and reaching 0 while killOnTouch is 1 clears the combo.
			if (bannerPhase != 0) {
				if ((timers[6] & 0x1)> 0) { timers[6]++;}
			}
			else {
				timers[6]= Math.max(0, timers[6]- 1);

				if ((timers[6] == 0) && (killOnTouch == 1)) {
					killOnTouch = 0;
					enemiesFrozen = 0;
				}
			}

			// timers[3], timers[4] and timers[5] are one-shot countdowns. A positive value
			// decrements and anything else becomes -1, so the test against 0 fires only on the
			// 1-to-0 tick: 2, 1, 0 (fires), then -1. Each event returns and ends the tick.
			timers[3] = ((timers[3] >0) ? (timers[3] - 1) : -1);

			if (timers[3] == 0)
			{
				deathSequence = true;
				endRound(false, 'A', 'D');
				return;
			}

			timers[4] = ((timers[4] >0) ? (timers[4] - 1) : -1);

			if (timers[4] == 0)
			{
				timers[4] = -1;
				endRound(false, 'E', 'E');
				return;
			}

			timers[5] = ((timers[5] >0) ? (timers[5] - 1) : -1);

			if (timers[5] == 0)
			{
				timers[5] = -1;
				endRound(false, 'A', 'B');
				return;
			}

			if (level < 99)
			{
				int nextY;

				if (bannerPhase != 0)
				{
					// banner slides in, pauses, then slides out
					switch (bannerPhase)
					{
					// Phase 1 moves the banner up by the negative bannerSpeed until the next step
					// would pass the centred position. It then snaps to centre and holds for 12
					// ticks in phase 2.
					case 1:

						nextY = bannerSprite.y+ bannerSpeed;

						if (nextY < ((boardHeight - bannerSprite.height)/ 2)+ viewY)
						{
							bannerPhase = 2;
							timers[13] = 12;
							bannerSprite.setPosition(bannerSprite.x, ((boardHeight - bannerSprite.height) / 2)+ viewY);
						}
						else {
							bannerSprite.setPosition(bannerSprite.x, nextY);
						}

						break;
					case 2:

						if (-- timers[13] <= 0)
						{
							bannerPhase = 3;
							// Sets the exit speed. With boardHeight 200 and a banner height of 8:
							// target = 96 + 8 + 1 = 105, and 105 * 80 / 500 = 16, so the banner
							// moves 16 pixels up per tick.
							int target = ((boardHeight - bannerSprite.height) / 2)+ bannerSprite.height+ 1;
							bannerSpeed = -(target* 80)/ (10 * 50);
						}
						break;

					case 3:

						nextY = bannerSprite.y+ bannerSpeed;

						// Phase 3 ends once the banner would be more than one step above viewY;
						// startHurry then runs and bannerPhase returns to 0.
						if (nextY < (viewY - Math.abs(bannerSpeed)))
						{
							bannerPhase = 0;
							startHurry();
						}
						else {
							bannerSprite.setPosition(bannerSprite.x, nextY);
						}

						break;
					}

					// Returning here while the banner is active skips movement and sprite updates,
					// so play is frozen.
					return;
				}

				if ((timers[1] < 0))
				{
					// At tick 84 an item type is chosen by priority: boss list, one-time special
					// (bonusLevelPending is reset to -2), then clearTicks, the last round's clear time,
					// against that round's hurryTimes/hurryEnemyTimes times 12. Math.abs of nextInt modulo n gives an
					// index in 0..n-1. The fallback gives 20..49; for example, clearTicks 36 gives
					// 20 + (29 - 3) = 46.
					if (timers[0] == 84)
					{
						int type;

						if (level == firstLevel)
						{
							type = bossPicks[Math.abs (random.nextInt ()% bossPicks.length)];
						}
						else if (bonusLevelPending == (level - 1))
						{
							bonusLevelPending = -2;
							type = specialPicks[Math.abs (random.nextInt ()% specialPicks.length)];
						}
						else if (clearTicks >=((12 * (hurryTimes[level - 1]+ hurryEnemyTimes[level - 1]))))
						{
							type = idlePicks[Math.abs (random.nextInt ()% idlePicks.length)];
						}
						else if (clearTicks >= (hurryTimes[level - 1]* 12))
						{
							type = attackPicks[Math.abs (random.nextInt ()% attackPicks.length)];
						}
						else {
							type = 20 + (29 - Math.min (29, clearTicks / 12));
						}

						// timerItemCells row 0 holds the x cell and row 1 the y cell; multiplying by 8
						// gives pixels.
						spawnItem (timerItemCells[0][level]* 8, timerItemCells[1][level]* 8, 0, type, 0, false, false);
					}
					else if (timers[0] == 144)
					{
						// selectedEvent is spawned at most once, because it is reset to -1
						// straight after.
						if (selectedEvent >=0)
						{
							spawnItem (specialItemCells[0][level]* 8, specialItemCells[1][level]* 8, 4, selectedEvent, 0, false, false);
							selectedEvent = -1;
						}
					}

					// When timers[12] reaches hurryTimes[level] * 12 ticks the banner starts just
					// below the view. With boardHeight 200 and height 8 the distance is 105, so
					// -(8400) / 500 = -16. Because timers[13] was just set to 0, the next line's
					// product is 0, and the step becomes -15.
					if (timers[12] == (hurryTimes[level]* 12))
					{
						bannerSprite.setFrames(uiImage, 0, 0, 64, 8, 2);
						bannerSprite.setPosition ((viewX + ((boardWidth - bannerSprite.width) / 2)), (viewY + boardHeight+ 1));
						timers[13] = 0;
						bannerSpeed = -((1 + boardHeight - ((boardHeight - bannerSprite.height) / 2)) * 80) / (10 * 50);
						bannerSpeed = ((bannerSpeed* timers[13]) < (1 + boardHeight - ((boardHeight - bannerSprite.height) / 2))) ? (bannerSpeed + 1) : bannerSpeed;
						bannerPhase = 1;
					}

					else if (timers[12] == ((hurryTimes[level]+ hurryEnemyTimes[level])* 12))
					{
						resetEnemy (hurrySlot);

						entityFlags[hurrySlot] |= 0x1;
					}
				}
			}

			// Mode 5 only animates and counts down timers[14]. At zero it restores the saved music
			// if restoreMusic is set, then uses post-decrement on spareLives. A spareLives of 0 or less
			// switches to mode 4 unless cheatInvincible is set; otherwise the player is reset.
			if (avatarMode == 5)
			{
				player.animate();

				if ((entityFlags[hurrySlot] & 1)> 0)
				{
					updateHurryEnemy();
				}

				if (-- timers[14] == 0)
				{
					if (restoreMusic == 1)
					{
						restoreMusic = 0;
						Sound.stop();
						Sound.play (levelMusic, 0);
						currentBgm = levelMusic;
					}

					if (!cheatInvincible && (spareLives -- <= 0))
					{
						switchMode(4);
					}
					else {
						resetPlayer();
					}

					redrawLives = 1;
				}

				return;
			}

			// Order matters: the world and avatar move before items and sprites are updated, and
			// the frame is drawn last.
			if (level < 99) { moveTrail(); updateBubbles();}
			updateWorld();
			moveAvatar();
			updateItems();
			updateSprites();
			updateFrame();

			return;
		}
		catch (Exception err)
		{ return;}
	}

	private static void startHurry()
	{
		// On level 99 only bossAngry is set. Otherwise every active cell gets bit 1, and cells
		// with a bits 8-10 field of 0 get a velocity from the tables indexed by bits 4-7. Bits 18
		// and 19 negate x and y.
		if (level == 99) { bossAngry = true;}
		else
		{
			for (int i = 0;i< entityFlags.length;i++) {
				if ((entityFlags[i] & 0x1)> 0)
				{
					entityFlags[i] |= 2;
					if ((((entityFlags[i] >> 8) & 0x7) == 0))
					{
						int enemyKind =(entityFlags[i] >> 4) & 0xf;

						int x = ((entityFlags[i] & 2) > 0) ? altBaseX[enemyKind] : baseSpeedX[enemyKind];
						int y = ((entityFlags[i] & 2) > 0) ? altBaseY[enemyKind] : baseSpeedY[enemyKind];

						deltaX[i] = ((entityFlags[i] & 0x40000)> 0) ? -x : x;
						deltaY[i] = ((entityFlags[i] & 0x80000)> 0) ? -y : y;
					}
				}
			}
		}

		// Music switches to the track stored in hurryMusic, which is also recorded in
		// currentBgm.
		Sound.stop();
		Sound.play (hurryMusic, 0);
		currentBgm = hurryMusic;
	}

	private static boolean isWalking() {
		// Returns true when any key in mask 0x14c is held or moveStep is nonzero.
		if (!((((Keys.state & 0x14c) != 0) || (moveStep != 0))))
		{
			return (false);
		}

		return (true);
	}

	private static void moveAvatar()
	{
		// While crashing, the player follows trailTiles[2], which packs the x cell in bits 8-15
		// and the y cell in bits 0-7. Once the player is below y 208 it reappears at -16 and
		// enters state 3.
		if (onTrail == 1)
		{
			playerX = (((trailTiles[2] >> 8) & 0xff) * 8);
			playerY = ((((trailTiles[2] >> 0) & 0xff) * 8) - 16);

			if (playerY > 208)
			{
				playerY = -16;
				onTrail = 0;
				changeState((byte) 3, facing);
			}
			return;
		}

		try
		{

			player.animate ();

			// Keys in 0x108 move right and keys in 0x44 move left, by moveSpeed pixels per tick.
			if ((Keys.state & 0x108)!= 0) { moveStep = moveSpeed;}
			else if ((Keys.state & 0x44)!= 0) { moveStep = -moveSpeed;}
			else { moveStep = 0;}

			if (avatarMode == 4)
			{
				if (jumpHeight >= 6 * 4) { changeState((byte) 2, facing);}
			}
			else if ((avatarMode == 2) && (playerVelY < 12) && ((playerVelY += 6) >= 12))
			{
				playerVelY = 12;
				setFrameSequence (facing);
			}
			else if ((avatarMode == 2) && (jumpHeight < 0) && ((jumpHeight + playerVelY) >= 0))
			{
				changeState((byte) 3, facing);
			}

			// The start-of-tick position is kept for findTileBeside and findTileBelow to measure
			// against.
			prevPlayerX = playerX;
			prevPlayerY = playerY;

			int hSteps = 0;

			if ((moveStep != 0) || (bounceOffset != 0))
			{
				hSteps = Math.abs (bounceOffset + moveStep);
			}

			int vSteps = 0;

			if (playerVelY != 0)
			{
				vSteps = Math.abs (playerVelY);
			}

			int hRemain = hSteps;
			int vRemain = vSteps;
			int hDir = ((((moveStep+ bounceOffset) < 0) ? -1 : 1));
			int vDir = ((playerVelY < 0) ? -1 : 1);
			// The loop interleaves one-pixel steps on each axis, so collisions are checked at
			// every intermediate position. With 5 horizontal and 12 vertical steps, both axes move
			// for 5 iterations and then 7 more are vertical only.
			int steps = Math.max (hRemain, vRemain);
			int x, y;
			int tileCount;
			int newX;
			int landY;

			// move one pixel at a time on each axis
			for (int i = 0;i< steps;i++) {
				if (hRemain > 0)
				{
					playerX += hDir;
					hRemain--;

					// In modes 0 and 1, no tile one pixel below starts a fall (state 3) and stops
					// horizontal motion.
					if (((avatarMode == 0) || (avatarMode == 1))
							&&((tileCount = collectTileHits (player, playerX, (playerY + 1), 0))== 0))
					{
						changeState((byte) 3, facing);
						hRemain = 0;
					}

					// A wall hit snaps x to the position findTileBeside returns; mode 1 also drops
					// input.
					if (((tileCount = collectTileHits (player, playerX, playerY, 2)) > 0)
							&& ((newX = findTileBeside(player, tileCount, prevPlayerX)) >= 0))
					{
						playerX = newX;

						if (avatarMode == 1)
						{
							Keys.state = 0;
						}

						hRemain = 1;
					}

					// Only while the player is off the top or bottom is x clamped to 8..232-width,
					// with input cleared.
					if ((playerY < 0)|| (playerY > (208- player.height)))
					{
						if (playerX < 8)
						{
							playerX = 8;
							hRemain++;
							Keys.state = 0;
						}
						else if (playerX > (232- player.width))
						{
							playerX = (232- player.width);
							hRemain++;
							Keys.state = 0;
						}
					}
				}

				if (vRemain > 0)
				{
					// jumpHeight moves opposite to y, which mode 4's 24-pixel test and mode 2's
					// zero crossing rely on.
					playerY += vDir;

					jumpHeight -= vDir;

					// Landing snaps y and zeroes both speeds. It restores the horizontal step to
					// 5, enters state 1 and ends both axes for this tick.
					if (((tileCount = collectTileHits (player, playerX, playerY, 3)) > 0)
							&& ((landY = findTileBelow(player, tileCount, prevPlayerY, playerX)) >= 0))
					{
						playerY = landY;
						moveSpeed = 5;
						bounceOffset = 0;
						playerVelY = 0;
						changeState((byte) 1, facing);
						vRemain = 0;
						hRemain = 0;
					}

					vRemain--;
				}
			}

			// Crash test: the centre of each pool cell (cell * 8 + 4) must lie strictly inside the
			// player's 16x16 box.
			if (trailRunning && (trailArmed == 1))
			{
				for (int i = 0;i< trailTiles.length;i++)
				{
					x = (((trailTiles[i] >> 8) & 0xff) * 8) + 4;
					y = (((trailTiles[i] >> 0) & 0xff) * 8) + 4;

					if ((x > playerX)
							&&(x < (playerX + 16))
							&&(y > playerY)
							&&(y < (playerY + 16)))
					{
						onTrail = 1;
						trailArmed = 0;
						Keys.state = 0;
						break;
					}
				}
			}

			// Vertical wrap: below 208 reappears at -16, above -16 reappears at 208.
			if (playerY > 208)
			{
				playerY = -16;
			}
			else if (playerY < -16)
			{
				playerY = 208;
			}

			if ((avatarMode == 1) && (! isWalking()))
			{
				changeState((byte) 0, facing);
			}
			else if ((avatarMode == 0) && isWalking()) {
				changeState((byte) 1, facing);
			}

			// walkPixels accumulates horizontal pixels moved. Every full 8 pixels is worth 10 points
			// when powerFlags bit 0x40 is set. For example, 6 + 5 = 11 gives 1 unit and leaves 3.
			if (avatarMode == 1)
			{
				walkPixels += (Math.abs (playerX - prevPlayerX));
				y = (walkPixels / 8);
				walkPixels %= 8;

				if ((powerFlags & 0x40) > 0)
				{
					addScore (y* 10);
				}
			}

			return;
		}
		catch (Exception err) { return;}
	}

	private static void tryFire()
	{
		// Firing needs a nonzero direction mask for the level and a negative timers[1]. It happens
		// once every 32 ticks, when the low five bits of timers[0] equal 16.
		if ((bubbleTable[level]== 0)||(timers[1] >= 0)) { return;}

		if (((timers[0]& 31)== 16))
		{
			if (attackCounts[0]> 0)
			{
				// While attackCounts[0] is positive, 4 bits of score pick an letterPicks entry
				// (0..5), which stays inside letterSubtypes. The count drops only if spawnShot
				// accepts the shot.
				int letterSlot = letterPicks[(score >> attackCounts[0]) & 0xf];

				if (spawnShot(letterSubtypes[letterSlot]))
				{
					attackCounts[0]--;
				}
			}
			else {
				spawnShot(nextSpecialKind);

				// Otherwise nextSpecialKind rotates through 0..3 to the next direction whose bit is set in
				// the level's mask.
				do
				{ nextSpecialKind = (nextSpecialKind + 1) % 4;} while ((bubbleTable[level] & (1 << nextSpecialKind))== 0);
			}
		}
	}

	private static boolean spawnShot(int subKind)
	{
		// Returns false only when 16 sprites are already active. The start column is 72 or 152 and
		// the start row is -16 or 208, chosen from timers[0] bit 6 and mask bits 4-7.
		if (activeSprites < (16))
		{
			int shotSlot;

			if ((shotSlot = popPool(spritePool))>= 0)
			{
				int enterX = 0, enterY = 0;

				if ((timers[0]& 64)> 0)
				{
					enterX = ((bubbleTable[level] & 0x10) > 0) ? (80 - 8) : (160 - 8);

					if (((timers[0] + 64)& 64)<= 0)
						enterY = ((bubbleTable[level]& 128)>0) ? 208: -16;
					else {
						enterY = ((bubbleTable[level]& 64)>0) ? -16: 208;
					}
				}
				else {
					enterX = ((bubbleTable[level] & 32) > 0) ? (160 - 8) : (80 - 8);
					if ((((timers[0] + 64)& 64)> 0))
						enterY = ((bubbleTable[level] & 64)> 0) ? -16 : 208;
					else {
						enterY = ((bubbleTable[level] & 128) > 0) ? 208: -16;
					}
				}

				spawnSprite(shotSlot, enterX, enterY, subKind);
				setSpriteType (shotSlot, 1);
			}

			return true;
		}

		return false;
	}

	private static void updateSprites()
	{
		try
		{
			if (attacking)
			{
				shootBubble();
				attacking = false;
			}

			tryFire();

			int visited = 0;

			sprites: for (int i = 0;i< spriteFlags.length;i++) {
				// Stops once activeSprites live slots have been visited, so trailing empty slots are
				// not scanned.
				if (visited >= (activeSprites)) { break;}

				if ((spriteFlags[i] & 0x1)> 0)
				{
					visited++;

					int value = spriteTimers[i];
					int kind = ((spriteFlags[i] >> 2) & 0x3f);
					int sub = ((spriteFlags[i] >> 8) & 0xf), x=0,y=0;

					switch (kind)
					{
					case 0:

						// Shot lifetime falls by 1, 2 or 4 per tick: 2 normally, 1 with bit
						// 0x200000, doubled by bit 0x400000. When it runs out the shot becomes
						// type 1.
						int speed = ((spriteFlags[i] & 0x200000) > 0) ? 1 : 2;
						int newValue = value -(((spriteFlags[i] & 0x400000) > 0) ? (2 * speed) : (1 * speed));
						spriteTimers[i] = newValue;

						if (newValue <= 0)
						{
							setSpriteType (i, 1);
							break;
						}

						int stepDir = ((spriteFlags[i] & 0x20000) > 0) ? 1 : -1, stepCount;
						int stepSize = ((spriteFlags[i] & 0x400000) > 0) ? 16 : 8;

						// stepCount is stepSize / 8 rounded up, so a 16-pixel move is probed as
						// two 8-pixel chunks.
						if (((stepCount =(stepSize / 8))* 8)< stepSize)
						{ stepCount++;}

						prevSpriteX[i] = spriteX[i];

						for (int j = 0, stepped = 0, step = 8;j< stepCount;j++) {
							step =((stepped + step) > stepSize) ? (stepSize - stepped) : step;
							stepped += step;
							spriteX[i] += (stepDir * step);

							if ((x = collectTileHits (bubbleSprite, spriteX[i], spriteY[i], 0))> 0 && (y = findTileBeside(bubbleSprite, x, prevSpriteX[i]))>= 0)
							{
								moveTo (i, y, spriteY[i]);
								prevSpriteX[i] = spriteX[i];
								setSpriteType (i, 1);
								// A wall hit converts the shot and goes on with the next sprite.
								continue sprites;
							}
						}

						if (level < 99)
						{
							for (int n = 0;n< entityFlags.length;n++)
							{
								// A shot may lock onto an active, unlocked cell with bit 2 set
								// that lies within 16 pixels vertically.
								if (((entityFlags[n] & 0x1)> 0)
										&&((entityFlags[n] & 0x8)<= 0)
										&&((entityFlags[n] & 0x4)> 0)
										&&(Math.abs (entityY[n]- spriteY[i]) < (16 - 0)))
								{
									int probeX = (stepDir < 0) ? (spriteX[i] - 16): (spriteX[i] + 16);
									int prevX = prevSpriteX[i];

									if (((entityX[n]- probeX)* (entityX[n]- prevX))<= 0)
									{
										lockTarget(i, n);
										break;
									}
								}
							}
						}

						break;
					case 1:
					case 2:

						value--;
						spriteTimers[i] = value;

						// For sub 0, the first expiry sets bit 1 and grants 60 more ticks; the
						// second expiry calls popShot.
						if ((sub == 0) && (value <= 0))
						{
							if ((spriteFlags[i] & 2) > 0)
							{
								popShot(i, false, false, -1);
								break;
							}
							else {
								spriteFlags[i] |= 2;
								spriteTimers[i] = 60;
							}
						}

						int posX = spriteX[i];
						int posY = spriteY[i];
						// Rounds the position up to a cell; cellY is clamped to 0..25.
						int cellX =((posX + 8 - 1)/ 8), cellY;

						if ((cellY =(posY + 8 - 1)/ 8) < 0)
							cellY = 0;
						else if (cellY >= (26))
						{ cellY = (26 - 1);}

						int dirIndex = getTileType (cellX, cellY);
						int count, pushX, pushY;

						count =(Math.max (1, getTileFlag (cellX, cellY)));
						// Tile push is in thousandths of a pixel. A tile flag of 3 on an upward
						// tile gives pushY = -6000, which is -6 pixels.
						pushX =(count * 2 * DIRECTIONS[dirIndex][0] * 1000);
						pushY =(count * 2 * DIRECTIONS[dirIndex][1] * 1000);
						int sumX = 0, sumY = 0, nearCount = 0, seen = 0, j;
						int weight, dxo, dyo, dx2, dy2;

						// push away from nearby moving sprites
						for (j = 0;j< spriteFlags.length;j++) {
							if (seen >= (activeSprites)) { break;}

							if ((j != i) && ((spriteFlags[j] & 0x1)> 0))
							{
								seen++;

								if ((((spriteFlags[j]>>2) & (0x3f)) & 0x3)> 0)
								{
									dxo = spriteX[i] - spriteX[j];
									dyo = spriteY[i] - spriteY[j];
									dx2 = dxo * dxo;
									dy2 = dyo * dyo;

									// Repulsion applies only within a squared distance under 128.
									// For example, dxo = 4 and dyo = 0 give a weight of 128000 /
									// 16 = 8000, adding 8000 to sumX.
									if (((dx2 + dy2) < 128))
									{
										weight = (128000 / Math.max (1, (dx2 + dy2)));
										sumX += weight * dxo / 4;
										sumY += weight * dyo / 4;
										nearCount++;
									}
								}
							}
						}

						count = Math.max (1, nearCount);

						int jitterX = 0, jitterY = 0;

						// A sprite that has not moved from its recorded previous position gets
						// random jitter of up to ±2 pixels per axis.
						if ((Math.abs (prevSpriteX[i] - spriteX[i])+ Math.abs (prevSpriteY[i] - spriteY[i]))== 0)
						{
							jitterX = Math.abs (random.nextInt ()) % 4000 - 2000;
							jitterY = Math.abs (random.nextInt ()) % 4000 - 2000;
						}

						int pushMin, pushMax;
						int repelX, repelY;

						// Clamps the repulsion sums to ±8000 times the neighbour count, then
						// averages them, so the repulsion is at most 8 pixels per axis.
						repelX = ((pushMax =8* (count*1000)) < (pushMin =-pushMax))
								? pushMin : ((sumX < pushMin) ? pushMin : sumX);
								repelX = ((repelX > pushMax) ? pushMax : repelX)/ count;
								repelY = ((pushMax < (pushMin =-pushMax))
										? pushMin : ((sumY < pushMin) ? pushMin : sumY));
								repelY = (((repelY > pushMax)
										? pushMax : repelY)/ count);
								x = (posX + ((jitterX
										+ pushX
										+ repelX)
										/ 1000));
								y = (posY + ((jitterY
										+ pushY
										+ repelY)
										/ 1000));

								// If the full move lands in a tile, only the tile push is applied.
								if ((collectTileHits (bubbleSprite, x, y, 0))> 0)
								{
									moveTo(i,
											posX + (pushX / 1000),
											posY + (pushY / 1000));
								}
								else {
									moveTo(i, x, y);
								}

								checkShotContact(i);
								break;

					case 4:

						value--;
						spriteTimers[i] = value;

						// Type 4 sprites are counters that free their slot back to spritePool when
						// they expire.
						if (value <= 0)
						{
							activeSprites--;
							spriteFlags[i] &= ~0x1;
							pushPool(spritePool, i);
						}

						break;
					}

					// Type 1 is removed above -32, and any kind is removed below 224. Type 2 wraps
					// vertically instead.
					if (((kind == 1)&&(spriteY[i] < -(32)))|| (spriteY[i]
							> (224 - 0)))
					{ // remove

						spriteFlags[i] &= ~0x1;
						pushPool(spritePool, i);
						activeSprites--;
					}
					else if (kind == 0x2)
					{ // wrap around y
						if (spriteY[i] < -16)
						{
							spriteY[i] = (208);
						}
						else if (spriteY[i] > (208))
						{
							spriteY[i] = -(16);
						}
					}
				}
			}

			return;
		}
		catch (Exception err) { return;}
	}

	private static void lockTarget(int spriteIdx, int cellIdx) {
		// Bit 3 of the cell marks it taken. The sprite stores the cell index in bits 12-15, so
		// only indices 0..15 fit.
		entityFlags[cellIdx] |= 0x8; // lock

		spriteFlags[spriteIdx] |= 0x10000; // lock
		spriteFlags[spriteIdx] &= ~0xf000; // clear old index
		spriteFlags[spriteIdx] |= (cellIdx << 12); // lock index

		spriteX[spriteIdx] = entityX[cellIdx];
		spriteY[spriteIdx] = entityY[cellIdx];

		// x is clamped to 8..216, keeping the 16-pixel sprite inside the 8..232 playfield.
		if ((spriteX[spriteIdx]+ 16) > (232))
		{
			spriteX[spriteIdx] = (216);
		}
		else if (spriteX[spriteIdx] < (8))
		{
			spriteX[spriteIdx] = (8);
		}

		setSpriteType(spriteIdx, 2);
	}
	private static int[] letterPicks = { 0, 1, 2, 3, 4, 5, 2, 0, 4, 1, 5, 3, 1, 0, 2, 4 };
	private static int walkPixels = 0;

	private static final byte[] moveFrameCounts =
	{ 0, 4, 4, 4, 2, 2, 2, 2, 4, 2 };

	/**
	 * First frame of each two-frame pair for kind 2 items, chosen by a frame base of 0, 1 or 2.
	 */
	private static final byte[] frameOffsets =
	{ 0, 2, 4 };

	/**
	 * These 24-entry sequences serve animId 2 in animType 4, read as pairs of frames. The first 12
	 * entries are used when bit 1 is clear and the last 12 when it is set.
	 */
	private static final byte[] animFrames =
	{ 8, 9, 10, 11, 12, 13, 10, 11, 12, 13, 14,
		15, 16, 17, 18, 19, 20, 21, 18, 19, 20,
		21, 22, 23 };
	private static int prevPlayerX;
	private static int prevPlayerY;
	private static int bannerSpeed = 0;

	private static final int[] idlePicks =
	{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	private static final int[] attackPicks =
	{ 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
	private static final int[] specialPicks =
	{ 1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 32, 35,
		38, 41, 44, 47 };
	private static final int[] bossPicks =
	{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
		32, 33, 34, 35, 36 };
	/**
	 * Redraw flag for the row of spareLives icons in drawStatusIcons.
	 */
	private static byte redrawLives;

    /*
     * Runs one play field's per-frame logic out of static state that every method shares. Enemy slots
     * are packed as bit fields in entityFlags, with pixel positions in entityX/entityY and velocities in
     * thousandths of a pixel. Sprites that can hold an enemy live in spriteFlags/spriteX/spriteY, and
     * a separate boss is driven when level is 99. updateFrame is the per-tick entry: it releases slots
     * on a countdown, dispatches each live slot to a per-type AI routine, and moves mode-5 slots along
     * a rise, fall and land arc. It also tests bubble, target-tile and player contact. Popping a
     * holding sprite goes through popShot, which chain-pops neighbours through an array stack and
     * scores by enemies freed.
     */
    /*
     * All state is static, so there is one board at a time, and the arrays left null or unset here
     * must be filled before updateFrame runs.
     */


    /**
     * Indexed by getTileType: up, down, left, right.
     */
    private static final byte[][] DIRECTIONS =
            {{0, -1},   // up
                    {0, +1},   // down
                    {-1, 0},   // left
                    {+1, 0}    // right
            };
    /**
     * Tile columns cycled by dropColumnIndex for items dropped from the top; x is column times 8.
     */
    private static final int[] DROP_COLUMNS =
            {8, 10, 12, 14, 16, 18, 20};

    private static int dropColumnIndex = 0;
    /**
     * Sixteen data cells plus a last cell that holds the top index.
     */
    private static int[] stack = new int[17];

    /**
     * Reward item frame picked by chain size at index spotted-2, covering chains of 2 to 8
     * enemies.
     */
    private static final int[] chainBonusItems = {71, 72, 73, 74, 75, 76, 77};

    /**
     * Landing item frame given to each enemy freed in one chain, in order, for up to eight
     * enemies.
     */
    private static final int[] CHAIN_DROP_ITEMS = {17, 15, 16, 19, 63, 64, 65, 68};


    /**
     * When collected is false, any enemy inside is let out at the sprite's spot. With killEnemy
     * it goes straight into the mode-5 arc carrying landingItem as its landing item; otherwise it
     * returns in mode 3 with the alternate-speed bit set. When collected is true, the chain pop
     * runs and scores. Either way the sprite becomes type 4.
     */
    private static void popShot(int id, boolean collected, boolean killEnemy, int landingItem) {
      if(!collected) {
          if ((spriteFlags[id] & 0x10000) > 0) {
              // Bits 12-15 name the held slot, so a sprite can point at slots 0 to 15.
              int slot = (spriteFlags[id] >> 12) & 0xF;
              // Clearing bit 3 lets updateFrame process the slot again.
              entityFlags[slot] &= ~0x8;
              /** Clear bit-16: bubbled-enemy indicator */
              spriteFlags[id] &= ~0x10000;
              /** Spawn y = min(183, current y) */
              int spawnY = Math.min(183, spriteY[id]);
              // Current and previous positions are both set so the slot starts at the sprite's
              // spot with no jump.
              enemyStartX[slot] = entityX[slot] = spriteX[id];
              entityY[slot] = enemyStartY[slot] = spawnY;
              if (killEnemy) {
                  setEnemyMode(slot, 5);
                  dropItems[slot] = landingItem;
              } else {
                  /** Set bit-1 in the cell flags */
                  entityFlags[slot] |= 0x2;
                  setEnemyMode(slot, 3);
              }
          }
          setSpriteType(id, 4);
          return;
      }

        // Seeds the chain with the popped sprite; popChain drains the stack.
        resetStack(stack);
        pushStack(stack, id);

        int freedCount = popChain();
        // Score doubles per freed enemy: 1 gives 1000, 2 gives 2000, 3 gives 4000.
        int score = (1 << freedCount - 1) * 1000;
        addScore(score);

        /** 2+ enemies caught together */
        if(freedCount > 1) {
            int fontId = 1;
            int itemMode = 2;
            int digitW = digitWidths[fontId][0];  // 10
            // For 4000, four digits at width 10 give 40, so the item starts 20 px left of the
            // sprite and is centred; 16000 gives 50.
            int totalW = (score > 9999 ? 5 : 4) * digitW;  // digit count of the score

            /** Reward item */
            spawnItem(spriteX[id] - totalW/2, spriteY[id], fontId,
                    chainBonusItems[freedCount-2], itemMode, false, true);
            // Keeps only the largest bonus, e.g. a 5-enemy chain stores 3 unless 3 or more is
            // already recorded.
            if(freedCount > 2 && attackCounts[1] < freedCount - 2){
                attackCounts[1] = freedCount - 2;
            }
        }
    }


    /**
     * Setting the top index to length-1 marks the stack empty; entries fill downward from index
     * 15.
     */
    private static void resetStack(int[] s) {
        s[s.length - 1] = s.length - 1;
    }


    /**
     * Reads the cell at the top index and moves the top up one, so values come out last-in
     * first-out; returns -1 when empty.
     */
    private static int popStack(int[] s) {
        if (s[s.length - 1] == s.length - 1)
            return -1; // Stack is empty

        return s[s[s.length - 1]++];
    }


    /**
     * Moves the top down and stores there; when the top is already 0 the 16 cells are full and the
     * value is not stored.
     */
    private static void pushStack(int[] s, int val) {
        if (s[s.length - 1] > 0)
            s[--s[s.length - 1]] = val; // push
    }


    private static boolean isStackEmpty(int[] s) {
        // Empty exactly when the top index is back at length-1.
        if (s[s.length - 1] == s.length - 1)
            return true;
        else
            return false;
    }




    // Pops linked sprites off the stack, scores them and queues nearby ones; returns the number of freed enemies
    private static int popChain() {
        // Counts freed enemies and doubles as the CHAIN_DROP_ITEMS index, so each enemy in a chain gets
        // the next landing item.
        int count = 0;
        while (!isStackEmpty(stack)) {
            int cur = popStack(stack);
            // Drops the queued mark now that this sprite is being handled.
            spriteFlags[cur] &= ~0x100000;
            // The sprite held an enemy: its slot is released at the sprite's position into the
            // mode-5 arc.
            if ((spriteFlags[cur] & 0x10000) > 0) {
                int slot = (spriteFlags[cur] >> 12) & 0xF;
                entityFlags[slot] &= ~0x8;
                dropItems[slot] = CHAIN_DROP_ITEMS[count];
                spriteFlags[cur] &= ~0x10000;
                entityX[slot] = spriteX[cur];
                entityY[slot] = spriteY[cur];
                setEnemyMode(slot, 5);
                ++count;
            } else
                addProgress(1, 1);

            // The sprite turns into type 4 whether or not it held an enemy.
            setSpriteType(cur, 4);
            // Bits 8-11 pick the reward: type 0 scores 10, types 1-3 score 100 plus their own
            // counter, and types 4-9 score nothing but advance counters 13 to 18.
            int type = (spriteFlags[cur] >> 8) & 0xF;
            switch (type) {
                case 0:
                    addScore(10);
                    break;
                case 1:
                    addScore(100);
                    addProgress(1, 3);
                    break;
                case 2:
                    addScore(100);
                    addProgress(1, 24);
                    break;
                case 3:
                    addScore(100);
                    addProgress(1, 25);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    addProgress(1, 13 + (type - 4));
                    break;
            }
            try {
                int processed = 0;
                // The current sprite is excluded, and the scan ends once activeSprites active
                // sprites have been visited.
                for (int i = 0; i < spriteFlags.length && processed < activeSprites; i++) {
                    if (i != cur && (spriteFlags[i] & 0x1) > 0) {
                        processed++;
                        // Only sprites not yet queued and with bits 2-3 set may join; the queued
                        // mark stops one sprite being pushed twice, so the chain ends.
                        if ((spriteFlags[i] & 0x100000) <= 0 &&
                                (((spriteFlags[i] >> 2) & 0x3F) & 3) > 0) {
                            int dx = spriteX[cur] - spriteX[i];
                            int dy = spriteY[cur] - spriteY[i];

                            // closer than 16 pixels
                            if (dx * dx + dy * dy < 256) {
                                // For example dx 10 and dy 12 give 244, which joins, while dx 12
                                // and dy 12 give 288, which does not.
                                pushStack(stack, i);
                                spriteFlags[i] |= 0x100000;
                            }


                        }
                    }
                }
            } catch (Exception e) {
            }

        }
        return count;
    }





    /**  Sets the velocity for a movement direction **/

    private static void setVelocity(int id, int enemyMode, int enemyKind){
        int speedX, speedY;
        // Direction 0 moves diagonally with signs from bits 0x40000 and 0x80000, 1 moves
        // horizontally, 2 moves up, 3 moves down, 4 stops, and any other value leaves the velocity
        // unchanged.
        switch (enemyMode) {
            case 0: {
                // Bit 1, set by popShot for enemies that return in mode 3, switches to the
                // alternate speed tables.
                speedX = ((entityFlags[id] & 0x2) > 0) ? altBaseX[enemyKind] : baseSpeedX[enemyKind];
                deltaX[id] = ((entityFlags[id] & 0x40000) > 0) ? -speedX : speedX;
                speedY = ((entityFlags[id] & 0x2) > 0) ? altBaseY[enemyKind] : baseSpeedY[enemyKind];
                deltaY[id] = ((entityFlags[id] & 0x80000) > 0) ? -speedY : speedY;
                break;
            }
            case 1:
                deltaX[id] = ((entityFlags[id] & 0x40000) > 0) ? -sideSpeed[enemyKind] : sideSpeed[enemyKind];
                deltaY[id] = 0;
                break;
            case 2:
                deltaX[id] = 0;
                deltaY[id] = -vertSpeed[enemyKind];
                break;
            case 3:
                deltaX[id] = 0;
                deltaY[id] = +vertSpeed[enemyKind];
                // Clearing the y-flip means a later direction-0 move starts downward.
                entityFlags[id] &= ~0x80000;
                break;
            case 4:
                deltaX[id] = deltaY[id] = 0;
                break;
            default:
                break;
        }

    }



    /**
     * Every enemy effect of a tick comes from here, in this order: boss short-circuit, current
     * sprite, release countdown, then a pass over all slots.
     */
    private static void updateFrame() {

        try {
            // Level 99 is boss stage

            if(level == 99){
                updateBoss();
                return;
            }


            // updateHurryEnemy runs only while the hurrySlot slot has its active bit.
            if((entityFlags[hurrySlot] & 0x1) > 0 ) {
                updateHurryEnemy();
            }


            --timers[9];

            // Slots are released in index order; with releaseTimes[level] at 30, one is released every
            // 30 frames until the last, which sets endFlag.
            if (endFlag == 0 && timers[9] == 0) {
                entityFlags[currentSlot++] |= 0x100000;
                if (currentSlot == entityFlags.length) {
                    endFlag = 1;
                } else {
                    timers[9] = releaseTimes[level];
                }
            }

            // Catches the frame the last slot is released, and any countdown reaching 0 after
            // endFlag is set, marking every slot released at once.
            if (timers[9] == 0) {
                endFlag = 1;
                for(int i = 0; i < entityFlags.length; i++){
                    entityFlags[i] |= 0x100000;
                }
            }

            for (int enemySlot = 0; enemySlot < entityFlags.length; ++enemySlot) {
                int state = (entityFlags[enemySlot] >> 8) & 0x7;
                int type = (entityFlags[enemySlot] >> 4) & 0xF;

                // Skips inactive slots, type 9, and slots held by a sprite (bit 3).
                if ((entityFlags[enemySlot] & 0x1) > 0
                        && type != 9
                        && ((entityFlags[enemySlot] & 8) == 0)
                ) {
                    // Types 6 and 7 use a 12-by-12 box, other types a 12-by-7 box in the lower
                    // part of the 16-pixel cell; the tile tests below use these bounds.
                    if (type == 7 || type == 6) enemySprites[spriteIndex[type]].setBounds(2, 2, 12, 12);
                    else
                        enemySprites[spriteIndex[type]].setBounds(2, 9, 12, 7);

                    {
                        // Mode 5 moves first and then runs the sub-state from getEnemyState: 0
                        // rising, 1 falling, 2 landing, 3 pinned at a target tile.
                        if (state == 5) {
                            int arcPhase = getEnemyState(enemySlot);
                            advanceX(enemySlot);
                            advanceY(enemySlot);

                            switch (arcPhase) {
                                case 0: { /* Up */
                                    byte progress;
                                    // The top byte counts pixels risen and is tested before this
                                    // frame's move is added; rising 7 px a frame, it reaches 42
                                    // after six frames and switches on the seventh.
                                    if ((progress =
                                            (byte) ((entityFlags[enemySlot] >> 24) & 0xFF)) >= 40) {
                                        setEnemyState(enemySlot, (byte) 1);
                                    }
                                    progress = (byte)
                                            (((entityFlags[enemySlot] >> 24) & 0xFF) + Math.abs(entityY[enemySlot] - enemyStartY[enemySlot]));
                                    entityFlags[enemySlot] &= 0x00FFFFFF;
                                    entityFlags[enemySlot] |= (progress << 24);


                                    // Reflects off the side walls, keeping x in 8..216 so the
                                    // 16-pixel sprite stays left of 232.
                                    if (entityX[enemySlot] < 8) {
                                        deltaX[enemySlot] *= -1;
                                        entityX[enemySlot] = 8;
                                    } else if (entityX[enemySlot] + 16 > 232) {
                                        deltaX[enemySlot] *= -1;
                                        entityX[enemySlot] = 232 - 16;
                                    }
                                    break;
                                }

                                case 1: { /*Down*/
                                    byte progress;
                                    if ((progress =
                                            (byte) ((entityFlags[enemySlot] >> 24) & 0xFF)) < 0) {
                                        setEnemyState(enemySlot, (byte) 2);
                                    }
                                    // Gravity adds 2000 each frame while the speed is below 12000.
                                    if (deltaY[enemySlot] < 12000)
                                        deltaY[enemySlot] += 2000;
                                    progress = (byte)
                                            (((entityFlags[enemySlot] >> 24) & 0xFF) - Math.abs(entityY[enemySlot] - enemyStartY[enemySlot]));
                                    entityFlags[enemySlot] &= 0x00FFFFFF;
                                    entityFlags[enemySlot] |= (progress << 24);

                                    if (entityX[enemySlot] < 8) {
                                        deltaX[enemySlot] *= -1;
                                        entityX[enemySlot] = 8;
                                    } else if (entityX[enemySlot] + 16 > 232) {
                                        deltaX[enemySlot] *= -1;
                                        entityX[enemySlot] = 232 - 16;
                                    }
                                    break;
                                }

                                case 2: { /* Tile-collision */

                                    // A nonzero result means the box overlaps tiles; findTileBelow
                                    // then searches from the previous y, and a non-negative result
                                    // lands the slot.
                                    int collision = collectTileHits(enemySprites[spriteIndex[type]], entityX[enemySlot], entityY[enemySlot], 0);
                                    if (collision > 0) {
                                        int startPosY = enemyStartY[enemySlot];
                                        int tarPosY = findTileBelow(enemySprites[spriteIndex[type]], collision, startPosY, entityX[enemySlot]);

                                        if (tarPosY >= 0) {
                                            // Landing deactivates the slot, pools it and drops its
                                            // item at y snapped down to a multiple of 8, e.g. 77
                                            // becomes 72.
                                            entityFlags[enemySlot] &= ~0x1;
                                            pushPool(entityPool, enemySlot);
                                            spawnItem(entityX[enemySlot], (tarPosY / 8) * 8, 1, dropItems[enemySlot], 0, false, false);
                                        }
                                    }
                                    break;
                                }

                                case 3: { /* Placed at a fixed target tile until it leaves the bottom */
                                    // x is column times 8, and y is row times 8 minus 16 so the
                                    // sprite sits on the tile; column 10 and row 20 give 80 and
                                    // 144. Since y is recomputed each frame, the exit test holds
                                    // only for row 29 or more, giving 216.
                                    entityX[enemySlot] = ((trailTiles[2] >> 8) & 0xFF) * 8;
                                    entityY[enemySlot] = ((trailTiles[2] >> 0) & 0xFF) * 8 - 16;
                                    if (entityY[enemySlot] > 208) {
                                        entityFlags[enemySlot] &= ~0x1;
                                        pushPool(entityPool, enemySlot);
                                        // Items fall from y -16 at columns 8, 10, and so on to 20,
                                        // i.e. x 64 to 160, then wrap.
                                        spawnItem(DROP_COLUMNS[dropColumnIndex] * 8, -16, 1, 68, 3, false, false);
                                        dropColumnIndex = (dropColumnIndex + 1) % DROP_COLUMNS.length;
                                    }
                                    break;
                                }
                            }
                        } else {
                            // AI runs only with no cooldown and for slots the countdown has
                            // released.
                            if (enemiesFrozen == 0 && (entityFlags[enemySlot] & 0x100000) > 0) {
                                int modeStep = (entityFlags[enemySlot] >> 11) & 0x1F;
                                int cycleMax = (animCounters[enemySlot] >> 8) & 0xFF;
                                int cycleState = (animCounters[enemySlot] >> 0) & 0xFF;

                                // With cycleMax 3 the count goes 0, 1, 2, 3, and on the fourth
                                // call bit 0x400000 flips and the count resets, so the toggle
                                // flips every fourth AI frame.
                                if (cycleState >= cycleMax) {
                                    entityFlags[enemySlot] ^= 0x400000;
                                    animCounters[enemySlot] &= ~0xFF;
                                } else {
                                    animCounters[enemySlot] &= ~0xFF;
                                    animCounters[enemySlot] |= ((cycleState + 1) << 0);
                                }

                                // Type 0 has no AI step; types 6 and 7 share moveSprite.
                                switch (type) {
                                    case 0:
                                        break;
                                    case 1:
                                        updateJumper(enemySlot, state, modeStep);
                                        break;
                                    case 2:
                                        updateWalker(enemySlot, state, modeStep);
                                        break;
                                    case 3:
                                        updateChaser(enemySlot, state, modeStep);
                                        break;
                                    case 4:
                                        updateDropper(enemySlot, state);
                                        break;
                                    case 5:
                                        updateState(enemySlot, state, modeStep);
                                        break;
                                    case 6:
                                    case 7:
                                        moveSprite(enemySlot, state);
                                        break;
                                    case 8:
                                        stepState(enemySlot, state, modeStep);
                                        break;
                                }

                            }


                            if (type != 9 && (entityFlags[enemySlot] & 8) <= 0) {
                                int processed = 0;
                                for (int ci = 0; ci < bubbleAttrs.length && processed < activeBubbles; ci++) {
                                    if ((bubbleAttrs[ci] & 0x1) > 0) {
                                        ++processed;
                                        // (a-b)(a-c) <= 0 holds exactly when a lies between b and
                                        // c; bubble y 100 gives 104, and for entity y 90 the
                                        // product is 14 times -2, so they overlap.
                                        boolean matchVert = ((bubbleY[ci] + 4) - (entityY[enemySlot])) * ((bubbleY[ci] + 4) - (entityY[enemySlot] + 16)) <= 0;
                                        if (matchVert) {
                                            int sizeX = (bubbleAttrs[ci] >> 4) & 0xFF;
                                            // The same test horizontally: the enemy's centre x+8
                                            // must lie within the bubble's sizeX*8 span.
                                            boolean matchHoriz = (entityX[enemySlot] + 8 - bubbleLeft[ci]) * (entityX[enemySlot] + 8 - (bubbleLeft[ci] + sizeX * 8)) <= 0;
                                            if (matchHoriz) {
                                                // A hit sends the slot into the mode-5 arc with
                                                // landing item 67, and the break allows one hit per
                                                // slot per frame.
                                                setEnemyMode(enemySlot, 5);
                                                dropItems[enemySlot] = 67;
                                                addProgress(1, 26);
                                                break;
                                            }
                                        }
                                    }
                                }
                                if(trailRunning){
                                    for (int ci = 0; ci < trailTiles.length; ci++) {
                                        // Tile centre: column 5 and row 12 give (44, 100), tested
                                        // against the enemy's 16-pixel box.
                                        int centerX = (trailTiles[ci] >> 8 & 0xFF) * 8 + 4;
                                        int centerY = (trailTiles[ci] >> 0 & 0xFF) * 8 + 4;

                                        if (centerX >= entityX[enemySlot] && centerX <= entityX[enemySlot] + 16) {
                                            if (centerY >= entityY[enemySlot] && centerY <= entityY[enemySlot] + 16) {
                                                setEnemyMode(enemySlot, 5);
                                                // Sub-state 3 pins the slot at the trailTiles[2] tile
                                                // in the mode-5 handling.
                                                setEnemyState(enemySlot, (byte) 3);
                                                addProgress(1, 11);
                                                break;
                                            }
                                        }
                                    }
                                }

                            }

                            // Player contact means within 8 px on both axes.
                            int diffX = playerX - entityX[enemySlot];
                            int diffY = playerY - entityY[enemySlot];
                            if (Math.abs(diffX) <= 8 && Math.abs(diffY) <= 8) {
                                // The mode is re-read because the AI or a bubble may have just set
                                // mode 5, and such a slot does not count as touching the player.
                                if (((entityFlags[enemySlot] >> 8) & 0x7) != 5){
                                    hitPlayer(enemySlot);
                                }

                            }
                        }

                        // screen-wrap
                        if (entityY[enemySlot] < -16) {
                            entityY[enemySlot] = 208;
                        } else if (entityY[enemySlot] > 208) {
                            entityY[enemySlot] = -16;
                        }
                    }
                }

            }
        } catch (Exception ex) {
        }

    }

    private static final void advanceX(int id) {
        // Sub-pixel step: remainder 700 plus deltaX 2500 gives 3200, so x moves 3 and 200 carries;
        // -2500 from 0 moves -2 and carries -500, since Java division truncates toward zero.
        enemyStartX[id] = entityX[id];
        entityFracX[id] += deltaX[id];
        int whole = entityFracX[id] / 1000;
        entityFracX[id] %= 1000; // Keep the remainder
        entityX[id] += whole;
    }

    private static final void advanceY(int id) {
        // Same as advanceX for y; the previous y stored here is what the mode-5 arc measures
        // against.
        enemyStartY[id] = entityY[id];
        entityFracY[id] += deltaY[id];
        int whole = entityFracY[id] / 1000;
        entityFracY[id] %= 1000;
        entityY[id] += whole;
    }

    private static void updateBoss() {

        // After defeat, 4000 per frame moves the boss 4 px up and 4 px left each frame, with no
        // other checks.
        if (bossDefeated) {
            bossFracX += 4 * 1000;
            int whole = bossFracX / 1000;
            bossFracX %= 1000;
            bossLeft -= whole;

            bossFracY += 4 * 1000;
            whole = bossFracY / 1000;
            bossFracY %= 1000;
            bossTop -= whole;
            return;
        }

        if (bossTrapped) {
            // When the countdown ends the boss starts moving horizontally toward the player's side
            // of its centre (bossLeft+32) and vertically upward, now angry and twice as fast.
            if (--timers[10] == 0) {
                timers[10] = -1;
                bossTrapped = false;
                bossAngry = true;
                bossCountdown = 50;

                bossDirX = playerX < (bossLeft + 32) ? -1 : +1;
                bossDirY = -1;

            } else {
                // Player centre strictly inside the 64-by-64 box; in this opening phase that
                // contact beats the boss.
                int px = playerX + 8;
                int py = playerY + 8;
                if (
                        px > bossLeft + 0 &&
                                px < (bossLeft + 64 - 0) &&
                                py > bossTop + 0 &&
                                py < (bossTop + 64 - 0)
                ) {
                    bossTrapped = false;
                    bossDefeated = true;
                    addScore(1000000);

                    /** Reward item */
                    int fontId = 1;
                    int itemMode = 2;
                    int digitW = digitWidths[fontId][0];  // 10
                    // Seven digits at width 10 give 70, so the reward starts 35 px left of the
                    // boss's centre.
                    int totalW = 7 * digitW;

                    rewardItem = spawnItem(bossLeft + 32 - totalW/2, bossTop + 32, fontId,
                            77, itemMode, false, true);
                    endRound(true, -1, -1);
                    return;
                }
            }

        } else {

            // 6 px a frame, or 12 when angry, applied in the direction each sign field gives.
            bossFracX += (bossAngry ? 2 : 1) * 6000;
            int whole = bossFracX / 1000;

            bossFracX %= 1000;

            bossLeft += bossDirX * whole;

            // Bounces keep x in 8..168 so the 64-wide boss stays left of 232, and y in 8..136.
            if (bossLeft < 8) {
                bossLeft = 8;
                bossDirX = 1;
            } else if (bossLeft > (232 - 64)) {
                bossLeft = 232 - 64;
                bossDirX = -1;
            }

            bossFracY += (bossAngry ? 2 : 1) * 6000;
            whole = bossFracY / 1000;
            bossFracY %= 1000;
            bossTop += bossDirY * whole;

            if (bossTop < 8) {
                bossTop = 8;
                bossDirY = 1;

            } else if (bossTop > 136) {
                bossTop = 136;
                bossDirY = -1;
            }

            int px = playerX + 8;
            int py = playerY + 8;

            if (
                    px > bossLeft + 0 &&
                            px < (bossLeft + 64 - 0) &&
                            py > bossTop + 0 &&
                            py < (bossTop + 64 - 0)
            ) {
                // In the moving phase contact goes to hitPlayer(-1), and active becomes false
                // only when it returns true.
                if (!hitPlayer(-1))
                    return;
                active = false;
                return;
            }

        }

    }



    /**
     * Type-1 AI. In mode 0, away from a wall, it enters mode 1 when the toggle bit is set or the
     * player is at or below its y. Otherwise it tries findSlopeLanding and falls back to mode 1.
     */
    private static void updateJumper(int id, int mode, int modeStep) {
        if (mode == 0) {
            if (!(checkFall(id))) {
                if ((entityFlags[id] & 0x400000) > 0) {
                    setEnemyMode(id, 1);
                    return;
                }

                if (playerY >= entityY[id])
                    setEnemyMode(id, 1);
                else {
                    if (!findSlopeLanding(id)) {
                        setEnemyMode(id, 1);
                    }
                }
            }
        } else if (mode == 1) {
            // modeStep is the step counter from bits 11-15 indexing the jump curve; storing
            // modeStep+1 makes the next frame read the next entry, so step 0 gives -7000 and
            // leaves 1. After step 12 the table is used up and the slot goes to mode 3.
            if (modeStep < VELOCITY_TABLE.length) {
                deltaY[id] = VELOCITY_TABLE[modeStep];
                entityFlags[id] &= ~0xF800;
                entityFlags[id] |= ((modeStep + 1) << 11);
            } else
                setEnemyMode(id, 3);

            // The mode is re-read so applyBehavior gets any mode just set.
            mode = (entityFlags[id] >> 8) & 0x7;
            applyBehavior(id, mode);
        } else {
            applyBehavior(id, mode);
        }
    }

    // Walker: follows the player's row and, when counted down in mode 4, spawns a projectile ahead of it
    private static void updateWalker(int id, int mode, int modeStep) {
        if (mode == 0) {
            // Without the shot-ready bit the walker does nothing in mode 0, not even
            // applyBehavior.
            if ((entityFlags[id] & 0x200000 ) <= 0)
                return;

            if (!checkFall(id)) {
                if ((entityFlags[id] & 0x400000) > 0) {
                    // player roughly on the same row
                    if (Math.abs(playerY - entityY[id]) <= 16) {
                        // On the player's row and more than 64 px away, it starts the mode-4
                        // firing countdown.
                        if (Math.abs(entityX[id] - playerX) > 64)
                            setEnemyMode(id, 4);
                    } else if (playerY <= entityY[id])
                        checkLedgeAhead(id);

                } else if (playerY < entityY[id]) {
                    if (!findSlopeLanding(id))
                        checkLedgeAhead(id);
                } else if (playerY == entityY[id]) {
                    checkLedgeAhead(id);
                }
            }
            mode = (entityFlags[id] >> 8) & 0x7;

        } else if (mode == 1) {
            if (modeStep < VELOCITY_TABLE.length) {
                deltaY[id] = VELOCITY_TABLE[modeStep];
                entityFlags[id] &= ~0xF800;
                entityFlags[id] |= ((modeStep + 1) << 11);
            } else {
                setEnemyMode(id, 3);
            }
            mode = (entityFlags[id] >> 8) & 0x7;

        } else if (mode == 4) {
            // Mode 4 reuses bits 11-15 as a countdown: 3 becomes 2, then 1, and the frame that
            // reads 1 (or 0) fires, so a value of 3 fires on the third frame.
            if (modeStep - 1 > 0) {
                entityFlags[id] &= ~0xF800;
                entityFlags[id] |= ((modeStep - 1) << 11);
                return;

            } else {
                // The projectile appears 16 px ahead on the side bit 0x40000 selects, negative x
                // when set.
                int startX = entityX[id] + (((entityFlags[id] & 0x40000) > 0 ? - 16 : 16));
                int startY = entityY[id];
                int newProjectile = spawnProjectile(startX, startY, id, 2);

                // Inside the walls, a projectile overlapping tiles is snapped beside the tile when
                // findTileBeside gives a positive x, then turned.
                if(projectileX[newProjectile] > 8 && projectileX[newProjectile] + 16 < 232){
                    int tileCount = collectTileHits(bulletSprite, projectileX[newProjectile], projectileY[newProjectile], 0);
                    if(tileCount > 0){

                        int besideX = findTileBeside(bulletSprite, tileCount, projectilePrevX[newProjectile]);

                        projectileX[newProjectile] = besideX > 0 ? besideX : projectileX[newProjectile];
                        projectileVelX[newProjectile] *= -1;
                        projectileFlags[newProjectile] |= 0x8;
                    }
                } else{
                    // Outside the walls, it is placed at the wall on its travel side and turned.
                    projectileX[newProjectile] = projectileVelX[newProjectile] < 0 ? 8 : 232 - 16;

                    projectileVelX[newProjectile] *= -1;
                    projectileFlags[newProjectile] |= 0x8;
                }

                // Clearing shot-ready makes this a single shot until the bit is set again.
                entityFlags[id] &= ~0x200000;
                setEnemyMode(id, 0);
                return;
            }
        }

        applyBehavior(id, mode);
    }

    /**
     * Type-3 AI, like the walker but firing straight from mode 0 when on the player's row and more
     * than 64 px away. A projectile is kept only if it spawns inside the walls clear of tiles,
     * which uses up shot-ready; otherwise it is released and the enemy may try again.
     */
    private static void updateChaser(int id, int mode, int modeStep) {
        if (mode == 0) {
            if (!checkFall(id)) {
                if ((entityFlags[id] & 0x400000) > 0) {
                    if (Math.abs(playerY - entityY[id]) <= 16) {
                        if ((entityFlags[id] & 0x200000) > 0) {
                            if (Math.abs(entityX[id] - playerX) > 64) {
                                int spawnX = entityX[id] +
                                        (((entityFlags[id] & 0x40000) > 0
                                                ? - 16
                                                : 16));

                                int newProjectile = spawnProjectile(spawnX, entityY[id], id, 1);
                                if(projectileX[newProjectile] > 8 && projectileX[newProjectile] + 16 < 232){
                                    int tileCount = collectTileHits(bulletSprite, projectileX[newProjectile], projectileY[newProjectile], 0);
                                    if(tileCount <= 0){
                                        entityFlags[id] &= ~0x200000;
                                    } else {
                                        releaseProjectile(newProjectile);
                                    }
                                } else {
                                    releaseProjectile(newProjectile);
                                }
                            }
                        }
                    } else if (playerY <= entityY[id]) {
                        checkLedgeAhead(id);
                    }
                } else if (playerY < entityY[id]) {
                    if (!findSlopeLanding(id))
                        checkLedgeAhead(id);
                } else if (playerY == entityY[id])
                    checkLedgeAhead(id);

            }
            mode = (entityFlags[id] >> 8) & 0x7;
        } else if (mode == 1) {
            if (modeStep < VELOCITY_TABLE.length) {
                deltaY[id] = VELOCITY_TABLE[modeStep];
                entityFlags[id] &= ~0xF800;
                entityFlags[id] |= (modeStep + 1) << 11;
            } else {
                setEnemyMode(id, 3);
            }
            mode = (entityFlags[id] >> 8) & 0x7;
        }
        applyBehavior(id, mode);
    }



    /**
     * Type-4 AI. A nonzero enemyMode runs tryMove and returns to mode 0 when that reports true. In
     * mode 0 it drops one spawn 16 px below itself when the player is lower. Whenever tryBounce is
     * true, the facing bit and x velocity flip together, so setVelocity's sign and the motion stay
     * in agreement.
     */
    private static void updateDropper(int slot, int enemyMode) {
        if (enemyMode != 0) {
            if (tryMove(slot, enemyMode))
                setEnemyMode(slot, 0);
        } else {

            if (!checkFall(slot)) {
                if ((entityFlags[slot] & 0x400000) <= 0)
                    if ((entityFlags[slot] & 0x200000) > 0)
                        if (playerY > entityY[slot]) {
                            spawnProjectile(entityX[slot], entityY[slot] + 16, slot, 4);
                            entityFlags[slot] &= ~0x200000;
                        }
            }

            if (tryBounce(slot)) {
                entityFlags[slot] ^= 0x40000;
                deltaX[slot] *= -1;
            }
        }

    }

    /*
     * Runs one tick of movement on a board of 8-pixel tiles, 30 columns wide, for entities, a sweep
     * region and objects. Each entity keeps its whole state packed into entityFlags and moves by adding
     * speeds in thousandths of a pixel. On hitting a tile, helpers snap it back beside the tile.
     * updateState and stepState pick a behaviour from the packed mode and end in applyBehavior, which
     * chains tryBounce and tryMove. Helpers may change the mode through setEnemyMode, so callers read
     * it again afterwards. updateHurryEnemy drives the entity at hurrySlot on its own schedule,
     * and updateWorld advances the sweep region and every object in projectileFlags.
     */

    /**
     * Left edge of the 32-pixel-wide sweep region; sweepY is its top and the region is 57 pixels
     * tall.
     *
     * Board position of the 32x57 panel drawn by drawBubble; sweepY is its y.
     */
    private static int sweepX;
    private static int sweepY;
    /**
     * The lengths of these arrays serve as the tick countdowns written into an object's top byte
     * when it starts dying.
     */
    private static final byte[] burstFrames = { 2, 3, 4 };
    private static final byte[] deathFrames = { 22, 23, 22, 23 };
    private static final byte[] bossFrames = { 24, 25, 26, 27, 28, 29 };
    // Horizontal and vertical step speeds, in thousandths of a pixel, indexed by timers[8].
    private static final int[] sweepSpeedsX = { 29333, 22000, 14667 };
    /**
     * Paired with sweepSpeedsX in reverse order: index 0 gives a mostly leftward path, 2 a
     * mostly downward one, and 1 a 45-degree one.
     */
    private static final int[] sweepSpeedsY = { 14667, 22000, 29333 };
    private static int sweepFracX;
    private static int sweepFracY;
    /**
     * Vertical speeds in thousandths of a pixel, taken one entry per tick in mode 1; the 13
     * entries fit the 5-bit counter, and stepping past the end switches to mode 3.
     *
     * Jump curve read one entry per frame through entityFlags bits 11-15: rises 7, 5, 2, 1, 1 px,
     * hovers three frames, then falls 1, 1, 2, 5, 7.
     */
    private static final int[] VELOCITY_TABLE = { 
        -7000, -5000, -2000, -1000, -1000, 0, 0, 0, 1000, 1000, 2000, 5000, 7000 
    };

    /**
     * Mode 0 looks for a floor, ledge or slope to act on, mode 1 steps the speed table, and mode 4
     * counts down and then throws an object. Every mode except 4 then ends in applyBehavior.
     */
    private static void updateState(int idx, int state, int modeStep) {
        if (state == 0) {
            // A true result means the entity was snapped onto a floor and put in mode 3, so
            // nothing else is tried.
            if (!checkFall(idx)) {
                // With bit 22 set, the entity acts only when it is within 16 pixels of the
                // player's height. If bit 21 is also set and the player is more than 64 pixels
                // away horizontally, it starts the mode 4 throw.
                if ((entityFlags[idx] & 0x400000) > 0) {
                    if (Math.abs(playerY - entityY[idx]) <= 16) {
                        if ((entityFlags[idx] & 0x200000) > 0) {
                            int dx = Math.abs(entityX[idx] - playerX);
                            if (dx > 64)
                                setEnemyMode(idx, 4);
                        }
                    } else {
                        // When the heights differ by more than 16 pixels, a ledge jump is tried
                        // only if the player is higher up.
                        if (playerY <= entityY[idx])
                            checkLedgeAhead(idx);
                    }
                } else {
                    // Without bit 22, a player above makes the entity try a slope first and a
                    // ledge only if no slope is found. A player on exactly the same y tries only
                    // the ledge.
                    if (playerY < entityY[idx]) {
                        if (!findSlopeLanding(idx))
                            checkLedgeAhead(idx);
                    } else if (playerY == entityY[idx]) {
                        checkLedgeAhead(idx);
                    }
                }
            }
            // The helpers above may have changed the mode, so it is read again.
            state = (entityFlags[idx] >> 8) & 7;
        } else if (state == 1) {
            // Step through the vertical speed table.
            if (modeStep < VELOCITY_TABLE.length) {
                deltaY[idx] = VELOCITY_TABLE[modeStep];
                entityFlags[idx] &= ~0xf800;
                // Storing modeStep + 1 makes the next call read the following entry; e.g. modeStep 12 writes
                // 7000 and stores 13, so the call after that switches to mode 3.
                entityFlags[idx] |= (modeStep + 1) << 11;
            } else {
                setEnemyMode(idx, 3);
            }
            state = (entityFlags[idx] >> 8) & 7;
        } else if (state == 4) {
            // Count down, then spawn an object beside the entity.
            if (modeStep - 1 > 0) {
                entityFlags[idx] &= ~0xf800;
                entityFlags[idx] |= (modeStep - 1) << 11;
                return;
            }
            // The object starts 16 pixels ahead in the facing direction, e.g. x 100 facing left
            // gives 84.
            int spawnX = entityX[idx] + (((entityFlags[idx] & 0x40000) > 0) ? -16 : 16);
            int spawnY = entityY[idx];
            int bubble = spawnProjectile(spawnX, spawnY, idx, 5);
            // Clearing bit 21 stops mode 0 from starting another throw.
            entityFlags[idx] &= ~0x200000;
            // An object that starts inside the band 8 < x, x + 16 < 232 and already overlaps a
            // tile is snapped beside it and bursts at once. One that starts outside the band is
            // pinned to 0 or 224 and bursts there.
            if (projectileX[bubble] > 8 && projectileX[bubble] + 16 < 232) {
                int tileCount;
                if ((tileCount = collectTileHits(bulletSprite, projectileX[bubble], projectileY[bubble], 0)) > 0) {
                    int snapX;
                    if ((snapX = findTileBeside(bulletSprite, tileCount, projectilePrevX[bubble])) <= 0)
                        snapX = projectileX[bubble];
                    projectileX[bubble] = snapX;
                    projectileFlags[bubble] |= 2;
                    projectileFlags[bubble] &= 0xffffff;
                    // The top byte is cleared first so the 3-tick burstFrames countdown stands
                    // alone.
                    projectileFlags[bubble] |= burstFrames.length << 24;
                }
            } else {
                projectileX[bubble] = (projectileVelX[bubble] < 0) ? 0 : 224;
                projectileFlags[bubble] |= 2;
                projectileFlags[bubble] &= 0xffffff;
                projectileFlags[bubble] |= burstFrames.length << 24;
            }
            // After the throw the entity returns to mode 0 and skips applyBehavior for this tick.
            setEnemyMode(idx, 0);
            return;
        }
        applyBehavior(idx, state);
    }

    /**
     * A sideways tile hit snaps the entity beside the tile and flips its facing; a vertical hit
     * snaps it and flips bit 19. Tile tests always use sprite slot 6, whatever the variant.
     */
    private static void moveSprite(int index, int state) {
        // The start position is saved first because the snap helpers compare against it.
        enemyStartX[index] = entityX[index];
        enemyStartY[index] = entityY[index];
        if (deltaX[index] != 0) {
            int dirX = ((entityFlags[index] & 0x40000) > 0) ? -1 : 1;
            // e.g. a speed of 2500 from a zero remainder moves 2 pixels and keeps 500; the next
            // tick moves 3 and keeps 0.
            entityFracX[index] += Math.abs(deltaX[index]);
            int px = entityFracX[index] / 1000;
            entityFracX[index] %= 1000;
            entityX[index] += dirX * px;
            int tileCountX = collectTileHits(enemySprites[spriteIndex[6]], entityX[index], entityY[index], 1);
            if (tileCountX > 0) {
                int snapX;
                if ((snapX = findTileBeside(enemySprites[spriteIndex[6]], tileCountX, enemyStartX[index])) > 0) {
                    entityX[index] = snapX;
                    entityFlags[index] ^= 0x40000;
                }
            }
        }
        // This vertical step runs even when deltaY is zero, so the tile test still happens every
        // call.
        int dirY = ((entityFlags[index] & 0x80000) > 0) ? -1 : 1;
        entityFracY[index] += Math.abs(deltaY[index]);
        int py = entityFracY[index] / 1000;
        entityFracY[index] %= 1000;
        entityY[index] += dirY * py;
        int tileCountY = collectTileHits(enemySprites[spriteIndex[6]], entityX[index], entityY[index], 1);
        if (tileCountY > 0) {
            int snapY;
            if ((snapY = findTileAbove(enemySprites[spriteIndex[6]], tileCountY, enemyStartY[index])) > 0) {
                entityY[index] = snapY;
                entityFlags[index] ^= 0x80000;
                // In mode 3 a vertical snap also returns the entity to mode 0.
                if (state == 3)
                    setEnemyMode(index, 0);
            }
        }
    }

    /**
     * Handles modes 0 and 1 like updateState, but without the bit 21 distance check or the mode 4
     * throw.
     */
    private static void stepState(int idx, int state, int modeStep) {
        if (state == 0) {
            if (!checkFall(idx)) {
                // With bit 22 set, only a ledge jump toward a player at the same height or above
                // is tried.
                if ((entityFlags[idx] & 0x400000) > 0) {
                    if (playerY <= entityY[idx])
                        checkLedgeAhead(idx);
                } else {
                    if (playerY < entityY[idx]) {
                        if (!findSlopeLanding(idx))
                            checkLedgeAhead(idx);
                    } else if (playerY == entityY[idx]) {
                        checkLedgeAhead(idx);
                    }
                }
            }
        } else if (state == 1) {
            if (modeStep < VELOCITY_TABLE.length) {
                deltaY[idx] = VELOCITY_TABLE[modeStep];
                entityFlags[idx] &= ~0xf800;
                entityFlags[idx] |= (modeStep + 1) << 11;
            } else {
                setEnemyMode(idx, 3);
            }
        }
        applyBehavior(idx, (entityFlags[idx] >> 8) & 7);
    }

    /**
     * The entity at hurrySlot waits hurryDelay ticks, then makes nine 6-pixel moves toward the
     * player along one axis and switches axis. It enters mode 5 on touching the player if
     * hitPlayer(-1) returns true.
     */
    private static void updateHurryEnemy() {
        int state = (entityFlags[hurrySlot] >> 8) & 7;
        int stateTimer = (entityFlags[hurrySlot] >> 11) & 0x1f;
        switch (state) {
            case 0: {
                // Exactly zero loads the counter with 10; the run starts on the next tick.
                hurryDelay--;
                if (hurryDelay == 0) {
                    entityFlags[hurrySlot] &= ~0xf800;
                    entityFlags[hurrySlot] |= 10 << 11;
                } else if (hurryDelay < 0) {
                    // The 10 counts give nine moves (54 pixels). The next hurryDelay is 36 - 2 *
                    // hurryTurns, e.g. 34 after the first switch and 12 from the twelfth switch
                    // on.
                    if (--stateTimer == 0) {
                        // Switch between horizontal and vertical movement.
                        hurryDelay = Math.max(12, 36 - ++hurryTurns * 2);
                        entityFlags[hurrySlot] ^= 0x400000;
                    } else {
                        entityFlags[hurrySlot] &= ~0xf800;
                        entityFlags[hurrySlot] |= stateTimer << 11;
                        int px = 6000;
                        if ((entityFlags[hurrySlot] & 0x400000) > 0) {
                            // Horizontal movement.
                            entityFracX[hurrySlot] += px;
                            int moveX = entityFracX[hurrySlot] / 1000;
                            entityFracX[hurrySlot] %= 1000;
                            // When the entity is aligned with the player on this axis, it moves in
                            // the positive direction.
                            entityX[hurrySlot] += (playerX - entityX[hurrySlot] < 0) ? -moveX : moveX;
                        } else {
                            // Vertical movement.
                            entityFracY[hurrySlot] += px;
                            int moveY = entityFracY[hurrySlot] / 1000;
                            entityFracY[hurrySlot] %= 1000;
                            entityY[hurrySlot] += (playerY - entityY[hurrySlot] < 0) ? -moveY : moveY;
                        }
                    }
                }
                // Player collision check.
                if (Math.abs(playerX - entityX[hurrySlot]) < 16 && Math.abs(playerY - entityY[hurrySlot]) < 16) {
                    // Touching means under 16 pixels apart on both axes.
                    if (hitPlayer(-1)) {
                        setEnemyMode(hurrySlot, 5);
                    }
                }
                // Face player.
                entityFlags[hurrySlot] &= ~0x40000;
                // 262144 is bit 18, so the entity faces left exactly when the player is to its
                // left.
                entityFlags[hurrySlot] |= (playerX < entityX[hurrySlot]) ? 262144 : 0;
                break;
            }
            case 3: {
                // Mode 3 is a pause that counts down and then returns to mode 0.
                if (--stateTimer == 0) {
                    setEnemyMode(hurrySlot, 0);
                    return;
                }
                entityFlags[hurrySlot] &= ~0xf800;
                entityFlags[hurrySlot] |= stateTimer << 11;
                break;
            }
            case 5: {
                // Count down, then deactivate.
                if (--stateTimer == 0) {
                    // -2 clears only bit 0, deactivating the slot and keeping the rest of its
                    // state.
                    entityFlags[hurrySlot] &= -2;
                    return;
                }
                entityFlags[hurrySlot] &= ~0xf800;
                entityFlags[hurrySlot] |= stateTimer << 11;
                break;
            }
            default:
                break;
        }
    }

    /**
     * A sideways snap flips facing and either ends a mode 1 jump in mode 3 or reverses deltaX. A
     * vertical snap reported by tryMove returns the entity to mode 0.
     */
    private static void applyBehavior(int idx, int state) {
        if (tryBounce(idx)) {
            entityFlags[idx] ^= 0x40000;
            if (state == 1) {
                setEnemyMode(idx, 3);
            } else {
                deltaX[idx] *= -1;
            }
        }
        if (tryMove(idx, state)) {
            setEnemyMode(idx, 0);
        }
    }

    /**
     * Looks at the two tiles under a 16-pixel-wide entity at its nearest column. E.g. x 21 gives
     * 21 / 8 = 2 with remainder 5, which rounds up to column 3, so x snaps to 24. y 100 gives row
     * 117 / 8 = 14.
     */
    private static boolean checkFall(int idx) {
        int eX = entityX[idx] / 8;
        int snapCol;
        if (entityX[idx] % 8 < 4)
            snapCol = eX;
        else
            snapCol = eX + 1;
        // y + 16 + 1 is one pixel below the entity's bottom edge.
        int tY = (entityY[idx] + 16 + 1) / 8;
        if ((tileMap[tY * 30 + snapCol] & 7) == 0 || (tileMap[tY * 30 + snapCol + 1] & 7) == 0)
            return false;
        entityX[idx] = snapCol * 8;
        setEnemyMode(idx, 3);
        return true;
    }

    /**
     * Scans up to four rows above the entity, top-down, for a 2-by-2 tile pattern. A match aligns
     * the entity, puts it in mode 2 with a sideways speed, and stores the row above the match as
     * the height at which tryMove ends the climb.
     */
    private static boolean findSlopeLanding(int idx) {
        int eX = entityX[idx] / 8;
        int snapCol;
        if (entityX[idx] % 8 < 4)
            snapCol = eX;
        else
            snapCol = eX + 1;
        // scanTop is at least 1, so the stored row entryY - 1 is never negative.
        int scanTop = Math.max(entityY[idx] / 8 - 4, 1);
        int scanBot = entityY[idx] / 8;
        boolean found = false;
        int slopeSpeed = 0;
        int entryY;
        for (entryY = scanTop; entryY < scanBot && !found; entryY++) {
            boolean a = (tileMap[entryY * 30 + snapCol] & 7) == 0;
            boolean b = (tileMap[entryY * 30 + snapCol + 1] & 7) == 0;
            boolean c = (tileMap[(entryY + 1) * 30 + snapCol] & 7) == 0;
            boolean d = (tileMap[(entryY + 1) * 30 + snapCol + 1] & 7) == 0;
            // a and b test the upper row, c and d the row below. An open cell below both closed
            // upper tiles gives zero speed; a diagonal pattern gives a negative or positive speed.
            if ((c || d) && !a && !b) {
                slopeSpeed = 0;
                found = true;
            } else if (c && b && !a) {
                // The divisor is (scanBot - entryY + 1) * 8000 / 5000 in integers and is at least
                // 3; e.g. scanBot 12 and entryY 9 give 32000 / 5000 = 6 and a speed of -1333.
                slopeSpeed = -8000 / ((scanBot - (entryY - 1)) * 1000 * 8 / 5000);
                found = true;
            } else if (d && a && !b) {
                slopeSpeed = 8000 / ((scanBot - (entryY - 1)) * 1000 * 8 / 5000);
                found = true;
            }
        }
        // The loop's increment runs once more after a match, so this steps back to the matched
        // row.
        entryY--;
        if (found) {
            enemyStartX[idx] = entityX[idx];
            entityX[idx] = snapCol * 8;
            setEnemyMode(idx, 2);
            deltaX[idx] = slopeSpeed;
            entityFlags[idx] &= 0xffffff;
            entityFlags[idx] |= (entryY - 1) << 24; // Store end Y.
        }
        return found;
    }

    private static boolean checkLedgeAhead(int idx) {
        int eX = entityX[idx] / 8;
        int snapCol;
        // Here a remainder of exactly 4 rounds down, while the other floor checks round it up.
        if (entityX[idx] % 8 <= 4)
            snapCol = eX;
        else
            snapCol = eX + 1;
        int tY = (entityY[idx] + 16 + 1) / 8;
        int matchCount = 0;
        int direction = ((entityFlags[idx] & 0x40000) > 0) ? -1 : 1;
        // Starting at the leading tile and stepping in the facing direction, two closed tiles in a
        // row align the entity and start mode 1.
        for (int i = 0; i < 3; i++) {
            int tileX = (((entityFlags[idx] & 0x40000) > 0) ? snapCol : snapCol + 1) + direction * i;
            // Cells past either side of the map count as open and reset the run.
            if (tileX < 0 || tileX >= 30 || (tileMap[tY * 30 + tileX] & 7) == 0) {
                matchCount = 0;
            } else {
                matchCount++;
            }
            if (matchCount == 2) {
                enemyStartX[idx] = entityX[idx];
                entityX[idx] = snapCol * 8;
                setEnemyMode(idx, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the entity through advanceX. It returns true only when the entity then overlaps a tile
     * and findTileBeside gives a position above zero, which becomes the new x.
     */
    private static boolean tryBounce(int idx) {
        int spriteVariant = (entityFlags[idx] >> 4) & 0xf;
        int tileCount;
        if (deltaX[idx] == 0)
            return false;
        advanceX(idx);
        if ((tileCount = collectTileHits(enemySprites[spriteIndex[spriteVariant]], entityX[idx], entityY[idx], 0)) > 0) {
            int snapX;
            if ((snapX = findTileBeside(enemySprites[spriteIndex[spriteVariant]], tileCount, enemyStartX[idx])) > 0) {
                entityX[idx] = snapX;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a non-slope vertical move snaps the entity onto a tile.
     */
    private static boolean tryMove(int idx, int currentState) {
        int spriteVariant = (entityFlags[idx] >> 4) & 0xf;
        int stateTimer = (entityFlags[idx] >> 11) & 0x1f;
        // In mode 2 the counter first runs down with no movement, flipping facing on odd values;
        // e.g. a counter of 4 flips at 3 and 1, which leaves the facing as it was.
        if (currentState == 2 && stateTimer > 0) {
            entityFlags[idx] &= ~0xf800;
            entityFlags[idx] |= (stateTimer - 1) << 11;
            if ((stateTimer & 1) > 0) {
                entityFlags[idx] ^= 0x40000;
            }
            return false;
        } else if (deltaY[idx] != 0) {
            advanceY(idx);
            if (currentState == 2) {
                // Slope: check end.
                int endY = ((entityFlags[idx] >> 24) & 0xff) * 8;
                // The climb ends in mode 3 once an entity that started below the stored row
                // reaches it or passes it going up.
                if (enemyStartY[idx] > endY) {
                    if (entityY[idx] <= endY) {
                        setEnemyMode(idx, 3);
                        return false;
                    }
                }
            } else {
                int tileCount;
                if ((tileCount = collectTileHits(enemySprites[spriteIndex[spriteVariant]], entityX[idx], entityY[idx],
                        0)) > 0) {
                    int snapY;
                    // Unlike the other snap tests, a result of 0 is accepted here.
                    if ((snapY = findTileBelow(enemySprites[spriteIndex[spriteVariant]], tileCount, enemyStartY[idx],
                            entityX[idx])) >= 0) {
                        entityY[idx] = snapY;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves the sweep region, which kills flagged sprites and live entities whose centre falls
     * inside it, then updates every active object: dying ones count down, and moving ones follow
     * their variant's rules.
     */
    private static void updateWorld() {
        try
        {
            if (timers[8] >= 0) {
                // Once the region has passed, timers[8] is lowered; while it is still not
                // negative, the region restarts at x 240, y -57 with the next speed. A start value
                // of 2 therefore gives passes at speeds 2, 1 and 0.
                if (sweepX >= viewX - 32 && sweepY <= viewY + 208) {
                    // e.g. index 0 moves about 29 pixels left and 14 or 15 down per tick, carrying
                    // the remainders.
                    sweepFracX += sweepSpeedsX[timers[8]];
                    int dx = sweepFracX / 1000;
                    sweepFracX %= 1000;
                    sweepX -= dx;
                    sweepFracY += sweepSpeedsY[timers[8]];
                    int sweepDy = sweepFracY / 1000;
                    sweepFracY %= 1000;
                    sweepY += sweepDy;
                    int centerX = 0, centerY = 0;
                    for (int j = 0; j < spriteFlags.length; j++) {
                        // Only sprites with bits 0 and 16 set are tested, using the centre 8
                        // pixels in from the corner.
                        if ((spriteFlags[j] & 0x01) > 0 && (spriteFlags[j] & 0x10000) > 0) {
                            centerX = spriteX[j] + 8;
                            centerY = spriteY[j] + 8;
                            if (centerX >= sweepX && centerX <= sweepX + 32 && centerY >= sweepY
                                    && centerY <= sweepY + 57) {
                                popShot(j, false, false, 66);
                            }
                        }
                    }
                    for (int enemySlot = 0; enemySlot < entityFlags.length; enemySlot++) {
                        // Entities already in mode 5 are skipped.
                        if ((entityFlags[enemySlot] & 0x01) > 0 && ((entityFlags[enemySlot] >> 8) & 0x7) != 5) {
                            centerX = entityX[enemySlot] + 8;
                            centerY = entityY[enemySlot] + 8;
                            if (centerX >= sweepX && centerX <= sweepX + 32 && centerY >= sweepY
                                    && centerY <= sweepY + 57) {
                                setEnemyMode(enemySlot, 5);
                                dropItems[enemySlot] = 66;
                            }
                        }
                    }
                } else {
                    if (--timers[8] >= 0) {
                        sweepX = 240;
                        sweepY = -57;
                        sweepFracX = 0;
                        sweepFracY = 0;
                    }
                }
            }
            // The loop stops as soon as activeCount is not positive.
            for (int k = 0; k < projectileFlags.length && 0 < activeCount; k++) {
                int spriteVariant = (projectileFlags[k] >> 4) & 0xf;
                if ((projectileFlags[k] & 0x01) > 0) {
                    if ((projectileFlags[k] & 0x02) > 0) {
                        // e.g. a countdown of 3 is stored as 2, then 1, and the object is released
                        // on the third tick.
                        int deathTimer = (projectileFlags[k] >> 24) & 0xff;
                        if (--deathTimer > 0) {
                            projectileFlags[k] &= 0x00ffffff;
                            projectileFlags[k] |= deathTimer << 24;
                        } else {
                            releaseProjectile(k);
                        }
                        continue;
                    }
                    if (projectileVelX[k] != 0) {
                        boolean stop = false;
                        int movedPx = 0;
                        projectileFracX[k] += Math.abs(projectileVelX[k]);
                        int movePx = projectileFracX[k] / 1000;
                        projectileFracX[k] %= 1000;
                        // moveSteps is movePx / 8 rounded up, e.g. 19 pixels make steps of 8, 8 and 3, so
                        // each tile test sees at most 8 pixels of movement.
                        int moveSteps = movePx / 8;
                        if (moveSteps * 8 < movePx)
                            moveSteps++;
                        projectilePrevX[k] = projectileX[k];
                        // Move in steps of at most 8 pixels.
                        for (int m = 0; m < moveSteps && !stop; m++) {
                            int stepPx = 8;
                            if (movedPx + 8 > movePx)
                                stepPx = movePx - movedPx;
                            movedPx += stepPx;
                            projectileX[k] += (projectileVelX[k] < 0) ? -stepPx : stepPx;
                            // Variants with no case here, such as 4, just move and then reach
                            // checkPlayerHit.
                            switch (spriteVariant) {
                                case 0: {
                                    // Variant 0 passes through every active entity that is not
                                    // excluded and not variant 9 when within 8 pixels on both
                                    // axes, putting each into mode 5 with code 67. It is released
                                    // on leaving the band.
                                    if (projectileX[k] > 8 && projectileX[k] + 16 < 232) {
                                        for (int l = 0; l < entityFlags.length; l++) {
                                            if ((entityFlags[l] & 0x01) != 0 && (entityFlags[l] & 0x08) == 0
                                                    && ((entityFlags[l] >> 4) & 0xf) != 9
                                                    && (Math.abs(entityX[l] - projectileX[k]) <= 8
                                                            && Math.abs(entityY[l] - projectileY[k]) <= 8)) {
                                                setEnemyMode(l, 5);
                                                dropItems[l] = 67;
                                            }
                                        }
                                    } else {
                                        stop = true;
                                        // continue resumes the step loop, which ends because stop
                                        // is set, so checkPlayerHit is skipped.
                                        releaseProjectile(k);
                                        continue;
                                    }
                                    break;
                                }
                                case 1: {
                                    // Variant 1 lowers its top-byte counter once per step,
                                    // stopping at zero.
                                    int animCountdown = (projectileFlags[k] >> 24) & 0xff;
                                    if (animCountdown > 0) {
                                        projectileFlags[k] &= 0x00ffffff;
                                        projectileFlags[k] |= (animCountdown - 1) << 24;
                                    }
                                    if (projectileX[k] > 8 && projectileX[k] + 16 < 232) {
                                        if (collectTileHits(bulletSprite, projectileX[k], projectileY[k], 0) > 0) {
                                            stop = true;
                                            releaseProjectile(k);
                                            continue;
                                        }
                                    } else {
                                        stop = true;
                                        releaseProjectile(k);
                                        continue;
                                    }
                                    break;
                                }
                                case 2: {
                                    // Bit 3 marks the return trip, and bits 8-11 name the entity
                                    // it returns to.
                                    if ((projectileFlags[k] & 0x8) > 0) {
                                        int boundEnemy = ((projectileFlags[k] >> 8) & 0xf);
                                        if ((entityFlags[boundEnemy] & 0x01) != 0
                                                && (entityFlags[boundEnemy] & 0x08) == 0
                                                && (entityFlags[boundEnemy] >> 8 & 0x7) != 5) {
                                            // While that entity is live, the object is released
                                            // within 16 pixels of it horizontally. Otherwise it is
                                            // released on a tile overlap or on leaving the band.
                                            if (Math.abs(entityX[boundEnemy] - projectileX[k]) < 16) {
                                                stop = true;
                                                releaseProjectile(k);
                                                continue;
                                            }
                                        } else if (!(projectileX[k] >= 8
                                                && projectileX[k] + 16 <= 232)
                                                || (collectTileHits(bulletSprite, projectileX[k],
                                                        projectileY[k], 0) > 0)) {
                                            stop = true;
                                            releaseProjectile(k);
                                            continue;
                                        }
                                    } else if (projectileX[k] >= 8 && projectileX[k] + 16 <= 232) {
                                        int tileX;
                                        if ((tileX = collectTileHits(bulletSprite, projectileX[k], projectileY[k],
                                                0)) > 0) {
                                            int snapX;
                                            if ((snapX = findTileBeside(bulletSprite, tileX,
                                                    projectilePrevX[k])) <= 0)
                                                snapX = projectileX[k];
                                            projectileX[k] = snapX;
                                            // Flipping the sign turns the object around for the
                                            // remaining steps and for later ticks.
                                            projectileVelX[k] *= -1;
                                            projectileFlags[k] |= 8;
                                        }
                                    } else {
                                        projectileX[k] = (projectileVelX[k] < 0) ? 8 : 216;
                                        projectileVelX[k] *= -1;
                                        projectileFlags[k] |= 8;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (projectileX[k] > 8 && projectileX[k] + 16 < 232) {
                                        // On levels other than 99, variant 3 hits entities like
                                        // variant 0 but stores code 66.
                                        if (level != 99) {
                                            for (int l = 0; l < entityFlags.length; l++) {
                                                if ((entityFlags[l] & 0x01) != 0 && (entityFlags[l] & 0x08) == 0
                                                        && ((entityFlags[l] >> 4) & 0xf) != 9
                                                        && (Math.abs(entityX[l] - projectileX[k]) <= 8
                                                                && Math.abs(entityY[l] - projectileY[k]) <= 8)) {
                                                    setEnemyMode(l, 5);
                                                    dropItems[l] = 66;
                                                }
                                            }
                                        } else {
                                            int centerX = projectileX[k] + 8;
                                            int centerY = projectileY[k] + 8;
                                            // A centre strictly inside the square uses up one
                                            // bossCountdown hit and starts the 6-tick bossFrames
                                            // countdown.
                                            if (centerX > bossLeft + 0
                                                    && centerX < bossLeft + 64 - 0
                                                    && centerY > bossTop + 0
                                                    && centerY < bossTop + 64 - 0) {
                                                if (--bossCountdown == 0) {
                                                    bossTrapped = true;
                                                    timers[10] = 60;
                                                }
                                                projectileFlags[k] |= 2;
                                                projectileFlags[k] &= 0x00ffffff;
                                                projectileFlags[k] |= bossFrames.length << 24;
                                                stop = true;
                                                continue;
                                            }
                                        }
                                    } else {
                                        // Leaving the band pins the object to 0 or 224 and starts
                                        // its countdown instead of releasing it.
                                        stop = true;
                                        if (projectileVelX[k] < 0)
                                            projectileX[k] = 0;
                                        else
                                            projectileX[k] = 224;
                                        projectileFlags[k] |= 2;
                                        projectileFlags[k] &= 0x00ffffff;
                                        projectileFlags[k] |= bossFrames.length << 24;
                                        continue;
                                    }
                                    break;
                                }
                                case 5: {
                                    // Variant 5 bursts at its first tile overlap, snapped beside
                                    // the tile, or at 0 or 224 when it leaves the band.
                                    if (projectileX[k] > 8 && projectileX[k] + 16 < 232) {
                                        int tileX;
                                        if ((tileX = collectTileHits(bulletSprite, projectileX[k], projectileY[k],
                                                0)) > 0) {
                                            int snapX;
                                            if ((snapX = findTileBeside(bulletSprite, tileX,
                                                    projectilePrevX[k])) <= 0)
                                                snapX = projectileX[k];
                                            projectileX[k] = snapX;
                                            projectileFlags[k] |= 2;
                                            projectileFlags[k] &= 0x00ffffff;
                                            projectileFlags[k] |= burstFrames.length << 24;
                                            stop = true;
                                        }
                                    } else {
                                        stop = true;
                                        projectileX[k] = (projectileVelX[k] < 0) ? 0 : 224;
                                        projectileFlags[k] |= 2;
                                        projectileFlags[k] &= 0x00ffffff;
                                        projectileFlags[k] |= burstFrames.length << 24;
                                        continue;
                                    }
                                    break;
                                }
                            }
                            // checkPlayerHit runs after each step while the object is still moving and
                            // not dying, and it can stop the remaining steps.
                            if (!stop && (projectileFlags[k] & 2) == 0) {
                                stop = checkPlayerHit(k, spriteVariant);
                            }
                        }
                    } else if (accel[k] > 0) {
                        // Only variant 4 falls; projectilePrevY keeps its y from before this tick.
                        if (spriteVariant == 4) {
                            projectilePrevY[k] = projectileY[k];
                            accelFrac[k] += accel[k];
                            int dy = accelFrac[k] / 1000;
                            accelFrac[k] %= 1000;
                            projectileY[k] += dy;
                            // Once the bottom edge passes 200, y is set to 192 and the 4-tick
                            // deathFrames countdown starts; otherwise checkPlayerHit runs and its result
                            // is ignored.
                            if (projectileY[k] + 16 > 200) {
                                projectileY[k] = 192;
                                projectileFlags[k] |= 2;
                                projectileFlags[k] &= 0x00ffffff;
                                projectileFlags[k] |= deathFrames.length << 24;
                            } else {
                                checkPlayerHit(k, spriteVariant);
                            }
                        }
                    }
                }
            }
        }
        catch ( Exception e)
        {
            // Errors during the update are ignored.
        }
    }

    /*
     * Runs a game board's pooled moving objects, its collectible items and the player's contact with
     * nearby board sprites, all held in static state. Enemies and items live in parallel arrays whose
     * slots are taken from and returned to free pools, with packed bit fields in projectileFlags and
     * ballFlags; activeCount and ballCount count the slots in use. Each tick updateItems moves items
     * through their modes, and touching one sends it to collectItem, which scores it or hands it to
     * applyBonus. checkShotContact decides whether the player pushes a nearby sprite, lands on it or falls
     * through to popShot. drawWaitScreen draws a centred message over a white screen.
     */

    /**
     * A value of -1 means no bonus. A value of 0 or more adds a fourth line to the round card and
     * picks item frame 74 + bonusLevel.
     */
    private static byte bonusLevel = -1;
    private static final byte[] dropFrames = new byte[] {8, 7, 6};
    /**
     * Rows are picked by bit 1 of a sprite's entityFlags (row 0 for objects with no sprite), columns
     * by object kind; a zero speed with a nonzero entry in enemyAccels (kind 4) starts the object
     * at rest and lets the acceleration move it.
     */
    private static final int[][] enemySpeeds = new int[][] {
        {15000, 10000, 12000, 12000, 0, 4000},
        {15000, 10000, 12000, 12000, 0, 6000}};
    private static final int[][] enemyAccels = new int[][] {
        {0, 0, 0, 0, 4000, 0},
        {0, 0, 0, 0, 6000, 0}};
    /**
     * Only the lengths of decayTable and shakeOffsets are used here, to seed timers[4] with 14 and
     * timers[5] with 13.
     */
    private static final byte[] decayTable = new byte[] {2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    /**
     * Point values for type 2 objects in column 4, reached through scoreIndex.
     */
    private static final int[] scoreValues = new int[] {100, 200, 300, 500, 1000, 2000, 3000, 0};
    /**
     * One entry per bonus kind 0 to 28, each an index into scoreValues; kind 9 maps to index 6 and
     * so scores 3000.
     */
    private static final byte[] scoreIndex = new byte[] {
        0, 0, 0, 1, 1, 1, 4, 4, 4, 6, 6, 6, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1, 6, 6, 4};
    /**
     * Indexed by param for aligned items (bit 25 of ballFlags) instead of itemScores.
     *
     * Point values for type 2 objects with bit 25 set, indexed by the value field.
     */
    private static final int[] bigScoreValues = new int[] {
        10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000, 80000, 90000};
    /**
     * Returns true when the object is linked to a sprite (bit 2), lies within 8 pixels of the
     * player on both axes and hitPlayer(-1) agrees, even when kind is none of the handled
     * values. Kinds 1 and 2 free the slot at once; kinds 3 to 5 set bit 1 and put the length of
     * their animation table into the top byte, so kind 4 stores 4 there.
     */
    private static boolean checkPlayerHit(int projectileSlot, int kind) {
        if ((projectileFlags[projectileSlot] & 4) > 0 &&
            Math.abs(playerX - projectileX[projectileSlot]) <= 8 &&
            Math.abs(playerY - projectileY[projectileSlot]) <= 8)
        {
            if (hitPlayer(-1))
            {
                switch (kind)
                {
                case 1:
                case 2:
                    releaseProjectile(projectileSlot);
                    break;
                case 3:
                    projectileFlags[projectileSlot] |= 2;
                    // Masking with 16777215 clears the top byte before the new frame count is ORed
                    // in; without it the old count would mix with the new one.
                    projectileFlags[projectileSlot] &= 16777215;
                    projectileFlags[projectileSlot] |= bossFrames.length << 24;
                    break;
                case 4:
                    projectileFlags[projectileSlot] |= 2;
                    projectileFlags[projectileSlot] &= 16777215;
                    projectileFlags[projectileSlot] |= deathFrames.length << 24;
                    break;
                case 5:
                    projectileFlags[projectileSlot] |= 2;
                    projectileFlags[projectileSlot] &= 16777215;
                    projectileFlags[projectileSlot] |= burstFrames.length << 24;
                    break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Counts active slots as it meets them and stops once it has seen ballCount of them, so
     * ballCount must always match the number of set active bits. Mode sits in bits 13 to 15 and
     * life in bits 2 to 9. Any exception ends the whole pass for this tick without updating the
     * remaining items.
     */
    private static void updateItems() {
        try {
            int count = 0;
            for (int idx = 0; idx < ballFlags.length && count < ballCount; idx++) {
                if ((ballFlags[idx] & 1) > 0) {
                    count++;
                    int life = ((ballFlags[idx] >> 2) & 255);
                    switch ((ballFlags[idx] >> 13) & 7) {
                    case 0:
                        if ((ballFlags[idx] & 2) > 0) {
                            if (life > 0) {
                                // 1020 covers bits 2 to 9, so life is cleared and rewritten one
                                // lower; an item with bit 1 set counts down and then moves to mode
                                // 1.
                                ballFlags[idx] &= (~1020);
                                ballFlags[idx] |= ((life - 1) << 2);
                            } else {
                                setBallMode(idx, 1);
                            }
                        }
                        int dx;
                        int dy;
                        int range;
                        // Aligned items are measured from a point 8 pixels right of and below
                        // their corner, and they get a taller pickup box (24 instead of 16).
                        if ((ballFlags[idx] & 33554432) > 0)
                        {
                            dx = ballX[idx] + 8 - playerX;
                            dy = ballY[idx] + 8 - playerY;
                            range = 24;
                        }
                        else
                        {
                            dx = ballX[idx] - playerX;
                            dy = ballY[idx] - playerY;
                            range = 16;
                        }
                        if (Math.abs(dx) < 16 && Math.abs(dy) < range)
                        {
                            collectItem(idx);
                        }
                        break;
                    case 1:
                        if (life > 0) {
                            ballFlags[idx] &= (~1020);
                            ballFlags[idx] |= ((life - 1) << 2);
                        } else {
                            releaseItem(idx);
                        }
                        break;
                    case 2:
                        if (life > 0) {
                            ballFlags[idx] &= (~1020);
                            ballFlags[idx] |= ((life - 1) << 2);
                            // Rising speed accumulates in thousandths: a normal item adds 400 a
                            // tick and rises one pixel every two or three ticks, while an airborne
                            // one adds 2400, rises 2 pixels and keeps 400 for the next tick.
                            int step = (ballFlags[idx] & 67108864) > 0 ? 6 : 1;
                            ballFracY[idx] += step * 400;
                            int risePx = ballFracY[idx] / 1000;
                            ballFracY[idx] %= 1000;
                            ballY[idx] -= risePx;
                        } else {
                            releaseItem(idx);
                        }
                        break;
                    case 3:
                        int offsetX;
                        int offsetY;
                        int reach;
                        if ((ballFlags[idx] & 33554432) > 0)
                        {
                            offsetX = ballX[idx] + 8 - playerX;
                            offsetY = ballY[idx] + 8 - playerY;
                            reach = 24;
                        }
                        else
                        {
                            offsetX = ballX[idx] - playerX;
                            offsetY = ballY[idx] - playerY;
                            reach = 16;
                        }
                        if (Math.abs(offsetX) < 16 && Math.abs(offsetY) < reach)
                        {
                            collectItem(idx);
                            break;
                        }
                        // ballPrevY keeps the Y before the 8-pixel fall so findTileBelow can look
                        // between the old and new positions for a landing spot.
                        ballPrevY[idx] = ballY[idx];
                        ballY[idx] += 8;
                        if ((ballFlags[idx] & 33554432) > 0) {
                            if (ballY[idx] > floorY) {
                                ballY[idx] = floorY;
                                setBallMode(idx, 0);
                            }
                        } else {
                            int tile;
                            int landY;
                            if ((tile = collectTileHits(itemSprite, ballX[idx], ballY[idx], 0)) > 0
                                && (landY = findTileBelow(itemSprite, tile, ballPrevY[idx], ballX[idx])) >= 0) {
                                ballY[idx] = landY;
                                setBallMode(idx, 0);
                            }
                        }
                        // Items that are not aligned wrap vertically: past 208 they reappear at
                        // -16 and above -16 they reappear at 208; aligned items are stopped at
                        // floorY instead.
                        if ((ballFlags[idx] & 33554432) == 0) {
                            if (ballY[idx] > 208) {
                                ballY[idx] = -16;
                            } else if (ballY[idx] < -16) {
                                ballY[idx] = 208;
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Takes a free slot from the pool kept in projectilePool and returns it, or returns the negative pool
     * result when the pool is empty. Start positions are also saved in projectilePrevX and projectilePrevY.
     * With a sprite index the object is linked to that cell and takes its direction and speed row
     * from entityFlags; without one it is placed 8 pixels out from the player's facing side, with
     * kind 3 going the opposite way to other kinds.
     */
    private static int spawnProjectile(int x, int y, int ownerEnemy, int kind) {
        int projectileSlot = 0;
        try {
            if ((projectileSlot = popPool(projectilePool)) >= 0) {
                projectileX[projectileSlot] = x;
                projectilePrevX[projectileSlot] = x;
                projectileY[projectileSlot] = y;
                projectilePrevY[projectileSlot] = y;
                projectileFlags[projectileSlot] = 0;
                int direction;
                int speedRow;
                if (ownerEnemy >= 0) {
                    projectileFlags[projectileSlot] |= 4;
                    projectileFlags[projectileSlot] &= (~3840);
                    projectileFlags[projectileSlot] |= (ownerEnemy << 8);
                    direction = (entityFlags[ownerEnemy] & 262144) > 0 ? -1 : 1;
                    speedRow = (entityFlags[ownerEnemy] & 2) > 0 ? 1 : 0;
                } else {
                    if (kind == 3) {
                        direction = facing == 1 ? 1 : -1;
                    } else {
                        direction = facing == 1 ? -1 : 1;
                    }
                    projectileX[projectileSlot] += direction * 8;
                    speedRow = 0;
                }
                // With direction -1, row 0 and kind 0 the speed is -15000; only kind 1 starts with
                // a frame count, the length of dropFrames, which is 3.
                projectileVelX[projectileSlot] = direction * enemySpeeds[speedRow][kind];
                accel[projectileSlot] = enemyAccels[speedRow][kind];
                projectileFracX[projectileSlot] = 0;
                accelFrac[projectileSlot] = 0;
                projectileFlags[projectileSlot] &= (~240);
                projectileFlags[projectileSlot] |= (kind << 4);
                int frames = kind == 1 ? dropFrames.length : 0;
                projectileFlags[projectileSlot] &= 16777215;
                projectileFlags[projectileSlot] |= (frames << 24);
                projectileFlags[projectileSlot] |= 1;
                projectileFlags[projectileSlot] &= (~8);
                activeCount++;
            }
        } catch (Exception ex) {
        }
        return projectileSlot;
    }

    /**
     * Clears the active bit and returns the slot, but leaves the linked bit and sprite index in
     * place, so the linked sprite's entityFlags can still be marked with bit 21 afterwards.
     */
    private static void releaseProjectile(int projectileSlot) {
        projectileFlags[projectileSlot] &= (~1);
        pushPool(projectilePool, projectileSlot);
        activeCount--;
        if ((projectileFlags[projectileSlot] & 4) > 0) {
            int ownerEnemy = ((projectileFlags[projectileSlot] >> 8) & 15);
            entityFlags[ownerEnemy] |= 2097152;
        }
    }

    /**
     * Both position pairs start at (x, y), so ballPrevX/ballPrevY hold the spawn point until a
     * falling item overwrites ballPrevY. Type goes in bits 10 to 12 and param in bits 16 to 23. The
     * mode is set through setBallMode before the active bit, and ballCount rises only when a
     * slot was obtained; the slot or the negative pool result is returned.
     */
    private static int spawnItem(int x, int y, int type, int param, int mode, boolean aligned, boolean airborne) {
        int slot = popPool(ballPool);
        try {
            if (slot >= 0) {
                ballPrevX[slot] = x;
                ballPrevY[slot] = y;
                ballX[slot] = x;
                ballY[slot] = y;
                ballFracY[slot] = 0;
                ballFlags[slot] = 0;
                ballFlags[slot] &= (~7168);
                ballFlags[slot] |= (type << 10);
                setBallMode(slot, mode);
                ballFlags[slot] &= (~16711680);
                ballFlags[slot] |= (param << 16);
                ballFlags[slot] |= 1;
                if (airborne) {
                    ballFlags[slot] |= 67108864;
                }
                if (aligned) {
                    ballFlags[slot] |= 33554432;
                }
                ballCount++;
            }
        } catch (Exception ex) {
        }
        return slot;
    }

    /**
     * Must be paired with every successful spawnItem, because updateItems stops counting at
     * ballCount.
     */
    private static void releaseItem(int idx) {
        ballFlags[idx] &= (~1);
        pushPool(ballPool, idx);
        ballCount--;
    }

    /**
     * Bonus items (type 4) go through applyBonus; others score from bigScoreValues when aligned or
     * from itemScores[param][type]. Types 0, 1 and 4 then advance progress counters, and while
     * level is under 99 the item switches to mode 2 and rises. Any exception ends collection
     * silently, leaving the item in its current mode.
     */
    private static void collectItem(int idx) {
        try
        {
            int type = (ballFlags[idx] >> 10) & 7;
            int param = (ballFlags[idx] >> 16) & 255;
            if (type == 4)
            {
                applyBonus(param);
            }
            else
            {
                if ((ballFlags[idx] & 33554432) > 0)
                {
                    addScore(bigScoreValues[param]);
                }
                else
                {
                    addScore(itemScores[param][type]);
                }
            }
            switch (type)
            {
            case 0:
                addProgress(1, 9);
                break;
            case 1:
                addProgress(1, 27);
                break;
            case 4:
                addProgress(1, 10);
                break;
            default:
                break;
            }
            if (level < 99)
            {
                setBallMode(idx, 2);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Each call resets roundsSkipped and bonusLevel before acting, then, except for kind 28, adds
     * the score given by scoreIndex[kind].
     */
    private static void applyBonus(int kind) {
        roundsSkipped = 0;
        bonusLevel = -1;
        switch (kind)
        {
        case 0:
        case 1:
        case 2:
        case 6:
        case 7:
        case 8:
            // Kinds 0 to 2 and 6 to 8 each set input bit kind, so kind 6 sets 64; kinds 22 and 23
            // set three of these bits at once.
            powerFlags |= 1 << kind;
            break;
        // Cases 5, 4 and 3 fall through on purpose. Kind 5 ends with roundsSkipped = 7, bonusLevel =
        // 2 and level raised by 6; kind 4 with 5, 1 and +4; kind 3 with 3, 0 and +2. The new level
        // is stored in bonusLevelPending before switchMode(2).
        case 5:
            roundsSkipped += 2;
            bonusLevel++;
        case 4:
            roundsSkipped += 2;
            bonusLevel++;
        case 3:
            roundsSkipped += 3;
            level += roundsSkipped - 1;
            bonusLevel++;
            bonusLevelPending = (byte)level;
            switchMode(2);
            break;
        case 9:
            timers[8] = 2;
            sweepX = 240;
            sweepY = -57;
            sweepFracX = 0;
            sweepFracY = 0;
            break;
        case 10:
            timers[3] = 25;
            break;
        case 11:
            timers[7] = 16;
            break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            // Kinds 12 to 21 map to bigItem 0 to 9.
            bigItem = kind - 12;
            break;
        case 22:
            powerFlags |= 64;
            powerFlags |= 128;
            powerFlags |= 256;
            break;
        case 23:
            powerFlags |= 4;
            powerFlags |= 2;
            powerFlags |= 1;
            break;
        case 24:
            enemiesFrozen = 1;
            break;
        case 25:
            timers[4] = decayTable.length - 1;
            break;
        case 26:
            timers[5] = shakeOffsets.length - 1;
            break;
        case 27:
            timers[6] = 96;
            killOnTouch = 1;
            enemiesFrozen = 1;
            break;
        // Scores 1000 (scoreIndex[28] is 4) only on the first pickup while active is false, and
        // returns early so the shared score line is skipped.
        case 28:
            if (!active)
            {
                addScore(scoreValues[scoreIndex[28]]);
            }
            active = true;
            return;
        }
        addScore(scoreValues[scoreIndex[kind]]);
    }

    /**
     * Acts only when the player is within 16 pixels of the sprite on both axes; within 2 it always
     * calls popShot. A stationary player (or avatarMode 0) pushes through shotPushesPlayer; otherwise
     * a sprite with bits 2 or 3 of spriteFlags set is tried first for a landing, and then for a
     * slide if the player is still moving horizontally.
     */
    private static void checkShotContact(int idx)
    {
        int deltaX = playerX - spriteX[idx];
        int deltaY = playerY - spriteY[idx];
        if (Math.abs(deltaX) <= 2 && Math.abs(deltaY) <= 2)
        {
            popShot(idx, true, false, -1);
        }
        else if (Math.abs(deltaX) <= 16 && Math.abs(deltaY) <= 16)
        {
            if (avatarMode == 0 || (prevPlayerX - playerX == 0 && prevPlayerY - playerY == 0))
            {
                shotPushesPlayer(idx, deltaX, deltaY);
            }
            else
            {
                boolean handled = false;
                if ((playerVelY != 0 || avatarMode == 2) && (spriteFlags[idx] >> 2 & 63 & 3) > 0)
                {
                    handled = handleLanding(idx, deltaY);
                }
                if (moveStep + bounceOffset != 0 && !handled && (spriteFlags[idx] >> 2 & 63 & 3) > 0)
                {
                    slideShot(idx, deltaX);
                }
            }
        }
    }
    /**
     * Deltas run from the sprite to the player. Contact from above or below along the direction
     * given by prevSpriteY, or with the player facing away, goes to popShot. Otherwise the
     * player's X is saved in prevPlayerX and the player moves by a step clamped to 4..8 pixels and to
     * the gap: spriteX 100, prevSpriteX 103, deltaX -10 gives a 4-pixel move to the left.
     */
    private static void shotPushesPlayer(int idx, int deltaX, int deltaY) {
        if (deltaY > -16 && deltaY < 0 &&
            Math.abs(deltaX) <= 8 &&
            prevSpriteY[idx] - spriteY[idx] > 0)
        {
            popShot(idx, true, false, -1);
            return;
        }
        if (deltaY < 16 && deltaY > 0 &&
            Math.abs(deltaX) <= 8 &&
            prevSpriteY[idx] - spriteY[idx] < 0)
        {
            popShot(idx, true, false, -1);
            return;
        }
        if (deltaX < 0 && facing == 1 || deltaX > 0 && facing == 0)
        {
            popShot(idx, true, false, -1);
            return;
        }
        prevPlayerX = playerX;
        int dx = Math.min(8, Math.max(Math.abs(spriteX[idx] - prevSpriteX[idx]), 4));
        dx = Math.min(Math.abs(deltaX), dx);
        playerX += dx * (deltaX < 0 ? -1 : 1);
        boolean free = true;
        int tile;
        // A tile hit cancels the free flag even when findTileBeside finds no spot; when it finds
        // one, the player snaps there and the sprite moves to (prevSpriteX, prevSpriteY - 1).
        if ((tile = Math.abs(collectTileHits(player, playerX, playerY, 0))) > 0)
        {
            int targetX;
            if ((targetX = findTileBeside(player, tile, prevPlayerX)) >= 0)
            {
                playerX = targetX;
                fireRequest = 1;
                moveTo(idx, prevSpriteX[idx], prevSpriteY[idx] - 1);
            }
            free = false;
        }
        if (avatarMode == 0)
        {
            // Rounds X to the nearest 8-pixel cell (45 gives cell 6, X 48) and reads the row just
            // below a 16-pixel-tall player; the grid is 30 bytes a row.
            int cell = playerX / 8;
            if (playerX % 8 >= 4)
            {
                cell++;
            }
            int row = (playerY + 16 + 1) / 8;
            if ((tileMap[row * 30 + cell] & 7) != 0 && (tileMap[row * 30 + cell + 1] & 7) != 0)
            {
                playerX = cell * 8;
                changeState((byte)3, facing);
            }
        }
        int kind = spriteFlags[idx] >> 8 & 15;
        if (free && kind == 0)
        {
            spriteFlags[idx] |= 262144;
        }
    }
    /**
     * Applies only when prevPlayerY is at least 16 above the sprite. Key bits 320 land with a 5-pixel
     * bounce toward the facing side, key bit 1 lands without bounce; either sets playerY so the
     * gap is exactly 16, e.g. deltaY -10 moves the player up 6. A playerVelY whose sign is opposite
     * to deltaY's goes to popShot.
     */
    private static boolean handleLanding(int idx, int deltaY) {
        int dy = prevPlayerY - spriteY[idx];
        if (dy <= -16) {
            boolean landed;
            if (landed = (Keys.state & 320) != 0) {
                playerY += (16 - Math.abs(deltaY)) * (deltaY < 0 ? -1 : 1);
                changeState((byte)4, facing);
                bounceOffset = facing == 0 ? 5 : -5;
                moveSpeed = 2;
            } else if (landed = (Keys.state & 1) != 0) {
                playerY += (16 - Math.abs(deltaY)) * (deltaY < 0 ? -1 : 1);
                changeState((byte)4, facing);
                bounceOffset = 0;
                moveSpeed = 2;
            }
            if (landed) {
                if ((spriteFlags[idx] >> 8 & 15) == 0) {
                    spriteFlags[idx] |= 524288;
                }
                return true;
            }
        }
        if (playerVelY < 0 && deltaY > 0 || playerVelY > 0 && deltaY < 0) {
            popShot(idx, true, false, -1);
            return true;
        }
        return false;
    }
    /**
     * wasBlocked records tile overlap before the move, so a sprite that already overlapped tiles
     * may keep overlapping. The sprite moves away from the player by at most 8 pixels, the
     * player's own step and the gap, and the push holds only if the gap stays over 8 and spriteX
     * stays within 8..216; every other outcome calls popShot.
     */
    private static void slideShot(int idx, int deltaX) {
        boolean wasBlocked = false;
        if (collectTileHits(bubbleSprite, spriteX[idx], spriteY[idx], 0) != 0) {
            wasBlocked = true;
        }
        if ((deltaX <= 0 || facing != 0) && (deltaX >= 0 || facing != 1)) {
            int dx = Math.min(8, Math.abs(prevPlayerX - playerX));
            dx = Math.min(Math.abs(deltaX), dx);
            dx *= deltaX > 0 ? -1 : 1;
            moveTo(idx, spriteX[idx] + dx, spriteY[idx]);
            if (Math.abs(playerX - spriteX[idx]) > 8 && (collectTileHits(bubbleSprite, spriteX[idx], spriteY[idx], 0) == 0 || wasBlocked) && spriteX[idx] >= 8 && spriteX[idx] <= 216) {
                return;
            }
        }
        popShot(idx, true, false, -1);
    }
    /**
     * Sprite metadata sits in tileMap from offset 810, three bytes per sprite (width, height,
     * offset), read unsigned as 0..255; sprite 2 uses bytes 816 to 818.
     */
    private static int getSpawnX(int spawnIndex) {
        return tileMap[810 + spawnIndex * 3] & 255;
    }

    private static int getSpawnY(int spawnIndex) {
        return tileMap[810 + spawnIndex * 3 + 1] & 255;
    }

    private static int getSpawnType(int spawnIndex) {
        return tileMap[810 + spawnIndex * 3 + 2] & 255;
    }
    /**
     * Resets the clip to the whole screen before filling it white, then centres the "w" string in
     * the board area, taking the text as 9 pixels tall: a board 240 wide with a 60-pixel string
     * starts at viewX + 90.
     */
    private static void drawWaitScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsHelper.fillScreen(g, 16777215);
        GraphicsHelper.drawText(g, Strings.get("w"), viewX
            + (boardWidth - GraphicsHelper.stringWidth(null, Strings.get("w"))) / 2, viewY + (boardHeight
            - 9) / 2, 0);
        cardWaitShown = true;
    }

    /*
     * Draws every frame of the screens that wrap a round: the level-start and level-end wipes, the
     * round-information card, game over, the intro particle burst with scrolling text, and the ending.
     * renderFrame picks a branch by currentMode. In each branch the frame with firstFrame == 1 does
     * setup and resets firstFrame. Later frames paint and count the shared timers[2] until they call
     * switchMode or exitToMenu. All state is static and is shared with the drawing helpers, so timers,
     * the sprites and textArea must be set before the first frame. Any exception inside a frame is
     * caught and dropped, which leaves that frame partly drawn.
     */
    /*
     * Every field and method here is static, so the whole class holds one shared board state.
     */

    /**
     * Redraw flag for the six key-slot icons in drawStatusIcons.
     */
    private static byte redrawLetters;
    /**
     * Redraw flag for the level-number area of the HUD.
     */
    private static byte redrawLevel;

    /**
     * In the ending, chooses the opening animation before the scroll starts; only 0 does anything.
     */
    private static int openingStep = 0;

    /**
     * In the intro and the ending, true while the text scroll state machine is running.
     */
    private static boolean scrollActive = false;
    /**
     * In the ending, becomes true at opening frame 7 and turns on the two title strips.
     */
    private static boolean showTitles = false;
    /**
     * In the ending, becomes true at opening frame 15 and turns on the two small pictures beside
     * the main one.
     */
    private static boolean showSidePictures = false;
    /**
     * In the ending, decides whether the text block is drawn; during the final phase it stays off
     * for the first frames.
     */
    private static boolean showText = false;
    /**
     * Current step of the scroll state machine in the intro and the ending.
     */
    private static int scrollStep = 0;
    /**
     * Lines scrolled so far in the ending, used to work out how far the last lines must still
     * travel.
     */
    private static int linesScrolled = 0;
    /**
     * Vertical pixel offset of the scrolling text, copied into textArea.offset before each draw.
     */
    private static int textOffset = 0;
    /**
     * Only their lengths matter here: they limit how many frames the marker flip runs in the two
     * wipes.
     *
     * Marker sequences for drawMarker modes 0 and 1; the two share frame 2.
     */
    private static final byte[] markerEndFrames = {0, 1, 2};
    private static final byte[] markerStartFrames = {2, 3, 4};
    private static final byte[] mirroredAnimFrames = {39, 38, 37, 36, 35, 34, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28
        , 27, 26, 29, 28, 27, 26, 25, 24};

    /**
     * particleSourceX and particleSourceY hold the sprite-sheet x and y offsets for six particle looks, ordered
     * from the centre outward.
     */
    private static int[] particleSourceX = null;
    private static int[] particleSourceY = null;

    /**
     * Ring of 60 intro particles. Each entry packs the direction (0–15) from bit 24 up, x in bits
     * 12–23 and y in bits 0–11.
     */
    private static int[] packedPositions = null;
    /**
     * fracX and fracY carry the leftover thousandths of a pixel per particle from frame to frame.
     */
    private static int[] fracX = null;
    private static int[] fracY = null;
    /**
     * sinTable and cosTable hold, in thousandths, the x and y parts of four directions 22.5 degrees
     * apart that cover one quarter turn.
     */
    private static int[] sinTable = null;
    private static int[] cosTable = null;
    /**
     * Next write slot in packedPositions; it wraps at 60.
     */
    private static int nextParticle = 0;
    /**
     * Direction (0–15) for the next burst. It advances by one for each burst.
     */
    private static int animPhase = 0;
    /**
     * Squared half-width of the board, used to grade each particle's look by its distance from the
     * centre.
     */
    private static int halfWidthSq = 0;

    private static long startTime = 0L;
    /**
     * bonusText, roundText, readyText and fireText are built once per round card and set to null
     * when the card is left.
     */
    private static String bonusText = null;
    private static String roundText = null;
    private static String readyText = null;
    private static String fireText = null;

    /**
     * Paints one frame for the current mode and advances that mode's counters, changing mode when
     * its sequence ends. force is used only by game over, where it repaints the whole card even on
     * a frame that is not the first.
     */
    private static void renderFrame(Graphics graphics, boolean force) {
        if (!backdropDrawn) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            GraphicsHelper.setColor(graphics, 0);
            GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            GraphicsHelper.drawText(graphics, Strings.get("w"), screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER | Graphics.LEFT);
            backdropDrawn = true;
            return;
        }
        try {
            // Centres the camera on the player, then clamps it so the view never passes the right
            // or bottom edge of the 240x208 board, and finally clamps it at 0. Example: boardWidth
            // 176 and playerX 220 give camX 140, but 240 - 140 = 100 is less than 176, so camX
            // becomes 64.
            int camX = Math.max(0, playerX - (boardWidth - 16) / 2);
            int camY = Math.max(0, playerY - (boardHeight - 16) / 2);
            final int boardPxW = 240;
            final int boardPxH = 208;
            if (boardPxW - camX < boardWidth) {
                camX = boardPxW - boardWidth;
            }
            if (boardPxH - camY < boardHeight) {
                camY = boardPxH - boardHeight;
            }
            if (camX < 0) {
                camX = 0;
            }
            if (camY < 0) {
                camY = 0;
            }

            redrawScore = 1;
            redrawLives = 1;
            redrawLetters = 1;
            redrawLevel = 1;

            switch (currentMode) {
                case 1: {             // level start: wipe revealing the board
                    // First frame of the start wipe: starts the level track and draws nothing. A
                    // failure in Sound is ignored, so the wipe still runs.
                    if (firstFrame == 1) {
                        restoreMusic = 0;
                        try {
                            Sound.reset();
                            Sound.play(levelMusic, 0);
                            currentBgm = levelMusic;
                        } catch (Exception e) {
                            // ignore
                        }
                        firstFrame = 0;
                        break;
                    }
                    // During the last three counts the marker flips through indices 0, 1 and 2.
                    // For example, timers[2] of 2 gives flipIndex 0 and timers[2] of 0 gives 2;
                    // earlier frames use markerMode 2.
                    timers[2]--;
                    int markerMode;
                    int flipIndex;
                    if (timers[2] < markerStartFrames.length) {
                        markerMode = 1;
                        flipIndex = markerStartFrames.length - timers[2] - 1;
                    } else {
                        markerMode = 2;
                        flipIndex = -1;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GraphicsHelper.setColor(graphics, 0);
                    GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    drawBackground(graphics, camX, camY);
                    drawSprites(graphics, camX, camY);
                    // revealed-from-top wipe
                    int revealY = (timers[2] - 1) * 8;
                    if (revealY > 0) {
                        GraphicsHelper.setColor(graphics, 0);
                        GraphicsHelper.fillRect(graphics, viewX, viewY, boardWidth, revealY);
                    }
                    if (revealY >= 0) {
                        // Thirty 8-pixel cells span the 240-pixel board width. Each clip shows the
                        // same 8x8 piece, at (126, 16) of uiImage.
                        for (int tx = 0; tx < 30; ++tx) {
                            graphics.setClip(viewX + tx * 8, viewY + revealY, 8, 8);
                            GraphicsHelper.drawImage(graphics, uiImage, viewX + tx * 8 - 126, viewY + revealY - 16, 0);
                        }
                    }
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    drawMarker(graphics, camX, camY, markerMode, flipIndex);
                    drawHud(graphics);
                    drawStatusIcons(graphics);
                    drawCursor(graphics, false);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    // When the count reaches zero the wipe is done: memory is freed and mode 0
                    // takes over.
                    if (timers[2] == 0) {
                        sleepAndGC();
                        switchMode(0);
                    }
                    break;
                }
                case 2: {             // level end: wipe covering the board, then next round
                    if (firstFrame == 1) {
                        // First frame of the end wipe: updates spareLives when lettersComplete is 1,
                        // frees memory and draws nothing.
                        if (lettersComplete == 1) {
                            spareLives = Math.min(spareLives + 1, 6);
                            letterMask = 0;
                            lettersComplete = 0;
                        }
                        sleepAndGC();
                        firstFrame = 0;
                        break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GraphicsHelper.setColor(graphics, 0);
                    GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    int markerMode;
                    int flipIndex;
                    // Reads the counter before the decrement: flipIndex runs 0, 1, 2 while
                    // timers[2] is 27, 26, 25, and markerMode is 2 otherwise.
                    if (27 - timers[2] > markerEndFrames.length - 1) {
                        markerMode = 2;
                        flipIndex = -1;
                    } else {
                        markerMode = 0;
                        flipIndex = 27 - timers[2];
                    }
                    // The decrement comes first so the black area uses the new count. Example: 20
                    // becomes 19, so everything from viewY + 152 down is black and the strip is
                    // drawn at viewY + 144 from (118, 16) of uiImage.
                    timers[2]--;
                    drawBackground(graphics, camX, camY);
                    // black out from the revealed bottom row down
                    int blackTop = viewY + timers[2] * 8;
                    GraphicsHelper.setColor(graphics, 0);
                    GraphicsHelper.fillRect(graphics, viewX, blackTop, boardWidth, boardHeight + viewY - blackTop);
                    blackTop -= 8;
                    for (int tx = 0; tx < 30; ++tx) {
                        graphics.setClip(viewX + tx * 8, blackTop, 8, 8);
                        GraphicsHelper.drawImage(graphics, uiImage, viewX + tx * 8 - 118, blackTop - 16, 0);
                    }
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    drawHud(graphics);
                    drawStatusIcons(graphics);
                    drawCursor(graphics, false);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    drawMarker(graphics, camX, camY, markerMode, flipIndex);
                    // Once the count drops below zero the board is blanked. Level 99 goes to the
                    // ending without incrementing; any other level moves to the next round's card.
                    if (timers[2] < 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        GraphicsHelper.setColor(graphics, 0);
                        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        drawHud(graphics);
                        drawStatusIcons(graphics);
                        drawCursor(graphics, false);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        if (level == 99) {
                            switchMode(6);
                            break;
                        }
                        level++;
                        rebuildLevel = 1;
                        switchMode(3);
                    }
                    break;
                }
                case 3: {             // round-info screen
                    if (rebuildCardText) {
                        // The bonus line is built only when a bonus is pending; the other three
                        // lines are always rebuilt.
                        if (bonusLevel >= 0) {
                            bonusText = " +" + roundsSkipped + " " + Strings.get("rds") + " ";
                        }
                        roundText = Strings.get("rd") + " " + (level + 1);
                        readyText = Strings.get("gre");
                        fireText = Strings.get("fir");
                        rebuildCardText = false;
                    }
                    if (firstFrame == 1) {
                        // The first card frame after a game over only resets the level and drops
                        // any pending press.
                        if (cardWaitShown) {
                            resetLevel();
                            actionPressed = false;
                            firstFrame = 0;
                            break;
                        }
                        // For this one frame input is blocked and cardFirstFrame is true, and only the
                        // HUD over black is drawn.
                        inputBlocked = true;
                        cardFirstFrame = true;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        GraphicsHelper.setColor(graphics, 0);
                        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        drawHud(graphics);
                        drawStatusIcons(graphics);
                        drawCursor(graphics, false);
                        drawWaitScreen(graphics);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        break;
                    }
                    cardFirstFrame = false;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GraphicsHelper.setColor(graphics, 0);
                    GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    // A press counts only when the previous frame did not block input. It clears
                    // the texts and the bonus, then starts the level-start wipe.
                    if (!inputBlocked && actionPressed) {
                        bonusText = null;
                        roundText = null;
                        readyText = null;
                        fireText = null;
                        sleepAndGC();
                        bonusLevel = -1;
                        roundsSkipped = 0;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        GraphicsHelper.setColor(graphics, 0);
                        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        drawHud(graphics);
                        drawStatusIcons(graphics);
                        drawCursor(graphics, false);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        switchMode(1);
                        break;
                    }
                    int textLines;
                    // Counts the text lines and centres a block of height (2n - 1) * 9. Example:
                    // boardHeight 208 with 3 lines starts at viewY + 81, and lines follow 18
                    // pixels apart.
                    if (bonusLevel >= 0) {
                        textLines = 4;
                    } else {
                        textLines = 3;
                    }
                    int textY = viewY + (boardHeight - (2 * textLines - 1) * 9) / 2;
                    if (bonusLevel >= 0) {
                        int bonusTextW = GraphicsHelper.stringWidth(null, bonusText);
                        // The bonus icon is drawn twice: 16 pixels left of the text and just past
                        // its right end, 8 pixels above the text line.
                        itemSprite.setFrame(74 + bonusLevel);
                        itemSprite.setPosition(viewX + (boardWidth - bonusTextW) / 2 - 16, textY - 8);
                        itemSprite.paint(graphics);
                        itemSprite.setPosition(viewX + (boardWidth - bonusTextW) / 2 + bonusTextW, textY - 8);
                        itemSprite.paint(graphics);
                        GraphicsHelper.drawText(graphics, bonusText, 0, textY, Graphics.HCENTER);
                        textY += 18;
                    }
                    GraphicsHelper.drawText(graphics, roundText, 0, textY, Graphics.HCENTER);
                    textY += 18;
                    GraphicsHelper.drawText(graphics, readyText, 0, textY, Graphics.HCENTER);
                    textY += 18;
                    GraphicsHelper.drawText(graphics, fireText, 0, textY, Graphics.HCENTER);
                    drawHud(graphics);
                    drawStatusIcons(graphics);
                    drawCursor(graphics, false);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    // Cleared so a press on the next frame is honoured.
                    inputBlocked = false;
                    break;
                }
                case 4: {             // game-over screen
                    // The first frame, or a forced frame, draws the card without touching the
                    // counter.
                    if (firstFrame == 1 || force) {
                        firstFrame = 0;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        GraphicsHelper.setColor(graphics, 0);
                        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        GraphicsHelper.setColor(graphics, 0xffffff);
                        int goTextY = viewY + (boardHeight - 9) / 2;
                        GraphicsHelper.drawText(graphics, Strings.get("gov"), 0, goTextY, Graphics.HCENTER);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        drawHud(graphics);
                        drawStatusIcons(graphics);
                        drawCursor(graphics, false);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        break;
                    }
                    // The pre-decrement means the card stays until the counter reaches zero,
                    // unless a press ends it sooner; both cases return to the menu.
                    if (--timers[2] == 0 || actionPressed) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        GraphicsHelper.setColor(graphics, 0);
                        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        drawHud(graphics);
                        drawStatusIcons(graphics);
                        drawCursor(graphics, false);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        exitToMenu();
                    }
                    break;
                }
                case 5: {             // intro: particle burst and scrolling text
                    long nowMs;
                    if (firstFrame == 1) {
                        // Intro setup: records the start time, starts the intro track and builds
                        // the particle tables.
                        startTime = System.currentTimeMillis();
                        firstFrame = 0;
                        Sound.reset();
                        Sound.play(introMusic, 1);
                        currentBgm = introMusic;
                        particleSourceX = new int[]{64, 80, 96, 112, 128, 144};
                        particleSourceY = new int[]{48, 48, 48, 48, 48, 48};
                        sinTable = new int[]{0, 383, 707, 924};
                        cosTable = new int[]{1000, 924, 707, 383};
                        packedPositions = new int[60];
                        fracX = new int[60];
                        fracY = new int[60];
                        for (int i = 0; i < packedPositions.length; ++i) {
                            packedPositions[i] = (viewX + boardWidth / 2 - 8) << 12 | (viewY + 2 + boardHeight / 2 / 9 * 9);
                        }
                        playerX = boardWidth / 4 - 8;
                        playerY = (boardHeight + boardHeight / 2 / 9 * 9) / 2 - 8;
                        // The text area is the upper half, rounded down to whole 9-pixel lines.
                        // When index stays below size after layout, the area gains 18 pixels and
                        // the scroll machine is armed; otherwise the text stays still.
                        textArea.clear();
                        textArea.append(Strings.get("int"));
                        textArea.setArea(
                                viewX + 2,
                                viewY + 2,
                                viewX + 2 + (screenWidth - 2 * (viewX + 2)),
                                viewY + 2 + boardHeight / 2 / 9 * 9,
                                0);
                        if (textArea.index < textArea.size) {
                            textArea.setArea(
                                    viewX + 2,
                                    viewY + 2,
                                    viewX + 2 + (screenWidth - 2 * (viewX + 2)),
                                    viewY + 2 + boardHeight / 2 / 9 * 9 + 18,
                                    0);
                            scrollActive = true;
                            scrollStep = 0;
                            textOffset = 0;
                        } else {
                            scrollActive = false;
                        }
                    }
                    nowMs = System.currentTimeMillis();
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GraphicsHelper.setColor(graphics, 0);
                    GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    // On odd counts, four particles spawn at the centre pointing animPhase, +4, +8
                    // and +12, a quarter turn apart, and overwrite the oldest slots. At 4
                    // particles every 2 frames, the 60 slots give each particle about 30 frames.
                    if ((timers[2] & 1) > 0) {
                        for (int k = 0; k < 4; ++k) {
                            // packed as direction << 24 | x << 12 | y
                            packedPositions[nextParticle] = (animPhase + k * 4) << 24 | (viewX + boardWidth / 2 - 8) << 12 | (viewY + 2 + boardHeight / 2 / 9 * 9);
                            nextParticle = (nextParticle + 1) % 60;
                        }
                        animPhase = (animPhase + 1) % 16;
                    }
                    halfWidthSq = boardWidth / 2 * (boardWidth / 2);
                    int ex = 0;
                    int ey = 0;
                    int heading = 0;
                    for (int i = 0; i < packedPositions.length; ++i) {
                        heading = packedPositions[i] >> 24 & 0xff;
                        ex = packedPositions[i] >> 12 & 0xfff;
                        ey = packedPositions[i] & 0xfff;
                        // Speed is 5 pixels per frame, in thousandths. heading % 4 picks the angle
                        // inside a quarter turn, and heading / 4 turns (x, y) into (-y, x) that many
                        // times. Example: heading 5 gives (1915, -4620), which after one turn becomes
                        // (4620, 1915).
                        int velX = 5 * sinTable[heading % 4];
                        int velY = -5 * cosTable[heading % 4];
                        int quarterTurns = heading / 4;
                        // rotate the velocity by a quarter turn per quadrant
                        for (int m = 0; m < quarterTurns; ++m) {
                            int oldVelX = velX;
                            velX = -velY;
                            velY = oldVelX;
                        }
                        // Whole pixels move now and the remainder carries over. Example: 800 +
                        // 1915 = 2715 moves 2 pixels and keeps 715.
                        fracX[i] += Math.abs(velX);
                        int mx = fracX[i] / 1000;
                        fracX[i] %= 1000;
                        ex += velX < 0 ? -mx : mx;
                        fracY[i] += Math.abs(velY);
                        mx = fracY[i] / 1000;
                        fracY[i] %= 1000;
                        ey += velY < 0 ? -mx : mx;
                        // Replaces only the x and y fields, so the direction bits survive.
                        packedPositions[i] &= ~0xfff000;
                        packedPositions[i] |= ex << 12;
                        packedPositions[i] &= ~0xfff;
                        packedPositions[i] |= ey;
                        // it = 6000 * d² / halfWidthSq, and that value divided by 1000 and clamped
                        // to 0–5 picks the look. Example: with boardWidth 176, a particle 44
                        // pixels out gives 1500, so index 1, which is source (80, 48).
                        int ix = Math.abs(ex - (viewX + boardWidth / 2 - 8));
                        int iy = Math.abs(ey - (viewY + 2 + boardHeight / 2 / 9 * 9));
                        int it = particleSourceX.length * 1000 * (ix * ix + iy * iy) / halfWidthSq;
                        int si = Math.max(0, Math.min(particleSourceX.length - 1, it / 1000));
                        int sx = particleSourceX[si];
                        int sy = particleSourceY[si];
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        graphics.clipRect(ex, ey, 16, 16);
                        GraphicsHelper.drawImage(graphics, spriteSheet, ex - sx, ey - sy, 0);
                    }
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    if (scrollActive) {
                        // Step 0 waits for count 36. Step 2 scrolls one line and raises the offset
                        // by 8, then step 1 lowers it by one per frame until it reaches -9. Step 3
                        // runs once the text is finished: it scrolls the last lines out, then sets
                        // the counter to 60 and stops.
                        switch (scrollStep) {
                            case 0:
                                if (timers[2] == 36) {
                                    scrollStep = 2;
                                }
                                break;
                            case 1:
                                if (--textOffset <= -9) {
                                    scrollStep = 2;
                                }
                                break;
                            case 2:
                                if (textArea.isFinished()) {
                                    scrollStep = 3;
                                    break;
                                }
                                textArea.scroll(1);
                                textOffset += 8;
                                scrollStep = 1;
                                break;
                            case 3:
                                if (--textOffset <= -(textArea.size - textArea.index + 2) * 9) {
                                    timers[2] = 60;
                                    scrollActive = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Clips the text to the upper half, in whole 9-pixel lines.
                    graphics.setClip(
                            viewX + 2,
                            viewY + 2,
                            screenWidth - 2 * (viewX + 2),
                            boardHeight / 2 / 9 * 9);
                    textArea.offset = textOffset;
                    textArea.draw(graphics, true, false);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    // Draws the marker with camera 0, 0; its index alternates with the counter's
                    // parity.
                    drawMarker(graphics, 0, 0, 2, timers[2] & 1);
                    drawHud(graphics);
                    drawStatusIcons(graphics);
                    drawCursor(graphics, false);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    timers[2]++;
                    // The intro leaves on a press, or once scrolling has stopped, 12 seconds have
                    // passed and the count is over 72. Its arrays are dropped so the memory can be
                    // freed, and the round card follows.
                    if ((!scrollActive && nowMs - startTime > 12000L && timers[2] > 72) || actionPressed) {
                        particleSourceX = null;
                        particleSourceY = null;
                        packedPositions = null;
                        sinTable = null;
                        cosTable = null;
                        fracX = null;
                        fracY = null;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        GraphicsHelper.setColor(graphics, 0);
                        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        drawHud(graphics);
                        drawStatusIcons(graphics);
                        drawCursor(graphics, false);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        sleepAndGC();
                        textArea.clear();
                        switchMode(3);
                        break;
                    }
                    break;
                }
                case 6: {             // ending: closing picture and scrolling text
                    // Frame of bossSprite; it stays 4 except during the opening, where it cycles.
                    int pictureFrame = 4;
                    // Height of the text window: the board less 68 pixels above it and 18 below.
                    int textHeight = boardHeight - 68 - 18;
                    if (firstFrame == 1) {
                        firstFrame = 0;
                        textArea.clear();
                        textArea.append(Strings.get("end"));
                        // The layout area is one line taller than the visible clip. textOffset
                        // starts at the window height, so the text enters from the bottom.
                        textArea.setArea(
                                viewX + 4,
                                viewY + 68,
                                viewX + boardWidth - 4,
                                viewY + 68 + textHeight + 18,
                                0);
                        textOffset = textHeight;
                        scrollStep = 0;
                        linesScrolled = 0;
                        scrollActive = false;
                        showText = true;
                        showTitles = false;
                        showSidePictures = false;
                        if (endingImage == null) {
                            endingImage = GraphicsHelper.loadImage("/extro.png");
                        }
                        bossSprite.setFrames(endingImage, 0, 32, 32, 16, 5);
                        timers[2] = 0;
                        openingStep = 0;
                    }
                    // A press leaves at once and drops the ending image.
                    if (actionPressed) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        GraphicsHelper.setColor(graphics, 0);
                        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        textArea.clear();
                        endingImage = null;
                        sleepAndGC();
                        exitToMenu();
                        break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GraphicsHelper.setColor(graphics, 0);
                    GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    drawHud(graphics);
                    drawStatusIcons(graphics);
                    if (scrollActive) {
                        switch (scrollStep) {
                            // Steps 0 and 1 scroll line by line and count the lines in linesScrolled.
                            // Step 2 scrolls the last lines out, then loads the closing text at
                            // offset 0. Step 3 hides it until count 12 and sets actionPressed at
                            // 60, so the next frame exits.
                            case 0:
                                if (--textOffset <= -9) {
                                    scrollStep = 1;
                                }
                                break;
                            case 1:
                                if (textArea.isFinished()) {
                                    scrollStep = 2;
                                    break;
                                }
                                textArea.scroll(1);
                                linesScrolled++;
                                textOffset += 8;
                                scrollStep = 0;
                                break;
                            case 2:
                                if (--textOffset <= -(textArea.size - linesScrolled) * 9) {
                                    textArea.clear();
                                    textArea.append(Strings.get("thx"));
                                    textArea.setArea(
                                            viewX + 4,
                                            viewY + 68,
                                            viewX + boardWidth - 4,
                                            viewY + 68 + textHeight,
                                            0);
                                    textOffset = 0;
                                    timers[2] = 0;
                                    showText = false;
                                    scrollStep = 3;
                                }
                                break;
                            case 3:
                                if (++timers[2] >= 60) {
                                    actionPressed = true;
                                    break;
                                }
                                if (timers[2] < 12) {
                                    showText = false;
                                    break;
                                }
                                showText = true;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Opening of the ending: titles appear at count 7, and scrolling and side
                        // pictures start at 15. Until then the frame is timers[2] / 3 % 5; for
                        // example, 7 gives frame 2 and 14 gives 4.
                        switch (openingStep) {
                            case 0:
                                timers[2]++;
                                if (timers[2] == 7) {
                                    showTitles = true;
                                }
                                if (timers[2] >= 15) {
                                    scrollActive = true;
                                    showSidePictures = true;
                                    break;
                                }
                                pictureFrame = timers[2] / 3 % 5;
                                break;
                            default:
                                break;
                        }
                    }
                    if (showText) {
                        graphics.setClip(viewX + 4, viewY + 68, boardWidth - 8, textHeight);
                        textArea.offset = textOffset;
                        textArea.draw(graphics, true, false);
                    }
                    drawCursor(graphics, false);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    bossSprite.setFrame(pictureFrame);
                    // Centres the 32-pixel picture across the board, 48 pixels below the top.
                    bossSprite.setPosition(viewX + (boardWidth - 32) / 2, viewY + 48);
                    bossSprite.paint(graphics);
                    if (showTitles) {
                        // Two title strips come from the image's top-left: 69x16 at (0, 0) and
                        // 59x16 at (0, 16). Each is centred on its own row.
                        graphics.setClip(viewX + (boardWidth - 69) / 2, viewY + 4, 69, 16);
                        GraphicsHelper.drawImage(graphics, endingImage, viewX + (boardWidth - 69) / 2 - 0, viewY + 4 - 0, 0);
                        graphics.setClip(viewX + (boardWidth - 59) / 2, viewY + 24, 59, 16);
                        GraphicsHelper.drawImage(graphics, endingImage, viewX + (boardWidth - 59) / 2 - 0, viewY + 24 - 16, 0);
                    }
                    if (showSidePictures) {
                        // Both side pictures are the 16x16 piece at (59, 16) of the image. They
                        // sit 32 pixels left of the main picture and 16 pixels past its right
                        // edge.
                        graphics.setClip(viewX + (boardWidth - 32) / 2 - 32, viewY + 48, 16, 16);
                        GraphicsHelper.drawImage(graphics, endingImage, viewX + (boardWidth - 32) / 2 - 32 - 59, viewY + 48 - 16, 0);
                        graphics.setClip(viewX + (boardWidth + 32) / 2 + 16, viewY + 48, 16, 16);
                        GraphicsHelper.drawImage(graphics, endingImage, viewX + (boardWidth + 32) / 2 + 16 - 59, viewY + 48 - 16, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /*
     * Draws one frame of a scrolling, tile-based play screen from static state that every method
     * shares. paintFrame is the entry point. Outside mode 0 it hands off to renderFrame. Otherwise it
     * clears the screen when asked, draws the HUD, and centres a 240 by 208 world view on the player.
     * It then layers background, status icons, tile grid, items, player, enemies, objects and effects
     * in painter's order. Most helpers end by resetting the clip to the board viewport at viewX,
     * viewY, and drawSparkles animates a separate set of 20 screen-space particles.
     */


    /**
     * Created on first use by renderMap and reused afterwards; backgroundGraphics draws into it.
     */
    public static Image backgroundImage = null;

    private static final byte[] headFrames = new byte[]{34, 35};

    private static final byte[] hatFrames = new byte[]{0, 1, 2, 3};

    /**
     * One-frame replacement sequences for kind 1 items, used when flag bit 19 or bit 18 is set.
     */
    private static final byte[] flashFrames = new byte[]{13, 16, 19};

    private static final byte[] flashFramesAlt = new byte[]{14, 17, 20};

    /**
     * Frames per animation for each piece type of kind 1 items; also the stride between their
     * plain and flashing frame blocks.
     */
    private static final byte[] pieceFrameCounts = new byte[]{1, 8, 8, 8, 1, 1, 1, 1, 1, 1};

    private static final byte[] markerSideFrames = new byte[]{1, 2};

    /**
     * Horizontal drift steps of the particles.
     */
    private static final int[] driftDx = new int[]{0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2, -1, -1};

    /**
     * Vertical drift steps of the particles.
     */
    private static final int[] driftDy = new int[]{-1, -2, -3, -2, -1};

    /**
     * Source X offsets in the particle image.
     */
    private static final int[] sparkleSourceX = new int[]{64, 80, 96, 112, 128, 144};

    /**
     * Source Y offsets in the particle image.
     */
    private static final int[] sparkleSourceY = new int[]{48, 48, 48, 48, 48, 48};

    /**
     * Vertical shake offsets for the background.
     */
    private static final byte[] shakeOffsets = new byte[]{
            0, -2, 2, -4, 4, -6, 6, -6, 6, -4, 4, -2, 2, 0
    };

    /**
     * X origin of the digit strip in the HUD image, per number style.
     */
    private static byte[] digitStripX = new byte[]{0, 0, 59};

    /**
     * Y origin of the digit strip in the HUD image, per number style.
     */
    private static byte[] digitStripY = new byte[]{24, 8, 24};

    /**
     * X offset of each digit glyph within its style's strip, indexed by style and then digit.
     */
    private static byte[][] digitGlyphX = new byte[][]
            {
                    {
                            0, 5, 10, 16, 22, 28, 34, 40, 47, 53
                    },
                    {
                            0, 10, 20, 32, 44, 56, 68, 80, 94, 106
                    },
                    {
                            0, 8, 16, 24, 32, 40, 48, 56, 64, 72
                    }
            };

    /**
     * Width of each glyph; drawNumber advances by it, so styles 0 and 1 are proportional and style
     * 2 is a fixed 8 pixels.
     *
     * One row of per-digit widths for each of three digit sets; layoutHud reads row 2, which is 8
     * wide for every digit.
     *
     * One row per font id with a width per digit 0-9; only row 1's first entry (10) is used, as a
     * fixed digit width for centring score items.
     */
    private static byte[][] digitWidths = new byte[][]
            {
                    {
                            5, 5, 6, 6, 6, 6, 6, 7, 6, 6
                    },
                    {
                            10, 10, 12, 12, 12, 12, 12, 14, 12, 12
                    },
                    {
                            8, 8, 8, 8, 8, 8, 8, 8, 8, 8
                    }
            };

    private static byte[][] digitHeights = new byte[][]
            {
                    {
                            8, 8, 8, 8, 8, 8, 8, 8, 8, 8
                    },
                    {
                            16, 16, 16, 16, 16, 16, 16, 16, 16, 16
                    },
                    {
                            8, 8, 8, 8, 8, 8, 8, 8, 8, 8
                    }
            };

    /**
     * Subtracting 4 maps each slot to its letterMask bit, so slot n tests bit n.
     */
    private static int[] letterSubtypes = new int[]{
            4, 5, 6, 7, 8, 9
    };

    /**
     * Loaded from the string table on the first HUD draw and kept after that.
     */
    private static String roundLabel = null;


    private static byte[] savedSequence;

    private static byte[] altFrames = null;

    /**
     * Moves and draws the 20 drifting particles.
     *
     * @param graphics Graphics
     */
    public static void drawSparkles(Graphics graphics) {
        // One random int per particle: bit 0 picks the horizontal step direction, bit 1 the
        // vertical one, and all six low bits set give a one-in-64 chance to pop early.
        int roll = random.nextInt();
        int xPhase;
        int nextXPhase;
        int yPhase;
        int nextYPhase;
        // Set once before the loop because every popping particle uses this same sequence.
        bubbleSprite.setSequence(GameBoard.spinFrames);

        for (int index = 0; index < 20; index++) {
            // Bit 0 set means the particle is playing its pop animation in place; otherwise it
            // drifts.
            if ((sparkleState[index] & 1) > 0) {
                // A drifting particle drawn earlier in the loop narrowed the clip to 16 by 16, so
                // the clip is widened again before painting.
                graphics.setClip(0, 0, screenWidth, screenHeight);

                int frame = (sparkleState[index] >> 1) & 0x7F;
                bubbleSprite.setFrame(frame);
                bubbleSprite.setPosition(sparkleX[index], sparkleY[index]);
                bubbleSprite.paint(graphics);
                frame++;

                // Stores the advanced frame in bits 1-7 and keeps the other fields.
                if (frame < spinFrames.length) {
                    sparkleState[index] &= ~(0x7F << 1);
                    sparkleState[index] |= frame << 1;

                } else {


                    // After the sixth frame the particle respawns on the bottom edge with x from 8
                    // to screenWidth - 9, e.g. 8 to 231 on a 240-pixel screen. Zeroing the state
                    // also resets both drift indices, and screenWidth must exceed 16 or the modulo
                    // divides by zero.
                    sparkleX[index] = 8 + Math.abs(random.nextInt() % (screenWidth - 16));

                    sparkleY[index] = screenHeight;
                    sparkleState[index] = 0;

                }

            } else {


                // The particle moves by driftDx at its current index, then the index steps one
                // place back or forward with wraparound: 15 stepping forward becomes 0, and 0
                // stepping back becomes 15.
                xPhase = (sparkleState[index] >> 20) & 0xFFF;
                sparkleX[index] = sparkleX[index] + driftDx[xPhase];

                if ((nextXPhase = xPhase + ((roll & 1) > 0 ? -1 : 1)) < 0) {
                    nextXPhase = driftDx.length - 1;

                } else if (nextXPhase > driftDx.length - 1) {
                    nextXPhase = 0;
                }

                // Keeping only the low 20 bits clears the old horizontal index before the new one
                // goes into bits 20-31.
                sparkleState[index] &= 0xFFFFF;
                sparkleState[index] |= nextXPhase << 20;


                yPhase = (sparkleState[index] >> 8) & 0xFFF;
                // Every driftDy entry is negative, so a drifting particle rises 1 to 3 pixels per
                // call and never falls.
                sparkleY[index] = sparkleY[index] + driftDy[yPhase];

                if ((nextYPhase = yPhase + ((roll >> 1 & 1) > 0 ? -1 : 1)) < 0) {
                    nextYPhase = driftDy.length - 1;

                } else if (nextYPhase > driftDy.length - 1) {
                    nextYPhase = 0;
                }

                sparkleState[index] &= ~(0xFFF << 8);
                sparkleState[index] |= nextYPhase << 8;


                // The particle pops once it is more than 16 pixels above the top, or at random
                // once it is above mid-screen; clearing the low eight bits resets the frame to 0
                // before the pop flag is set.
                if (sparkleY[index] < -16 || (sparkleY[index] < screenHeight / 2 && (roll & 63) == 63)) {

                    sparkleState[index] &= ~0xFF;
                    sparkleState[index] |= 1;

                } else {



                    // Draws the 16 by 16 patch of spriteSheet at source (144, 48), taken from the
                    // last source offsets, by clipping to the destination and shifting the whole
                    // image.
                    graphics.setClip(sparkleX[index], sparkleY[index], 16, 16);

                    GraphicsHelper.drawImage(graphics, spriteSheet,
                            sparkleX[index] - sparkleSourceX[sparkleSourceX.length - 1],
                            sparkleY[index] - sparkleSourceY[sparkleSourceY.length - 1], 0);
                }
            }

            roll = random.nextInt();
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Always returns false.
     */
    public static boolean paintFrame(Graphics graphics, boolean forceClear) {
        if (currentMode != 0) {

            renderFrame(graphics, forceClear);
            return false;
        }

        // A true forceClear, or firstFrame 1, clears the whole screen to black, and firstFrame is then
        // reset.
        if (firstFrame == 1 || forceClear) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            firstFrame = 0;

            redrawScore = 1;
            redrawLives = 1;
            redrawLetters = 1;
            redrawLevel = 1;


            GraphicsHelper.setColor(graphics, 0);
            GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        }

        // Raising all four flags here means the HUD and status-icon blocks below run on every
        // call.
        redrawScore = 1;
        redrawLives = 1;
        redrawLetters = 1;
        redrawLevel = 1;


        if (redrawScore == 1 || redrawLevel == 1) {
            drawHud(graphics);

            redrawScore = 0;
            redrawLevel = 0;
        }


        // The scroll offset centres the 16-pixel player in the viewport and is then clamped to a
        // 240 by 208 world. With boardWidth 176 and playerX 200, the raw offset is 200 - 80 = 120,
        // which exceeds 240 - 176, so offsetX becomes 64.
        int offsetX = Math.max(0, playerX - (boardWidth - 16) / 2);
        int offsetY = Math.max(0, playerY - (boardHeight - 16) / 2);


        if (240 - offsetX < boardWidth) {
            offsetX = 240 - boardWidth;
        }

        if (208 - offsetY < boardHeight) {
            offsetY = 208 - boardHeight;
        }

        // A viewport wider or taller than the world makes the clamp above negative, so the offset
        // is pinned to 0.
        if (offsetX < 0) {
            offsetX = 0;
        }

        if (offsetY < 0) {
            offsetY = 0;
        }

        drawBackground(graphics, offsetX, offsetY);


        if (redrawLives == 1 || redrawLetters == 1) {
            drawStatusIcons(graphics);

            redrawLives = 0;
            redrawLetters = 0;
        }

        // A negative timers[3] hides the tile grid unless the death sequence is running.
        if (timers[3] >= 0 || deathSequence) {
            drawTileMap(graphics, offsetX, offsetY);
        }


        // Later layers cover earlier ones, so the player is drawn over items and under enemies and
        // objects.
        drawSprites(graphics, offsetX, offsetY);



        drawItems(graphics, offsetX, offsetY);




        drawPlayer(graphics, offsetX, offsetY);




        drawProjectiles(graphics, offsetX, offsetY);




        drawObjects(graphics, offsetX, offsetY);




        if (trailRunning) {
            drawTrail(graphics, offsetX, offsetY);

        }


        if (activeBubbles > 0) {
            drawEffects(graphics, offsetX, offsetY);

        }


        if (bannerPhase != 0) {
            // bannerSprite advances only when timers[0] is even and is painted at its own position,
            // with no scroll offset.
            if (timers[0] % 2 == 0) {
                bannerSprite.animate();
            }

            bannerSprite.paint(graphics);
        }


        if (timers[4] >= 0) {
            drawCenteredImage(graphics, offsetX, offsetY);
        }


        if (timers[8] >= 0) {
            drawBubble(graphics, offsetX, offsetY);
        }


        drawCursor(graphics, true);

        return false;
    }

    /**
     * Redraws the 22-pixel strip at hudTop: score labels and numbers when redrawScore is 1, the level
     * when redrawLevel is 1, and both outside mode 0; it then leaves the clip on the board viewport.
     */
    private static void drawHud(Graphics graphics) {
        if (roundLabel == null) {
            roundLabel = Strings.get("rd");
        }


        // The fill below names the whole screen, but this clip limits it to the HUD strip.
        graphics.setClip(0, hudTop, screenWidth, 22);


        GraphicsHelper.setColor(graphics, 0);
        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        GraphicsHelper.setColor(graphics, 0xFFFFFF);


        if (redrawScore == 1 || currentMode != 0) {
            redrawScore = 0;


            // The labels are 23 by 7 and 71 by 7 patches of uiImage from sources (48, 32) and
            // (72, 32), cut out by offsetting the image against a clip.
            graphics.setClip(scoreLabelX, scoreLabelY, 23, 7);

            GraphicsHelper.drawImage(graphics, uiImage,
                    scoreLabelX - 48, scoreLabelY - 32, 0);


            graphics.setClip(bestLabelX, bestLabelY, 71, 7);


            GraphicsHelper.drawImage(graphics, uiImage,
                    bestLabelX - 72, bestLabelY - 32, 0);


            graphics.setClip(hudLeft, hudTop, boardWidth, 22);
            GraphicsHelper.setColor(graphics, 0xFFFFFF);


            // scoreX and scoreY serve as the score's x and y; style 2 replaces the clip
            // for each digit, so the strip clip set just above does not limit these numbers.
            drawNumber(graphics, score, scoreX, scoreY, 2);
            drawNumber(graphics, bestScore, bestX, bestY, 2);
        }


        if (redrawLevel == 1 || currentMode != 0) {
            redrawLevel = 0;


            graphics.setClip(levelLabelX, levelLabelY, 39, 7);


            // Level label: the 39 by 7 patch at source (48, 39).
            GraphicsHelper.drawImage(graphics, uiImage,
                    levelLabelX - 48, levelLabelY - 39, 0);


            graphics.setClip(hudLeft, hudTop, screenWidth, 22);


            // Levels are stored from 0 and shown from 1.
            drawNumber(graphics, level + 1, levelX, levelY, 2);
        }


        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    /**
     * Draws value in decimal from left to right, each digit cut from uiImage with a clip; a
     * negative value counts no digits, so nothing is drawn.
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y, int style) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();

        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int digitCount = 0;


        int idx1 = 1;
        int spacing = 0;

        int placeValue = 1;

        // Counts digits by growing idx1 while value / idx1 stays positive: 305 passes at 1, 10 and
        // 100 and stops at 1000, giving 3. Zero needs its own case because the loop would count
        // none.
        if (value == 0) {
            digitCount = 1;
        } else {
            for (; value / idx1 > 0; idx1 *= 10) {
                ++digitCount;
            }
        }


        // placeValue becomes the place value of the leading digit, 100 for 305.
        for (int power = 0; power < digitCount - 1; power++) {
            placeValue *= 10;
        }


        for (int position = 0; position < digitCount; position++) {
            // Peels off the leading digit each pass: 305 gives 3, then the remaining 5 gives 0 at
            // place 10, then 5 at place 1.
            idx1 = value / placeValue;

            // Styles 0 and 1 intersect the caller's clip, so their digits stay inside it; style 2
            // replaces the clip outright.
            if (style == 0 || style == 1) {
                graphics.clipRect(x + spacing, y,
                        digitWidths[style][idx1],
                        digitHeights[style][idx1]);

            } else {
                graphics.setClip(x + spacing, y,
                        digitWidths[style][idx1],
                        digitHeights[style][idx1]);
            }


            // Shifts the image so that the glyph at the style's strip origin plus digitGlyphX
            // lands at x + spacing.
            GraphicsHelper.drawImage(graphics, uiImage, x - digitStripX[style] - digitGlyphX[style][idx1] + spacing, y -
                    digitStripY[style], 0);

            spacing += digitWidths[style][idx1];
            value -= idx1 * placeValue;

            placeValue /= 10;


            // Restoring the caller's clip on each pass keeps clipRect from narrowing against the
            // previous digit's box.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void drawBackground(Graphics graphics, int offsetX, int offsetY) {
        byte shift = 0;

        // While timers[5] is non-negative it indexes shakeOffsets and shakes the background by up to
        // 6 pixels, so timers[5] must stay below 14.
        if (timers[5] >= 0) {
            shift = shakeOffsets[timers[5]];
        }


        // The clip moves by the same shift as the image.
        graphics.setClip(viewX, viewY + shift, boardWidth, boardHeight);


        GraphicsHelper.drawImage(graphics, backgroundImage, viewX - offsetX, viewY - offsetY + shift, 0);

        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    private static void drawStatusIcons(Graphics graphics) {
        int slot;
        int index;

        if (redrawLives == 1 || currentMode != 0) {
            redrawLives = 0;

            // Draws spareLives copies of one 8 by 8 icon in a row, each cut from uiImage at
            // source (118, 8).
            for (index = 0; index < spareLives; index++) {
                graphics.setClip(heartX + index * 8, heartY, 8, 8);

                GraphicsHelper.drawImage(graphics, uiImage, heartX + 8 * index - 128 + 10, heartY - 8, 0);
            }
        }

        int blinkSlot = -1;


        if (redrawLetters == 1 || currentMode != 0) {
            redrawLetters = 0;

            // The blinking slot cycles with timers[1]: at 80, (84 - 80) % 6 picks slot 4.
            if (lettersComplete == 1 && timers[1] > 0) {
                blinkSlot = (84 - timers[1]) % 6;
            }

            // Slots stack 11 pixels apart, and slot n shows the 8 by 10 icon at source (8n, 32);
            // the blinking slot is drawn 8 pixels further right.
            for (slot = 0; slot < 6; slot++) {
                if ((letterMask & 1 << letterSubtypes[slot] - 4) > 0) {
                    graphics.setClip(letterIconX + (slot == blinkSlot ? 8 : 0), letterIconY + 11 * slot, 8, 10);


                    GraphicsHelper.drawImage(graphics, uiImage, letterIconX - 0 - slot * 8 + (slot == blinkSlot ? 8 : 0), letterIconY - 32 + 11 * slot, 0);
                }
            }
        }

        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    /**
     * Draws the 30-column grid below row timers[3] (row 0 if negative) as filled 8-pixel squares,
     * then draws that top row with a glyph from projectilesImage.
     */
    private static void drawTileMap(Graphics graphics, int offsetX, int offsetY) {
        int topRow = Math.max(0, timers[3]);

        GraphicsHelper.setColor(graphics, 6316287);

        // Only rows up to 25 and columns 1-28 are drawn; a cell counts as filled when its low
        // three bits are nonzero.
        for (int row = topRow + 1; row < 26; row++) {

            int cellY = viewY - offsetY + row * 8;

            for (int column = 1; column < 29; column++) {
                int cellX = viewX - offsetX + column * 8;

                if ((tileMap[row * 30 + column] & 7) != 0) {
                    GraphicsHelper.fillRect(graphics, cellX, cellY, 8, 8);
                }
            }

        }


        int topOffset = Math.max(0, topRow * 8);

        GraphicsHelper.setColor(graphics, 16711680);

        int rowY = viewY - offsetY + topOffset;

        for (int column = 1; column < 29; column++) {
            int cellX = viewX - offsetX + column * 8;

            // Each filled cell of the top row shows the 8 by 8 patch at source (56, 104) of
            // projectilesImage, clipped to both the viewport and the cell.
            if ((tileMap[topRow * 30 + column] & 7) != 0) {

                graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                graphics.clipRect(cellX, rowY, 8, 8);

                GraphicsHelper.drawImage(graphics, projectilesImage,
                        cellX - 56, rowY - 104, 0);

            }

        }


        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    /**
     * Draws the player.
     *
     * @param g  Graphics
     * @param scrollX horizontal scroll offset
     * @param scrollY vertical scroll offset
     */
    private static void drawPlayer(Graphics g, int scrollX, int scrollY) {
        // A nonzero timers[6] makes the player blink by skipping odd values.
        if (timers[6] == 0 || (timers[6] & 1) == 0) {
            player.setPosition(playerX + viewX - scrollX, playerY + viewY - scrollY);

            // With blowFrames of length 2, attackFrames 2 then 1 gives frames 0 then 1. On reaching 0,
            // after the paint, it becomes -1 and the facing sequence is restored, so the attack
            // plays once.
            if (attackFrames > 0 && avatarMode != 5) {
                player.setFrame(blowFrames.length - attackFrames);
                --attackFrames;

                player.paint(g);

                if (attackFrames == 0) {
                    attackFrames = -1;

                    GameBoard.setFrameSequence(facing);
                }

            } else if (fireRequest == 1 && avatarMode != 5) {
                // Paints one frame from altFrames (21 when facing is 1, otherwise 20), then puts
                // the saved sequence back, so the swap lasts only this paint.
                fireRequest = 0;

                savedSequence = player.sequence;

                player.setSequence(altFrames);

                player.setFrame(facing == 1 ? 21 : 20);

                player.paint(g);

                player.setSequence(savedSequence);

            } else {
                player.paint(g);
            }


            // Mode 5 adds a four-frame overlay 16 pixels above the player that cycles on
            // timers[0].
            if (avatarMode == 5) {
                overlaySprite.setSequence(hatFrames);

                overlaySprite.setFrame(timers[0] % hatFrames.length);

                overlaySprite.setPosition(playerX + viewX - scrollX, playerY + viewY - scrollY - 16);

                overlaySprite.paint(g);
            }
        }
    }

    /**
     * Draws the marker sprite and the player's head over the player.
     *
     * @param g            Graphics
     * @param scrollX      horizontal scroll offset
     * @param scrollY      vertical scroll offset
     * @param mode         marker sequence selector
     * @param markerFrame  marker frame for modes 0 and 1
     */
    private static void drawMarker(Graphics g, int scrollX, int scrollY, int mode, int markerFrame) {
        switch (mode) {
            case 0:
                bubbleBigSprite.setSequence(markerEndFrames);
                bubbleBigSprite.setFrame(markerFrame);
                break;

            case 1:
                bubbleBigSprite.setSequence(markerStartFrames);
                bubbleBigSprite.setFrame(markerFrame);
                break;

            case 2:
                bubbleBigSprite.setSequence(markerSideFrames);

                // Mode 2 alternates between its two frames every 4 ticks of timers[2].
                bubbleBigSprite.setFrame(timers[2] / 4 % markerSideFrames.length);
                break;
            default:
                break;
        }


        // Drawn 8 pixels up and left of the player's position.
        bubbleBigSprite.setPosition(viewX - scrollX + playerX - 8, viewY - scrollY + playerY - 8);

        bubbleBigSprite.paint(g);


        // Leaves the player sprite on headFrames; nothing here restores its previous sequence.
        player.setSequence(headFrames);

        player.setFrame(timers[2] / 4 % headFrames.length);

        player.setPosition(playerX + viewX - scrollX, playerY + viewY - scrollY);

        player.paint(g);
    }

    /**
     * Draws the active items.
     *
     * @param g  Graphics
     * @param scrollX horizontal scroll offset
     * @param scrollY vertical scroll offset
     */
    private static void drawItems(Graphics g, int scrollX, int scrollY) {
        int frameBase = 0;
        int itemX = 0;
        int itemY = 0;
        int drawn = 0;

        // Stops scanning once activeSprites active items have been drawn; active items after that
        // point are not painted.
        for (int i = 0; i < spriteFlags.length && drawn < activeSprites; i++) {
            if ((spriteFlags[i] & 1) > 0) {
                drawn++;


                int kind = (spriteFlags[i] >> 2) & 0x3F;
                int ticks = spriteTimers[i];

                int pieceType = (spriteFlags[i] >> 8) & 0xF;

                switch (kind) {
                    case 0:

                        bubbleSprite.setSequence(shotFrames);

                        // The tick count runs from 16 down to 1, so the sequence plays forward as
                        // ticks fall: 16 shows frame 0 and 1 shows frame 15.
                        ticks = shotFrames.length - ticks;

                        bubbleSprite.setFrame(ticks);

                        itemX = spriteX[i];
                        itemY = spriteY[i];

                        bubbleSprite.setPosition(itemX + viewX - scrollX, itemY + viewY - scrollY);

                        bubbleSprite.paint(g);
                        break;

                    case 1:

                        // With bit 1 set, the block alternates between 1 and 2 times
                        // pieceFrameCounts while ticks is at most 30, and stays at 1 from 31 on.
                        // For piece type 1, ticks 11 gives 16 and ticks 10 gives 8; without bit 1
                        // the base is 0.
                        frameBase = (spriteFlags[i] & 2) > 0 ? (60 / ticks > 1 ? 1 + ticks % 2 : 1) * pieceFrameCounts[pieceType] : 0;

                        // Bits 19 and 18 request a one-frame flash and are cleared as soon as it
                        // is drawn; -524289 and -262145 are the complements of those bits.
                        if ((spriteFlags[i] & 0x80000) > 0) {

                            spriteFlags[i] = spriteFlags[i] & -524289;

                            bubbleSprite.setSequence(flashFrames);

                        } else if ((spriteFlags[i] & 0x40000) > 0) {

                            spriteFlags[i] = spriteFlags[i] & -262145;

                            bubbleSprite.setSequence(flashFramesAlt);

                        } else {
                            bubbleSprite.setSequence(ANIM_SEQUENCES[pieceType]);
                        }


                        bubbleSprite.setFrame(frameBase + timers[0] % pieceFrameCounts[pieceType]);

                        itemX = spriteX[i];
                        itemY = spriteY[i];

                        bubbleSprite.setPosition(itemX + viewX - scrollX, itemY + viewY - scrollY);

                        bubbleSprite.paint(g);
                        break;

                    case 2:

                        // Bits 12-15 index entityFlags, whose block type picks both the sprite from
                        // enemySprites and its sequence.
                        int cellIndex = (spriteFlags[i] >> 12) & 15;

                        int blockType = (entityFlags[cellIndex] >> 4) & 15;

                        // Same timing as kind 1, but the base of 0, 1 or 2 indexes frameOffsets,
                        // and timers[0] / 2 % 2 flips between the two frames of that pair every 2
                        // ticks.
                        frameBase = (spriteFlags[i] & 2) > 0 ? 60 / ticks > 1 ? 1 + ticks % 2 : 1 : 0;


                        enemySprites[spriteIndex[blockType]].setSequence(ENEMY_DEATH_FRAMES[blockType]);
                        enemySprites[spriteIndex[blockType]].setFrame(timers[0] / 2 % 2 + frameOffsets[frameBase]);


                        itemX = spriteX[i];
                        itemY = spriteY[i];


                        enemySprites[spriteIndex[blockType]].setPosition(itemX + viewX - scrollX, itemY + viewY - scrollY);


                        enemySprites[spriteIndex[blockType]].paint(g);
                        break;

                    case 4:
                        bubbleSprite.setSequence(spinFrames);

                        // Counts down like kind 0, so ticks from 6 to 1 play spinFrames forward.
                        ticks = spinFrames.length - ticks;

                        bubbleSprite.setFrame(ticks);

                        itemX = spriteX[i];
                        itemY = spriteY[i];

                        bubbleSprite.setPosition(itemX + viewX - scrollX, itemY + viewY - scrollY);

                        bubbleSprite.paint(g);
                        break;

                    default:
                        break;
                }

            }

        }

    }

    private static void drawObjects(Graphics g, int scrollX, int scrollY) {
        // The catch below discards any exception, so a failing draw skips the remaining objects
        // rather than ending the frame.
        try {
            int objectX = 0;
            int objectY = 0;
            int drawn = 0;

            // Level 99 has its own layout and returns early; both returns leave the method before
            // the final clip reset.
            if (level == 99) {

                // A non-negative rewardItem selects one object whose itemScores[77][1] value is
                // drawn in the large style, and nothing else is drawn.
                if (rewardItem >= 0) {
                    if ((ballFlags[rewardItem] & 1) > 0) {
                        drawNumber(g, itemScores[77][1], viewX - scrollX + ballX[rewardItem], viewY - scrollY + ballY[rewardItem], 1);
                    }
                    return;
                }

                // While active is false, two 16 by 16 tiles from bossImage source (178, 64) are
                // drawn at the objects indexed by leftDoor and rightDoor.
                if (!active) {

                    objectX = ballX[leftDoor];
                    objectY = ballY[leftDoor];

                    g.setClip(viewX - scrollX + objectX, viewY - scrollY + objectY, 16, 16);


                    GraphicsHelper.drawImage(g, bossImage,
                            viewX - scrollX + objectX - 178, viewY - scrollY + objectY - 64, 0);


                    objectX = ballX[rightDoor];
                    objectY = ballY[rightDoor];

                    g.setClip(viewX - scrollX + objectX, viewY - scrollY + objectY, 16, 16);


                    GraphicsHelper.drawImage(g, bossImage,
                            viewX - scrollX + objectX - 178, viewY - scrollY +
                                    objectY - 64, 0);
                }
                return;
            }

            for (int i = 0; i < ballFlags.length && drawn < ballCount; i++) {
                if ((ballFlags[i] & 1) > 0) {
                    g.setClip(viewX, viewY, boardWidth, boardHeight);

                    drawn++;


                    int type = (ballFlags[i] >> 13) & 7;
                    int column = (ballFlags[i] >> 10) & 7;
                    int value = (ballFlags[i] >> 16) & 0xFF;

                    switch (type) {
                        case 1:

                            int bubbleFrame = (ballFlags[i] >> 2) & 0xFF;

                            itemSprite.setSequence(bubbleFrames);

                            itemSprite.setFrame(bubbleFrame);

                            // Bit 25 shifts the frame 8 pixels right and down.
                            if ((ballFlags[i] & 0x2000000) > 0) {

                                itemSprite.setPosition(ballX[i] + 8 + viewX - scrollX, ballY[i] + 8 + viewY - scrollY);

                            } else {
                                itemSprite.setPosition(ballX[i] + viewX - scrollX, ballY[i] + viewY - scrollY);
                            }


                            itemSprite.paint(g);
                            break;

                        case 2:
                            boolean large = (ballFlags[i] & 0x4000000) > 0;


                            // The value field is an index: through scoreIndex into scoreValues for
                            // column 4, into bigScoreValues when bit 25 is set, and otherwise a
                            // row of itemScores.
                            if (column == 4) {

                                value = scoreValues[scoreIndex[value]];

                            } else if ((ballFlags[i] & 0x2000000) > 0) {
                                value = bigScoreValues[value];

                            } else {
                                value = itemScores[value][column];
                            }


                            // Bit 26 picks the 16-pixel digit style; otherwise the 8-pixel one is
                            // used.
                            drawNumber(g, value, ballX[i] - scrollX + viewX, ballY[i] - scrollY + viewY, large ? 1 : 0);

                            break;

                        case 0:
                        case 3:

                            // Bit 25 draws the value as a frame of bigItemSprite; otherwise
                            // itemSprite's frame list is cleared and the value is used as a frame
                            // directly, offset by 71 in column 4.
                            if ((ballFlags[i] & 0x2000000) > 0) {

                                bigItemSprite.setFrame(value);

                                bigItemSprite.setPosition(ballX[i] + viewX - scrollX, ballY[i] + viewY - scrollY);

                                bigItemSprite.paint(g);

                            } else {

                                int frame = value + (column == 4 ? 71 : 0);


                                itemSprite.setSequence(null);

                                itemSprite.setFrame(frame);

                                itemSprite.setPosition(ballX[i] + viewX - scrollX, ballY[i] + viewY - scrollY);

                                itemSprite.paint(g);
                            }
                            break;

                        default:
                            break;
                    }
                }

            }


        } catch (Exception ignored) {

        }


        g.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    /*
     * Draws a tile-based play board and what is on it into an LCDUI Graphics, and builds the static
     * background image from packed map files. loadMap reads one level's bytes into tileMap, then
     * renderMap paints a tile sheet into the offscreen 240x208 backgroundImage through
     * backgroundGraphics. Each draw method takes a scroll offset and places board coordinates at
     * viewX/viewY minus that offset. It picks frames from the static tables, using timers[0] as the
     * shared tick, and restores the clip to the board rectangle afterwards. Per-entity state is packed
     * as bit fields in int arrays that run parallel to the coordinate arrays, and timers and the
     * sprites must be assigned before any draw call.
     */


    // Animation Frame Data
    /**
     * Indexed by animId. The frame is timers[0] % moveFrameCounts[id] plus altFrameOffsets[id] when cell
     * bit 1 is set. For animId 4 at tick 7 with bit 1 set, that gives 7 % 2 + 2 = 3.
     */
    private static final byte[] altFrameOffsets = { 0, 4, 4, 4, 2, 2, 2, 2, 4, 0 };
    /**
     * The 16-entry pair sequences for animId 5 in animType 4, with frameBase 0 or 8 splitting them
     * into halves.
     */
    private static final byte[] knifeFramesLeft = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    private static final byte[] knifeFramesRight = { 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20 };

    // Frame tables — animation frames per direction/state
    /**
     * These tables are indexed from the end by the enemy countdown. With burstFrames and a
     * countdown of 3, index 0 gives frame 2, and a countdown of 1 gives the last entry.
     */
    private static final byte[] hitFramesB = { 10, 11, 12 };

    /**
     * One row per enemy type, cycled by timers[0] % row length. This table is used when the enemy
     * did not move right, and projectileFramesRight when it did; only rows 0 and 1 differ.
     */
    private static final byte[][] projectileFramesLeft = {
        { 5 },
        { 5 },
        { 15, 16, 17, 18 },
        { 19, 20, 21 },
        { 9, 14 },
        { 0, 0, 1, 1 },
        { 15, 16, 17, 18 }
    };
    
    private static final byte[][] projectileFramesRight = {
        { 13 },
        { 13 },
        { 15, 16, 17, 18 },
        { 19, 20, 21 },
        { 9, 14 },
        { 0, 0, 1, 1 },
        { 15, 16, 17, 18 }
    };


    // Tile map lookup tables
    private static byte[][] trailFrames = { { 0, 0, 9 }, { 0, 0, 8 }, { 6, 7, 1 } };
    private static byte[][] trailEndFrames = { { 3, 2, 4 }, { 2, 3, 5 } };

    // Render Data
    private static final byte[] singleFrame = { 0 };
    /**
     * Each frame repeats for two ticks, so mode-2 effects change image every second tick.
     */
    private static final byte[] cycleFrames = { 0, 0, 1, 1 };

    // Level Display Static Lists
    private static final byte[] panelSourceX = { 0, 32, 96 };
    private static final byte[] panelSourceY = { 57, 57, 0 };
    private static final byte[] panelWidths = { 32, 48, 96 };
    private static final byte[] panelHeights = { 32, 48, 96 };

    /**
     * Three 32-pixel-wide columns of bigEffectsImage that drawBubble cycles through.
     */
    private static final byte[] bubbleOffsetX = { 0, 32, 64 };
    private static final byte[] bubbleOffsetY = { 0, 0, 0 };

    // Images and Sprites
    private static Image tileImage;
    private static int flashCount;
    public static Graphics backgroundGraphics;

    
    


    /**
     * On level 99 the boss is drawn piece by piece, and on other levels every visible cell's
     * sprite is drawn. Each boss piece sets a clip window over part of the board and draws the
     * whole bossImage shifted so the wanted sheet region lands inside it.
     */
    private static void drawSprites(Graphics g, int xOffset, int yOffset) {
        // If we're in the Boss Level
        if (level == 99) {

            g.setClip(viewX, viewY, boardWidth, boardHeight);

            // If Boss Turned Left
            if (bossDefeated == true) {
                // clipRect narrows the board clip rather than replacing it, so this window stays
                // inside the board.
                g.clipRect(bossLeft - xOffset + viewX, bossTop - yOffset + viewY, 64, 64);
					
                // Two-frame animation
                int bossFrame = (timers[0] / 3) % 2;

                // Frames alternate every 3 ticks: tick 7 gives 7 / 3 = 2, so frame 0 with no extra
                // shift, and tick 9 gives 3, so frame 1, shifting the sheet a further 64 pixels
                // left.
                GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX - 64 - (bossFrame * 64), bossTop - yOffset + viewY - 80, 0);
                g.setClip(viewX, viewY, boardWidth, boardHeight);
            } 
            // Else if Boss Turned right
            else if (bossTrapped == true) {
                g.setClip(bossLeft - xOffset + viewX, bossTop - yOffset + viewY, 64, 64);
                GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX - 0, bossTop - yOffset + viewY - 80, 0);
                g.setClip(viewX, viewY, boardWidth, boardHeight);
            } 
            // Otherwise the boss is drawn from its separate parts
            else {
                // A negative bossDirX draws the flipped layout, which uses the leftmost sheet
                // columns. The other layout places the 48x48 body 16 pixels into the boss and
                // shifts the sheet 118 pixels left.
                boolean flip = bossDirX < 0;

                int frameXOffset = flip ? 0 : 16;

                // Draw Body
                g.setClip(bossLeft - xOffset + viewX + frameXOffset, bossTop - yOffset + viewY, 48, 48);

                int xAdj = flip ? 0 : 118;
                if (flip) {
                    GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX + frameXOffset, bossTop - yOffset + viewY - 0, 0);
                } else {
                    GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX + frameXOffset - xAdj, bossTop - yOffset + viewY - 0, 0);
                }

                // Extra overlay while angry
                if (bossAngry == true) {
                    // The angry overlay is a 19x23 window 13 pixels below the boss top, 16 or 29
                    // pixels in depending on facing.
                    frameXOffset = flip ? 16 : 29;

                    byte bossXAdjust = (byte) (flip ? 64 : 83);

                    g.setClip(bossLeft - xOffset + viewX + frameXOffset, bossTop - yOffset + viewY + 13, 19, 23);

                    if (flip) {
                        GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX - bossXAdjust + frameXOffset, bossTop - yOffset + viewY + 0 + 13 - 57, 0);
                    } else {
                        GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX - bossXAdjust + frameXOffset, bossTop - yOffset + viewY + 13 - 57, 0);
                    }
                }

                // Bottom strip, alternating every 4 ticks
                int bottomShiftY = ((timers[0] >> 2) & 1) == 0 ? 16 : 0;
                g.setClip(bossLeft - xOffset + viewX + 0, bossTop - yOffset + viewY + 48, 64, 16);
                if (flip) {
                    GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX + 0 - 0 - 0, bossTop - yOffset + viewY + 48 - 48 - bottomShiftY, 0);
                } else {
                    GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX + 0 - 102 - 0, bossTop - yOffset + viewY + 48 - 48 - bottomShiftY, 0);
                }

                // Side strip, alternating every 8 ticks
                int sideShiftX = ((timers[0] >> 3) & 1) == 0 ? 16 : 0;
                int sideX = flip ? 48 : 0;

                g.setClip(bossLeft - xOffset + viewX + sideX, bossTop - yOffset + viewY + 0, 16, 48);

                if (flip) {
                    GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX + sideX - 48 - sideShiftX, bossTop - yOffset + viewY + 0 - 0, 0);
                } else {
                    GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX + sideX - 86 - sideShiftX, bossTop - yOffset + viewY + 0 - 0, 0);
                }

                // Small 9x8 detail
                if (bossAngry == true) {
                    // While angry, the 9x8 detail alternates between two source columns 9 pixels
                    // apart every 4 ticks. Otherwise it is only drawn while bit 3 of the tick is
                    // clear.
                    int detailShiftX = ((timers[0] >> 2) & 1) == 0 ? 9 : 0;
                    int detailX = flip ? 14 : 41;

                    g.setClip(bossLeft - xOffset + viewX + detailX, bossTop - yOffset + viewY + 38, 9, 8);
                    GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX + detailX - 84 - detailShiftX, bossTop - yOffset + viewY + 38 - 48 - 0, 0);
                } else {
                    // Shown only on every other 8-tick period
                    if (((timers[0] >> 3) & 1) == 0) { 
                        int detailX = flip ? 14 : 41;

                        g.setClip(bossLeft - xOffset + viewX + detailX, bossTop - yOffset + viewY + 38, 9, 8);
                        GraphicsHelper.drawImage(g, bossImage, bossLeft - xOffset + viewX + detailX - 64, bossTop - yOffset + viewY + 38 - 48, 0);
                    }
                }

                // Reset Clipping
                g.setClip(viewX, viewY, boardWidth, boardHeight);
            }

        // Normal Enemy Sprites
        } else {
            // Cells need bit 0 set and bit 3 clear; any other cell is skipped without touching its
            // sprite.
            for (int i = 0; i < entityFlags.length; ++i) {
                // If in use
                if ((entityFlags[i] & 1) > 0 && (entityFlags[i] & 8) <= 0) {
                    int animType = (entityFlags[i] >> 8) & 0x07;
                    int animId = (entityFlags[i] >> 4) & 0x0F;
                    int currentFrame = (entityFlags[i] >> 11) & 0x1F;
                    switch (animType) {
                        // Most ids loop the sequence with the tick. animId 9 instead counts down:
                        // a counter of 1 shows the last frame and a counter equal to the length
                        // shows frame 0.
                        case 5: {
                            if (animId != 9) {
                                enemySprites[spriteIndex[animId]].setSequence(ENEMY_ATTACK_FRAMES[animId]);
                                enemySprites[spriteIndex[animId]].setFrame(timers[0] % ENEMY_ATTACK_FRAMES[animId].length);
                                break;
                            }
                            enemySprites[spriteIndex[9]].setSequence(ENEMY_ATTACK_FRAMES[9]);
                            enemySprites[spriteIndex[9]].setFrame(ENEMY_ATTACK_FRAMES[9].length - currentFrame);
                            break;
                        }
                        // Only animId 9 uses the counter directly here, with counter 1 showing
                        // frame 0.
                        case 3: {
                            if (animId == 9) {
                                enemySprites[spriteIndex[9]].setSequence(ENEMY_ATTACK_FRAMES[9]);
                                enemySprites[spriteIndex[9]].setFrame(currentFrame - 1);
                                break;
                            }
                            // Other ids fall through to the shared handling below
                        }
                        case 0:
                        case 1:
                        case 2: {
                            // Bit 18 picks the rotated sequence over the plain shape.
                            if ((entityFlags[i] & 262144) > 0) {
                                enemySprites[spriteIndex[animId]].setSequence(ENEMY_MOVE_RIGHT_FRAMES[animId]);
                            } else {
                                enemySprites[spriteIndex[animId]].setSequence(ENEMY_MOVE_LEFT_FRAMES[animId]);
                            }
                            // With no cooldown the frame loops with moveFrameCounts. A cooldown pins
                            // it to frame 0, still shifted by altFrameOffsets when bit 1 is set.
                            if (enemiesFrozen == 0) {
                                enemySprites[spriteIndex[animId]].setFrame(timers[0] % moveFrameCounts[animId] + (((entityFlags[i] & 2) > 0 ? altFrameOffsets[animId] : 0)));
                                break;
                            }
                            enemySprites[spriteIndex[animId]].setFrame(0 + (((entityFlags[i] & 2) > 0 ? altFrameOffsets[animId] : 0)));
                            break;
                        }
                        // The first frame of a pair is painted 16 pixels beside the cell: to the
                        // left when bit 18 is set, otherwise to the right. The second frame is
                        // left set for the common paint below. With counter 6 and bit 1 set, the
                        // frames are 12 and 13; with counter 1 they are 22 and 23.
                        case 4: {
                            if (animId == 2) {
                                int frameBase = (entityFlags[i] & 2) > 0 ? 12 : 0;
                                int drawX;
                                if ((entityFlags[i] & 262144) > 0) {
                                    enemySprites[spriteIndex[animId]].setSequence(animFrames);
                                    drawX = entityX[i] - 16;
                                } else {
                                    enemySprites[spriteIndex[animId]].setSequence(mirroredAnimFrames);
                                    drawX = entityX[i] + 16;
                                }
                                int drawY = entityY[i];
                                enemySprites[spriteIndex[animId]].setFrame(frameBase + 2 * (6 - currentFrame));
                                enemySprites[spriteIndex[animId]].setPosition(drawX + viewX - xOffset, drawY + viewY - yOffset);
                                enemySprites[spriteIndex[animId]].paint(g);
                                enemySprites[spriteIndex[animId]].setFrame(frameBase + 2 * (6 - currentFrame) + 1);
                                break;
                            }
                            // Other animIds in this type keep whatever sequence and frame the
                            // sprite already had.
                            if (animId != 5) break;
                            int frameBase = (entityFlags[i] & 2) > 0 ? 8 : 0;
                            int drawX;
                            if ((entityFlags[i] & 262144) > 0) {
                                enemySprites[spriteIndex[animId]].setSequence(knifeFramesLeft);
                                drawX = entityX[i] - 16;
                            } else {
                                enemySprites[spriteIndex[animId]].setSequence(knifeFramesRight);
                                drawX = entityX[i] + 16;
                            }
                            int drawY = entityY[i];
                            enemySprites[spriteIndex[animId]].setFrame(frameBase + 2 * (4 - currentFrame));
                            enemySprites[spriteIndex[animId]].setPosition(drawX + viewX - xOffset, drawY + viewY - yOffset);
                            enemySprites[spriteIndex[animId]].paint(g);
                            enemySprites[spriteIndex[animId]].setFrame(frameBase + 2 * (4 - currentFrame) + 1);
                            break;
                        }
                    }
                    // Every case ends here, painting the sprite's current frame at the cell's own
                    // position.
                    int posX = entityX[i];
                    int posY = entityY[i];
                    enemySprites[spriteIndex[animId]].setPosition(posX + viewX - xOffset, posY + viewY - yOffset);
                    enemySprites[spriteIndex[animId]].paint(g);
                }
            }
        }
    }

    /**
     * Draws each active enemy with bulletSprite. While the countdown in bits 24-31 is nonzero,
     * frames come from the countdown tables; otherwise they come from the per-type walk cycle.
     */
    private static void drawProjectiles(Graphics g, int xOffset, int yOffset) {
        int frameIndex = 0;
        for (int i = 0; i < projectileFlags.length; ++i) {
            if (frameIndex >= activeCount) {
                break;
            }
            if ((projectileFlags[i] & 1) <= 0) continue;
            int type = (projectileFlags[i] >> 4) & 0x0F;
            int ticksLeft = (projectileFlags[i] >> 24) & 0xFF;
            if (ticksLeft > 0) {
                // With bit 1 set, only types 3-5 get a new frame, and other types reuse the
                // sprite's last frame. Without bit 1, only type 1 changes.
                if ((projectileFlags[i] & 2) > 0) {
                    if (type == 5) {
                        bulletSprite.setFrame(burstFrames[burstFrames.length - ticksLeft]);
                    } else if (type == 4) {
                        bulletSprite.setFrame(deathFrames[deathFrames.length - ticksLeft]);
                    } else if (type == 3) {
                        bulletSprite.setFrame(bossFrames[bossFrames.length - ticksLeft]);
                    }
                } else if (type == 1) {
                    // With a countdown of 3, moving right gives hitFramesB[0] = 10, otherwise
                    // dropFrames[0] = 8.
                    bulletSprite.setFrame((projectilePrevX[i] < projectileX[i]) ? hitFramesB[hitFramesB.length - ticksLeft] : dropFrames[dropFrames.length - ticksLeft]);
                }
                bulletSprite.setPosition(projectileX[i] + viewX - xOffset, projectileY[i] + viewY - yOffset);
                bulletSprite.paint(g);
            } else {
                // Example: type 2 at tick 6 gives 6 % 4 = 2, which is frame 17 in either table.
                bulletSprite.setFrame((projectilePrevX[i] < projectileX[i])
                    ? projectileFramesRight[type][timers[0] % projectileFramesRight[type].length]
                    : projectileFramesLeft[type][timers[0] % projectileFramesLeft[type].length]);
                bulletSprite.setPosition(projectileX[i] + viewX - xOffset, projectileY[i] + viewY - yOffset);
                bulletSprite.paint(g);
            }
        }
    }

    //Draw Edges
    private static void drawTrail(Graphics g, int xOffset, int yOffset) {
        // Each of the ten links is drawn as one 8x8 trailSprite frame at its tile position times 8.
        for (int i = 0; i < 10; i++) {
            int tileX = (trailTiles[i] >> 8) & 0xFF;
            int tileY = trailTiles[i] & 0xFF;
            int entryEdge = (trailTiles[i] >> 16) & 0x03;
            // The last link has no successor, so it reads its predecessor; this keeps the index
            // within 0-9.
            int exitEdge = (trailTiles[i == 9 ? i - 1 : i + 1] >> 16) & 0x03;

            byte frame;
            // If link 1's edge is 2, the first link uses trailEndFrames[0][2] = 4.
            if (i == 0) {
                frame = trailEndFrames[0][exitEdge];
            } else if (i == 9) {
                frame = trailEndFrames[1][entryEdge];
            } else {
                frame = trailFrames[exitEdge][entryEdge];
            }

            trailSprite.setFrame(frame);
            trailSprite.setPosition(tileX * 8 + viewX - xOffset, tileY * 8 + viewY - yOffset);
            trailSprite.paint(g);
        }
    }

    /**
     * Draws active entries of bubbleAttrs with effectSprite. Modes 1-3 repeat the frame once per
     * segment, stepping 8 pixels right each time, so a segment count of 0 draws nothing.
     */
    private static void drawEffects(Graphics g, int xOffset, int yOffset) {
        int drawnEffects = 0;

        for (int i = 0; i < bubbleAttrs.length; i++) {
            if (drawnEffects >= activeBubbles) {
                break;
            }
            if ((bubbleAttrs[i] & 1) > 0) {
                ++drawnEffects;
                int segmentCount = bubbleAttrs[i] >> 4 & 255;
                int effectMode = bubbleAttrs[i] >> 1 & 3;

                int effectFrame = bubbleAttrs[i] >> 12 & 255;
                
                switch (effectMode) {
                    // Mode 0 ignores the segment count and frame value and draws frame 0 once.
                    case 0: {
                        effectSprite.setSequence(singleFrame);
                        effectSprite.setFrame(0);
                        effectSprite.setPosition(bubbleLeft[i] + viewX - xOffset, bubbleY[i] + viewY - yOffset);
                        effectSprite.paint(g);
                        break;
                    }
                    // A frame value of 1 selects the first pauseSteps entry and 4 selects the
                    // last.
                    case 1: {
                        int j = 0;
                        while (j < segmentCount) {
                            effectSprite.setSequence(pauseSteps);
                            effectSprite.setFrame(effectFrame - 1);
                            effectSprite.setPosition(bubbleLeft[i] + j * 8 + viewX - xOffset, bubbleY[i] + viewY - yOffset);
                            effectSprite.paint(g);
                            ++j;
                        }
                        break;
                    }
                    // All segments share the tick-driven frame, so they animate in step.
                    case 2: {
                        int j = 0;
                        while (j < segmentCount) {
                            effectSprite.setSequence(cycleFrames);
                            effectSprite.setFrame(timers[0] % cycleFrames.length);
                            effectSprite.setPosition(bubbleLeft[i] + j * 8 + viewX - xOffset, bubbleY[i] + viewY - yOffset);
                            effectSprite.paint(g);
                            ++j;
                        }
                        break;
                    }
                    // Indexes pauseSteps from the end, so a frame value of 1 picks the last entry
                    // and 4 picks the first, the reverse of mode 1.
                    case 3: {
                        int j = 0;
                        while (j < segmentCount) {
                            effectSprite.setSequence(pauseSteps);
                            effectSprite.setFrame(pauseSteps.length - effectFrame);
                            effectSprite.setPosition(bubbleLeft[i] + j * 8 + viewX - xOffset, bubbleY[i] + viewY - yOffset);
                            effectSprite.paint(g);
                            ++j;
                        }
                    }
                }
            }
        }
    }

    /**
     * Centres a panel of bigEffectsImage in the 240x208 board, with its size chosen by timers[4].
     * Ticks 0-3 give index 2, a 96x96 window at (72, 56). Ticks 9-14 give index 0, a 32x32 window
     * at (104, 88) with the sheet raised by 57.
     */
    private static void drawCenteredImage(Graphics g, int xOffset, int yOffset) {
        // timers[4] must stay within 0-14, the length of decayTable.
        byte backgroundIndex = decayTable[timers[4]];

        // Clipping
        g.setClip(viewX - xOffset + (240 - panelWidths[backgroundIndex]) / 2, viewY - yOffset + (208 - panelHeights[backgroundIndex]) / 2, panelWidths[backgroundIndex], panelHeights[backgroundIndex]);

        GraphicsHelper.drawImage(g, bigEffectsImage, viewX - xOffset + (240 - panelWidths[backgroundIndex]) / 2 - panelSourceX[backgroundIndex], viewY - yOffset + (208 - panelHeights[backgroundIndex]) / 2 - panelSourceY[backgroundIndex], 0);
        g.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    private static void drawBubble(Graphics g, int xOffset, int yOffset) {
        // Clipping
        g.setClip(viewX, viewY, boardWidth, boardHeight);

        // The frame steps every 3 ticks through three columns: tick 7 gives 2, so the sheet is
        // shifted 64 pixels left.
        byte backgroundIndex = (byte) ((timers[0] / 3) % 3);

        // clipRect narrows the board clip set just above, so the panel never draws outside the
        // board.
        g.clipRect(viewX - xOffset + sweepX, viewY - yOffset + sweepY, 32, 57);
        GraphicsHelper.drawImage(g, bigEffectsImage, viewX - xOffset + sweepX - bubbleOffsetX[backgroundIndex], viewY - yOffset + sweepY - bubbleOffsetY[backgroundIndex], 0);
        g.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    /**
     * Reads bits 3-4 of the cell at row y, column x, with no bounds check. The border byte 56
     * gives 3 here, and 48 gives 2.
     */
    private static int getTileType(int x, int y) {
        int maskedValue = tileMap[y * 30 + x] & 255;
        return maskedValue >> 3 & 3;
    }

    /**
     * Reads bits 5-7 of the same cell; both border bytes 56 and 48 give 1.
     */
    private static int getTileFlag(int x, int y) {
        int maskedValue = tileMap[y * 30 + x] & 255;
        return maskedValue >> 5 & 7;
    }

    /**
     * Loads map level (0-99) into tileMap and renders it; a level outside that range, or a missing
     * file, leaves everything unchanged. Level 46 reads /map2.bin after skipping 21 * 777 bytes.
     */
    private static void loadMap(int level) {
        int bytesRead = 0;

        // If the level is within the valid range
        if (level >= 0 && level <= 99) {
            InputStream levelFile;

            // If the file fails to load
            if ((levelFile = GraphicsHelper.openResource("/map" + (level / 25 + 1) + ".bin")) == null) {
                return;
            }

            // Try to load the map data into buffer
            try {
                // Each file holds 25 maps of 777 bytes; skip() may skip fewer bytes than asked, so
                // they are read past one by one.
                for (int n = (level % 25) * 777; n > 0 && levelFile.read() >= 0; n--) {
                }

                // The first and last cells of the first 27 rows are filled without reading, which
                // makes 54 cells. The remaining 831 - 54 = 777 cells are read from the file,
                // matching the per-map size.
                while (bytesRead < 831) {
                    // First and last column of each row are fixed border cells
                    if (bytesRead % 30 == 0 && bytesRead < 810) {
                        tileMap[bytesRead] = 56;
                    } else if ((bytesRead + 1) % 30 == 0 && bytesRead < 810) {
                        tileMap[bytesRead] = 48;
                    } else {
                        byte levelByte = (byte) (levelFile.read() & 255);
                        // Only the first 26 rows get these bits, so getTileFlag returns 1 for
                        // every cell there. Rows 26 and 27 keep the file's bits.
                        if (bytesRead < 780) {
                            // Replace the top three bits with 001
                            levelByte = (byte) (levelByte & 0xFFFFFE1F);
                            levelByte = (byte) (levelByte | 0x20);
                        }

                        tileMap[bytesRead] = levelByte;
                        // For level 46 these eight cells, at columns 8 and 21 of rows 7, 10, 13
                        // and 16, are forced to 39 after being read. The file position still
                        // advances past them.
                        if (level == 46 && (bytesRead == 218 || bytesRead == 231 || bytesRead == 308 || bytesRead == 321 || bytesRead == 398 || bytesRead == 411 || bytesRead == 488
                                || bytesRead == 501)) {
                            tileMap[bytesRead] = 39;
                        }
                    }
                    ++bytesRead;
                }

            } catch (Exception e) {}

            // Try to close the file
            try {
                if (levelFile != null) {
                    levelFile.close();
                }
            } catch (Exception e) {}

            // An exception during reading leaves bytesRead short, so nothing is rendered.
            // InputStream.read returns -1 at end of stream, which becomes 255 after masking, so a
            // short file still fills all 831 cells.
            if (bytesRead != 831) {
                return;
            }

            renderMap(tileMap, level);
            return;
        }
    }

    // Render Level Map
    private static void renderMap(byte[] tileData, int level) {
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage(240, 208);
                backgroundGraphics = backgroundImage.getGraphics();
            } 

            GraphicsHelper.clear(backgroundGraphics, 0);
            GraphicsHelper.fillRect(backgroundGraphics, 0, 0, 240, 208);
            int bgType = level + 1;

            tileImage = GraphicsHelper.createFrame(bgType);

            // Draw the tile sheet image on every cell whose low three bits are zero
            for (int i = 0; i < 26; ++i) {
                for (int j = 0; j < 30; ++j) {
                    int tileType = tileData[i * 30 + j] & 0xFF;

                    if ((tileType & 7) == 0) {
                        GraphicsHelper.drawImage(backgroundGraphics, tileImage, j * 8, i * 8, 0);
                    }
                }
            }
            
            // Dropping the sheet reference before sleepAndGC lets the tile sheet be collected.
            tileImage = null;
            sleepAndGC();
            return;
        } catch (Exception e) {}
    }

    // Draw Cursor
    private static void drawCursor(Graphics graphics, boolean cursorVisible) {
        if (screenWidth - (viewX + boardWidth) > 20 || screenHeight - (viewY + boardHeight) > 20) {
            cursorVisible = false;
        }
        // At exactly 36 ticks the count resets and nothing is drawn that frame. Later frames step
        // flashCount from 1 upward.
        if (cursorVisible && timers[0] - flashTicks == 36) {
            flashCount = 0;
        } else {
            if (cursorVisible && timers[0] - flashTicks >= 36) {
                // When more than 4 pixels of screen lie below the board, the column under the
                // board above the box is cleared first.
                if (screenHeight - 4 > viewY + boardHeight) {
                    graphics.setClip(screenWidth - 16 - 4, viewY + boardHeight, 16, screenHeight - (viewY + boardHeight));
                    GraphicsHelper.clear(graphics, 0);
                    GraphicsHelper.fillRect(graphics, screenWidth - 16 - 4, screenHeight - 16 - 4, 16, 16);
                }
                graphics.setClip(screenWidth - 16 - 4, screenHeight - 16 - 4, 16, 16);
                // Frames 1-5 of spinFrames are painted. Once the count reaches 6 the method
                // returns with the box clip still set and nothing drawn.
                if (++flashCount >= spinFrames.length) {
                    return;
                }
                bubbleSprite.setSequence(spinFrames);
                bubbleSprite.setFrame(flashCount);
                bubbleSprite.setPosition(screenWidth - 16 - 4, screenHeight - 16 - 4);
                bubbleSprite.paint(graphics);
            } else {
                graphics.setClip(screenWidth - 16 - 4, screenHeight - 16 - 4, 16, 16);
                GraphicsHelper.drawImage(graphics, uiImage, screenWidth - 16 - 4 - 128, screenHeight - 16 - 4 - 0, 0);
            }
        }
    }


  
  /**
   * Draws one help page whose title and body come from the string keys for selectedPage; a value
   * of -1 becomes page 0. When updateFlag is 1, the text is rebuilt over two calls: the first
   * paints a centered wait message and returns, and the second lays the body out in textArea.
   * After that, the body is repainted only when forced or after a scroll; otherwise only the
   * header band is cleared.
   */
  public static final void renderPage(Graphics graphics, boolean forceRedraw)
  {
    if (selectedPage == -1) {
      selectedPage = 0;
    }
    // These placeholders stay when selectedPage is outside 0 to 8, because the switch has no
    // default.
    String[] texts = { " ", " " };
    switch (selectedPage)
    {
    case 0: 
      texts[0] = Strings.get("ht0");
      texts[1] = Strings.get("h0");
      break;
    case 1: 
      texts[0] = Strings.get("ht1");
      texts[1] = Strings.get("h1");
      break;
    case 2: 
      texts[0] = Strings.get("ht2");
      texts[1] = Strings.get("h2");
      break;
    case 3: 
      texts[0] = Strings.get("ht3");
      texts[1] = Strings.get("h3");
      break;
    case 4: 
      texts[0] = Strings.get("ht4");
      texts[1] = Strings.get("h4");
      break;
    case 5: 
      texts[0] = Strings.get("ht5");
      texts[1] = Strings.get("h5");
      break;
    case 6: 
      texts[0] = Strings.get("ht6");
      texts[1] = Strings.get("h6");
      break;
    case 7: 
      texts[0] = Strings.get("ht7");
      texts[1] = Strings.get("h7");
      break;
    case 8: 
      texts[0] = Strings.get("ht8");
      texts[1] = Strings.get("h8");
    }
    if (updateFlag == 1)
    {
      // The font height is measured here so that the header band and the layout below both use the
      // current font.
      lineHeight = GraphicsHelper.getFontHeight(null);
      // the first pass only shows the wait message
      if (pageWaitShown == 0)
      {
        pageWaitShown = 1;
        GraphicsHelper.setColor(graphics, 0);
        GraphicsHelper.fillRect(graphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GraphicsHelper.setColor(graphics, 16777215);
        String waitText = Strings.get("w");
        GraphicsHelper.drawText(graphics, waitText, (GameCanvas.canvasWidth - GraphicsHelper.stringWidth(GraphicsHelper.getFont(graphics), waitText)) / 2, (GameCanvas.canvasHeight - lineHeight) / 2, 0);
        return;
      }
      // On the second pass the latch is reset, so the next rebuild again starts with the wait
      // message.
      pageWaitShown = 0;
      updateFlag = 0;
      // -1 never equals a scroll line, so the body is always repainted after a rebuild.
      lastScrollLine = -1;
      // The body starts four lines down, below the title row; for example, a lineHeight of 12
      // gives 48.
      bodyTop = (lineHeight + 3 * lineHeight);
      textArea.clear();
      // A body string of exactly "!" is replaced by the fixed credits text.
      if (texts[1].compareTo("!") == 0) {
        textArea.append("%bBubble Bobble%b\n\n© Example Studio\n\n2006\n\nV1.4.9");
      } else {
        textArea.append(texts[1]);
      }
      // The layout keeps a 4-pixel margin on each side and leaves two line heights free at the
      // bottom of the canvas.
      textArea.setArea(4, bodyTop, 4 + screenWidth - 8, GameCanvas.canvasHeight - 2 * lineHeight, 0);
      int visibleLines = textArea.visibleLines;
      int lineCount;
      // pad the text so it fills at least one page
      if ((lineCount = textArea.size) < visibleLines)
      {
        // For example, 10 visible lines and 6 laid-out lines append 4 newlines, and the layout is
        // then redone so that lineCount reflects the padding.
        int missing = visibleLines - lineCount;
        for (lineCount = 0; lineCount < missing; lineCount++) {
          textArea.append("\n");
        }
        textArea.setArea(4, bodyTop, 4 + screenWidth - 8, GameCanvas.canvasHeight - 2 * lineHeight, 0);
      }
    }
    GraphicsHelper.setColor(graphics, 0);
    // The scroll line is stored as a byte so that later frames can detect a scroll.
    if ((forceRedraw) || (lastScrollLine != textArea.scrollLine))
    {
      GraphicsHelper.drawText(graphics, "", 0, 0, 0);
      lastScrollLine = (byte)textArea.scrollLine;
      GraphicsHelper.fillRect(graphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
      GraphicsHelper.setColor(graphics, 16777215);
      textArea.draw(graphics, true, true);
    }
    else
    {
      // Only the band above bodyTop is cleared, so the title and arrows are redrawn without
      // repainting the body.
      GraphicsHelper.fillRect(graphics, 0, 0, GameCanvas.canvasWidth, bodyTop);
    }
    GraphicsHelper.setColor(graphics, 16777215);
    GraphicsHelper.drawText(graphics, texts[0], 0, lineHeight, Graphics.HCENTER);
    int titleWidth = GraphicsHelper.stringWidth(null, texts[0]);
    // The left arrow sits two '<' widths to the left of the centered title and is drawn only past
    // page 0.
    int leftX = (screenWidth - titleWidth) / 2 - 2 * GraphicsHelper.charWidth(null, '<');
    int arrowY = lineHeight;
    if (selectedPage > 0) {
      GraphicsHelper.drawChar(graphics, '<', leftX, arrowY, 0);
    }
    // hasNextPage is set by handleKey according to whether a string key exists for the next page.
    if (hasNextPage == 1) {
      GraphicsHelper.drawChar(graphics, '>', (screenWidth + titleWidth) / 2 + GraphicsHelper.charWidth(null, '>'), arrowY, 0);
    }
  }
  
  /**
   * Up and down scroll the body one line. Left and right change the page and set updateFlag so
   * that renderPage rebuilds it. Any other key restores the paging state to its starting values,
   * clears the text and shows the menu.
   */
  public static final void handleKey(int keyCode)
  {
    if (Keys.isUp(keyCode))
    {
      textArea.scroll(-1);
    }
    else if (Keys.isDown(keyCode))
    {
      textArea.scroll(1);
    }
    else if (Keys.isLeft(keyCode))
    {
      if (selectedPage > 0)
      {
        selectedPage = (byte)(selectedPage - 1);
        updateFlag = 1;
      }
    }
    else if (Keys.isRight(keyCode))
    {
      if (hasNextPage == 1)
      {
        selectedPage = (byte)(selectedPage + 1);
        updateFlag = 1;
      }
    }
    else
    {
      lastScrollLine = -1;
      selectedPage = -1;
      hasNextPage = 1;
      updateFlag = 1;
      textArea.clear();
      sleepAndGC();
      GameCanvas.showMenu();
      return;
    }
    // This checks for the next page's key; for example, on page 2 it looks for "h3". Together with
    // selectedPage > 0, it bounds the page range.
    hasNextPage = (byte)(Strings.contains("h" + (selectedPage + 1)) ? 1 : 0);
  }
  
  /**
   * Clears currentBgm so the music is chosen again, and reports a score of 0 instead of score when
   * cheatUsed is 1.
   */
  private static void exitToMenu()
  {
    GameCanvas.stopGame();
    currentBgm = -1;
    updateResources();
    GraphicsHelper.reset();
    if (cheatUsed == 1) {
      GameCanvas.endGame(true, 0);
    } else {
      GameCanvas.endGame(true, score);
    }
  }
  
  /**
   * Forces a level-select repaint and clears the key timer; key 110 also jumps the selection to
   * maxLevel. The key is returned unchanged.
   */
  public static int afterKey(int menuItem)
  {
    needsRepaint = true;
    if (menuItem == 110) {
      selectedLevel = maxLevel;
    }
    GameCanvas.keyTimer = 0;
    return menuItem;
  }
  
  /**
   * Up and down toggle focusRow between the level number (0) and the label row (1). Fire returns 2
   * on row 0; on row 1 it returns 1 after resetting selectedLevel. Every other key returns result.
   */
  public static int handleLevelKey(int keyCode, int result)
  {
    if ((Keys.isUp(keyCode)) || (Keys.isDown(keyCode)))
    {
      needsRepaint = true;
      focusRow = (focusRow == 0 ? 1 : 0);
    }
    else
    {
      if (Keys.isFire(keyCode))
      {
        if (focusRow == 0) {
          return 2;
        }
        selectedLevel = 0;
        return 1;
      }
      if (focusRow == 0)
      {
        if (Keys.isLeft(keyCode))
        {
          // Stepping left below 0 wraps around to maxLevel.
          selectedLevel -= 1;
          if (selectedLevel < 0) {
            selectedLevel = maxLevel;
          } else if (selectedLevel > maxLevel) {
            selectedLevel = 0;
          }
          // stepDirection records the step direction, which paintLevelSelect uses to offset the
          // bubble and number for one frame.
          stepDirection = -1;
          needsRepaint = true;
        }
        else if (Keys.isRight(keyCode))
        {
          // Stepping right past maxLevel wraps to 0; for example, with maxLevel 3, a selectedLevel
          // of 3 becomes 0.
          selectedLevel += 1;
          if (selectedLevel < 0) {
            selectedLevel = maxLevel;
          } else if (selectedLevel > maxLevel) {
            selectedLevel = 0;
          }
          stepDirection = 1;
          needsRepaint = true;
        }
      }
    }
    return result;
  }
  
  /**
   * Paints the title, a 32-pixel bubble showing the 1-based level number, the "mba" label, and '='
   * markers around the focused row. It always returns false.
   */
  public static boolean paintLevelSelect(Graphics graphics)
  {
    needsRepaint = true;
    if (needsRepaint)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      GraphicsHelper.setColor(graphics, 0);
      GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
      GraphicsHelper.drawImage(graphics, GameCanvas.titleImage, screenWidth / 2, 2, Graphics.HCENTER | Graphics.LEFT);
      if (spriteSheet == null) {
        // The sheet is loaded on first use and then kept.
        spriteSheet = GraphicsHelper.loadImage("/bubbles.png");
      }
      int fontHeight = GraphicsHelper.getFontHeight(null);
      int boxX = (screenWidth - 32) / 2;
      // A stepDirection of -1 or 1 shifts the bubble by 4 pixels (1*16/4 = 4); a value of 0 leaves it
      // centered.
      int bubbleX = boxX + stepDirection * 16 / 4;
      int leftMarkX = boxX - GraphicsHelper.stringWidth(null, "=") - 4 - 4;
      int rightMarkX = boxX + 32 + 4 + 4;
      int numberX = boxX + (32 - GraphicsHelper.stringWidth(null, "" + (selectedLevel + 1))) / 2 + stepDirection * 16 / 4;
      int labelX = (screenWidth - GraphicsHelper.stringWidth(null, Strings.get("mba"))) / 2;
      // Vertically centers a block of about five text lines in the space between the title image
      // and the footer image, each with its 2-pixel margin.
      int top = 2 + GameCanvas.titleImage.getHeight() + (screenHeight - GameCanvas.footerImage.getHeight() - 2 - (2 + GameCanvas.titleImage.getHeight())) / 2 - (2 + 5 * fontHeight) / 2;
      int numberY = top + (32 - fontHeight) / 2;
      int labelY = top + 4 * fontHeight + 2;
      GraphicsHelper.setColor(graphics, 16777215);
      // The clip restricts drawing to one 32x32 cell, and offsetting the sheet by 64 in x and y
      // selects the cell at that position.
      graphics.setClip(bubbleX, top, 32, 32);
      GraphicsHelper.drawImage(graphics, spriteSheet, bubbleX - 64, top - 64, 0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      GraphicsHelper.drawText(graphics, "" + (selectedLevel + 1), numberX, numberY, 0);
      GraphicsHelper.drawText(graphics, "<", leftMarkX - 4 - GraphicsHelper.stringWidth(null, "="), numberY, 0);
      GraphicsHelper.drawText(graphics, ">", rightMarkX + GraphicsHelper.stringWidth(null, "=") + 4, numberY, 0);
      if (focusRow == 0)
      {
        GraphicsHelper.drawText(graphics, "=", leftMarkX, numberY, 0);
        GraphicsHelper.drawText(graphics, "=", rightMarkX, numberY, 0);
      }
      GraphicsHelper.drawText(graphics, Strings.get("mba"), labelX, labelY, 0);
      if (focusRow == 1)
      {
        GraphicsHelper.drawText(graphics, "=", labelX - 4 - GraphicsHelper.stringWidth(null, "="), labelY, 0);
        GraphicsHelper.drawText(graphics, "=", labelX + GraphicsHelper.stringWidth(null, Strings.get("mba")) + 4, labelY, 0);
      }
      // The repaint flag is cleared only when no step offset was drawn. stepDirection is then zeroed
      // so that the next frame draws the bubble centered.
      if (stepDirection == 0) {
        needsRepaint = false;
      }
      stepDirection = 0;
      GraphicsHelper.drawImage(graphics, GameCanvas.footerImage, screenWidth / 2, screenHeight - 2 - GameCanvas.footerImage.getHeight(),
              Graphics.HCENTER | Graphics.LEFT);
      drawSparkles(graphics);
    }
    return false;
  }
  
  /**
   * For type 1 and item 110, resets the focus and selection to level 1 and returns the "mls"
   * label. Every other case returns "?".
   */
  public static String getMenuLabel(int itemId, int type)
  {
    switch (type)
    {
    default: 
      break;
    case 1: 
      if (itemId == 110)
      {
        focusRow = 0;
        selectedLevel = 0;
        return Strings.get("mls");
      }
      break;
    }
    return "?";
  }
  
  /**
   * Only maxLevel is written, as one byte, and any write error is ignored; loadState reads back
   * exactly that byte.
   */
  public static final void saveState(DataOutputStream out)
  {
    try
    {
      out.writeByte(maxLevel);
    }
    catch (Exception e) {}
  }
  
  public static final void loadState(DataInputStream in)
  {
    try
    {
      maxLevel = in.readByte();
    }
    catch (Exception e) {}
  }
  private static int lineHeight;
  /**
   * The scroll line last painted by renderPage, or -1 to force a full repaint.
   */
  private static byte lastScrollLine = -1;
  private static byte selectedPage = -1;
  private static byte updateFlag = 1;
  private static byte hasNextPage = 1;
  private static int bodyTop;
  /**
   * The two-step latch in renderPage: 0 paints the wait message and 1 builds the text.
   */
  private static byte pageWaitShown;
  private static int focusRow = 0;
  /**
   * The last step direction (-1, 0 or 1) on the level select.
   */
  private static int stepDirection = 0;
  private static boolean needsRepaint = true;
}
