/*
 * Starts Init once and walks the menu screens by key presses, setting GameBoard statics first
 * where a test needs a given maximum level or score. The game-over tests place a score, jump to
 * the game-over card through endOfGame, and follow the name entry or its absence to the scores
 * screen before checking the record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level select, help, high scores and the end of a game, started from Init in the emulator. */
public class MenuScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void levelSelectStepsAndStartsAtTheChosenLevel() throws Exception {
        Emulator.set(GameBoard.class, "maxLevel", 3);
        Emulator.choose(1);
        assertEquals(Emulator.LEVEL_SELECT, Emulator.screen());
        // With maxLevel 3 the selector opens at 3; RIGHT wraps to 0, and two LEFT presses go 0, 3,
        // 2.
        assertEquals(3, Emulator.get(GameBoard.class, "selectedLevel"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.get(GameBoard.class, "selectedLevel"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(2, Emulator.get(GameBoard.class, "selectedLevel"));
        Emulator.press(Emulator.FIRE);
        assertEquals(Emulator.GAME, Emulator.screen());
        // Mode 3 is reached asynchronously, so it is polled before level is read.
        Emulator.waitFor(() -> ((Number) Emulator.get(GameBoard.class, "currentMode")).intValue() == 3);
        assertEquals(2, Emulator.get(GameBoard.class, "level"));
    }

    @Test
    public void levelSelectBackReturnsToTheMenu() throws Exception {
        Emulator.choose(1);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(Emulator.MENU, Emulator.screen());
    }

    @Test
    public void helpPagesTurnScrollAndReturn() throws Exception {
        Emulator.choose(2);
        assertEquals(Emulator.HELP, Emulator.screen());
        // Paging is tried only once updateFlag has dropped to 0.
        Emulator.waitFor(() -> ((Number) Emulator.get(GameBoard.class, "updateFlag")).intValue() == 0);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, ((Number) Emulator.get(GameBoard.class, "selectedPage")).intValue());
        Emulator.press(Emulator.LEFT);
        assertEquals(0, ((Number) Emulator.get(GameBoard.class, "selectedPage")).intValue());
        Emulator.press(Emulator.FIRE);
        assertEquals(Emulator.MENU, Emulator.screen());
    }

    @Test
    public void rankingScoreAsksForANameAndIsKept() throws Exception {
        Emulator.play();
        // 2,000,000 is set so the score ranks in the 10-entry table and a name TextBox is shown.
        Emulator.set(GameBoard.class, "score", 2000000);
        endOfGame();
        Emulator.waitFor(() -> Emulator.current() instanceof TextBox);
        TextBox box = (TextBox) Emulator.current();
        box.setString("ZED");
        // The OK command is delivered to the canvas as the device would; the scores screen comes
        // first and the canvas becomes current again afterwards.
        Emulator.canvas().commandAction(new Command("OK", Command.OK, 1), box);
        assertEquals(Emulator.SCORES, Emulator.screen());
        Emulator.waitFor(() -> Emulator.current() == Emulator.canvas());
        assertEquals("ZED", new HighScoreTable("scores", 10).getName(1));
        // The first byte of the state record must equal maxLevel.
        assertEquals(Emulator.get(GameBoard.class, "maxLevel"), (int) GraphicsHelper.loadRecord("state")[0]);
    }

    @Test
    public void cheatedGameRecordsNothing() throws Exception {
        Emulator.play();
        // The same six digits that toggle cheatInvincible in GameBoardTest, pressed here as real
        // keys during play.
        for (int key : new int[] {'6', '2', '3', '4', '6', '3'}) {
            Emulator.press(key);
        }
        Emulator.set(GameBoard.class, "score", 3000000);
        endOfGame();
        Emulator.waitFor(() -> Emulator.screen() == Emulator.SCORES);
        // The cheated 3,000,000 must not reach the top place, and no TextBox replaces the canvas.
        assertNotEquals(3000000, new HighScoreTable("scores", 10).getScore(1));
        assertTrue(Emulator.current() instanceof GameCanvas);
    }

    /** Shows the game's own game-over card at the end of its count, so its next paint ends the game. */
    private static void endOfGame() throws Exception {
        // Mode and timer are written together under the lock, so the card's count starts from 1.
        synchronized (GameCanvas.class) {
            Emulator.board("switchMode", new Class<?>[] {int.class}, 4);
            ((int[]) Emulator.get(GameBoard.class, "timers"))[2] = 1;
        }
    }
}
