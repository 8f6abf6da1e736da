/*
 * Draws every frame of the screens that wrap a round: the level-start and level-end wipes, the
 * round-information card, game over, the intro particle burst with scrolling text, and the ending.
 * renderFrame picks a branch by currentMode. In each branch the frame with drawMode == 1 does
 * setup and resets drawMode. Later frames paint and count the shared timers[2] until they call
 * switchMode or exitToMenu. All state is static and is shared with the drawing helpers, so timers,
 * the sprites and levelData2 must be set before the first frame. Any exception inside a frame is
 * caught and dropped, which leaves that frame partly drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method here is static, so the whole class holds one shared board state.
 */
public final class GameBoard {

    private static Scene scene;
    private static Strings pieceView;
    private static LevelData levelData2;
    private static int screenWidth;
    private static int screenHeight;

    public static int tileSize = 80;

    /**
     * Selects the branch of renderFrame: 1 is the level-start wipe, 2 the level-end wipe, 3 the
     * round card, 4 game over, 5 the intro and 6 the ending. Any other value draws nothing once
     * the backdrop has been shown.
     */
    private static int currentMode;
    /**
     * Zero-based round index, shown as level + 1 on the round card. Level 99 is the last: after
     * its end wipe the code goes to the ending instead of incrementing.
     */
    private static int level;
    /**
     * Raised by one on the first level-end frame when cursorActive is 1, and capped at 6.
     */
    private static int counter;
    /**
     * Track passed to Effects.play on the first level-start frame, then copied into currentBgm.
     */
    private static byte lastDirection = -1;
    /**
     * Track started on the first intro frame.
     */
    private static byte musicIdC = -1;

    private static Image spriteSheet;
    private static Sprite itemSprite;
    /**
     * Loaded from /extro.png on the first ending frame only when it is null, and set back to null
     * when the ending is left.
     */
    private static Image backgroundImage4 = null;

    /**
     * viewX, viewY, boardWidth and boardHeight give the screen rectangle of the board viewport;
     * most drawing is clipped to it.
     */
    private static int viewX;
    private static int viewY;
    private static int boardWidth;
    private static int boardHeight;

    /**
     * Set to 1 when a level ends and the next round is queued.
     */
    private static byte roundStarted;
    /**
     * dirY, drawTop, drawRight and ammo are all forced to 1 at the start of every frame body.
     */
    private static byte dirY;
    private static byte drawTop;
    private static byte drawRight;
    private static byte ammo;

    /**
     * A value of -1 means no bonus. A value of 0 or more adds a fourth line to the round card and
     * picks item frame 74 + bonusLevel.
     */
    private static byte bonusLevel = -1;
    private static int bonusCount3 = 0;
    /**
     * When 1 on the first level-end frame, counter grows, levelProgress is zeroed and this flag is
     * cleared.
     */
    private static byte cursorActive = 0;
    private static byte levelComplete = 0;
    /**
     * A value of 1 marks the coming frame as the first one of the current mode. Every branch sets
     * it back to 0 after its setup.
     */
    private static byte drawMode;

    /**
     * Only element 2 is used here, as a per-mode frame counter. It counts down to 0 in the
     * level-start wipe and game over, below 0 in the level-end wipe, and up in the intro and
     * ending.
     */
    private static int[] timers = null;

    /**
     * In the ending, chooses the opening animation before the scroll starts; only 0 does anything.
     */
    private static int comboCount2 = 0;
    private static Sprite bossSprite = null;

