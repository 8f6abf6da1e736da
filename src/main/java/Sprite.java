import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite cut from a sheet image (the game's own class, not the MIDP game API one).
 * Frames are w by h pixels, taken left to right from a start point and wrapping to x = 0 on the
 * next row when a frame would pass the image width. An optional byte sequence maps animation
 * indices to frame numbers. The collision box is public and relative to the top-left corner.
 * Nothing here throws for a missing image or an out-of-range frame: such a frame is not drawn.
 */
public class Sprite {

    /** Screen position of the frame's top-left corner. */
    public int x, y;

    /** Size of one frame in pixels. */
    public int width, height;

    /** Collision box, relative to (x, y). */
    public int collideX, collideY, collideWidth, collideHeight;

    /** Current frame sequence, or null when indices are raw frame numbers. */
    public byte[] sequence;

    /** The sheet, or null when the sprite has no frames. */
    private Image image;

    /** Where the first frame is cut from. */
    private int originX, originY;

    /** Number of frames defined on the sheet. */
    private int frameCount;

    /** Current index into the sequence, or raw frame number when there is no sequence. */
    private int index;

    /**
     * Creates an empty sprite with no image and no frames; paint draws nothing until
     * setFrames is called.
     */
    public Sprite() {
    }

    /**
     * Creates a sprite with count frames of w by h cut from img starting at (x, y).
     */
    public Sprite(Image img, int x, int y, int w, int h, int count) {
        setFrames(img, x, y, w, h, count);
    }

    /**
     * Creates a sprite whose frames are the whole image cut into w by h cells, row by row from
     * the top-left corner.
     */
    public Sprite(Image img, int w, int h) {
        setFrames(img, 0, 0, w, h, img == null ? 0 : (img.getWidth() / w) * (img.getHeight() / h));
    }

    /**
     * Sets the sheet and frame layout: count frames of w by h starting at (x, y), left to right,
     * wrapping to x = 0 and down by h when the next frame would pass the image width. Clears the
     * sequence, restarts at index 0 and makes the collision box the whole frame. A null image
     * leaves the sprite with no frames.
     */
    public void setFrames(Image img, int x, int y, int w, int h, int count) {
        image = img;
        originX = x;
        originY = y;
        width = w;
        height = h;
        frameCount = (img == null) ? 0 : count;
        sequence = null;
        index = 0;
        setBounds(0, 0, w, h);
    }

    /**
     * Sets the collision box, relative to the sprite's top-left corner.
     */
    public void setBounds(int cx, int cy, int cw, int ch) {
        collideX = cx;
        collideY = cy;
        collideWidth = cw;
        collideHeight = ch;
    }

    /**
     * Sets the frame sequence (null means indices are raw frame numbers) and restarts at
     * index 0.
     */
    public void setSequence(byte[] seq) {
        sequence = seq;
        index = 0;
    }

    /**
     * Selects index i of the sequence, or raw frame i when there is no sequence. An index out of
     * range is kept and simply draws nothing.
     */
    public void setFrame(int i) {
        index = i;
    }

    /**
     * Steps to the next index, wrapping at the sequence length (or the frame count when there
     * is no sequence).
     */
    public void animate() {
        int length = (sequence != null) ? sequence.length : frameCount;
        index = (length > 0) ? (index + 1) % length : 0;
    }

    /**
     * Moves the sprite's top-left corner to (x, y).
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Draws the current frame with its top-left corner at (x, y), inside the caller's clip
     * (the clip is never changed). Draws nothing when there is no image or the frame is out of
     * range.
     */
    public void paint(Graphics g) {
        if (image == null) {
            return;
        }
        int frame;
        if (sequence != null) {
            if (index < 0 || index >= sequence.length) {
                return;
            }
            frame = sequence[index];
        } else {
            frame = index;
        }
        if (frame < 0 || frame >= frameCount) {
            return;
        }

        /* Count cells from x = 0 of the first row, so later rows start at x = 0 */
        int perRow = image.getWidth() / width;
        int cell = originX / width + frame;
        int sx = cell % perRow * width;
        int sy = originY + cell / perRow * height;
        g.drawRegion(image, sx, sy, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
