/*
 * Draws one frame of a scrolling, tile-based play screen from static state that every method
 * shares. paintFrame is the entry point. Outside mode 0 it hands off to renderFrame. Otherwise it
 * clears the screen when asked, draws the HUD, and centres a 240 by 208 world view on the player.
 * It then layers background, status icons, tile grid, items, player, enemies, objects and effects
 * in painter's order. Most helpers end by resetting the clip to the board viewport at viewX,
 * viewY, and drawSparkles animates a separate set of 20 screen-space particles.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    private static Scene scene;
    private static IconSprite boardView;

    /** Random number generator. */
    private static Random random = null;

    private static int screenWidth;
    private static int screenHeight;

    public static int tileSize = 80;

    /**
     * Zero selects the in-game drawing path in paintFrame; any other value routes to renderFrame
     * and also forces every HUD and status block to redraw.
     */
    private static int currentMode;

    private static int score;

    private static int bestScore;

    private static int level;

    /**
     * Number of 8-pixel icons that drawStatusIcons lays out in a row starting at heartX.
     */
    private static int counter;

    private static Image spriteSheet;

    private static Image digitSheet;

    private static Sprite player;

    private static Sprite bubbleSpriteA;

    private static Sprite itemSprite;

    private static Sprite bubbleBigSprite;

    private static Sprite fireSprite;

    private static Sprite dinoSpriteB = null;

    /**
     * Indexed through spriteIndex by block type when items of kind 2 are drawn.
     */
    private static Sprite[] enemySprites;

    private static byte[] spriteIndex;

    private static Image bossImage = null;

    private static Sprite activeLayer = null;

    private static int viewX;
    private static int viewY;

    private static int boardWidth;
    private static int boardHeight;

    private static byte[] tileMap = null;

    public static Image backgroundImage = null;

    /**
     * Redraw flag for the score area of the HUD; it is cleared once drawHud has run.
     */
    private static byte dirY;

    /**
     * Redraw flag for the row of counter icons in drawStatusIcons.
     */
    private static byte drawTop;

    /**
     * Redraw flag for the six key-slot icons in drawStatusIcons.
     */
    private static byte drawRight;

    /**
     * Redraw flag for the level-number area of the HUD.
     */
    private static byte ammo;

    /**
     * When 1 and timers[1] is positive, one key-slot icon is drawn shifted right so that it
     * blinks.
     */
    private static byte cursorActive = 0;

    /**
     * One-shot flag: when 1, drawPlayer paints a single frame from altFrames and then clears it.
     */
    private static byte fireRequest = 0;

    private static byte drawMode;

    /**
     * Shared tick counters: index 0 drives the animation cycles, and indices 1 to 8 gate or time
     * the blinking icon, marker, tile grid, centred image, shake, player blinking and bubble
     * drawing.
     */
    private static int[] timers = null;

    /**
     * World coordinates of the player; drawing adds viewX/viewY and subtracts the scroll offset.
     */
    private static int playerX;
    private static int playerY;

    /**
     * Value 5 suppresses attack and fire frames and adds the overlay sprite above the player.
     */
    private static byte avatarMode = 0;

    private static byte facing = 0;

    /**
     * Countdown of attack frames; positive values index back from the end of doubleA, and values
     * of 0 or below draw no attack.
     */
    private static byte attackFrames = 0;

    private static final byte[] headFrames = new byte[]{34, 35};

    /**
     * Only its length is read, which sets how many attack frames drawPlayer plays.
     */
    private static final byte[] doubleA = new byte[]{18, 18};

    private static final byte[] hatFrames = new byte[]{0, 1, 2, 3};

    /**
     * Frame sequence for item kind 0; each picture is listed twice, so it stays for two steps.
     */
    private static final byte[] cellMap = new byte[]{0, 0, 6, 6, 1, 1, 7, 7, 2, 2, 8, 8, 5, 5, 11, 11};

    /**
     * One-frame replacement sequences for kind 1 items, used when flag bit 19 or bit 18 is set.
     */
    private static final byte[] flashFrames = new byte[]{13, 16, 19};

    private static final byte[] flashFramesAlt = new byte[]{14, 17, 20};

    /**
     * Six-step sequence shared by popping particles and kind 4 items; the last two frames repeat
     * once.
     */
    private static final byte[] spinFrames = new byte[]{21, 22, 23, 24, 23, 24};

    /**
     * Frames per animation for each piece type of kind 1 items; also the stride between their
     * plain and flashing frame blocks.
     */
    private static final byte[] pieceFrameCounts = new byte[]{1, 8, 8, 8, 1, 1, 1, 1, 1, 1};

    /**
     * Marker sequences for drawMarker modes 0 and 1; the two share frame 2.
     */
    private static final byte[] indexSeqA = new byte[]{0, 1, 2};

    private static final byte[] indexSeqB = new byte[]{2, 3, 4};

    private static final byte[] markerSideFrames = new byte[]{1, 2};

    /**
     * X coordinates of the particles.
     */
    private static int[] rankValues = null;

    /**
     * Y coordinates of the particles.
     */
    private static int[] pointsTable = null;

    /**
     * Per-particle state.
     * bit 0 - rising animation flag;
     * bits 1-7 - animation frame;
     * bits 8-19 - index into the vertical drift steps;
     * bits 20-31 - index into the horizontal drift steps.
     */
    private static int[] bonusTable = null;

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
    private static final int[] boundsXOffsets = new int[]{64, 80, 96, 112, 128, 144};

    /**
     * Source Y offsets in the particle image.
     */
    private static final int[] boundsYOffsets = new int[]{48, 48, 48, 48, 48, 48};

    /**
     * Cap on how many active items drawItems paints per call.
     */
    private static byte activeLimit;

    private static int[] spriteX;
    private static int[] spriteY;

    /**
     * Per-item tick count that drawItems reads to choose frames.
     */
    private static int[] colorBuffer;

    /**
     * Per-item bit fields: bit 0 active, bit 1 alternate frame blocks, bits 2-7 kind, bits 8-11
     * piece type, bits 12-15 cellInfo index, bits 18 and 19 one-shot flash requests.
     */
    private static int[] spriteFlags;

    /**
     * First frame of each two-frame pair for kind 2 items, chosen by a frame base of 0, 1 or 2.
     */
    private static final byte[] frameOffsets = new byte[]{0, 2, 4};

    /**
     * Bits 4-7 of each entry give the block type that picks the sprite and sequence for kind 2
     * items.
     */
    private static int[] cellInfo;

    /**
     * In level 99, drawObjects uses fadeTicks as the index of an object whose number is shown, and
     * delayTicks and durationTicks as object indices whose tiles are drawn while active is false.
     */
    private static boolean active;
    private static int delayTicks;
    private static int durationTicks;
    private static int fadeTicks;

    /**
     * Frame sequence for type 1 objects; each frame is listed twice.
     */
    private static final byte[] bubbleFrames = new byte[]{100, 100, 101, 101, 102, 102};

    private static int[] ballX;
    private static int[] ballY;

    /**
     * Per-object bit fields: bit 0 active, bits 2-9 frame for type 1, bits 10-12 column, bits
     * 13-15 type, bits 16-23 value, bit 25 alternate form, bit 26 large digits.
     */
    private static int[] ballFlags;
    /**
     * Cap on how many active objects drawObjects paints per call.
     */
    private static byte comboCount;

    private static boolean bubbleRunning;

    private static int activeBubbles;

    /**
     * Vertical shake offsets for the background.
     */
    private static final byte[] deltaTable = new byte[]{
            0, -2, 2, -4, 4, -6, 6, -6, 6, -4, 4, -2, 2, 0
    };

    private static Image bonusSprite;

    /**
     * X origin of the digit strip in the HUD image, per number style.
     */
    private static byte[] colorSeeds = new byte[]{0, 0, 59};

    /**
     * Y origin of the digit strip in the HUD image, per number style.
     */
    private static byte[] brightnessSeeds = new byte[]{24, 8, 24};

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
     * When nonzero, paintFrame animates and paints fireSprite.
     */
    private static int delayCounter = 0;

    /**
     * Bit n set shows key-slot icon n in drawStatusIcons.
     */
    private static int keyMask;

    /**
     * Subtracting 4 maps each slot to its keyMask bit, so slot n tests bit n.
     */
    private static int[] cornerIndices = new int[]{
            4, 5, 6, 7, 8, 9
    };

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
     * Forces the tile grid to be drawn even while timers[3] is negative.
     */
    private static boolean deathSequence = false;

    /**
     * Loaded from the string table on the first HUD draw and kept after that.
     */
    private static String footerText = null;


    private static byte[] dataBlock;

    private static byte[] altFrames = null;

    /**
     * Point values for type 2 objects in column 4, reached through scoreIndex.
     */
    private static final int[] scoreValues = new int[]{100, 200, 300, 500, 1000, 2000, 3000, 0};

    /**
     * Point values for type 2 objects, indexed by the value field and then the column; level 99
     * shows entry [77][1].
     */
    private static int[][] cellValues = new int[78][4];

    /**
     * Point values for type 2 objects with bit 25 set, indexed by the value field.
     */
    private static final int[] bigScoreValues = new int[]{10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000, 80000, 90000};

    /**
     * Moves and draws the 20 drifting particles.
     *
     * @param graphics Graphics
     */
    public static void drawSparkles(Graphics graphics) {
        // One random int per particle: bit 0 picks the horizontal step direction, bit 1 the
        // vertical one, and all six low bits set give a one-in-64 chance to pop early.
        int roll = random.nextInt();
        int dx;
        int nextDx;
        int dy;
        int nextDy;
        // Set once before the loop because every popping particle uses this same sequence.
        bubbleSpriteA.setSequence(GameBoard.spinFrames);

        for (int index = 0; index < 20; index++) {
            // Bit 0 set means the particle is playing its pop animation in place; otherwise it
            // drifts.
            if ((bonusTable[index] & 1) > 0) {
                // A drifting particle drawn earlier in the loop narrowed the clip to 16 by 16, so
                // the clip is widened again before painting.
                graphics.setClip(0, 0, screenWidth, screenHeight);

                int frame = (bonusTable[index] >> 1) & 0x7F;
                bubbleSpriteA.setFrame(frame);
                bubbleSpriteA.setPosition(rankValues[index], pointsTable[index]);
                bubbleSpriteA.paint(graphics);
                frame++;

                // Stores the advanced frame in bits 1-7 and keeps the other fields.
                if (frame < spinFrames.length) {
                    bonusTable[index] &= ~(0x7F << 1);
                    bonusTable[index] |= frame << 1;

                } else {


                    // After the sixth frame the particle respawns on the bottom edge with x from 8
                    // to screenWidth - 9, e.g. 8 to 231 on a 240-pixel screen. Zeroing the state
                    // also resets both drift indices, and screenWidth must exceed 16 or the modulo
                    // divides by zero.
                    rankValues[index] = 8 + Math.abs(random.nextInt() % (screenWidth - 16));

                    pointsTable[index] = screenHeight;
                    bonusTable[index] = 0;

                }

            } else {


                // The particle moves by driftDx at its current index, then the index steps one
                // place back or forward with wraparound: 15 stepping forward becomes 0, and 0
                // stepping back becomes 15.
                dx = (bonusTable[index] >> 20) & 0xFFF;
                rankValues[index] = rankValues[index] + driftDx[dx];

                if ((nextDx = dx + ((roll & 1) > 0 ? -1 : 1)) < 0) {
                    nextDx = driftDx.length - 1;

                } else if (nextDx > driftDx.length - 1) {
                    nextDx = 0;
                }

                // Keeping only the low 20 bits clears the old horizontal index before the new one
                // goes into bits 20-31.
                bonusTable[index] &= 0xFFFFF;
                bonusTable[index] |= nextDx << 20;


                dy = (bonusTable[index] >> 8) & 0xFFF;
                // Every driftDy entry is negative, so a drifting particle rises 1 to 3 pixels per
                // call and never falls.
                pointsTable[index] = pointsTable[index] + driftDy[dy];

                if ((nextDy = dy + ((roll >> 1 & 1) > 0 ? -1 : 1)) < 0) {
                    nextDy = driftDy.length - 1;

                } else if (nextDy > driftDy.length - 1) {
                    nextDy = 0;
                }

                bonusTable[index] &= ~(0xFFF << 8);
                bonusTable[index] |= nextDy << 8;


                // The particle pops once it is more than 16 pixels above the top, or at random
                // once it is above mid-screen; clearing the low eight bits resets the frame to 0
                // before the pop flag is set.
                if (pointsTable[index] < -16 || (pointsTable[index] < screenHeight / 2 && (roll & 63) == 63)) {

                    bonusTable[index] &= ~0xFF;
                    bonusTable[index] |= 1;

                } else {



                    // Draws the 16 by 16 patch of spriteSheet at source (144, 48), taken from the
                    // last source offsets, by clipping to the destination and shifting the whole
                    // image.
                    graphics.setClip(rankValues[index], pointsTable[index], 16, 16);

                    DrawUtil.drawImage(graphics, spriteSheet,
                            rankValues[index] - boundsXOffsets[boundsXOffsets.length - 1],
                            pointsTable[index] - boundsYOffsets[boundsYOffsets.length - 1], 0);
                }
            }

            roll = random.nextInt();
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Always returns false.
     */
    public static boolean paintFrame(Graphics graphics, boolean value) {
        if (currentMode != 0) {

            renderFrame(graphics, value);
            return false;
        }

        // A true value, or drawMode 1, clears the whole screen to black, and drawMode is then
        // reset.
        if (drawMode == 1 || value) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            drawMode = 0;

            dirY = (byte) 1;
            drawTop = (byte) 1;
            drawRight = (byte) 1;
            ammo = (byte) 1;


            DrawUtil.setColor(graphics, 0);
            DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        }

        // Raising all four flags here means the HUD and status-icon blocks below run on every
        // call.
        dirY = (byte) 1;
        drawTop = (byte) 1;
        drawRight = (byte) 1;
        ammo = (byte) 1;


        if (dirY == 1 || ammo == 1) {
            drawHud(graphics);

            dirY = (byte) 0;
            ammo = (byte) 0;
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


        if (drawTop == 1 || drawRight == 1) {
            drawStatusIcons(graphics);

            drawTop = (byte) 0;
            drawRight = (byte) 0;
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




        drawEnemies(graphics, offsetX, offsetY);




        drawObjects(graphics, offsetX, offsetY);




        if (bubbleRunning) {
            drawEdges(graphics, offsetX, offsetY);

        }


        if (activeBubbles > 0) {
            drawEffects(graphics, offsetX, offsetY);

        }


        if (delayCounter != 0) {
            // fireSprite advances only when timers[0] is even and is painted at its own position,
            // with no scroll offset.
            if (timers[0] % 2 == 0) {
                fireSprite.nextFrame();
            }

            fireSprite.paint(graphics);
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
     * Redraws the 22-pixel strip at hudTop: score labels and numbers when dirY is 1, the level
     * when ammo is 1, and both outside mode 0; it then leaves the clip on the board viewport.
     */
    private static void drawHud(Graphics graphics) {
        if (footerText == null) {
            footerText = Strings.getString("rd");
        }


        // The fill below names the whole screen, but this clip limits it to the HUD strip.
        graphics.setClip(0, hudTop, screenWidth, 22);


        DrawUtil.setColor(graphics, 0);
        DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        DrawUtil.setColor(graphics, 0xFFFFFF);


        if (dirY == 1 || currentMode != 0) {
            dirY = (byte) 0;


            // The labels are 23 by 7 and 71 by 7 patches of bonusSprite from sources (48, 32) and
            // (72, 32), cut out by offsetting the image against a clip.
            graphics.setClip(buttonX, buttonY, 23, 7);

            DrawUtil.drawImage(graphics, bonusSprite,
                    buttonX - 48, buttonY - 32, 0);


            graphics.setClip(hudX3, hudY3, 71, 7);


            DrawUtil.drawImage(graphics, bonusSprite,
                    hudX3 - 72, hudY3 - 32, 0);


            graphics.setClip(hudLeft, hudTop, boardWidth, 22);
            DrawUtil.setColor(graphics, 0xFFFFFF);


            // buttonWidth and buttonHeight serve as the score's x and y; style 2 replaces the clip
            // for each digit, so the strip clip set just above does not limit these numbers.
            drawNumber(graphics, score, buttonWidth, buttonHeight, 2);
            drawNumber(graphics, bestScore, bestX, bestY, 2);
        }


        if (ammo == 1 || currentMode != 0) {
            ammo = (byte) 0;


            graphics.setClip(coinX, coinY, 39, 7);


            // Level label: the 39 by 7 patch at source (48, 39).
            DrawUtil.drawImage(graphics, bonusSprite,
                    coinX - 48, coinY - 39, 0);


            graphics.setClip(hudLeft, hudTop, screenWidth, 22);


            // Levels are stored from 0 and shown from 1.
            drawNumber(graphics, level + 1, hudX5, hudY6, 2);
        }


        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    /**
     * Draws value in decimal from left to right, each digit cut from bonusSprite with a clip; a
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

        int value2 = 1;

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


        // value2 becomes the place value of the leading digit, 100 for 305.
        for (int power = 0; power < digitCount - 1; power++) {
            value2 *= 10;
        }


        for (int position = 0; position < digitCount; position++) {
            // Peels off the leading digit each pass: 305 gives 3, then the remaining 5 gives 0 at
            // place 10, then 5 at place 1.
            idx1 = value / value2;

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
            DrawUtil.drawImage(graphics, bonusSprite, x - colorSeeds[style] - digitGlyphX[style][idx1] + spacing, y -
                    brightnessSeeds[style], 0);

            spacing += digitWidths[style][idx1];
            value -= idx1 * value2;

            value2 /= 10;


            // Restoring the caller's clip on each pass keeps clipRect from narrowing against the
            // previous digit's box.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void drawBackground(Graphics graphics, int offsetX, int offsetY) {
        byte shift = (byte) 0;

        // While timers[5] is non-negative it indexes deltaTable and shakes the background by up to
        // 6 pixels, so timers[5] must stay below 14.
        if (timers[5] >= 0) {
            shift = deltaTable[timers[5]];
        }


        // The clip moves by the same shift as the image.
        graphics.setClip(viewX, viewY + shift, boardWidth, boardHeight);


        DrawUtil.drawImage(graphics, backgroundImage, viewX - offsetX, viewY - offsetY + shift, 0);

        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    private static void drawStatusIcons(Graphics graphics) {
        int slot;
        int index;

        if (drawTop == 1 || currentMode != 0) {
            drawTop = (byte) 0;

            // Draws counter copies of one 8 by 8 icon in a row, each cut from bonusSprite at
            // source (118, 8).
            for (index = 0; index < counter; index++) {
                graphics.setClip(heartX + index * 8, heartY, 8, 8);

                DrawUtil.drawImage(graphics, bonusSprite, heartX + 8 * index - 128 + 10, heartY - 8, 0);
            }
        }

        int blinkSlot = -1;


        if (drawRight == 1 || currentMode != 0) {
            drawRight = (byte) 0;

            // The blinking slot cycles with timers[1]: at 80, (84 - 80) % 6 picks slot 4.
            if (cursorActive == 1 && timers[1] > 0) {
                blinkSlot = (84 - timers[1]) % 6;
            }

            // Slots stack 11 pixels apart, and slot n shows the 8 by 10 icon at source (8n, 32);
            // the blinking slot is drawn 8 pixels further right.
            for (slot = 0; slot < 6; slot++) {
                if ((keyMask & 1 << cornerIndices[slot] - 4) > 0) {
                    graphics.setClip(infoX + (slot == blinkSlot ? 8 : 0), infoY + 11 * slot, 8, 10);


                    DrawUtil.drawImage(graphics, bonusSprite, infoX - 0 - slot * 8 + (slot == blinkSlot ? 8 : 0), infoY - 32 + 11 * slot, 0);
                }
            }
        }

        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    /**
     * Draws the 30-column grid below row timers[3] (row 0 if negative) as filled 8-pixel squares,
     * then draws that top row with a glyph from digitSheet.
     */
    private static void drawTileMap(Graphics graphics, int offsetX, int offsetY) {
        int topRow = Math.max(0, timers[3]);

        DrawUtil.setColor(graphics, 6316287);

        // Only rows up to 25 and columns 1-28 are drawn; a cell counts as filled when its low
        // three bits are nonzero.
        for (int row = topRow + 1; row < 26; row++) {

            int cellY = viewY - offsetY + row * 8;

            for (int column = 1; column < 29; column++) {
                int cellX = viewX - offsetX + column * 8;

                if ((tileMap[row * 30 + column] & 7) != 0) {
                    DrawUtil.fillRect(graphics, cellX, cellY, 8, 8);
                }
            }

        }


        int topOffset = Math.max(0, topRow * 8);

        DrawUtil.setColor(graphics, 16711680);

        int rowY = viewY - offsetY + topOffset;

        for (int column = 1; column < 29; column++) {
            int cellX = viewX - offsetX + column * 8;

            // Each filled cell of the top row shows the 8 by 8 patch at source (56, 104) of
            // digitSheet, clipped to both the viewport and the cell.
            if ((tileMap[topRow * 30 + column] & 7) != 0) {

                graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                graphics.clipRect(cellX, rowY, 8, 8);

                DrawUtil.drawImage(graphics, digitSheet,
                        cellX - 56, rowY - 104, 0);

            }

        }


        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
    }

    /**
     * Draws the player.
     *
     * @param g  Graphics
     * @param x2 horizontal scroll offset
     * @param y2 vertical scroll offset
     */
    private static void drawPlayer(Graphics g, int x2, int y2) {
        // A nonzero timers[6] makes the player blink by skipping odd values.
        if (timers[6] == 0 || (timers[6] & 1) == 0) {
            player.setPosition(playerX + viewX - x2, playerY + viewY - y2);

            // With doubleA of length 2, attackFrames 2 then 1 gives frames 0 then 1. On reaching 0
            // it becomes -1 and the facing sequence is restored, so the attack plays once.
            if (attackFrames > 0 && avatarMode != 5) {
                player.setFrame(doubleA.length - attackFrames);
                --attackFrames;

                if (attackFrames == 0) {
                    attackFrames = (byte) -1;

                    GameBoard.setFrameSequence(facing);
                }

                player.paint(g);

            } else if (fireRequest == 1 && avatarMode != 5) {
                // Paints one frame from altFrames (21 when facing is 1, otherwise 20), then puts
                // the saved sequence back, so the swap lasts only this paint.
                fireRequest = (byte) 0;

                dataBlock = player.sequence;

                player.setSequence(altFrames);

                player.setFrame(facing == 1 ? 21 : 20);

                player.paint(g);

                player.setSequence(dataBlock);

            } else {
                player.paint(g);
            }


            // Mode 5 adds a four-frame overlay 16 pixels above the player that cycles on
            // timers[0].
            if (avatarMode == 5) {
                dinoSpriteB.setSequence(hatFrames);

                dinoSpriteB.setFrame(timers[0] % hatFrames.length);

                dinoSpriteB.setPosition(playerX + viewX - x2, playerY + viewY - y2 - 16);

                dinoSpriteB.paint(g);
            }
        }
    }

    /**
     * Draws the marker sprite and the player's head over the player.
     *
     * @param g            Graphics
     * @param x2           horizontal scroll offset
     * @param y2           vertical scroll offset
     * @param mode         marker sequence selector
     * @param bubbleOffset marker frame for modes 0 and 1
     */
    private static void drawMarker(Graphics g, int x2, int y2, int mode, int bubbleOffset) {
        switch (mode) {
            case 0:
                bubbleBigSprite.setSequence(indexSeqA);
                bubbleBigSprite.setFrame(bubbleOffset);
                break;

            case 1:
                bubbleBigSprite.setSequence(indexSeqB);
                bubbleBigSprite.setFrame(bubbleOffset);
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
        bubbleBigSprite.setPosition(viewX - x2 + playerX - 8, viewY - y2 + playerY - 8);

        bubbleBigSprite.paint(g);


        // Leaves the player sprite on headFrames; nothing here restores its previous sequence.
        player.setSequence(headFrames);

        player.setFrame(timers[2] / 4 % headFrames.length);

        player.setPosition(playerX + viewX - x2, playerY + viewY - y2);

        player.paint(g);
    }

    /**
     * Draws the active items.
     *
     * @param g  Graphics
     * @param x2 horizontal scroll offset
     * @param y2 vertical scroll offset
     */
    private static void drawItems(Graphics g, int x2, int y2) {
        int frameBase = 0;
        int itemX = 0;
        int itemY = 0;
        int drawn = 0;

        // Stops scanning once activeLimit active items have been drawn; active items after that
        // point are not painted.
        for (int i = 0; i < spriteFlags.length && drawn < activeLimit; i++) {
            if ((spriteFlags[i] & 1) > 0) {
                drawn++;


                int kind = (spriteFlags[i] >> 2) & 0x3F;
                int ticks = colorBuffer[i];

                int pieceType = (spriteFlags[i] >> 8) & 0xF;

                switch (kind) {
                    case 0:

                        bubbleSpriteA.setSequence(cellMap);

                        // The tick count runs from 16 down to 1, so the sequence plays forward as
                        // ticks fall: 16 shows frame 0 and 1 shows frame 15.
                        ticks = cellMap.length - ticks;

                        bubbleSpriteA.setFrame(ticks);

                        itemX = spriteX[i];
                        itemY = spriteY[i];

                        bubbleSpriteA.setPosition(itemX + viewX - x2, itemY + viewY - y2);

                        bubbleSpriteA.paint(g);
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

                            bubbleSpriteA.setSequence(flashFrames);

                        } else if ((spriteFlags[i] & 0x40000) > 0) {

                            spriteFlags[i] = spriteFlags[i] & -262145;

                            bubbleSpriteA.setSequence(flashFramesAlt);

                        } else {
                            bubbleSpriteA.setSequence(animSequences[pieceType]);
                        }


                        bubbleSpriteA.setFrame(frameBase + timers[0] % pieceFrameCounts[pieceType]);

                        itemX = spriteX[i];
                        itemY = spriteY[i];

                        bubbleSpriteA.setPosition(itemX + viewX - x2, itemY + viewY - y2);

                        bubbleSpriteA.paint(g);
                        break;

                    case 2:

                        // Bits 12-15 index cellInfo, whose block type picks both the sprite from
                        // enemySprites and its sequence.
                        int cellIndex = (spriteFlags[i] >> 12) & 15;

                        int blockType = (cellInfo[cellIndex] >> 4) & 15;

                        // Same timing as kind 1, but the base of 0, 1 or 2 indexes frameOffsets,
                        // and timers[0] / 2 % 2 flips between the two frames of that pair every 2
                        // ticks.
                        frameBase = (spriteFlags[i] & 2) > 0 ? 60 / ticks > 1 ? 1 + ticks % 2 : 1 : 0;


                        enemySprites[spriteIndex[blockType]].setSequence(blockOffsetsB[blockType]);
                        enemySprites[spriteIndex[blockType]].setFrame(timers[0] / 2 % 2 + frameOffsets[frameBase]);


                        itemX = spriteX[i];
                        itemY = spriteY[i];


                        enemySprites[spriteIndex[blockType]].setPosition(itemX + viewX - x2, itemY + viewY - y2);


                        enemySprites[spriteIndex[blockType]].paint(g);
                        break;

                    case 4:
                        bubbleSpriteA.setSequence(spinFrames);

                        // Counts down like kind 0, so ticks from 6 to 1 play spinFrames forward.
                        ticks = spinFrames.length - ticks;

                        bubbleSpriteA.setFrame(ticks);

                        itemX = spriteX[i];
                        itemY = spriteY[i];

                        bubbleSpriteA.setPosition(itemX + viewX - x2, itemY + viewY - y2);

                        bubbleSpriteA.paint(g);
                        break;

                    default:
                        break;
                }

            }

        }

    }

    private static void drawObjects(Graphics g, int x2, int y2) {
        // The catch below discards any exception, so a failing draw skips the remaining objects
        // rather than ending the frame.
        try {
            int objectX = 0;
            int objectY = 0;
            int unusedA = 0;
            int drawn = 0;

            // Level 99 has its own layout and returns early; both returns leave the method before
            // the final clip reset.
            if (level == 99) {

                // A non-negative fadeTicks selects one object whose cellValues[77][1] value is
                // drawn in the large style, and nothing else is drawn.
                if (fadeTicks >= 0) {
                    if ((ballFlags[fadeTicks] & 1) > 0) {
                        drawNumber(g, cellValues[77][1], viewX - x2 + ballX[fadeTicks], viewY - y2 + ballY[fadeTicks], 1);
                    }
                    return;
                }

                // While active is false, two 16 by 16 tiles from bossImage source (178, 64) are
                // drawn at the objects indexed by delayTicks and durationTicks.
                if (!active) {

                    objectX = ballX[delayTicks];
                    objectY = ballY[delayTicks];

                    g.setClip(viewX - x2 + objectX, viewY - y2 + objectY, 16, 16);


                    DrawUtil.drawImage(g, bossImage,
                            viewX - x2 + objectX - 178, viewY - y2 + objectY - 64, 0);


                    objectX = ballX[durationTicks];
                    objectY = ballY[durationTicks];

                    g.setClip(viewX - x2 + objectX, viewY - y2 + objectY, 16, 16);


                    DrawUtil.drawImage(g, bossImage,
                            viewX - x2 + objectX - 178, viewY - y2 +
                                    objectY - 64, 0);
                }
                return;
            }

            for (int i = 0; i < ballFlags.length && drawn < comboCount; i++) {
                if ((ballFlags[i] & 1) > 0) {
                    g.setClip(viewX, viewY, boardWidth, boardHeight);

                    drawn++;


                    int type = (ballFlags[i] >> 13) & 7;
                    int column = (ballFlags[i] >> 10) & 7;
                    int value = (ballFlags[i] >> 16) & 0xFF;

                    switch (type) {
                        case 1:

                            int variable = (ballFlags[i] >> 2) & 0xFF;

                            itemSprite.setSequence(bubbleFrames);

                            itemSprite.setFrame(variable);

                            // Bit 25 shifts the frame 8 pixels right and down.
                            if ((ballFlags[i] & 0x2000000) > 0) {

                                itemSprite.setPosition(ballX[i] + 8 + viewX - x2, ballY[i] + 8 + viewY - y2);

                            } else {
                                itemSprite.setPosition(ballX[i] + viewX - x2, ballY[i] + viewY - y2);
                            }


                            itemSprite.paint(g);
                            break;

                        case 2:
                            boolean large = (ballFlags[i] & 0x4000000) > 0;


                            // The value field is an index: through scoreIndex into scoreValues for
                            // column 4, into bigScoreValues when bit 25 is set, and otherwise a
                            // row of cellValues.
                            if (column == 4) {

                                value = scoreValues[scoreIndex[value]];

                            } else if ((ballFlags[i] & 0x2000000) > 0) {
                                value = bigScoreValues[value];

                            } else {
                                value = cellValues[value][column];
                            }


                            // Bit 26 picks the 16-pixel digit style; otherwise the 8-pixel one is
                            // used.
                            drawNumber(g, value, ballX[i] - x2 + viewX, ballY[i] - y2 + viewY, large ? 1 : 0);

                            break;

                        case 0:
                        case 3:

                            // Bit 25 draws the value as a frame of activeLayer; otherwise
                            // itemSprite's frame list is cleared and the value is used as a frame
                            // directly, offset by 71 in column 4.
                            if ((ballFlags[i] & 0x2000000) > 0) {

                                activeLayer.setFrame(value);

                                activeLayer.setPosition(ballX[i] + viewX - x2, ballY[i] + viewY - y2);

                                activeLayer.paint(g);

                            } else {

                                int frame = value + (column == 4 ? 71 : 0);

                                Object noSequence = null;

                                itemSprite.setFrames((int[]) null);

                                itemSprite.setFrame(frame);

                                itemSprite.setPosition(ballX[i] + viewX - x2, ballY[i] + viewY - y2);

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
}
