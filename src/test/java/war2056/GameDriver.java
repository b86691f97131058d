package war2056;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, as a phone would, and drives it with keys.
 */
final class GameDriver {
  /**
   * The codes are the ASCII keypad digits 2, 8, 4, 6, 5, 7 and 9; STAR is '*'.
   */
  static final int UP = 50;
  static final int DOWN = 56;
  static final int LEFT = 52;
  static final int RIGHT = 54;
  static final int SELECT = 53;
  static final int STAR = 42;
  static final int QUIT = 55;
  static final int PAUSE = 57;

  static MainCanvas canvas;

  /** The running game at its main menu, started again if an earlier test quit it. */
  static MainCanvas start() {
    War2056 midlet = War2056.getInstance();
    if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
      Headless.main(new String[] {"--appclassloader", "system", "war2056.War2056"});
      waitFor(() -> War2056.getInstance() != null
          && Display.getDisplay(War2056.getInstance()).getCurrent() instanceof MainCanvas);
      canvas = (MainCanvas)Display.getDisplay(War2056.getInstance()).getCurrent();
    }

    synchronized (canvas) {
      // Puts the game straight at the main menu with no pending key or banner, whatever an earlier
      // test left.
      MainCanvas.screenState = 15;
      MainCanvas.transitionActive = false;
      MainCanvas.screenMode = 16;
      MainCanvas.mainMenuSel = 0;
      MainCanvas.bannerCurrent = null;
      MainCanvas.pendingKey = 0;
    }
    return canvas;
  }

  /** A tap: the key stays down until a tick has taken it or changed the mode, two seconds at most. */
  static void press(int keyCode) {
    int mode = MainCanvas.screenMode;
    canvas.keyPressed(keyCode);
    long end = System.currentTimeMillis() + 2000;
    // pendingKey goes back to 0 once a tick has taken the key.
    while (MainCanvas.pendingKey != 0 && MainCanvas.screenMode == mode && System.currentTimeMillis() < end) {
      Thread.yield();
    }
    canvas.keyReleased(keyCode);
  }

  /** Waits up to ten seconds for the condition, read under the canvas's lock. */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Before any canvas exists, the class itself serves as the lock.
      Object lock = canvas == null ? GameDriver.class : canvas;
      synchronized (lock) {
        if (condition.getAsBoolean()) {
          return;
        }
      }
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** A battle on the record of map, set up as the map choice leaves it, through the loading page. */
  static MainCanvas battle(boolean left, int difficulty, int map) {
    start();
    synchronized (canvas) {
      MainCanvas.isLeftSide = left;
      MainCanvas.difficulty = difficulty;
      MainCanvas.mapIndex = map;
      // Mode 27 loads the battle and ends on the loading page, mode 17.
      MainCanvas.screenMode = 27;
    }
    waitFor(() -> MainCanvas.screenMode == 17);
    press(SELECT);
    waitFor(() -> MainCanvas.screenState == 14 && MainCanvas.screenMode == 14);
    return canvas;
  }

  /** Stops the computer's turns, so that a test owns the whole battle. */
  static void quietComputer() {
    synchronized (canvas) {
      // With the largest delay, the computer's next turn never comes.
      MainCanvas.turnDelay = Integer.MAX_VALUE;
    }
  }

  /** Runs the game clock forward ms in steps of step ms, a tick each. */
  static void advance(int ms, int step) {
    for (int t = 0; t < ms; t += step) {
      synchronized (canvas) {
        // Ticks run under the canvas lock, like every read the tests make.
        MainCanvas.gameTime += step;
        canvas.tick();
      }
    }
  }

  static void waitForMode(int mode) {
    waitFor(() -> MainCanvas.screenMode == mode);
  }
}
