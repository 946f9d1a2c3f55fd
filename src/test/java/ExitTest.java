import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  // job 15
  @Test
  public void exitFromTheMainMenuEndsTheMidlet() {
    Emulator.toMenu();
    Emulator.set("menuIndex", 5);
    // the MIDlet's display ends with it, so the key is not waited for
    Emulator.display().keyPressed(Emulator.FIRE);
    Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != XonixAssault.instance, "the MIDlet ended");
    assertNull("the game loop stopped", Emulator.get("myThread"));
  }
}
