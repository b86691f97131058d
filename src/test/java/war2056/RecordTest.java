/*
 * Ends battles with set kill counts and checks the high-score table, both on screen and as read
 * back from the record store.
 */
package war2056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static war2056.GameDriver.*;

import org.junit.Test;

public class RecordTest {
  /** Ends the battle as the win popup's select does, with kills worth the given score. */
  static void endWithScore(int walkersDestroyed) {
    synchronized (canvas) {
      MainCanvas.statCounts[7] = walkersDestroyed;
      canvas.endGame();
    }
    press(SELECT);
  }

  @Test
  public void aRankedScoreTakesTheNameTypedAndIsReadBackFromTheRecordStore() {
    battle(true, 2, 3);
    int slot = MainCanvas.scoreSlot;
    endWithScore(3);
    waitForMode(29);
    // SELECT at cursor 0, then RIGHT and SELECT, types two letters; four DOWNs move the cursor
    // from 1 through 9, 17 and 25 to 33, whose SELECT finishes the name.
    press(SELECT);
    press(RIGHT);
    press(SELECT);
    for (int i = 0; i < 4; ++i) {
      press(DOWN);
    }
    press(SELECT);
    waitForMode(4);
    synchronized (canvas) {
      assertEquals("АБ", MainCanvas.highNames[0]);
    }
    String[] names = TextUtil.loadStrings(30 + slot);
    assertArrayEquals(names, TextUtil.loadStrings(30 + slot));
    // Clearing TextUtil.cache makes the next load reopen the store, so the names have to come back
    // from the stored record rather than the open handle.
    TextUtil.cache = null;
    assertArrayEquals(names, TextUtil.loadStrings(30 + slot));
    TextUtil.cache = null;
    assertEquals("АБ", names[0]);
    assertEquals("", names[9]);
    assertEquals(15, TextUtil.loadInts(slot)[0]);
    TextUtil.cache = null;
    press(SELECT);
    waitForMode(16);

    battle(true, 2, 3);
    // A score of 0 adds nothing ahead of the 15 that is already ranked first.
    endWithScore(0);
    waitForMode(4);
    synchronized (canvas) {
      assertEquals(15, MainCanvas.highScores[0]);
      assertEquals(0, MainCanvas.highScores[9]);
    }
  }

  @Test
  public void aTableNeverSavedHoldsZerosAndEmptyNames() {
    start();
    assertArrayEquals(new int[10], TextUtil.loadInts(30));
    TextUtil.cache = null;
    assertArrayEquals(new String[] {"", "", "", "", "", "", "", "", "", ""}, TextUtil.loadStrings(60));
    TextUtil.cache = null;
  }
}
