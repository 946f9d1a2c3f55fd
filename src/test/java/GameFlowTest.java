import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus and the game's screens, driven through the emulator from a main menu with no save.
 */
public class GameFlowTest {
  @Before
  public void atMenuWithoutSave() {
    Emulator.toMenu();
    Emulator.deleteSave();
    Emulator.call("showMainMenu");
  }

  private static int menuIndex() {
    return (Integer) Emulator.get("menuIndex");
  }

  private static void open(int item) {
    Emulator.set("menuIndex", item);
    Emulator.press(Emulator.FIRE);
  }

  // pause, then save and quit, back to the main menu
  private static void saveAndQuit() {
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(Emulator.PAUSED, Emulator.mode());
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals(Emulator.MENU, Emulator.mode());
  }

  // job 2
  @Test
  public void menuWrapsSkipsResumeWithoutSaveAndTapsOpenARow() {
    assertEquals(1, menuIndex());
    Emulator.press(Emulator.UP);
    assertEquals(5, menuIndex());
    Emulator.press(Emulator.DOWN);
    assertEquals(1, menuIndex());
    Emulator.press(Emulator.DOWN);
    assertEquals(2, menuIndex());
    // without a save the first row shown is item 1, so the third row is item 3
    int y = (Integer) Emulator.get("mT") + 2 * (Integer) Emulator.get("miH") + 5;
    Emulator.display().pointerPressed(100, y);
    Emulator.settle();
    assertEquals(3, menuIndex());
    assertEquals(Emulator.MENU, Emulator.mode());
    Emulator.display().pointerReleased(100, y);
    Emulator.settle();
    assertEquals(Emulator.INSTRUCTIONS, Emulator.mode());
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(Emulator.MENU, Emulator.mode());
  }

  // job 3
  @Test
  public void newGameStartsLevelOneWithThreeLivesAndFireStartsPlay() {
    open(1);
    assertEquals(Emulator.LIFELOSS, Emulator.mode());
    assertEquals(0, Emulator.get("level"));
    assertEquals(0, Emulator.get("score"));
    assertEquals(3, Emulator.get("lives"));
    Emulator.press(Emulator.FIRE);
    assertEquals(Emulator.PLAYING, Emulator.mode());
    int time = (Integer) Emulator.get("time");
    Emulator.waitFor(() -> (Integer) Emulator.get("time") < time, "the clock");
    saveAndQuit();
  }

  // job 4: up from the bottom edge, then left to the left edge, cuts off the corner without the enemy
  @Test
  public void walkAcrossFillsTheSideWithoutTheEnemyAndScores() {
    Emulator.newGame();
    int[] enemyX = (int[]) Emulator.get("enemyX");
    int[] enemyY = (int[]) Emulator.get("enemyY");
    enemyX[0] = 400;
    enemyY[0] = 200;
    Emulator.hold(Emulator.UP);
    Emulator.waitFor(() -> (Integer) Emulator.get("playerY") <= 700, "the walk up");
    Emulator.release(Emulator.UP);
    Emulator.press(Emulator.LEFT);
    RegionFinder filled = (RegionFinder) Emulator.get("regionFinder");
    Emulator.waitFor(() -> filled.getFilledArea() > 0, "the fill");
    assertTrue(filled.isFilled(80, 750));
    assertFalse(filled.isFilled(400, 200));
    assertTrue("the enemy lives", enemyX[0] > 0);
    int percent = filled.getFilledArea() / (480 * (800 - 28) / 100);
    assertEquals(4, percent);
    assertEquals(5 * percent, Emulator.get("score"));
    assertEquals(0, Emulator.get("playerX"));
    assertTrue("the picture shows", Emulator.near(Emulator.pixel(80, 780), 0xE07020));
    assertTrue("the field colour stays", Emulator.near(Emulator.pixel(300, 500), 0xFF77BB));
    saveAndQuit();
  }

