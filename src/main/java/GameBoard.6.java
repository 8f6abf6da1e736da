/*
 * Runs one play field's per-frame logic out of static state that every method shares. Enemy slots
 * are packed as bit fields in cellInfo, with pixel positions in entityX/entityY and velocities in
 * thousandths of a pixel. Sprites that can hold an enemy live in spriteFlags/spriteX/spriteY, and
 * a separate boss is driven when level is 99. updateFrame is the per-tick entry: it releases slots
 * on a countdown, dispatches each live slot to a per-type AI routine, and moves mode-5 slots along
 * a rise, fall and land arc. It also tests bubble, target-tile and player contact. Popping a
 * holding sprite goes through spawnEntity, which chain-pops neighbours through an array stack and
 * scores by enemies freed.
 */
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is one board at a time, and the arrays left null or unset here
 * must be filled before updateFrame runs.
 */
public final class GameBoard {
    private static Scene scene;
    private static int screenWidth;
    private static int currentMode;

    private static int level;

    private static int counter;

    private static final byte[][] DIRECTIONS =
            {{0, -1},   // up
                    {0, +1},   // down
                    {-1, 0},   // left
                    {+1, 0}    // right
            };

    private static byte[][] collisionMap;
    private static byte lastDirection = -1;


    private static Image backgroundImage2;
    private static Image digitSheet;

    private static Sprite player;
    private static Sprite bubbleSpriteA;
    private static Sprite bulletSprite;
    private static Sprite backLayer;
    private static Sprite coinSprite;
    private static Sprite fireSprite;
    private static Image[] frameImages;
    private static Sprite[] enemySprites;
    /**
     * Maps an enemy type (bits 4-7 of cellInfo) to an index into enemySprites, whose bounds are
     * set before tile tests.
     */
    private static byte[] spriteIndex;

    private static int viewY;

    /**
     * While nonzero, updateFrame skips every slot's AI step, but bubble, target-tile and player
     * contact checks still run.
     */
    private static byte attackCooldown = 0;
    /**
     * Becomes 1 once the release countdown has handed out the last slot, after which timers[9] is
     * no longer reloaded.
     */
    private static byte endFlag = 0;

    /**
     * Per-level reload value for timers[9], the number of frames between two slot releases.
     */
    private static byte[] bufferD;



    /**
     * Index 9 counts frames to the next slot release; index 10 counts the boss phase that ends in
     * bossStunned being set.
     */
    private static int[] timers = null;
    private static int playerX;
    private static int playerY;

    private static int bounceOffset;

    private static int bonusCount;
    /**
     * The chain search in activateNearby stops after visiting this many active sprites, so it can
     * skip the rest of spriteFlags.
     */
    private static byte activeLimit;

    private static int[] spriteX;
    private static int[] spriteY;
    /**
     * Bit 0 active, bits 2-3 allow chaining, bits 8-11 score type, bits 12-15 held slot, bit 16
     * (0x10000) holds an enemy, bit 20 (0x100000) already queued in the chain stack.
     */
    private static int[] spriteFlags;


    /**
     * setVelocity direction 0 takes x and y speeds from baseFramesA/baseFramesB, or from
     * altBaseX/altBaseY when cellInfo bit 0x2 is set; enemyCooldown gives direction 1 speed and
     * enemyPhase gives directions 2 and 3.
     */
    private static int[] baseFramesA = null;
    private static int[] baseFramesB = null;
    private static int[] altBaseX = null;
    private static int[] altBaseY = null;
    private static int[] enemyPhase = null;
    private static int[] enemyCooldown = null;


    private static final byte[] frameDelays =
            {0, 4, 4, 4, 2, 2, 2, 2, 4, 2};


    /**
     * Pool that a slot is pushed back into with pushPool when its enemy leaves play.
     */
    private static int[] enemyActive;

    private static int[] entityX;
    private static int[] entityY;

    /**
     * Hold the previous frame's position, written by advanceX/advanceY before each move; the
     * mode-5 arc measures distance moved from them.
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
     */
    private static int[] enemyAnim;
    private static int[] enemyTimer;
    /**
     * High byte is a cycle length and low byte the current count; the pair toggles cellInfo bit
     * 0x400000.
     */
    private static int[] animCounters;

    /**
     * Item frame dropped when this slot's mode-5 arc lands.
     */
    private static int[] edgeTable;

    private static int activeIndex;

