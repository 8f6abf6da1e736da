import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level of the shipped map is cleared with key presses alone: bubbles trap the enemies, the
 * player pops them for points, and the next level starts. Popping three trapped enemies at once
 * brings letter bubbles in the next round. In round 100, a bolt from a popped special bubble hits
 * the boss.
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
        Emulator.waitFor(() -> floating(2, 2) >= 0);
        synchronized (GameCanvas.class) {
            int k = floating(2, 2);
            ((int[]) Emulator.get(GameBoard.class, "spriteX"))[k] = (Integer) Emulator.get(GameBoard.class, "bossLeft") + 24;
            ((int[]) Emulator.get(GameBoard.class, "spriteY"))[k] = (Integer) Emulator.get(GameBoard.class, "bossTop") + 24;
            Emulator.board("popShot", new Class<?>[] {int.class, boolean.class, boolean.class, int.class}, k, true, false, -1);
        }
        Emulator.waitFor(() -> (Integer) Emulator.get(GameBoard.class, "bossCountdown") == 49);
    }

    @Test
    public void aChainOfThreeTrappedEnemiesBringsLetterBubblesInTheNextRound() throws Exception {
        Emulator.start();
        Emulator.play();
        int[] bubbles = new int[3];
        Emulator.waitFor(() -> {
            Emulator.press(Emulator.FIRE);
            Thread.sleep(300);
            return blown(bubbles) == 3;
        });
        // Each blown bubble traps an enemy as a hit does; one pop then frees the 12-px chain of three.
        synchronized (GameCanvas.class) {
            int[] cells = (int[]) Emulator.get(GameBoard.class, "entityFlags");
            for (int i = 0, slot = 0; i < 3; i++, slot++) {
                while ((cells[slot] & 9) != 1) {
                    slot++;
                }
                Emulator.board("lockTarget", new Class<?>[] {int.class, int.class}, bubbles[i], slot);
                ((int[]) Emulator.get(GameBoard.class, "spriteX"))[bubbles[i]] = 100 + 12 * i;
                ((int[]) Emulator.get(GameBoard.class, "spriteY"))[bubbles[i]] = 100;
            }
            Emulator.board("popShot", new Class<?>[] {int.class, boolean.class, boolean.class, int.class}, bubbles[0], true, false, -1);
        }
        Emulator.waitFor(() -> (Integer) Emulator.get(GameBoard.class, "level") == 1);
        Emulator.fireUntilPlay();
        Emulator.waitFor(() -> floating(4, 9) >= 0);
    }

    /** A floating special bubble whose subtype is in low..high (2 is the bolt, 4 to 9 letters), or -1. */
    private static int floating(int low, int high) throws Exception {
        int[] flags = (int[]) Emulator.get(GameBoard.class, "spriteFlags");
        for (int k = 0; k < flags.length; k++) {
            if ((flags[k] & 1) != 0 && ((flags[k] >> 2) & 63) == 1 && ((flags[k] >> 8) & 15) >= low && ((flags[k] >> 8) & 15) <= high) {
                return k;
            }
        }
        return -1;
    }

    /** Fills ids with the first three blown bubbles (type 0 or 1) and returns how many there are. */
    private static int blown(int[] ids) throws Exception {
        int[] flags = (int[]) Emulator.get(GameBoard.class, "spriteFlags");
        int n = 0;
        for (int k = 0; k < flags.length && n < 3; k++) {
            if ((flags[k] & 0x10001) == 1 && ((flags[k] >> 2) & 63) < 2) {
                ids[n++] = k;
            }
        }
        return n;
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
        int[] cells = (int[]) Emulator.get(GameBoard.class, "entityFlags");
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
