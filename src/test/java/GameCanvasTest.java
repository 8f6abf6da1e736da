import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The canvas's flows, started from Init in the emulator. */
public class GameCanvasTest {

    @Test
    public void startReachesMenu() throws Exception {
        Emulator.start();
        assertEquals(Emulator.MENU, Emulator.screen());
    }
}
