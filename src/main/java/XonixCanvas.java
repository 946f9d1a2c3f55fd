/*
 * Runs a full-screen area-capture game on a fixed 480x800 canvas. A background thread ticks every
 * 40 ms and drives the splash, loading and playing states. Key and pointer callbacks turn input
 * into keyBits and edge flags, which the tick and the menu handlers read. Each playing tick moves
 * the player and asks GameArea and RegionFinder whether the trail closed. When it does, the
 * captured side is copied from the level picture into an off-screen buffer, and enemies, shots, a
 * bonus marker and particles advance. Most state is static and shared between the thread and the
 * UI callbacks, and gameMode picks which handler and painter act; settings, a saved game and high
 * scores live in record stores "A", "C" and "B".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements MenuPainter so a MenuScreen can call back into paintMenuScreen, drawFrame, the
 * soft-key painters and getLabel while it owns the display, and implements PlayerListener so the
 * two sound players report when they start and finish.
 */
final class XonixCanvas extends GameCanvas implements MenuPainter, Runnable, PlayerListener {
  /**
   * Values of gameMode; they are only compared and switched on, never ordered, so the gaps in the
   * numbering carry no meaning. STATE_INIT is set just before the display is handed to a
   * MenuScreen or the app exits, so that no further repaint is requested.
   */
  private static final int STATE_INIT = 0;
  private static final int STATE_SPLASH = 1;
  private static final int STATE_HELP = 2;
  private static final int STATE_MENU = 3;
  private static final int STATE_PLAYING = 5;
  private static final int STATE_LEVELDONE = 6;
  private static final int STATE_INSTRUCTIONS = 11;
  private static final int STATE_LEVELFAILED = 12;
  private static final int STATE_LIFELOSS = 13;
  private static final int STATE_HIGHSCORE = 14;
  private static final int STATE_GAMEOVER = 15;
  private static final int STATE_LOADING = 16;
  private static final int STATE_PAUSED = 17;
  private static final int STATE_NO_HIGHSCORE = 18;
  private static final int STATE_OPTIONS = 19;
  private static final int STATE_GALLERY = 20;

  // value of lastAction when no game action is pending
  private static final int NO_ACTION = 9999;
  // marks a free slot in the coordinate arrays
  private static final int InvalidCoord = -1979;

  // bits of keyBits
  private static final int B_UP = 0x0002;
  private static final int B_LEFT = 0x0004;
  private static final int B_RIGHT = 0x0020;
  private static final int B_DOWN = 0x0040;
  private static final int B_FIRE = 0x0100;

  /**
   * Shown on the splash and loading screens; run drops it and reloads it from /s.jpg when the
   * splash wait ends.
   */
  static Image splash;
  private static Image gameOverImage;
  private static Image backgroundImage;
  private static Image levelFailedImage;
  private static Image levelUpImage;
  private static Image pausedImage;
  private static StringBuffer iStrBuf = new StringBuffer();
  /**
   * Eighteen images loaded from /0.png to /17.png during loading. frames1 to frames4 hold the same
   * images mirrored and turned by 90, 180 or 270 degrees, or only mirrored, so one picture serves
   * several facings. By use, index 0 is the digit strip, 2 the ball, 3 the shooter, 4 the marker
   * strip, 5 a still player, 6 a shot, 7 the top bar icons, and 8 to 17 the player animation.
   */
  private Image[] frames0 = new Image[18];
  private Image[] frames1 = new Image[18];
  private Image[] frames2 = new Image[18];
  private Image[] frames3 = new Image[18];
  private Image[] frames4 = new Image[18];
  /**
   * Progress for the loading bar: loadCount is the number of images to load, loadIndex the one
   * being loaded.
   */
  private int loadCount = 0;
  private int loadIndex = 0;
  /**
   * Index of the player animation image, kept in 8..17 by paintGame and reset to 8 by newGame.
   */
  private int currentFrame = 8;
  /**
   * Set true by every key or pointer event and false by repaintEx; paintGame draws the
   * upward-facing player 15 px higher only while it is false.
   */
  private boolean sfOn = false;
  /**
   * Which on-screen arrow is held: 0 none, 1 up, 2 down, 3 left, 4 right. drawTouchButtons shows
   * the pressed image for it, and pointerReleased resets it.
   */
  private int touchArea;
  /**
   * Player image size and half size, used for the shield ring and for hit tests against markers
   * and shots.
   */
  private static int playerW;
  private static int playerH;
  private static int playerCX;
  private static int playerCY;
  private static Sprite[] ballSprites;
  private static int ballW;
  private static int ballH;
  private static int ballCX;
  private static int ballCY;
  private static Sprite[] shooterSprites;
  private static int shooterW;
  private static int shooterH;
  private static int shooterCX;
  private static int shooterCY;
  private static Sprite markerSprite;
  private static int markerW;
  private static int markerH;
  private static int markerCX;
  private static int markerCY;
  private static Sprite iconSprite;
  private static int iconH;
  private static int iconCY;
  private Hashtable textTable = new Hashtable();
  /**
   * Single large bold font for all text; mFH, its baseline plus 2, is the unit from which menu
   * rows, soft keys and line spacing are built.
   */
  private static Font mF = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static int mFH = mF.getBaselinePosition() + 2;
  private static int gameMode;
  /**
   * Countdown in milliseconds for the splash and loading screens, reduced by 40 each tick;
   * pressing fire sets it to 0 to skip the wait.
   */
  private static int waitTimer = 3000;
  /**
   * Time of the last processed tick; run skips work until 40 ms have passed since it.
   */
  private static long lastTime = 0L;
  private Thread myThread;
  /**
   * Edge flags rebuilt by updateKeyFlags from one key code; each is true only while keyHeld is
   * set.
   */
  private static boolean lsk;
  private static boolean rsk;
  private static boolean fire;
  private static boolean left_lb;
  private static boolean right_lb;
  private static boolean up_lb;
  private static boolean down_lb;
  /**
   * Remember which gallery arrow was pressed, so that pointerReleased pages only when the release
   * lands on that same arrow.
   */
  private boolean bL;
  private boolean bR;
  /**
   * Y of the last press; pointerDragged compares each drag position against it to page the
   * instructions.
   */
  private int pointerY;
  /**
   * Left and right inset of menu bars; drawMenuBackground sets 96 and 192, and before the first
   * menu paint both stay 0.
   */
  private int margin = 0;
  private int margin2x = 0;
  /**
   * Geometry of the soft key drawn last, recorded by drawSoftKey so pointerReleased can hit-test
   * taps against what is on screen.
   */
  private static int softX;
  static int softHeight;
  static int softWidth;
  /**
   * Top and row height of the menu painted last; pointerPressed divides a tap's offset from mT by
   * miH to find the row.
   */
  private int mT;
  private int miH;
  /**
   * Sound and music switches and volumes on the VolumeControl 0..100 scale, stored in record store
   * A.
   */
  private static boolean soundEnabled;
  private static byte soundVolume;
  private static boolean musicEnabled;
  private static byte musicVolume;
  private static RecordStore settingsStore = null;
  private static RecordStore saveStore = null;
  private Vector names = new Vector();
  private Vector scores = new Vector();
  /**
   * Pool of 200 particles in parallel arrays; a slot is free while its particleX is InvalidCoord.
   */
  private static int[] particleX = new int[200];
  private static int[] particleY = new int[200];
  private static int[] particleVelocityX = new int[200];
  private static int[] particleVelocityY = new int[200];
  private static int[] particleAccelerationX = new int[200];
  private static int[] particleAccelerationY = new int[200];
  private static int[] particleColor = new int[200];
  private static int[] particleSize = new int[200];
  private static int[] particleAge = new int[200];
  private static Random rng = new Random();
  private int soundTimer = 0;
  /**
   * Two sound slots, each with the file it holds and whether its player is running.
   */
  private Player[] soundPlayers = new Player[2];
  private String[] soundNames = new String[2];
  private boolean[] soundStarted = new boolean[2];
  private Player musicPlayer = null;
  private MenuScreen menuScreen = null;
  /**
   * Player centre in screen pixels; the field spans x 0..479 and y from topBarHeight to 799.
   */
  private static int playerX;
  private static int playerY;
  private static int playerDir;
  private static int lives;
  private static boolean shieldActive;
  /**
   * Shield time left in milliseconds; it is reduced by 40 per tick, and the shield drops on the
   * tick after it reaches 0.
   */
  private static int shieldTime;
  /**
   * Pixels per move along each axis, normally 2; moves near the bottom or right edge may shrink
   * them so the player lands exactly on the edge.
   */
  private static int stepX;
  private static int stepY;
  /**
   * Twelve enemy slots, free while enemyX is InvalidCoord; enemyType 1 marks a shooter, enemyDir
   * is 0..7 as listed at moveEnemies.
   */
  private static int[] enemyX = new int[12];
  private static int[] enemyY = new int[12];
  private static int[] enemyDir = new int[12];
  private static int[] enemyType = new int[12];
  private static int[] enemyFrame = new int[12];
  /**
   * Fire cycle shared by all shooters: shooterState 0 waits and 1 holds still after firing, and
   * shooterTimer counts down the current phase in milliseconds.
   */
  private static int shooterTimer;
  private static int shooterState;
  /**
   * Bonus marker: markerWaitTimer counts down to its next appear or vanish event, markerX is
   * InvalidCoord while none is shown, and markerFrame picks both its image and its bonus.
   */
  private static int markerWaitTimer;
  private static int markerX;
  private static int markerY;
  private static int markerFrame;
  /**
   * Eight shot slots, free while shotX is InvalidCoord; shotDir uses the enemy direction numbers.
   */
  private static int[] shotX = new int[8];
  private static int[] shotY = new int[8];
  private static int[] shotDir = new int[8];
  private static boolean framesLoaded = false;
  /**
   * Refreshed by showMainMenu; when false, main menu item 0 is neither drawn nor selectable, and
   * selection starts at item 1.
   */
  private static boolean hasSave;
  /**
   * Height of the score bar above the playing field; the field, enemy spawning and upward movement
   * all start below it.
   */
  private static int topBarHeight;
  /**
   * Picture for the current level, drawn into captured regions and shown whole after a level is
   * cleared. The gallery reuses the same field for the picture it shows.
   */
  private static Image imgPicture;
  private static boolean showEntirePic;
  /**
   * imgCount is the number of level pictures unlocked for the gallery; it is stored with the
   * settings so unlocks survive restarts.
   */
  private static int currentImg = 0;
  private static int imgCount = 0;
  /**
   * Direction keys copied from keyBits at the start of each playing tick.
   */
  private static boolean left;
  private static boolean right;
  private static boolean up;
  private static boolean down;
  private static int digitW;
  private static int topImgH;
  /**
   * scoreAtLevelStart is the score when the current level began, and it is what saveGame stores,
   * so a loaded game resumes with that score.
   */
  private static int level;
  private static int scoreAtLevelStart;
  /**
   * Milliseconds left on the level clock; initLevel sets 90000 and each tick removes 40.
   */
  private static int time;
  /**
   * The top bar is redrawn only when set; anything that changes score, lives, level or fill
   * percent sets it.
   */
  private static boolean scoreDirty;
  private static int score;
  /**
   * Scratch rectangle reused for each enemy's bounding box.
   */
  private static Rect tempRect = new Rect(0, 0, 0, 0);
  private static GameArea gameArea = new GameArea();
  private static RegionFinder regionFinder = new RegionFinder();
  /**
   * Pixel area of the playing field, the base for every fill percentage.
   */
  private static int totalArea;
  private static int lastBgIndex = -1;
  /**
   * Off-screen picture of the field: initLevel floods it with the level colour, captures copy the
   * level picture into the new regions, and paintGame draws it each frame.
   */
  private static Image paintBuffer = Image.createImage(480, 800);
  private static int mapCols;
  private static int mapRows;
  private static char[][] mapGrid;
  /**
   * Twenty floating score labels; a slot is free while floatTextX is InvalidCoord, and
   * floatTextLife counts the paints left.
   */
  private static int[] floatTextX = new int[20];
  private static int[] floatTextY = new int[20];
  private static int[] floatTextValue = new int[20];
  private static int[] floatTextLife = new int[20];
  /**
   * Game action of the current key, or NO_ACTION; updateKeyFlags accepts either a matching key
   * code or this action.
   */
  private int lastAction = NO_ACTION;
  /**
   * Held directions and fire as B_ bits, set in handleGameKey and cleared in keyReleased.
   */
  private int keyBits = 0;
  /**
   * Gate for every edge flag; keyPressed and the pointer handlers set it before synthesising keys,
   * keyReleased clears it.
   */
  private boolean keyHeld = false;
  /**
   * Wrapped instruction text with its paging: maxLines lines per page, pageCount pages, and
   * pageIndex the page on show.
   */
  private Vector instructionLines;
  private int maxLines;
  private int pageIndex;
  private int pageCount;
  /**
   * One selection index shared by the main menu and the pause menu; each switch between them
   * resets it.
   */
  private static int menuIndex;
  private static int prevMenuIndex;
  private Vector mainMenuItems = null;
  private Vector pauseMenuItems = null;
  /**
   * True when the device reports pointer events; the paint code then draws touch arrows instead of
   * a page counter soft key.
   */
  private boolean hasPointer = false;
  /**
   * Scratch vectors that updatePlayer reuses when a trail closes: the two polygons gameArea splits
   * the field into, and their rectangle decompositions.
   */
  private Vector polygonA = new Vector();
  private Vector polygonB = new Vector();
  private Vector regionsA = new Vector();
  private Vector regionsB = new Vector();