    /**
     * In the intro and the ending, true while the text scroll state machine is running.
     */
    private static boolean initialized = false;
    /**
     * In the ending, becomes true at opening frame 7 and turns on the two title strips.
     */
    private static boolean hasStarted = false;
    /**
     * In the ending, becomes true at opening frame 15 and turns on the two small pictures beside
     * the main one.
     */
    private static boolean isSoundOn = false;
    /**
     * In the ending, decides whether the text block is drawn; during the final phase it stays off
     * for the first frames.
     */
    private static boolean isVibrating = false;
    /**
     * Current step of the scroll state machine in the intro and the ending.
     */
    private static int scrollStep = 0;
    /**
     * Lines scrolled so far in the ending, used to work out how far the last lines must still
     * travel.
     */
    private static int lastTick = 0;
    /**
     * Vertical pixel offset of the scrolling text, copied into levelData2.offset before each draw.
     */
    private static int deathCount = 0;
    /**
     * playerX and playerY set the point the camera centres on.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Only their lengths matter here: they limit how many frames the marker flip runs in the two
     * wipes.
     */
    private static final byte[] indexSeqA = {0, 1, 2};
    private static final byte[] indexSeqB = {2, 3, 4};
    private static final byte[] indexTable = {39, 38, 37, 36, 35, 34, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28
        , 27, 26, 29, 28, 27, 26, 25, 24};

    /**
     * Source of the 8x8 edge tiles drawn along the moving line of both wipes.
     */
    private static Image bonusSprite;
    private static int levelProgress;
    /**
     * False until the first call, which paints only a black screen with one centred string.
     */
    private static boolean backdropDrawn;

    private static byte currentBgm = -1;

    /**
     * Skips the intro, leaves game over and the ending, and leaves the round card.
     */
    private static boolean actionPressed = false;

    /**
     * Set during the round card's first frame, so a press seen on the next frame is ignored until
     * one normal card frame has been drawn.
     */
    private static boolean inputBlocked = false;

    private static boolean isCredits = false;
    /**
     * While true, the round card rebuilds its four text lines once.
     */
    private static boolean introActive = false;
    /**
     * When set, the round card's first frame calls resetLevel instead of drawing.
     */
    private static boolean gameOverShown = false;

    /**
     * pointsA and pointsB hold the sprite-sheet x and y offsets for six particle looks, ordered
     * from the centre outward.
     */
    private static int[] pointsA = null;
    private static int[] pointsB = null;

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
     * pointsF and pointsG hold, in thousandths, the x and y parts of four directions 22.5 degrees
     * apart that cover one quarter turn.
     */
    private static int[] pointsF = null;
    private static int[] pointsG = null;
    /**
     * Next write slot in packedPositions; it wraps at 60.
     */
    private static int gameTime = 0;
    /**
     * Direction (0–15) for the next burst. It advances by one for each burst.
     */
    private static int animPhase = 0;
    /**
     * Squared half-width of the board, used to grade each particle's look by its distance from the
     * centre.
     */
    private static int enemyCount = 0;

    private static long startTime = 0L;
    /**
     * bonusText, rankText, colourText and placeText are built once per round card and set to null
     * when the card is left.
     */
    private static String bonusText = null;
    private static String rankText = null;
    private static String colourText = null;
    private static String placeText = null;

