/*
 * Walks from the title to the main menu's exit item and selects it. It then asserts that the host
 * no longer has a context for the MIDlet and that the first music player has stopped.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue: exit, the main menu's last item, ends the MIDlet (its own JVM: nothing can follow it). */
public class ExitTest {
    @Test
    public void exitEndsTheMidletAndItsMusic() {
        GameCanvas canvas = Emulator.start();
        IntroScene intro = (IntroScene) canvas.currentScreen;
        Emulator.waitFor("the title", () -> Emulator.<Integer>field(intro, "phase") == 2);
        Emulator.press(-5, -1);
        assertTrue("exit is the last item", intro.selected.id == 6);
        Emulator.press(-5);
        // A null context shows the host has ended the MIDlet by the time the key press returns.
        assertNull("the host has ended the MIDlet", MIDletBridge.getMIDletContext(MainMIDlet.instance));
        Player[] players = Emulator.field(MusicPlayer.instance, "players");
        assertTrue(players[0].getState() != Player.STARTED);
    }
}