  /**
   * Runs once after the frames load, deriving every size that layout and collision use from the
   * images. The bar height is rounded up to an even number: a digit strip 20 px high gives ((20 +
   * 6) / 2 + 1) << 1 = 28.
   */
  private void initSprites() {
    digitW = frames0[0].getWidth() / 10;
    topImgH = frames0[0].getHeight();
    topBarHeight = ((topImgH + 6) / 2 + 1) << 1;
    try {
      // Each pass overwrites the player size, so the last readable frame decides it; the catch
      // lets setup go on if a frame is null.
      for (int i = 8; i < 18; i++) {
        playerW = frames0[i].getWidth();
        playerH = frames0[i].getHeight();
        playerCX = playerW / 2;
        playerCY = playerH / 2;
      }
    } catch (Exception ex) {}
    // Ball sprites 0..4 come from frames0..frames4, one per facing; drawEnemies uses 1..4 for the
    // four diagonal directions.
    ballSprites = new Sprite[5];
    ballSprites[0] = setupSprite(frames0[2], 1, 1);
    ballSprites[1] = setupSprite(frames1[2], 1, 1);
    ballSprites[2] = setupSprite(frames2[2], 1, 1);
    ballSprites[3] = setupSprite(frames3[2], 1, 1);
    ballSprites[4] = setupSprite(frames4[2], 1, 1);
    ballW = ballSprites[0].getWidth();
    ballH = ballSprites[0].getHeight();
    ballCX = ballW / 2;
    ballCY = ballH / 2;
    shooterSprites = new Sprite[5];
    // Each direction's shooter sprite overwrites shooterW and shooterH, so the size of frames4[3] is
    // the one kept.
    shooterSprites[0] = setupSprite(frames0[3], 1, 1);
    shooterW = shooterSprites[0].getWidth();
    shooterH = shooterSprites[0].getHeight();
    shooterSprites[1] = setupSprite(frames1[3], 1, 1);
    shooterW = shooterSprites[1].getWidth();
    shooterH = shooterSprites[1].getHeight();
    shooterSprites[2] = setupSprite(frames2[3], 1, 1);
    shooterW = shooterSprites[2].getWidth();
    shooterH = shooterSprites[2].getHeight();
    shooterSprites[3] = setupSprite(frames3[3], 1, 1);
    shooterW = shooterSprites[3].getWidth();
    shooterH = shooterSprites[3].getHeight();
    shooterSprites[4] = setupSprite(frames4[3], 1, 1);
    shooterW = shooterSprites[4].getWidth();
    shooterH = shooterSprites[4].getHeight();
    shooterCX = shooterW / 2;
    shooterCY = shooterH / 2;
    // The marker and icon strips are split into four frames of equal width.
    markerSprite = setupSprite(frames0[4], 4, 1);
    markerW = markerSprite.getWidth();
    markerH = markerSprite.getHeight();
    markerCX = markerW / 2;
    markerCY = markerH / 2;
    iconSprite = setupSprite(frames0[7], 4, 1);
    iconH = iconSprite.getHeight();
    iconCY = iconH / 2;
  }

  // looks up a text by key in the /s.b resource; null if missing
  private String readText(String key) {
    // Scans the resource from the start on every call: an int count, then that many UTF key and
    // value pairs, and returns the first matching value trimmed. Any read failure gives null.
    // Paint code calls it on every frame, while getText keeps results.
    InputStream is = null;
    try {
      is = getClass().getResourceAsStream("/s.b");
      DataInputStream dis = new DataInputStream(is);
      int keyCount = dis.readInt();
      while (keyCount > 0) {
        String kx = dis.readUTF();
        String vx = dis.readUTF();
        if (kx.equals(key)) {
          return vx.trim();
        }
        keyCount--;
      }
      return null;
    } catch (Throwable e) {
      return null;
    } finally {
      if (is != null) try { is.close(); } catch (Throwable ig) {}
    }
  }

  /**
   * Keeps each key's result in textTable, so the resource is scanned once per key rather than on
   * every call.
   */
  private String getText(String key) {
    if (textTable.containsKey(key)) {
      return (String) textTable.get(key);
    }
    String result = readText(key);
    textTable.put(key, result);
    return (result);
  }

