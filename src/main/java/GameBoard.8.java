/*
 * Runs a game board's pooled moving objects, its collectible items and the player's contact with
 * nearby board sprites, all held in static state. Enemies and items live in parallel arrays whose
 * slots are taken from and returned to free pools, with packed bit fields in enemyFlags and
 * ballFlags; activeCount and comboCount count the slots in use. Each tick updateItems moves items
 * through their modes, and touching one sends it to collectItem, which scores it or hands it to
 * applyBonus. updateEnemy decides whether the player pushes a nearby sprite, lands on it or falls
 * through to spawnEntity. paintHud draws a centred message over a white screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    private static Scene scene;
    private static int screenWidth;
    private static int screenHeight;
    public static int tileSize = 80;
    private static int currentMode;
    private static int level;
    private static int counter;
    private static byte[][] collisionMap;
    private static Image spriteSheet;
    private static Sprite player;
    private static Sprite bubbleSpriteA;
    private static Sprite itemSprite;
    private static Sprite bubbleBigSprite;
    private static Sprite bulletSprite;
    private static Image[] frameImages;
    private static Image bossImage = null;
    private static Sprite activeLayer = null;
    private static int viewX;
    private static int viewY;
    private static int boardWidth;
    private static int boardHeight;
    private static byte[] tileMap = null;
    private static byte bonusLevel = -1;
    private static int bonusCount3 = 0;
    private static int lastPhase = -1;
    private static byte comboFlag = 0;
    private static byte attackCooldown = 0;
    private static byte fireRequest = 0;
    private static byte bonusLevelPending = -2;
    private static int[] timers = null;
    private static int playerX;
    private static int playerY;
    private static int goalY;
    private static int goalX;
    private static byte avatarMode = 0;
    private static byte facing = 0;
    private static int dropTimer;
    private static int moveStep;
    private static int hitCount;
    private static int bounceOffset;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] heightBuffer;
    private static int[] indexBuffer;
    private static int[] spriteFlags;
    private static final byte[] animFrames = new byte[] {
        8, 9, 10, 11, 12, 13, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 18, 19, 20, 21, 22, 23};
    private static int[] cellInfo;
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
    private static final byte[] dropFrames = new byte[] {8, 7, 6};
    private static final byte[] burstFrames = new byte[] {2, 3, 4};
    private static final byte[] deathFrames = new byte[] {22, 23, 22, 23};
    private static final byte[] bossFrames = new byte[] {24, 25, 26, 27, 28, 29};
    private static int[] enemyFlags;
    private static byte activeCount;
    /**
     * Rows are picked by bit 2 of a sprite's cellInfo (row 0 for objects with no sprite), columns
     * by object kind; a zero speed with a nonzero entry in enemyAccels (kind 4) starts the object
     * at rest and lets the acceleration move it.
     */
    private static final int[][] enemySpeeds = new int[][] {
        {15000, 10000, 12000, 12000, 0, 4000},
        {15000, 10000, 12000, 12000, 0, 6000}};
    private static final int[][] enemyAccels = new int[][] {
        {0, 0, 0, 0, 4000, 0},
        {0, 0, 0, 0, 6000, 0}};
    private static int[] doorSlots;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballVelX;
    private static int[] ballVelY;
    private static int inputFlags = 0;
    private static int[] ballFlags;
    private static int[] ballTimers;
    private static byte comboCount;
    /**
     * Only the lengths of decayTable and deltaTable are used here, to seed timers[4] with 14 and
     * timers[5] with 13.
     */
    private static final byte[] decayTable = new byte[] {2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    private static final byte[] deltaTable = new byte[] {0, -2, 2, -4, 4, -6, 6, -6, 6, -4, 4, -2, 2, 0};
    private static int bonusCount2;
    private static int bossY;
    private static int bossVelX;
    private static int bossVelZ;
    private static int floorY = 0;
    private static boolean gameOverShown = false;
    private static final int[] scoreValues = new int[] {100, 200, 300, 500, 1000, 2000, 3000, 0};
    /**
     * One entry per bonus kind 0 to 28, each an index into scoreValues; kind 9 maps to index 6 and
     * so scores 3000.
     */
    private static final byte[] scoreIndex = new byte[] {
        0, 0, 0, 1, 1, 1, 4, 4, 4, 6, 6, 6, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1, 6, 6, 4};
    /**
     * Indexed as [param][type] for items that are not aligned; bonus items (type 4) never read it
     * because collectItem sends them to applyBonus.
     */
    private static int[][] cellValues = new int[78][4];
    /**
     * Indexed by param for aligned items (bit 25 of ballFlags) instead of cellValues.
     */
    private static final int[] bigScoreValues = new int[] {
        10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000, 80000, 90000};
    /**
     * Returns true when the object is linked to a sprite (bit 2), lies within 8 pixels of the
     * player on both axes and checkLevelEnd(-1) agrees, even when kind is none of the handled
     * values. Kinds 1 and 2 free the slot at once; kinds 3 to 5 set bit 1 and put the length of
     * their animation table into the top byte, so kind 4 stores 4 there.
     */
    private static boolean useItem(int enemy, int kind) {
        if ((enemyFlags[enemy] & 4) > 0 &&
            Math.abs(playerX - enemyX[enemy]) <= 8 &&
            Math.abs(playerY - enemyY[enemy]) <= 8)
        {
            if (checkLevelEnd(-1))
            {
                switch (kind)
                {
                case 1:
                case 2:
                    releaseEnemy(enemy);
                    break;
                case 3:
                    enemyFlags[enemy] |= 2;
                    // Masking with 16777215 clears the top byte before the new frame count is ORed
                    // in; without it the old count would mix with the new one.
                    enemyFlags[enemy] &= 16777215;
                    enemyFlags[enemy] |= bossFrames.length << 24;
                    break;
                case 4:
                    enemyFlags[enemy] |= 2;
                    enemyFlags[enemy] &= 16777215;
                    enemyFlags[enemy] |= deathFrames.length << 24;
                    break;
                case 5:
                    enemyFlags[enemy] |= 2;
                    enemyFlags[enemy] &= 16777215;
                    enemyFlags[enemy] |= burstFrames.length << 24;
                    break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Counts active slots as it meets them and stops once it has seen comboCount of them, so
     * comboCount must always match the number of set active bits. Mode sits in bits 13 to 15 and
     * life in bits 2 to 9. Any exception ends the whole pass for this tick without updating the
     * remaining items.
     */
    private static void updateItems() {
        try {
            int count = 0;
            for (int idx = 0; idx < ballFlags.length && count < comboCount; idx++) {
                if ((ballFlags[idx] & 1) > 0) {
                    count++;
                    int life = ((ballFlags[idx] >> 2) & 255);
                    int type;
                    switch (type = ((ballFlags[idx] >> 13) & 7)) {
                    case 0:
                        if ((ballFlags[idx] & 2) > 0) {
                            if (life > 0) {
                                // 1020 covers bits 2 to 9, so life is cleared and rewritten one
                                // lower; an item with bit 1 set counts down and then moves to mode
                                // 1.
                                ballFlags[idx] &= (~1020);
                                ballFlags[idx] |= ((life - 1) << 2);
                            } else {
                                setBubbleType(idx, 1);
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
                            ballTimers[idx] += step * 400;
                            int drop = ballTimers[idx] / 1000;
                            ballTimers[idx] %= 1000;
                            ballY[idx] -= drop;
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
                        // ballVelY keeps the Y before the 8-pixel fall so findTileBelow can look
                        // between the old and new positions for a landing spot.
                        ballVelY[idx] = ballY[idx];
                        ballY[idx] += 8;
                        if ((ballFlags[idx] & 33554432) > 0) {
                            if (ballY[idx] > floorY) {
                                ballY[idx] = floorY;
                                setBubbleType(idx, 0);
                            }
                        } else {
                            int tile;
                            int landY;
                            if ((tile = collectSpawnTiles(itemSprite, ballX[idx], ballY[idx], 0)) > 0
                                && (landY = findTileBelow(itemSprite, tile, ballVelY[idx], ballX[idx])) >= 0) {
                                ballY[idx] = landY;
                                setBubbleType(idx, 0);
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
     * Takes a free slot from the pool kept in bubbleX and returns it, or returns the negative pool
     * result when the pool is empty. Start positions are also saved in enemyPrevX and bubbleTime.
     * With a sprite index the object is linked to that cell and takes its direction and speed row
     * from cellInfo; without one it is placed 8 pixels out from the player's facing side, with
     * kind 3 going the opposite way to other kinds.
     */
    private static int spawnEnemy2(int x, int y, int spriteIndex, int kind) {
        int enemy = 0;
        try {
            if ((enemy = popPool(bubbleX)) >= 0) {
                int[] startXs = enemyPrevX;
                enemyX[enemy] = x;
                startXs[enemy] = x;
                int[] startYs = bubbleTime;
                enemyY[enemy] = y;
                startYs[enemy] = y;
                enemyFlags[enemy] = 0;
                int direction;
                int speedRow;
                if (spriteIndex >= 0) {
                    enemyFlags[enemy] |= 4;
                    enemyFlags[enemy] &= (~3840);
                    enemyFlags[enemy] |= (spriteIndex << 8);
                    direction = (cellInfo[spriteIndex] & 262144) > 0 ? -1 : 1;
                    speedRow = (cellInfo[spriteIndex] & 2) > 0 ? 1 : 0;
                } else {
                    if (kind == 3) {
                        direction = facing == 1 ? 1 : -1;
                    } else {
                        direction = facing == 1 ? -1 : 1;
                    }
                    enemyX[enemy] += direction * 8;
                    speedRow = 0;
                }
                // With direction -1, row 0 and kind 0 the speed is -15000; only kind 1 starts with
                // a frame count, the length of dropFrames, which is 3.
                bubbleLinked[enemy] = direction * enemySpeeds[speedRow][kind];
                accel[enemy] = enemyAccels[speedRow][kind];
                bubbleColor[enemy] = 0;
                accelFrac[enemy] = 0;
                enemyFlags[enemy] &= (~240);
                enemyFlags[enemy] |= (kind << 4);
                int frames = kind == 1 ? dropFrames.length : 0;
                enemyFlags[enemy] &= 16777215;
                enemyFlags[enemy] |= (frames << 24);
                enemyFlags[enemy] |= 1;
                enemyFlags[enemy] &= (~8);
                activeCount++;
            }
        } catch (Exception ex) {
        }
        return enemy;
    }

    /**
     * Clears the active bit and returns the slot, but leaves the linked bit and sprite index in
     * place, so the linked sprite's cellInfo can still be marked with bit 21 afterwards.
     */
    private static void releaseEnemy(int enemy) {
        enemyFlags[enemy] &= (~1);
        pushPool(bubbleX, enemy);
        activeCount--;
        if ((enemyFlags[enemy] & 4) > 0) {
            int spriteIndex = ((enemyFlags[enemy] >> 8) & 15);
            cellInfo[spriteIndex] |= 2097152;
        }
    }

    /**
     * Both position pairs start at (x, y), so ballVelX/ballVelY hold the spawn point until a
     * falling item overwrites ballVelY. Type goes in bits 10 to 12 and param in bits 16 to 23. The
     * mode is set through setBubbleType before the active bit, and comboCount rises only when a
     * slot was obtained; the slot or the negative pool result is returned.
     */
    private static int spawnItem(int x, int y, int type, int param, int mode, boolean aligned, boolean airborne) {
        int slot = popPool(doorSlots);
        try {
            if (slot >= 0) {
                ballVelX[slot] = x;
                ballVelY[slot] = y;
                ballX[slot] = x;
                ballY[slot] = y;
                ballTimers[slot] = 0;
                ballFlags[slot] = 0;
                ballFlags[slot] &= (~7168);
                ballFlags[slot] |= (type << 10);
                setBubbleType(slot, mode);
                ballFlags[slot] &= (~16711680);
                ballFlags[slot] |= (param << 16);
                ballFlags[slot] |= 1;
                if (airborne) {
                    ballFlags[slot] |= 67108864;
                }
                if (aligned) {
                    ballFlags[slot] |= 33554432;
                }
                comboCount++;
            }
        } catch (Exception ex) {
        }
        return slot;
    }

    /**
     * Must be paired with every successful spawnItem, because updateItems stops counting at
     * comboCount.
     */
    private static void releaseItem(int idx) {
        ballFlags[idx] &= (~1);
        pushPool(doorSlots, idx);
        comboCount--;
    }

    /**
     * Bonus items (type 4) go through applyBonus; others score from bigScoreValues when aligned or
     * from cellValues[param][type]. Types 0, 1 and 4 then advance progress counters, and while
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
                    addScore(cellValues[param][type]);
                }
            }
            switch (type)
            {
            case 0:
                advanceProgress(1, 9);
                break;
            case 1:
                advanceProgress(1, 27);
                break;
            case 4:
                advanceProgress(1, 10);
                break;
            default:
                break;
            }
            if (level < 99)
            {
                setBubbleType(idx, 2);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Each call resets bonusCount3 and bonusLevel before acting, then, except for kind 28, adds
     * the score given by scoreIndex[kind].
     */
    private static void applyBonus(int kind) {
        bonusCount3 = 0;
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
            inputFlags |= 1 << kind;
            break;
        // Cases 5, 4 and 3 fall through on purpose. Kind 5 ends with bonusCount3 = 7, bonusLevel =
        // 2 and level raised by 6; kind 4 with 5, 1 and +4; kind 3 with 3, 0 and +2. The new level
        // is stored in bonusLevelPending before switchMode(2).
        case 5:
            bonusCount3 += 2;
            bonusLevel++;
        case 4:
            bonusCount3 += 2;
            bonusLevel++;
        case 3:
            bonusCount3 += 3;
            level += bonusCount3 - 1;
            bonusLevel++;
            bonusLevelPending = (byte)level;
            switchMode(2);
            break;
        case 9:
            timers[8] = 2;
            bonusCount2 = 240;
            bossY = -57;
            bossVelX = 0;
            bossVelZ = 0;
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
            // Kinds 12 to 21 map to lastPhase 0 to 9.
            lastPhase = kind - 12;
            break;
        case 22:
            inputFlags |= 64;
            inputFlags |= 128;
            inputFlags |= 256;
            break;
        case 23:
            inputFlags |= 4;
            inputFlags |= 2;
            inputFlags |= 1;
            break;
        case 24:
            attackCooldown = 1;
            break;
        case 25:
            timers[4] = decayTable.length - 1;
            break;
        case 26:
            timers[5] = deltaTable.length - 1;
            break;
        case 27:
            timers[6] = 96;
            comboFlag = 1;
            attackCooldown = 1;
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
     * calls spawnEntity. A stationary player (or avatarMode 0) pushes through stepEnemy; otherwise
     * a sprite with bits 2 or 3 of spriteFlags set is tried first for a landing, and then for a
     * slide if the player is still moving horizontally.
     */
    private static void updateEnemy(int idx)
    {
        int deltaX = playerX - spriteX[idx];
        int deltaY = playerY - spriteY[idx];
        if (Math.abs(deltaX) <= 2 && Math.abs(deltaY) <= 2)
        {
            spawnEntity(idx, true, false, -1);
        }
        else if (Math.abs(deltaX) <= 16 && Math.abs(deltaY) <= 16)
        {
            if (avatarMode == 0 || (goalX - playerX == 0 && goalY - playerY == 0))
            {
                stepEnemy(idx, deltaX, deltaY);
            }
            else
            {
                boolean handled = false;
                if ((hitCount != 0 || avatarMode == 2) && (spriteFlags[idx] >> 2 & 63 & 3) > 0)
                {
                    handled = handleLanding(idx, deltaY);
                }
                if (moveStep + bounceOffset != 0 && !handled && (spriteFlags[idx] >> 2 & 63 & 3) > 0)
                {
                    slideEnemy(idx, deltaX);
                }
            }
        }
    }
    /**
     * Deltas run from the sprite to the player. Contact from above or below along the direction
     * given by indexBuffer, or with the player facing away, goes to spawnEntity. Otherwise the
     * player's X is saved in goalX and the player moves by a step clamped to 4..8 pixels and to
     * the gap: spriteX 100, heightBuffer 103, deltaX -10 gives a 4-pixel move to the left.
     */
    private static void stepEnemy(int idx, int deltaX, int deltaY) {
        if (deltaY > -16 && deltaY < 0 &&
            Math.abs(deltaX) <= 8 &&
            indexBuffer[idx] - spriteY[idx] > 0)
        {
            spawnEntity(idx, true, false, -1);
            return;
        }
        if (deltaY < 16 && deltaY > 0 &&
            Math.abs(deltaX) <= 8 &&
            indexBuffer[idx] - spriteY[idx] < 0)
        {
            spawnEntity(idx, true, false, -1);
            return;
        }
        if (deltaX < 0 && facing == 1 || deltaX > 0 && facing == 0)
        {
            spawnEntity(idx, true, false, -1);
            return;
        }
        goalX = playerX;
        int dx = Math.min(8, Math.max(Math.abs(spriteX[idx] - heightBuffer[idx]), 4));
        dx = Math.min(Math.abs(deltaX), dx);
        playerX += dx * (deltaX < 0 ? -1 : 1);
        boolean free = true;
        int tile;
        // A tile hit cancels the free flag even when findTileBeside finds no spot; when it finds
        // one, the player snaps there and the sprite moves to (heightBuffer, indexBuffer - 1).
        if ((tile = Math.abs(collectSpawnTiles(player, playerX, playerY, 0))) > 0)
        {
            int targetX;
            if ((targetX = findTileBeside(player, tile, goalX)) >= 0)
            {
                playerX = targetX;
                fireRequest = 1;
                moveTo(idx, heightBuffer[idx], indexBuffer[idx] - 1);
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
     * Applies only when goalY is at least 16 above the sprite. Key bits 320 land with a 5-pixel
     * bounce toward the facing side, key bit 1 lands without bounce; either sets playerY so the
     * gap is exactly 16, e.g. deltaY -10 moves the player up 6. A hitCount whose sign is opposite
     * to deltaY's goes to spawnEntity.
     */
    private static boolean handleLanding(int idx, int deltaY) {
        int dy = goalY - spriteY[idx];
        if (dy <= -16) {
            boolean landed;
            if (landed = (Display.keyState & 320) != 0) {
                playerY += (16 - Math.abs(deltaY)) * (deltaY < 0 ? -1 : 1);
                changeState((byte)4, facing);
                bounceOffset = facing == 0 ? 5 : -5;
                dropTimer = 2;
            } else if (landed = (Display.keyState & 1) != 0) {
                playerY += (16 - Math.abs(deltaY)) * (deltaY < 0 ? -1 : 1);
                changeState((byte)4, facing);
                bounceOffset = 0;
                dropTimer = 2;
            }
            if (landed) {
                int kind;
                if ((kind = spriteFlags[idx] >> 8 & 15) == 0) {
                    spriteFlags[idx] |= 524288;
                }
                return true;
            }
        }
        if (hitCount < 0 && deltaY > 0 || hitCount > 0 && deltaY < 0) {
            spawnEntity(idx, true, false, -1);
            return true;
        }
        return false;
    }
    /**
     * wasBlocked records tile overlap before the move, so a sprite that already overlapped tiles
     * may keep overlapping. The sprite moves away from the player by at most 8 pixels, the
     * player's own step and the gap, and the push holds only if the gap stays over 8 and spriteX
     * stays within 8..216; every other outcome calls spawnEntity.
     */
    private static void slideEnemy(int idx, int deltaX) {
        boolean wasBlocked = false;
        if (collectSpawnTiles(bubbleSpriteA, spriteX[idx], spriteY[idx], 0) != 0) {
            wasBlocked = true;
        }
        if ((deltaX <= 0 || facing != 0) && (deltaX >= 0 || facing != 1)) {
            int dx = Math.min(8, Math.abs(goalX - playerX));
            dx = Math.min(Math.abs(deltaX), dx);
            dx *= deltaX > 0 ? -1 : 1;
            moveTo(idx, spriteX[idx] + dx, spriteY[idx]);
            int dis;
            if (Math.abs(dis = playerX - spriteX[idx]) > 8 && (collectSpawnTiles(bubbleSpriteA, spriteX[idx], spriteY[idx], 0) == 0 || wasBlocked) && spriteX[idx] >= 8 && spriteX[idx] <= 216) {
                return;
            }
        }
        spawnEntity(idx, true, false, -1);
    }
    /**
     * Sprite metadata sits in tileMap from offset 810, three bytes per sprite (width, height,
     * offset), read unsigned as 0..255; sprite 2 uses bytes 816 to 818.
     */
    private static int getSpriteWidth(int spriteIndex) {
        return tileMap[810 + spriteIndex * 3] & 255;
    }

    private static int getSpriteHeight(int spriteIndex) {
        return tileMap[810 + spriteIndex * 3 + 1] & 255;
    }

    private static int getSpriteOffset(int spriteIndex) {
        return tileMap[810 + spriteIndex * 3 + 2] & 255;
    }
    /**
     * Resets the clip to the whole screen before filling it white, then centres the "w" string in
     * the board area, taking the text as 9 pixels tall: a board 240 wide with a 60-pixel string
     * starts at viewX + 90.
     */
    private static void paintHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        DrawUtil.fillScreen(g, 16777215);
        DrawUtil.drawString(g, Strings.get("w"), viewX
            + (boardWidth - DrawUtil.stringWidth(null, Strings.get("w"))) / 2, viewY + (boardHeight
            - 9) / 2, 0);
        gameOverShown = true;
    }
}