    /**
     * Paints one frame for the current mode and advances that mode's counters, changing mode when
     * its sequence ends. force is used only by game over, where it repaints the whole card even on
     * a frame that is not the first.
     */
    private static void renderFrame(Graphics graphics, boolean force) {
        if (!backdropDrawn) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            DrawUtil.setColor(graphics, 0);
            DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            DrawUtil.drawString(graphics, Strings.getString("w"), screenWidth / 2, screenHeight / 2, 7);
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

            dirY = 1;
            drawTop = 1;
            drawRight = 1;
            ammo = 1;

            switch (currentMode) {
                case 1: {             // level start: wipe revealing the board
                    // First frame of the start wipe: starts the level track and draws nothing. A
                    // failure in Effects is ignored, so the wipe still runs.
                    if (drawMode == 1) {
                        levelComplete = 0;
                        try {
                            Effects.reset();
                            Effects.play(lastDirection, 0);
                            currentBgm = lastDirection;
                        } catch (Exception e) {
                            // ignore
                        }
                        drawMode = 0;
                        break;
                    }
                    // During the last three counts the marker flips through indices 0, 1 and 2.
                    // For example, timers[2] of 2 gives flipIndex 0 and timers[2] of 0 gives 2;
                    // earlier frames use flipActive 2.
                    timers[2]--;
                    int flipActive;
                    int flipIndex;
                    if (timers[2] < indexSeqB.length) {
                        flipActive = 1;
                        flipIndex = indexSeqB.length - timers[2] - 1;
                    } else {
                        flipActive = 2;
                        flipIndex = -1;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    DrawUtil.setColor(graphics, 0);
                    DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    drawBackground(graphics, camX, camY);
                    drawSprites(graphics, camX, camY);
                    // revealed-from-top wipe
                    int revealY = (timers[2] - 1) * 8;
                    if (revealY > 0) {
                        DrawUtil.setColor(graphics, 0);
                        DrawUtil.fillRect(graphics, viewX, viewY, boardWidth, revealY);
                    }
                    if (revealY >= 0) {
                        // Thirty 8-pixel cells span the 240-pixel board width. Each clip shows the
                        // same 8x8 piece, at (126, 16) of bonusSprite.
                        for (int tx = 0; tx < 30; ++tx) {
                            graphics.setClip(viewX + tx * 8, viewY + revealY, 8, 8);
                            DrawUtil.drawImage(graphics, bonusSprite, viewX + tx * 8 - 126, viewY + revealY - 16, 0);
                        }
                    }
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    drawMarker(graphics, camX, camY, flipActive, flipIndex);
                    drawHud(graphics);
                    drawStatusIcons(graphics);
                    drawCursor(graphics, false);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    // When the count reaches zero the wipe is done: memory is freed and mode 0
                    // takes over.
                    if (timers[2] == 0) {
                        gcAndSleep();
                        switchMode(0);
                    }
                    break;
                }
                case 2: {             // level end: wipe covering the board, then next round
                    if (drawMode == 1) {
                        // First frame of the end wipe: updates counter when cursorActive is 1,
                        // frees memory and draws nothing.
                        if (cursorActive == 1) {
                            counter = Math.min(counter + 1, 6);
                            levelProgress = 0;
                            cursorActive = 0;
                        }
                        gcAndSleep();
                        drawMode = 0;
                        break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    DrawUtil.setColor(graphics, 0);
                    DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    int flipActive;
                    int flipIndex;
                    // Reads the counter before the decrement: flipIndex runs 0, 1, 2 while
                    // timers[2] is 27, 26, 25, and flipActive is 2 otherwise.
                    if (27 - timers[2] > indexSeqA.length - 1) {
                        flipActive = 2;
                        flipIndex = -1;
                    } else {
                        flipActive = 0;
                        flipIndex = 27 - timers[2];
                    }
                    // The decrement comes first so the black area uses the new count. Example: 20
                    // becomes 19, so everything from viewY + 152 down is black and the strip is
                    // drawn at viewY + 144 from (118, 16) of bonusSprite.
                    timers[2]--;
                    drawBackground(graphics, camX, camY);
                    // black out from the revealed bottom row down
                    int blackTop = viewY + timers[2] * 8;
                    DrawUtil.setColor(graphics, 0);
                    DrawUtil.fillRect(graphics, viewX, blackTop, boardWidth, boardHeight + viewY - blackTop);
                    blackTop -= 8;
                    for (int tx = 0; tx < 30; ++tx) {
                        graphics.setClip(viewX + tx * 8, blackTop, 8, 8);
                        DrawUtil.drawImage(graphics, bonusSprite, viewX + tx * 8 - 118, blackTop - 16, 0);
                    }
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    drawHud(graphics);
                    drawStatusIcons(graphics);
                    drawCursor(graphics, false);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    drawMarker(graphics, camX, camY, flipActive, flipIndex);
                    // Once the count drops below zero the board is blanked. Level 99 goes to the
                    // ending without incrementing; any other level moves to the next round's card.
                    if (timers[2] < 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        DrawUtil.setColor(graphics, 0);
                        DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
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
                        roundStarted = 1;
                        switchMode(3);
                    }
                    break;
                }
                case 3: {             // round-info screen
                    if (introActive) {
                        // The bonus line is built only when a bonus is pending; the other three
                        // lines are always rebuilt.
                        if (bonusLevel >= 0) {
                            bonusText = " +" + bonusCount3 + " " + Strings.getString("rds") + " ";
                        }
                        rankText = Strings.getString("rd") + " " + (level + 1);
                        colourText = Strings.getString("gre");
                        placeText = Strings.getString("fir");
                        introActive = false;
                    }
                    if (drawMode == 1) {
                        // The first card frame after a game over only resets the level and drops
                        // any pending press.
                        if (gameOverShown) {
                            resetLevel();
                            actionPressed = false;
                            drawMode = 0;
                            break;
                        }
                        // For this one frame input is blocked and isCredits is true, and only the
                        // HUD over black is drawn.
                        inputBlocked = true;
                        isCredits = true;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        DrawUtil.setColor(graphics, 0);
                        DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        drawHud(graphics);
                        drawStatusIcons(graphics);
                        drawCursor(graphics, false);
                        paintHud(graphics);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        break;
                    }
                    isCredits = false;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    DrawUtil.setColor(graphics, 0);
                    DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    // A press counts only when the previous frame did not block input. It clears
                    // the texts and the bonus, then starts the level-start wipe.
                    if (!inputBlocked && actionPressed) {
                        bonusText = null;
                        rankText = null;
                        colourText = null;
                        placeText = null;
                        gcAndSleep();
                        bonusLevel = -1;
                        bonusCount3 = 0;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        DrawUtil.setColor(graphics, 0);
                        DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        drawHud(graphics);
                        drawStatusIcons(graphics);
                        drawCursor(graphics, false);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        switchMode(1);
                        break;
                    }
                    int lineHeight;
                    // Counts the text lines and centres a block of height (2n - 1) * 9. Example:
                    // boardHeight 208 with 3 lines starts at viewY + 81, and lines follow 18
                    // pixels apart.
                    if (bonusLevel >= 0) {
                        lineHeight = 4;
                    } else {
                        lineHeight = 3;
                    }
                    int textY = viewY + (boardHeight - (2 * lineHeight - 1) * 9) / 2;
                    if (bonusLevel >= 0) {
                        int bonusTextW = DrawUtil.stringWidth(null, bonusText);
                        int bonusX = 0;
                        // The bonus icon is drawn twice: 16 pixels left of the text and just past
                        // its right end, 8 pixels above the text line.
                        itemSprite.setFrame(74 + bonusLevel);
                        itemSprite.setPosition(viewX + (boardWidth - bonusTextW) / 2 - 16, textY - 8);
                        itemSprite.paint(graphics);
                        itemSprite.setPosition(viewX + (boardWidth - bonusTextW) / 2 + bonusTextW, textY - 8);
                        itemSprite.paint(graphics);
                        DrawUtil.drawString(graphics, bonusText, 0, textY, 1);
                        textY += 18;
                    }
                    DrawUtil.drawString(graphics, rankText, 0, textY, 1);
                    textY += 18;
                    DrawUtil.drawString(graphics, colourText, 0, textY, 1);
                    textY += 18;
                    DrawUtil.drawString(graphics, placeText, 0, textY, 1);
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
                    if (drawMode == 1 || force) {
                        drawMode = 0;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        DrawUtil.setColor(graphics, 0);
                        DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        DrawUtil.setColor(graphics, 0xffffff);
                        int goTextY = viewY + (boardHeight - 9) / 2;
                        DrawUtil.drawString(graphics, Strings.getString("gov"), 0, goTextY, 1);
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
                        DrawUtil.setColor(graphics, 0);
                        DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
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
                    if (drawMode == 1) {
                        // Intro setup: records the start time, starts the intro track and builds
                        // the particle tables.
                        startTime = System.currentTimeMillis();
                        drawMode = 0;
                        Effects.reset();
                        Effects.play(musicIdC, 1);
                        currentBgm = musicIdC;
                        pointsA = new int[]{64, 80, 96, 112, 128, 144};
                        pointsB = new int[]{48, 48, 48, 48, 48, 48};
                        pointsF = new int[]{0, 383, 707, 924};
                        pointsG = new int[]{1000, 924, 707, 383};
                        packedPositions = new int[60];
                        fracX = new int[60];
                        fracY = new int[60];
                        for (int i = 0; i < packedPositions.length; ++i) {
                            packedPositions[gameTime] = (viewX + boardWidth / 2 - 8) << 12 | (viewY + 2 + boardHeight / 2 / 9 * 9);
                        }
                        playerX = boardWidth / 4 - 8;
                        playerY = (boardHeight + boardHeight / 2 / 9 * 9) / 2 - 8;
                        // The text area is the upper half, rounded down to whole 9-pixel lines.
                        // When index stays below size after layout, the area gains 18 pixels and
                        // the scroll machine is armed; otherwise the text stays still.
                        levelData2.reset();
                        levelData2.setText(Strings.getString("int"));
                        levelData2.setArea(
                                viewX + 2,
                                viewY + 2,
                                viewX + 2 + (screenWidth - 2 * (viewX + 2)),
                                viewY + 2 + boardHeight / 2 / 9 * 9,
                                0);
                        if (levelData2.index < levelData2.size) {
                            levelData2.setArea(
                                    viewX + 2,
                                    viewY + 2,
                                    viewX + 2 + (screenWidth - 2 * (viewX + 2)),
                                    viewY + 2 + boardHeight / 2 / 9 * 9 + 18,
                                    0);
                            initialized = true;
                            scrollStep = 0;
                            deathCount = 0;
                        } else {
                            initialized = false;
                        }
                    }
                    nowMs = System.currentTimeMillis();
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    DrawUtil.setColor(graphics, 0);
                    DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    // On odd counts, four particles spawn at the centre pointing animPhase, +4, +8
                    // and +12, a quarter turn apart, and overwrite the oldest slots. At 4
                    // particles every 2 frames, the 60 slots give each particle about 30 frames.
                    if ((timers[2] & 1) > 0) {
                        for (int k = 0; k < 4; ++k) {
                            // packed as direction << 24 | x << 12 | y
                            packedPositions[gameTime] = (animPhase + k * 4) << 24 | (viewX + boardWidth / 2 - 8) << 12 | (viewY + 2 + boardHeight / 2 / 9 * 9);
                            gameTime = (gameTime + 1) % 60;
                        }
                        animPhase = (animPhase + 1) % 16;
                    }
                    enemyCount = boardWidth / 2 * (boardWidth / 2);
                    int ex = 0;
                    int ey = 0;
                    int etx = 0;
                    for (int i = 0; i < packedPositions.length; ++i) {
                        etx = packedPositions[i] >> 24 & 0xff;
                        ex = packedPositions[i] >> 12 & 0xfff;
                        ey = packedPositions[i] & 0xfff;
                        // Speed is 5 pixels per frame, in thousandths. etx % 4 picks the angle
                        // inside a quarter turn, and etx / 4 turns (x, y) into (-y, x) that many
                        // times. Example: etx 5 gives (1915, -4620), which after one turn becomes
                        // (4620, 1915).
                        int etx1 = 5 * pointsF[etx % 4];
                        int ety = -5 * pointsG[etx % 4];
                        int k = etx / 4;
                        // rotate the velocity by a quarter turn per quadrant
                        for (int m = 0; m < k; ++m) {
                            int its = etx1;
                            etx1 = -ety;
                            ety = its;
                        }
                        // Whole pixels move now and the remainder carries over. Example: 800 +
                        // 1915 = 2715 moves 2 pixels and keeps 715.
                        fracX[i] += Math.abs(etx1);
                        int mx = fracX[i] / 1000;
                        fracX[i] %= 1000;
                        ex += etx1 < 0 ? -mx : mx;
                        fracY[i] += Math.abs(ety);
                        mx = fracY[i] / 1000;
                        fracY[i] %= 1000;
                        ey += ety < 0 ? -mx : mx;
                        // Replaces only the x and y fields, so the direction bits survive.
                        packedPositions[i] &= ~0xfff000;
                        packedPositions[i] |= ex << 12;
                        packedPositions[i] &= ~0xfff;
                        packedPositions[i] |= ey;
                        // it = 6000 * d² / enemyCount, and that value divided by 1000 and clamped
                        // to 0–5 picks the look. Example: with boardWidth 176, a particle 44
                        // pixels out gives 1500, so index 1, which is source (80, 48).
                        int ix = Math.abs(ex - (viewX + boardWidth / 2 - 8));
                        int iy = Math.abs(ey - (viewY + 2 + boardHeight / 2 / 9 * 9));
                        int it = pointsA.length * 1000 * (ix * ix + iy * iy) / enemyCount;
                        int si = Math.max(0, Math.min(pointsA.length - 1, it / 1000));
                        int sx = pointsA[si];
                        int sy = pointsB[si];
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        graphics.clipRect(ex, ey, 16, 16);
                        DrawUtil.drawImage(graphics, spriteSheet, ex - sx, ey - sy, 0);
                    }
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    if (initialized) {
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
                                if (--deathCount <= -9) {
                                    scrollStep = 2;
                                }
                                break;
                            case 2:
                                if (levelData2.isFinished()) {
                                    scrollStep = 3;
                                    break;
                                }
                                levelData2.scroll(1);
                                deathCount += 8;
                                scrollStep = 1;
                                break;
                            case 3:
                                if (--deathCount <= -(levelData2.size - levelData2.index + 2) * 9) {
                                    timers[2] = 60;
                                    initialized = false;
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
                    levelData2.offset = deathCount;
                    levelData2.draw(graphics, true, false);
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
                    if ((!initialized && nowMs - startTime > 12000L && timers[2] > 72) || actionPressed) {
                        pointsA = null;
                        pointsB = null;
                        packedPositions = null;
                        pointsF = null;
                        pointsG = null;
                        fracX = null;
                        fracY = null;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        DrawUtil.setColor(graphics, 0);
                        DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        drawHud(graphics);
                        drawStatusIcons(graphics);
                        drawCursor(graphics, false);
                        graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                        gcAndSleep();
                        levelData2.reset();
                        switchMode(3);
                        break;
                    }
                    break;
                }
                case 6: {             // ending: closing picture and scrolling text
                    // Frame of bossSprite; it stays 4 except during the opening, where it cycles.
                    int nowMs_M = 4;
                    // Height of the text window: the board less 68 pixels above it and 18 below.
                    int tHeight2 = boardHeight - 68 - 18;
                    if (drawMode == 1) {
                        drawMode = 0;
                        levelData2.reset();
                        levelData2.setText(Strings.getString("end"));
                        // The layout area is one line taller than the visible clip. deathCount
                        // starts at the window height, so the text enters from the bottom.
                        levelData2.setArea(
                                viewX + 4,
                                viewY + 68,
                                viewX + boardWidth - 4,
                                viewY + 68 + tHeight2 + 18,
                                0);
                        deathCount = tHeight2;
                        scrollStep = 0;
                        initialized = false;
                        isVibrating = true;
                        hasStarted = false;
                        isSoundOn = false;
                        if (backgroundImage4 == null) {
                            backgroundImage4 = DrawUtil.loadImage("/extro.png");
                        }
                        bossSprite.setImage(backgroundImage4, 0, 32, 32, 16, 5);
                        timers[2] = 0;
                        comboCount2 = 0;
                    }
                    // A press leaves at once and drops the ending image.
                    if (actionPressed) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        DrawUtil.setColor(graphics, 0);
                        DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        levelData2.reset();
                        backgroundImage4 = null;
                        gcAndSleep();
                        exitToMenu();
                        break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    DrawUtil.setColor(graphics, 0);
                    DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    drawHud(graphics);
                    drawStatusIcons(graphics);
                    if (initialized) {
                        switch (scrollStep) {
                            // Steps 0 and 1 scroll line by line and count the lines in lastTick.
                            // Step 2 scrolls the last lines out, then loads the closing text at
                            // offset 0. Step 3 hides it until count 12 and sets actionPressed at
                            // 60, so the next frame exits.
                            case 0:
                                if (--deathCount <= -9) {
                                    scrollStep = 1;
                                }
                                break;
                            case 1:
                                if (levelData2.isFinished()) {
                                    scrollStep = 2;
                                    break;
                                }
                                levelData2.scroll(1);
                                lastTick++;
                                deathCount += 8;
                                scrollStep = 0;
                                break;
                            case 2:
                                if (--deathCount <= -(levelData2.size - lastTick) * 9) {
                                    levelData2.reset();
                                    levelData2.setText(Strings.getString("thx"));
                                    levelData2.setArea(
                                            viewX + 4,
                                            viewY + 68,
                                            viewX + boardWidth - 4,
                                            viewY + 68 + tHeight2,
                                            0);
                                    deathCount = 0;
                                    timers[2] = 0;
                                    isVibrating = false;
                                    scrollStep = 3;
                                }
                                break;
                            case 3:
                                if (++timers[2] >= 60) {
                                    actionPressed = true;
                                    break;
                                }
                                if (timers[2] < 12) {
                                    isVibrating = false;
                                    break;
                                }
                                isVibrating = true;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Opening of the ending: titles appear at count 7, and scrolling and side
                        // pictures start at 15. Until then the frame is timers[2] / 3 % 5; for
                        // example, 7 gives frame 2 and 14 gives 4.
                        switch (comboCount2) {
                            case 0:
                                timers[2]++;
                                if (timers[2] == 7) {
                                    hasStarted = true;
                                }
                                if (timers[2] >= 15) {
                                    initialized = true;
                                    isSoundOn = true;
                                    break;
                                }
                                nowMs_M = timers[2] / 3 % 5;
                                break;
                            default:
                                break;
                        }
                    }
                    if (isVibrating) {
                        graphics.setClip(viewX + 4, viewY + 68, boardWidth - 8, tHeight2);
                        levelData2.offset = deathCount;
                        levelData2.draw(graphics, true, false);
                    }
                    drawCursor(graphics, false);
                    graphics.setClip(viewX, viewY, boardWidth, boardHeight);
                    bossSprite.setFrame(nowMs_M);
                    // Centres the 32-pixel picture across the board, 48 pixels below the top.
                    bossSprite.setPosition(viewX + (boardWidth - 32) / 2, viewY + 48);
                    bossSprite.paint(graphics);
                    if (hasStarted) {
                        // Two title strips come from the image's top-left: 69x16 at (0, 0) and
                        // 59x16 at (0, 16). Each is centred on its own row.
                        graphics.setClip(viewX + (boardWidth - 69) / 2, viewY + 4, 69, 16);
                        DrawUtil.drawImage(graphics, backgroundImage4, viewX + (boardWidth - 69) / 2 - 0, viewY + 4 - 0, 0);
                        graphics.setClip(viewX + (boardWidth - 59) / 2, viewY + 24, 59, 16);
                        DrawUtil.drawImage(graphics, backgroundImage4, viewX + (boardWidth - 59) / 2 - 0, viewY + 24 - 16, 0);
                    }
                    if (isSoundOn) {
                        // Both side pictures are the 16x16 piece at (59, 16) of the image. They
                        // sit 32 pixels left of the main picture and 16 pixels past its right
                        // edge.
                        graphics.setClip(viewX + (boardWidth - 32) / 2 - 32, viewY + 48, 16, 16);
                        DrawUtil.drawImage(graphics, backgroundImage4, viewX + (boardWidth - 32) / 2 - 32 - 59, viewY + 48 - 16, 0);
                        graphics.setClip(viewX + (boardWidth + 32) / 2 + 16, viewY + 48, 16, 16);
                        DrawUtil.drawImage(graphics, backgroundImage4, viewX + (boardWidth + 32) / 2 + 16 - 59, viewY + 48 - 16, 0);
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

}
