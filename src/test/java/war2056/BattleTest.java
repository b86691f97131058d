/*
 * Drives whole battles through GameDriver by pressing keys, moving the clock with advance and
 * calling MainCanvas methods directly, then checks the static game state that results. Each check
 * reads that state inside synchronized (canvas), the lock that advance holds for every tick it
 * runs, so no tick changes the values between two assertions. Most tests call quietComputer right
 * after battle, so only the test's own moves act on the field. Towers are 14-int blocks in
 * MainCanvas.towerSlots, the left side's from 0 and the right side's from 140, and -1 at a block's
 * start marks it free.
 */
package war2056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static war2056.GameDriver.*;

import org.junit.Test;

public class BattleTest {
  /** The first free tower record of a side, filled by the game's own spawnTower. */
  static int spawn(boolean left, int kind, int position) {
    int base = left ? 0 : 140;
    while (MainCanvas.towerSlots[base] != -1) {
      base += 14;
    }
    canvas.spawnTower(left, kind);
    // Replaces the position spawnTower set, so each test can place towers where its numbers need
    // them; the returned base lets the test reach the block's other offsets.
    MainCanvas.towerSlots[base + 1] = position;
    return base;
  }

  @Test
  public void aBattleIsSetUpFromTheMainMenu() {
    start();
    // Each key waits for the mode it leads to before the next is pressed; the lone LEFT changes
    // the choice on mode 10 without leaving it, and mapIndex then reads 1.
    press(SELECT);
    waitForMode(24);
    press(SELECT);
    waitForMode(3);
    press(SELECT);
    waitForMode(10);
    press(LEFT);
    waitForMode(10);
    press(SELECT);
    waitForMode(17);
    synchronized (canvas) {
      assertEquals(1, MainCanvas.mapIndex);
      assertEquals(TextUtil.getText(58).substring(0, 7), "ПУСТЫНЯ");
    }
    press(SELECT);
    // A battle is running once screenState and screenMode both read 14; the money, lane funds,
    // unlocked slots and score slot asserted next are what this map gives a left-side player.
    waitFor(() -> MainCanvas.screenState == 14 && MainCanvas.screenMode == 14);
    synchronized (canvas) {
      assertTrue(MainCanvas.isLeftSide);
      assertEquals(9000, MainCanvas.money[0]);
      assertArrayEquals(new boolean[] {true, false, true, true, true, false, true, true}, MainCanvas.slotUnlocked);
      assertEquals(4000, MainCanvas.laneFunds[0]);
      assertEquals(3500, MainCanvas.laneFunds[1]);
      assertEquals(2, MainCanvas.scoreSlot);
    }
  }

  @Test
  public void aUnitIsBuiltInASlotOrTheStatusLineSaysThereIsTooLittleMoney() {
    battle(true, 0, 0);
    quietComputer();
    // On the empty slot 0 the menu offers items 0 and 3; taking the first charges 1000 at once,
    // from 4000 down to 3000, and closes the menu.
    press(SELECT);
    synchronized (canvas) {
      assertArrayEquals(new int[] {0, 3}, MainCanvas.menuItems);
    }
    press(SELECT);
    synchronized (canvas) {
      assertEquals(3000, MainCanvas.money[0]);
      assertNull(MainCanvas.menuItems);
    }
    // The build completes within 10.2 s of game clock, after which slot 0 holds a type-1 unit that
    // counts in incomeUnits.
    advance(10200, 100);
    synchronized (canvas) {
      assertEquals(1, MainCanvas.unitTypes[0]);
      assertEquals(1, MainCanvas.incomeUnits[0]);
      // With money cut to 500, a build on slot 1 fails: the status line shows text 25, and neither
      // the money nor the slot changes.
      MainCanvas.money[0] = 500;
    }
    press(RIGHT);
    press(SELECT);
    press(SELECT);
    synchronized (canvas) {
      assertEquals(TextUtil.getText(25), MainCanvas.statusText);
      assertEquals(500, MainCanvas.money[0]);
      assertEquals(0, MainCanvas.unitTypes[1]);
    }
  }