  private void playFrontMusic() {
    // Starts the looping front tune only when no music player is in the STARTED state, so moving
    // between menu screens does not restart it.
    boolean pl = musicPlayer != null && (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
    if (!pl) {
      playMusic("/front.mid", -1);
    }
  }

  private static void drawCentered(String what, int y, Graphics g) {
    // Centres within the current clip, so callers narrow the clip to centre text inside a soft
    // key.
    g.drawString(what, g.getClipX() + (g.getClipWidth() - mF.stringWidth(what)) / 2, y, Graphics.LEFT | Graphics.TOP);
  }

  private static void drawCentered(String what, int y, Graphics g, Canvas cv) {
    // Centres against the canvas width rather than the clip width, so the text stays in one place
    // even when the clip has been narrowed, as in the loading bar.
    g.drawString(what, (g.getClipX() + cv.getWidth() - mF.stringWidth(what)) / 2, y, Graphics.LEFT | Graphics.TOP);
  }

  private static void drawRight(String what, int y, Graphics g) {
    // Right-aligns inside the clip, 3 px in from its right edge.
    g.drawString(what, g.getClipX() + (g.getClipWidth() - mF.stringWidth(what) - 3), y, Graphics.LEFT | Graphics.TOP);
  }

  // draws digits from the strip in frames0[0]; other characters leave a 3 pixel gap
  private void drawInt(String text, int x, int y, Graphics g) {
    // Each digit is one cell of a ten-cell strip. The clip is set to one cell and the strip is
    // shifted left by fW * index, so only that digit shows. With a strip 100 px wide, fW is 10 and
    // '7' is drawn with the image at xP - 70. Each digit advances fW + 1, and the clip is left on
    // the last cell for the caller to reset.
    String digits = "0123456789";
    Image img = frames0[0];
    int xP = x;
    int yP = y;
    int ch, index;
    int fW = (frames0[0].getWidth() / 10);
    int fH = (frames0[0].getHeight());
    for (int i = 0; i < text.length(); i++) {
      ch = text.charAt(i);
      index = digits.indexOf(ch);
      if (index < 0) {
        xP += 3;
        continue;
      }
      g.setClip(xP, yP, fW, fH);
      g.drawImage(img, xP - fW * index, yP, Graphics.LEFT | Graphics.TOP);
      xP = xP + fW + 1;
    }
  }

  // decodes UTF-8 bytes, dropping byte order marks
  private static String readUTF(byte[] bytes) {
    // Decodes one-byte and multi-byte sequences by hand: a lead byte below 0xE0 takes one
    // continuation byte, any higher lead takes two. For example, bytes C3 A9 give ((0x03) << 6) |
    // 0x29 = 0xE9. The & 0x3f masks strip the sign that Java bytes carry.
    int length = bytes.length;
    int count = 0;
    char[] tmp = new char[length];
    for (int i = 0; i < length; i++) {
      int a = bytes[i] & 0xff;
      if (a < 0x80) {
        tmp[count++] = (char) a;
      } else {
        int b, c;
        if (a < 0xe0) {
          b = bytes[++i];
          c = ((a & 0x1f) << 6) | (b & 0x3f);
        } else {
          b = bytes[++i];
          c = bytes[++i];
          c = ((a & 0xf) << 12) | ((b & 0x3f) << 6) | (c & 0x3f);
          if (c == '\ufeff') {
            continue;
          }
        }
        tmp[count++] = (char) c;
      }
    }
    return new String(tmp, 0, count);
  }

  public final void run() {
    // The loop ends once myThread no longer names this thread, which is how the exit item stops
    // it. A tick runs only when 40 ms have passed and this canvas is on screen, so the game stands
    // still while a MenuScreen holds the display.
    while (myThread == Thread.currentThread()) {
      Thread.yield();
      if (System.currentTimeMillis() - lastTime >= 40L && Display.getDisplay(XonixAssault.instance).getCurrent() == this) {
        switch (gameMode) {
          case STATE_SPLASH:
            // The 3000 ms wait takes 75 ticks of 40 ms. After it, the remaining screen images
            // load, and the loading state begins with a fresh 3000 ms wait.
            if (waitTimer > 0) {
              waitTimer -= 40;
              break;
            }
            // Dropping the reference and collecting before the reload means the old and new copies
            // need not fit in memory at the same time.
            splash = null;
            System.gc();
            splash = loadImage("/s.jpg");
            gameMode = STATE_LOADING;
            waitTimer = 3000;
            gameOverImage = loadImage("/gameover_txt.jpg");
            backgroundImage = loadImage("/backbg.jpg");
            levelFailedImage = loadImage("/level_failed.jpg");
            levelUpImage = loadImage("/level_up.jpg");
            pausedImage = loadImage("/paused_screen.jpg");
            repaintEx();
            break;
          case STATE_PLAYING:
            // updatePlayer resolves trails and captures at the current position before the player
            // moves. If the clock has run out, a life is lost instead. Either can change gameMode,
            // so the movement below checks again.
            if (time > 0) {
              time -= 40;
              updatePlayer();
            } else {
              loseLife();
            }
            if (gameMode == STATE_PLAYING) {
              left = (keyBits & B_LEFT) != 0;
              right = (keyBits & B_RIGHT) != 0;
              up = (keyBits & B_UP) != 0;
              down = (keyBits & B_DOWN) != 0;
              // oldDir detects a turn: each change of direction records the current point as a
              // corner in gameArea before the move.
              int oldDir = playerDir;
              int pX = playerX, pY = playerY;
              if (shieldActive) {
                if (shieldTime > 0) shieldTime -= 40;
                else shieldActive = false;
              }
              // Priority is up, left, down, right, so a diagonal key, which sets two bits, moves
              // along only one axis per tick.
              if (up) {
                playerDir = 0;
                if (oldDir != playerDir) {
                  gameArea.addTurn(pX, pY);
                }
                // Upward movement stops at the bar edge and leftward at x 0, and each resets its
                // step to the normal 2 px.
                if (pY > topBarHeight) {
                  playerY -= stepY;
                  stepY = 2;
                }
              } else if (left) {
                playerDir = 1;
                if (oldDir != playerDir) {
                  gameArea.addTurn(pX, pY);
                }
                if (pX > 0) {
                  playerX -= stepX;
                  stepX = 2;
                }
              } else if (down) {
                playerDir = 2;
                if (oldDir != playerDir) {
                  gameArea.addTurn(pX, pY);
                }
                // dst is the room left after a 2 px step. When it is negative the step shrinks to
                // land on the edge: from 798, dst is -1, stepY becomes 1 and the player stops at
                // 799. stepY stays 1 until an upward move sets it back to 2.
                if (pY < 799) {
                  int dst = 799 - (pY + 2);
                  if (dst < 0 && dst < 2) {
                    stepY = -dst;
                  }
                  playerY += stepY;
                }
              } else if (right) {
                playerDir = 3;
                if (oldDir != playerDir) {
                  gameArea.addTurn(pX, pY);
                }
                // Same edge landing as the down move, against the right edge at 479.
                if (pX < 479) {
                  int dst = 479 - (pX + 2);
                  if (dst < 0 && dst < 2) {
                    stepX = -dst;
                  }
                  playerX += stepX;
                }
              } else {
                // keep moving while a trail is being drawn
                Segment ln = gameArea.getActiveSegment();
                // Only while gameArea reports an active segment does the player keep moving
                // without a key; otherwise it stays where it is.
                if (ln != null) {
                  switch (playerDir) {
                    case 0: playerY -= stepY; stepY = 2; break;
                    case 1: playerX -= stepX; stepX = 2; break;
                    case 2: {
                        int dst = 799 - (pY + 2);
                        if (dst < 0 && dst < 2) {
                          stepY = -dst;
                        }
                        playerY += stepY;
                    } break;
                    case 3: {
                        int dst = 479 - (pX + 2);
                        if (dst < 0 && dst < 2) {
                          stepX = -dst;
                        }
                        playerX += stepX;
                    } break;
                    default:
                      break;
                  }
                }
              }
            }
            // Enemies, marker, shots and particles advance even on a tick where updatePlayer or
            // loseLife has just left the playing state. repaint only schedules the frame.
            moveEnemies();
            updateMarker();
            updateShots();
            updateParticles();
            repaint();
            break;
          case STATE_LOADING:
            // All eighteen images load within one tick. repaintEx paints synchronously before each
            // load, so the progress bar actually advances between them. A failed image leaves its
            // slot null.
            if (!framesLoaded) {
              playFrontMusic();
              byte[] ids = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
              int count = ids.length;
              loadCount = count;
              for (int i = 0; i < count; i++) {
                loadIndex = i;
                repaintEx();
                System.gc();
                try {
                  // The crop origin is playerX, playerY, which still hold their default 0 before
                  // the first level, so the whole source image is transformed.
                  frames0[ids[i]] = Image.createImage("/" + ids[i] + ".png");
                  frames1[i] = Image.createImage(frames0[ids[i]], playerX, playerY, frames0[ids[i]].getWidth(),
                      frames0[ids[i]].getHeight(), Sprite.TRANS_MIRROR_ROT90);
                  frames2[i] = Image.createImage(frames0[ids[i]], playerX, playerY, frames0[ids[i]].getWidth(),
                      frames0[ids[i]].getHeight(), Sprite.TRANS_MIRROR_ROT180);
                  frames3[i] = Image.createImage(frames0[ids[i]], playerX, playerY, frames0[ids[i]].getWidth(),
                      frames0[ids[i]].getHeight(), Sprite.TRANS_MIRROR_ROT270);
                  frames4[i] = Image.createImage(frames0[ids[i]], playerX, playerY, frames0[ids[i]].getWidth(),
                      frames0[ids[i]].getHeight(), Sprite.TRANS_MIRROR);
                } catch (Exception ex) {}
              }
              initSprites();
              framesLoaded = true;
            }
            // After the frames are ready, the splash image stays for the rest of the wait. Then
            // the main menu appears, and continue skips the lastTime update so the next pass
            // starts at once.
            if (waitTimer > 0) {
              waitTimer -= 40;
              break;
            }
            showMainMenu();
            continue;
          default:
            break;
        }
        lastTime = System.currentTimeMillis();
        try {
          Thread.sleep(5L);
        } catch (Exception sl) {}
      }
    }
  }

  private void updateKeyFlags(int keyCode) {
    // Rebuilds every flag from one key code, gated on keyHeld. A flag is set when the code matches
    // (21, 22, -6 and -7 act as soft keys, and the number keys as directions and fire) or when
    // lastAction holds the matching game action. resetKeyState passes NO_ACTION with lastAction
    // also NO_ACTION, so every flag clears.
    lsk = keyHeld && (Math.abs(keyCode) == 21 || keyCode == -6);
    rsk = keyHeld && (Math.abs(keyCode) == 22 || keyCode == -7);
    fire = keyHeld && (keyCode == KEY_NUM5 || lastAction == Canvas.FIRE);
    left_lb = keyHeld && (keyCode == KEY_NUM4 || lastAction == Canvas.LEFT);
    right_lb = keyHeld && (keyCode == KEY_NUM6 || lastAction == Canvas.RIGHT);
    up_lb = keyHeld && (keyCode == KEY_NUM2 || lastAction == Canvas.UP);
    down_lb = keyHeld && (keyCode == KEY_NUM8 || lastAction == Canvas.DOWN);
  }

  private void resetKeyState() {
    lastAction = NO_ACTION;
    updateKeyFlags(NO_ACTION);
  }

  private void refreshView() {
    // Clearing lastAction here means a later handler for the same key press can match only on the
    // key code, not on the game action.
    resetKeyState();
    repaintEx();
  }

  private void handleGameKey(int keyCode) {
    // Second stage of each key press, run after handleMenuKey. It sets movement bits during play
    // and acts on the confirm keys of the result screens. Diagonal number keys set two bits and
    // clear the other two; left and right clear each other, but up and down set their bit without
    // clearing the opposite one.
    this.sfOn = true;
    updateKeyFlags(keyCode);
    System.out.println(" mode==== " + gameMode);
    switch (gameMode) {
      case STATE_PLAYING:
        {
          if (keyCode == KEY_NUM9) {
            keyBits |= B_DOWN | B_RIGHT;
            keyBits &= ~(B_LEFT | B_UP);
          } else if (keyCode == KEY_NUM3) {
            keyBits |= B_UP | B_RIGHT;
            keyBits &= ~(B_LEFT | B_DOWN);
          } else if (keyCode == KEY_NUM7) {
            keyBits |= B_DOWN | B_LEFT;
            keyBits &= ~(B_RIGHT | B_UP);
          } else if (keyCode == KEY_NUM1) {
            keyBits |= B_UP | B_LEFT;
            keyBits &= ~(B_RIGHT | B_DOWN);
          } else if (keyCode == KEY_NUM8 || lastAction == Canvas.DOWN) {
            keyBits |= B_DOWN;
          } else if (keyCode == KEY_NUM2 || lastAction == Canvas.UP) {
            keyBits |= B_UP;
          } else if (keyCode == KEY_NUM4 || lastAction == Canvas.LEFT) {
            keyBits |= B_LEFT;
            keyBits &= ~B_RIGHT;
          } else if (keyCode == KEY_NUM6 || lastAction == Canvas.RIGHT) {
            keyBits |= B_RIGHT;
            keyBits &= ~B_LEFT;
          } else if (keyCode == KEY_NUM5 || lastAction == Canvas.FIRE) {
            keyBits += B_FIRE;
          }
          // Either soft key pauses; this is checked after the direction bits were already updated
          // for the same key.
          if (lsk || rsk) {
            pauseGame();
            return;
          }
        } break;
      case STATE_LEVELDONE:
        {
          // The first confirm shows the whole level picture, if one is loaded. The next one starts
          // the next level (updatePlayer already raised level), then saves the game and the
          // settings, which carry imgCount, the count of unlocked pictures.
          if (rsk || fire) {
            if (imgPicture != null && !showEntirePic) {
              showEntirePic = true;
              repaintEx();
              System.out.println(" in case 6 showentirepic=== " + showEntirePic);
              return;
            }
            prepareGame();
            saveGame();
            saveSettings();
            return;
          }
        } break;
      case STATE_LEVELFAILED:
        {
          // Rebuilds the current level with new enemies and a full clock; score and lives are left
          // as they are.
          if (fire) {
            initLevel();
            gameMode = STATE_PLAYING;
            refreshView();
            return;
          }
        } break;
      case STATE_LIFELOSS:
        {
          // Leaves the start prompt that prepareGame shows before each level, and play begins.
          if (fire) {
            gameMode = STATE_PLAYING;
            refreshView();
            return;
          }
        } break;
      case STATE_HIGHSCORE:
        {
          // Builds a MenuScreen, and if it accepts the score as a high score it takes over the
          // display for entry; otherwise it is dropped. showMainMenu runs in both cases, and run
          // stays idle while the MenuScreen is on screen. The score resets so the next game starts
          // from zero.
          if (rsk) {
            System.gc();
            createMenu();
            if (menuScreen.isHighScore(score)) {
              menuScreen.setScore(score);
              Display.getDisplay(XonixAssault.instance).setCurrent(menuScreen);
              menuScreen.start();
              Thread.yield();
            } else {
              menuScreen = null;
              System.gc();
            }
            showMainMenu();
            menuIndex = (hasSave) ? 0 : 1;
            score = 0;
            scoreAtLevelStart = 0;
            return;
          }
        } break;
      case STATE_GAMEOVER:
        {
          // As for the high score screen, but the saved game is deleted first, so showMainMenu
          // finds no save and selects item 1.
          if (rsk) {
            System.gc();
            createMenu();
            if (menuScreen.isHighScore(score)) {
              menuScreen.setScore(score);
              Display.getDisplay(XonixAssault.instance).setCurrent(menuScreen);
              menuScreen.start();
              Thread.yield();
            } else {
              menuScreen = null;
              System.gc();
            }
            deleteGame();
            showMainMenu();
            menuIndex = (hasSave) ? 0 : 1;
            return;
          }
        } break;
      default:
        break;
    }
  }

  protected final void keyPressed(int keyCode) {
    // Marks the key held and records its game action. On splash, help and loading screens fire
    // ends the wait, and on the options screen a soft key picks sound on or off. The key then goes
    // to handleMenuKey and handleGameKey in that order; each switches on gameMode, so a state set
    // by the first is seen by the second for the same press.
    this.sfOn = true;
    this.keyHeld = true;
    lastAction = NO_ACTION;
    if (Math.abs(keyCode) != 21 || keyCode != -6 && Math.abs(keyCode) != 22 || keyCode != -7) {
      lastAction = getGameAction(keyCode);
    }
    switch (gameMode) {
      case STATE_SPLASH:
      case STATE_HELP:
      case STATE_LOADING:
        updateKeyFlags(keyCode);
        if (fire) waitTimer = 0;
        break;
      case STATE_OPTIONS:
        // Left soft key turns music and sound on, right turns both off; either choice saves the
        // settings and starts the splash with its own thread.
        if (Math.abs(keyCode) == 21 || keyCode == -6) {
          musicEnabled = true;
          soundEnabled = true;
          saveSettings();
          gameMode = STATE_SPLASH;
          waitTimer = 3000;
        }
        if (Math.abs(keyCode) == 22 || keyCode == -7) {
          musicEnabled = false;
          soundEnabled = false;
          saveSettings();
          gameMode = STATE_SPLASH;
          waitTimer = 3000;
        }
        this.refreshView();
        if (gameMode == STATE_SPLASH) {
          myThread = new Thread(this);
          myThread.start();
        }
        break;
      default:
        break;
    }
    handleMenuKey(keyCode);
    handleGameKey(keyCode);
  }

  public final void pointerPressed(int x, int y) {
    // On menus the tapped row is (y - mT) / miH. Without a save the first drawn row is item 1, so
    // one is added: with mT 300 and miH 40, a tap at 385 is row 2 and item 3. Rows outside the
    // list keep the previous selection. This only highlights; pointerReleased activates.
    this.sfOn = true;
    this.pointerY = y;
    if (gameMode == STATE_MENU || gameMode == STATE_PAUSED) {
      int sel = (y - mT) / miH;
      prevMenuIndex = menuIndex;
      if (gameMode == STATE_MENU && !hasSave) {
        menuIndex = sel + 1;
      } else {
        menuIndex = sel;
      }
      if ((sel < 0 || menuIndex > (mainMenuItems.size() - 1)) && gameMode == STATE_MENU) {
        menuIndex = prevMenuIndex;
      } else if ((sel < 0 || sel >= (pauseMenuItems.size())) && gameMode == STATE_PAUSED) {
        menuIndex = prevMenuIndex;
      }
      System.out.println(" index at pointer press=== " + sel + " " + menuIndex + " size " + mainMenuItems.size());
      resetKeyState();
      keyHeld = true;
      repaintEx();
      return;
    }
    // The arrow images sit at top centre, bottom centre, left middle and right middle of the
    // screen. A press inside one is replayed as number key 2, 8, 4 or 6, and touchArea records it
    // for the pressed image.
    if (gameMode == STATE_PLAYING) {
      if (imgCount <= 0) {
        keyHeld = true;
      }
      if (x >= (240 - XonixAssault.upArrow.getWidth() / 2) && x <= (240 + XonixAssault.upArrow.getWidth() / 2)
          && y >= 0 && y <= XonixAssault.upArrow.getHeight()) {
        keyPressed(KEY_NUM2);
        touchArea = 1;
        return;
      } else if (x >= (240 - XonixAssault.downArrow.getWidth() / 2) && x <= (240 + XonixAssault.downArrow.getWidth() / 2)
          && y >= (800 - XonixAssault.downArrow.getHeight()) && y <= 800) {
        keyPressed(KEY_NUM8);
        touchArea = 2;
        return;
      } else if (x >= 0 && x <= XonixAssault.leftArrow.getWidth()
          && y >= (400 - XonixAssault.leftArrow.getHeight() / 2) && y <= (400 + XonixAssault.leftArrow.getHeight() / 2)) {
        keyPressed(KEY_NUM4);
        touchArea = 3;
        return;
      } else if (x >= (480 - XonixAssault.rightArrow.getWidth()) && x <= 480
          && y >= (400 - XonixAssault.rightArrow.getHeight() / 2) && y <= (400 + XonixAssault.rightArrow.getHeight() / 2)) {
        keyPressed(KEY_NUM6);
        touchArea = 4;
        return;
      }
      touchArea = 0;
      return;
    } else if (gameMode == STATE_GALLERY) {
      // In the gallery a press only records which arrow was hit; the page changes on release.
      if (x >= 0 && x <= XonixAssault.leftArrow.getWidth()
          && y >= (400 - XonixAssault.leftArrow.getHeight() / 2) && y <= (400 + XonixAssault.leftArrow.getHeight() / 2)) {
        bL = true;
        touchArea = 3;
        return;
      } else if (x >= (480 - XonixAssault.rightArrow.getWidth()) && x <= 480
          && y >= (400 - XonixAssault.rightArrow.getHeight() / 2) && y <= (400 + XonixAssault.rightArrow.getHeight() / 2)) {
        bR = true;
        touchArea = 4;
        return;
      }
    } else {
      touchArea = 0;
    }
  }

  public final void pointerReleased(int x, int y) {
    // keyHeld is set first so that the synthetic keys below pass updateKeyFlags. On a menu, any
    // release activates the highlighted item through a synthetic 5 key. During play, the arrow
    // under the release point is released, and the pause button area sends the right soft key
    // code.
    touchArea = 0;
    keyHeld = true;
    if (gameMode == STATE_MENU || gameMode == STATE_PAUSED) {
      handleMenuKey(KEY_NUM5);
    } else if (gameMode == STATE_PLAYING) {
      if (x >= (240 - XonixAssault.upArrow.getWidth() / 2) && x <= (240 + XonixAssault.upArrow.getWidth() / 2)
          && y >= 0 && y <= XonixAssault.upArrow.getHeight()) {
        keyReleased(KEY_NUM2);
      } else if (x >= (240 - XonixAssault.downArrow.getWidth() / 2) && x <= (240 + XonixAssault.downArrow.getWidth() / 2)
          && y >= (800 - XonixAssault.downArrow.getHeight()) && y <= 800) {
        keyReleased(KEY_NUM8);
      } else if (x >= 0 && x <= XonixAssault.leftArrow.getWidth()
          && y >= (400 - XonixAssault.leftArrow.getHeight() / 2) && y <= (400 + XonixAssault.leftArrow.getHeight() / 2)) {
        keyReleased(KEY_NUM4);
      } else if (x >= (480 - XonixAssault.rightArrow.getWidth()) && x <= 480
          && y >= (400 - XonixAssault.rightArrow.getHeight() / 2) && y <= (400 + XonixAssault.rightArrow.getHeight() / 2)) {
        keyReleased(KEY_NUM6);
      } else if (x >= (480 - XonixAssault.pauseButton.getWidth()) && x <= 480
          && y >= (800 - XonixAssault.pauseButton.getHeight()) && y <= 800) {
        keyPressed(-7);
      }
    } else if (gameMode != STATE_GALLERY && !bL && !bR) {
      // On result screens any tap confirms, and game over takes the right soft key instead, as its
      // handler expects.
      if (gameMode == STATE_LIFELOSS || gameMode == STATE_LEVELFAILED || gameMode == STATE_LEVELDONE
          || gameMode == STATE_HIGHSCORE) {
        handleGameKey(KEY_NUM5);
      } else if (gameMode == STATE_GAMEOVER) {
        handleGameKey(-7);
      }
    } else {
      if (x >= 0 && x <= XonixAssault.leftArrow.getWidth()
          && y >= (400 - XonixAssault.leftArrow.getHeight() / 2) && y <= (400 + XonixAssault.leftArrow.getHeight() / 2) && bL) {
        keyPressed(KEY_NUM4);
      } else if (x >= (480 - XonixAssault.rightArrow.getWidth()) && x <= 480
          && y >= (400 - XonixAssault.rightArrow.getHeight() / 2) && y <= (400 + XonixAssault.rightArrow.getHeight() / 2) && bR) {
        keyPressed(KEY_NUM6);
      }
      bL = false;
      bR = false;
    }
    // These hit areas come from the soft key drawn most recently, so they follow whichever screen
    // painted last.
    if (x >= 0 && x <= softWidth
        && y >= (800 - softHeight) && y <= 800) {
      left_lb = false;
      right_lb = false;
      lastAction = Canvas.FIRE;
      handleMenuKey(-6);
    } else if (x >= softX && x <= 480
        && y >= (800 - softHeight) && y <= 800) {
      handleMenuKey(-7);
    }
  }

  public final void pointerDragged(int x, int y) {
    if (gameMode == STATE_INSTRUCTIONS) {
      if (y < 800 - softHeight) {
        System.out.println(" in pointerdrag main aaya ");
        // As in pointerReleased, the synthetic keys below set flags only while a key is held.
        keyHeld = true;
        // pointerY stays at the press point, so each drag event compares against it again: at or
        // below the press it sends 2 and pages back, above it sends 8 and pages forward.
        if (y >= pointerY) {
          handleMenuKey(KEY_NUM2);
        } else if (y < this.pointerY) {
          handleMenuKey(KEY_NUM8);
        }
      }
    }
  }

  private void handleMenuKey(int keyCode) {
    // First stage of key handling, for the main menu, instructions, pause menu and gallery.
    updateKeyFlags(keyCode);
    switch (gameMode) {
      case STATE_MENU: {
        // The main menu wraps: up from the first visible item (0 with a save, else 1) goes to the
        // last, and down from the last returns to the first visible one.
        if (up_lb) {
          prevMenuIndex = menuIndex;
          if (menuIndex > ((hasSave) ? 0 : 1)) {
            menuIndex--;
          } else {
            menuIndex = mainMenuItems.size() - 1;
          }
          refreshView();
        } else if (down_lb) {
          prevMenuIndex = menuIndex;
          menuIndex = (menuIndex < mainMenuItems.size() - 1) ? (menuIndex + 1) : (((hasSave) ? 0 : 1));
          refreshView();
        } else if (fire) {
          System.out.println(" in menuitem enter ==== " + menuIndex);
          // Item 0 resumes the save. newGame resets everything, then level, score and lives are
          // read from the first record of store C and prepareGame rebuilds that level. If reading
          // fails, the fresh new game stays.
          if (menuIndex == 0) {
            stopMusic();
            System.gc();
            newGame();
            try {
              saveStore = RecordStore.openRecordStore("C", false);
              RecordEnumeration re = saveStore.enumerateRecords(null, null, false);
              byte[] data = saveStore.getRecord(re.nextRecordId());
              DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
              System.out.println(" in loadgame main aaya==== ");
              level = dis.readInt();
              score = dis.readInt();
              lives = dis.readInt();
              scoreAtLevelStart = score;
              prepareGame();
              scoreDirty = true;
              saveStore.closeRecordStore();
            } catch (Exception ex) {
            } finally {
              if (saveStore != null) {
                try {
                  saveStore.closeRecordStore();
                } catch (Exception ign) {}
              }
            }
          }
          // Items 1 to 5 start a new game, open the gallery, open the instructions, hand the
          // display to a MenuScreen, or stop the thread and exit.
          if (menuIndex == 1) {
            stopMusic();
            System.gc();
            newGame();
          } else if (menuIndex == 2) {
            currentImg = 0;
            imgPicture = null;
            gameMode = STATE_GALLERY;
          } else if (menuIndex == 3) {
            instructionLines = null;
            System.gc();
            loadTextResource("/ins.d");
            // Page size: if mFH were 30, lines are 40 apart, (800 - 80) / 40 = 18, less one gives
            // 17 lines per page. pageCount rounds up, so 35 lines make 3 pages.
            int fH = mFH + 10;
            maxLines = (800 - 2 * fH) / fH;
            maxLines = maxLines - 1;
            instructionLines = wrapText(iStrBuf.toString(), 454);
            pageCount = (instructionLines.size() / maxLines) + ((instructionLines.size() % maxLines > 0) ? 1 : 0);
            pageIndex = 0;
            gameMode = STATE_INSTRUCTIONS;
          } else if (menuIndex == 4) {
            gameMode = STATE_INIT;
            createMenu();
            Display.getDisplay(XonixAssault.instance).setCurrent(menuScreen);
            menuScreen.start();
            Thread.yield();
          } else if (menuIndex == 5) {
            stopMusic();
            gameMode = STATE_INIT;
            myThread = null;
            XonixAssault.exitApp();
          }
          // The MenuScreen and exit branches set STATE_INIT, so no repaint is asked of a canvas
          // that is no longer shown.
          if (gameMode != STATE_INIT) {
            refreshView();
          }
        }
      } break;
      case STATE_INSTRUCTIONS: {
        // Paging stops at the first and last page; fire or the left soft key returns to the main
        // menu with item 3 highlighted.
        if (down_lb) {
          if (pageIndex < pageCount - 1) {
            pageIndex++;
            refreshView();
          }
        } else if (up_lb) {
          if (pageIndex > 0) {
            pageIndex--;
            refreshView();
          }
        } else if (fire || lsk) {
          menuIndex = 3;
          showMainMenu();
          refreshView();
        }
      } break;
      case STATE_PAUSED: {
        // Up and down wrap over the pause items. Fire resumes with 0, restarts from level 0 with
        // 1, or saves and returns to the main menu with 2.
        if (up_lb) {
          prevMenuIndex = menuIndex;
          if (menuIndex > 0) {
            menuIndex--;
          } else {
            menuIndex = pauseMenuItems.size() - 1;
          }
          refreshView();
        }
        if (down_lb) {
          prevMenuIndex = menuIndex;
          if (menuIndex < pauseMenuItems.size() - 1) {
            menuIndex++;
          } else {
            menuIndex = 0;
          }
          refreshView();
        }
        if (fire) {
          if (menuIndex == 0) {
            gameMode = STATE_PLAYING;
            repaintEx();
          }
          if (menuIndex == 1) {
            System.gc();
            level = 0;
            newGame();
            repaintEx();
          }
          if (menuIndex == 2) {
            saveGame();
            System.gc();
            stopMusic();
            showMainMenu();
            menuIndex = (hasSave) ? 0 : 1;
          }
          refreshView();
          return;
        }
      } break;
      case STATE_GALLERY:
        // Steps between unlocked pictures 0..imgCount-1 and drops the current one, so paintOverlay
        // loads the next when it paints. Leaving returns to the menu with item 2 highlighted.
        if (left_lb) {
          if (currentImg > 0) {
            currentImg--;
            imgPicture = null;
            System.gc();
            refreshView();
          }
        } else if (right_lb) {
          if (currentImg < imgCount - 1) {
            currentImg++;
            imgPicture = null;
            System.gc();
            refreshView();
          }
        } else if (fire || lsk || keyCode == -6) {
          imgPicture = null;
          System.gc();
          menuIndex = 2;
          showMainMenu();
          refreshView();
          return;
        }
        break;
      default:
        break;
    }
  }

  protected final void keyReleased(int keyCode) {
    // Undoes handleGameKey's bits: a diagonal key clears both of its bits and any other key clears
    // one. keyHeld drops before updateKeyFlags, so every edge flag ends false.
    lastAction = NO_ACTION;
    if ((Math.abs(keyCode) != 21 || keyCode != -6) && (Math.abs(keyCode) != 22 || keyCode != -7)) {
      lastAction = getGameAction(keyCode);
    }

    if (keyCode == KEY_NUM9) {
      keyBits &= ~(B_DOWN | B_RIGHT);
    } else if (keyCode == KEY_NUM3) {
      keyBits &= ~(B_UP | B_RIGHT);
    } else if (keyCode == KEY_NUM7) {
      keyBits &= ~(B_DOWN | B_LEFT);
    } else if (keyCode == KEY_NUM1) {
      keyBits &= ~(B_UP | B_LEFT);
    } else if (keyCode == KEY_NUM8 || lastAction == Canvas.DOWN) {
      keyBits &= ~B_DOWN;
    } else if (keyCode == KEY_NUM2 || lastAction == Canvas.UP) {
      keyBits &= ~B_UP;
    } else if (keyCode == KEY_NUM4 || lastAction == Canvas.LEFT) {
      keyBits &= ~B_LEFT;
    } else if (keyCode == KEY_NUM6 || lastAction == Canvas.RIGHT) {
      keyBits &= ~B_RIGHT;
    } else if (keyCode == KEY_NUM5 || lastAction == Canvas.FIRE) {
      keyBits &= ~B_FIRE;
    }

    this.keyHeld = false;
    updateKeyFlags(keyCode);
  }

  private void repaintEx() {
    // Paints synchronously: serviceRepaints returns only after paint has run, which the loading
    // loop relies on to show progress between image loads.
    sfOn = false;
    System.out.println("--------repaintEx-------");
    repaint();
    serviceRepaints();
  }

  private void paintOverlay(Graphics g) {
    // Paints the screens that cover or replace the game, and records mT and miH for the menus so
    // pointerPressed can map taps to rows.
    switch (gameMode) {
      case STATE_MENU:
        {
          drawMenuBackground(g);
          int n = mainMenuItems.size();
          int h = mFH + 10;
          // Centres the items plus one spare row; without a save one row fewer is counted because
          // item 0 is skipped. With 6 items and rows of 40 and a save, (800 - 280) / 2 = 260 and
          // the first item is at 300. Without a save, (800 - 240) / 2 = 280 and the first drawn
          // item is at 320.
          int mY = (800 - ((h * n + h) - (((hasSave) ? 0 : h)))) / 2;
          int y = mY + h;
          g.setClip(0, 0, 480, 800);
          mT = y;
          miH = h;
          for (int i = 0; i < n; i++) {
            if (i < ((hasSave) ? 0 : 1)) {
              continue;
            }
            drawMenuItem(g, mainMenuItems.elementAt(i).toString(), y + 1, i == menuIndex);
            y += h;
          }
        } break;
      case STATE_INSTRUCTIONS:
        {
          drawMenuBackground(g);
          // First line of the page on show, taken from pageIndex and the page size set when the
          // text was loaded.
          int start = pageIndex * maxLines;
          int n = instructionLines.size();
          int mY = mFH + 10;
          g.setClip(0, 0, 480, 800);
          g.fillRect(0, 0, 480, 800);
          g.drawImage(backgroundImage, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
          int y = mY + 30;
          g.setClip(0, 0, 480, 800);
          g.setColor(0xffffff);
          for (int count = start; count < n && count < start + maxLines; count++) {
            String s = (String) instructionLines.elementAt(count);
            drawCentered(s, y + (count - start) * mY, g);
          }
          drawBackSoftKey(g);
          // Keypad devices get the page counter on the right soft key; touch devices get the arrow
          // buttons instead.
          if (pageCount > 1) {
            iStrBuf.setLength(0);
            iStrBuf.append(pageIndex + 1);
            iStrBuf.append("/");
            iStrBuf.append(pageCount);
            if (!hasPointer) {
              drawSoftKey(g, iStrBuf.toString(), false);
            } else {
              drawTouchButtons(g);
            }
          }
        } break;
      case STATE_PAUSED:
        {
          // n counts the items plus one title row. A dark border, a red panel and a grey title
          // strip are drawn with the margin that drawMenuBackground set last.
          int n = pauseMenuItems.size() + 1;
          int mY = mFH + 10;
          int h = mY * n;
          int mY2 = (800 - h) / 2;
          g.setClip(0, 0, 480, 800);
          g.setColor(0);
          g.fillRect(margin, mY2, 480 - margin2x + 4, h + 4);
          g.setColor(176, 6, 6);
          g.fillRect(margin, mY2, 480 - margin2x, h);
          g.setColor(0x333333);
          g.fillRect(margin, mY2, 480 - margin2x, mY);
          g.drawImage(pausedImage, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
          int y = mY2 + mY;
          mT = y;
          miH = mY;
          for (int i = 0; i < n - 1; i++) {
            drawMenuItem(g, pauseMenuItems.elementAt(i).toString(), y, i == menuIndex);
            y += mY;
          }
        } break;
      case STATE_GALLERY:
        {
          g.setClip(0, 0, 480, 800);
          g.fillRect(0, 0, 480, 800);
          g.drawImage(backgroundImage, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
          // The picture is loaded from /b<currentImg>.jpg on first paint. A counter box sits at
          // the bottom left, and with nothing unlocked a text message is shown instead.
          if (imgCount > 0) {
            if (imgPicture == null) {
              try {
                imgPicture = Image.createImage("/b" + currentImg + ".jpg");
              } catch (Exception ex) {}
            }
            if (imgPicture != null) {
              g.drawImage(imgPicture, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            iStrBuf.setLength(0);
            iStrBuf.append(currentImg + 1);
            iStrBuf.append("/");
            iStrBuf.append(imgCount);
            g.setColor(0x555555);
            g.fillRect(0, 800 - mFH - 2, mF.stringWidth(iStrBuf.toString()) + 4, mFH + 2);
            g.setColor(0xffffff);
            if (hasPointer) {
              drawTouchButtons(g);
            } else {
              drawSoftKey(g, iStrBuf.toString(), false);
            }
          } else {
            drawCenteredText(g, readText("25"));
          }
          drawBackSoftKey(g);
        } break;
      default:
        break;
    }
  }

  private void drawSoftKey(Graphics g, String text, boolean leftKey) {
    // Draws a 192 px black key at x 0 or x 288 along the bottom and stores its geometry for
    // pointerReleased. The text is lower-cased and centred inside the key's own clip.
    int h = mFH + 2;
    int w = 192;
    int sx = leftKey ? 0 : 288;
    int sy = 800 - h;
    softX = sx;
    softHeight = h;
    softWidth = w;
    g.setClip(0, 0, 480, 800);
    g.setColor(0, 0, 0);
    g.fillRect(sx, sy, w, h);
    g.setClip(sx, sy, w, h);
    g.setColor(0xffffff);
    drawCentered(text.toLowerCase(), sy + 1, g);
    g.setColor(0x000000);
    g.drawRect(sx, sy, w - 1, h - 1);
  }

  private void drawBackSoftKey(Graphics g) {
    drawSoftKey(g, readText("18"), true);
  }

  private void drawCenteredText(Graphics g, String text) {
    // Draws the text in black, centred on the screen's vertical middle.
    g.setClip(0, 0, 480, 800);
    g.setColor(0);
    drawCentered(text.toLowerCase(), (800 - mFH) / 2, g);
    g.setColor(0);
  }

  private void drawMenuBackground(Graphics g) {
    // A 96 px margin on each side leaves highlight bars 480 - 192 = 288 px wide; the pause menu
    // reuses these values.
    margin = 96;
    margin2x = margin << 1;
    g.setClip(0, 0, 480, 800);
    g.setColor(0x333333);
    g.fillRect(0, 0, 480, 800);
    g.setColor(176, 6, 6);
    g.fillRect(0, 0, 480, 800);
    g.drawImage(backgroundImage, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
  }

  private void drawMenuItem(Graphics g, String str, int y, boolean current) {
    // The selected item gets a bar as tall as a menu row, mFH + 10; every item's text is white and
    // upper-cased.
    if (current) {
      g.setColor(0x464646);
      g.fillRect(margin, y - 1, 480 - margin2x, mFH + 10);
      g.setColor(0xffffff);
      drawCentered(str.toUpperCase(), y + 2, g);
    }
    else {
      g.setColor(0xffffff);
      drawCentered(str.toUpperCase(), y + 2, g);
    }
    g.setColor(0x333333);
  }

  private void paintGame(Graphics g) {
    // player animation cycles through frames 8..17
    if (currentFrame < 17) {
      currentFrame += 1;
    } else {
      currentFrame = 8;
    }
    g.setClip(0, 0, 480, 800);
    int yP = (topBarHeight - topImgH) / 2;
    if (scoreDirty) {
      int yPos = (topBarHeight / 2) - iconCY - 1;
      g.setClip(0, 0, 480, topBarHeight);
      g.setColor(0xA40C07);
      g.fillRect(0, 0, 480, topBarHeight);
      g.setColor(0x2B2E35);
      g.fillRect(0, 0, 480, 1);
      g.fillRect(0, topBarHeight - 1, 480, 1);
      g.setColor(0xBD7A6D);
      g.fillRect(0, 1, 480, 1);
      iconSprite.setFrame(3);
      iconSprite.setPosition(0, yPos);
      iconSprite.paint(g);
      iStrBuf.setLength(0);
      // Whole percent filled: a 480 x 772 field has totalArea 370560, and totalArea / 100 is 3705,
      // so 185280 filled pixels read as 50. A leading zero keeps the value two digits wide.
      int perc = (regionFinder.getFilledArea()) / (totalArea / 100);
      if (perc < 10) {
        iStrBuf.append("0");
      }
      iStrBuf.append(perc);
      drawInt(iStrBuf.toString(), 10, yP, g);
      g.setClip(0, 0, 480, 800);
      iconSprite.setFrame(1);
      iconSprite.setPosition(30, yPos);
      iconSprite.paint(g);
      iStrBuf.setLength(0);
      iStrBuf.append(level + 1);
      drawInt(iStrBuf.toString(), 40, yP, g);
      g.setClip(0, 0, 480, 800);
      iconSprite.setFrame(0);
      iconSprite.setPosition(50, yPos);
      iconSprite.paint(g);
      iStrBuf.setLength(0);
      iStrBuf.append(lives);
      drawInt(iStrBuf.toString(), 60, yP, g);
      iStrBuf.setLength(0);
      iStrBuf.append(score);
      // The score is right-aligned, one digit cell in from the edge: five digits with digitW 10
      // start at x 420.
      int scX = 480 - (iStrBuf.length() + 1) * digitW;
      drawInt(iStrBuf.toString(), scX, yP, g);
      scoreDirty = false;
    }
    g.setClip(0, 0, 480, topBarHeight);
    g.fillRect(0, topBarHeight - 2, 480, 2);
    // remaining time as a bar over the full width
    int rem = (time << 7 << 7) / 11520000 * 61440 >> 7 >> 7;
    g.setColor(0xFFFF00);
    g.fillRect(0, topBarHeight - 2, rem, 2);

    if (shieldActive) {
      g.fillRect(0, topBarHeight - 1, 480, 1);
      // Same scaling for the 10000 ms shield: 10000 << 14 / 1280000 = 128, which maps to 480 px.
      int shieldRem = (shieldTime << 7 << 7) / 1280000 * 61440 >> 7 >> 7;
      g.setColor(0x00C0C0);
      g.fillRect(0, topBarHeight - 1, shieldRem, 1);
    }
    g.setClip(0, topBarHeight, 480, 800);
    g.setColor(0x111111);
    g.fillRect(0, topBarHeight, 480, 800);
    g.drawImage(paintBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    g.setColor(0xF0190E);
    gameArea.drawBorder(g);
    g.setColor(0xffffff);
    if (shieldActive) {
      g.setStrokeStyle(Graphics.DOTTED);
      g.setColor(0x00C0C0);
    }
    // While the shield is up the trail is drawn dotted in cyan.
    gameArea.drawTrail(g);
    g.setColor(0xF0190E);
    g.drawRect(0, 0, 479, 799);

    if (markerX != InvalidCoord) {
      markerSprite.setFrame(markerFrame);
      markerSprite.setPosition(markerX - markerCX, markerY - markerCY);
      markerSprite.paint(g);
    }
    g.setClip(0, 0, 480, 800);
    if (!sfOn) {
      // The player image set follows playerDir: frames0 for up (0), frames1 for right (3), frames2
      // for down (2) and frames3 for left (1).
      for (int i = 0; i < 8; i++) {
        if ((currentFrame % 18) != i) {
          if ((currentFrame % 18) > 7) {
            if (playerDir == 0) {
              g.drawImage(frames0[currentFrame % 18], playerX, playerY - 15, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (playerDir == 3) {
              g.drawImage(frames1[currentFrame % 18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (playerDir == 2) {
              g.drawImage(frames2[currentFrame % 18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (playerDir == 1) {
              g.drawImage(frames3[currentFrame % 18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
            }
          }
        } else if ((currentFrame % 17) < 7) {
          System.out.println("---------count 2= " + currentFrame);
          if (playerDir == 0) {
            g.drawImage(frames0[18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
          }
          if (playerDir == 3) {
            g.drawImage(frames1[18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
          }
          if (playerDir == 2) {
            g.drawImage(frames2[18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
          }
          if (playerDir == 1) {
            g.drawImage(frames3[18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
          }
        } else if (gameMode == STATE_INIT) {
          g.drawImage(frames0[5], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (shieldActive) {
          g.setColor(0x00C0C0);
          g.drawArc(playerX - playerCX - 6, playerY - playerCY - 1, playerW + 15, playerH, 0, 360);
        }
      }
    } else {
      for (int i = 0; i < 8; i++) {
        if ((currentFrame % 18) != i) {
          if ((currentFrame % 18) > 7) {
            if (playerDir == 0) {
              g.drawImage(frames0[currentFrame % 18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (playerDir == 3) {
              g.drawImage(frames1[currentFrame % 18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (playerDir == 2) {
              g.drawImage(frames2[currentFrame % 18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (playerDir == 1) {
              g.drawImage(frames3[currentFrame % 18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
            }
          }
        } else if ((currentFrame % 17) < 7) {
          System.out.println("---------count 2= " + currentFrame);
          if (playerDir == 0) {
            g.drawImage(frames0[18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
          }
          if (playerDir == 3) {
            g.drawImage(frames1[18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
          }
          if (playerDir == 2) {
            g.drawImage(frames2[18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
          }
          if (playerDir == 1) {
            g.drawImage(frames3[18], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
          }
        } else if (gameMode == STATE_INIT) {
          g.drawImage(frames0[5], playerX, playerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (shieldActive) {
          g.setColor(0x00C0C0);
          g.drawArc(playerX - playerCX - 6, playerY - playerCY - 1, playerW + 15, playerH, 0, 360);
        }
      }
    }
    // The pause button shows only on the play, pause and no-high-score screens, and only when its
    // image loaded.
    if ((gameMode == STATE_PLAYING || gameMode == STATE_PAUSED || gameMode == STATE_NO_HIGHSCORE)
        && XonixAssault.pauseButton != null) {
      g.drawImage(XonixAssault.pauseButton, 480 - XonixAssault.pauseButton.getWidth(),
          800 - XonixAssault.pauseButton.getHeight(), 0);
    }
    if (hasPointer) {
      drawTouchButtons(g);
    }
    drawShots(g);
    drawEnemies(g);
    drawParticles(g);
    int cnt = floatTextX.length;
    g.setColor(0xffffff);
    // Each label is drawn at its slot, then lifted 2 px and aged, and the slot is freed once its
    // life reaches 0, eight paints after addFloatText.
    for (int i = 0; i < cnt; i++) {
      if (floatTextX[i] == InvalidCoord) {
        continue;
      }
      int x = floatTextX[i],
          y = floatTextY[i];
      iStrBuf.setLength(0);
      iStrBuf.append(floatTextValue[i]);
      g.drawString(iStrBuf.toString(), x, y, Graphics.LEFT | Graphics.TOP);
      floatTextY[i] -= 2;
      floatTextLife[i]--;
      if (floatTextLife[i] <= 0) {
        floatTextX[i] = InvalidCoord;
      }
    }
  }

  public final void paint(Graphics g) {
    // Game-based screens are drawn first, then paintOverlay adds menu screens, and last the
    // splash, loading and options screens, which cover everything.
    g.setFont(mF);
    switch (gameMode) {
      case STATE_PLAYING:
      case STATE_PAUSED:
      case STATE_NO_HIGHSCORE:
        paintGame(g);
        break;
      case STATE_LEVELDONE:
        paintGame(g);
        g.setClip(0, 0, 480, 800);
        System.out.println("in paintLevelDone imgPicture=====" + showEntirePic + " imgPicture " + imgPicture);
        if (imgPicture != null && showEntirePic) {
          g.drawImage(imgPicture, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
          g.setColor(0xffffff);
          if (level == 6) {
            drawCenteredText(g, readText("32"));
          } else {
            g.drawImage(levelUpImage, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
          }
          drawBackSoftKey(g);
        }
        // Started once, on the first paint of the screen; the start prompt's paint stops it.
        if (musicPlayer == null) {
          playMusic("/levelcomplete.mid", -1);
        }
        break;
      case STATE_LEVELFAILED:
        paintGame(g);
        g.drawImage(levelFailedImage, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
        drawBackSoftKey(g);
        break;
      case STATE_LIFELOSS:
        stopMusic();
        paintGame(g);
        if (hasPointer) {
          drawCenteredText(g, "Tap On Screen");
          break;
        }
        drawCenteredText(g, readText("27"));
        break;
      case STATE_HIGHSCORE:
        drawMenuBackground(g);
        g.setClip(0, 0, 480, 800);
        drawCenteredText(g, readText("31"));
        iStrBuf.setLength(0);
        iStrBuf.append(readText("3"));
        drawSoftKey(g, iStrBuf.toString().toLowerCase(), false);
        break;
      case STATE_GAMEOVER:
        paintGame(g);
        // Game over music is started once, on the first paint, and plays a single time.
        if (musicPlayer == null) {
          playMusic("/gameover.mid", 1);
        }
        g.setClip(0, 0, 480, 800);
        iStrBuf.setLength(0);
        iStrBuf.append(readText("3"));
        g.drawImage(gameOverImage, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
        drawSoftKey(g, iStrBuf.toString().toLowerCase(), false);
        break;
      default:
        break;
    }
    paintOverlay(g);
    switch (gameMode) {
      case STATE_SPLASH:
      case STATE_HELP:
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 480, 800);
        if (splash != null) {
          g.drawImage(splash, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.setColor(255, 255, 102);
        return;
      case STATE_LOADING:
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 480, 800);
        if (splash != null) {
          g.drawImage(splash, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (loadCount > 0 && loadIndex < loadCount - 1) {
          g.setColor(0x333333);
          g.fillRect(0, 800 - mFH - 2, 480, mFH + 2);
          // loading progress in pixels, computed in 8.8 fixed point
          int drawValue = ((loadIndex << 8 << 8) / (loadCount - 1 << 8)) * 122880 >> 8 >> 8;
          g.setColor(7, 28, 55);
          g.fillRect(0, 800 - mFH - 2, drawValue, mFH + 2);
          g.setColor(0xffffff);
          drawCentered(readText("26"), 800 - mFH - 1, g, this);
          // The second pass is clipped to the filled width; drawing through the canvas-width
          // version of drawCentered keeps both passes at the same x.
          g.setClip(0, 0, drawValue, 800);
          g.setColor(0xffffff);
          drawCentered(readText("26"), 800 - mFH - 1, g, this);
          g.setColor(0x000000);
          g.drawRect(0, 800 - mFH - 2, 480, mFH + 2);
        }
        break;
      case STATE_OPTIONS: {
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, 480, 800);
          g.setColor(0xffffff);
          drawCentered(readText("33"), (800 - mFH) / 2, g);
          iStrBuf.setLength(0);
          iStrBuf.append(readText("34"));
          g.drawString(iStrBuf.toString(), g.getClipX() + 3, 800 - mFH - 1, Graphics.LEFT | Graphics.TOP);
          iStrBuf.setLength(0);
          iStrBuf.append(readText("35"));
          drawRight(iStrBuf.toString(), 800 - mFH - 1, g);
        }
        return;
      default:
        break;
    }
  }

  private static void setDefaultSettings() {
    // Defaults used on first run or when stored settings cannot be read.
    soundEnabled = true;
    soundVolume = 25;
    musicEnabled = true;
    musicVolume = 50;
  }

  private static void saveSettings() {
    // Overwrites record 1 of store A with imgCount, the sound switch and volume, and the music
    // switch and volume, the layout the constructor reads back. The store is opened without
    // create, so nothing is written before the constructor has made it. Errors are ignored.
    try {
      settingsStore = RecordStore.openRecordStore("A", false);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(imgCount);
      out.writeBoolean(soundEnabled);
      out.writeByte(soundVolume);
      out.writeBoolean(musicEnabled);
      out.writeByte(musicVolume);
      settingsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
      settingsStore.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  private void saveGame() {
    // Replaces any save: store C is deleted, recreated, and given one record of level,
    // scoreAtLevelStart and lives, so a loaded game restarts the saved level with the score it
    // began with. If writing fails, the partial store is deleted.
    deleteGame();
    try {
      saveStore = RecordStore.openRecordStore("C", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(level);
      out.writeInt(scoreAtLevelStart);
      out.writeInt(lives);
      saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
      saveStore.closeRecordStore();
    } catch (Exception ex) {
      deleteGame();
      return;
    } finally {
      if (saveStore != null) {
        try {
          saveStore.closeRecordStore();
        } catch (Exception ign) {}
      }
    }
  }

  private static void deleteGame() {
    // A missing store throws, and that is ignored.
    try {
      RecordStore.deleteRecordStore("C");
    } catch (Exception ex) {
      return;
    }
  }

  private static boolean hasSavedGame() {
    // True only if store C exists and holds a record; a missing store throws and returns false.
    // saveStore is set to null after the normal close, so the close in finally runs only after an
    // exception.
    try {
      saveStore = RecordStore.openRecordStore("C", false);
      RecordEnumeration re = saveStore.enumerateRecords(null, null, false);
      boolean retval = re.numRecords() > 0;
      System.out.println(" retval============= " + retval);
      saveStore.closeRecordStore();
      saveStore = null;
      System.gc();
      return retval;
    } catch (Exception ex) {
      System.out.println(" retval==ecxep=========== " + false + " " + ex.toString());
      return false;
    } finally {
      if (saveStore != null) {
        try {
          saveStore.closeRecordStore();
        } catch (Exception ign) {}
      }
      saveStore = null;
      System.gc();
    }
  }

  private void clearScores() {
    names.removeAllElements();
    scores.removeAllElements();
  }

  private void populate() {
    // Seeds five default entries; loadScores replaces them only when store B holds records.
    clearScores();
    addScore("SPIRE", 1000);
    addScore("SPIRE", 5000);
    addScore("SPIRE", 10000);
    addScore("SPIRE", 15000);
    addScore("SPIRE", 20000);
    sortScores(scores, names);
  }

  private void addScore(String a, int b) {
    names.addElement(a);
    scores.addElement(new Integer(b));
  }

  // sorts descending by score and keeps the best five
  private void sortScores(Vector scores, Vector names) {
    // For each i, any later larger score is swapped in, so position i ends up with the largest of
    // the rest, and names move with their scores. For 1000, 5000, 10000: pass 0 gives 10000, 1000,
    // 5000, and pass 1 gives 10000, 5000, 1000.
    for (int i = 0; i < scores.size() - 1; i++)
      for (int j = i + 1; j < scores.size(); j++) {
        Integer first = (Integer) scores.elementAt(i);
        Integer second = (Integer) scores.elementAt(j);
        if (second.intValue() > first.intValue()) {
          String firstName = (String) names.elementAt(i);
          String secondName = (String) names.elementAt(j);
          scores.setElementAt(second, i);
          names.setElementAt(secondName, i);
          scores.setElementAt(first, j);
          names.setElementAt(firstName, j);
          System.gc();
        }
      }
    if (scores.size() > 5) {
      do {
        scores.removeElementAt(5);
        names.removeElementAt(5);
      } while (scores.size() > 5);
    }
  }

  private void loadScores() {
    // Reads each record of store B as a UTF name followed by an int score, replacing the defaults,
    // then sorts and keeps the best five. A missing or empty store leaves the defaults in place.
    RecordStore readStore = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      readStore = RecordStore.openRecordStore("B", false);
      if (readStore.getNumRecords() > 0) {
        clearScores();
        try {
          RecordEnumeration enume = readStore.enumerateRecords(null, null, false);
          do {
            byte[] buffer = readStore.getRecord(enume.nextRecordId());
            bais = new ByteArrayInputStream(buffer);
            dis = new DataInputStream(bais);
            dis.reset();
            addScore(dis.readUTF(), dis.readInt());
            bais = null;
            dis = null;
          } while (enume.hasNextElement());
          System.gc();
          sortScores(scores, names);
        } catch (RecordStoreNotOpenException e) {
        }
      }
    } catch (IOException ex) {
    } catch (RecordStoreException ex) {
    } finally {
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException ign) {
        }
      }
      if (bais != null) {
        try {
          bais.close();
        } catch (IOException ign) {
        }
      }
      if (readStore != null) {
        try {
          readStore.closeRecordStore();
        } catch (RecordStoreException ign) {
        }
      }
    }
  }

  private static void updateParticles() {
    // Velocities are in tenths of a pixel. Each tick the position moves by velocity / 10, then the
    // velocity grows by 1 in the sign of its starting value (-1 when it started at 0), so
    // particles speed up until their age runs out.
    for (int i = 0; i < particleX.length; i++) {
      if (particleX[i] != InvalidCoord) {
        if (particleAge[i] <= 0) {
          particleX[i] = InvalidCoord;
        } else {
          particleAge[i]--;
          particleX[i] += particleVelocityX[i] / 10;
          particleY[i] += particleVelocityY[i] / 10;
          particleVelocityX[i] += particleAccelerationX[i];
          particleVelocityY[i] += particleAccelerationY[i];
        }
      }
    }
  }

  private static void drawParticles(Graphics g) {
    for (int i = 0; i < particleX.length; i++) {
      if (particleX[i] != InvalidCoord) {
        g.setColor(particleColor[i]);
        int half = particleSize[i] / 2;
        g.fillRect(particleX[i] - half, particleY[i] - half, particleSize[i], particleSize[i]);
      }
    }
  }

  private static void spawnParticles(int x, int y, int color, int count) {
    // Emits 16 particles, each into the first free slot; once the pool is full the remaining ones
    // are dropped. Velocities are multiples of 8 from -24 to 24 tenths of a pixel, and ages run
    // from 5 to 9 ticks.
    for (int n = 15; n >= 0; n--) {
      int vx = randomStep(4) << 3;
      int vy = randomStep(4) << 3;
      for (int i = 0; i < particleX.length; i++) {
        if (particleX[i] != InvalidCoord) {
          continue;
        }
        particleX[i] = x;
        particleY[i] = y;
        particleVelocityX[i] = vx;
        particleVelocityY[i] = vy;
        particleAccelerationX[i] = vx <= 0 ? -1 : 1;
        particleAccelerationY[i] = vy <= 0 ? -1 : 1;
        particleSize[i] = 2;
        particleColor[i] = color;
        particleAge[i] = 5 + random(5);
        break;
      }
    }
  }

  private static Image loadImage(String path) {
    // Returns null on any failure, out-of-memory errors included, because Throwable is caught;
    // collecting before and after helps on small heaps.
    Image image = null;
    System.gc();
    try {
      image = Image.createImage(path);
    } catch (Throwable err) {
    }
    System.gc();
    return image;
  }

  /**
   * Frame width is the image width divided by fx, at full height; a null or unusable image yields
   * a null sprite.
   */
  private static Sprite setupSprite(Image img, int fx, int fy) {
    Sprite sprite;
    try {
      int fw = img.getWidth() / fx;
      int fh = img.getHeight();
      sprite = new Sprite(img, fw, fh);
    } catch (Exception ex) {
      sprite = null;
    }
    return sprite;
  }

  private static Vector wrapText(String aText, int aWidth) {
    // At each space or newline it measures the line so far. Under 454 px, a space becomes the
    // latest break and a newline ends the line. Once too wide, the line ends at the previous
    // break, and an overflowing newline is visited again so it can end the next line. The tail is
    // added whole, or split once at the last break.
    int letterIndex;
    char[] c = aText.toCharArray();
    Vector lines = new Vector();
    int slen = c.length;
    int lastLineEnd = 0;
    int lastSpace = 0;
    letterIndex = 0;
    while (letterIndex < slen) {
      if (c[letterIndex] == ' ' || c[letterIndex] == '\n') {
        if (mF.charsWidth(c, lastLineEnd, letterIndex - lastLineEnd) < 454) {
          if (c[letterIndex] == '\n') {
            lines.addElement(new String(c, lastLineEnd, letterIndex - lastLineEnd));
            lastLineEnd = letterIndex + 1;
            letterIndex = lastLineEnd;
            lastSpace = lastLineEnd;
            continue;
          }
          lastSpace = letterIndex;
        } else {
          lines.addElement(new String(c, lastLineEnd, lastSpace - lastLineEnd));
          lastLineEnd = lastSpace + 1;
          lastSpace = letterIndex;
          letterIndex = (c[letterIndex] == '\n') ? letterIndex - 1 : letterIndex;
        }
      }
      letterIndex++;
    }
    if (lastLineEnd < slen) {
      if (mF.charsWidth(c, lastLineEnd, c.length - lastLineEnd) < 454) {
        lines.addElement(new String(c, lastLineEnd, slen - lastLineEnd));
      } else {
        lines.addElement(new String(c, lastLineEnd, lastSpace - lastLineEnd));
        lines.addElement(new String(c, lastSpace + 1, c.length - lastSpace - 1));
      }
    }
    System.gc();
    return lines;
  }

  // reads a text resource into iStrBuf and decodes it as UTF-8
  private boolean loadTextResource(String name) {
    // Returns whether the read succeeded; iStrBuf holds the result of readUTF either way, and is
    // empty if nothing was read.
    boolean retval = false;
    iStrBuf.setLength(0);
    try {
      InputStream is = getClass().getResourceAsStream(name);
      InputStreamReader isr = new InputStreamReader(is);
      for (int cur = isr.read(); cur != -1; cur = isr.read()) {
        iStrBuf.append((char) cur);
      }
      isr.close();
      retval = true;
      System.gc();
    } catch (Exception ex) {
    }
    String strRet = readUTF(iStrBuf.toString().getBytes());
    iStrBuf.setLength(0);
    iStrBuf.append(strRet);
    System.gc();
    return retval;
  }

  private static int randomStep(int range) {
    // Gives -3..3, because Java's % keeps the sign of a negative nextInt.
    return rng.nextInt() % 4;
  }

  private static int random(int range) {
    // Gives 0..range-1: the remainder is in -(range-1)..range-1 and abs folds it.
    return Math.abs(rng.nextInt() % range);
  }

  public final void playerUpdate(Player player, String event, Object data) {
    // Marks a sound slot running on STARTED and idle on END_OF_MEDIA; the music player is not in
    // soundPlayers, so its events change nothing.
    if (event == PlayerListener.STARTED) {
      for (int i = 0; i < 2; i++) {
        if (player == soundPlayers[i]) {
          soundStarted[i] = true;
        }
      }
    }
    if (event == PlayerListener.END_OF_MEDIA) {
      for (int i = 0; i < 2; i++) {
        if (player == soundPlayers[i]) {
          soundStarted[i] = false;
        }
      }
    }
  }

  private void playSound(int slot, int sound, int repeat) {
    // Sound 0 is /e.wav and 1 is /b.wav. A new sound is dropped while any slot is still marked
    // running. A slot holding another file is closed and rebuilt; one holding the same file is
    // stopped and rewound. The reference comparison works because string literals are interned.
    if (!soundEnabled) {
      return;
    }
    String noise = sound == 0 ? "/e.wav" : sound == 1 ? "/b.wav" : "";
    try {
      // no overlapping sounds
      for (int i = 0; i < 2; i++) {
        if (soundPlayers[i] != null && soundStarted[i] && soundTimer >= 0) {
          return;
        }
      }
      if (soundNames[slot] != noise && soundPlayers[slot] != null) {
        stopPlayer(soundPlayers[slot]);
        soundPlayers[slot].close();
        soundPlayers[slot] = null;
      }
      if (soundPlayers[slot] == null) {
        soundNames[slot] = noise;
        soundPlayers[slot] = Manager.createPlayer(getClass().getResourceAsStream(noise), "audio/x-wav");
        soundPlayers[slot].addPlayerListener(this);
        soundPlayers[slot].realize();
        soundPlayers[slot].prefetch();
      } else {
        stopPlayer(soundPlayers[slot]);
        soundPlayers[slot].setMediaTime(0L);
      }
      VolumeControl volume = (VolumeControl) soundPlayers[slot].getControl("VolumeControl");
      // A player without a volume control still plays, at its own level.
      if (volume != null) {
        volume.setLevel(soundVolume);
      }
      soundPlayers[slot].start();
      soundTimer = 0;
    } catch (Exception e) {
    }
  }

  private void playMusic(String name, int repeat) {
    // Replaces any current tune with a new MIDI player at musicVolume; a repeat of -1 loops
    // without end and 1 plays once.
    if (!musicEnabled) {
      return;
    }
    stopMusic();
    try {
      musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
      musicPlayer.realize();
      musicPlayer.prefetch();
      if (musicPlayer != null) {
        ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(musicVolume);
      }
      musicPlayer.setLoopCount(repeat);
      musicPlayer.start();
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  final void stopMusic() {
    // Clearing musicPlayer lets the paint code's null checks start the next screen's tune.
    try {
      if (musicPlayer != null) {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer.close();
        musicPlayer = null;
      }
    } catch (Exception e) {
    }
  }

  private static void stopPlayer(Player player) {
    // Waits in a loop until the player has left the STARTED state, so the rewind or close that
    // follows acts on a stopped player.
    if (player != null) {
      if (player.getState() == Player.STARTED) {
        try {
          player.stop();
        } catch (Exception ex) {
        }
      }
      while (player.getState() == Player.STARTED) {
      }
    }
  }

  private static void fillInvalid(int[] arr) {
    // Marks every slot of a pool array free.
    int c = arr.length;
    for (int i = 0; i < c; i++) {
      arr[i] = InvalidCoord;
    }
  }

  private void createMenu() {
    // The list height is the largest multiple of mFH not above 528, centred on the screen: with
    // mFH 30 it is 510, starting at (800 - 510) / 2 = 145.
    int total = 528 / mFH * mFH;
    menuScreen = new MenuScreen("Sample Games", this, mF, -6, -7, 1, -4, (800 - total) / 2, 470, total);
    menuScreen.setHeaderHeight(3 * mF.getHeight());
    menuScreen.listX += 5;
    menuScreen.listWidth -= 10;
    menuScreen.textX += 5;
    menuScreen.textWidth -= 10;
    menuScreen.setListTop(menuScreen.headerHeight + 6 + mF.getHeight());
    menuScreen.textColor = 0xFFFFFF;
    menuScreen.selectedTextColor = 0xFFFFFF;
    menuScreen.inputX = 10;
    menuScreen.inputY = 400 + 2 * mF.getHeight();
    menuScreen.inputWidth = 460;
    menuScreen.highlightColor = 0xDF8125;
  }

  public final void paintMenuScreen(Graphics g) {
    // Called by the MenuScreen while it owns the display: draws the same red backdrop as the
    // menus, then the text for key "8" right-aligned in a clip that starts 175 px left of the menu
    // area, 85 px above the row before the list.
    drawMenuBackground(g);
    int mH_1 = mFH + 1;
    int stY = menuScreen.areaY - mH_1;
    g.setClip(0, 0, 480, 800);
    g.setColor(176, 6, 6);
    g.fillRect(0, 0, 480, 800);
    g.drawImage(backgroundImage, 240, 400, Graphics.VCENTER | Graphics.HCENTER);
    String text = getText("8");
    int clipX = menuScreen.areaX - 175;
    int clipW = menuScreen.areaWidth;
    int yP = stY - 85;
    g.setClip(clipX, 0, clipW, 800);
    iStrBuf.setLength(0);
    iStrBuf.append(text.toLowerCase());
    g.setColor(0xffffff);
    g.setFont(mF);
    drawRight(iStrBuf.toString(), yP + 1, g);
  }

  public final void drawFrame(Graphics g, int x, int y, int w, int h) {
    g.setColor(0);
    g.fillRect(x + 2, y + 2, w - 3, h - 3);
    g.setColor(0xffffff);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
  }

  public final void drawLeftSoftKey(Graphics g, String text) {
    drawSoftKey(g, text, true);
  }

  public final void drawRightSoftKey(Graphics g, String text) {
    drawSoftKey(g, text, false);
  }

  public final void setTextColor(Graphics g, boolean cm) {
    g.setColor(0xffffff);
  }

  public final String getLabel(int index) {
    // Maps the MenuScreen's label indexes 0 to 12 to text keys, cached by getText; any other index
    // gives null.
    switch (index) {
    case 0:
      return (getText("39"));
    case 1:
      return (getText("38"));
    case 2:
      return (getText("40"));
    case 3:
      return (getText("41"));
    case 4:
      return (getText("37"));
    case 5:
      return (getText("42"));
    case 6:
      return (getText("43"));
    case 7:
      return (getText("44"));
    case 8:
      return (getText("45"));
    case 9:
      return (getText("46"));
    case 10:
      return (getText("18"));
    case 11:
      return (getText("47"));
    case 12:
      return (getText("48"));
    default:
      return (null);
    }
  }

  public final void returnToGame() {
    // Called when the MenuScreen finishes: the display comes back to this canvas, the menu is
    // released, and the main menu returns with item 4, the one that opened it, highlighted.
    Display.getDisplay(XonixAssault.instance).setCurrent(this);
    menuScreen = null;
    System.gc();
    menuIndex = 4;
    showMainMenu();
  }

  private static void addScorePoints(int points) {
    score += points;
    scoreDirty = true;
  }

  private void loseLife() {
    // With 1 life left the pre-decrement reaches 0: game over, lives reset to 3 and the game is
    // saved. Otherwise the level failed screen follows, and lives stay reduced.
    if (--lives == 0) {
      gameMode = STATE_GAMEOVER;
      lives = 3;
      saveGame();
      return;
    }
    gameMode = STATE_LEVELFAILED;
  }

  private void drawTouchButtons(Graphics g) {
    // During play all four arrows are drawn; on the instructions and gallery screens only left and
    // right. The arrow in touchArea shows its pressed image, and missing images are skipped.
    if (gameMode != STATE_INSTRUCTIONS && gameMode != STATE_GALLERY) {
      if (touchArea == 2) {
        if (XonixAssault.downArrowPressed != null) {
          g.drawImage(XonixAssault.downArrowPressed, 228, 800 - XonixAssault.downArrowPressed.getHeight(), 0);
        }
      } else if (XonixAssault.downArrow != null) {
        g.drawImage(XonixAssault.downArrow, 228, 800 - XonixAssault.downArrow.getHeight(), 0);
      }
      if (touchArea == 1) {
        if (XonixAssault.upArrowPressed != null) {
          g.drawImage(XonixAssault.upArrowPressed, 228, 0, 0);
        }
      } else if (XonixAssault.upArrow != null) {
        g.drawImage(XonixAssault.upArrow, 228, 0, 0);
      }
      if (touchArea == 3) {
        if (XonixAssault.leftArrowPressed != null) {
          g.drawImage(XonixAssault.leftArrowPressed, 0, 400, 0);
        }
      } else if (XonixAssault.leftArrow != null) {
        g.drawImage(XonixAssault.leftArrow, 0, 400, 0);
      }
      if (touchArea == 4) {
        if (XonixAssault.rightArrowPressed != null) {
          g.drawImage(XonixAssault.rightArrowPressed, 480 - XonixAssault.rightArrowPressed.getWidth(), 400, 0);
        }
      } else if (XonixAssault.rightArrow != null) {
        g.drawImage(XonixAssault.rightArrow, 480 - XonixAssault.rightArrow.getWidth(), 400, 0);
      }
    } else {
      if (touchArea == 3) {
        if (XonixAssault.leftArrowPressed != null) {
          g.drawImage(XonixAssault.leftArrowPressed, 0, 400, 0);
        }
      } else if (XonixAssault.leftArrow != null) {
        g.drawImage(XonixAssault.leftArrow, 0, 400, 0);
      }
      if (touchArea == 4) {
        if (XonixAssault.rightArrowPressed != null) {
          g.drawImage(XonixAssault.rightArrowPressed, 480 - XonixAssault.rightArrowPressed.getWidth(), 400, 0);
        }
      } else if (XonixAssault.rightArrow != null) {
        g.drawImage(XonixAssault.rightArrow, 480 - XonixAssault.rightArrow.getWidth(), 400, 0);
      }
    }
  }

  private void spawnEnemies() {
    fillInvalid(enemyX);
    // One enemy per level plus one, so level 0 has one and level 4 has five, up to the twelve the
    // arrays hold. On every third level, where level % 3 is 2, the last enemy is a shooter.
    int kind = level % 3 + 1;
    int count = Math.min(level + 1, enemyX.length);
    for (int i = 0; i < count; i++) {
      // The ball stays inside the field: x is ballCX + 1 plus a random offset below 480 - 2 *
      // (ballW + 1), y the same below the bar, and enemyDir 4..7 makes every enemy start diagonal.
      enemyX[i] = random(480 - 2 * (ballW + 1)) + ballCX + 1;
      enemyY[i] = random(800 - topBarHeight - 2 * (ballH + 1)) + ballCY + 1 + topBarHeight;
      enemyDir[i] = random(4) + 4;
      System.out.println("----- direction---1st---" + enemyDir[i]);
      enemyType[i] = 0;
      // every third level the last enemy is a shooter
      if (kind == 3 && i == count - 1) {
        enemyX[i] = random(480 - 2 * (shooterW + 1)) + shooterCX + 1;
        enemyY[i] = random(800 - topBarHeight - 2 * (shooterH + 1)) + shooterCY + 1 + topBarHeight;
        enemyDir[i] = random(4) + 4;
        System.out.println("-----direction---2nd----" + enemyDir[i]);
        enemyType[i] = 1;
      }
    }
  }

  private static int countEnemiesIn(Vector regions) {
    // Counts enemies whose ball-sized box RegionFinder.contains places inside the given regions;
    // updatePlayer compares the counts for the two sides of a closed trail.
    int count = 0;
    for (int i = enemyX.length - 1; i >= 0; i--) {
      if (enemyX[i] != InvalidCoord) {
        tempRect.left = enemyX[i] - ballCX;
        tempRect.top = enemyY[i] - ballCY;
        tempRect.right = enemyX[i] + ballCX;
        tempRect.bottom = enemyY[i] + ballCY;
        if (RegionFinder.contains(regions, tempRect)) {
          count++;
        }
      }
    }
    return count;
  }

  // directions: 0 up, 1 left, 2 down, 3 right, 4..7 diagonals
  private void moveEnemies() {
    // Per live enemy and tick: shooter timing, trail collision, bounce, a 1 px move, then the
    // animation frame.
    for (int i = enemyX.length - 1; i >= 0; i--) {
      if (enemyX[i] != InvalidCoord) {
        if (enemyType[i] == 1) {
          // After 5000 ms of waiting, a shooter fires four shots (up, left, down, right) and holds
          // still for 1000 ms, then waits again.
          if (shooterTimer <= 0) {
            if (shooterState == 0) {
              shooterTimer = 1000;
              shooterState = 1;
              addShot(enemyX[i], enemyY[i], 0);
              addShot(enemyX[i], enemyY[i], 1);
              addShot(enemyX[i], enemyY[i], 2);
              addShot(enemyX[i], enemyY[i], 3);
            } else {
              shooterTimer = 5000;
              shooterState = 0;
            }
          } else {
            shooterTimer -= 40;
          }
        }
        tempRect.left = enemyX[i] - ballCX;
        tempRect.top = enemyY[i] - ballCY;
        tempRect.right = enemyX[i] + ballCX;
        tempRect.bottom = enemyY[i] + ballCY;
        // Touching the unfinished trail costs a life unless shielded; returning at once leaves the
        // remaining enemies unmoved for this tick.
        if (!shieldActive && gameArea.trailIntersects(tempRect)) {
          loseLife();
          return;
        }
        // Two or more border hits reverse the direction. A single hit reflects a diagonal off the
        // wall: a horizontal hit flips the vertical part, any other the horizontal part, so 4
        // (up-left) on a horizontal wall becomes 7 (down-left).
        int hits = gameArea.countBorderHits(tempRect);
        if (hits > 0) {
          if (hits > 1) {
            int newDir;
            switch (enemyDir[i]) {
              case 0: newDir = 2; break;
              case 1: newDir = 3; break;
              case 2: newDir = 0; break;
              case 3: newDir = 1; break;
              case 4: newDir = 6; break;
              case 5: newDir = 7; break;
              case 6: newDir = 4; break;
              case 7: newDir = 5; break;
              default: newDir = -1; break;
            }
            enemyDir[i] = newDir;
          } else {
            int dir = enemyDir[i];
            boolean horizontal = gameArea.isHorizontalHit(tempRect);
            int newDir;
            switch (dir) {
              case 4: newDir = horizontal ? 7 : 5; break;
              case 5: newDir = horizontal ? 6 : 4; break;
              case 6: newDir = horizontal ? 5 : 7; break;
              case 7: newDir = horizontal ? 4 : 6; break;
              default: newDir = -1; break;
            }
            enemyDir[i] = newDir;
          }
          System.out.println("----- nextdirection---1st---" + enemyDir[i]);
        }
        // a shooter stands still while firing
        if (enemyType[i] != 1 || shooterState != 1) {
          switch (enemyDir[i]) {
            case 0: enemyY[i]--; break;
            case 1: enemyX[i]--; break;
            case 2: enemyY[i]++; break;
            case 3: enemyX[i]++; break;
            case 4: enemyX[i]--; enemyY[i]--; break;
            case 5: enemyX[i]++; enemyY[i]--; break;
            case 6: enemyX[i]++; enemyY[i]++; break;
            case 7: enemyX[i]--; enemyY[i]++; break;
            default: break;
          }
        }
        if (enemyFrame[i] < 0) {
          enemyFrame[i]++;
        } else {
          enemyFrame[i] = 0;
        }
      }
    }
  }

  private static void drawEnemies(Graphics g) {
    // The sprite is picked by diagonal direction: 6 uses index 2, 5 index 1, 7 index 3 and 4 index
    // 4; other directions draw nothing.
    for (int i = enemyX.length - 1; i >= 0; i--) {
      if (enemyX[i] != InvalidCoord) {
        if (enemyType[i] == 1) {
          if (enemyDir[i] == 6) {
            shooterSprites[2].setFrame(enemyFrame[i]);
            shooterSprites[2].setPosition(enemyX[i] - shooterCX, enemyY[i] - shooterCY);
            shooterSprites[2].paint(g);
          } else if (enemyDir[i] == 5) {
            shooterSprites[1].setFrame(enemyFrame[i]);
            shooterSprites[1].setPosition(enemyX[i] - shooterCX, enemyY[i] - shooterCY);
            shooterSprites[1].paint(g);
          } else if (enemyDir[i] == 7) {
            shooterSprites[3].setFrame(enemyFrame[i]);
            shooterSprites[3].setPosition(enemyX[i] - shooterCX, enemyY[i] - shooterCY);
            shooterSprites[3].paint(g);
          } else if (enemyDir[i] == 4) {
            shooterSprites[4].setFrame(enemyFrame[i]);
            shooterSprites[4].setPosition(enemyX[i] - shooterCX, enemyY[i] - shooterCY);
            shooterSprites[4].paint(g);
          }
        } else if (enemyDir[i] == 6) {
          ballSprites[2].setFrame(enemyFrame[i]);
          ballSprites[2].setPosition(enemyX[i] - ballCX, enemyY[i] - ballCY);
          ballSprites[2].paint(g);
        } else if (enemyDir[i] == 5) {
          ballSprites[1].setFrame(enemyFrame[i]);
          ballSprites[1].setPosition(enemyX[i] - ballCX, enemyY[i] - ballCY);
          ballSprites[1].paint(g);
        } else if (enemyDir[i] == 7) {
          ballSprites[3].setFrame(enemyFrame[i]);
          ballSprites[3].setPosition(enemyX[i] - ballCX, enemyY[i] - ballCY);
          ballSprites[3].paint(g);
        } else if (enemyDir[i] == 4) {
          ballSprites[4].setFrame(enemyFrame[i]);
          ballSprites[4].setPosition(enemyX[i] - ballCX, enemyY[i] - ballCY);
          ballSprites[4].paint(g);
        }
      }
    }
  }

  private static void resetMarkerTimer() {
    // The next marker event comes after 5000 to 14999 ms; random values below 5000 are raised to
    // 5000.
    if ((markerWaitTimer = random(15000)) < 5000) {
      markerWaitTimer = 5000;
    }
  }

  private void updateMarker() {
    // When the timer runs out, a shown marker vanishes; otherwise one appears on the highest-index
    // live enemy with a random type 0..3, announced by a particle burst.
    if ((markerWaitTimer -= 40) <= 0) {
      if (markerX != InvalidCoord) {
        markerX = InvalidCoord;
      } else {
        markerFrame = Math.abs(random(4));
        markerX = InvalidCoord;
        for (int i = enemyX.length - 1; i >= 0 && markerX == InvalidCoord; i--) {
          if (enemyX[i] != InvalidCoord) {
            markerX = enemyX[i];
            markerY = enemyY[i];
            spawnParticles(enemyX[i], enemyY[i], 0x00FFFF, 16);
            markerSprite.setFrame(markerFrame);
          }
        }
      }
      resetMarkerTimer();
    }
    if (markerX == InvalidCoord) {
      return;
    }
    int dx = Math.abs(playerX - markerX);
    int dy = Math.abs(playerY - markerY);
    // Collected when the player is within its own size of the marker or the marker's spot has been
    // filled. Type 0 gives 500 points, 1 a life and 50, 2 ten seconds of shield and 50, and 3 adds
    // 15 s to the clock if the total stays under 90000, plus 50.
    if (dx <= playerW && dy <= playerH || regionFinder.isFilled(markerX, markerY)) {
      switch (markerFrame) {
        case 0:
          addScorePoints(500);
          addFloatText(markerX, markerY, 500);
          break;
        case 1:
          lives++;
          addScorePoints(50);
          addFloatText(markerX, markerY, 50);
          break;
        case 2:
          shieldTime = 10000;
          shieldActive = true;
          addScorePoints(50);
          addFloatText(markerX, markerY, 50);
          break;
        case 3:
          if (time + 15000 < 90000) {
            time += 15000;
          }
          addScorePoints(50);
          addFloatText(markerX, markerY, 50);
          break;
        default:
          break;
      }
      playSound(1, 1, 0);
      spawnParticles(markerX, markerY, 0xFFFF00, 16);
      markerX = InvalidCoord;
    }
  }

  private static void addShot(int x, int y, int dir) {
    // Takes the highest free slot; when all eight are busy the shot is dropped.
    for (int i = shotX.length - 1; i >= 0; i--) {
      if (shotX[i] == InvalidCoord) {
        shotX[i] = x;
        shotY[i] = y;
        shotDir[i] = dir;
        return;
      }
    }
  }

  private void updateShots() {
    // Shots move 3 px per tick, and leaving the field below the bar frees the slot. An unshielded
    // player closer than half its width and half its height loses a life, and returning at once
    // skips the remaining shots.
    for (int i = shotX.length - 1; i >= 0; i--) {
      if (shotX[i] != InvalidCoord) {
        switch (shotDir[i]) {
          case 0: shotY[i] -= 3; break;
          case 1: shotX[i] -= 3; break;
          case 2: shotY[i] += 3; break;
          case 3: shotX[i] += 3; break;
          case 4: shotX[i] -= 3; shotY[i] -= 3; break;
          case 5: shotX[i] += 3; shotY[i] -= 3; break;
          case 6: shotX[i] += 3; shotY[i] += 3; break;
          case 7: shotX[i] -= 3; shotY[i] += 3; break;
          default: break;
        }
        int x = shotX[i];
        int y = shotY[i];
        if (x >= 0 && x <= 480 && y >= topBarHeight && y <= 800) {
          if (!shieldActive) {
            int dx = Math.abs(playerX - x);
            int dy = Math.abs(playerY - y);
            if (dx < playerCX && dy < playerCY) {
              loseLife();
              return;
            }
          }
        } else {
          shotX[i] = InvalidCoord;
        }
      }
    }
  }

  private void drawShots(Graphics g) {
    for (int i = shotX.length - 1; i >= 0; i--) {
      if (shotX[i] != InvalidCoord) {
        // Shots are drawn with frames0[6], centred on their position.
        g.drawImage(frames0[6], shotX[i], shotY[i], Graphics.VCENTER | Graphics.HCENTER);
      }
    }
  }

  public XonixCanvas() {
    // Loads settings from store A, or writes defaults into a new store. It then builds the menu
    // item lists from text keys, enters the splash with a 3000 ms wait, and checks pointer
    // support. The thread starts later, in showNotify.
    super(false);
    setFullScreenMode(true);
    menuIndex = 0;
    prevMenuIndex = 1;
    setDefaultSettings();
    boolean loaded = true;
    try {
      settingsStore = RecordStore.openRecordStore("A", false);
      RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
      byte[] data = settingsStore.getRecord(re.nextRecordId());
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      imgCount = dis.readInt();
      soundEnabled = dis.readBoolean();
      soundVolume = dis.readByte();
      musicEnabled = dis.readBoolean();
      musicVolume = dis.readByte();
      settingsStore.closeRecordStore();
    } catch (Exception ex) {
      loaded = false;
    }
    if (!loaded) {
      setDefaultSettings();
      try {
        settingsStore = RecordStore.openRecordStore("A", true);
        if (settingsStore.getNumRecords() == 0) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytes);
          out.writeBoolean(soundEnabled);
          out.writeByte(soundVolume);
          out.writeBoolean(musicEnabled);
          out.writeByte(musicVolume);
          settingsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
        }
        settingsStore.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    // List order matches the indexes that handleMenuKey acts on: 0..5 for the main menu and 0..2
    // for the pause menu.
    mainMenuItems = new Vector();
    mainMenuItems.addElement(readText("3"));
    mainMenuItems.addElement(readText("2"));
    mainMenuItems.addElement(readText("7"));
    mainMenuItems.addElement(readText("6"));
    mainMenuItems.addElement(readText("8"));
    mainMenuItems.addElement(readText("9"));
    pauseMenuItems = new Vector();
    pauseMenuItems.addElement(readText("3"));
    pauseMenuItems.addElement(readText("10"));
    pauseMenuItems.addElement(readText("11"));
    mapRows = 8;
    mapCols = 13;
    mapGrid = new char[mapRows][];
    for (int i = 0; i < mapGrid.length; i++) {
      mapGrid[i] = new char[mapCols];
    }
    gameMode = STATE_SPLASH;
    waitTimer = 3000;
    // Rewrites record 1 in the full layout with imgCount first, so a store just created with the
    // shorter default record is brought into the form the loader expects.
    saveSettings();
    populate();
    loadScores();
    boolean hasPointerEvents = hasPointerEvents();
    boolean hasRepeatEvents = hasRepeatEvents();
    if (hasPointerEvents) {
      hasPointer = true;
    }
    if (hasRepeatEvents && hasPointerEvents) {
      hasPointer = true;
    }
  }

  protected final void showNotify() {
    // Starts the thread only on the first show during the splash; every show repaints.
    if (gameMode == STATE_SPLASH && myThread == null) {
      myThread = new Thread(this);
      myThread.start();
    }
    repaintEx();
  }

  protected final void hideNotify() {
    // Leaving the screen during play pauses the game and marks the score bar for redraw.
    if (gameMode == STATE_PLAYING) {
      scoreDirty = true;
      pauseGame();
    }
  }

  private void newGame() {
    // Starts from level 0 with score 0 and 3 lives, then builds the level and shows its start
    // prompt.
    stopMusic();
    sfOn = false;
    currentFrame = 8;
    level = 0;
    score = 0;
    lives = 3;
    scoreDirty = true;
    prepareGame();
  }

  private void prepareGame() {
    // Builds the level, then waits on the start prompt (STATE_LIFELOSS) until fire or a tap starts
    // play.
    imgPicture = null;
    System.out.println(" in preparegame showentirepic=== " + showEntirePic);
    System.gc();
    initLevel();
    System.out.println(" in prepare game mainaaya==== ");
    gameMode = STATE_LIFELOSS;
    resetKeyState();
    repaintEx();
  }

  private void showMainMenu() {
    // Re-reads whether a save exists, moves the selection off the hidden item 0 when there is
    // none, and keeps or starts the front music.
    hasSave = hasSavedGame();
    System.out.println(" gamestarted==== " + hasSave);
    if (menuIndex == 0 && !hasSave) {
      menuIndex = 1;
    }
    playFrontMusic();
    gameMode = STATE_MENU;
    repaintEx();
  }

  private void pauseGame() {
    // Opens the pause menu with its first item selected.
    menuIndex = 0;
    gameMode = STATE_PAUSED;
    repaintEx();
  }

  private void initLevel() {
    // Resets per-level state: floating texts, particles, enemies and shots are cleared. The
    // picture for level % 6 is reloaded when it changed or was dropped, and the field buffer is
    // flooded with one of ten colours chosen by level % 10. Trail and regions are reset to the
    // field below the bar, and the trail starts at (240, 799) on the bottom edge.
    System.out.println("------ In init after PrepareGame in  second life");
    fillInvalid(floatTextX);
    fillInvalid(particleX);
    scoreDirty = true;
    resetMarkerTimer();
    int bgIndex = level % 6;
    if (lastBgIndex != bgIndex || imgPicture == null) {
      imgPicture = null;
      System.gc();
      imgPicture = loadImage("/b" + bgIndex + ".jpg");
      System.out.println("initBackground imgPicture====" + imgPicture);
    }
    lastBgIndex = bgIndex;
    Graphics g = paintBuffer.getGraphics();
    switch (level % 10) {
      case 0: g.setColor(255, 119, 187); break;
      case 1: g.setColor(37, 172, 13); break;
      case 2: g.setColor(215, 215, 215); break;
      case 3: g.setColor(168, 168, 0); break;
      case 4: g.setColor(0, 0, 232); break;
      case 5: g.setColor(131, 32, 155); break;
      case 6: g.setColor(147, 147, 255); break;
      case 7: g.setColor(171, 88, 88); break;
      case 8: g.setColor(0, 232, 232); break;
      case 9: g.setColor(198, 0, 0); break;
      default: break;
    }
    g.fillRect(0, 0, 480, 800);
    gameArea.clearTrail();
    regionFinder.reset();
    gameArea.setBounds(0, topBarHeight, 479, 799);
    regionFinder.setBounds(0, topBarHeight, 480, 800);
    gameArea.addPoint(1, 240, 799);
    totalArea = 480 * (800 - topBarHeight);
    fillInvalid(enemyX);
    fillInvalid(shotX);
    playerX = 160;
    playerY = 799;
    playerDir = 0;
    shieldActive = false;
    // stepX and stepY serve here as parity tests. 160 is even, so x stays; 799 is odd, so stepY
    // keeps 1, the first upward step lands on 798, and later 2 px steps keep y even.
    if ((stepX = playerX % 2) != 0) {
      playerX--;
    }
    stepX = 2;
    if ((stepY = playerY % 2) == 0) {
      stepY = 2;
    }
    spawnEnemies();
    markerX = InvalidCoord;
    time = 90000;
  }

  private static void addFloatText(int x, int y, int value) {
    // Takes the first free of the twenty slots with a life of 8 paints; when all are busy the
    // label is dropped.
    int length = floatTextX.length;
    for (int i = 0; i < length; i++) {
      if (floatTextX[i] == InvalidCoord) {
        floatTextX[i] = x;
        floatTextY[i] = y;
        floatTextValue[i] = value;
        floatTextLife[i] = 8;
        return;
      }
    }
  }

  private void updatePlayer() {
    // Reads regionFinder's state for the player's cell and moves the trail on. State -1 ends a
    // trail: an uncrossed trail is closed and captured, a crossed one is cancelled and restarted
    // at the player. State 1 restarts the trail point at the player and clears the crossed flag.
    // Finally updateHead moves the trail's head to the player.
    int cell = regionFinder.getCellState(playerX, playerY);
    if (gameArea.hitsTrail(playerX, playerY)) {
      gameArea.setCrossed(true);
    }
    if (cell == 0) {
      gameArea.setInside(true);
    } else {
      gameArea.setInside(false);
    }
    if (cell == -1) {
      if (!gameArea.isCrossed()) {
        // the trail is closed: fill the side with fewer enemies, or the smaller one on a tie
        gameArea.addPoint(2, playerX, playerY);
        gameArea.splitArea(polygonA, polygonB);
        gameArea.clearTrail();
        // before marks where this capture's rectangles begin in regionFinder.regions, so only the
        // new ones are copied from the level picture into paintBuffer and added to filled.
        int before = regionFinder.regions.size();
        int filled = 0;
        RegionFinder.buildRegions(polygonA, regionsA);
        RegionFinder.buildRegions(polygonB, regionsB);
        int enemiesA = countEnemiesIn(regionsA);
        int enemiesB = countEnemiesIn(regionsB);
        Vector fillRegions;
        Vector border;
        if (enemiesA == enemiesB) {
          if (RegionFinder.area(regionsA) < RegionFinder.area(regionsB)) {
            fillRegions = regionsA;
            border = polygonB;
          } else {
            fillRegions = regionsB;
            border = polygonA;
          }
        } else if (enemiesA < enemiesB) {
          fillRegions = regionsA;
          border = polygonB;
        } else {
          fillRegions = regionsB;
          border = polygonA;
        }
        regionFinder.addRegions(fillRegions);
        gameArea.setBorder(border);
        Graphics g = paintBuffer.getGraphics();
        for (int i = before; i < regionFinder.regions.size(); i++) {
          Rect r = (Rect) regionFinder.regions.elementAt(i);
          g.setClip(r.left, r.top, r.right - r.left, r.bottom - r.top);
          filled += r.area();
          g.drawImage(imgPicture, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        scoreDirty = true;
        polygonA.removeAllElements();
        polygonB.removeAllElements();
        // Five points per percent captured, plus a bonus that doubles for each full 5 percent. A
        // 10% capture gives 50, then percent / 5 = 2, the bonus goes from 2 to 4, and the total is
        // 54; below 5% there is no bonus.
        int percent = filled / (totalArea / 100);
        int totalPercent = regionFinder.getFilledArea() / (totalArea / 100);
        int points = percent * 5;
        if (percent / 5 > 0) {
          int bonus = 2;
          for (int i = 1; i < percent / 5; i++) {
            bonus <<= 1;
          }
          points += bonus;
        }
        addScorePoints(points);
        // Each enemy whose centre now lies in a filled cell is removed with a sound, particles and
        // a label: 100 points, or 500 for a shooter.
        for (int i = enemyX.length - 1; i >= 0; i--) {
          if (enemyX[i] != InvalidCoord && regionFinder.isFilled(enemyX[i], enemyY[i])) {
            playSound(0, 0, 0);
            int value = 100;
            if (enemyType[i] == 1) {
              value = 500;
            }
            addFloatText(enemyX[i], enemyY[i], value);
            spawnParticles(enemyX[i], enemyY[i], 0xFFFF00, 16);
            addScorePoints(value);
            enemyX[i] = InvalidCoord;
          }
        }
        // A level is cleared at 90% filled, or at 80% where level % 3 is 2, the levels with a
        // shooter. Clearing unlocks gallery pictures up to this level's picture index, raises
        // level, and records scoreAtLevelStart for the save.
        int target = 90;
        if (level % 3 + 1 == 3) {
          target = 80;
        }
        if (totalPercent >= target) {
          if (imgCount < lastBgIndex + 1) {
            imgCount = lastBgIndex + 1;
          }
          updateMarker();
          level++;
          System.out.println(" new level==== " + level);
          showEntirePic = false;
          gameMode = STATE_LEVELDONE;
          scoreAtLevelStart = score;
          return;
        }
      } else {
        gameArea.cancelTrail();
        if (gameArea.isCrossed()) {
          gameArea.setCrossed(false);
        }
        gameArea.addPoint(1, playerX, playerY);
      }
    } else if (cell == 1) {
      if (gameArea.isCrossed()) {
        gameArea.setCrossed(false);
      }
      gameArea.addPoint(1, playerX, playerY);
    }
    gameArea.updateHead(playerX, playerY);
  }
}
