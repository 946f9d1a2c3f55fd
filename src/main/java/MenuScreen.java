import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The high-score screen: the best five names and scores from record store "B", and the name entry
 * for a new one. It paints through its MenuPainter and takes every word from getLabel: 0 and 1 the
 * column heads, 2 and 3 the entry prompt, 4 confirm, 5 delete, 10 back.
 */
final class MenuScreen extends Canvas {
  private static final int MAX_NAME = 10;

  int areaX;
  int areaY;
  int areaWidth;
  int areaHeight;
  int headerHeight;
  int listTop;
  int listX;
  int listWidth;
  int textX;
  int textWidth;
  int textColor;
  int selectedTextColor;
  int highlightColor;
  int inputX;
  int inputY;
  int inputWidth;
  private MenuPainter painter;
  private Font font;
  private int leftKey;
  private int rightKey;
  // pixels between two rows of the table
  private int rowGap;
  // how far the frame round the table stands inside the rows; negative stands outside
  private int frameInset;
  private Vector names = new Vector();
  private Vector scores = new Vector();
  private int score;
  private boolean entering;
  private StringBuffer name = new StringBuffer();
  // the row of the entry just made, -1 for none
  private int selected = -1;
  // set once back has handed the display to the painter
  private boolean closed;

  MenuScreen(String title, MenuPainter painter, Font font, int leftKey, int rightKey, int rowGap, int frameInset,
      int areaY, int areaWidth, int areaHeight) {
    setTitle(title);
    setFullScreenMode(true);
    this.painter = painter;
    this.font = font;
    this.leftKey = leftKey;
    this.rightKey = rightKey;
    this.rowGap = rowGap;
    this.frameInset = frameInset;
    this.areaY = areaY;
    this.areaWidth = areaWidth;
    this.areaHeight = areaHeight;
    areaX = (getWidth() - areaWidth) / 2;
    listX = areaX;
    listWidth = areaWidth;
    textX = areaX;
    textWidth = areaWidth;
    loadScores();
  }

  void setHeaderHeight(int height) {
    headerHeight = height;
  }

  // the table's first row, counted from areaY
  void setListTop(int top) {
    listTop = top;
  }

  boolean isHighScore(int value) {
    return scores.size() < 5 || value > ((Integer) scores.lastElement()).intValue();
  }

  // asks for the name of the player who made value
  void setScore(int value) {
    score = value;
    entering = true;
    name.setLength(0);
  }

  void start() {
    repaint();
  }

  /**
   * Each record of "B" is a UTF name followed by an int score. An empty store gives the five
   * entries the game starts with.
   */
  private void loadScores() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("B", false);
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
        addScore(in.readUTF(), in.readInt());
      }
    } catch (Exception ex) {
    } finally {
      close(store);
    }
    if (names.size() == 0) {
      int[] defaults = { 20000, 15000, 10000, 5000, 1000 };
      for (int i = 0; i < defaults.length; i++) {
        addScore("SPIRE", defaults[i]);
      }
    }
  }

  // rewrites "B" with the table, highest first
  private void saveScores() {
    RecordStore store = null;
    try {
      RecordStore.deleteRecordStore("B");
    } catch (Exception ex) {
    }
    try {
      store = RecordStore.openRecordStore("B", true);
      for (int i = 0; i < names.size(); i++) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF((String) names.elementAt(i));
        out.writeInt(((Integer) scores.elementAt(i)).intValue());
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
      }
    } catch (Exception ex) {
    } finally {
      close(store);
    }
  }

  private static void close(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception ign) {}
    }
  }

  /**
   * Puts the entry below those with the same or a higher score and keeps the best five. Returns
   * its row, or -1 when it falls out.
   */
  private int addScore(String who, int value) {
    int i = 0;
    while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() >= value) {
      i++;
    }
    names.insertElementAt(who, i);
    scores.insertElementAt(new Integer(value), i);
    while (names.size() > 5) {
      names.removeElementAt(5);
      scores.removeElementAt(5);
    }
    return (i < 5) ? i : -1;
  }

  /**
   * While a name is asked for, letters and digits add to it, the right soft key deletes the last
   * one and the left soft key confirms; otherwise the left soft key goes back.
   */
  protected void keyPressed(int keyCode) {
    if (entering) {
      if (keyCode == leftKey && name.length() > 0) {
        entering = false;
        selected = addScore(name.toString(), score);
        saveScores();
      } else if (keyCode == rightKey && name.length() > 0) {
        name.setLength(name.length() - 1);
      } else if (name.length() < MAX_NAME && ((keyCode >= 'A' && keyCode <= 'Z') || (keyCode >= 'a' && keyCode <= 'z')
          || (keyCode >= '0' && keyCode <= '9'))) {
        name.append((char) keyCode);
      }
    } else if (keyCode == leftKey) {
      closed = true;
      painter.returnToGame();
      return;
    }
    repaint();
  }

  // taps on the soft key zones act as the soft keys
  protected void pointerReleased(int x, int y) {
    if (y >= getHeight() - XonixCanvas.softHeight) {
      if (x <= XonixCanvas.softWidth) {
        keyPressed(leftKey);
      } else if (x >= getWidth() - XonixCanvas.softWidth) {
        keyPressed(rightKey);
      }
    }
  }

  /**
   * The emulator may still paint this screen while the painter takes the display back; by then
   * the painter has let it go, so nothing is drawn.
   */
  protected void paint(Graphics g) {
    if (closed) {
      return;
    }
    painter.paintMenuScreen(g);
    g.setClip(0, 0, getWidth(), getHeight());
    g.setFont(font);
    painter.drawFrame(g, areaX, areaY, areaWidth, areaHeight);
    int fH = font.getHeight();
    if (entering) {
      painter.setTextColor(g, false);
      drawCentered(g, painter.getLabel(2), areaY + 2);
      drawCentered(g, String.valueOf(score), areaY + 2 + fH);
      drawCentered(g, painter.getLabel(3), areaY + 2 + 2 * fH);
      painter.drawFrame(g, inputX, inputY, inputWidth, fH + 6);
      painter.setTextColor(g, true);
      g.drawString(name.toString() + "_", inputX + 4, inputY + 3, Graphics.LEFT | Graphics.TOP);
    }
    int rowH = fH + rowGap;
    int y = areaY + listTop;
    painter.setTextColor(g, false);
    g.drawString(painter.getLabel(0), textX, y - fH - 3, Graphics.LEFT | Graphics.TOP);
    g.drawString(painter.getLabel(1), textX + textWidth, y - fH - 3, Graphics.RIGHT | Graphics.TOP);
    painter.drawFrame(g, listX + frameInset, y + frameInset, listWidth - 2 * frameInset, 5 * rowH - 2 * frameInset);
    for (int i = 0; i < names.size(); i++) {
      if (i == selected) {
        g.setColor(highlightColor);
        g.fillRect(listX, y, listWidth, fH);
      }
      g.setColor((i == selected) ? selectedTextColor : textColor);
      g.drawString((i + 1) + ". " + names.elementAt(i), textX, y, Graphics.LEFT | Graphics.TOP);
      g.drawString(scores.elementAt(i).toString(), textX + textWidth, y, Graphics.RIGHT | Graphics.TOP);
      y += rowH;
    }
    if (entering) {
      painter.drawLeftSoftKey(g, painter.getLabel(4));
      painter.drawRightSoftKey(g, painter.getLabel(5));
    } else {
      painter.drawLeftSoftKey(g, painter.getLabel(10));
    }
  }

  private void drawCentered(Graphics g, String text, int y) {
    g.drawString(text, areaX + areaWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
  }
}
