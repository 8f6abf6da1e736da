/*
 * Checks Sprite, Keys, Strings, LevelData and GraphicsHelper in the running emulator, mostly on
 * objects built in the test. Sprite frames are told apart by painting each into a plain 8x8 image
 * and reading its centre pixel, since every sheet cell has its own colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite, Keys, Strings and LevelData as the game uses them, inside the emulator. */
public class RuntimeClassesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void spriteCutsFramesLeftToRightAndWrapsAtTheImageWidth() {
        // 24x16 sheet of 8x8 cells, each cell its own colour: frame n is cell n.
        Image sheet = Image.createImage(24, 16);
        Graphics g = sheet.getGraphics();
        for (int n = 0; n < 6; n++) {
            g.setColor(colour(n));
            // Cell n sits at column n % 3, row n / 3: frame 4 is the square at (8, 8), coloured
            // 0x202020 * 5 = 0xa0a0a0.
            g.fillRect(n % 3 * 8, n / 3 * 8, 8, 8);
        }
        Sprite sprite = new Sprite(sheet, 0, 0, 8, 8, 6);
        assertEquals(8, sprite.width);
        assertEquals(8, sprite.height);
        sprite.setFrame(4);
        assertEquals(colour(4), paintedColour(sprite));
        // A sequence shows its first entry at once; animate() steps through it and wraps, 5, 1, 5.
        sprite.setSequence(new byte[] {5, 1});
        assertEquals(colour(5), paintedColour(sprite));
        sprite.animate();
        assertEquals(colour(1), paintedColour(sprite));
        sprite.animate();
        assertEquals(colour(5), paintedColour(sprite));
        sprite.setSequence(null);
        sprite.setFrame(3);
        assertEquals(colour(3), paintedColour(sprite));
        // Frame 6 is past the six frames, so nothing covers the centre and the background colour
        // is read.
        sprite.setFrame(6);
        assertEquals(0x123456, paintedColour(sprite));
    }

    @Test
    public void spriteCollisionBoxIsTheFrameUntilSet() {
        Sprite sprite = new Sprite(Image.createImage(32, 16), 16, 16);
        // Without setBounds the collision box is the 16x16 frame size given to the constructor.
        assertEquals(16, sprite.collideWidth);
        assertEquals(16, sprite.collideHeight);
        sprite.setBounds(2, 9, 12, 7);
        assertEquals(2, sprite.collideX);
        assertEquals(9, sprite.collideY);
        assertEquals(12, sprite.collideWidth);
        assertEquals(7, sprite.collideHeight);
    }

    @Test
    public void keysMapGameActionsAndDigits() {
        // Negative codes are the emulator's game actions and digits arrive as character codes; 2,
        // 8, 4, 6 and 5 count as up, down, left, right and fire, while 1 and 3 are not up and 7 is
        // not fire.
        assertTrue(Keys.isUp(Emulator.UP) && Keys.isUp('2'));
        assertFalse(Keys.isUp('1') || Keys.isUp('3'));
        assertTrue(Keys.isDown(Emulator.DOWN) && Keys.isDown('8'));
        assertTrue(Keys.isLeft(Emulator.LEFT) && Keys.isLeft('4'));
        assertTrue(Keys.isRight(Emulator.RIGHT) && Keys.isRight('6'));
        assertTrue(Keys.isFire(Emulator.FIRE) && Keys.isFire('5'));
        assertFalse(Keys.isFire(Emulator.SOFT) || Keys.isFire('7'));
        assertEquals(0x40, Keys.bit('1'));
        assertEquals(0x100, Keys.bit('3'));
    }

    @Test
    public void heldKeysMoveThePlayerUntilReleased() throws Exception {
        Emulator.play();
        GameCanvas canvas = Emulator.canvas();
        int x = (Integer) Emulator.get(GameBoard.class, "playerX");
        Emulator.call(canvas, "keyPressed", '6');
        // Pressing 6 leaves exactly bit 0x8 in Keys.state; after release neither 0x8 nor 0x100 may
        // remain.
        assertEquals(0x8, Keys.state);
        Emulator.waitFor(() -> (Integer) Emulator.get(GameBoard.class, "playerX") > x + 8);
        Emulator.call(canvas, "keyReleased", '6');
        assertEquals(0, Keys.state & 0x108);
    }

    @Test
    public void stringsComeFromTheTextResource() {
        assertEquals("GAME OVER", Strings.get("gov"));
        assertEquals("nokey", Strings.get("nokey"));
        assertTrue(Strings.contains("h8"));
        assertFalse(Strings.contains("h9"));
    }

    @Test
    public void textBoxWrapsIntoItsAreaAndScrollsWithinBounds() throws Exception {
        Emulator.menu();
        LevelData box = new LevelData();
        box.append("one two three four five six seven\n%bx%b");
        // A 27-pixel-high area shows 3 lines, and the text wraps in 60 pixels to at least 4.
        box.setArea(0, 0, 60, 27, 0);
        assertEquals(3, box.visibleLines);
        int lines = box.size;
        assertTrue(lines >= 4);
        assertEquals(3, box.index);
        assertFalse(box.isFinished());
        // Scrolling is clamped: +100 stops at size - 3, where the last line is visible and
        // isFinished turns true, and -100 stops at 0.
        box.scroll(100);
        assertEquals(lines - 3, box.scrollLine);
        assertTrue(box.isFinished());
        box.scroll(-100);
        assertEquals(0, box.scrollLine);
        box.append("\n");
        box.setArea(0, 0, 60, 27, 0);
        // An appended newline adds one line once setArea lays the text out again.
        assertEquals(lines + 1, box.size);
        box.clear();
        assertEquals(0, box.size);
    }

    @Test
    public void aFontThatFailsToLoadTurnsCustomTextOff() throws Exception {
        Emulator.menu();
        synchronized (GameCanvas.class) {
            assertTrue(GraphicsHelper.isCustomFont());
            // A missing font file returns -1 and turns custom text off; drawText must still work
            // without it.
            assertEquals(-1, GraphicsHelper.loadFont("/nofont.png"));
            try {
                assertFalse(GraphicsHelper.isCustomFont());
                GraphicsHelper.drawText(Image.createImage(8, 8).getGraphics(), "A", 0, 0, 0);
            } finally {
                // The shipped font and custom text are restored even on failure, so later tests
                // see them as before.
                GraphicsHelper.loadFont("/font.png");
                GraphicsHelper.setCustomFont(true);
            }
        }
    }

    private static int colour(int n) {
        return 0x202020 * (n + 1);
    }

    /** Paints the sprite at (0, 0) on a canvas filled with 0x123456 and reads its centre. */
    private static int paintedColour(Sprite sprite) {
        Image target = Image.createImage(8, 8);
        Graphics g = target.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 8, 8);
        sprite.setPosition(0, 0);
        sprite.paint(g);
        int[] rgb = new int[1];
        target.getRGB(rgb, 0, 1, 4, 4, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off before colours are compared.
        return rgb[0] & 0xffffff;
    }
}
