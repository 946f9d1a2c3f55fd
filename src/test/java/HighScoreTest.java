/*
 * Checks the high-score table opened from the main menu and the record stores behind it. Store B
 * holds one record per entry, a UTF name followed by an int score, read back sorted from highest
 * to lowest; store A holds the settings. Fresh XonixCanvas instances are built to show what a
 * restart loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The high-score screen and the stores a new XonixCanvas reads back.
 */
public class HighScoreTest {
  @Before
  public void atMenu() {
    Emulator.toMenu();
  }

  private static MenuScreen openHighScores() {
    // DOWN from item 3 selects item 4, the high scores, which is also the item backToMenu expects
    // on return.
    Emulator.set("menuIndex", 3);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof MenuScreen, "the high scores");
    return (MenuScreen) Emulator.display().getCurrent();
  }

  private static Vector column(MenuScreen screen, String name) {
    // Reads a non-public field of the screen by name through the Emulator helper.
    return (Vector) Emulator.get(screen, MenuScreen.class, name);
  }

  private static void backToMenu() {
    Emulator.waitFor(() -> Emulator.display().getCurrent() == Emulator.canvas(), "the game's canvas");
    assertEquals(Emulator.MENU, Emulator.mode());
    assertEquals(4, Emulator.get("menuIndex"));
  }

  @Test
  public void tableShowsTheDefaultsOrStoreBAndBackReturnsToItemFour() throws Exception {
    // The store may not exist yet; a failed delete is ignored.
    try {
      RecordStore.deleteRecordStore("B");
    } catch (Exception ex) {
    }
    MenuScreen screen = openHighScores();
    assertEquals(Arrays.asList("SPIRE", "SPIRE", "SPIRE", "SPIRE", "SPIRE"), column(screen, "names"));
    assertEquals(Arrays.asList(20000, 15000, 10000, 5000, 1000), column(screen, "scores"));
    // A score must beat the fifth entry; an equal score does not qualify.
    assertFalse("equal to the fifth", screen.isHighScore(1000));
    assertTrue(screen.isHighScore(1001));
    Emulator.press(Emulator.LEFT_SOFT);
    backToMenu();
    RecordStore store = RecordStore.openRecordStore("B", true);
    // Written with BOB first, yet the table lists ANN first, since it is sorted by score.
    for (Object[] entry : new Object[][] { { "BOB", 500 }, { "ANN", 30000 } }) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF((String) entry[0]);
      out.writeInt((Integer) entry[1]);
      store.addRecord(bytes.toByteArray(), 0, bytes.size());
    }
    store.closeRecordStore();
    screen = openHighScores();
    assertEquals(Arrays.asList("ANN", "BOB"), column(screen, "names"));
    assertEquals(Arrays.asList(30000, 500), column(screen, "scores"));
    // With fewer than five entries even a score of 1 qualifies.
    assertTrue("fewer than five", screen.isHighScore(1));
    Emulator.tap(20, 790);
    backToMenu();
  }

  @Test
  public void topScoreAtGameOverAsksForANameThatANewCanvasReadsBack() {
    Emulator.newGame();
    // 25000 beats the default top score of 20000, so game over leads to name entry.
    Emulator.set("score", 25000);
    Emulator.loseAllLives();
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof MenuScreen, "the name entry");
    MenuScreen screen = (MenuScreen) Emulator.display().getCurrent();
    for (char c : "ANN".toCharArray()) {
      Emulator.press(c);
    }
    // Right soft removes the last letter, so ANN becomes AN, and the added A gives ANA; left soft
    // confirms the name.
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press('A');
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("ANA", column(screen, "names").get(0));
    assertEquals(25000, column(screen, "scores").get(0));
    assertEquals("the new row highlighted", 0, Emulator.get(screen, MenuScreen.class, "selected"));
    Emulator.press(Emulator.LEFT_SOFT);
    backToMenu();
    // A new canvas loads names and scores from store B, which shows the entry was written.
    XonixCanvas fresh = new XonixCanvas();
    assertEquals("ANA", ((Vector) Emulator.get(fresh, XonixCanvas.class, "names")).get(0));
    assertEquals(25000, ((Vector) Emulator.get(fresh, XonixCanvas.class, "scores")).get(0));
  }

  // job 16: store "A" holds the pictures unlocked and the sound and music settings
  @Test
  public void settingsAreReadBackByANewCanvas() {
    Emulator.set("imgCount", 3);
    Emulator.set("soundEnabled", false);
    Emulator.set("musicVolume", (byte) 30);
    // Writes the three settings to store A; the fields are then changed so that the load has
    // something to undo.
    Emulator.call("saveSettings");
    Emulator.set("imgCount", 0);
    Emulator.set("soundEnabled", true);
    Emulator.set("musicVolume", (byte) 50);
    // Building a new canvas reads store A back, so the values seen afterwards are the saved ones
    // and not those just set.
    new XonixCanvas();
    assertEquals(3, Emulator.get("imgCount"));
    assertEquals(false, Emulator.get("soundEnabled"));
    assertEquals((byte) 30, Emulator.get("musicVolume"));
  }
}
