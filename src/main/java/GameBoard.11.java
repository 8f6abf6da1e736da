/*
 * Draws a tile-based play board and what is on it into an LCDUI Graphics, and builds the static
 * background image from packed map files. loadMap reads one level's bytes into tileMap, then
 * renderMap paints a tile sheet into the offscreen 240x208 backgroundImage through
 * currentGraphics. Each draw method takes a scroll offset and places board coordinates at
 * viewX/viewY minus that offset. It picks frames from the static tables, using timers[0] as the
 * shared tick, and restores the clip to the board rectangle afterwards. Per-entity state is packed
 * as bit fields in int arrays that run parallel to the coordinate arrays, and timers and the
 * sprites must be assigned before any draw call.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {

    // Items
    private static int levelCountDown = 0;

    // Static Lists
    private static int[] timers = null;

    /**
     * The sign selects the boss's facing in drawSprites: a negative value draws the flipped
     * layout.
     */
    private static int bonusPoints;
    /**
     * Used by drawSprites as the boss's board x; bossMaxX below is added to the y coordinate, so
     * it acts as the boss's board y.
     */
    private static int bossMinX;
    private static int bossMaxX;
    private static boolean bossTurnedLeft;
    private static boolean bossTurnedRight;
    private static boolean bossStunned;
    private static Sprite activeLayer = null;

    // Static Arrays
    private static byte[] spriteIndex;
    /**
     * Bit fields per enemy: bit 0 active, bit 1 chooses the burst/death/boss tables, bits 4-7 the
     * type, bits 24-31 a countdown that replaces the walk cycle while nonzero.
     */
    private static int[] enemyAttrs;
    /**
     * Board positions of the cells in cellInfo, at the same index.
     */
    private static int[] entityX;
    private static int[] entityY;
    private static int[] enemyX;
    private static int[] enemyY;
    /**
     * Compared with enemyX to tell direction: a smaller previous x means the enemy moved right,
     * which selects frameTableB or hitFramesB.
     */
    private static int[] enemyPrevX;
    /**
     * Ten entries drawn as a chain by drawEdges: bits 0-7 tile y, bits 8-15 tile x, bits 16-17 an
     * edge code that selects the frame.
     */
    private static int[] aiTargets;
    /**
     * Bit fields per effect: bit 0 active, bits 1-2 drawing mode, bits 4-11 the number of 8-pixel
     * segments, bits 12-19 a frame value used by modes 1 and 3.
     */
    private static int[] bubbleAttrs;
    private static int[] bubbleX2;
    private static int[] bubbleY;
    /**
     * Bit fields per cell: bit 0 in use, bit 1 adds the flipOffsets entry, bit 3 hides the cell,
     * bits 4-7 animId, bits 8-10 animType, bits 11-15 a frame counter, bit 18 chooses the rotated
     * or left-facing sequence.
     */
    private static int[] cellInfo;

    // Animation Frame Data
    private static final byte[] spinFrames = { 21, 22, 23, 24, 23, 24 };
    /**
     * Indexed by animId. The frame is timers[0] % frameDelays[id] plus flipOffsets[id] when cell
     * bit 1 is set. For animId 4 at tick 7 with bit 1 set, that gives 7 % 2 + 2 = 3.
     */
    private static final byte[] flipOffsets = { 0, 4, 4, 4, 2, 2, 2, 2, 4, 0 };
    private static final byte[] frameDelays = { 0, 4, 4, 4, 2, 2, 2, 2, 4, 2 };

    /**
     * These 24-entry sequences serve animId 2 in animType 4, read as pairs of frames. The first 12
     * entries are used when bit 1 is clear and the last 12 when it is set.
     */
    private static final byte[] animFrames = { 8, 9, 10, 11, 12, 13, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 18, 19, 20, 21, 22, 23 };
    private static final byte[] indexTable = { 39, 38, 37, 36, 35, 34, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 29, 28, 27, 26, 25, 24 };
    /**
     * The 16-entry pair sequences for animId 5 in animType 4, with frameBase 0 or 8 splitting them
     * into halves.
     */
    private static final byte[] halfCycleMap = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    private static final byte[] knifeFramesRight = { 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20 };

    // Frame tables — animation frames per direction/state
    private static final byte[] dropFrames = { 8, 7, 6 };
    /**
     * These tables are indexed from the end by the enemy countdown. With burstFrames and a
     * countdown of 3, index 0 gives frame 2, and a countdown of 1 gives the last entry.
     */
    private static final byte[] hitFramesB = { 10, 11, 12 };
    private static final byte[] burstFrames = { 2, 3, 4 };
    private static final byte[] deathFrames = { 22, 23, 22, 23 };
    private static final byte[] bossFrames = { 24, 25, 26, 27, 28, 29 };

    /**
     * One row per enemy type, cycled by timers[0] % row length. This table is used when the enemy
     * did not move right, and frameTableB when it did; only rows 0 and 1 differ.
     */
    private static final byte[][] frameTableA = {
        { 5 },
        { 5 },
        { 15, 16, 17, 18 },
        { 19, 20, 21 },
        { 9, 14 },
        { 0, 0, 1, 1 },
        { 15, 16, 17, 18 }
    };
    
    private static final byte[][] frameTableB = {
        { 13 },
        { 13 },
        { 15, 16, 17, 18 },
        { 19, 20, 21 },
        { 9, 14 },
        { 0, 0, 1, 1 },
        { 15, 16, 17, 18 }
    };

    /**
     * drawEnemies stops its scan at once when this is zero or less.
     */
    private static byte activeCount;


    // Tile map lookup tables
    private static byte[][] tileFrames = { { 0, 0, 9 }, { 0, 0, 8 }, { 6, 7, 1 } };
    private static byte[][] edgeFrames = { { 3, 2, 4 }, { 2, 3, 5 } };

    // Render Data
    private static final byte[] singleFrame = { 0 };
    /**
     * Used by drawEffects modes 1 and 3, which index it from opposite ends.
     */
    private static final byte[] pauseSteps = { 1, 2, 4, 6 };
    /**
     * Each frame repeats for two ticks, so mode-2 effects change image every second tick.
     */
    private static final byte[] cycleFrames = { 0, 0, 1, 1 };

    // Level Display Static Lists
    private static final byte[] offsetX = { 0, 32, 96 };
    private static final byte[] offsetY = { 57, 57, 0 };
    private static final byte[] panTable = { 32, 48, 96 };
    private static final byte[] panelHeights = { 32, 48, 96 };
    private static final byte[] decayTable = { 2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 };

    /**
     * Three 32-pixel-wide columns of backgroundImage3 that drawBubble cycles through.
     */
    private static final byte[] bubbleOffsetX = { 0, 32, 64 };
    private static final byte[] bubbleOffsetY = { 0, 0, 0 };

    // Item
    private static int activeBubbles;
    /**
     * While nonzero, animTypes 0-3 hold their base frame instead of cycling.
     */
    private static byte attackCooldown = 0;
    /**
     * Board position of the 32x57 panel drawn by drawBubble; bossY is its y.
     */
    private static int bonusCount2;
    private static int bossY;

     // Animation trackers
    private static int counter;

    // Images and Sprites
    private static Image bonusSprite;
    private static Sprite backLayer;
    private static Sprite bulletSprite;
    private static Sprite bubbleSpriteA;
    private static Sprite itemSprite;
    private static Sprite coinSprite;
    private static Sprite[] enemySprites;
    private static Image bossImage = null;
    private static Image backgroundImage3 = null;
    private static Image iconSheet;

    /**
     * drawCursor measures ticks from flashTicks and steps flashCount through spinFrames.
     */
    private static int flashTicks;
    private static int flashCount;
    /**
     * The value 99 switches drawSprites from per-cell sprites to the boss drawing.
     */
    private static int level;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Screen origin of the board; boardWidth and boardHeight form the clip that every draw method
     * restores.
     */
    private static int viewX;
    private static int viewY;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * At least 831 bytes in rows of 30. Rows 0-25 are the visible 240x208 board of 8-pixel cells.
     */
    private static byte[] tileMap = null;
    /**
     * Created on first use by renderMap and reused afterwards; currentGraphics draws into it.
     */
    public static Image backgroundImage = null;
    public static Graphics currentGraphics;

    private static Scene scene;

    
    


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
            if (bossTurnedLeft == true) {
                // clipRect narrows the board clip rather than replacing it, so this window stays
                // inside the board.
                g.clipRect(bossMinX - xOffset + viewX, bossMaxX - yOffset + viewY, 64, 64);
					
                // Two-frame animation
                int bossFrame = (timers[0] / 3) % 2;

                // Frames alternate every 3 ticks: tick 7 gives 7 / 3 = 2, so frame 0 with no extra
                // shift, and tick 9 gives 3, so frame 1, shifting the sheet a further 64 pixels
                // left.
                DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX - 64 - (bossFrame * 64), bossMaxX - yOffset + viewY - 80, 0);
                g.setClip(viewX, viewY, boardWidth, boardHeight);
            } 
            // Else if Boss Turned right
            else if (bossTurnedRight == true) {
                g.setClip(bossMinX - xOffset + viewX, bossMaxX - yOffset + viewY, 64, 64);
                DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX - 0, bossMaxX - yOffset + viewY - 80, 0);
                g.setClip(viewX, viewY, boardWidth, boardHeight);
            } 
            // Otherwise the boss is drawn from its separate parts
            else {
                boolean flip = false;

                // A negative bonusPoints draws the flipped layout, which uses the leftmost sheet
                // columns. The other layout places the 48x48 body 16 pixels into the boss and
                // shifts the sheet 118 pixels left.
                if (bonusPoints < 0) {
                    flip = true;
                } else {
                    flip = false;
                }

                int frameXOffset = flip ? 0 : 16;
                int frameXOffset2 = 0;
                int frameYOffset = 0;
                int hitbox = 0;

                // Draw Body
                g.setClip(bossMinX - xOffset + viewX + frameXOffset, bossMaxX - yOffset + viewY + frameYOffset, 48, 48);

                byte bossBase = 0;
                int xAdj = flip ? 0 : 118;
                int flipOffset = flip ? 0 : 0;
                if (flip) {
                    DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX + frameXOffset - bossBase + frameXOffset2 - flipOffset, bossMaxX - yOffset + viewY + frameYOffset - 0 + hitbox, 0);
                } else {
                    DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX + frameXOffset - xAdj + frameXOffset2, bossMaxX - yOffset + viewY + frameYOffset - 0 + hitbox, 0);
                }

                // Extra overlay while stunned
                if (bossStunned == true) {
                    // The stunned overlay is a 19x23 window 13 pixels below the boss top, 16 or 29
                    // pixels in depending on facing.
                    frameXOffset = flip ? 16 : 29;

                    int frameXOffsetB = 0;
                    byte bossXAdjust = (byte) (flip ? 64 : 83);

                    g.setClip(bossMinX - xOffset + viewX + frameXOffset, bossMaxX - yOffset + viewY + frameYOffset + 13, 19, 23);

                    if (flip) {
                        DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX - bossXAdjust + frameXOffset + frameXOffsetB, bossMaxX - yOffset + viewY + frameYOffset + 0 + 13 - 57, 0);
                    } else {
                        DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX - bossXAdjust + frameXOffset, bossMaxX - yOffset + viewY + frameYOffset + 13 - 57, 0);
                    }
                }

                // Bottom strip, alternating every 4 ticks
                int bossFrame4 = ((timers[0] >> 2) & 1) == 0 ? 16 : 0;
                g.setClip(bossMinX - xOffset + viewX + 0, bossMaxX - yOffset + viewY + 48, 64, 16);
                if (flip) {
                    DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX + 0 - 0 - 0, bossMaxX - yOffset + viewY + 48 - 48 - bossFrame4, 0);
                } else {
                    DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX + 0 - 102 - 0, bossMaxX - yOffset + viewY + 48 - 48 - bossFrame4, 0);
                }

                // Side strip, alternating every 8 ticks
                int bossFrame5 = ((timers[0] >> 3) & 1) == 0 ? 16 : 0;
                int bossFrameB = flip ? 48 : 0;
                int bossFrame6 = 0;

                g.setClip(bossMinX - xOffset + viewX + bossFrameB, bossMaxX - yOffset + viewY + 0, 16, 48);

                if (flip) {
                    DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX + bossFrameB - 48 - bossFrame5, bossMaxX - yOffset + viewY + 0 - 0 - bossFrame6, 0);
                } else {
                    DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX + bossFrameB - 86 - bossFrame5, bossMaxX - yOffset + viewY + 0 - 0 - bossFrame6, 0);
                }

                // Small 9x8 detail
                if (bossStunned == true) {
                    // While stunned, the 9x8 detail alternates between two source columns 9 pixels
                    // apart every 4 ticks. Otherwise it is only drawn while bit 3 of the tick is
                    // clear.
                    int bossFrame7 = ((timers[0] >> 2) & 1) == 0 ? 9 : 0;
                    int bossFrameC = flip ? 14 : 41;

                    g.setClip(bossMinX - xOffset + viewX + bossFrameC, bossMaxX - yOffset + viewY + 38, 9, 8);
                    DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX + bossFrameC - 84 - bossFrame7, bossMaxX - yOffset + viewY + 38 - 48 - 0, 0);
                } else {
                    // Shown only on every other 8-tick period
                    if (((timers[0] >> 3) & 1) == 0) { 
                        int bossFrameD = flip ? 14 : 41;

                        g.setClip(bossMinX - xOffset + viewX + bossFrameD, bossMaxX - yOffset + viewY + 38, 9, 8);
                        DrawUtil.drawImage(g, bossImage, bossMinX - xOffset + viewX + bossFrameD - 64, bossMaxX - yOffset + viewY + 38 - 48, 0);
                    }
                }

                // Reset Clipping
                g.setClip(viewX, viewY, boardWidth, boardHeight);
            }

        // Normal Enemy Sprites
        } else {
            // Cells need bit 0 set and bit 3 clear; any other cell is skipped without touching its
            // sprite.
            for (int i = 0; i < cellInfo.length; ++i) {
                // If in use
                if ((cellInfo[i] & 1) > 0 && (cellInfo[i] & 8) <= 0) {
                    int animType = (cellInfo[i] >> 8) & 0x07;
                    int animId = (cellInfo[i] >> 4) & 0x0F;
                    int currentFrame = (cellInfo[i] >> 11) & 0x1F;
                    switch (animType) {
                        // Most ids loop the sequence with the tick. animId 9 instead counts down:
                        // a counter of 1 shows the last frame and a counter equal to the length
                        // shows frame 0.
                        case 5: {
                            if (animId != 9) {
                                enemySprites[spriteIndex[animId]].setSequence(blockOffsets[animId]);
                                enemySprites[spriteIndex[animId]].setFrame(timers[0] % blockOffsets[animId].length);
                                break;
                            }
                            enemySprites[spriteIndex[9]].setSequence(blockOffsets[9]);
                            enemySprites[spriteIndex[9]].setFrame(blockOffsets[9].length - currentFrame);
                            break;
                        }
                        // Only animId 9 uses the counter directly here, with counter 1 showing
                        // frame 0.
                        case 3: {
                            if (animId == 9) {
                                enemySprites[spriteIndex[9]].setSequence(blockOffsets[9]);
                                enemySprites[spriteIndex[9]].setFrame(currentFrame - 1);
                                break;
                            }
                            // Other ids fall through to the shared handling below
                        }
                        case 0:
                        case 1:
                        case 2: {
                            // Bit 18 picks the rotated sequence over the plain shape.
                            if ((cellInfo[i] & 262144) > 0) {
                                enemySprites[spriteIndex[animId]].setSequence(blockRotations[animId]);
                            } else {
                                enemySprites[spriteIndex[animId]].setSequence(blockShapes[animId]);
                            }
                            // With no cooldown the frame loops with frameDelays. A cooldown pins
                            // it to frame 0, still shifted by flipOffsets when bit 1 is set.
                            if (attackCooldown == 0) {
                                enemySprites[spriteIndex[animId]].setFrame(timers[0] % frameDelays[animId] + (((cellInfo[i] & 2) > 0 ? flipOffsets[animId] : 0)));
                                break;
                            }
                            enemySprites[spriteIndex[animId]].setFrame(0 + (((cellInfo[i] & 2) > 0 ? flipOffsets[animId] : 0)));
                            break;
                        }
                        // The first frame of a pair is painted 16 pixels beside the cell: to the
                        // left when bit 18 is set, otherwise to the right. The second frame is
                        // left set for the common paint below. With counter 6 and bit 1 set, the
                        // frames are 12 and 13; with counter 1 they are 22 and 23.
                        case 4: {
                            if (animId == 2) {
                                int frameBase = (cellInfo[i] & 2) > 0 ? 12 : 0;
                                int drawX;
                                if ((cellInfo[i] & 262144) > 0) {
                                    enemySprites[spriteIndex[animId]].setSequence(animFrames);
                                    drawX = entityX[i] - 16;
                                } else {
                                    enemySprites[spriteIndex[animId]].setSequence(indexTable);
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
                            int frameBase = (cellInfo[i] & 2) > 0 ? 8 : 0;
                            int drawX;
                            if ((cellInfo[i] & 262144) > 0) {
                                enemySprites[spriteIndex[animId]].setSequence(halfCycleMap);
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
    private static void drawEnemies(Graphics g, int xOffset, int yOffset) {
        int frameIndex = 0;
        for (int i = 0; i < enemyAttrs.length; ++i) {
            if (frameIndex >= activeCount) {
                break;
            }
            if ((enemyAttrs[i] & 1) <= 0) continue;
            int type = (enemyAttrs[i] >> 4) & 0x0F;
            int animFrame = (enemyAttrs[i] >> 24) & 0xFF;
            if (animFrame > 0) {
                // With bit 1 set, only types 3-5 get a new frame, and other types reuse the
                // sprite's last frame. Without bit 1, only type 1 changes.
                if ((enemyAttrs[i] & 2) > 0) {
                    if (type == 5) {
                        bulletSprite.setFrame(burstFrames[burstFrames.length - animFrame]);
                    } else if (type == 4) {
                        bulletSprite.setFrame(deathFrames[deathFrames.length - animFrame]);
                    } else if (type == 3) {
                        bulletSprite.setFrame(bossFrames[bossFrames.length - animFrame]);
                    }
                } else if (type == 1) {
                    // With a countdown of 3, moving right gives hitFramesB[0] = 10, otherwise
                    // dropFrames[0] = 8.
                    byte walkFrame = (enemyPrevX[i] < enemyX[i]) ? hitFramesB[hitFramesB.length - animFrame] : dropFrames[dropFrames.length - animFrame];
                    bulletSprite.setFrame(walkFrame);
                }
                bulletSprite.setPosition(enemyX[i] + viewX - xOffset, enemyY[i] + viewY - yOffset);
                bulletSprite.paint(g);
            } else {
                // Example: type 2 at tick 6 gives 6 % 4 = 2, which is frame 17 in either table.
                byte sprite = (enemyPrevX[i] < enemyX[i])
                    ? frameTableB[type][timers[0] % frameTableB[type].length]
                    : frameTableA[type][timers[0] % frameTableA[type].length];
                bulletSprite.setFrame(sprite);
                bulletSprite.setPosition(enemyX[i] + viewX - xOffset, enemyY[i] + viewY - yOffset);
                bulletSprite.paint(g);
            }
        }
    }

    //Draw Edges
    private static void drawEdges(Graphics g, int xOffset, int yOffset) {
        // Each of the ten links is drawn as one 8x8 coinSprite frame at its tile position times 8.
        for (int i = 0; i < 10; i++) {
            int tileX = (aiTargets[i] >> 8) & 0xFF;
            int tileY = aiTargets[i] & 0xFF;
            int entryEdge = (aiTargets[i] >> 16) & 0x03;
            // The last link has no successor, so it reads its predecessor; this keeps the index
            // within 0-9.
            int exitEdge = (aiTargets[i == 9 ? i - 1 : i + 1] >> 16) & 0x03;

            byte frame;
            // If link 1's edge is 2, the first link uses edgeFrames[0][2] = 4.
            if (i == 0) {
                frame = edgeFrames[0][exitEdge];
            } else if (i == 9) {
                frame = edgeFrames[1][entryEdge];
            } else {
                frame = tileFrames[exitEdge][entryEdge];
            }

            coinSprite.setFrame(frame);
            coinSprite.setPosition(tileX * 8 + viewX - xOffset, tileY * 8 + viewY - yOffset);
            coinSprite.paint(g);
        }
    }

    /**
     * Draws active entries of bubbleAttrs with backLayer. Modes 1-3 repeat the frame once per
     * segment, stepping 8 pixels right each time, so a segment count of 0 draws nothing.
     */
    private static void drawEffects(Graphics g, int xOffset, int yOffset) {
        int activeFrames = 0;

        for (int i = 0; i < bubbleAttrs.length; i++) {
            if (activeFrames >= activeBubbles) {
                break;
            }
            if ((bubbleAttrs[i] & 1) > 0) {
                ++activeFrames;
                int shapeIdx = bubbleAttrs[i] >> 4 & 255;
                int maskValue = bubbleAttrs[i] >> 1 & 3;

                int effectColor = bubbleAttrs[i] >> 12 & 255;
                
                switch (maskValue) {
                    // Mode 0 ignores the segment count and frame value and draws frame 0 once.
                    case 0: {
                        backLayer.setSequence(singleFrame);
                        backLayer.setFrame(0);
                        backLayer.setPosition(bubbleX2[i] + viewX - xOffset, bubbleY[i] + viewY - yOffset);
                        backLayer.paint(g);
                        break;
                    }
                    // A frame value of 1 selects the first pauseSteps entry and 4 selects the
                    // last.
                    case 1: {
                        int j = 0;
                        while (j < shapeIdx) {
                            backLayer.setSequence(pauseSteps);
                            backLayer.setFrame(effectColor - 1);
                            backLayer.setPosition(bubbleX2[i] + j * 8 + viewX - xOffset, bubbleY[i] + viewY - yOffset);
                            backLayer.paint(g);
                            ++j;
                        }
                        break;
                    }
                    // All segments share the tick-driven frame, so they animate in step.
                    case 2: {
                        int j = 0;
                        while (j < shapeIdx) {
                            backLayer.setSequence(cycleFrames);
                            backLayer.setFrame(timers[0] % cycleFrames.length);
                            backLayer.setPosition(bubbleX2[i] + j * 8 + viewX - xOffset, bubbleY[i] + viewY - yOffset);
                            backLayer.paint(g);
                            ++j;
                        }
                        break;
                    }
                    // Indexes pauseSteps from the end, so a frame value of 1 picks the last entry
                    // and 4 picks the first, the reverse of mode 1.
                    case 3: {
                        int j = 0;
                        while (j < shapeIdx) {
                            backLayer.setSequence(pauseSteps);
                            backLayer.setFrame(pauseSteps.length - effectColor);
                            backLayer.setPosition(bubbleX2[i] + j * 8 + viewX - xOffset, bubbleY[i] + viewY - yOffset);
                            backLayer.paint(g);
                            ++j;
                        }
                    }
                }
            }
        }
    }

    /**
     * Centres a panel of backgroundImage3 in the 240x208 board, with its size chosen by timers[4].
     * Ticks 0-3 give index 2, a 96x96 window at (72, 56). Ticks 9-14 give index 0, a 32x32 window
     * at (104, 88) with the sheet raised by 57.
     */
    private static void drawCenteredImage(Graphics g, int xOffset, int yOffset) {
        // timers[4] must stay within 0-14, the length of decayTable.
        byte backgroundIndex = decayTable[timers[4]];

        // Clipping
        g.setClip(viewX - xOffset + (240 - panTable[backgroundIndex]) / 2, viewY - yOffset + (208 - panelHeights[backgroundIndex]) / 2, panTable[backgroundIndex], panelHeights[backgroundIndex]);

        DrawUtil.drawImage(g, backgroundImage3, viewX - xOffset + (240 - panTable[backgroundIndex]) / 2 - offsetX[backgroundIndex], viewY - yOffset + (208 - panelHeights[backgroundIndex]) / 2 - offsetY[backgroundIndex], 0);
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
        g.clipRect(viewX - xOffset + bonusCount2, viewY - yOffset + bossY, 32, 57);
        DrawUtil.drawImage(g, backgroundImage3, viewX - xOffset + bonusCount2 - bubbleOffsetX[backgroundIndex], viewY - yOffset + bossY - bubbleOffsetY[backgroundIndex], 0);
        g.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    /**
     * Reads bits 3-4 of the cell at row y, column x, with no bounds check. The border byte 56
     * gives 3 here, and 48 gives 2.
     */
    private static int getTileType(int x, int y) {
        int maskedValue = (int) (tileMap[y * 30 + x] & 255);
        return maskedValue >> 3 & 3;
    }

    /**
     * Reads bits 5-7 of the same cell; both border bytes 56 and 48 give 1.
     */
    private static int getTileFlag(int x, int y) {
        int maskedValue = (int) (tileMap[y * 30 + x] & 255);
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
            if ((levelFile = DrawUtil.openResource("/map" + (level / 25 + 1) + ".bin")) == null) {
                return;
            }

            // Try to load the map data into buffer
            try {
                // Each file holds 25 maps of 777 bytes
                levelFile.skip((level % 25) * 777);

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
            int bgType = 0;

            if (backgroundImage == null) {
                backgroundImage = Image.createImage(240, 208);
                currentGraphics = backgroundImage.getGraphics();
            } 

            DrawUtil.clear(currentGraphics, 0);
            DrawUtil.fillRect(currentGraphics, 0, 0, 240, 208);
            bgType = level + 1;

            iconSheet = DrawUtil.loadTileSheet(bgType);

            // Draw the tile sheet image on every cell whose low three bits are zero
            for (int i = 0; i < 26; ++i) {
                for (int j = 0; j < 30; ++j) {
                    int tileType = tileData[i * 30 + j] & 0xFF;

                    if ((tileType & 7) == 0) {
                        DrawUtil.drawImage(currentGraphics, iconSheet, j * 8, i * 8, 0);
                    }
                }
            }
            
            // Dropping the sheet reference before gcAndSleep lets the tile sheet be collected.
            iconSheet = null;
            gcAndSleep();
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
                    DrawUtil.clear(graphics, 0);
                    DrawUtil.fillRect(graphics, screenWidth - 16 - 4, screenHeight - 16 - 4, 16, 16);
                }
                graphics.setClip(screenWidth - 16 - 4, screenHeight - 16 - 4, 16, 16);
                // Frames 1-5 of spinFrames are painted. Once the count reaches 6 the method
                // returns with the box clip still set and nothing drawn.
                if (++flashCount >= spinFrames.length) {
                    return;
                }
                bubbleSpriteA.setSequence(spinFrames);
                bubbleSpriteA.setFrame(flashCount);
                bubbleSpriteA.setPosition(screenWidth - 16 - 4, screenHeight - 16 - 4);
                bubbleSpriteA.paint(graphics);
            } else {
                graphics.setClip(screenWidth - 16 - 4, screenHeight - 16 - 4, 16, 16);
                DrawUtil.drawImage(graphics, bonusSprite, screenWidth - 16 - 4 - 128, screenHeight - 16 - 4 - 0, 0);
            }
        }
    }

}
