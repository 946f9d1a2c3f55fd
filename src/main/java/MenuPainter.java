import javax.microedition.lcdui.Graphics;

/**
 * What a MenuScreen asks of the screen that opens it: the background and title, frames, soft keys,
 * the text colour, every word it shows, and the way back.
 */
interface MenuPainter {
  void paintMenuScreen(Graphics g);

  void drawFrame(Graphics g, int x, int y, int w, int h);

  void drawLeftSoftKey(Graphics g, String text);

  void drawRightSoftKey(Graphics g, String text);

  void setTextColor(Graphics g, boolean cm);

  String getLabel(int index);

  void returnToGame();
}