  @Test
  public void aLaunchGoesToAnIdleUnitAndItsTowerMarchesOnTheEnemyFunds() {
    battle(true, 0, 0);
    quietComputer();
    synchronized (canvas) {
      MainCanvas.unitTypes[0] = 1;
    }
    // Two SELECTs on the type-1 unit queue one shot and charge 25 at once; within 600 ms the queue
    // is taken and the unit's action becomes 4.
    press(SELECT);
    press(SELECT);
    synchronized (canvas) {
      assertEquals(1, MainCanvas.queuedShots[0]);
      assertEquals(4000 - 25, MainCanvas.money[0]);
    }
    advance(600, 100);
    synchronized (canvas) {
      assertEquals(0, MainCanvas.queuedShots[0]);
      assertEquals(4, MainCanvas.unitAction[0]);
    }
    advance(2600, 25);
    int funds;
    synchronized (canvas) {
      // The tower now holds block 0 with kind 0, and its position at offset 1 grows over the next
      // second. This advance runs inside the held lock, which Java allows because the lock is
      // reentrant, so no game-thread tick slips between the two reads.
      assertEquals(0, MainCanvas.towerSlots[0]);
      int start = MainCanvas.towerSlots[1];
      advance(1000, 50);
      assertTrue(MainCanvas.towerSlots[1] > start);
      funds = MainCanvas.laneFunds[1];
    }
    // After 40 s the tower's block is free again, and the right side's lane funds have fallen by
    // exactly the unit's attackPower.
    advance(40000, 50);
    synchronized (canvas) {
      assertEquals(-1, MainCanvas.towerSlots[0]);
      assertEquals(funds - MainCanvas.attackPower[0], MainCanvas.laneFunds[1]);
    }
  }

  @Test
  public void towersThatMeetFightAndTheEarlierAttackTimeStrikesFirst() {
    battle(true, 0, 0);
    quietComputer();
    synchronized (canvas) {
      // Both towers are placed at 40 and given the same offset 2; offset 4 holds each one's next
      // attack time, 500 ms ahead for the kind-0 tower and 600 ms ahead for the kind-1 tower.
      int heavy = spawn(true, 1, 40);
      int walker = spawn(false, 0, 40);
      MainCanvas.towerSlots[heavy + 2] = MainCanvas.towerSlots[walker + 2];
      MainCanvas.towerSlots[walker + 4] = MainCanvas.gameTime + 500;
      MainCanvas.towerSlots[heavy + 4] = MainCanvas.gameTime + 600;
      canvas.pairTowers();
      // With the kind-0 tower due first, this pairing leaves the kind-1 tower in place with its
      // offset 7 still at 100.
      assertEquals(1, MainCanvas.towerSlots[heavy]);
      assertEquals(0, MainCanvas.towerSlots[walker + 12]);
      assertEquals(100, MainCanvas.towerSlots[heavy + 7]);
      // Moving the kind-0 tower's time to 700, after the other's 600, flips the order: the next
      // pairing destroys it, freeing its block and counting one in statCounts[7].
      MainCanvas.towerSlots[walker + 4] = MainCanvas.gameTime + 700;
      canvas.pairTowers();
      assertEquals(-1, MainCanvas.towerSlots[walker]);
      assertEquals(1, MainCanvas.statCounts[7]);
    }
  }

  @Test
  public void aTypeFourUnitUpgradesALaneAndBuysTheShieldThatStrikesAndWearsDown() {
    battle(true, 0, 0);
    quietComputer();
    synchronized (canvas) {
      MainCanvas.unitTypes[0] = 4;
      MainCanvas.unitTypes[1] = 1;
    }
    // A type-4 unit's menu holds items 12, 16 and 11. Once item 12 has completed, the first item
    // reads 17, and RIGHT then SELECT buys item 16. Item 12 costs 100 and item 16 costs 200.
    press(SELECT);
    synchronized (canvas) {
      assertArrayEquals(new int[] {12, 16, 11}, MainCanvas.menuItems);
    }
    press(SELECT);
    advance(2200, 20);
    press(SELECT);
    synchronized (canvas) {
      assertArrayEquals(new int[] {17, 16, 11}, MainCanvas.menuItems);
    }
    press(RIGHT);
    press(SELECT);
    synchronized (canvas) {
      assertEquals(4000 - 100 - 200, MainCanvas.money[0]);
    }
    advance(4200, 40);
    int walker;
    synchronized (canvas) {
      // The bought shield holds 150 and destroys a right-side kind-0 tower placed at 50 within 4
      // s.
      assertTrue(MainCanvas.shieldOwned[0]);
      assertEquals(150, MainCanvas.shieldStrength[0]);
      walker = spawn(false, 0, 50);
    }
    advance(4000, 50);
    synchronized (canvas) {
      assertEquals(-1, MainCanvas.towerSlots[walker]);
      assertEquals(1, MainCanvas.statCounts[7]);
      // Each kind-1 tower sent from 95, with offset 3 set to the current clock as strikeBase does,
      // takes 100 off the shield. The first brings it from 150 to 50; the second takes it past
      // zero, so the shield is lost and statCounts[4] counts it.
      MainCanvas.towerSlots[spawn(false, 1, 95) + 3] = MainCanvas.gameTime;
    }
    advance(400, 50);
    synchronized (canvas) {
      assertTrue(MainCanvas.shieldOwned[0]);
      assertEquals(50, MainCanvas.shieldStrength[0]);
      MainCanvas.towerSlots[spawn(false, 1, 95) + 3] = MainCanvas.gameTime;
    }
    advance(400, 50);
    synchronized (canvas) {
      assertFalse(MainCanvas.shieldOwned[0]);
      assertEquals(1, MainCanvas.statCounts[4]);
    }
  }

