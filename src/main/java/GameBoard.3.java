/*
 * Runs one game board whose entire state lives in static fields. startLevel resets the counters,
 * player and per-entity arrays, then loadGameData fills the per-level tables from resource files.
 * Each tick, updateBubbles moves pooled floor bubbles, each described by a packed attribute word,
 * through fall, spread, hold and fade stages and hits sprites they touch. moveBubble advances a
 * separate trail of packed tile positions across the same 30-column tile map. setSpriteType fires
 * side effects only when a sprite's type actually changes, and refreshScreen and updateResources
 * load or drop the font and item image according to currentMode.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    private static Scene scene;

    private static IconSprite boardView;
    private static LevelData levelData2;

    private static Random random = null;
    private static int screenWidth;
    private static int screenHeight;
    private static int currentMode;

    private static int score;
    private static int level;
    private static int counter;
    /**
     * Holds TimerItems.dat as rows of 100 bytes; loadGameData puts flat byte n at row n/100,
     * column n%100.
     */
    private static byte[][] mapGrid;

    /**
     * Rows 0 and 1 hold the first 200 bytes of SpecialItems.dat.
     */
    private static byte[][] collisionMap;
    private static Image itemsImage;

    private static Sprite itemSprite;
    private static Image[] frameImages;

    private static Sprite activeLayer = null;
    private static int viewX;
    private static int viewY;
    private static int boardWidth;
    private static int boardHeight;

    /**
     * Tile grid 30 columns wide, read as row*30+column with rows 0..25; a tile whose low three
     * bits are zero blocks both bubbles and the trail.
     */
    private static byte[] tileMap = null;

    private static byte dirX;

    private static int bonusCount3 = 0;
    private static byte nextLevel = 0;
    private static byte comboFlag = 0;
    private static byte cursorActive = 0;
    private static byte levelComplete = 0;
    private static byte crashState = 0;

    private static byte activeState = 1;
    private static byte fireRequest = 0;
    private static byte bonusLevelPending = -2;
    /**
     * bufferA, bufferB, animTable and bufferD each take one 100-byte block of Timers.dat and are
     * indexed by level.
     */
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static byte[] animTable;
    private static byte[] bufferD;
    private static byte drawMode;
    /**
     * Slot 6 is a countdown that checkLevelEnd needs at or below zero, and slot 12 is compared
     * with bufferA[level]*12 there.
     */
    private static int[] timers = null;

    private static int playerX;
    private static int playerY;
    private static byte avatarMode = 0;
    private static byte facing = 0;

    private static int dropTimer;
    private static int moveStep;
    private static int hitCount;
    private static int bounceOffset;
    private static int bonusCount;
    private static byte attackFrames = 0;
    private static boolean attacking = false;

    /**
     * Only its length, 16, is used here, as the colorBuffer value for sprite type 0.
     */
    private static final byte[] cellMap = new byte[]{0, 0, 6, 6, 1, 1, 7, 7, 2, 2, 8, 8, 5, 5, 11, 11};
    /**
     * Only its length, 6, is used here, as the colorBuffer value for sprite type 4.
     */
    private static final byte[] spinFrames = new byte[]{21, 22, 23, 24, 23, 24};

    private static int[] spriteX;
    private static int[] spriteY;

    private static int[] colorBuffer;
    /**
     * Per-sprite bits: bit 0 must be set for bubble hits, bits 2..7 hold the type, bits 8..11 the
     * subtype, bit 16 allows bubble hits, and bit 17 is set for type 0 while facing is 0.
     */
    private static int[] spriteFlags;
    private static byte[] bubbleTable = null;

    /**
     * These six ten-entry tables come from Enemies.dat bytes 60..119, each scaled by 100.
     */
    private static int[] baseFramesA = null;
    private static int[] baseFramesB = null;
    private static int[] altBaseX = null;
    private static int[] altBaseY = null;
    private static int[] enemyPhase = null;
    private static int[] enemyCooldown = null;

    private static int[] edgeTable;

    /**
     * checkLevelEnd reads bits 4..7 and 8..10 of each entry and clears bit 1.
     */
    private static int[] cellInfo;

    private static boolean active;
    /**
     * loadGameData writes SpecialItems.dat bytes 200..228 into the upper 16 bits of the first 29
     * entries.
     */
    private static int[] levelData = null;

    private static int inputFlags = 0;
    private static byte[] levelDataFlags = null;

    private static boolean bubbleRunning;
    private static int bubbleTime2;
    private static int bubbleDirection;
    /**
     * Trail of packed tile positions, direction in bits 16..17, column in bits 8..15 and row in
     * bits 0..7; index 0 is the head and the last index the tail.
     */
    private static int[] aiTargets;
    /**
     * Indexed by a direction code: 0 adds one column, 1 subtracts one column, and 2 adds one row.
     */
    private static byte[][] directionDeltas = new byte[][]{{1, 0}, {-1, 0}, {0, 1}};

    /**
     * Bubble word: bit 0 active, bits 1..2 stage, bits 4..11 width in tiles, bits 12..19 tick
     * counter, and bit 20 set for a rightward spread.
     */
    private static int[] bubbleAttrs;
    private static int[] bubbleX2;
    private static int[] bubbleY;
    private static int[] bubbleDelay;
    private static int[] bubbleSlots;
    private static int activeBubbles;

    /**
     * Only its length, 4, is used, as the tick count for the hold and fade stages.
     */
    private static final byte[] pauseSteps = new byte[]{1, 2, 4, 6};

    /**
     * Bits 0..5 record which of the sprite subtypes 4..9 have reached type 4.
     */
    private static int keyMask;
    private static int[] attackCounts = null;
    private static byte[] audioBuffer;
    private static boolean isMuted;
    private static boolean backdropDrawn;
    private static byte currentBgm = -1;

    private static int comboTimer = 0;
    private static byte cheatPending;

    private static boolean isCredits = false;
    private static boolean introActive = false;
    private static boolean gameOverShown = false;

    private static int flashTicks;
    private static int frameCounter = 0;

    /**
     * checkLevelEnd reads this with a cellInfo field minus one, so that field must lie in 1..8.
     */
    private static final int[] imageIndexTable = new int[]{15, 68, 19, 65, 16, 64, 63, 17};
    /**
     * Filled from the first 100 bytes of ScreenFood.dat.
     */
    private static final byte[] cellBuffer = new byte[100];
    /**
     * Four values for each of 78 cells from FoodItems.dat, scaled by 10, 100, 1000 or 10000
     * depending on cell and column.
     */
    private static int[][] cellValues = new int[78][4];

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
                    colorBuffer[spriteIndex] = cellMap.length;
                    // For type 0, bit 17 copies the global facing: set when facing is 0, cleared
                    // otherwise.
                    if (facing == 0) {
                        spriteFlags[spriteIndex] |= 131072;
                    } else {
                        spriteFlags[spriteIndex] &= ~131072;
                    }
                    return;
                case 1:
                    colorBuffer[spriteIndex] = 180;
                    return;
                case 2:
                    colorBuffer[spriteIndex] = animTable[level] * 12;
                    return;
                case 3:
                default:
                    break;
                case 4:
                    colorBuffer[spriteIndex] = spinFrames.length;
                    int subType;
                    // Type 4 acts on the subtype in bits 8..11, and subtypes outside 1..9 do
                    // nothing.
                    switch (subType = spriteFlags[spriteIndex] >> 8 & 15) {
                        case 1:
                            startBubble(spriteIndex);
                            return;
                        case 2:
                            spawnEnemy2(spriteX[spriteIndex], spriteY[spriteIndex], -1, 3);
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
                            // example subtype 6 sets bit 2, value 4, of keyMask.
                            if (timers[1] < 0) {
                                keyMask |= 1 << subType - 4;
                                cursorActive = isAllKeysPressed() ? 1 : (byte) 0;
                            }
                            return;
                    }
            }
        }
    }

    private static boolean isAllKeysPressed() {
        // True only when bits 0..5 are all set and bits 6..7 are clear; each true result also
        // calls updateEnemies(true, -1, -1) before returning.
        if ((keyMask & 255) == 63) {
            updateEnemies(true, -1, -1);
            return true;
        } else {
            return false;
        }
    }

    private static int spawnBubble(int x, int y, int direction) {
        // Takes a free slot first; a negative slot, y outside 0..200 or 12 bubbles already active
        // all return -1.
        int slot = popPool(bubbleSlots);
        try {
            if (y <= 200 && y >= 0 && activeBubbles != 12 && slot >= 0) {
                // Offsets the bubble by 2 pixels; for example x 40, y 100 gives 42, 102, tile
                // column 5, row 12, index 365, which must be open.
                bubbleX2[slot] = x + 2;
                bubbleY[slot] = y + 2;
                int tileX = bubbleX2[slot] / 8;
                int tileY;
                if ((tileY = bubbleY[slot] / 8) >= 0 && tileY < 26 && (tileMap[tileY * 30 + tileX] & 7) != 0) {
                    // Resets the word to stage 0 (falling) with width and counter zero; only the
                    // direction bit and bit 0 are then set.
                    bubbleDelay[slot] = 0;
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
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            // Any exception returns the popped slot number.
            return slot;
        }
    }

    private static void updateBubbles() {
        try {
            int activeCount = 0;

            // Stops scanning once activeBubbles live entries have been seen, so free slots past
            // the last live one are skipped.
            for (int i = 0; i < bubbleAttrs.length && activeCount < activeBubbles; ++i) {
                if ((bubbleAttrs[i] & 1) <= 0) {
                    continue;
                }

                ++activeCount;

                // only the first sprite the bubble touches is hit
                for (int j = 0; j < spriteFlags.length; ++j) {
                    // (a-b)*(a-c) <= 0 tests that a lies between b and c inclusive: here the
                    // bubble centre row (y+4) must lie within the sprite's 16 pixels.
                    if ((spriteFlags[j] & 1) > 0 && (spriteFlags[j] & 65536) > 0 && (bubbleY[i] + 4 - spriteY[j]) * (bubbleY[i] + 4 - (spriteY[j] + 16)) <= 0) {
                        int width = bubbleAttrs[i] >> 4 & 255;
                        // The sprite centre (x+8) must lie within the bubble's width*8 pixels;
                        // while width is still 0 this passes only when it equals bubbleX2 exactly.
                        if ((spriteX[j] + 8 - bubbleX2[i]) * (spriteX[j] + 8 - (bubbleX2[i] + width * 8)) <= 0) {
                            spawnEntity(j, false, false, 67);
                            advanceProgress(1, 26);
                            break;
                        }
                    }
                }

                int stage;
                switch ((stage = bubbleAttrs[i] >> 1 & 3)) {
                    case 0:
                        // Fixed-point fall of 5000/1000, so 5 pixels per tick with the remainder
                        // kept; y 102 becomes 107.
                        bubbleDelay[i] += 5000;
                        int dy = bubbleDelay[i] / 1000;
                        bubbleDelay[i] = bubbleDelay[i] % 1000;
                        bubbleY[i] += dy;
                        int tileX1 = (bubbleX2[i] + 4) / 8;
                        int tileY;
                        // Probes the tile row at y+8, the row just under the bubble.
                        if ((tileY = (bubbleY[i] + 8) / 8) < 0 || tileY >= 26) {
                            bubbleAttrs[i] &= ~1;
                            pushPool(bubbleSlots, i);
                            --activeBubbles;
                        }

                        // landed: spread along the floor until a gap or a wall
                        if ((tileMap[tileY * 30 + tileX1] & 7) == 0) {
                            // Direction bit 20 picks the spread direction; the bubble then works
                            // in the row above the blocking tile.
                            int step = (bubbleAttrs[i] & 1048576) > 0 ? 1 : -1;
                            --tileY;
                            int startX = tileX1;

                            // Walks at most 30 tiles and steps back from the first tile that is
                            // blocked or has no floor under it.
                            for (int s = 0; s < 30; ++s) {
                                tileX1 += step;
                                if ((tileMap[tileY * 30 + tileX1] & 7) == 0 || (tileMap[(tileY + 1) * 30 + tileX1] & 7) != 0) {
                                    tileX1 -= step;
                                    break;
                                }
                            }

                            // Width counts both end tiles; for example start 5 and stop 9 going
                            // right give width 5, x 40 and the stored x at the left end either
                            // way.
                            int width = Math.abs(startX - tileX1) + 1;
                            bubbleAttrs[i] &= ~4080;
                            bubbleAttrs[i] |= width << 4;
                            bubbleAttrs[i] &= ~1044480;
                            // Enters stage 1 with a counter of 4.
                            bubbleAttrs[i] |= pauseSteps.length << 12;
                            bubbleX2[i] = (step < 0 ? tileX1 : startX) * 8;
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

    private static boolean startBubble(int enemy) {
        // Only one trail runs at a time; a second request returns false until the tail has left
        // the map.
        if (bubbleRunning) {
            return false;
        } else {
            bubbleTime2 = 0;
            // Horizontal direction is the opposite of facing: facing 1 gives code 0, one column
            // right.
            bubbleDirection = facing == 1 ? 0 : 1;
            // Takes the tile holding the sprite's top-left pixel and falls back to the player's
            // tile if that one blocks; false if both block.
            int tileX = (spriteX[enemy] + 8 - 1) / 8;
            int tileY = (spriteY[enemy] + 8 - 1) / 8;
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
                exitDir = bubbleDirection;
            }

            int unusedIndex = 0;
            int xPacked;
            int yPacked;
            // packed as direction << 16 | tile x << 8 | tile y
            int packed = (yPacked = (xPacked = 0 | (tileX & 255) << 8) | (tileY & 255) << 0) | (exitDir & 3) << 16;
            int idx = 0;

            // Every trail entry starts on the same tile, so the trail stretches out from one point
            // as it moves.
            for (int len = aiTargets.length; idx < len; ++idx) {
                aiTargets[idx] = packed;
            }

            bubbleRunning = true;
            activeState = 1;
            return true;
        }
    }

    private static void moveBubble() {
        try {
            if (!bubbleRunning) {
                return;
            } else {
                // Adds 2000 per call, so each call makes two trail steps.
                bubbleTime2 += 2000;
                int steps = bubbleTime2 / 1000;

                for (int step = 0; step < steps; ++step) {
                    bubbleTime2 %= 1000;
                    // Shifts the trail back one slot so each entry follows the one ahead and the
                    // head is rebuilt below.
                    for (int shift = aiTargets.length - 1; shift > 0; --shift) {
                        aiTargets[shift] = aiTargets[shift - 1];
                    }

                    int dir = aiTargets[0] >> 16 & 3;
                    int tileX = aiTargets[0] >> 8 & 255;
                    int tileY = aiTargets[0] >> 0 & 255;
                    // Ends the trail once its tail's row passes 26, past the 26 map rows.
                    if ((aiTargets[aiTargets.length - 1] >> 0 & 255) > 26) {
                        bubbleRunning = false;
                        return;
                    }

                    int nextX = tileX + directionDeltas[dir][0];
                    int nextY = tileY + directionDeltas[dir][1];
                    // The head is cleared and rebuilt field by field; 196608 masks bits 16..17,
                    // 0xff00 the column and -256 clears the row byte.
                    aiTargets[0] = 0;
                    // At or below the last row the head keeps falling and the call returns without
                    // its remaining steps.
                    if (nextY >= 26) {
                        aiTargets[0] &= ~196608;
                        aiTargets[0] |= 131072;
                        aiTargets[0] &= ~'\uff00';
                        aiTargets[0] |= nextX << 8;
                        aiTargets[0] &= -256;
                        aiTargets[0] |= nextY << 0;
                        return;
                    }

                    // Floor under the next tile: a trail that was falling turns sideways, keeping
                    // its direction unless the tile ahead blocks.
                    if ((tileMap[(nextY + 1) * 30 + nextX] & 7) == 0) {
                        // For example head (5,12) falling onto floor at row 14 moves to (5,13); if
                        // (6,13) is open and bubbleDirection is 0 the new head is (5,13) moving
                        // right.
                        if (dir == 2) {
                            int aheadIdx = nextY * 30 + nextX + directionDeltas[bubbleDirection][0];
                            if ((tileMap[aheadIdx] & 7) == 0) {
                                bubbleDirection = bubbleDirection == 1 ? 0 : 1;
                            }

                            aiTargets[0] &= ~196608;
                            aiTargets[0] |= bubbleDirection << 16;
                            aiTargets[0] &= ~'\uff00';
                            aiTargets[0] |= nextX << 8;
                            aiTargets[0] &= -256;
                            aiTargets[0] |= nextY << 0;
                        } else {
                            int checkX;
                            // A trail moving sideways reverses when the tile beyond is off columns
                            // 0..29 or blocks.
                            if ((checkX = nextX + directionDeltas[dir][0]) < 0 || checkX > 29 || (tileMap[nextY * 30 + checkX] & 7) == 0) {
                                bubbleDirection = dir == 1 ? 0 : 1;
                            }

                            aiTargets[0] &= ~196608;
                            aiTargets[0] |= bubbleDirection << 16;
                            aiTargets[0] &= ~'\uff00';
                            aiTargets[0] |= nextX << 8;
                            aiTargets[0] &= -256;
                            aiTargets[0] |= nextY << 0;
                        }
                    } else {
                        // No floor under the next tile, so the head falls (code 2).
                        aiTargets[0] &= ~196608;
                        aiTargets[0] |= 131072;
                        aiTargets[0] &= ~'\uff00';
                        aiTargets[0] |= nextX << 8;
                        aiTargets[0] &= -256;
                        aiTargets[0] |= nextY << 0;
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    private static boolean checkLevelEnd(int index) {
        // With comboFlag set and a valid index, switches that enemy to mode 5 and picks its image
        // from bits 4..7 of cellInfo minus one.
        if (comboFlag == 1 && index >= 0) {
            setEnemyMode(index, 5);
            edgeTable[index] = imageIndexTable[(cellInfo[index] >> 4 & 15) - 1];
            return false;
        } else if (timers[6] <= 0 && crashState == 0) {
            if (level < 99) {
                // -8 clears bits 0..2 of inputFlags, but only below level 99.
                inputFlags &= -8;
            }

            for (int idx = 0; idx < cellInfo.length; ++idx) {
                // -3 clears bit 1, and each entry's speed is reset from its own bits 8..10 and
                // 4..7.
                cellInfo[idx] &= -3;
                setVelocity(idx, cellInfo[idx] >> 8 & 7, cellInfo[idx] >> 4 & 15);
            }

            // For example bufferA[level] of 5 needs timers[12] of at least 60 to mark the level
            // complete.
            if (timers[12] >= bufferA[level] * 12) {
                levelComplete = 1;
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
        dropTimer = 5;
        moveStep = 0;
        hitCount = 0;
        bounceOffset = 0;
        bonusCount = 0;
        timers[7] = 0;
        attackFrames = -1;
        attacking = false;
        // -449 clears bits 6..8 of inputFlags.
        inputFlags &= -449;
        active = false;
        crashState = 0;
        activeState = 1;
        // Normally starts the timers[6] countdown at 36; when isMuted is set the flag is consumed
        // instead and timers[6] keeps its value.
        if (!isMuted) {
            timers[6] = 36;
        } else {
            isMuted = false;
        }

        // avatarMode is set to -1 before changeState(0, 0) runs.
        avatarMode = -1;
        changeState((byte) 0, (byte) 0);

        Display.frameTicks = 0;
    }

    public static void resetTimers() {
        currentMode = 7;
        backdropDrawn = false;
    }

    private static void startLevel() {
        cheatPending = 0;
        score = 0;
        // A positive frameCounter selects the starting level and is then cleared, so it applies to
        // one start only.
        level = frameCounter > 0 ? frameCounter : 0;
        counter = 2;
        frameCounter = 0;
        nextLevel = (byte) level;
        // Caps the board at 240 by 208 with 22 pixels reserved above it; a 176 by 208 screen gives
        // 176 by 186 at viewX 0, viewY 22.
        boardWidth = Math.min(screenWidth, 240) - 0;
        boardHeight = Math.min(screenHeight - 22, 208) - 0;
        viewX = Math.max(0, (screenWidth - boardWidth) / 2);
        viewY = Math.max(22, (screenHeight + 22 - boardHeight) / 2);
        keyMask = 0;
        attackCounts[0] = 0;
        attackCounts[1] = 0;
        comboTimer = 0;
        inputFlags = 0;
        // resetPlayer runs before the array setup calls, so the player state is already cleared
        // when they run.
        resetPlayer();
        layoutHud();
        initPlayerArrays();
        initEnemyArrays();
        initBubbleArrays();
        initBallArrays();
        initAiArray();
        initQueueArrays();
        int idx = 0;

        for (int len = levelData.length; idx < len; ++idx) {
            // Keeps only the upper 16 bits of each entry.
            levelData[idx] &= -65536;
        }

        dirX = 1;
        currentMode = -1;
        if (level > 0) {
            // A level above 0 opens mode 3; level 0 opens mode 5.
            switchMode(3);
        } else {
            switchMode(5);
        }

        loadGameData();
        // bg.bin is read once and reused by every later start.
        if (audioBuffer == null) {
            audioBuffer = DrawUtil.loadResource("/bg.bin");
        }

        DrawUtil.applyBackground(audioBuffer);
        gcAndSleep();
        Display.frameTicks = 0;

    }

    private static void loadGameData() {
        Object unused = null;
        byte[] timerItems;
        // Every resource is optional: a missing file skips its block, and a short one stops that
        // copy with earlier bytes kept.
        if ((timerItems = DrawUtil.loadResource("/TimerItems.dat")) != null) {
            try {
                int idx = 0;

                for (int len = timerItems.length; idx < len; ++idx) {
                    // For example flat byte 250 lands at row 2, column 50.
                    byte row = (byte) (idx / 100);
                    mapGrid[row][(byte) (idx - row * 100)] = timerItems[idx];
                }
            } catch (Exception e) {
            }
        }

        byte[] specialItems;
        if ((specialItems = DrawUtil.loadResource("/SpecialItems.dat")) != null) {
            try {
                int offset;
                for (offset = 0; offset < 200; ++offset) {
                    byte row = (byte) (offset / 100);
                    collisionMap[row][(byte) (offset - row * 100)] = specialItems[offset];
                }

                int slot;
                for (slot = 0; slot < 29; ++slot) {
                    levelData[slot] = 0;
                    // Bytes 200..228 go into the upper 16 bits; a negative byte is sign-extended
                    // and fills every upper bit.
                    levelData[slot] |= specialItems[offset + slot] << 16;
                }

                offset += slot;

                for (int k = 0; k < 29; ++k) {
                    // Bytes 229..257 become the 29 levelDataFlags.
                    levelDataFlags[k] = specialItems[offset + k];
                }
            } catch (Exception e) {
            }
        }

        byte[] specialBubbles;
        if ((specialBubbles = DrawUtil.loadResource("/SpecialBubbleTable.dat")) != null) {
            try {
                int idx = 0;

                for (int len = bubbleTable.length; idx < len; ++idx) {
                    bubbleTable[idx] = specialBubbles[idx];
                }
            } catch (Exception e) {
            }
        }

        byte[] timerData;
        if ((timerData = DrawUtil.loadResource("/Timers.dat")) != null) {
            try {
                int idx = 0;

                for (int len = timerData.length; idx < len; ++idx) {
                    // Four 100-byte blocks in order; a file longer than 400 bytes keeps writing
                    // into bufferD modulo 100.
                    if (idx < 100) {
                        bufferA[idx % 100] = timerData[idx];
                    } else if (idx < 200) {
                        bufferB[idx % 100] = timerData[idx];
                    } else if (idx < 300) {
                        animTable[idx % 100] = timerData[idx];
                    } else {
                        bufferD[idx % 100] = timerData[idx];
                    }
                }
            } catch (Exception e) {
            }
        }

        byte[] screenFood;
        if ((screenFood = DrawUtil.loadResource("/ScreenFood.dat")) != null) {
            try {
                int idx = 0;

                for (int len = cellBuffer.length; idx < len; ++idx) {
                    cellBuffer[idx] = screenFood[idx];
                }
            } catch (Exception e) {
            }
        }

        byte[] enemyData;
        if ((enemyData = DrawUtil.loadResource("/Enemies.dat")) != null) {
            int unused3 = 0;

            try {
                // Skips the first 60 bytes and reads six groups of ten from bytes 60..119.
                for (int idx = 0; idx < 60; ++idx) {
                    if (idx < 10) {
                        baseFramesA[idx] = enemyData[idx + 60] * 100;
                    } else if (idx < 20) {
                        baseFramesB[idx - 10] = enemyData[idx + 60] * 100;
                    } else if (idx < 30) {
                        altBaseX[idx - 20] = enemyData[idx + 60] * 100;
                    } else if (idx < 40) {
                        altBaseY[idx - 30] = enemyData[idx + 60] * 100;
                    } else if (idx < 50) {
                        enemyPhase[idx - 40] = enemyData[idx + 60] * 100;
                    } else {
                        enemyCooldown[idx - 50] = enemyData[idx + 60] * 100;
                    }
                }
            } catch (Exception e) {
            }
        }

        byte[] foodItems;
        if ((foodItems = DrawUtil.loadResource("/FoodItems.dat")) != null) {
            // Reads 4 bytes per cell, 312 in all, with no catch, so this file must hold at least
            // 312 bytes.
            for (int cell = 0; cell < 78; ++cell) {
                for (int sub = 0; sub < 4; ++sub) {
                    if (cell >= 27 && cell <= 53 && sub == 0) {
                        cellValues[cell][sub] = foodItems[cell * 4 + sub] * 100;
                    } else if ((cell == 15 || cell == 17 || cell == 16 || cell == 19 || cell == 63 || cell == 64 || cell == 65) && sub == 1) {
                        cellValues[cell][sub] = foodItems[cell * 4 + sub] * 100;
                    } else if (cell >= 66 && cell <= 76 && sub == 1) {
                        // For example a byte of 5 at cell 70, column 1 becomes 5000.
                        cellValues[cell][sub] = foodItems[cell * 4 + sub] * 1000;
                    } else if (cell == 77 && sub == 1) {
                        cellValues[cell][sub] = foodItems[cell * 4 + sub] * 10000;
                    } else {
                        cellValues[cell][sub] = foodItems[cell * 4 + sub] * 10;
                    }
                }
            }
        }

        gcAndSleep();
    }

    public static int loadResources() {
        // Loads the font only when it is not already loaded, and stops Effects when a boardView
        // exists.
        try {
            if (!DrawUtil.isFontLoaded()) {
                DrawUtil.loadFont("/font.png");
                DrawUtil.setFontActive(true);
            }

            if (boardView != null) {
                Effects.stop();
            }

            gcAndSleep();
        } catch (Exception e) {
        }

        // Always returns -1, whether or not loading threw.
        return -1;
    }

    public static void refreshScreen() {
        try {
            gcAndSleep();
            // The font is kept only in modes 3, 4, 5 and 6.
            if (currentMode != 3 && currentMode != 5 && currentMode != 4 && currentMode != 6) {
                DrawUtil.setFontActive(false);
                DrawUtil.unloadFont();
            }

            if (level < 99) {
                // items.png is loaded once, cut into 16 by 16 frames with a 14 by 15 collision
                // box, and dropped from level 99 up.
                if (itemsImage == null) {
                    itemsImage = DrawUtil.loadImage("/items.png");
                    itemSprite = new Sprite(itemsImage, 0, 0, 16, 16, 117);
                    itemSprite.setCollisionBox(1, 1, 14, 15);
                }
            } else if (itemsImage != null) {
                itemsImage = null;
            }

            Display.frameTicks = 0;
            // Restarts the current music in any mode but 5 and 6 and the credits in mode 3; those
            // cases set drawMode to 1 instead, and mode 3 also clears gameOverShown.
            if (currentMode != 6 && currentMode != 5 && (!isCredits || currentMode != 3)) {
                if (currentBgm >= 0) {
                    Effects.stop();
                    Effects.play(currentBgm, 0);
                }
            } else {
                drawMode = 1;
                if (currentMode == 3) {
                    gameOverShown = false;
                }
            }

            // Reloads flashTicks from timers[0] on every refresh.
            flashTicks = timers[0];
            if (currentMode == 3) {
                introActive = true;
            }

            setFrameSequence(facing);
            gcAndSleep();
        } catch (Exception e) {
        }
    }

    private static void updateResources() {
        // Unlike refreshScreen this also keeps the font in mode 2, and it unloads or loads only
        // when the current state differs.
        if (currentMode != 3 && currentMode != 2 && currentMode != 5 && currentMode != 4 && currentMode != 6) {
            if (DrawUtil.isFontLoaded()) {
                DrawUtil.setFontActive(false);
                DrawUtil.unloadFont();
            }
        } else if (!DrawUtil.isFontLoaded()) {
            DrawUtil.loadFont("/font.png");
            DrawUtil.setFontActive(true);
        }

        gcAndSleep();
    }
}
