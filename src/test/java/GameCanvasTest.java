/*
 * Starts Init once in the emulator, then checks the loaded canvas and drives new game, fire,
 * soft-key pause and MIDlet pause and resume through Emulator's key presses, reading game state by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The canvas's start, game, pause and resume flows, started from Init in the emulator. */
public class GameCanvasTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startLoadsAndShowsTheMenu() throws Exception {
        assertTrue(Emulator.current() instanceof GameCanvas);
        assertEquals(100, Emulator.get(GameCanvas.class, "progress"));
        assertEquals(10, GameCanvas.highScores.count());
        // 240 is the device width passed to the emulator in Emulator.start.
        assertEquals(240, GameCanvas.canvasWidth);
    }

    @Test
    public void newGameReachesPlayAndFireBlowsABubble() throws Exception {
        Emulator.play();
        assertEquals(0, ((Number) Emulator.get(GameBoard.class, "activeSprites")).intValue());
        Emulator.press(Emulator.FIRE);
        // The bubble appears on a later game tick, so the count is polled.
        Emulator.waitFor(() -> ((Number) Emulator.get(GameBoard.class, "activeSprites")).intValue() > 0);
    }

    @Test
    public void softKeyPausesAndContinueResumes() throws Exception {
        Emulator.play();
        Emulator.press(Emulator.SOFT);
        assertEquals(Emulator.PAUSE, Emulator.screen());
        // timers is the game's live array, so timers[12] read later shows its current count:
        // frozen while paused, growing again after resume.
        int[] timers = (int[]) Emulator.get(GameBoard.class, "timers");
        int ticks = timers[12];
        Thread.sleep(500);
        assertEquals(ticks, timers[12]);
        Emulator.press(Emulator.FIRE);
        assertEquals(Emulator.GAME, Emulator.screen());
        Emulator.waitFor(() -> timers[12] > ticks);
    }

    @Test
    public void midletPauseShowsThePauseMenuAndStartResumes() throws Exception {
        Emulator.play();
        // Calls pauseApp as the emulator does; the pause screen shows up asynchronously, hence the
        // wait.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.waitFor(() -> Emulator.screen() == Emulator.PAUSE);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(!GameCanvas.paused && GameCanvas.running);
        Emulator.press(Emulator.FIRE);
        assertEquals(Emulator.GAME, Emulator.screen());
    }
}
