package war2056;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: creates the one MainCanvas on the first start, shows it and starts its frame loop.
 * A start after a pause shows the same canvas again.
 */
public final class War2056 extends MIDlet {
  private static War2056 instance;
  private MainCanvas canvas;

  public War2056() {
    // Set on construction so that getInstance finds the running MIDlet.
    instance = this;
  }

  static War2056 getInstance() {
    return instance;
  }

  protected void startApp() {
    // startApp runs again on each resume, so the canvas is built and its thread started only the
    // first time.
    if (canvas == null) {
      canvas = new MainCanvas();
      canvas.initGame();
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startThread();
    } else {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }
}