  // job 9
  @Test
  public void pauseResumesRestartsAndSavesAndQuits() throws Exception {
    Emulator.newGame();
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(Emulator.PAUSED, Emulator.mode());
    Emulator.press(Emulator.FIRE);
    assertEquals(Emulator.PLAYING, Emulator.mode());
    Emulator.tap(470, 790);
    assertEquals("the pause button", Emulator.PAUSED, Emulator.mode());
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals("restart", Emulator.LIFELOSS, Emulator.mode());
    Emulator.press(Emulator.FIRE);
    Emulator.display().setCurrent(new Canvas() {
      protected void paint(Graphics g) {}
    });
    Emulator.waitFor(() -> Emulator.mode() == Emulator.PAUSED, "the pause when hidden");
    Emulator.display().setCurrent(Emulator.canvas());
    Emulator.waitFor(() -> Emulator.display().getCurrent() == Emulator.canvas(), "the game back");
    saveAndQuit();
    assertEquals(0, menuIndex());
    assertTrue((Boolean) Emulator.get("hasSave"));
    RecordStore save = RecordStore.openRecordStore("C", false);
    assertEquals(1, save.getNumRecords());
    save.closeRecordStore();
  }

  // job 10
  @Test
  public void resumeContinuesTheSavedLevelScoreAndLives() throws Exception {
    Emulator.writeSave(2, 350, 2);
    Emulator.call("showMainMenu");
    Emulator.press(Emulator.UP);
    assertEquals("resume shown", 0, menuIndex());
    Emulator.press(Emulator.FIRE);
    assertEquals(Emulator.LIFELOSS, Emulator.mode());
    assertEquals(2, Emulator.get("level"));
    assertEquals(350, Emulator.get("score"));
    assertEquals(2, Emulator.get("lives"));
    assertEquals("a shooter level", 1, ((int[]) Emulator.get("enemyType"))[2]);
    Emulator.press(Emulator.FIRE);
    saveAndQuit();
  }

  // job 11, with a score that makes no entry in the table
  @Test
  public void gameOverDeletesTheSaveAndReturnsToMenu() {
    Emulator.newGame();
    Emulator.loseAllLives();
    assertTrue("saved at game over", (Boolean) Emulator.get("hasSave") || hasStore("C"));
    Emulator.waitFor(() -> Emulator.get("musicPlayer") != null, "the game-over music");
    Emulator.press(Emulator.RIGHT_SOFT);
    assertSame(Emulator.canvas(), Emulator.display().getCurrent());
    assertEquals(Emulator.MENU, Emulator.mode());
    assertFalse(hasStore("C"));
    assertEquals(1, menuIndex());
  }

  private static boolean hasStore(String name) {
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].equals(name)) {
        return true;
      }
    }
    return false;
  }

  // job 13
  @Test
  public void galleryShowsAMessageThenTheUnlockedPictures() {
    open(2);
    assertEquals(Emulator.GALLERY, Emulator.mode());
    boolean text = false;
    for (int x = 0; x < 480; x++) {
      for (int y = 385; y < 415; y++) {
        text |= Emulator.pixel(x, y) == 0;
      }
    }
    assertTrue("the message", text);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.set("imgCount", 2);
    try {
      open(2);
      assertTrue(Emulator.near(Emulator.pixel(240, 300), 0xE07020));
      Emulator.press(Emulator.RIGHT);
      assertTrue(Emulator.near(Emulator.pixel(240, 300), 0x2080E0));
      Emulator.press(Emulator.RIGHT);
      assertEquals(1, Emulator.get("currentImg"));
      Emulator.tap(10, 405);
      assertEquals(0, Emulator.get("currentImg"));
      Emulator.press(Emulator.LEFT_SOFT);
      assertEquals(Emulator.MENU, Emulator.mode());
      assertEquals(2, menuIndex());
    } finally {
      Emulator.set("imgCount", 0);
    }
  }

  // job 14
  @Test
  public void instructionsTurnPagesByKeysAndDrag() {
    open(3);
    assertEquals(Emulator.INSTRUCTIONS, Emulator.mode());
    assertTrue((Integer) Emulator.get("pageCount") >= 2);
    Emulator.press(Emulator.DOWN);
    assertEquals(1, Emulator.get("pageIndex"));
    Emulator.press(Emulator.UP);
    assertEquals(0, Emulator.get("pageIndex"));
    Emulator.display().pointerPressed(240, 500);
    Emulator.display().pointerDragged(240, 400);
    Emulator.settle();
    assertEquals(1, Emulator.get("pageIndex"));
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(Emulator.MENU, Emulator.mode());
    assertEquals(3, menuIndex());
  }
}
