import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the touch images and the first splash, then shows the one XonixCanvas.
 */
public final class XonixAssault extends MIDlet {
  // the running MIDlet, for Display.getDisplay
  static XonixAssault instance;
  static Image upArrow;
  static Image downArrow;
  static Image leftArrow;
  static Image rightArrow;
  static Image upArrowPressed;
  static Image downArrowPressed;
  static Image leftArrowPressed;
  static Image rightArrowPressed;
  static Image pauseButton;
  private XonixCanvas canvas;

  public XonixAssault() {
    instance = this;
  }

  private static Image load(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * The images load before the canvas exists, since its pointer code reads their sizes. A resume
   * after pauseApp shows the same canvas.
   */
  protected void startApp() {
    if (canvas == null) {
      upArrow = load("/up.png");
      downArrow = load("/down.png");
      leftArrow = load("/left.png");
      rightArrow = load("/right.png");
      upArrowPressed = load("/up_pressed.png");
      downArrowPressed = load("/down_pressed.png");
      leftArrowPressed = load("/left_pressed.png");
      rightArrowPressed = load("/right_pressed.png");
      pauseButton = load("/pause.png");
      XonixCanvas.splash = load("/splash.png");
      canvas = new XonixCanvas();
      // The emulator calls showNotify before the canvas becomes current, and the repaint there
      // needs a current screen, so a blank one comes first.
      Display.getDisplay(this).setCurrent(new Canvas() {
        protected void paint(Graphics g) {}
      });
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
    if (canvas != null) {
      canvas.stopMusic();
    }
  }

  protected void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.stopMusic();
    }
  }

  // main menu item "exit"
  static void exitApp() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
