import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A scrolling text box: used for the help pages, the intro and the ending. Text is appended,
 * then setArea word-wraps it into the area width with the current (bitmap) font. '\n' starts a
 * new line, and every "\n" appended adds one line; "%b" is a style mark that is neither printed
 * nor measured. Lines are one font height apart (9 pixels with the game font). The box shows
 * the lines from scrollLine down, shifted vertically by offset pixels.
 */
public class LevelData {

    /** Number of laid-out lines. */
    public int size;

    /** First line below the area: min(scrollLine + visibleLines, size). */
    public int index;

    /** Vertical pixel shift added when drawing; negative moves the text up. */
    public int offset;

    /** Line shown at the top of the area. */
    public int scrollLine;

    /** Whole lines that fit in the area: (y2 - y1) / line height. */
    public int visibleLines;

    /** The text appended since the last clear. */
    private StringBuffer text = new StringBuffer();

    /** Laid-out lines (Strings). */
    private Vector lines = new Vector();

    /** Area left and top edges and bottom edge of the whole-line area. */
    private int areaX, areaY, areaBottom;

    /** Line spacing in pixels: the bitmap font's height. */
    private int lineHeight;

    /**
     * Empties the text and the lines and resets size, index, scrollLine and offset to 0.
     */
    public void clear() {
        text.setLength(0);
        lines.removeAllElements();
        size = 0;
        index = 0;
        scrollLine = 0;
        offset = 0;
    }

    /**
     * Adds text to the end; it is laid out by the next setArea.
     */
    public void append(String s) {
        if (s != null) {
            text.append(s);
        }
    }

    /**
     * Sets the area (x2 and y2 are the right and bottom edges) and lays the text out at once:
     * word-wraps it into x2 - x1 pixels, counts the lines into size, computes visibleLines,
     * clamps scrollLine and updates index. flags is not used.
     */
    public void setArea(int x1, int y1, int x2, int y2, int flags) {
        lineHeight = GraphicsHelper.getFontHeight(null);
        areaX = x1;
        areaY = y1;
        visibleLines = Math.max(0, (y2 - y1) / lineHeight);
        areaBottom = y1 + visibleLines * lineHeight;
        int width = x2 - x1;

        /* Strip the style marks, then wrap each paragraph */
        String all = text.toString();
        StringBuffer plain = new StringBuffer(all.length());
        for (int i = 0; i < all.length(); i++) {
            char c = all.charAt(i);
            if (c == '%' && i + 1 < all.length() && all.charAt(i + 1) == 'b') {
                i++;
            } else if (c != '\r') {
                plain.append(c);
            }
        }
        lines.removeAllElements();
        if (all.length() > 0) {
            String body = plain.toString();
            int start = 0;
            while (true) {
                int end = body.indexOf('\n', start);
                if (end < 0) {
                    wrap(body.substring(start), width);
                    break;
                }
                wrap(body.substring(start, end), width);
                start = end + 1;
            }
        }
        size = lines.size();
        scroll(0);
    }

    /**
     * Draws the lines from scrollLine down, line k at y1 + offset + k * line height, with
     * GraphicsHelper.drawText in the current colour. It also draws the partial lines that a
     * pixel offset brings into the area (above when offset is positive, one below when it is
     * negative). The caller's clip is honoured and not changed. a and b are not used.
     */
    public void draw(Graphics g, boolean a, boolean b) {
        if (g == null) {
            return;
        }
        int line = scrollLine;
        int y = areaY + offset;
        while (line > 0 && y > areaY) {
            line--;
            y -= lineHeight;
        }
        for (; line < size; line++, y += lineHeight) {
            if (y >= areaBottom) {
                break;
            }
            if (y + lineHeight <= areaY) {
                continue;
            }
            String s = (String) lines.elementAt(line);
            if (s.length() > 0) {
                GraphicsHelper.drawText(g, s, areaX, y, 0);
            }
        }
    }

    /**
     * Moves the top line by n (negative scrolls up), kept within 0 and
     * max(0, size - visibleLines), and updates index.
     */
    public void scroll(int n) {
        int last = Math.max(0, size - visibleLines);
        int line = scrollLine + n;
        if (line > last) {
            line = last;
        }
        if (line < 0) {
            line = 0;
        }
        scrollLine = line;
        index = Math.min(scrollLine + visibleLines, size);
    }

    /**
     * True when the last line is inside the area, so scrolling down shows nothing new.
     */
    public boolean isFinished() {
        return index >= size;
    }

    /**
     * Word-wraps one paragraph (no '\n') into lines at most width pixels wide and adds them. A
     * word wider than the area is broken between characters; an empty paragraph adds one empty
     * line.
     */
    private void wrap(String s, int width) {
        int start = 0;
        int length = s.length();
        if (length == 0) {
            lines.addElement("");
            return;
        }
        while (start < length) {
            int lineWidth = 0;
            int lastSpace = -1;
            int i = start;
            while (i < length) {
                char c = s.charAt(i);
                int w = GraphicsHelper.charWidth(null, c);
                if (lineWidth + w > width && i > start && c != ' ') {
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                lineWidth += w;
                i++;
            }
            if (i >= length) {
                lines.addElement(s.substring(start));
                break;
            }
            if (lastSpace > start) {
                lines.addElement(s.substring(start, lastSpace));
                start = lastSpace + 1;
            } else {
                lines.addElement(s.substring(start, i));
                start = i;
            }
            while (start < length && s.charAt(start) == ' ') {
                start++;
            }
        }
    }
}
