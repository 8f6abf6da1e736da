/**
 * Something that paints (or lays itself out in) a screen border. GraphicsHelper.drawFrame
 * picks the border rectangle from the game's width and height and hands it to paint.
 */
public interface BorderPainter {

    /**
     * Paints the border for the rectangle from (x1, y1) to the right and bottom edges (x2, y2).
     * n is the border size chosen by drawFrame (0, 8 or 16).
     */
    void paint(int x1, int y1, int x2, int y2, int n);
}
