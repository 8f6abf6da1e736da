import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level of the shipped map is cleared with key presses alone: bubbles trap the enemies, the
 * player pops them for points, and the next level starts. In round 100, a bolt from a popped
 * special bubble hits the boss.
 */
public class LevelPlayTest {

    private int held;

    @Test
    public void levelIsClearedByTrappingAndPoppingItsEnemies() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.play();
        long end = System.currentTimeMillis() + 120000;
        while ((Integer) Emulator.get(GameBoard.class, "level") == 0) {
            assertTrue("level not cleared in time", System.currentTimeMillis() < end);
            assertEquals(Emulator.GAME, Emulator.screen());
            Thread.sleep(80);
            if (((Number) Emulator.get(GameBoard.class, "currentMode")).intValue() == 0) {
                step(canvas);
            }
        }
        assertTrue((Integer) Emulator.get(GameBoard.class, "score") >= 2000);
    }

    @Test
    public void aPoppedBoltBubbleTakesAHitOffTheBossInRound100() throws Exception {
        Emulator.start();
        Emulator.play();
        for (char key : "73462700".toCharArray()) {
            Emulator.press(key);
        }
        Emulator.waitFor(() -> (Integer) Emulator.get(GameBoard.class, "level") == 99);
        Emulator.fireUntilPlay();
        Emulator.waitFor(() -> boltBubble() >= 0);
        synchronized (GameCanvas.class) {
            int k = boltBubble();
            ((int[]) Emulator.get(GameBoard.class, "spriteX"))[k] = (Integer) Emulator.get(GameBoard.class, "bossMinX") + 24;
            ((int[]) Emulator.get(GameBoard.class, "spriteY"))[k] = (Integer) Emulator.get(GameBoard.class, "bossMaxX") + 24;
            Emulator.board("spawnEntity", new Class<?>[] {int.class, boolean.class, boolean.class, int.class}, k, true, false, -1);
        }
        Emulator.waitFor(() -> (Integer) Emulator.get(GameBoard.class, "bossCountdown") == 49);
    }

    /** A floating special bubble of type 2 (the bolt), or -1. */
    private static int boltBubble() throws Exception {
        int[] flags = (int[]) Emulator.get(GameBoard.class, "spriteFlags");
        for (int k = 0; k < flags.length; k++) {
            if ((flags[k] & 1) != 0 && ((flags[k] >> 2) & 63) == 1 && ((flags[k] >> 8) & 15) == 2) {
                return k;
            }
        }
        return -1;
    }

    /** One look at the board: walk under a trapped enemy and jump into it, else blow at an enemy. */
    private void step(GameCanvas canvas) throws Exception {
        int px = (Integer) Emulator.get(GameBoard.class, "playerX");
        int py = (Integer) Emulator.get(GameBoard.class, "playerY");
        int[] flags = (int[]) Emulator.get(GameBoard.class, "spriteFlags");
        int[] bx = (int[]) Emulator.get(GameBoard.class, "spriteX");
        int[] by = (int[]) Emulator.get(GameBoard.class, "spriteY");
        int trapped = -1;
        for (int k = 0; k < flags.length; k++) {
            if ((flags[k] & 0x10001) == 0x10001 && (trapped < 0 || by[k] > by[trapped])) {
                trapped = k;
            }
        }
        if (trapped >= 0) {
            int dx = bx[trapped] - px;
            hold(canvas, dx > 4 ? '6' : dx < -4 ? '4' : 0);
            if (by[trapped] < py && py - by[trapped] < 60 && Math.abs(dx) < 24) {
                Emulator.press(Emulator.UP);
            }
            return;
        }
        int[] cells = (int[]) Emulator.get(GameBoard.class, "cellInfo");
        int[] ex = (int[]) Emulator.get(GameBoard.class, "entityX");
        int[] ey = (int[]) Emulator.get(GameBoard.class, "entityY");
        for (int k = 0; k < cells.length; k++) {
            if ((cells[k] & 1) != 0 && ((cells[k] >> 8) & 7) != 5) {
                int dx = ex[k] - px;
                if (Math.abs(ey[k] - py) > 20) {
                    hold(canvas, dx > 30 ? '6' : dx < -30 ? '4' : 0);
                    if (ey[k] < py) {
                        Emulator.press(Emulator.UP);
                    }
                } else {
                    hold(canvas, 0);
                    Emulator.press(dx > 0 ? '6' : '4');
                    Emulator.press('5');
                }
                return;
            }
        }
    }

    /** Keeps one walking key held, as a player does. */
    private void hold(GameCanvas canvas, int key) throws Exception {
        if (held != key) {
            if (held != 0) {
                Emulator.call(canvas, "keyReleased", held);
            }
            held = key;
            if (key != 0) {
                Emulator.call(canvas, "keyPressed", key);
            }
        }
    }
}