    /**
     * Per slot: bit 0 active, bit 1 alternate speeds, bit 3 held by a sprite, bits 4-7 type, 8-10
     * mode, 11-15 step counter, 0x40000 x-flip, 0x80000 y-flip, 0x100000 released, 0x200000 shot
     * ready, 0x400000 toggle, bits 24-31 arc distance.
     */
    private static int[] cellInfo;

    /**
     * Next slot index to be released by the countdown.
     */
    private static byte currentSlot = 0;
    private static int bossCountdown;

    /**
     * Set when the boss is beaten; from then on updateBoss only drifts it up and left by 4 px a
     * frame.
     */
    private static boolean bossTurnedLeft;

    /**
     * Opening boss phase lasting timers[10] frames, during which touching the boss beats it.
     */
    private static boolean bossTurnedRight;

    private static boolean active;

    /**
     * Doubles the boss's speed once the opening phase ends.
     */
    private static boolean bossStunned;

    private static int fadeTicks;

    /**
     * Sub-pixel remainders for the boss's x and y moves.
     */
    private static int bossTargetX;

    private static int bossTargetY;

    /**
     * bossMinX holds the boss's left x and bossMaxX its top y; the boss is treated as a 64-by-64
     * box from that corner.
     */
    private static int bossMinX;

    private static int bossMaxX;

    /**
     * bonusPoints is the boss's horizontal direction sign and bossPhase2 its vertical one, each -1
     * or +1.
     */
    private static int bonusPoints;

    private static int bossPhase2;

    private static int[] enemyX;

    private static int[] enemyY;

    /**
     * Projectile arrays filled by spawnEnemy2; enemyPrevX is the reference x passed to
     * findTileBeside.
     */
    private static int[] enemyPrevX;





    /**
     * Sign gives a projectile's travel side (negative puts it at the left wall x 8); it is negated
     * on a turn, and enemyFlags gets bit 0x8.
     */
    private static int[] bubbleLinked;
    private static int[] enemyFlags;
    /**
     * Enables the aiTargets test; each aiTargets entry packs a tile column in bits 8-15 and a row
     * in bits 0-7.
     */
    private static boolean bubbleRunning;
    private static int[] aiTargets;
    /**
     * Tile columns cycled by nextPieceId for items dropped from the top; x is column times 8.
     */
    private static final int[] FRAME_SEQUENCE =
            {8, 10, 12, 14, 16, 18, 20};

    private static int nextPieceId = 0;

    /**
     * Bit 0 active and bits 4-11 width in 8-pixel tiles; bubbleX2/bubbleY give the left and top,
     * and activeBubbles counts active entries.
     */
    private static int[] bubbleAttrs;
    private static int[] bubbleX2;
    private static int[] bubbleY;
    private static int activeBubbles;

    
    /**
     * One row per font id with a width per digit 0-9; only row 1's first entry (10) is used, as a
     * fixed digit width for centring score items.
     */
    private static byte[][] digitWidths =
            {{5, 5, 6, 6, 6, 6, 6, 7, 6, 6},
                    {10, 10, 12, 12, 12, 12, 12, 14, 12, 12},
                    {8, 8, 8, 8, 8, 8, 8, 8, 8, 8}};
    
    /**
     * Index 1 keeps the largest chain bonus (spotted minus 2) reached so far.
     */
    private static int[] attackCounts = null;
    /**
     * Sixteen data cells plus a last cell that holds the top index.
     */
    private static int[] stack = new int[17];

    /**
     * Reward item frame picked by chain size at index spotted-2, covering chains of 2 to 8
     * enemies.
     */
    private static final int[] fireFrames = {71, 72, 73, 74, 75, 76, 77};

    /**
     * Jump curve read one entry per frame through cellInfo bits 11-15: rises 7, 5, 2, 1, 1 px,
     * hovers three frames, then falls 1, 1, 2, 5, 7.
     */
    private static final int[] VELOCITY_TABLE =
            {-7000, -5000, -2000, -1000, -1000, 0, 0, 0, 1000, 1000, 2000, 5000, 7000};

    /**
     * Landing item frame given to each enemy freed in one chain, in order, for up to eight
     * enemies.
     */
    private static final int[] SCORE_TABLE = {17, 15, 16, 19, 63, 64, 65, 68};


