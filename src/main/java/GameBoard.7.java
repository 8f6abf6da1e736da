/*
 * Runs one tick of movement on a board of 8-pixel tiles, 30 columns wide, for entities, a sweep
 * region and objects. Each entity keeps its whole state packed into cellInfo and moves by adding
 * speeds in thousandths of a pixel. On hitting a tile, helpers snap it back beside the tile.
 * updateState and stepState pick a behaviour from the packed mode and end in applyBehavior, which
 * chains tryBounce and tryMove. Helpers may change the mode through setEnemyMode, so callers read
 * it again afterwards. updateCurrentSprite drives the entity at activeIndex on its own schedule,
 * and updateWorld advances the sweep region and every object in objFlags.
 */
import javax.microedition.lcdui.Image;

public final class GameBoard {

    private static Scene scene;
    private static Sprite player;
    /**
     * Sprite used for every object's tile tests in updateWorld and for the object thrown in
     * updateState.
     */
    private static Sprite bulletSprite;
    private static Sprite backLayer;
    private static Sprite coinSprite;
    private static Sprite fireSprite;
    private static Image bgTiles;
    /**
     * Indexed through spriteIndex, either by an entity's variant or by the fixed slot 6 in
     * moveSprite.
     */
    private static Sprite[] enemySprites;
    /**
     * Row-major map read as row * 30 + column; only each entry's low three bits are tested, and
     * zero marks a cell the floor checks treat as open.
     */
    private static byte[] tileMap = null;
    /**
     * updateWorld uses entry 8 as the sweep's speed index, where a negative value means no sweep,
     * and sets entry 10 to 60 when bossCountdown reaches zero.
     */
    private static int[] timers = null;
    private static int playerX;
    private static int playerY;
    private static int counter;
    /**
     * Left edge of the 32-pixel-wide sweep region; bossY is its top and the region is 57 pixels
     * tall.
     */
    private static int bonusCount2;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] spriteFlags;
    private static final byte[] frameDelays = { 0, 4, 4, 4, 2, 2, 2, 2, 4, 2 };
    private static final byte[] frameOffsets = { 0, 2, 4 };
    private static int viewX;
    private static int viewY;
    private static int[] entityX;
    private static int[] entityY;
    /**
     * Position at the start of a move; snapping helpers use it to choose which side of a tile to
     * put the entity on.
     */
    private static int[] enemyStartX;
    private static int[] enemyStartY;
    private static int[] deltaX;
    private static int[] deltaY;
    /**
     * Per-entity leftovers, in thousandths of a pixel, from horizontal (enemyAnim) and vertical
     * (enemyTimer) steps, so fractional speeds add up over ticks.
     */
    private static int[] enemyAnim;
    private static int[] enemyTimer;
    /**
     * Code stored when an entity is put into mode 5: 66 from the sweep and variant 3 objects, 67
     * from variant 0 objects.
     */
    private static int[] edgeTable;
    private static int activeIndex;
    /**
     * Ticks left before the active entity's next run of moves; reaching zero arms a run, and it
     * stays negative while the run lasts.
     */
    private static int fallDelay;
    /**
     * Count of axis switches; each one shortens the next fallDelay by two ticks, down to a floor
     * of 12.
     */
    private static int bounceCount;
    /**
     * Packed entity state: bit 0 active, bit 3 skipped by object hits, bits 4-7 variant, bits 8-10
     * mode, bits 11-15 a counter or table step (0 to 31), bit 18 facing left, bit 19 moving up,
     * bits 21 and 22 behaviour switches, bits 24-31 a tile row for slope climbs.
     */
    private static int[] cellInfo;
    private static byte[][] collisionMap;
    /**
     * Hits left on the level 99 target area; the hit that brings it to exactly zero sets
     * bossTurnedRight.
     */
    private static int bossCountdown;
    private static boolean bossTurnedRight;
    /**
     * bossMinX is the left edge and bossMaxX the top edge of the 64 by 64 area hit by variant 3
     * objects on level 99.
     */
    private static int bossMinX;
    private static int bossMaxX;
    private static int level;
    private static int screenWidth;
    private static int bossY;
    private static int[] enemyX;
    private static int[] enemyY;
    /**
     * Object x before this tick's steps, used by findTileBeside to snap a blocked object back
     * toward where it came from.
     */
    private static int[] enemyPrevX;
    private static int[] bubbleTime;
    /**
     * Signed horizontal object speed in thousandths of a pixel; the sign gives the direction, and
     * zero sends the object to the falling branch.
     */
    private static int[] bubbleLinked;
    private static int[] accel;
    private static int[] bubbleColor;
    private static int[] accelFrac;
    private static Image[] frameImages;
    private static byte[] spriteIndex;
    /**
     * The lengths of these arrays serve as the tick countdowns written into an object's top byte
     * when it starts dying.
     */
    private static final byte[] burstFrames = { 2, 3, 4 };
    private static final byte[] deathFrames = { 22, 23, 22, 23 };
    private static final byte[] bossFrames = { 24, 25, 26, 27, 28, 29 };
    /**
     * Packed object state: bit 0 active, bit 1 dying, bit 3 returning (variant 2), bits 4-7
     * variant, bits 8-11 a bound entity index, bits 24-31 a countdown.
     */
    private static int[] objFlags;
    private static byte activeCount;
    // Horizontal and vertical step speeds, in thousandths of a pixel, indexed by timers[8].
    private static final int[] baseFrequencies = { 29333, 22000, 14667 };
    /**
     * Paired with baseFrequencies in reverse order: index 0 gives a mostly leftward path, 2 a
     * mostly downward one, and 1 a 45-degree one.
     */
    private static final int[] reverseFrequencies = { 14667, 22000, 29333 };
    private static int bossVelX;
    private static int bossVelY;
    /**
     * Vertical speeds in thousandths of a pixel, taken one entry per tick in mode 1; the 13
     * entries fit the 5-bit counter, and stepping past the end switches to mode 3.
     */
    private static final int[] VELOCITY_TABLE = { 
        -7000, -5000, -2000, -1000, -1000, 0, 0, 0, 1000, 1000, 2000, 5000, 7000 
    };

    /**
     * Mode 0 looks for a floor, ledge or slope to act on, mode 1 steps the speed table, and mode 4
     * counts down and then throws an object. Every mode except 4 then ends in applyBehavior.
     */
    private static void updateState(int idx, int state, int arg) {
        if (state == 0) {
            // A true result means the entity was snapped onto a floor and put in mode 3, so
            // nothing else is tried.
            if (!checkWallHit(idx)) {
                // With bit 22 set, the entity acts only when it is within 16 pixels of the
                // player's height. If bit 21 is also set and the player is more than 64 pixels
                // away horizontally, it starts the mode 4 throw.
                if ((cellInfo[idx] & 0x400000) > 0) {
                    if (Math.abs(playerY - entityY[idx]) <= 16) {
                        if ((cellInfo[idx] & 0x200000) > 0) {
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
            state = (cellInfo[idx] >> 8) & 7;
        } else if (state == 1) {
            // Step through the vertical speed table.
            if (arg < VELOCITY_TABLE.length) {
                deltaY[idx] = VELOCITY_TABLE[arg];
                cellInfo[idx] &= ~0xf800;
                // Storing arg + 1 makes the next call read the following entry; e.g. arg 12 writes
                // 7000 and stores 13, so the call after that switches to mode 3.
                cellInfo[idx] |= (arg + 1) << 11;
            } else {
                setEnemyMode(idx, 3);
            }
            state = (cellInfo[idx] >> 8) & 7;
        } else if (state == 4) {
            // Count down, then spawn an object beside the entity.
            if (arg - 1 > 0) {
                cellInfo[idx] &= ~0xf800;
                cellInfo[idx] |= (arg - 1) << 11;
                return;
            }
            // The object starts 16 pixels ahead in the facing direction, e.g. x 100 facing left
            // gives 84.
            int spawnX = entityX[idx] + (((cellInfo[idx] & 0x40000) > 0) ? -16 : 16);
            int spawnY = entityY[idx];
            int bubble = spawnEnemy2(spawnX, spawnY, idx, 5);
            // Clearing bit 21 stops mode 0 from starting another throw.
            cellInfo[idx] &= ~0x200000;
            // An object that starts inside the band 8 < x, x + 16 < 232 and already overlaps a
            // tile is snapped beside it and bursts at once. One that starts outside the band is
            // pinned to 0 or 224 and bursts there.
            if (enemyX[bubble] > 8 && enemyX[bubble] + 16 < 232) {
                int tileX;
                if ((tileX = collectSpawnTiles(bulletSprite, enemyX[bubble], enemyY[bubble], 0)) > 0) {
                    int snapX;
                    if ((snapX = findTileBeside(bulletSprite, tileX, enemyPrevX[bubble])) <= 0)
                        snapX = enemyX[bubble];
                    enemyX[bubble] = snapX;
                    objFlags[bubble] |= 2;
                    objFlags[bubble] &= 0xffffff;
                    // The top byte is cleared first so the 3-tick burstFrames countdown stands
                    // alone.
                    objFlags[bubble] |= burstFrames.length << 24;
                }
            } else {
                enemyX[bubble] = (bubbleLinked[bubble] < 0) ? 0 : 224;
                objFlags[bubble] |= 2;
                objFlags[bubble] &= 0xffffff;
                objFlags[bubble] |= burstFrames.length << 24;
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
            int dirX = ((cellInfo[index] & 0x40000) > 0) ? -1 : 1;
            // e.g. a speed of 2500 from a zero remainder moves 2 pixels and keeps 500; the next
            // tick moves 3 and keeps 0.
            enemyAnim[index] += Math.abs(deltaX[index]);
            int px = enemyAnim[index] / 1000;
            enemyAnim[index] %= 1000;
            entityX[index] += dirX * px;
            int tileX = collectSpawnTiles(enemySprites[spriteIndex[6]], entityX[index], entityY[index], 1);
            if (tileX > 0) {
                int snapX;
                if ((snapX = findTileBeside(enemySprites[spriteIndex[6]], tileX, enemyStartX[index])) > 0) {
                    entityX[index] = snapX;
                    cellInfo[index] ^= 0x40000;
                }
            }
        }
        // This vertical step runs even when deltaY is zero, so the tile test still happens every
        // call.
        int dirY = ((cellInfo[index] & 0x80000) > 0) ? -1 : 1;
        enemyTimer[index] += Math.abs(deltaY[index]);
        int py = enemyTimer[index] / 1000;
        enemyTimer[index] %= 1000;
        entityY[index] += dirY * py;
        int tileY = collectSpawnTiles(enemySprites[spriteIndex[6]], entityX[index], entityY[index], 1);
        if (tileY > 0) {
            int snapY;
            if ((snapY = findTileAbove(enemySprites[spriteIndex[6]], tileY, enemyStartY[index])) > 0) {
                entityY[index] = snapY;
                cellInfo[index] ^= 0x80000;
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
    private static void stepState(int idx, int state, int arg) {
        if (state == 0) {
            if (!checkWallHit(idx)) {
                // With bit 22 set, only a ledge jump toward a player at the same height or above
                // is tried.
                if ((cellInfo[idx] & 0x400000) > 0) {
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
            if (arg < VELOCITY_TABLE.length) {
                deltaY[idx] = VELOCITY_TABLE[arg];
                cellInfo[idx] &= ~0xf800;
                cellInfo[idx] |= (arg + 1) << 11;
            } else {
                setEnemyMode(idx, 3);
            }
        }
        applyBehavior(idx, (cellInfo[idx] >> 8) & 7);
    }

    /**
     * The entity at activeIndex waits fallDelay ticks, then makes nine 6-pixel moves toward the
     * player along one axis and switches axis. It enters mode 5 on touching the player if
     * checkLevelEnd(-1) returns true.
     */
    private static void updateCurrentSprite() {
        int state = (cellInfo[activeIndex] >> 8) & 7;
        int stateTimer = (cellInfo[activeIndex] >> 11) & 0x1f;
        switch (state) {
            case 0: {
                // Exactly zero loads the counter with 10; the run starts on the next tick.
                fallDelay--;
                if (fallDelay == 0) {
                    cellInfo[activeIndex] &= ~0xf800;
                    cellInfo[activeIndex] |= 10 << 11;
                } else if (fallDelay < 0) {
                    // The 10 counts give nine moves (54 pixels). The next fallDelay is 36 - 2 *
                    // bounceCount, e.g. 34 after the first switch and 12 from the twelfth switch
                    // on.
                    if (--stateTimer == 0) {
                        // Switch between horizontal and vertical movement.
                        fallDelay = Math.max(12, 36 - ++bounceCount * 2);
                        cellInfo[activeIndex] ^= 0x400000;
                    } else {
                        cellInfo[activeIndex] &= ~0xf800;
                        cellInfo[activeIndex] |= stateTimer << 11;
                        int px = 6000;
                        if ((cellInfo[activeIndex] & 0x400000) > 0) {
                            // Horizontal movement.
                            enemyAnim[activeIndex] += px;
                            int moveX = enemyAnim[activeIndex] / 1000;
                            enemyAnim[activeIndex] %= 1000;
                            // When the entity is aligned with the player on this axis, it moves in
                            // the positive direction.
                            entityX[activeIndex] += (playerX - entityX[activeIndex] < 0) ? -moveX : moveX;
                        } else {
                            // Vertical movement.
                            enemyTimer[activeIndex] += px;
                            int moveY = enemyTimer[activeIndex] / 1000;
                            enemyTimer[activeIndex] %= 1000;
                            entityY[activeIndex] += (playerY - entityY[activeIndex] < 0) ? -moveY : moveY;
                        }
                    }
                }
                // Player collision check.
                if (Math.abs(playerX - entityX[activeIndex]) < 16 && Math.abs(playerY - entityY[activeIndex]) < 16) {
                    // Touching means under 16 pixels apart on both axes.
                    if (checkLevelEnd(-1)) {
                        setEnemyMode(activeIndex, 5);
                    }
                }
                // Face player.
                cellInfo[activeIndex] &= ~0x40000;
                // 262144 is bit 18, so the entity faces left exactly when the player is to its
                // left.
                cellInfo[activeIndex] |= (playerX < entityX[activeIndex]) ? 262144 : 0;
                break;
            }
            case 3: {
                // Mode 3 is a pause that counts down and then returns to mode 0.
                if (--stateTimer == 0) {
                    setEnemyMode(activeIndex, 0);
                    return;
                }
                cellInfo[activeIndex] &= ~0xf800;
                cellInfo[activeIndex] |= stateTimer << 11;
                break;
            }
            case 5: {
                // Count down, then deactivate.
                if (--stateTimer == 0) {
                    // -2 clears only bit 0, deactivating the slot and keeping the rest of its
                    // state.
                    cellInfo[activeIndex] &= -2;
                    return;
                }
                cellInfo[activeIndex] &= ~0xf800;
                cellInfo[activeIndex] |= stateTimer << 11;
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
            cellInfo[idx] ^= 0x40000;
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
    private static boolean checkWallHit(int idx) {
        int eX = entityX[idx] / 8;
        int px;
        if (entityX[idx] % 8 < 4)
            px = eX;
        else
            px = eX + 1;
        // y + 16 + 1 is one pixel below the entity's bottom edge.
        int tY = (entityY[idx] + 16 + 1) / 8;
        if ((tileMap[tY * 30 + px] & 7) == 0 || (tileMap[tY * 30 + px + 1] & 7) == 0)
            return false;
        entityX[idx] = px * 8;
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
        int px;
        if (entityX[idx] % 8 < 4)
            px = eX;
        else
            px = eX + 1;
        // scanTop is at least 1, so the stored row entryY - 1 is never negative.
        int scanTop = Math.max(entityY[idx] / 8 - 4, 1);
        int scanBot = entityY[idx] / 8;
        boolean found = false;
        int slopeDirection = 0;
        int entryY;
        for (entryY = scanTop; entryY < scanBot && !found; entryY++) {
            boolean a = (tileMap[entryY * 30 + px] & 7) == 0;
            boolean b = (tileMap[entryY * 30 + px + 1] & 7) == 0;
            boolean c = (tileMap[(entryY + 1) * 30 + px] & 7) == 0;
            boolean d = (tileMap[(entryY + 1) * 30 + px + 1] & 7) == 0;
            // a and b test the upper row, c and d the row below. An open cell below both closed
            // upper tiles gives zero speed; a diagonal pattern gives a negative or positive speed.
            if ((c || d) && !a && !b) {
                slopeDirection = 0;
                found = true;
            } else if (c && b && !a) {
                // The divisor is (scanBot - entryY + 1) * 8000 / 5000 in integers and is at least
                // 3; e.g. scanBot 12 and entryY 9 give 32000 / 5000 = 6 and a speed of -1333.
                slopeDirection = -8000 / ((scanBot - (entryY - 1)) * 1000 * 8 / 5000);
                found = true;
            } else if (d && a && !b) {
                slopeDirection = 8000 / ((scanBot - (entryY - 1)) * 1000 * 8 / 5000);
                found = true;
            }
        }
        // The loop's increment runs once more after a match, so this steps back to the matched
        // row.
        entryY--;
        if (found) {
            enemyStartX[idx] = entityX[idx];
            entityX[idx] = px * 8;
            setEnemyMode(idx, 2);
            deltaX[idx] = slopeDirection;
            cellInfo[idx] &= 0xffffff;
            cellInfo[idx] |= (entryY - 1) << 24; // Store end Y.
        }
        return found;
    }

    private static boolean checkLedgeAhead(int idx) {
        int eX = entityX[idx] / 8;
        int px;
        // Here a remainder of exactly 4 rounds down, while the other floor checks round it up.
        if (entityX[idx] % 8 <= 4)
            px = eX;
        else
            px = eX + 1;
        int tY = (entityY[idx] + 16 + 1) / 8;
        int matchCount = 0;
        int direction = ((cellInfo[idx] & 0x40000) > 0) ? -1 : 1;
        // Starting at the leading tile and stepping in the facing direction, two closed tiles in a
        // row align the entity and start mode 1.
        for (int i = 0; i < 3; i++) {
            int tileX = (((cellInfo[idx] & 0x40000) > 0) ? px : px + 1) + direction * i;
            // Cells past either side of the map count as open and reset the run.
            if (tileX < 0 || tileX >= 30 || (tileMap[tY * 30 + tileX] & 7) == 0) {
                matchCount = 0;
            } else {
                matchCount++;
            }
            if (matchCount == 2) {
                enemyStartX[idx] = entityX[idx];
                entityX[idx] = px * 8;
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
        int spriteVariant = (cellInfo[idx] >> 4) & 0xf;
        int tileX;
        if (deltaX[idx] == 0)
            return false;
        advanceX(idx);
        if ((tileX = collectSpawnTiles(enemySprites[spriteIndex[spriteVariant]], entityX[idx], entityY[idx], 0)) > 0) {
            int snapX;
            if ((snapX = findTileBeside(enemySprites[spriteIndex[spriteVariant]], tileX, enemyStartX[idx])) > 0) {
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
        int spriteVariant = (cellInfo[idx] >> 4) & 0xf;
        int stateTimer = (cellInfo[idx] >> 11) & 0x1f;
        // In mode 2 the counter first runs down with no movement, flipping facing on odd values;
        // e.g. a counter of 4 flips at 3 and 1, which leaves the facing as it was.
        if (currentState == 2 && stateTimer > 0) {
            cellInfo[idx] &= ~0xf800;
            cellInfo[idx] |= (stateTimer - 1) << 11;
            if ((stateTimer & 1) > 0) {
                cellInfo[idx] ^= 0x40000;
            }
            return false;
        } else if (deltaY[idx] != 0) {
            advanceY(idx);
            if (currentState == 2) {
                // Slope: check end.
                int endY = ((cellInfo[idx] >> 24) & 0xff) * 8;
                // The climb ends in mode 3 once an entity that started below the stored row
                // reaches it or passes it going up.
                if (enemyStartY[idx] > endY) {
                    if (entityY[idx] <= endY) {
                        setEnemyMode(idx, 3);
                        return false;
                    }
                }
            } else {
                int tileX;
                if ((tileX = collectSpawnTiles(enemySprites[spriteIndex[spriteVariant]], entityX[idx], entityY[idx],
                        0)) > 0) {
                    int snapY;
                    // Unlike the other snap tests, a result of 0 is accepted here.
                    if ((snapY = findTileBelow(enemySprites[spriteIndex[spriteVariant]], tileX, enemyStartY[idx],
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
                if (bonusCount2 >= viewX - 32 && bossY <= viewY + 208) {
                    // e.g. index 0 moves about 29 pixels left and 14 or 15 down per tick, carrying
                    // the remainders.
                    bossVelX += baseFrequencies[timers[8]];
                    int dx = bossVelX / 1000;
                    bossVelX %= 1000;
                    bonusCount2 -= dx;
                    bossVelY += reverseFrequencies[timers[8]];
                    int mdy = bossVelY / 1000;
                    bossVelY %= 1000;
                    bossY += mdy;
                    int centerX = 0, centerY = 0;
                    for (int j = 0; j < spriteFlags.length; j++) {
                        // Only sprites with bits 0 and 16 set are tested, using the centre 8
                        // pixels in from the corner.
                        if ((spriteFlags[j] & 0x01) > 0 && (spriteFlags[j] & 0x10000) > 0) {
                            centerX = spriteX[j] + 8;
                            centerY = spriteY[j] + 8;
                            if (centerX >= bonusCount2 && centerX <= bonusCount2 + 32 && centerY >= bossY
                                    && centerY <= bossY + 57) {
                                spawnEntity(j, false, false, 66);
                            }
                        }
                    }
                    for (int x = 0; x < cellInfo.length; x++) {
                        // Entities already in mode 5 are skipped.
                        if ((cellInfo[x] & 0x01) > 0 && ((cellInfo[x] >> 8) & 0x7) != 5) {
                            centerX = entityX[x] + 8;
                            centerY = entityY[x] + 8;
                            if (centerX >= bonusCount2 && centerX <= bonusCount2 + 32 && centerY >= bossY
                                    && centerY <= bossY + 57) {
                                setEnemyMode(x, 5);
                                edgeTable[x] = 66;
                            }
                        }
                    }
                } else {
                    if (--timers[8] >= 0) {
                        bonusCount2 = 240;
                        bossY = -57;
                        bossVelX = 0;
                        bossVelY = 0;
                    }
                }
            }
            // The loop stops as soon as activeCount is not positive.
            for (int k = 0; k < objFlags.length && 0 < activeCount; k++) {
                int spriteVariant = (objFlags[k] >> 4) & 0xf;
                if ((objFlags[k] & 0x01) > 0) {
                    if ((objFlags[k] & 0x02) > 0) {
                        // e.g. a countdown of 3 is stored as 2, then 1, and the object is released
                        // on the third tick.
                        int deathTimer = (objFlags[k] >> 24) & 0xff;
                        if (--deathTimer > 0) {
                            objFlags[k] &= 0x00ffffff;
                            objFlags[k] |= deathTimer << 24;
                        } else {
                            releaseEnemy(k);
                        }
                        continue;
                    }
                    if (bubbleLinked[k] != 0) {
                        boolean stop = false;
                        int pg = 0;
                        bubbleColor[k] += Math.abs(bubbleLinked[k]);
                        int fd = bubbleColor[k] / 1000;
                        bubbleColor[k] %= 1000;
                        // mc is fd / 8 rounded up, e.g. 19 pixels make steps of 8, 8 and 3, so
                        // each tile test sees at most 8 pixels of movement.
                        int mc = fd / 8;
                        if (mc * 8 < fd)
                            mc++;
                        enemyPrevX[k] = enemyX[k];
                        // Move in steps of at most 8 pixels.
                        for (int m = 0; m < mc && !stop; m++) {
                            int ff = 8;
                            if (pg + 8 > fd)
                                ff = fd - pg;
                            pg += ff;
                            enemyX[k] += (bubbleLinked[k] < 0) ? -ff : ff;
                            // Variants with no case here, such as 4, just move and then reach
                            // useItem.
                            switch (spriteVariant) {
                                case 0: {
                                    // Variant 0 passes through every active entity that is not
                                    // excluded and not variant 9 when within 8 pixels on both
                                    // axes, putting each into mode 5 with code 67. It is released
                                    // on leaving the band.
                                    if (enemyX[k] > 8 && enemyX[k] + 16 < 232) {
                                        for (int l = 0; l < cellInfo.length; l++) {
                                            if ((cellInfo[l] & 0x01) != 0 && (cellInfo[l] & 0x08) == 0
                                                    && ((cellInfo[l] >> 4) & 0xf) != 9
                                                    && (Math.abs(entityX[l] - enemyX[k]) <= 8
                                                            && Math.abs(entityY[l] - enemyY[k]) <= 8)) {
                                                setEnemyMode(l, 5);
                                                edgeTable[l] = 67;
                                            }
                                        }
                                    } else {
                                        stop = true;
                                        // continue resumes the step loop, which ends because stop
                                        // is set, so useItem is skipped.
                                        releaseEnemy(k);
                                        continue;
                                    }
                                    break;
                                }
                                case 1: {
                                    // Variant 1 lowers its top-byte counter once per step,
                                    // stopping at zero.
                                    int bounceCount = (objFlags[k] >> 24) & 0xff;
                                    if (bounceCount > 0) {
                                        objFlags[k] &= 0x00ffffff;
                                        objFlags[k] |= (bounceCount - 1) << 24;
                                    }
                                    if (enemyX[k] > 8 && enemyX[k] + 16 < 232) {
                                        if (collectSpawnTiles(bulletSprite, enemyX[k], enemyY[k], 0) > 0) {
                                            stop = true;
                                            releaseEnemy(k);
                                            continue;
                                        }
                                    } else {
                                        stop = true;
                                        releaseEnemy(k);
                                        continue;
                                    }
                                    break;
                                }
                                case 2: {
                                    // Bit 3 marks the return trip, and bits 8-11 name the entity
                                    // it returns to.
                                    if ((objFlags[k] & 0x8) > 0) {
                                        int boundEnemy = ((objFlags[k] >> 8) & 0xf);
                                        if ((cellInfo[boundEnemy] & 0x01) != 0
                                                && (cellInfo[boundEnemy] & 0x08) == 0
                                                && (cellInfo[boundEnemy] >> 8 & 0x7) != 5) {
                                            // While that entity is live, the object is released
                                            // within 16 pixels of it horizontally. Otherwise it is
                                            // released on a tile overlap or on leaving the band.
                                            if (Math.abs(entityX[boundEnemy] - enemyX[k]) < 16) {
                                                stop = true;
                                                releaseEnemy(k);
                                                continue;
                                            }
                                        } else if (!(enemyX[k] >= 8
                                                && enemyX[k] + 16 <= 232)
                                                || (collectSpawnTiles(bulletSprite, enemyX[k],
                                                        enemyY[k], 0) > 0)) {
                                            stop = true;
                                            releaseEnemy(k);
                                            continue;
                                        }
                                    } else if (enemyX[k] >= 8 && enemyX[k] + 16 <= 232) {
                                        int tileX;
                                        if ((tileX = collectSpawnTiles(bulletSprite, enemyX[k], enemyY[k],
                                                0)) > 0) {
                                            int snapX;
                                            if ((snapX = findTileBeside(bulletSprite, tileX,
                                                    enemyPrevX[k])) <= 0)
                                                snapX = enemyX[k];
                                            enemyX[k] = snapX;
                                            // Flipping the sign turns the object around for the
                                            // remaining steps and for later ticks.
                                            bubbleLinked[k] *= -1;
                                            objFlags[k] |= 8;
                                        }
                                    } else {
                                        enemyX[k] = (bubbleLinked[k] < 0) ? 8 : 216;
                                        bubbleLinked[k] *= -1;
                                        objFlags[k] |= 8;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (enemyX[k] > 8 && enemyX[k] + 16 < 232) {
                                        // On levels other than 99, variant 3 hits entities like
                                        // variant 0 but stores code 66.
                                        if (level != 99) {
                                            for (int l = 0; l < cellInfo.length; l++) {
                                                if ((cellInfo[l] & 0x01) != 0 && (cellInfo[l] & 0x08) == 0
                                                        && ((cellInfo[l] >> 4) & 0xf) != 9
                                                        && (Math.abs(entityX[l] - enemyX[k]) <= 8
                                                                && Math.abs(entityY[l] - enemyY[k]) <= 8)) {
                                                    setEnemyMode(l, 5);
                                                    edgeTable[l] = 66;
                                                }
                                            }
                                        } else {
                                            int centerX = enemyX[k] + 8;
                                            int centerY = enemyY[k] + 8;
                                            // A centre strictly inside the square uses up one
                                            // bossCountdown hit and starts the 6-tick bossFrames
                                            // countdown.
                                            if (centerX > bossMinX + 0
                                                    && centerX < bossMinX + 64 - 0
                                                    && centerY > bossMaxX + 0
                                                    && centerY < bossMaxX + 64 - 0) {
                                                if (--bossCountdown == 0) {
                                                    bossTurnedRight = true;
                                                    timers[10] = 60;
                                                }
                                                objFlags[k] |= 2;
                                                objFlags[k] &= 0x00ffffff;
                                                objFlags[k] |= bossFrames.length << 24;
                                                stop = true;
                                                continue;
                                            }
                                        }
                                    } else {
                                        // Leaving the band pins the object to 0 or 224 and starts
                                        // its countdown instead of releasing it.
                                        stop = true;
                                        if (bubbleLinked[k] < 0)
                                            enemyX[k] = 0;
                                        else
                                            enemyX[k] = 224;
                                        objFlags[k] |= 2;
                                        objFlags[k] &= 0x00ffffff;
                                        objFlags[k] |= bossFrames.length << 24;
                                        continue;
                                    }
                                    break;
                                }
                                case 5: {
                                    // Variant 5 bursts at its first tile overlap, snapped beside
                                    // the tile, or at 0 or 224 when it leaves the band.
                                    if (enemyX[k] > 8 && enemyX[k] + 16 < 232) {
                                        int tileX;
                                        if ((tileX = collectSpawnTiles(bulletSprite, enemyX[k], enemyY[k],
                                                0)) > 0) {
                                            int snapX;
                                            if ((snapX = findTileBeside(bulletSprite, tileX,
                                                    enemyPrevX[k])) <= 0)
                                                snapX = enemyX[k];
                                            enemyX[k] = snapX;
                                            objFlags[k] |= 2;
                                            objFlags[k] &= 0x00ffffff;
                                            objFlags[k] |= burstFrames.length << 24;
                                            stop = true;
                                        }
                                    } else {
                                        stop = true;
                                        enemyX[k] = (bubbleLinked[k] < 0) ? 0 : 224;
                                        objFlags[k] |= 2;
                                        objFlags[k] &= 0x00ffffff;
                                        objFlags[k] |= burstFrames.length << 24;
                                        continue;
                                    }
                                    break;
                                }
                            }
                            // useItem runs after each step while the object is still moving and
                            // not dying, and it can stop the remaining steps.
                            if (!stop && (objFlags[k] & 2) == 0) {
                                stop = useItem(k, spriteVariant);
                            }
                        }
                    } else if (accel[k] > 0) {
                        // Only variant 4 falls; bubbleTime keeps its y from before this tick.
                        if (spriteVariant == 4) {
                            bubbleTime[k] = enemyY[k];
                            accelFrac[k] += accel[k];
                            int dy = accelFrac[k] / 1000;
                            accelFrac[k] %= 1000;
                            enemyY[k] += dy;
                            // Once the bottom edge passes 200, y is set to 192 and the 4-tick
                            // deathFrames countdown starts; otherwise useItem runs and its result
                            // is ignored.
                            if (enemyY[k] + 16 > 200) {
                                enemyY[k] = 192;
                                objFlags[k] |= 2;
                                objFlags[k] &= 0x00ffffff;
                                objFlags[k] |= deathFrames.length << 24;
                            } else {
                                useItem(k, spriteVariant);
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

}
