/*
 * Starts the game at the main menu, selects its fourth item, and checks that the MIDlet is
 * replaced and that a fresh start shows a banner.
 */
package war2056;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static war2056.GameDriver.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MidletTest {
  @Test
  public void startsAtTheMainMenuAndItsExitItemDestroysTheMidletSoThatItCanStartAgain() {
    MainCanvas game = start();
    waitForMode(16);
    War2056 midlet = War2056.getInstance();
    assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    // Three RIGHTs move the selection from item 0 to item 3, the exit item.
    for (int i = 0; i < 3; ++i) {
      press(RIGHT);
      waitForMode(16);
    }
    synchronized (game) {
      assertSame(MainCanvas.mainMenuItems[3], MainCanvas.mainMenuItems[MainCanvas.mainMenuSel]);
    }
    press(SELECT);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    start();
    waitFor(() -> MainCanvas.bannerCurrent != null);
  }
}