  @Test
  public void sellingAUnitPaysTheRefundAndClearsTheQueuesOfItsLanes() {
    battle(true, 0, 0);
    quietComputer();
    synchronized (canvas) {
      // Slot 0 holds an active type-3 unit, and lanes 2 and 3, which launch from type-3 units as
      // RulesTest shows, have shots queued; the third menu item sells the unit.
      MainCanvas.unitTypes[0] = 3;
      MainCanvas.queuedShots[2] = 2;
      MainCanvas.queuedShots[3] = 1;
      MainCanvas.unitActive[0] = true;
    }
    press(SELECT);
    press(RIGHT);
    press(RIGHT);
    press(SELECT);
    synchronized (canvas) {
      // The refund is 1200, and the sale also clears both lanes' queues and the unit's active
      // flag.
      assertEquals(4000 + 1200, MainCanvas.money[0]);
      assertEquals(0, MainCanvas.unitTypes[0]);
      assertEquals(0, MainCanvas.queuedShots[2]);
      assertEquals(0, MainCanvas.queuedShots[3]);
      assertFalse(MainCanvas.unitActive[0]);
    }
  }

  @Test
  public void typeOneUnitsPayTheSideIncomeEachInterval() {
    battle(true, 0, 0);
    quietComputer();
    synchronized (canvas) {
      // Finishing action 0 on slots 0 and 1 gives two income units. With incomeTime set to now,
      // nothing is paid by 2.9 s, and 2 × 25 is paid by 3.1 s.
      MainCanvas.unitAction[0] = 0;
      canvas.finishAction(0);
      MainCanvas.unitAction[1] = 0;
      canvas.finishAction(1);
      MainCanvas.incomeTime[0] = MainCanvas.gameTime;
    }
    advance(2900, 100);
    synchronized (canvas) {
      assertEquals(4000, MainCanvas.money[0]);
    }
    advance(200, 100);
    synchronized (canvas) {
      assertEquals(4000 + 2 * 25, MainCanvas.money[0]);
    }
  }

