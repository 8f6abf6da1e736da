import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Key decoding and the held-key bitmask. The tests take raw Canvas key codes: a direction or
 * fire is either the device's game action or a fixed number key (2 up, 8 down, 4 left, 6 right,
 * 5 fire). Number keys are decoded only by their own digit, so keys 1 and 3 are never up and
 * the result does not depend on how a device maps digits to game actions.
 */
public final class Keys {

    /**
     * Keys currently held: 0x001 up, 0x002 down, 0x004 left, 0x008 right, 0x010 fire,
     * 0x040 key '1', 0x100 key '3'. The canvas sets a bit on press and clears it on release;
     * the game writes 0 to cancel every held key.
     */
    public static int state;

    /** Canvas used only to ask the device for game actions. */
    private static final Canvas canvas = new Canvas() {
        protected void paint(Graphics g) {
        }
    };

    /**
     * True for the UP game action or key 2.
     */
    public static boolean isUp(int keyCode) {
        return keyCode == Canvas.KEY_NUM2 || action(keyCode) == Canvas.UP;
    }

    /**
     * True for the DOWN game action or key 8.
     */
    public static boolean isDown(int keyCode) {
        return keyCode == Canvas.KEY_NUM8 || action(keyCode) == Canvas.DOWN;
    }

    /**
     * True for the LEFT game action or key 4.
     */
    public static boolean isLeft(int keyCode) {
        return keyCode == Canvas.KEY_NUM4 || action(keyCode) == Canvas.LEFT;
    }

    /**
     * True for the RIGHT game action or key 6.
     */
    public static boolean isRight(int keyCode) {
        return keyCode == Canvas.KEY_NUM6 || action(keyCode) == Canvas.RIGHT;
    }

    /**
     * True for the FIRE game action or key 5.
     */
    public static boolean isFire(int keyCode) {
        return keyCode == Canvas.KEY_NUM5 || action(keyCode) == Canvas.FIRE;
    }

    /**
     * Returns the state bit for a raw key code: 0x040 for '1', 0x100 for '3', 0x001 up,
     * 0x002 down, 0x004 left, 0x008 right, 0x010 fire, or 0 for any other key.
     */
    public static int bit(int keyCode) {
        if (keyCode == Canvas.KEY_NUM1) {
            return 0x040;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 0x100;
        }
        if (isUp(keyCode)) {
            return 0x001;
        }
        if (isDown(keyCode)) {
            return 0x002;
        }
        if (isLeft(keyCode)) {
            return 0x004;
        }
        if (isRight(keyCode)) {
            return 0x008;
        }
        if (isFire(keyCode)) {
            return 0x010;
        }
        return 0;
    }

    /**
     * Returns the game action of a non-digit key, or 0. Number, '*' and '#' keys give 0, and so
     * does a key the device refuses (some soft keys throw).
     */
    private static int action(int keyCode) {
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
                || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return 0;
        }
        try {
            return canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
