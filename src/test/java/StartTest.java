/*
 * Drives the emulated game from start to the title, presses a key to open the main menu, then
 * checks that up and down presses move the selection through the intro scene's linked menu items,
 * wrapping at both ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue: the game starts through the logos to the title, and any key opens the main menu. */
public class StartTest {
    @Test
    public void logosThenTitleThenMenuWithWrappingSelection() {
        GameCanvas canvas = Emulator.start();
        IntroScene intro = (IntroScene) canvas.currentScreen;
        // Phase 2 is where start leaves the scene, before any key press.
        assertEquals(2, (int) Emulator.<Integer>field(intro, "phase"));
        Emulator.press(-5);
        assertEquals("any key opens the main menu", 3, (int) Emulator.<Integer>field(intro, "phase"));
        Event first = intro.head;
        assertTrue(intro.selected == first);
        Emulator.press(-1);
        assertTrue("up from the first item wraps to the last", intro.selected == intro.tail);
        Emulator.press(-2);
        assertTrue("down from the last item wraps to the first", intro.selected == first);
        // A further down press follows the head's next link.
        Emulator.press(-2);
        assertTrue(intro.selected == first.next);
    }
}