  @Test
  public void theComputerBuildsItsUnitsLaunchesAndUpgrades() {
    battle(true, 0, 2);
    advance(3100, 100);
    synchronized (canvas) {
      assertTrue(MainCanvas.buildIndex >= 1);
      assertEquals(0, MainCanvas.unitAction[4]);
      // The computer pays unitPrice[4 + buildOrder[i]] for each build so far, so its 7500 less
      // that sum must be exactly what it holds.
      int spent = 0;
      for (int i = 0; i < MainCanvas.buildIndex; i++) {
        spent += MainCanvas.unitPrice[4 + MainCanvas.buildOrder[i]];
      }
      assertEquals(7500 - spent, MainCanvas.money[1]);
    }
    advance(45000, 100);
    synchronized (canvas) {
      // After the whole build order, slots 4 to 7 hold types 1, 2, 2 and 4.
      assertEquals(4, MainCanvas.buildIndex);
      assertArrayEquals(new int[] {1, 2, 2, 4}, new int[] {MainCanvas.unitTypes[4], MainCanvas.unitTypes[5],
          MainCanvas.unitTypes[6], MainCanvas.unitTypes[7]});
      assertEquals(4, MainCanvas.computerUnits);
    }
    advance(20000, 100);
    synchronized (canvas) {
      assertTrue(MainCanvas.upgradeCounter > 0);
      // A launch shows either as action 4 on slot 4 or 5, or as any right-side tower block in use.
      boolean launched = MainCanvas.unitAction[4] == 4 || MainCanvas.unitAction[5] == 4;
      for (int base = 140; base < 280; base += 14) {
        launched |= MainCanvas.towerSlots[base] != -1;
      }
      assertTrue(launched);
    }
    quietComputer();
    synchronized (canvas) {
      // With every lane pick at 0 and slot 4 idle again, autoBuy launches lane 0 from slot 4,
      // setting its action to 4 and charging shotCosts[0].
      java.util.Arrays.fill(MainCanvas.lanePicks, 0);
      MainCanvas.unitActive[4] = false;
      int funds = MainCanvas.money[1];
      canvas.autoBuy();
      assertEquals(4, MainCanvas.unitAction[4]);
      assertEquals(funds - MainCanvas.shotCosts[0], MainCanvas.money[1]);
    }
  }

  @Test
  public void pauseStopsTheClockAndTheQuitDialogGoesOnOrBackToTheMenu() throws InterruptedException {
    battle(true, 0, 0);
    // PAUSE sets screenMode to 0; 200 ms of real time then leaves gameTime unchanged, and SELECT
    // returns to the battle.
    press(PAUSE);
    int paused;
    synchronized (canvas) {
      assertEquals(0, MainCanvas.screenMode);
      paused = MainCanvas.gameTime;
    }
    Thread.sleep(200);
    synchronized (canvas) {
      assertEquals(paused, MainCanvas.gameTime);
    }
    press(SELECT);
    waitForMode(14);
    // QUIT opens the mode-6 dialog. SELECT there goes back to the battle, while DOWN then SELECT
    // leaves for the main menu.
    press(QUIT);
    waitForMode(6);
    press(SELECT);
    waitForMode(14);
    press(QUIT);
    press(DOWN);
    press(SELECT);
    waitFor(() -> MainCanvas.screenMode == 16 && MainCanvas.screenState == 15);
  }

  /** A side's funds nearly spent, and a walker of the other side one step from that base. */
  static void strikeBase(boolean enemyBase) {
    synchronized (canvas) {
      // The struck base's lane funds drop to 10, and the other side's walker is placed at 89 or 95
      // with offset 3 at the current clock; 5 s of ticks then let it hit that base.
      MainCanvas.laneFunds[enemyBase ? 1 : 0] = 10;
      MainCanvas.towerSlots[spawn(enemyBase, 0, enemyBase ? 89 : 95) + 3] = MainCanvas.gameTime;
    }
    advance(5000, 50);
  }

  @Test
  public void emptyingTheEnemyFundsWinsAndEmptyingYoursOrTheTimeLimitLoses() {
    battle(true, 0, 0);
    quietComputer();
    // Emptying the enemy funds gives mode 30. After 2.1 s, SELECT shows mode 2, and the next
    // SELECT leads either to name entry, mode 29, or to the table, mode 4.
    strikeBase(true);
    synchronized (canvas) {
      assertEquals(30, MainCanvas.screenMode);
    }
    advance(2100, 100);
    press(SELECT);
    synchronized (canvas) {
      assertEquals(2, MainCanvas.screenMode);
    }
    press(SELECT);
    waitFor(() -> MainCanvas.screenMode == 29 || MainCanvas.screenMode == 4);

    battle(true, 0, 0);
    quietComputer();
    // Emptying your own funds gives mode 1, and its SELECT leads back to the main menu.
    strikeBase(false);
    synchronized (canvas) {
      assertEquals(1, MainCanvas.screenMode);
    }
    advance(2100, 100);
    press(SELECT);
    waitFor(() -> MainCanvas.screenMode == 16 && MainCanvas.screenState == 15);

    // Map 4 has a 360 s limit; running the clock 100 ms past it in 1 s steps loses the battle.
    battle(true, 0, 4);
    synchronized (canvas) {
      assertEquals(360000, MainCanvas.timeLimit);
    }
    advance(360100, 1000);
    synchronized (canvas) {
      assertEquals(1, MainCanvas.screenMode);
    }
  }
}
