/*
 * Drives the MIDlet through the Emulator helper by pressing keys, tapping and dragging, writing
 * the canvas's fields by name to stage a scene, and waiting for the game thread to reach a mode.
 * Each test starts at the main menu with the save deleted. Tests that start a game end with
 * saveAndQuit so the next one begins at the menu again, and those that raise imgCount set it back
 * to zero. Enemies are pinned with freezeEnemy so walks and cuts come out the same on every run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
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
    // Setting item 0 before showMainMenu lets the first test see the menu move its selection to
    // item 1 when there is no save.
    Emulator.set("menuIndex", 0);
    Emulator.call("showMainMenu");
  }

  private static int menuIndex() {
    return (Integer) Emulator.get("menuIndex");
  }

  private static void open(int item) {
    Emulator.set("menuIndex", item);
    // The menu opens whichever item is selected when fire is pressed, so setting the index first
    // picks the item without walking to it.
    Emulator.press(Emulator.FIRE);
  }

  // pause, then save and quit, back to the main menu
  private static void saveAndQuit() {
    // Row 0 of the pause menu resumes and row 1 restarts (see the pause test), so two downs select
    // the third row, which saves and quits.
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
    // UP from item 1 wraps to item 5 rather than stopping at item 0, which is skipped while there
    // is no save; DOWN from 5 wraps back to 1.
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
    // Pressing only moves the selection; the release over the same row opens it.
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
    // The clock counts down only while the game loop runs, so a smaller time proves play has
    // begun.
    Emulator.waitFor(() -> (Integer) Emulator.get("time") < time, "the clock");
    saveAndQuit();
  }

  // job 4: up from the bottom edge, then left to the left edge, cuts off the corner without the enemy
  @Test
  public void walkAcrossFillsTheSideWithoutTheEnemyAndScores() {
    Emulator.newGame();
    int[] enemyX = (int[]) Emulator.get("enemyX");
    int[] enemyY = (int[]) Emulator.get("enemyY");
    // The enemy is moved to the upper right, away from the corner about to be cut off.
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
    // One percent of the 480 by 772 field is 3705 pixels by integer division; score gains 5 points
    // for each percent filled.
    int percent = filled.getFilledArea() / (480 * (800 - 28) / 100);
    assertEquals(4, percent);
    assertEquals(5 * percent, Emulator.get("score"));
    // The walk left stops at the wall, column 0, where the trail closes.
    assertEquals(0, Emulator.get("playerX"));
    assertTrue("the picture shows", Emulator.near(Emulator.pixel(80, 780), 0xE07020));
    assertTrue("the field colour stays", Emulator.near(Emulator.pixel(300, 500), 0xFF77BB));
    saveAndQuit();
  }

  // the enemy i stands still at (x, y): its direction matches none that moves
  private static void freezeEnemy(int i, int x, int y) {
    ((int[]) Emulator.get("enemyDir"))[i] = -1;
    ((int[]) Emulator.get("enemyX"))[i] = x;
    ((int[]) Emulator.get("enemyY"))[i] = y;
  }

  /**
   * The Emulator's value is boxed, hence the Integer casts in these helpers.
   */
  private static int playerX() {
    return (Integer) Emulator.get("playerX");
  }

  private static int playerY() {
    return (Integer) Emulator.get("playerY");
  }

  // job 5
  @Test
  public void crossedTrailFillsNothingAndAnEnemyOnTheTrailCostsALife() {
    Emulator.newGame();
    freezeEnemy(0, 400, 200);
    Emulator.hold(Emulator.UP);
    // After walking up to y 760, DOWN turns the player back onto its own trail.
    Emulator.waitFor(() -> playerY() <= 760, "the walk up");
    Emulator.release(Emulator.UP);
    Emulator.press(Emulator.DOWN);
    Emulator.waitFor(() -> playerY() == 799, "the walk back");
    RegionFinder filled = (RegionFinder) Emulator.get("regionFinder");
    assertEquals("a crossed trail is cancelled", 0, filled.getFilledArea());
    assertEquals(Emulator.PLAYING, Emulator.mode());
    // The pinned enemy now sits in the player's column at y 700, on the path of the next walk up,
    // which loses one of three lives.
    freezeEnemy(0, playerX(), 700);
    Emulator.hold(Emulator.UP);
    Emulator.waitFor(() -> Emulator.mode() == Emulator.LEVELFAILED, "the enemy on the trail");
    Emulator.release(Emulator.UP);
    assertEquals(2, Emulator.get("lives"));
    Emulator.press(Emulator.FIRE);
    assertEquals("the level again", Emulator.PLAYING, Emulator.mode());
    // Fire restarts the level with the player back on the bottom edge.
    assertEquals(799, playerY());
    saveAndQuit();
  }

  // job 6: a marker appears on an enemy; taken, each of its four kinds does its part
  @Test
  public void markersAppearOnAnEnemyAndGivePointsLifeShieldOrTime() {
    Emulator.newGame();
    freezeEnemy(0, 300, 400);
    // A wait timer of 0 makes a marker appear, and it appears at the pinned enemy's position.
    Emulator.set("markerWaitTimer", 0);
    Emulator.waitFor(() -> (Integer) Emulator.get("markerX") == 300, "the marker");
    assertEquals(400, Emulator.get("markerY"));
    // Each marker frame is a different kind. A long wait timer stops a new marker from appearing,
    // time is set low enough for a bonus to show above 60000, and moving the marker onto the
    // player makes it taken.
    for (int frame = 0; frame < 4; frame++) {
      Emulator.set("markerWaitTimer", 100000);
      Emulator.set("time", 50000);
      int score = (Integer) Emulator.get("score");
      int lives = (Integer) Emulator.get("lives");
      Emulator.set("markerFrame", frame);
      Emulator.set("markerY", playerY());
      Emulator.set("markerX", playerX());
      Emulator.waitFor(() -> (Integer) Emulator.get("markerX") == -1979, "the marker taken");
      // Frame 0 gives 500 points and the other kinds 50; frame 1 also adds a life.
      assertEquals(score + (frame == 0 ? 500 : 50), Emulator.get("score"));
      assertEquals(lives + (frame == 1 ? 1 : 0), Emulator.get("lives"));
      if (frame == 2) {
        assertTrue("shield", (Boolean) Emulator.get("shieldActive"));
      }
      if (frame == 3) {
        assertTrue("more time", (Integer) Emulator.get("time") > 60000);
      }
    }
    saveAndQuit();
  }

  // job 7: the shooter of every third level stops and fires; the shield stops its shots
  @Test
  public void shooterFiresFourShotsThatCostALifeUnlessShielded() throws Exception {
    // A save of level index 2, score 0 and three lives. Resuming it starts the third level, whose
    // enemy 2 is a shooter (see the resume test).
    Emulator.writeSave(2, 0, 3);
    open(0);
    Emulator.press(Emulator.FIRE);
    assertEquals(Emulator.PLAYING, Emulator.mode());
    freezeEnemy(0, 400, 200);
    freezeEnemy(1, 400, 300);
    // Enemy 2 stands in the player's column above them, so a shot fired downward reaches the
    // player.
    freezeEnemy(2, playerX(), 760);
    int[] shots = (int[]) Emulator.get("shotX");
    Emulator.set("shieldTime", 10000);
    Emulator.set("shieldActive", true);
    // State 0 with a zero timer makes the shooter fire at once; the first volley is taken while
    // the shield is on.
    Emulator.set("shooterState", 0);
    Emulator.set("shooterTimer", 0);
    int[] shotDir = (int[]) Emulator.get("shotDir");
    // A shot slot in use holds a value other than -1979, so this waits for four shots in flight.
    Emulator.waitFor(() -> Arrays.stream(shots).filter(x -> x != -1979).count() == 4, "four shots");
    Emulator.waitFor(() -> IntStream.range(0, 8).noneMatch(i -> shots[i] != -1979 && shotDir[i] == 2),
        "the shot down past the player");
    // The downward shot has passed the player and play goes on, which shows the shield stopped it.
    assertEquals(Emulator.PLAYING, Emulator.mode());
    Emulator.set("shieldActive", false);
    Emulator.set("shooterState", 0);
    Emulator.set("shooterTimer", 0);
    Emulator.waitFor(() -> Emulator.mode() == Emulator.LEVELFAILED, "the hit");
    assertEquals(2, Emulator.get("lives"));
    Emulator.press(Emulator.FIRE);
    saveAndQuit();
  }

  // job 8: a cut that leaves the enemy a small pocket fills past 90 percent
  @Test
  public void levelCompleteShowsThePictureUnlocksItAndSavesTheNextLevel() throws Exception {
    Emulator.newGame();
    winLevel();
    // Level index 1 and one picture unlocked after winning the first level.
    assertEquals(1, Emulator.get("level"));
    assertEquals(1, Emulator.get("imgCount"));
    assertTrue("the level-up banner", Emulator.near(Emulator.pixel(240, 400), 0x228B22));
    Emulator.press(Emulator.FIRE);
    assertTrue("the whole picture", Emulator.near(Emulator.pixel(460, 790), 0xE07020));
    // The first fire turns the banner into the whole picture and the second moves on to the next
    // level's start.
    Emulator.press(Emulator.FIRE);
    assertEquals("the next level's start", Emulator.LIFELOSS, Emulator.mode());
    // Store C's first value is the level reached, and store A's first value is the number of
    // pictures unlocked.
    assertEquals(1, firstInt("C"));
    assertEquals("pictures unlocked", 1, firstInt("A"));
    Emulator.press(Emulator.FIRE);
    saveAndQuit();
    Emulator.set("imgCount", 0);
  }

  // every enemy stands in the bottom right corner, and a cut leaves them a small pocket
  private static void winLevel() {
    // All twelve slots are checked; only those in use are pinned at (460, 770).
    for (int i = 0; i < 12; i++) {
      if (((int[]) Emulator.get("enemyX"))[i] != -1979) {
        freezeEnemy(i, 460, 770);
      }
    }
    // Along the bottom to x 400, up to y 740, then right to the wall leaves the enemies a pocket
    // of about 80 by 60 pixels. The large side is filled, which completes the level.
    Emulator.hold(Emulator.RIGHT);
    Emulator.waitFor(() -> playerX() >= 400, "the walk along the edge");
    Emulator.release(Emulator.RIGHT);
    Emulator.press(Emulator.UP);
    Emulator.waitFor(() -> playerY() <= 740, "the walk up");
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Emulator.mode() == Emulator.LEVELDONE, "the level done");
  }

  // job 8: the twelfth level won, the next starts with as many enemies as the field holds
  @Test
  public void levelAfterTheTwelfthStartsWithTwelveEnemies() throws Exception {
    // Level index 11 is the twelfth level.
    Emulator.writeSave(11, 0, 3);
    open(0);
    Emulator.press(Emulator.FIRE);
    // A large timer keeps the shooter from firing during the walk that wins the level.
    Emulator.set("shooterTimer", 1000000);
    winLevel();
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    assertEquals("the next level's start", Emulator.LIFELOSS, Emulator.mode());
    assertEquals(12, firstInt("C"));
    // Every enemy slot is in use, so none holds -1979.
    assertTrue(Arrays.stream((int[]) Emulator.get("enemyX")).allMatch(x -> x != -1979));
    Emulator.press(Emulator.FIRE);
    saveAndQuit();
    Emulator.set("imgCount", 0);
  }

  /**
   * Reads the first int of whichever record the unordered, unfiltered enumeration gives first; the
   * saves checked here hold one record each.
   */
  private static int firstInt(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    RecordEnumeration re = rs.enumerateRecords(null, null, false);
    int value = new DataInputStream(new ByteArrayInputStream(re.nextRecord())).readInt();
    rs.closeRecordStore();
    return value;
  }

  // job 9
  @Test
  public void pauseResumesRestartsAndSavesAndQuits() throws Exception {
    Emulator.newGame();
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(Emulator.PAUSED, Emulator.mode());
    Emulator.press(Emulator.FIRE);
    assertEquals(Emulator.PLAYING, Emulator.mode());
    // The bottom-right corner of the screen is the pause button.
    Emulator.tap(470, 790);
    assertEquals("the pause button", Emulator.PAUSED, Emulator.mode());
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals("restart", Emulator.LIFELOSS, Emulator.mode());
    Emulator.press(Emulator.FIRE);
    // Showing another Canvas hides the game's canvas, and the game pauses itself.
    Emulator.display().setCurrent(new Canvas() {
      protected void paint(Graphics g) {}
    });
    Emulator.waitFor(() -> Emulator.mode() == Emulator.PAUSED, "the pause when hidden");
    Emulator.display().setCurrent(Emulator.canvas());
    Emulator.waitFor(() -> Emulator.display().getCurrent() == Emulator.canvas(), "the game back");
    saveAndQuit();
    // With a save present the main menu selects item 0, resume, and store C holds one record.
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
    // UP from the menu's selection reaching item 0 shows that the resume row is offered once a
    // save exists.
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
    // Either flag is accepted, since the save may be seen through the canvas's field or through
    // the store itself.
    assertTrue("saved at game over", (Boolean) Emulator.get("hasSave") || hasStore("C"));
    Emulator.waitFor(() -> Emulator.get("musicPlayer") != null, "the game-over music");
    Emulator.press(Emulator.RIGHT_SOFT);
    assertSame(Emulator.canvas(), Emulator.display().getCurrent());
    assertEquals(Emulator.MENU, Emulator.mode());
    // Leaving game over deletes store C, and with no save the selection goes to item 1.
    assertFalse(hasStore("C"));
    assertEquals(1, menuIndex());
  }

  private static boolean hasStore(String name) {
    String[] names = RecordStore.listRecordStores();
    // listRecordStores returns null when no store exists, hence the null check.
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
      // With no pictures unlocked, the message is looked for as any black pixel in rows 385..414
      // across the full width.
      for (int y = 385; y < 415; y++) {
        text |= Emulator.pixel(x, y) == 0;
      }
    }
    assertTrue("the message", text);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.set("imgCount", 2);
    // The finally block returns imgCount to zero even if an assertion fails, so later tests see no
    // unlocked pictures.
    try {
      open(2);
      assertTrue(Emulator.near(Emulator.pixel(240, 300), 0xE07020));
      Emulator.press(Emulator.RIGHT);
      assertTrue(Emulator.near(Emulator.pixel(240, 300), 0x2080E0));
      // RIGHT on the last picture keeps currentImg at 1, and a tap at the left edge goes back to
      // picture 0.
      Emulator.press(Emulator.RIGHT);
      assertEquals(1, Emulator.get("currentImg"));
      Emulator.tap(10, 405);
      assertEquals(0, Emulator.get("currentImg"));
      Emulator.press(Emulator.LEFT_SOFT);
      assertEquals(Emulator.MENU, Emulator.mode());
      // Back returns to the menu with the gallery's item still selected.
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
    // A drag 100 pixels upward turns to the next page, as DOWN does.
    Emulator.display().pointerDragged(240, 400);
    Emulator.settle();
    assertEquals(1, Emulator.get("pageIndex"));
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(Emulator.MENU, Emulator.mode());
    assertEquals(3, menuIndex());
  }
}
