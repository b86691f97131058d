/*
 * Checks single rules of MainCanvas: the key codes, a right-side player's setup from the level
 * record, the slot a launch uses, attack targets and the name-entry cursor.
 */
package war2056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static war2056.GameDriver.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RulesTest {
  @Test
  public void keysMapToTheGamesCodes() {
    MainCanvas game = start();
    // Digit keys and the canvas's game-action codes each map to a game code, and keys 35 and 48
    // give none.
    int[][] keys = {{UP, 1}, {DOWN, 2}, {LEFT, 3}, {RIGHT, 4}, {SELECT, 9}, {49, 5}, {51, 6}, {QUIT, 10},
        {PAUSE, 11}, {STAR, 12}, {35, 0}, {48, 0}, {game.getKeyCode(Canvas.UP), 1}, {game.getKeyCode(Canvas.DOWN), 2},
        {game.getKeyCode(Canvas.LEFT), 3}, {game.getKeyCode(Canvas.RIGHT), 4}, {game.getKeyCode(Canvas.FIRE), 9}};
    synchronized (game) {
      for (int[] key : keys) {
        game.keyPressed(key[0]);
        assertEquals("key " + key[0], key[1], MainCanvas.pendingKey);
        game.keyReleased(key[0]);
      }
    }
  }

  @Test
  public void aRightSidePlayerTakesTheRightSidesFieldsOfTheLevelRecord() {
    // Map 2 at difficulty 1 for a right-side player: the view starts slid to 128, and each field
    // takes the right side's entries from the level record, such as lane capacities of 3500 and
    // 5500 and money of 7000 and 7500.
    battle(false, 1, 2);
    synchronized (canvas) {
      assertEquals(128, MainCanvas.scrollX);
      assertEquals(23, MainCanvas.scoreSlot);
      assertEquals(3500, MainCanvas.laneCapacity[1]);
      assertEquals(5500, MainCanvas.laneCapacity[0]);
      assertEquals(MainCanvas.laneCapacity[1], MainCanvas.laneFunds[1]);
      assertArrayEquals(new int[] {0, 0, 1, 3}, MainCanvas.buildOrder);
      assertArrayEquals(new int[] {20, 20}, MainCanvas.incomeAmount);
      assertArrayEquals(new int[] {20000, 3000}, MainCanvas.incomeInterval);
      assertArrayEquals(new int[] {7000, 7500}, MainCanvas.money);
      assertEquals(15, MainCanvas.expectedCount);
      assertEquals(2500, MainCanvas.turnDelay);
      assertEquals(2, MainCanvas.unlockCount[1]);
    }
  }

  @Test
  public void aLaunchFindsTheFirstIdleUnitOfItsLanesType() {
    battle(true, 0, 0);
    quietComputer();
    synchronized (canvas) {
      // Slot 0 is active, so it is skipped. Lanes 2 and 3 take the idle type-3 unit in slot 2,
      // lane 0 the type-1 unit in slot 1, and lane 5 the type-2 unit in slot 6; lanes 1 and 4 find
      // none and give -1.
      System.arraycopy(new int[] {3, 1, 3, 0, 0, 0, 2, 0}, 0, MainCanvas.unitTypes, 0, 8);
      MainCanvas.unitActive[0] = true;
      assertEquals(1, canvas.findFreeSlot(0));
      assertEquals(-1, canvas.findFreeSlot(1));
      assertEquals(2, canvas.findFreeSlot(2));
      assertEquals(2, canvas.findFreeSlot(3));
      assertEquals(6, canvas.findFreeSlot(5));
      assertEquals(-1, canvas.findFreeSlot(4));
    }
  }

  @Test
  public void anAttackHitsTheNearestEnemyAheadOfTheKindsItReaches() {
    battle(true, 0, 0);
    quietComputer();
    synchronized (canvas) {
      // The left kind-0 tower at 10 hits only the right kind-1 tower the test calls near, at 40,
      // whose offset 7 goes from 100 to 80. The towers at 20, at 90 and at 3 keep their values.
      // The kind-3 tower then destroys the kind-2 tower at 60, and its next try returns false.
      int walker = BattleTest.spawn(true, 0, 10);
      int bomber = BattleTest.spawn(true, 3, 10);
      int air = BattleTest.spawn(false, 2, 60);
      int far = BattleTest.spawn(false, 1, 20);
      int near = BattleTest.spawn(false, 1, 40);
      int behind = BattleTest.spawn(false, 0, 90);
      int atBase = BattleTest.spawn(false, 0, 3);
      assertTrue(canvas.tryAttack(walker, false));
      assertEquals(100 - 20, MainCanvas.towerSlots[near + 7]);
      assertEquals(0, MainCanvas.towerSlots[near + 11]);
      assertEquals(100, MainCanvas.towerSlots[far + 7]);
      assertEquals(20, MainCanvas.towerSlots[behind + 7]);
      assertEquals(20, MainCanvas.towerSlots[atBase + 7]);
      assertTrue(canvas.tryAttack(bomber, false));
      assertEquals(-1, MainCanvas.towerSlots[air]);
      assertFalse(canvas.tryAttack(bomber, false));
    }
  }

  @Test
  public void theNameEntryCursorMovesOverTheLettersAndTheButtons() {
    start();
    synchronized (canvas) {
      MainCanvas.nameBuffer = "";
      MainCanvas.charCursor = 0;
      MainCanvas.screenMode = 29;
    }
    // Letters fill rows of eight, so DOWN adds 8. DOWN from 25 or 28 reaches 33, UP from 33
    // returns to 28 and from 32 to 27, and RIGHT from 31 reaches 32. LEFT at 0 and RIGHT at 33
    // leave the cursor where it is.
    int[][] steps = {{LEFT, 0}, {DOWN, 8}, {DOWN, 16}, {DOWN, 24}, {RIGHT, 25}, {DOWN, 33}, {RIGHT, 33}, {UP, 28},
        {UP, 20}, {DOWN, 28}, {DOWN, 33}, {LEFT, 32}, {UP, 27}, {RIGHT, 28}, {RIGHT, 29}, {RIGHT, 30},
        {RIGHT, 31}, {RIGHT, 32}};
    for (int[] step : steps) {
      press(step[0]);
      assertEquals(step[1], MainCanvas.charCursor);
    }
    synchronized (canvas) {
      MainCanvas.charCursor = 31;
    }
    // Nine SELECTs at 31 leave only eight dots, so a name stops at eight characters; SELECT at 32
    // then removes the last one.
    for (int i = 0; i < 9; ++i) {
      press(SELECT);
    }
    assertEquals("........", MainCanvas.nameBuffer);
    press(RIGHT);
    press(SELECT);
    assertEquals(".......", MainCanvas.nameBuffer);
    synchronized (canvas) {
      MainCanvas.screenMode = 16;
    }
  }
}
