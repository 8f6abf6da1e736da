/*
 * Starts the emulator and a game in play mode once for the class, then checks GameBoard's rules by
 * reading, writing and calling its private statics through Emulator's reflection helpers. Tests
 * that change the live game arrays hold the GameCanvas class monitor, so updates the running game
 * makes under that same lock cannot fall between a write and its assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the merged game class rests on, and a level loaded from the shipped resources. */
public class GameBoardTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.play();
    }

    @Test
    public void levelLoadsFromResourcesAndEnemiesSpawnWhereTheMapSays() throws Exception {
        byte[] tiles = (byte[]) Emulator.get(GameBoard.class, "tileMap");
        // tileMap is read as rows of 30 cells: index 25 * 30 + 2 = 752 is column 2 of row 25,
        // whose low three bits must be 0, while the cell above it at 722 must have some set.
        assertEquals(0, tiles[25 * 30 + 2] & 7);
        assertTrue((tiles[24 * 30 + 2] & 7) != 0);
        int[] cells = (int[]) Emulator.get(GameBoard.class, "entityFlags");
        int[] x = (int[]) Emulator.get(GameBoard.class, "entityX");
        int[] y = (int[]) Emulator.get(GameBoard.class, "entityY");
        // map fields (132, 162, type 1) and (84, 138, type 1): x = 132 / 6 * 8, y = 162 / 6 * 8 - 32
        assertEquals(176, x[0]);
        assertEquals(184, y[0]);
        // Second entity, by the same rule: 84 / 6 * 8 = 112 and 138 / 6 * 8 - 32 = 184 - 32 = 152.
        assertEquals(112, x[1]);
        assertEquals(152, y[1]);
        // Bits 4 to 7 of entityFlags hold the type, 1 for both map entries.
        assertEquals(1, (cells[0] >> 4) & 15);
        assertEquals(1, (cells[1] >> 4) & 15);
    }

    @Test
    public void addProgressCapsAtTheThresholdAndKeepsIt() throws Exception {
        synchronized (GameCanvas.class) {
            int[] counters = (int[]) Emulator.get(GameBoard.class, "counters");
            // A counter keeps its threshold in the high 16 bits and its count in the low 16: 7 + 5
            // = 12 is cut to the threshold 10, while 2 + 1 = 3 stays below it.
            counters[20] = (10 << 16) | 7;
            addProgress(5, 20);
            assertEquals((10 << 16) | 10, counters[20]);
            counters[20] = (10 << 16) | 2;
            addProgress(1, 20);
            assertEquals((10 << 16) | 3, counters[20]);
        }
    }

    @Test
    public void selectNextEventPicksTheReadyEventOfHighestPriorityOrTheForcedOne() throws Exception {
        synchronized (GameCanvas.class) {
            int[] counters = (int[]) Emulator.get(GameBoard.class, "counters");
            byte[] priority = (byte[]) Emulator.get(GameBoard.class, "eventPriority");
            Emulator.set(GameBoard.class, "forcedEvent", -1);
            // Every counter gets threshold 5, count 0 and priority 0, so only slots 12, 15 and 20
            // below are full.
            for (int i = 0; i < counters.length; i++) {
                counters[i] = 5 << 16;
                priority[i] = 0;
            }
            counters[12] = (5 << 16) | 5;
            priority[12] = 3;
            counters[15] = (5 << 16) | 5;
            priority[15] = 7;
            counters[20] = (5 << 16) | 5;
            priority[20] = -1;
            Emulator.board("selectNextEvent", new Class<?>[0]);
            assertEquals(15, Emulator.get(GameBoard.class, "selectedEvent"));
            // Slot 15 wins on priority 7 over 3; both full counters with a non-negative priority
            // are cleared, while slot 20 with priority -1 keeps its full count.
            assertEquals(5 << 16, counters[15]);
            assertEquals(5 << 16, counters[12]);
            assertEquals((5 << 16) | 5, counters[20]);

            Emulator.set(GameBoard.class, "forcedEvent", 9);
            // A forced event is chosen whatever the counters say, and forcedEvent goes back to -1
            // after one use.
            Emulator.board("selectNextEvent", new Class<?>[0]);
            assertEquals(9, Emulator.get(GameBoard.class, "selectedEvent"));
            assertEquals(-1, Emulator.get(GameBoard.class, "forcedEvent"));
            assertEquals((5 << 16) | 5, counters[20]);

            // Now only slot 20 is full, and its negative priority leaves nothing to select.
            Emulator.board("selectNextEvent", new Class<?>[0]);
            assertEquals(-1, Emulator.get(GameBoard.class, "selectedEvent"));
        }
    }

    @Test
    public void typedCheatCodesSetTheirEffects() throws Exception {
        synchronized (GameCanvas.class) {
            Emulator.set(GameBoard.class, "cheatUsed", (byte) 0);
            type("27246" + "12");
            assertEquals(12, Emulator.get(GameBoard.class, "forcedEvent"));
            assertEquals((byte) 1, Emulator.get(GameBoard.class, "cheatUsed"));
            // The same prefix with 28 leaves forcedEvent at 12 and cheatState back at 0.
            type("27246" + "28");
            assertEquals(12, Emulator.get(GameBoard.class, "forcedEvent"));
            assertEquals(0, Emulator.get(GameBoard.class, "cheatState"));
            boolean invincible = (Boolean) Emulator.get(GameBoard.class, "cheatInvincible");
            type("623463");
            assertEquals(!invincible, Emulator.get(GameBoard.class, "cheatInvincible"));
            // After this code the game is at level 13 in mode 2; the later 123 must not change the
            // level.
            type("734627" + "15");
            assertEquals(13, Emulator.get(GameBoard.class, "level"));
            assertEquals(2, ((Number) Emulator.get(GameBoard.class, "currentMode")).intValue());
            type("123");
            assertEquals(13, Emulator.get(GameBoard.class, "level"));
        }
    }

    @Test
    public void refusedFloorBubblesGiveTheirSlotBack() throws Exception {
        synchronized (GameCanvas.class) {
            int[] pool = (int[]) Emulator.get(GameBoard.class, "bubbleSlots");
            // Each refusal is tried pool.length times in both spots, and the last pool entry must
            // read the same afterwards.
            int taken = pool[pool.length - 1];
            for (int i = 0; i < pool.length; i++) {
                // below the board, then on the floor tile of row 25
                assertEquals(-1, spawnBubble(40, 300));
                assertEquals(-1, spawnBubble(14, 198));
            }
            assertEquals(taken, pool[pool.length - 1]);
        }
    }

    @Test
    public void highScoreTableRanksInsertsAndSurvivesAReload() throws Exception {
        HighScoreTable table = new HighScoreTable("test", 3);
        table.clear();
        table.insert("A", 100);
        table.insert("B", 300);
        // Ranks are 1-based: with two entries 50 would take place 3; once all 3 places are filled,
        // 250 would be place 2 and 50 gets 0, no place.
        assertEquals(3, table.rankOf(50));
        table.insert("C", 200);
        assertEquals(2, table.rankOf(250));
        assertEquals(0, table.rankOf(50));
        table.save();
        // A new table with the same name and size reads back the saved order B 300, C 200, A 100.
        HighScoreTable loaded = new HighScoreTable("test", 3);
        assertEquals("B", loaded.getName(1));
        assertEquals(200, loaded.getScore(2));
        assertEquals("A", loaded.getName(3));
    }

    @Test
    public void backgroundFramesAreCutFromBgBin() throws Exception {
        GraphicsHelper.loadFrames(GraphicsHelper.readResource("/bg.bin"));
        Image tile = GraphicsHelper.createFrame(1);
        assertNotNull(tile);
        assertEquals(8, tile.getWidth());
        assertEquals(8, tile.getHeight());
        // Frame 100 still exists in bg.bin and frame 101 gives null.
        assertNotNull(GraphicsHelper.createFrame(100));
        assertNull(GraphicsHelper.createFrame(101));
    }

    private static void addProgress(int amount, int index) throws Exception {
        Emulator.board("addProgress", new Class<?>[] {int.class, int.class}, amount, index);
    }

    private static int spawnBubble(int x, int y) throws Exception {
        // board() finds the method by its exact parameter types, so the third int argument, 1,
        // must be passed as well.
        return (Integer) Emulator.board("spawnBubble", new Class<?>[] {int.class, int.class, int.class}, x, y, 1);
    }

    /** Types digits in play mode, as the game's key handler hands them to the cheat history. */
    private static void type(String digits) throws Exception {
        // currentMode is reset to 0 on every call, so each code is typed in the same mode even
        // after the level code has left it at 2; each digit goes in as its character code.
        Emulator.set(GameBoard.class, "currentMode", 0);
        for (int i = 0; i < digits.length(); i++) {
            Emulator.board("pushKeyHistory", new Class<?>[] {int.class}, (int) digits.charAt(i));
        }
    }
}
