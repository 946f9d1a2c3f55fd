/*
 * Follows a cold start from the splash through the loading screen to the main menu. At each wait,
 * fire must cut it short to under 2.5 seconds. The splash image is replaced once loading begins,
 * loadIndex reaches 17 with every frame in frames0 present, and the menu sets a 28-pixel top bar
 * and starts a music player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
  // job 1: splash, loading screen with its bar, main menu with its music; fire skips each wait
  @Test
  public void splashThenLoadingThenMenuWithMusic() {
    Emulator.start();
    assertEquals(Emulator.SPLASH, Emulator.mode());
    Image first = XonixCanvas.splash;
    assertNotNull(first);
    long pressed = System.currentTimeMillis();
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Emulator.mode() == Emulator.LOADING, "the loading screen");
    assertTrue("fire skips the splash", System.currentTimeMillis() - pressed < 2500);
    assertNotSame(first, XonixCanvas.splash);
    Emulator.waitFor(() -> (Boolean) Emulator.get("framesLoaded"), "the frames");
    assertEquals(17, Emulator.get("loadIndex"));
    for (Image frame : (Image[]) Emulator.get("frames0")) {
      assertNotNull(frame);
    }
    pressed = System.currentTimeMillis();
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Emulator.mode() == Emulator.MENU, "the main menu");
    assertTrue("fire skips the loading wait", System.currentTimeMillis() - pressed < 2500);
    assertEquals(28, Emulator.get("topBarHeight"));
    assertNotNull("menu music", Emulator.get("musicPlayer"));
  }
}
