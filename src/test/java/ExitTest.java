import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu ends the MIDlet (its own JVM: the MIDlet is gone afterwards). */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.choose(4);
        assertFalse(GameCanvas.running);
        Field canvas = Init.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        assertNull(canvas.get(midlet));
    }
}