    /**
     * When collected is false, any enemy inside is let out at the sprite's spot. With allFinished
     * it goes straight into the mode-5 arc carrying animFrame as its landing item; otherwise it
     * returns in mode 3 with the alternate-speed bit set. When collected is true, the chain pop
     * runs and scores. Either way the sprite becomes type 4.
     */
    private static void spawnEntity(int id, boolean collected, boolean allFinished, int animFrame) {
      if(!collected) {
          if ((spriteFlags[id] & 0x10000) > 0) {
              // Bits 12-15 name the held slot, so a sprite can point at slots 0 to 15.
              int slot = (spriteFlags[id] >> 12) & 0xF;
              // Clearing bit 3 lets updateFrame process the slot again.
              cellInfo[slot] &= ~0x8;
              /** Clear bit-16: bubbled-enemy indicator */
              spriteFlags[id] &= ~0x10000;
              /** Spawn y = min(183, current y) */
              int spawnY = Math.min(183, spriteY[id]);
              // Current and previous positions are both set so the slot starts at the sprite's
              // spot with no jump.
              enemyStartX[slot] = entityX[slot] = spriteX[id];
              entityY[slot] = enemyStartY[slot] = spawnY;
              if (allFinished) {
                  setEnemyMode(slot, 5);
                  edgeTable[slot] = animFrame;
              } else {
                  /** Set bit-1 in the cell flags */
                  cellInfo[slot] |= 0x2;
                  setEnemyMode(slot, 3);
              }
          }
          setSpriteType(id, 4);
          return;
      }

        // Seeds the chain with the popped sprite; activateNearby drains the stack.
        resetStack(stack);
        pushStack(stack, id);

        int spotted = activateNearby();
        // Score doubles per freed enemy: 1 gives 1000, 2 gives 2000, 3 gives 4000.
        int score = (1 << spotted - 1) * 1000;
        addScore(score);

        /** 2+ enemies caught together */
        if(spotted > 1) {
            int fontId = 1;
            int scale = 2;
            int rowH = digitWidths[fontId][0];  // 10
            // For 4000, four digits at width 10 give 40, so the item starts 20 px left of the
            // sprite and is centred; 16000 gives 50.
            int totalW = (score > 9999 ? 5 : 4) * rowH;  // digit count of the score

            /** Reward item */
            spawnItem(spriteX[id] - totalW/2, spriteY[id], fontId,
                    fireFrames[spotted-2], scale, false, true);
            // Keeps only the largest bonus, e.g. a 5-enemy chain stores 3 unless 3 or more is
            // already recorded.
            if(spotted > 2 && attackCounts[1] < spotted - 2){
                attackCounts[1] = spotted - 2;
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
    private static int activateNearby() {
        // Counts freed enemies and doubles as the SCORE_TABLE index, so each enemy in a chain gets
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
                cellInfo[slot] &= ~0x8;
                edgeTable[slot] = SCORE_TABLE[count];
                spriteFlags[cur] &= ~0x10000;
                entityX[slot] = spriteX[cur];
                entityY[slot] = spriteY[cur];
                setEnemyMode(slot, 5);
                ++count;
            } else
                advanceProgress(1, 1);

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
                    advanceProgress(1, 3);
                    break;
                case 2:
                    addScore(100);
                    advanceProgress(1, 24);
                    break;
                case 3:
                    addScore(100);
                    advanceProgress(1, 25);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    advanceProgress(1, 13 + (type - 4));
                    break;
            }
            try {
                int processed = 0;
                // The current sprite is excluded, and the scan ends once activeLimit active
                // sprites have been visited.
                for (int i = 0; i < spriteFlags.length && processed < activeLimit; i++) {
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

    private static void setVelocity(int id, int direction, int index){
        int baseA, baseB;
        // Direction 0 moves diagonally with signs from bits 0x40000 and 0x80000, 1 moves
        // horizontally, 2 moves up, 3 moves down, 4 stops, and any other value leaves the velocity
        // unchanged.
        switch (direction) {
            case 0: {
                // Bit 1, set by spawnEntity for enemies that return in mode 3, switches to the
                // alternate speed tables.
                baseA = ((cellInfo[id] & 0x2) > 0) ? altBaseX[index] : baseFramesA[index];
                deltaX[id] = ((cellInfo[id] & 0x40000) > 0) ? -baseA : baseA;
                baseB = ((cellInfo[id] & 0x2) > 0) ? altBaseY[index] : baseFramesB[index];
                deltaY[id] = ((cellInfo[id] & 0x80000) > 0) ? -baseB : baseB;
                break;
            }
            case 1:
                deltaX[id] = ((cellInfo[id] & 0x40000) > 0) ? -enemyCooldown[index] : enemyCooldown[index];
                deltaY[id] = 0;
                break;
            case 2:
                deltaX[id] = 0;
                deltaY[id] = -enemyPhase[index];
                break;
            case 3:
                deltaX[id] = 0;
                deltaY[id] = +enemyPhase[index];
                // Clearing the y-flip means a later direction-0 move starts downward.
                cellInfo[id] &= ~0x80000;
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


            // updateCurrentSprite runs only while the activeIndex slot has its active bit.
            if((cellInfo[activeIndex] & 0x1) > 0 ) {
                updateCurrentSprite();
            }


            --timers[9];

            // Slots are released in index order; with bufferD[level] at 30, one is released every
            // 30 frames until the last, which sets endFlag.
            if (endFlag == 0 && timers[9] == 0) {
                cellInfo[currentSlot++] |= 0x100000;
                if (currentSlot == cellInfo.length) {
                    endFlag = 1;
                } else {
                    timers[9] = bufferD[level];
                }
            }

            // Catches the frame the last slot is released, and any countdown reaching 0 after
            // endFlag is set, marking every slot released at once.
            if (timers[9] == 0) {
                endFlag = 1;
                for(int i = 0; i < cellInfo.length; i++){
                    cellInfo[i] |= 0x100000;
                }
            }

            for (int spriteCount = 0; spriteCount < cellInfo.length; ++spriteCount) {
                int state = (cellInfo[spriteCount] >> 8) & 0x7;
                int type = (cellInfo[spriteCount] >> 4) & 0xF;

                // Skips inactive slots, type 9, and slots held by a sprite (bit 3).
                if ((cellInfo[spriteCount] & 0x1) > 0
                        && type != 9
                        && ((cellInfo[spriteCount] & 8) == 0)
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
                            int mode = getEnemyState(spriteCount);
                            advanceX(spriteCount);
                            advanceY(spriteCount);

                            switch (mode) {
                                case 0: { /* Up */
                                    byte progress;
                                    // The top byte counts pixels risen and is tested before this
                                    // frame's move is added; rising 7 px a frame, it reaches 42
                                    // after six frames and switches on the seventh.
                                    if ((progress =
                                            (byte) ((cellInfo[spriteCount] >> 24) & 0xFF)) >= 40) {
                                        setEnemyState(spriteCount, (byte) 1);
                                    }
                                    progress = (byte)
                                            (((cellInfo[spriteCount] >> 24) & 0xFF) + Math.abs(entityY[spriteCount] - enemyStartY[spriteCount]));
                                    cellInfo[spriteCount] &= 0x00FFFFFF;
                                    cellInfo[spriteCount] |= (progress << 24);


                                    // Reflects off the side walls, keeping x in 8..216 so the
                                    // 16-pixel sprite stays left of 232.
                                    if (entityX[spriteCount] < 8) {
                                        deltaX[spriteCount] *= -1;
                                        entityX[spriteCount] = 8;
                                    } else if (entityX[spriteCount] + 16 > 232) {
                                        deltaX[spriteCount] *= -1;
                                        entityX[spriteCount] = 232 - 16;
                                    }
                                    break;
                                }

                                case 1: { /*Down*/
                                    byte progress;
                                    if ((progress =
                                            (byte) ((cellInfo[spriteCount] >> 24) & 0xFF)) < 0) {
                                        setEnemyState(spriteCount, (byte) 2);
                                    }
                                    // Gravity adds 2000 each frame while the speed is below 12000.
                                    if (deltaY[spriteCount] < 12000)
                                        deltaY[spriteCount] += 2000;
                                    progress = (byte)
                                            (((cellInfo[spriteCount] >> 24) & 0xFF) - Math.abs(entityY[spriteCount] - enemyStartY[spriteCount]));
                                    cellInfo[spriteCount] &= 0x00FFFFFF;
                                    cellInfo[spriteCount] |= (progress << 24);

                                    if (entityX[spriteCount] < 8) {
                                        deltaX[spriteCount] *= -1;
                                        entityX[spriteCount] = 8;
                                    } else if (entityX[spriteCount] + 16 > 232) {
                                        deltaX[spriteCount] *= -1;
                                        entityX[spriteCount] = 232 - 16;
                                    }
                                    break;
                                }

                                case 2: { /* Tile-collision */

                                    // A nonzero result means the box overlaps tiles; findTileBelow
                                    // then searches from the previous y, and a non-negative result
                                    // lands the slot.
                                    int collision = collectSpawnTiles(enemySprites[spriteIndex[type]], entityX[spriteCount], entityY[spriteCount], 0);
                                    if (collision > 0) {
                                        int startPosY = enemyStartY[spriteCount];
                                        int tarPosY = findTileBelow(enemySprites[spriteIndex[type]], collision, startPosY, entityX[spriteCount]);

                                        if (tarPosY >= 0) {
                                            // Landing deactivates the slot, pools it and drops its
                                            // item at y snapped down to a multiple of 8, e.g. 77
                                            // becomes 72.
                                            cellInfo[spriteCount] &= ~0x1;
                                            pushPool(enemyActive, spriteCount);
                                            spawnItem(entityX[spriteCount], (tarPosY / 8) * 8, 1, edgeTable[spriteCount], 0, false, false);
                                        }
                                    }
                                    break;
                                }

                                case 3: { /* Placed at a fixed target tile until it leaves the bottom */
                                    // x is column times 8, and y is row times 8 minus 16 so the
                                    // sprite sits on the tile; column 10 and row 20 give 80 and
                                    // 144. Since y is recomputed each frame, the exit test holds
                                    // only for row 29 or more, giving 216.
                                    entityX[spriteCount] = ((aiTargets[2] >> 8) & 0xFF) * 8;
                                    entityY[spriteCount] = ((aiTargets[2] >> 0) & 0xFF) * 8 - 16;
                                    if (entityY[spriteCount] > 208) {
                                        cellInfo[spriteCount] &= ~0x1;
                                        pushPool(enemyActive, spriteCount);
                                        // Items fall from y -16 at columns 8, 10, and so on to 20,
                                        // i.e. x 64 to 160, then wrap.
                                        spawnItem(FRAME_SEQUENCE[nextPieceId] * 8, -16, 1, 68, 3, false, false);
                                        nextPieceId = (nextPieceId + 1) % FRAME_SEQUENCE.length;
                                    }
                                    break;
                                }
                            }
                        } else {
                            // AI runs only with no cooldown and for slots the countdown has
                            // released.
                            if (attackCooldown == 0 && (cellInfo[spriteCount] & 0x100000) > 0) {
                                int animProgress = (cellInfo[spriteCount] >> 11) & 0x1F;
                                int cycleMax = (animCounters[spriteCount] >> 8) & 0xFF;
                                int cycleState = (animCounters[spriteCount] >> 0) & 0xFF;

                                // With cycleMax 3 the count goes 0, 1, 2, 3, and on the fourth
                                // call bit 0x400000 flips and the count resets, so the toggle
                                // flips every fourth AI frame.
                                if (cycleState >= cycleMax) {
                                    cellInfo[spriteCount] ^= 0x400000;
                                    animCounters[spriteCount] &= ~0xFF;
                                } else {
                                    animCounters[spriteCount] &= ~0xFF;
                                    animCounters[spriteCount] |= ((cycleState + 1) << 0);
                                }

                                // Type 0 has no AI step; types 6 and 7 share moveSprite.
                                switch (type) {
                                    case 0:
                                        break;
                                    case 1:
                                        setEntityState(spriteCount, state, animProgress);
                                        break;
                                    case 2:
                                        updateWalker(spriteCount, state, animProgress);
                                        break;
                                    case 3:
                                        updateChaser(spriteCount, state, animProgress);
                                        break;
                                    case 4:
                                        updateIdle(spriteCount, state);
                                        break;
                                    case 5:
                                        updateState(spriteCount, state, animProgress);
                                        break;
                                    case 6:
                                    case 7:
                                        moveSprite(spriteCount, state);
                                        break;
                                    case 8:
                                        stepState(spriteCount, state, animProgress);
                                        break;
                                }

                            }


                            if (type != 9 && (cellInfo[spriteCount] & 8) <= 0) {
                                int processed = 0;
                                for (int ci = 0; ci < bubbleAttrs.length && processed < activeBubbles; ci++) {
                                    if ((bubbleAttrs[ci] & 0x1) > 0) {
                                        ++processed;
                                        // (a-b)(a-c) <= 0 holds exactly when a lies between b and
                                        // c; bubble y 100 gives 104, and for entity y 90 the
                                        // product is 14 times -2, so they overlap.
                                        boolean matchVert = ((bubbleY[ci] + 4) - (entityY[spriteCount])) * ((bubbleY[ci] + 4) - (entityY[spriteCount] + 16)) <= 0;
                                        if (matchVert) {
                                            int sizeX = (bubbleAttrs[ci] >> 4) & 0xFF;
                                            // The same test horizontally: the enemy's centre x+8
                                            // must lie within the bubble's sizeX*8 span.
                                            boolean matchHoriz = (entityX[spriteCount] + 8 - bubbleX2[ci]) * (entityX[spriteCount] + 8 - (bubbleX2[ci] + sizeX * 8)) <= 0;
                                            if (matchHoriz) {
                                                // A hit sends the slot into the mode-5 arc with
                                                // landing item 67, and the break allows one hit per
                                                // slot per frame.
                                                setEnemyMode(spriteCount, 5);
                                                edgeTable[spriteCount] = 67;
                                                advanceProgress(1, 26);
                                                break;
                                            }
                                        }
                                    }
                                }
                                if(bubbleRunning){
                                    for (int ci = 0; ci < aiTargets.length; ci++) {
                                        // Tile centre: column 5 and row 12 give (44, 100), tested
                                        // against the enemy's 16-pixel box.
                                        int centerX = (aiTargets[ci] >> 8 & 0xFF) * 8 + 4;
                                        int centerY = (aiTargets[ci] >> 0 & 0xFF) * 8 + 4;

                                        if (centerX >= entityX[spriteCount] && centerX <= entityX[spriteCount] + 16) {
                                            if (centerY >= entityY[spriteCount] && centerY <= entityY[spriteCount] + 16) {
                                                setEnemyMode(spriteCount, 5);
                                                // Sub-state 3 pins the slot at the aiTargets[2] tile
                                                // in the mode-5 handling.
                                                setEnemyState(spriteCount, (byte) 3);
                                                advanceProgress(1, 11);
                                                break;
                                            }
                                        }
                                    }
                                }

                            }

                            // Player contact means within 8 px on both axes.
                            int diffX = playerX - entityX[spriteCount];
                            int diffY = playerY - entityY[spriteCount];
                            if (Math.abs(diffX) <= 8 && Math.abs(diffY) <= 8) {
                                // The mode is re-read because the AI or a bubble may have just set
                                // mode 5, and such a slot does not count as touching the player.
                                if (((cellInfo[spriteCount] >> 8) & 0x7) != 5){
                                    checkLevelEnd(spriteCount);
                                }

                            }
                        }

                        // screen-wrap
                        if (entityY[spriteCount] < -16) {
                            entityY[spriteCount] = 208;
                        } else if (entityY[spriteCount] > 208) {
                            entityY[spriteCount] = -16;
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
        enemyAnim[id] += deltaX[id];
        int whole = enemyAnim[id] / 1000;
        enemyAnim[id] %= 1000; // Keep the remainder
        entityX[id] += whole;
    }

    private static final void advanceY(int id) {
        // Same as advanceX for y; the previous y stored here is what the mode-5 arc measures
        // against.
        enemyStartY[id] = entityY[id];
        enemyTimer[id] += deltaY[id];
        int whole = enemyTimer[id] / 1000;
        enemyTimer[id] %= 1000;
        entityY[id] += whole;
    }

    private static void updateBoss() {

        // After defeat, 4000 per frame moves the boss 4 px up and 4 px left each frame, with no
        // other checks.
        if (bossTurnedLeft) {
            bossTargetX += 4 * 1000;
            int whole = bossTargetX / 1000;
            bossTargetX %= 1000;
            bossMinX -= whole;

            bossTargetY += 4 * 1000;
            whole = bossTargetY / 1000;
            bossTargetY %= 1000;
            bossMaxX -= whole;
            return;
        }

        if (bossTurnedRight) {
            // When the countdown ends the boss starts moving horizontally toward the player's side
            // of its centre (bossMinX+32) and vertically upward, now stunned and twice as fast.
            if (--timers[10] == 0) {
                timers[10] = -1;
                bossTurnedRight = false;
                bossStunned = true;
                bossCountdown = 50;

                bonusPoints = playerX < (bossMinX + 32) ? -1 : +1;
                bossPhase2 = -1;

            } else {
                // Player centre strictly inside the 64-by-64 box; in this opening phase that
                // contact beats the boss.
                int px = playerX + 8;
                int py = playerY + 8;
                if (
                        px > bossMinX + 0 &&
                                px < (bossMinX + 64 - 0) &&
                                py > bossMaxX + 0 &&
                                py < (bossMaxX + 64 - 0)
                ) {
                    bossTurnedRight = false;
                    bossTurnedLeft = true;
                    addScore(1000000);

                    /** Reward item */
                    int fontId = 1;
                    int scale = 2;
                    int rowH = digitWidths[fontId][0];  // 10
                    // Seven digits at width 10 give 70, so the reward starts 35 px left of the
                    // boss's centre.
                    int totalW = 7 * rowH;

                    fadeTicks = spawnItem(bossMinX + 32 - totalW/2, bossMaxX + 32, fontId,
                            77, scale, false, true);
                    updateEnemies(true, -1, -1);
                    return;
                }
            }

        } else {

            // 6 px a frame, or 12 when stunned, applied in the direction each sign field gives.
            bossTargetX += (bossStunned ? 2 : 1) * 6000;
            int whole = bossTargetX / 1000;

            bossTargetX %= 1000;

            bossMinX += bonusPoints * whole;

            // Bounces keep x in 8..168 so the 64-wide boss stays left of 232, and y in 8..136.
            if (bossMinX < 8) {
                bossMinX = 8;
                bonusPoints = 1;
            } else if (bossMinX > (232 - 64)) {
                bossMinX = 232 - 64;
                bonusPoints = -1;
            }

            bossTargetY += (bossStunned ? 2 : 1) * 6000;
            whole = bossTargetY / 1000;
            bossTargetY %= 1000;
            bossMaxX += bossPhase2 * whole;

            if (bossMaxX < 8) {
                bossMaxX = 8;
                bossPhase2 = 1;

            } else if (bossMaxX > 136) {
                bossMaxX = 136;
                bossPhase2 = -1;
            }

            int px = playerX + 8;
            int py = playerY + 8;

            if (
                    px > bossMinX + 0 &&
                            px < (bossMinX + 64 - 0) &&
                            py > bossMaxX + 0 &&
                            py < (bossMaxX + 64 - 0)
            ) {
                // In the moving phase contact goes to checkLevelEnd(-1), and active becomes false
                // only when it returns true.
                if (!checkLevelEnd(-1))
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
    private static void setEntityState(int id, int mode, int direction) {
        if (mode == 0) {
            if (!(checkWallHit(id))) {
                if ((cellInfo[id] & 0x400000) > 0) {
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
            // direction is the step counter from bits 11-15 indexing the jump curve; storing
            // direction+1 makes the next frame read the next entry, so step 0 gives -7000 and
            // leaves 1. After step 12 the table is used up and the slot goes to mode 3.
            if (direction < VELOCITY_TABLE.length) {
                deltaY[id] = VELOCITY_TABLE[direction];
                cellInfo[id] &= ~0xF800;
                cellInfo[id] |= ((direction + 1) << 11);
            } else
                setEnemyMode(id, 3);

            // The mode is re-read so applyBehavior gets any mode just set.
            mode = (cellInfo[id] >> 8) & 0x7;
            applyBehavior(id, mode);
        } else {
            applyBehavior(id, mode);
        }
    }

    // Walker: follows the player's row and, when counted down in mode 4, spawns a projectile ahead of it
    private static void updateWalker(int id, int mode, int param) {
        if (mode == 0) {
            // Without the shot-ready bit the walker does nothing in mode 0, not even
            // applyBehavior.
            if ((cellInfo[id] & 0x200000 ) <= 0)
                return;

            if (!checkWallHit(id)) {
                if ((cellInfo[id] & 0x400000) > 0) {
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
            mode = (cellInfo[id] >> 8) & 0x7;

        } else if (mode == 1) {
            if (param < VELOCITY_TABLE.length) {
                deltaY[id] = VELOCITY_TABLE[param];
                cellInfo[id] &= ~0xF800;
                cellInfo[id] |= ((param + 1) << 11);
            } else {
                setEnemyMode(id, 3);
            }
            mode = (cellInfo[id] >> 8) & 0x7;

        } else if (mode == 4) {
            // Mode 4 reuses bits 11-15 as a countdown: 3 becomes 2, then 1, and the frame that
            // reads 1 (or 0) fires, so a value of 3 fires on the third frame.
            if (param - 1 > 0) {
                cellInfo[id] &= ~0xF800;
                cellInfo[id] |= ((param - 1) << 11);
                return;

            } else {
                // The projectile appears 16 px ahead on the side bit 0x40000 selects, negative x
                // when set.
                int startX = entityX[id] + (((cellInfo[id] & 0x40000) > 0 ? - 16 : 16));
                int startY = entityY[id];
                int newEnemy = spawnEnemy2(startX, startY, id, 2);

                // Inside the walls, a projectile overlapping tiles is snapped beside the tile when
                // findTileBeside gives a positive x, then turned.
                if(enemyX[newEnemy] > 8 && enemyX[newEnemy] + 16 < 232){
                    int yu = collectSpawnTiles(bulletSprite, enemyX[newEnemy], enemyY[newEnemy], 0);
                    if(yu > 0){

                        int s = findTileBeside(bulletSprite, yu, enemyPrevX[newEnemy]);

                        enemyX[newEnemy] = s > 0 ? s : enemyX[newEnemy];
                        bubbleLinked[newEnemy] *= -1;
                        enemyFlags[newEnemy] |= 0x8;
                    }
                } else{
                    // Outside the walls, it is placed at the wall on its travel side and turned.
                    enemyX[newEnemy] = bubbleLinked[newEnemy] < 0 ? 8 : 232 - 16;

                    bubbleLinked[newEnemy] *= -1;
                    enemyFlags[newEnemy] |= 0x8;
                }

                // Clearing shot-ready makes this a single shot until the bit is set again.
                cellInfo[id] &= ~0x200000;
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
    private static void updateChaser(int id, int mode, int param) {
        if (mode == 0) {
            if (!checkWallHit(id)) {
                if ((cellInfo[id] & 0x400000) > 0) {
                    if (Math.abs(playerY - entityY[id]) <= 16) {
                        if ((cellInfo[id] & 0x200000) > 0) {
                            if (Math.abs(entityX[id] - playerX) > 64) {
                                int spawnX = entityX[id] +
                                        (((cellInfo[id] & 0x40000) > 0
                                                ? - 16
                                                : 16));

                                int newEnemy = spawnEnemy2(spawnX, entityY[id], id, 1);
                                if(enemyX[newEnemy] > 8 && enemyX[newEnemy] + 16 < 232){
                                    int yu = collectSpawnTiles(bulletSprite, enemyX[newEnemy], enemyY[newEnemy], 0);
                                    if(yu <= 0){
                                        cellInfo[id] &= ~0x200000;
                                    } else {
                                        releaseEnemy(newEnemy);
                                    }
                                } else {
                                    releaseEnemy(newEnemy);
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
            mode = (cellInfo[id] >> 8) & 0x7;
        } else if (mode == 1) {
            if (param < VELOCITY_TABLE.length) {
                deltaY[id] = VELOCITY_TABLE[param];
                cellInfo[id] &= ~0xF800;
                cellInfo[id] |= (param + 1) << 11;
            } else {
                setEnemyMode(id, 3);
            }
            mode = (cellInfo[id] >> 8) & 0x7;
        }
        applyBehavior(id, mode);
    }



    /**
     * Type-4 AI. A nonzero command runs tryMove and returns to mode 0 when that reports true. In
     * mode 0 it drops one spawn 16 px below itself when the player is lower. Whenever tryBounce is
     * true, the facing bit and x velocity flip together, so setVelocity's sign and the motion stay
     * in agreement.
     */
    private static void updateIdle(int slot, int command) {
        if (command != 0) {
            if (tryMove(slot, command))
                setEnemyMode(slot, 0);
        } else {

            if (!checkWallHit(slot)) {
                if ((cellInfo[slot] & 0x400000) <= 0)
                    if ((cellInfo[slot] & 0x200000) > 0)
                        if (playerY > entityY[slot]) {
                            spawnEnemy2(entityX[slot], entityY[slot] + 16, slot, 4);
                            cellInfo[slot] &= ~0x200000;
                        }
            }

            if (tryBounce(slot)) {
                cellInfo[slot] ^= 0x40000;
                deltaX[slot] *= -1;
            }
        }

    }



}
