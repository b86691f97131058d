/*
 * Checks that each battle map is painted from its own tile set at both ends of the view slide, and
 * that a battle after a return to the menu loads its set again.
 */
package war2056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static war2056.GameDriver.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
  /** The colour that a paint of the game puts at x, y, against the map's own tile set. */
  static void assertMapDrawnAt(int x, int y) {
    // Paints one frame onto a 128 × 128 image and compares one of its pixels with the tile set's
    // top-left pixel, in hex so a failure shows both colours.
    Image screen = Image.createImage(128, 128);
    int[] drawn = new int[1];
    int[] tile = new int[1];
    synchronized (canvas) {
      MainCanvas.needsRedraw = true;
      canvas.paint(screen.getGraphics());
      MainCanvas.map.tiles.getRGB(tile, 0, 1, 0, 0, 1, 1);
    }
    screen.getRGB(drawn, 0, 1, x, y, 1, 1);
    assertEquals(Integer.toHexString(tile[0]), Integer.toHexString(drawn[0]));
  }

  @Test
  public void eachMapIsDrawnAtBothEndsOfTheViewSlide() {
    for (int map = 0; map < 5; ++map) {
      battle(true, 0, map);
      quietComputer();
      synchronized (canvas) {
        // The first character of the map's levelData record names the set file, /set1.png for map
        // 0, and the map must use that cached image object itself.
        String set = "/set" + MainCanvas.levelData[map].charAt(0) + ".png";
        assertSame(MainCanvas.imageCache.get(set), MainCanvas.map.tiles);
      }
      assertMapDrawnAt(120, 2);
    }
    // Holding RIGHT slides the view until scrollX is 128, and releasing there leaves mode 8;
    // holding LEFT slides it back to 0 and mode 14.
    press(RIGHT);
    canvas.keyPressed(RIGHT);
    waitFor(() -> MainCanvas.scrollX == 128);
    canvas.keyReleased(RIGHT);
    waitForMode(8);
    assertMapDrawnAt(120, 2);
    assertMapDrawnAt(2, 2);
    canvas.keyPressed(LEFT);
    waitFor(() -> MainCanvas.scrollX == 0 && MainCanvas.screenMode == 14);
    canvas.keyReleased(LEFT);
    assertMapDrawnAt(120, 2);
  }

  @Test
  public void aBattleAfterTheImagesWereFreedLoadsItsMapAgain() {
    battle(true, 0, 0);
    press(QUIT);
    press(DOWN);
    press(SELECT);
    waitForMode(16);
    // Quitting to the menu drops the map's image, its grid and the cached set, and the next battle
    // loads them again.
    synchronized (canvas) {
      assertNull(MainCanvas.map.tiles);
      assertNull(MainCanvas.map.cells);
      assertFalse(MainCanvas.imageCache.containsKey("/set1.png"));
    }
    battle(true, 0, 0);
    synchronized (canvas) {
      assertNotNull(MainCanvas.map.cells);
      assertTrue(MainCanvas.imageCache.containsKey("/set1.png"));
    }
    assertMapDrawnAt(64, 10);
  }
}
