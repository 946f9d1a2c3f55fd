import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts XonixAssault once per test JVM in the headless emulator, at 480x800 with memory record
 * stores, and drives it as a user would: keys and taps go through the emulator's display.
 */
final class Emulator {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  // XonixCanvas game modes
  static final int SPLASH = 1;
  static final int MENU = 3;
  static final int PLAYING = 5;
  static final int LEVELDONE = 6;
  static final int INSTRUCTIONS = 11;
  static final int LEVELFAILED = 12;
  static final int LIFELOSS = 13;
  static final int GAMEOVER = 15;
  static final int LOADING = 16;
  static final int PAUSED = 17;
  static final int GALLERY = 20;

  static synchronized void start() {
    if (XonixAssault.instance == null) {
      Headless.main(new String[] { "--resizableDevice", "480", "800", "--rms", "memory", "--appclassloader", "system",
          "XonixAssault" });
      waitFor(() -> canvas() != null && display().getCurrent() == canvas(), "the canvas on screen");
    }
  }

  // started, past the splash and the loading screen, on the main menu
  static void toMenu() {
    start();
    // after a test that failed midway the game's own way back to the menu is taken
    if (display().getCurrent() != canvas()) {
      display().setCurrent(canvas());
      waitFor(() -> display().getCurrent() == canvas(), "the game's canvas");
    }
    if (mode() != SPLASH && mode() != LOADING && mode() != MENU) {
      call("showMainMenu");
    }
    long end = System.currentTimeMillis() + 20000;
    while (mode() != MENU) {
      assertTrue("waited for the main menu", System.currentTimeMillis() < end);
      int before = mode();
      press(FIRE);
      waitFor(() -> mode() != before || System.currentTimeMillis() > end, "the next screen");
    }
  }

  static XonixCanvas canvas() {
    return (XonixCanvas) get(XonixAssault.instance, XonixAssault.class, "canvas");
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  // a key held for two ticks of the game, so its loop sees it too
  static void press(int key) {
    hold(key);
    try {
      Thread.sleep(80);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    release(key);
  }

  static void hold(int key) {
    display().keyPressed(key);
    settle();
  }

  static void release(int key) {
    display().keyReleased(key);
    settle();
  }

  static void tap(int x, int y) {
    display().pointerPressed(x, y);
    display().pointerReleased(x, y);
    settle();
  }

  // waits until the events sent so far, and the paints they asked for, have run
  static void settle() {
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(XonixAssault.instance).callSerially(done::countDown);
    try {
      assertTrue("events handled", done.await(10, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void waitFor(BooleanSupplier condition, String what) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("waited for " + what, System.currentTimeMillis() < end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static int mode() {
    return (Integer) get("gameMode");
  }

  // a field of the running XonixCanvas, or a static one of its class
  static Object get(String name) {
    return get(canvas(), XonixCanvas.class, name);
  }

  static void set(String name, Object value) {
    try {
      field(XonixCanvas.class, name).set(canvas(), value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static Object get(Object target, Class type, String name) {
    try {
      return field(type, name).get(target);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  // runs a method of the running XonixCanvas on the event thread, as the game's own calls run
  static void call(String name) {
    try {
      Method m = XonixCanvas.class.getDeclaredMethod(name);
      m.setAccessible(true);
      Display.getDisplay(XonixAssault.instance).callSerially(() -> {
        try {
          m.invoke(canvas());
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
      });
      settle();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  // the colour at (x, y) of the canvas as it paints now
  static int pixel(int x, int y) {
    Image shot = Image.createImage(480, 800);
    Display.getDisplay(XonixAssault.instance).callSerially(() -> canvas().paint(shot.getGraphics()));
    settle();
    int[] rgb = new int[1];
    shot.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  // true when each channel lies within 12 of the expected one, as a JPEG keeps a plain colour
  static boolean near(int rgb, int expected) {
    for (int shift = 0; shift < 24; shift += 8) {
      if (Math.abs((rgb >> shift & 0xFF) - (expected >> shift & 0xFF)) > 12) {
        return false;
      }
    }
    return true;
  }

  // store "C" as saveGame writes it: level, score at the level's start, lives
  static void writeSave(int level, int score, int lives) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(level);
    out.writeInt(score);
    out.writeInt(lives);
    RecordStore store = RecordStore.openRecordStore("C", true);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
  }

  static void deleteSave() {
    try {
      RecordStore.deleteRecordStore("C");
    } catch (Exception ex) {
    }
  }

  // a new game started from the main menu and playing
  static void newGame() {
    set("menuIndex", 1);
    press(FIRE);
    waitFor(() -> mode() == LIFELOSS, "the start prompt");
    press(FIRE);
    waitFor(() -> mode() == PLAYING, "play");
  }

  // the clock runs out until the game is over
  static void loseAllLives() {
    while (mode() != GAMEOVER) {
      if (mode() == LEVELFAILED) {
        press(FIRE);
      }
      waitFor(() -> mode() == PLAYING, "play");
      waitFor(() -> {
        if (mode() == PLAYING) {
          set("time", 0);
        }
        return mode() == LEVELFAILED || mode() == GAMEOVER;
      }, "a life lost");
    }
  }

  private static Field field(Class type, String name) throws NoSuchFieldException {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
