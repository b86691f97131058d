/*
 * Runs a two-sided lane battle game and its menus on a 128×128 canvas. run() calls tick(),
 * updateClock() and repaint(), then queues itself again with callSerially, so game logic, painting
 * and key events take turns on the display thread. tick() branches on screenState: 14 runs the
 * match through updateGame and handleInput, and anything else runs the menu chain through
 * updateMenus, which moves screenMode from menu to side, difficulty, map, story and level load.
 * Nearly all state sits in static arrays shared by these methods: unit slots 0..3 belong to the
 * left side and 4..7 to the right, tower records 0..139 to the left and 140..279 to the right, and
 * lane arrays 0..4 to the left and 5..9 to the right. initGame must run before startThread because
 * every draw call needs the sprite frames and caches it loads.
 */
package war2056;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainCanvas extends FullCanvas implements Runnable {
  /**
   * Set when the story screen is left for mode 19 and cleared by paint once the loading text has
   * been drawn. updateMenus calls loadLevel from mode 19 only after this is false, so the loading
   * screen is painted before the slow level setup runs.
   */
  static boolean inputBlocked = false;
  /**
   * Game time at which the match ends after a base is emptied, or -1 while nothing is pending;
   * loadLevel resets it and hitBase arms it.
   */
  static int alarmTime;
  /**
   * Unit type per slot, 0 for empty and 1..4 once built. Slots 0..3 are the left side's 2×2 grid
   * and 4..7 the right side's.
   */
  static int[] unitTypes = new int[8];
  /**
   * Item codes of the open slot menu, parallel to menuIcons and menuLabels; null means no menu.
   * buildMenu fills all three and chooseMenuItem reads the entry at menuScroll + menuCursor.
   */
  static int[] menuItems;
  static int[] menuIcons;
  static String[] menuLabels;
  /**
   * Cursor inside the four visible menu boxes, 0..3; menuScroll is how many entries lie off to the
   * left.
   */
  static int menuCursor;
  static int menuScroll;
  /**
   * Whether each side currently has a shield; finishAction sets it for action 16 and damageShield
   * clears it when the shield breaks.
   */
  static boolean[] shieldOwned = new boolean[2];
  /**
   * Which unit types may be bought, 0..3 for the left side and 4..7 for the right, read as '1'
   * digits from the level string.
   */
  static boolean[] slotUnlocked = new boolean[8];
  /**
   * Number of true entries in slotUnlocked per side; buildMenu uses it as the length of the
   * empty-slot menu.
   */
  static int[] unlockCount = new int[2];
  /**
   * Built units per side, counted when a build finishes; autoBuy makes shot picks only after
   * computerUnits is nonzero.
   */
  static int playerUnits;
  static int computerUnits;
  /**
   * Next position in buildOrder for the computer; 4 means all four of its opening units have been
   * started.
   */
  static int buildIndex;
  /**
   * Built type-1 units per side; each one multiplies that side's income payout.
   */
  static int[] incomeUnits = new int[2];
  static int[] money = new int[2];
  /**
   * Foremost tower record per row and side, rebuilt by pairTowers: entries 0..11 hold left rows,
   * 12..23 right rows, -1 for none.
   */
  static int[] laneBest = new int[24];
  /**
   * Starting base funds per side from the level string; bars are drawn 23 × laneFunds /
   * laneCapacity pixels wide, so a capacity of 2000 with 1000 left fills 11 px.
   */
  static int[] laneCapacity = new int[2];
  /**
   * Remaining base funds per side; fragments lower these and the match ends when one reaches 0.
   */
  static int[] laneFunds = new int[2];
  // 24 records of 8 ints: type, x, y, frame, start time, side, last frame, damage
  static int[] effects = new int[192];
  /**
   * Progress of each slot's current action from 0 to 100; the bottom bars draw 28 × fillLevel /
   * 100 pixels.
   */
  static int[] fillLevel = new int[8];
  /**
   * Milliseconds per fill step for each slot, set by setUnitAction from the delay tables.
   */
  static int[] fillDelay = new int[8];
  /**
   * The bottom panel is redrawn only when this is set or 2000 ms have passed since lastRedrawTime,
   * so other frames leave its pixels as they were.
   */
  static boolean needsRedraw = true;
  static int lastRedrawTime = 0;
  /**
   * Fill step delay for building, indexed by unit base (0 or 4) plus type; a delay of 100 gives
   * about 101 × 100 ms, roughly 10 s.
   */
  public static final int[] buildDelays = new int[] {100, 150, 200, 250, 100, 150, 200, 250};
  /**
   * Fill step delay for a shot launch, indexed by unit base plus lane.
   */
  public static final int[] shotDelays = new int[] {25, 35, 50, 80, 25, 35, 50, 80};
  /**
   * Fill step delay for upgrades: 15 entries per side, indexed 15 × side + (code − 12).
   */
  public static final int[] upgradeDelays = new int[] {20, 25, 30, 40, 40, 25, 30, 35, 45, 45, 35, 35, 40, 50, 50, 20, 25, 30, 40, 40, 25, 30, 35, 45, 45, 35, 35, 40, 50, 50};
  /**
   * Build prices: the player's menu reads the first four by type, autoBuy reads the last four as 4
   * + kind.
   */
  public static final int[] unitPrice = new int[] {1000, 1500, 2000, 1750, 1000, 1500, 2000, 1750};
  /**
   * Refund per unit type minus 1 when a unit is sold.
   */
  public static final int[] sellRefunds = new int[] {750, 1000, 1200, 1050};
  /**
   * Cost of one queued shot per lane 0..3.
   */
  public static final int[] shotCosts = new int[] {25, 50, 75, 100};
  /**
   * Upgrade cost indexed by code − 12, that is lane + 5 × current level, so levels 0..2 of all
   * five lanes fit.
   */
  public static final int[] tierCosts = new int[] {100, 200, 200, 200, 200, 200, 300, 300, 300, 300, 300, 400, 400, 400, 500};
  /**
   * Damage indexed by kind + 5 × upgrade level; kind 4 is the shield, so a shield at level 1 deals
   * attackPower[9].
   */
  public static final int[] attackPower = new int[] {20, 100, 50, 100, 25, 50, 150, 100, 150, 50, 90, 200, 150, 200, 75, 150, 300, 250, 300, 100};
  /**
   * Damage of a falling drop, indexed by drop type, which is the owner's lane-3 upgrade level.
   */
  public static final int[] dropDamage = new int[] {100, 150, 200, 350};
  /**
   * Starting hp with the same kind + 5 × level layout as attackPower; entries 4, 9, 14 and 19 give
   * shield strength.
   */
  public static final int[] towerHp = new int[] {20, 100, 100, 100, 100, 50, 150, 150, 150, 150, 85, 200, 200, 200, 200, 100, 250, 250, 250, 250};
  /**
   * Remaining shield hp per side, set when the shield is bought and lowered by damageShield.
   */
  public static int[] shieldStrength = new int[] {0, 0};
  /**
   * Attack delays by upgrade level: this base plus a random part below attackDelayRand.
   */
  public static int[] attackDelayBase = new int[] {3000, 2500, 1500, 1200};
  public static int[] attackDelayRand = new int[] {1500, 1250, 1000, 850};
  /**
   * Milliseconds between one-position steps for tower kinds 0..3; kind 3 at 60 ms covers 100
   * positions in about 6 s.
   */
  public static int[] stepIntervals = new int[] {300, 350, 100, 60};
  // '_'-separated fields, parsed in loadLevel
  public static String[] levelData = new String[] {"1_1001_1001_4000_3725_2_3_2000_2000_1700_2000_0120_0120_0025_0400_03_20_0011112223_0000", "2_1011_1011_9000_9999_3_3_4000_3000_3500_3500_0132_0132_0030_0030_03_20_0011122333_0000", "2_0101_0101_7000_7500_3_3_4000_3500_5500_4000_0013_0113_0020_0020_03_20_0011111111_0000", "3_1111_1111_2750_2750_2_2_6000_5000_4000_4000_0123_0123_0100_0020_03_20_0000001113_0000", "3_1111_1111_6500_6500_1_1_3000_3000_2500_2500_0122_0122_0050_0020_03_20_0111133333_0360"};
  /**
   * The first three are the computer's turn interval per difficulty; the last three its upgrade
   * interval per difficulty.
   */
  static final int[] computerDelays = new int[] {3000, 2500, 1750, 30000, 15000, 10000};
  /**
   * Difficulty 0..2, indexing difficultyNames and computerDelays.
   */
  static int difficulty = 0;
  /**
   * Losses per side: entries 0..3 count side 0 towers destroyed by kind, 4 its broken shields, 5
   * the total and 6 the score; entries 7..13 hold the same for side 1. endGame fills 5, 6, 12 and
   * 13.
   */
  static int[] statCounts = new int[14];
  /**
   * Score per destroyed tower kind 0..3 and per broken shield at index 4.
   */
  static int[] scoreWeights = new int[] {5, 10, 25, 50, 75};
  /**
   * Game time when the match started; endGame turns it into the match length in ms.
   */
  static int startTime;
  static int endTime;
  /**
   * Match length limit in ms from the level string, 0 for no limit.
   */
  static int timeLimit;
  static String[] difficultyNames = new String[] {text(48), text(49), text(50)};
  static String[] mapNames = new String[] {text(34), text(35), text(36), text(37), text(38)};
  /**
   * Ten names and scores of the table for scoreSlot, loaded by openHighScores and dropped when the
   * table is closed.
   */
  static String[] highNames;
  static int[] highScores;
  static int scoreSlot;
  /**
   * Table position the new score was inserted at; the entered name goes there.
   */
  static int newRank;
  static int mapIndex = 0;
  static int fixedTime = 238;
  /**
   * Game time after which the computer may start its next upgrade.
   */
  static int nextUpgradeTime;
  static int upgradeInterval;
  /**
   * Sprite ids of built unit types, indexed by type − 1, plus 4 for right-side slots.
   */
  private static final byte[] iconIds = new byte[] {4, 2, 1, 3, 8, 6, 9, 7};
  /**
   * Money paid per type-1 unit on each payout, per side.
   */
  static int[] incomeAmount = new int[2];
  /**
   * Milliseconds between payouts per side.
   */
  static int[] incomeInterval = new int[2];
  /**
   * Ten lane digits from the level string; autoBuy picks one uniformly, so a lane listed four
   * times is picked four times as often.
   */
  static int[] lanePicks = new int[10];
  /**
   * Game time of each side's last payout.
   */
  static final int[] incomeTime = new int[2];
  /**
   * Total upgrades the computer will make: five lanes times its lane level cap.
   */
  static int expectedCount;
  /**
   * Upgrades the computer has started so far; its value picks both the code and the delay of the
   * next.
   */
  static int upgradeCounter;
  /**
   * Action being filled in each slot, -1 for none: 0..3 build, 4..7 launch a tower, 12 and up
   * upgrade.
   */
  static int[] unitAction = new int[8];
  /**
   * Shots waiting per side and lane, index unit base + lane, at most 9 each.
   */
  static int[] queuedShots = new int[8];
  /**
   * Game time of each slot's last fill step.
   */
  static int[] lastStepTime = new int[8];
  /**
   * True while a slot's action is filling; findFreeSlot and autoBuy skip active units.
   */
  static boolean[] unitActive = new boolean[8];
  /**
   * Highest upgrade level per lane, 0..4 for the left side and 5..9 for the right; all five lanes
   * of a side get the same cap.
   */
  private static int[] laneLevels = new int[10];
  /**
   * Current upgrade level per lane with the same layout as laneLevels; lane 4 is the shield and
   * returns to 0 when the shield breaks.
   */
  private static int[] laneUpgrades = new int[10];
  /**
   * Next shield attack time, and the shield animation state (-1 idle, 0 then 1 while attacking),
   * per side.
   */
  static int[] shieldTime = new int[2];
  static int[] shieldState = new int[2];
  /**
   * The computer's four opening unit kinds, digits 0..3.
   */
  static int[] buildOrder = new int[4];
  static int turnDelay;
  static int lastAutoTime;
  /**
   * True while no slot menu is open; fire or '*' then opens one, and the other keys move the slot
   * cursor.
   */
  static boolean menuClosed = true;
  /**
   * The side the player controls; the computer runs the other.
   */
  static boolean isLeftSide = true;
  /**
   * Cursor in the player's 2×2 grid: 0 and 1 on the top row, 2 and 3 on the bottom.
   */
  static int slotCursor = 0;
  // 20 records of 14 ints: kind, position, row, timers, hp and animation state
  static int[] towerSlots = new int[280];
  static int[] slotKindCounts = new int[12];
  /**
   * Screen y of each of the 12 tower rows; spawnTower gives kind 0 rows 9..11, kind 1 rows 6..8,
   * kind 2 rows 3..5 and kind 3 rows 0..2.
   */
  static int[] rowOffsets = new int[] {0, 6, 13, 19, 26, 32, 39, 45, 52, 58, 65, 71};
  /**
   * updateMenus recognises the choice by comparing the label text, not the index.
   */
  static String[] mainMenuItems = new String[] {text(0), text(2), text(3), text(4)};
  static int mainMenuSel;
  /**
   * 14 while a match runs and 15 for the menu screens; screenMode picks the screen within either.
   */
  static byte screenState;
  static byte screenMode;
  /**
   * While set, paint draws the sliding bubble over everything else.
   */
  static boolean transitionActive = false;
  /**
   * Dialog identity; 22 is the quit dialog whose second choice returns to the main menu.
   */
  static byte resultCode = 0;
  /**
   * Mode to go back to after a pause, a dialog or a bubble hand-off.
   */
  static byte returnMode = 0;
  /**
   * Label shown under the cover while a bubble or banner transition runs.
   */
  static String pendingText;
  /**
   * Text of the info box in mode 7; titleText, bodyText and buttonText are the three rows of the
   * mode 6 dialog.
   */
  String dialogText = null;
  String titleText = null;
  String bodyText;
  String buttonText;
  /**
   * drawInfoBox draws only when this is set and clears it, so the box is painted once per request.
   */
  static boolean dialogPending;
  /**
   * Selected dialog row: 0 is the body row (resume), 1 the button row.
   */
  static int dialogChoice;
  /**
   * Brightness of the selected-slot outline, bouncing between 128 and 255 in steps of 16.
   */
  static int pulseAlpha = 0;
  static int pulseStep = 16;
  /**
   * Kept between 0 and 9 by up and down on the main menu.
   */
  static int helpScroll;
  /**
   * Glyph height in pixels, used for vertical centring.
   */
  static int lineHeight = 5;
  /**
   * Frame table for the in-game sheet, filled by loadSheet; all drawing indexes into it by id.
   */
  static SpriteFrame[] sprites;
  /**
   * Characters in the order their glyph frames are assigned by setCharSet.
   */
  static String charSet = " АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯабвгдежзийклмнопрстуфхцчшщыъьэюя:.-!,*#$?1234567890()";
  static Image spriteSheet;
  static int aboutScroll;
  /**
   * First shown line of the story list, clamped by drawScrollList.
   */
  static int scrollOffset;
  static volatile Thread gameThread = null;
  /**
   * Milliseconds of play that advance only outside modes 0 and 6, so every timer stops during a
   * pause or dialog.
   */
  public static int gameTime = 0;
  public static int startMillis;
  /**
   * Game time when setMode last ran; end screens wait 2000 ms and the map bubble 1500 ms from it.
   */
  private static int modeEnterTime;
  /**
   * Sideways view slide: slideDir is -1, 0 or 1, slideStart the start time and slideTarget the key
   * that keeps the slide going.
   */
  static int slideOffset;
  static int slideDir;
  static int slideTarget;
  static int slideStart;
  /**
   * When false, banner and bubble animations are skipped and modes switch directly.
   */
  static boolean animate = true;
  /**
   * Two 71×5 label images; in mode 25 they slide across the box at x 28 for 400 ms before
   * bannerNextMode takes over.
   */
  static Image bannerCurrent = null;
  static Image bannerNext = null;
  static int bannerSide;
  static int bannerStart = 0;
  static int bannerX;
  static byte bannerNextMode;
  /**
   * Label bubble image and its slide: msgDir 0 slides in to the centre, 1 slides out to the left,
   * both over 400 ms.
   */
  static Image bubbleImage;
  static int msgStart;
  static int msgDir;
  static boolean msgDone = true;
  static int msgX;
  static int msgY;
  static int msgWidth;
  static int msgTarget;
  static TileMap map = new TileMap();
  public static int lastTick;
  /**
   * Images by resource path, so each image is created once until clearImageCache drops it.
   */
  static Hashtable imageCache;
  public static Random rng = new Random(System.currentTimeMillis());
  static int viewWidth = 128;
  static int spriteClipH = 128;
  /**
   * View offset into the 256 px wide field; 0 shows the left base and 128 the right.
   */
  static int scrollX = 0;
  static int scrollY = 0;
  /**
   * Current key: 1 up, 2 down, 3 left, 4 right, 9 fire, and 5, 6, 10, 11, 12 for other digit keys
   * and '*'; 0 when none. Handlers reset it once they act.
   */
  static int pendingKey = 0;
  /**
   * Game time of the last pulseAlpha step.
   */
  static int pulseTime = 0;
  /**
   * Game time when queued shots were last checked, every 500 ms.
   */
  static int fireTimer = 0;
  private static String[] helpLines;
  private static String[] aboutLines;
  private static String[] storyLines;
  /**
   * Story text per side and map; updateMenus picks entry side × 5 + map.
   */
  private static String[] pageTitles = new String[] {TextUtil.getText(57), TextUtil.getText(58), TextUtil.getText(59), TextUtil.getText(60), TextUtil.getText(61), TextUtil.getText(71), TextUtil.getText(72), TextUtil.getText(73), TextUtil.getText(74), TextUtil.getText(75), TextUtil.getText(62), TextUtil.getText(63), TextUtil.getText(64), TextUtil.getText(65), TextUtil.getText(66), TextUtil.getText(76), TextUtil.getText(77), TextUtil.getText(78), TextUtil.getText(79), TextUtil.getText(80)};
  /**
   * Message shown in the bottom panel instead of the menu, such as a price the player cannot
   * afford.
   */
  static String statusText;
  /**
   * Sheet path mapped to a table of frame key to SpriteFrame, built by loadAtlas.
   */
  static Hashtable atlasCache;
  TextUtil textUtil = new TextUtil();
  /**
   * Length of the name-entry alphabet; cursor values charSetLength and charSetLength + 1 stand for
   * the two buttons below the grid.
   */
  static final int charSetLength = "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ.".length();
  /**
   * Name typed on the name-entry screen, at most 8 characters.
   */
  static String nameBuffer = "";
  static int charCursor = 0;

  /**
   * The order matters: TextUtil.canvas and both caches must exist before loadAtlas and loadImage
   * use them, and sprites must be allocated before loadSheet fills it and setCharSet maps glyphs
   * into it. resetDefaults then opens the main menu.
   */
  public final void initGame() {
    TextUtil.canvas = this;
    imageCache = new Hashtable();
    atlasCache = new Hashtable();
    loadAtlas("/gfx.obj");
    sprites = new SpriteFrame[195];
    textUtil.loadSheet("/ingame.png", sprites);
    textUtil.setCharSet(charSet, sprites);
    spriteSheet = loadImage("/ingame.png");
    resetDefaults();
    loadTextLists();
  }

  private final void resetDefaults() {
    screenState = 15;
    screenMode = 16;
    mainMenuSel = 0;
  }

  /**
   * Adds the wall-clock time since the last call to gameTime except in pause mode 0 and dialog
   * mode 6. lastTick moves forward either way, so time spent paused is never added later; 50 ms in
   * a dialog leaves gameTime as it was.
   */
  private final void updateClock() {
    int now = (int)(System.currentTimeMillis() - startMillis);
    if (lastTick != now) {
      int delta = now - lastTick;
      if (screenMode != 0 && screenMode != 6) {
        gameTime += delta;
      }

      lastTick = now;
    }
  }

  /**
   * No sleep is used: callSerially runs this again after the queued repaint, so the loop runs once
   * per frame on the display thread.
   */
  public final void run() {
    tick();
    updateClock();
    repaint();
    Display.getDisplay(War2056.getInstance()).callSerially(this);
  }

  /**
   * Synchronized with paint and the key handlers so game state does not change mid-frame.
   */
  public final synchronized void tick() {
    if (screenState == 14) {
      if (screenMode != 0 && screenMode != 6) {
        updateGame();
      }

      handleInput();
    } else {
      updateMenus();
    }

  }

  /**
   * Draws the map, the eight unit slots at fixed world x (left 0 and 38, right 180 and 218),
   * shields, towers row by row, effects, the bottom panel and the bars. World x becomes screen x
   * by subtracting scrollX.
   */
  final void drawGame(Graphics graphics) {
    // unitBase indexes the eight-entry slot arrays, fundBase the ten-entry lane arrays of the
    // player's side.
    int unitBase = isLeftSide ? 0 : 4;
    int fundBase = isLeftSide ? 0 : 5;
    spriteClipH = 78;
    textUtil.drawMap(map, scrollX + 16, scrollY + 24, 0, 0, 128, 78, graphics);
    spriteClipH = 128;
    // A 38 px slot at world x 0 is on screen only while scrollX is below 38; the other slots use
    // the same test with their own x.
    if (scrollX < 38) {
      drawUnitSlot(graphics, 0, -scrollX, 34, isLeftSide && slotCursor == 0 && scrollX == 0);
    }

    if (scrollX < 76) {
      drawUnitSlot(graphics, 1, 38 - scrollX, 34, isLeftSide && slotCursor == 1 && scrollX == 0);
    }

    int coinX = 19 - scrollX + 3;
    int coinY = 56 - sprites[5].height + 8;
    if (scrollX < 57 && shieldOwned[0]) {
      drawSprite(graphics, 5, coinX, coinY);
    }

    // Shield attack frames: 163 + state for the left shield, 161 + state for the right, drawn
    // beside the shield icon.
    int leftShield = shieldState[0];
    if (-1 != leftShield) {
      int spriteIdx = leftShield + 163;
      int spriteH = sprites[spriteIdx].height;
      drawSprite(graphics, spriteIdx, coinX + sprites[5].width, coinY + 5 - spriteH / 2);
    }

    if (scrollX < 38) {
      drawUnitSlot(graphics, 2, -scrollX, 56, isLeftSide && slotCursor == 2 && scrollX == 0);
    }

    if (scrollX < 76) {
      drawUnitSlot(graphics, 3, 38 - scrollX, 56, isLeftSide && slotCursor == 3 && scrollX == 0);
    }

    if (180 - scrollX < 128) {
      drawUnitSlot(graphics, 4, 180 - scrollX, 34, !isLeftSide && slotCursor == 0 && scrollX >= 128);
    }

    if (218 - scrollX < 128) {
      drawUnitSlot(graphics, 5, 218 - scrollX, 34, !isLeftSide && slotCursor == 1 && scrollX >= 128);
    }

    int coin1X = 199 - scrollX + 3;
    int coin1Y = 56 - sprites[10].height + 8;
    if (199 - scrollX < 128 && shieldOwned[1]) {
      drawSprite(graphics, 10, coin1X, coin1Y);
    }

    int rightShield = shieldState[1];
    if (-1 != rightShield) {
      int spriteIdx = rightShield + 161;
      drawSprite(graphics, spriteIdx, coin1X - sprites[spriteIdx].width, coin1Y + 4 - sprites[spriteIdx].height / 2);
    }

    if (180 - scrollX < 128) {
      drawUnitSlot(graphics, 6, 180 - scrollX, 56, !isLeftSide && slotCursor == 2 && scrollX >= 128);
    }

    if (218 - scrollX < 128) {
      drawUnitSlot(graphics, 7, 218 - scrollX, 56, !isLeftSide && slotCursor == 3 && scrollX >= 128);
    }

    // Rows are drawn top to bottom, so towers on lower rows are painted over those above.
    for(int row = 0; row < rowOffsets.length; ++row) {
      for(int base = 0; base < 280; base += 14) {
        int kind = towerSlots[base];
        if (-1 != kind && row == towerSlots[base + 2]) {
          // Right-side records count position from their own end, so they are mirrored as 96 −
          // pos; adding 76 gives world x. A right tower at pos 10 is drawn at world x 162.
          int posX = base < 140 ? towerSlots[base + 1] : 96 - towerSlots[base + 1];
          int rowY = rowOffsets[towerSlots[base + 2]];
          int span = towerSlots[base + 10];
          posX += 76;
          if (posX + span >= scrollX && posX < scrollX + 128) {
            drawSprite(graphics, getTowerFrame(base), posX - scrollX, rowY);
            int frameOff = 0;
            // gameTime % 100 > 50 flips every 50 ms, giving the mounted crew a flicker.
            if (screenMode == 14 || screenMode == 8) {
              frameOff = gameTime % 100 > 50 ? 0 : 1;
            }

            if (kind == 2) {
              if (base < 140) {
                frameOff += 11;
              } else {
                frameOff += 16;
              }

              drawSprite(graphics, frameOff, posX + 1 - scrollX, rowY - 4);
            } else if (kind == 3) {
              if (base < 140) {
                frameOff += 63;
                drawSprite(graphics, frameOff, posX - 12 - scrollX, rowY + 2);
              } else {
                frameOff += 65;
                drawSprite(graphics, frameOff, posX + 20 - scrollX, rowY + 2);
              }
            }

            // Hit flash from tryAttack, drawn centred on the tower.
            int extra = towerSlots[base + 11];
            if (-1 != extra) {
              int extraId = extra + 156;
              drawSprite(graphics, extraId, posX + (span >> 1) - (sprites[extraId].width >> 1) - scrollX, rowY);
            }

            // Attack animation state; the left side uses icons 87 − rank and the right side 85 −
            // rank, placed at the facing edge of each kind.
            int rank = towerSlots[base + 12];
            if (-1 != rank) {
              if (base < 140) {
                if (kind == 0) {
                  drawSprite(graphics, 87 - rank, posX + span - scrollX, rowY + 1);
                } else if (kind == 1) {
                  if (rank == 0) {
                    drawSprite(graphics, 167, posX + span - scrollX, rowY + 1);
                  } else {
                    drawSprite(graphics, 168, posX + span - scrollX, rowY + 0);
                  }
                } else if (kind == 2) {
                  drawSprite(graphics, 87 - rank, posX + span - scrollX, rowY + 6);
                } else if (kind == 3) {
                  drawSprite(graphics, 87 - rank, posX + 13 - scrollX, rowY + 5);
                }
              } else {
                int iconId = 85 - rank;
                if (kind == 0) {
                  drawSprite(graphics, iconId, posX - sprites[iconId].width - scrollX, rowY + 1);
                } else if (kind == 1) {
                  int yAdj = 1;
                  int spriteId;
                  if (rank == 0) {
                    spriteId = 165;
                  } else {
                    spriteId = 166;
                    yAdj = 0;
                  }

                  drawSprite(graphics, spriteId, posX - sprites[spriteId].width - scrollX, rowY + yAdj);
                } else if (kind == 2) {
                  drawSprite(graphics, iconId, posX - sprites[iconId].width - scrollX, rowY + 6);
                } else if (kind == 3) {
                  drawSprite(graphics, iconId, posX + 6 - scrollX, rowY + 5);
                }
              }
            }
          }
        }
      }
    }

    // Effects are scanned from the last record down, the same order spawnEffect fills them.
    for(int row = effects.length - 8; row >= 0; row -= 8) {
      int type = effects[row + 0];
      if (-1 != type) {
        int effX = effects[row + 1];
        // Drops (types below 8) use frames 172 or 169 plus (type & 3) minus 1 when nonzero, so
        // type 3 uses 174; field 3 holds the current y.
        if (type < 8) {
          if (effX + 4 >= scrollX && effX < scrollX + 128) {
            int frameBase = 172;
            if (type > 4) {
              frameBase -= 3;
            }

            int frameOff;
            if ((frameOff = type & 3) != 0) {
              --frameOff;
            }

            drawSprite(graphics, frameBase + frameOff, effX - scrollX, effects[row + 3]);
          }
        } else {
          // Fragments keep their step in field 3, -1 until their delayed start, so they stay
          // hidden. Types 9 and 10 use frames 158 + step centred on y; the rest use 67 + step
          // resting on y.
          int spriteId = effects[row + 3];
          int spriteY = effects[row + 2];
          if (-1 != spriteId) {
            if (type != 10 && type != 9) {
              spriteId += 67;
              SpriteFrame frame = sprites[spriteId];
              if (effX + (frame.width >> 1) >= scrollX && effX < scrollX + 128) {
                drawSprite(graphics, spriteId, effX - (frame.width >> 1) - scrollX, spriteY - frame.height);
              }
            } else {
              int frameId = spriteId + 158;
              SpriteFrame frame = sprites[frameId];
              if (effX + (frame.width >> 1) >= scrollX && effX < scrollX + 128) {
                drawSprite(graphics, frameId, effX - (frame.width >> 1) - scrollX, spriteY - (frame.height >> 1));
              }
            }
          }
        }
      }
    }

    // In slide mode the two arrows swing: 10 − (gameTime % 1000) / 100 runs 10..1 and values above
    // 5 fold back, so at 300 ms it gives 3.
    if (screenMode == 8) {
      int wobble;
      if ((wobble = 10 - gameTime % 1000 / 100) > 5) {
        wobble = 10 - wobble;
      }

      drawSprite(graphics, 82, 42 + wobble, 10);
      drawSprite(graphics, 83, 85 - wobble - 6, 10);
    }

    // The panel is repainted only here; setting needsRedraw makes changes show on the next frame.
    if (needsRedraw || gameTime - lastRedrawTime > 2000) {
      lastRedrawTime = gameTime;
      needsRedraw = false;
      graphics.setColor(0);
      graphics.fillRect(0, 78, 128, 86);
      graphics.setColor(15589446);
      graphics.drawLine(0, 78, 128, 78);
      graphics.drawLine(0, 86, 128, 86);
      drawSprite(graphics, 79, 0, 87);
      if (menuItems != null) {
        // Up to four boxes at x 7 + 18 × slot, coloured red for the left side and yellow for the
        // right, with the selected box's colours swapped.
        for(int slot = 0; slot < 4 && slot < menuItems.length; ++slot) {
          int itemX = 7 + slot * 18;
          drawSprite(graphics, menuIcons[menuScroll + slot], itemX + 1, 90);
          int lineColor;
          int boxColor;
          if (isLeftSide) {
            if (slot == menuCursor) {
              lineColor = 7340032;
              boxColor = 16711680;
            } else {
              boxColor = 7340032;
              lineColor = 16711680;
            }
          } else if (slot == menuCursor) {
            lineColor = 7368704;
            boxColor = 16776960;
          } else {
            boxColor = 7368704;
            lineColor = 16776960;
          }

          graphics.setColor(boxColor);
          graphics.drawRect(itemX, 90, 16, 15);
          graphics.setColor(lineColor);
          graphics.drawLine(itemX, 90, itemX + 15 + 1, 90);
          graphics.drawLine(itemX, 90, itemX, 105);
          int kind;
          // Sell items get one marker; upgrade codes show (code − 12) / 5 + 1 bars, so code 17
          // (lane 0 at level 1) shows two; shot items show the queued count and the lane's level.
          if ((kind = menuItems[menuScroll + slot]) >= 8 && kind <= 11) {
            drawSprite(graphics, 146, itemX + 1, 91);
          } else if (kind >= 12) {
            int count = (kind - 12) / 5;

            for(int step = 0; step <= count; ++step) {
              drawSprite(graphics, 147, itemX + 1, 100 - 5 * step);
            }
          } else if (kind >= 4 && kind <= 7) {
            int lane = kind - 4;
            int level;
            if ((level = queuedShots[unitBase + lane]) != 0) {
              graphics.setColor(0);
              graphics.fillRect(itemX + 18 - 5 - 4, 91, 7, 7);
              drawSprite(graphics, 49 + level, itemX + 18 - 5 - 3, 92);
            }

            int upgrade;
            if ((upgrade = laneUpgrades[fundBase + lane]) != 0) {
              drawSprite(graphics, 151 + upgrade, itemX + 2, 92);
            }
          }
        }

        if (menuScroll != 0) {
          drawSprite(graphics, 80, 1, 93);
        }

        if (menuScroll + 4 < menuItems.length) {
          drawSprite(graphics, 81, 80, 93);
        }

        drawCenteredText(graphics, menuLabels[menuScroll + menuCursor], 0, 80, 128, 5);
      } else if (statusText != null) {
        drawCenteredText(graphics, statusText, 0, 80, 128, 5);
      }

      int moneyVal;
      // Clamped so four digit sprites suffice: 3725 draws as 3, 7, 2, 5 from sprites 99 + digit.
      if ((moneyVal = isLeftSide ? money[0] : money[1]) > 9999) {
        moneyVal = 9999;
      }

      drawSprite(graphics, 99 + moneyVal / 1000, 95, 91);
      int rest = moneyVal % 1000;
      drawSprite(graphics, 99 + rest / 100, 102, 91);
      int rest2 = rest % 100;
      drawSprite(graphics, 99 + rest2 / 10, 109, 91);
      drawSprite(graphics, 99 + rest2 % 10, 116, 91);
      int side = isLeftSide ? 0 : 1;
      // The clip limits the bar image to 23 × funds / capacity pixels; 1700 of 2000 gives 19.
      graphics.setClip(100, 100, 23 * laneFunds[side] / laneCapacity[side], 5);
      drawSpriteImage(graphics, 151, 100, 100, 0);
      if (!menuClosed) {
        drawSprite(graphics, 179, 36, 111);
      }
    }

    // laneSide is the opponent, whose bar sits at world x 10 or 190 above its base and is drawn
    // only when that part of the field is on screen.
    int laneSide = isLeftSide ? 1 : 0;
    int barX = 10;
    if (1 == laneSide) {
      barX = 190;
    }

    if (barX + 23 >= scrollX && barX < scrollX + 128) {
      graphics.setColor(0);
      graphics.setClip(barX - scrollX, 16, 23, 5);
      graphics.fillRect(barX - scrollX, 16, 23, 5);
      graphics.setClip(barX - scrollX, 16, 23 * laneFunds[laneSide] / laneCapacity[laneSide], 5);
      drawSpriteImage(graphics, 151, barX - scrollX, 16, 0);
    }

    for(int slot = 0; slot < 4; ++slot) {
      // The player's four fill bars, 28 px wide at fillLevel 100.
      graphics.setClip(95, 110 + slot * 4, fillLevel[unitBase + slot] * 28 / 100, 3);
      drawSpriteImage(graphics, 150, 95, 110 + slot * 4, 0);
    }

  }

  /**
   * Every 100 ms of play the outline brightness moves 16 steps, reversing at 255 and 128. The
   * match view gets pause, end, dialog or info overlays; the menu states map screenMode to one
   * screen drawer.
   */
  public final synchronized void paint(Graphics graphics) {
    graphics.setClip(0, 0, 128, 128);
    if (gameTime - pulseTime >= 100 && screenMode == 14) {
      pulseTime = gameTime;
      pulseAlpha += pulseStep;
      if (255 < pulseAlpha) {
        pulseAlpha = 255;
        pulseStep = -16;
      } else if (128 > pulseAlpha) {
        pulseAlpha = 128;
        pulseStep = 16;
      }
    }

    if (screenState == 14) {
      drawGame(graphics);
      spriteClipH = 128;
      if (screenMode == 0) {
        drawPopup(graphics, text(12));
      } else if (screenMode == 1) {
        drawPopup(graphics, text(28));
      } else if (screenMode == 30) {
        drawPopup(graphics, text(81));
      } else if (screenMode == 6) {
        drawDialog(graphics);
      } else if (screenMode == 7) {
        drawInfoBox(graphics);
      }

      spriteClipH = 128;
    } else {
      spriteClipH = 128;
      if (screenMode != 18 && screenMode != 17) {
        // Modes 17 and 18 scroll the story text; the listed modes show the cover with a label; 19
        // and 31 show the loading text; 20 help, 21 about, 2 results, 4 table and 29 name entry.
        if (screenMode != 16 && screenMode != 25 && screenMode != 24 && screenMode != 23 && screenMode != 28 && screenMode != 3 && screenMode != 5 && screenMode != 9 && screenMode != 10 && screenMode != 11 && screenMode != 12) {
          if (screenMode != 19 && screenMode != 31) {
            if (screenMode == 20) {
              drawList(graphics, helpLines, 0);
            } else if (screenMode == 21) {
              drawList(graphics, aboutLines, aboutScroll);
            } else if (screenMode == 2) {
              drawResults(graphics);
            } else if (screenMode == 4) {
              drawStatsPage(graphics);
            } else if (screenMode == 29) {
              drawNameEntry(graphics);
            }
          } else {
            drawHelpPage(graphics);
            // Clearing it here, after the loading text is drawn, lets updateMenus run loadLevel on
            // a later tick.
            inputBlocked = false;
          }
        } else {
          drawTitleScreen(graphics);
        }
      } else {
        drawScrollList(graphics);
      }
    }

    // The bubble is drawn last so it covers both the game and the menus.
    if (transitionActive) {
      graphics.setClip(0, 0, 128, 128);
      drawBubble(graphics);
    }

  }

  /**
   * The new thread runs run() once; after that run() keeps requeuing itself with callSerially. The
   * clock restarts at 0.
   */
  final synchronized void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
    startMillis = (int)System.currentTimeMillis();
    gameTime = 0;
    lastTick = 0;
  }

  /**
   * Each path is created once and kept in imageCache; clearImageCache drops the menu images so
   * they are loaded again when next needed.
   */
  public final Image loadImage(String path) {
    Image image;
    if ((image = (Image)imageCache.get(path)) == null) {
      try {
        image = Image.createImage(path);
      } catch (IOException ignored) {
      }

      imageCache.put(path, image);
      return image;
    } else {
      return image;
    }
  }

  /**
   * Reads a header string (ignored), a sheet count, then per sheet a name and its frames as key,
   * width, height, y offset and x offset. The table is stored under "/" + name with its last four
   * characters replaced by ".png", so "units.xyz" becomes "/units.png".
   */
  public final void loadAtlas(String path) {
    DataInputStream stream = null;
    try {
      atlasCache.clear();
      stream = new DataInputStream(this.getClass().getResourceAsStream(path));
      textUtil.readString(stream);
      int count = textUtil.readInt(stream);

      for(int i = 0; i != count; ++i) {
        Hashtable hashtable = new Hashtable();
        String name = textUtil.readString(stream);
        int frameCount = textUtil.readInt(stream);

        for(int j = 0; j != frameCount; ++j) {
          int frameKey = textUtil.readInt(stream);
          int width = textUtil.readInt(stream);
          int height = textUtil.readInt(stream);
          int offsetY = textUtil.readInt(stream);
          int offsetX = textUtil.readInt(stream);
          hashtable.put(new Integer(frameKey), new SpriteFrame(width, height, offsetY, offsetX));
        }

        String sheetPath = "/" + name.substring(0, name.length() - 4) + ".png";
        atlasCache.put(sheetPath, hashtable);
      }
    } catch (IOException e) {
      System.err.println(e.toString());
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
    }

  }

  /**
   * gameAction 8 is FIRE and key code 53 is the '5' key.
   */
  final boolean isPlayKey(int keyCode, int gameAction) {
    return keyCode == 10 || keyCode == 9 || gameAction == 8 || keyCode == 53;
  }

  /**
   * handleInput runs at once so in-game keys react without waiting for the next tick; menu screens
   * read pendingKey in updateMenus instead.
   */
  protected final synchronized void keyPressed(int keyCode) {
    pendingKey = mapKeyCode(keyCode);
    if (pendingKey != 0) {
      handleInput();
    }

  }

  /**
   * Clearing on release is what stops a view slide: updateSlide sees the key no longer matches its
   * target.
   */
  protected final synchronized void keyReleased(int keyCode) {
    pendingKey = 0;
  }

  /**
   * Direction game actions win over the digit keys; getGameAction can throw for unmapped codes,
   * which is treated as no action. '2', '8', '4' and '6' act as arrows, '1', '3', '7', '9' and '*'
   * get their own codes, and '5' or fire map to 9.
   */
  private final int mapKeyCode(int keyCode) {
    int gameAction = 0;

    try {
      gameAction = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      System.err.println(e.toString());
    }

    switch (gameAction) {
      case 1:
        return 1;
      case 2:
        return 3;
      case 5:
        return 4;
      case 6:
        return 2;
      default:
        switch (keyCode) {
          case 42:
            return 12;
          case 49:
            return 5;
          case 50:
            return 1;
          case 51:
            return 6;
          case 52:
            return 3;
          case 54:
            return 4;
          case 55:
            return 10;
          case 56:
            return 2;
          case 57:
            return 11;
          default:
            if (this.isPlayKey(keyCode, gameAction)) {
              return 9;
            }

            return 0;
        }
    }
  }

  /**
   * Modes 1 and 30 are end messages drawn over the match, so they keep screenState; any other mode
   * switches to the menu state 15.
   */
  final synchronized void setMode(byte mode) {
    modeEnterTime = gameTime;
    if (mode != 1 && mode != 30) {
      screenState = 15;
    }

    scrollOffset = 0;
    screenMode = mode;
  }

  /**
   * The label under the cover depends on the mode: side, difficulty or map choice, or pendingText
   * during bubble hand-offs. Mode 25 instead draws both banner images inside a 71×5 clip so one
   * slides out as the other slides in.
   */
  final void drawTitleScreen(Graphics graphics) {
    graphics.drawImage(this.loadImage("/cover.png"), 0, 0, 0);
    String label = mainMenuItems[mainMenuSel];
    if (screenMode == 24) {
      label = isLeftSide ? text(9) : text(10);
    } else if (screenMode == 3) {
      label = difficultyNames[difficulty];
    } else if (screenMode == 10) {
      label = mapNames[mapIndex];
    }

    if (screenMode == 28 || screenMode == 5 || screenMode == 9 || screenMode == 11 || screenMode == 12 || screenMode == 23 && returnMode != 24) {
      label = pendingText;
    }

    if (screenMode != 25) {
      drawCenteredText(graphics, label, 0, 113, 128, lineHeight);
    } else {
      graphics.setClip(28, 113, 71, 5);
      if (-1 == bannerSide) {
        graphics.drawImage(bannerCurrent, bannerX, 113, 0);
        graphics.drawImage(bannerNext, bannerX + 71, 113, 0);
      } else {
        graphics.drawImage(bannerCurrent, bannerX, 113, 0);
        graphics.drawImage(bannerNext, bannerX - 71, 113, 0);
      }
    }

  }

  /**
   * Frees the menu images, the map data and the transition images, then asks for garbage
   * collection, so the heap is free before the next screen loads.
   */
  private final synchronized void clearImageCache() {
    if (imageCache.containsKey("/cover.png")) {
      imageCache.remove("/cover.png");
    }

    if (imageCache.containsKey("/set1.png")) {
      imageCache.remove("/set1.png");
    }

    if (imageCache.containsKey("/set2.png")) {
      imageCache.remove("/set2.png");
    }

    if (imageCache.containsKey("/set3.png")) {
      imageCache.remove("/set3.png");
    }

    map.tiles = null;
    map.cells = null;
    map.layout = null;
    bubbleImage = null;
    bannerCurrent = null;
    bannerNext = null;
    Runtime.getRuntime().gc();
  }

  /**
   * '0'..'9' give 0..9 and letters from 'A' give 10 upward, so 'B' gives 11.
   */
  static final int toDigitValue(int ch) {
    return ch < 65 ? ch - 48 : ch - 65 + 10;
  }

  /**
   * Reads four characters starting at index as decimal digits: "3725" gives 3725.
   */
  static final int parseFourDigits(String text, int index) {
    return toDigitValue(text.charAt(index++)) * 1000 + toDigitValue(text.charAt(index++)) * 100 + toDigitValue(text.charAt(index++)) * 10 + toDigitValue(text.charAt(index));
  }

  static final int parseTwoDigits(String text, int index) {
    return toDigitValue(text.charAt(index++)) * 10 + toDigitValue(text.charAt(index));
  }

  /**
   * Fields sit at fixed offsets in levelData[mapIndex]: map digit, two unlock groups, two money
   * values, two lane caps, four capacities, two build orders, two income amounts and two
   * intervals, ten lane picks and the time limit. Capacities, build orders and income are swapped
   * by isLeftSide so the player's entry comes first.
   */
  final void loadLevel() {
    alarmTime = -1;
    updateClock();

    // Frees every tower record and, below, every effect, so nothing from the last match remains.
    for(int slotBase = 0; slotBase < 280; slotBase += 14) {
      towerSlots[slotBase] = -1;
    }

    for(int kind = 0; kind < 12; ++kind) {
      slotKindCounts[kind] = 0;
    }

    String levelStr;
    // The first character names the map file, so '1' loads "/map1.map".
    char mapChar = (levelStr = levelData[mapIndex]).charAt(0);
    textUtil.loadMap("/map" + mapChar + ".map", map);

    for(int i = 0; i < 2; ++i) {
      unlockCount[i] = 0;
      shieldOwned[i] = false;
      shieldState[i] = -1;
      incomeUnits[i] = 0;
    }

    // Offset 2 skips the map digit and its separator; each following ++pos skips an '_'.
    int pos = 2;

    int idx;
    for(idx = 0; idx < 4; ++idx) {
      slotUnlocked[idx] = levelStr.charAt(pos++) == '1';
      if (slotUnlocked[idx]) {
        ++unlockCount[0];
      }
    }

    ++pos;

    for(; idx < 8; ++idx) {
      slotUnlocked[idx] = levelStr.charAt(pos++) == '1';
      if (slotUnlocked[idx]) {
        ++unlockCount[1];
      }
    }

    ++pos;
    money[0] = parseFourDigits(levelStr, pos);
    money[1] = parseFourDigits(levelStr, pos + 5);
    pos += 10;
    expectedCount = 0;
    upgradeCounter = 0;
    // idx now holds the left lane cap and rightLevel the right cap; both arrays of five lanes get
    // them.
    idx = toDigitValue(levelStr.charAt(pos++));
    ++pos;
    int rightLevel = toDigitValue(levelStr.charAt(pos++));
    ++pos;
    int laneIdx;
    for(laneIdx = 0; laneIdx < 5; ++laneIdx) {
      laneLevels[laneIdx] = idx;
      if (!isLeftSide) {
        // expectedCount adds the computer side's cap for each of its five lanes, so a cap of 3
        // gives 15 upgrades.
        expectedCount += idx;
      }
    }

    for(; laneIdx < 10; ++laneIdx) {
      laneLevels[laneIdx] = rightLevel;
      if (isLeftSide) {
        expectedCount += rightLevel;
      }
    }

    // For the first level, a left player gets capacities from the first and fourth values (2000
    // and 2000), a right player from the second and third (2000 and 1700); pos ends at the build
    // order fields either way.
    if (isLeftSide) {
      laneCapacity[0] = parseFourDigits(levelStr, pos);
      laneFunds[0] = laneCapacity[0];
      pos = pos + 15;
      laneCapacity[1] = parseFourDigits(levelStr, pos);
      laneFunds[1] = laneCapacity[1];
      pos = pos + 5;
    } else {
      pos = pos + 5;
      laneCapacity[1] = parseFourDigits(levelStr, pos);
      laneFunds[1] = laneCapacity[1];
      pos = pos + 5;
      laneCapacity[0] = parseFourDigits(levelStr, pos);
      laneFunds[0] = laneCapacity[0];
      pos = pos + 10;
    }

    // Skipping five characters makes a left player read the second build order, the one for the
    // computer's right side.
    if (isLeftSide) {
      pos = pos + 5;
    }

    for(int i = 0; i < 4; ++i) {
      buildOrder[i] = levelStr.charAt(pos++) - 48;
    }

    if (!isLeftSide) {
      pos = pos + 5;
    }

    // Income follows: for the first level the first amount (25) and first interval (03, that is
    // 3000 ms) go to the player and the second pair (400, 20000 ms) to the computer.
    ++pos;
    if (isLeftSide) {
      incomeAmount[0] = parseFourDigits(levelStr, pos);
      pos = pos + 5;
      incomeAmount[1] = parseFourDigits(levelStr, pos);
      pos = pos + 5;
      incomeInterval[0] = parseTwoDigits(levelStr, pos) * 1000;
      pos = pos + 3;
      incomeInterval[1] = parseTwoDigits(levelStr, pos) * 1000;
    } else {
      incomeAmount[1] = parseFourDigits(levelStr, pos);
      pos = pos + 5;
      incomeAmount[0] = parseFourDigits(levelStr, pos);
      pos = pos + 5;
      incomeInterval[1] = parseTwoDigits(levelStr, pos) * 1000;
      pos = pos + 3;
      incomeInterval[0] = parseTwoDigits(levelStr, pos) * 1000;
    }

    pos = pos + 3;

    for(int i = 0; i < 10; ++i) {
      lanePicks[i] = levelStr.charAt(pos++) - 48;
      laneUpgrades[i] = 0;
    }

    ++pos;
    // The last field is in seconds, so "0360" gives 360000 ms and "0000" no limit.
    timeLimit = parseFourDigits(levelStr, pos) * 1000;
    // The computer's turn and upgrade intervals come from the difficulty.
    turnDelay = computerDelays[difficulty];
    lastAutoTime = 0;
    upgradeInterval = computerDelays[3 + difficulty];
    nextUpgradeTime = gameTime + upgradeInterval;

    for(int i = 0; i < 8; ++i) {
      queuedShots[i] = 0;
      unitAction[i] = -1;
      unitTypes[i] = 0;
      unitActive[i] = false;
      fillLevel[i] = 0;
      lastStepTime[i] = 0;
    }

    for(int i = 0; i < effects.length; i = i + 8) {
      effects[i] = -1;
    }

    // Start the view over the player's own base.
    scrollY = 0;
    if (isLeftSide) {
      scrollX = 0;
    } else {
      scrollX = 128;
    }

    menuItems = null;
    statusText = null;
    playerUnits = 0;
    computerUnits = 0;
    buildIndex = 0;

    for(int i = statCounts.length - 1; i >= 0; --i) {
      statCounts[i] = 0;
    }

    startTime = gameTime;
    // Score slot 1..30: 0 or 15 for the side, plus 5 per difficulty, plus the map, plus 1. Right
    // side, difficulty 1, map 2 gives 23. Names are stored under 30 + slot.
    scoreSlot = isLeftSide ? 0 : 15;
    // The existing slot comment applies; this sum ranges over 1..30.
    scoreSlot += difficulty * 5 + mapIndex + 1;
    menuClosed = true;
    nameBuffer = "";
    needsRedraw = true;
  }

  /**
   * Clamps the offset to 0..length − 14 so the 14-line window stays full; with fewer than 14 lines
   * it ends at 0.
   */
  private final void drawScrollList(Graphics graphics) {
    if (scrollOffset > storyLines.length - 14) {
      scrollOffset = storyLines.length - 14;
    }

    if (scrollOffset < 0) {
      scrollOffset = 0;
    }

    drawList(graphics, storyLines, scrollOffset);
  }

  private final void drawHelpPage(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 128);
    drawCenteredText(graphics, text(5), 0, 0, 128, 128);
  }

  private final void drawList(Graphics graphics, String[] lines, int offset) {
    fillPanel(graphics, 0, 0, 128, 128);

    for(int i = 0; i < 14; ++i) {
      if (i + offset < lines.length && i + offset >= 0) {
        if (i + offset == 0) {
          drawCenteredText(graphics, lines[i + offset], 0, 10, 128, 8);
        } else {
          textUtil.drawString(graphics, 0, 4, 10 + i * 8, sprites, lines[i + offset]);
        }

        graphics.setColor(16711680);
      }
    }

  }

  /**
   * Help and about text are wrapped once to 120 px lines.
   */
  final void loadTextLists() {
    aboutLines = TextUtil.wrapText(text(55), 120);
    helpLines = TextUtil.wrapText(text(56), 120);
  }

  /**
   * Mode 25 is the banner slide that hands over to bannerNextMode after 400 ms; the other modes
   * form the new-game chain 16 → 23/24 side → 5 → 9/23/3 difficulty → 11 → 12/23/10 map → 28 → 27
   * → 17 story → 19 load.
   */
  private final void updateMenus() {
    if (screenMode == 25) {
      int elapsed;
      if ((elapsed = gameTime - bannerStart) > 400) {
        bannerCurrent = bannerNext;
        screenMode = bannerNextMode;
      } else if (-1 == bannerSide) {
        // Sliding left moves the current banner from x 28 to −43 in 400 ms; at 200 ms it is at −7
        // and the next, drawn 71 px to its right, at 64.
        bannerX = 28 - 71 * elapsed / 400;
      } else {
        bannerX = 28 + 71 * elapsed / 400;
      }

    } else {
      if (screenMode == 16) {
        if (animate && bannerCurrent == null) {
          // The first banner is created lazily so later slides have a current image to move out.
          bannerCurrent = makeBanner(mainMenuItems[mainMenuSel]);
        }

        if (pendingKey == 3) {
          --mainMenuSel;
          if (mainMenuSel < 0) {
            mainMenuSel = mainMenuItems.length - 1;
          }

          if (animate) {
            startBanner(mainMenuItems[mainMenuSel], -1, 0, (byte)16);
          }
        } else if (pendingKey == 4) {
          ++mainMenuSel;
          if (mainMenuSel >= mainMenuItems.length) {
            mainMenuSel = 0;
          }

          if (animate) {
            startBanner(mainMenuItems[mainMenuSel], 1, 0, (byte)16);
          }
        } else if (pendingKey == 2) {
          if (9 != helpScroll) {
            ++helpScroll;
          }
        } else if (pendingKey == 1 && helpScroll != 0) {
          --helpScroll;
        }

        // New game slides in the side-choice bubble and lands in mode 24 through 23; without
        // animation it goes straight to 24. Exit clears gameThread and destroys the app.
        if (pendingKey == 9) {
          if (mainMenuItems[mainMenuSel].equals(text(0))) {
            isLeftSide = true;
            if (animate) {
              makeBubble(text(11));
              showBubble(0, -msgWidth, 92);
              returnMode = 24;
              pendingText = text(9);
              screenMode = 23;
            } else {
              showBubble(0, 128 - msgWidth >> 1, 92);
              msgDone = true;
              screenMode = 24;
            }
          } else if (mainMenuItems[mainMenuSel].equals(text(3))) {
            setMode((byte)20);
          } else if (mainMenuItems[mainMenuSel].equals(text(2))) {
            aboutScroll = 0;
            setMode((byte)21);
          } else if (mainMenuItems[mainMenuSel].equals(text(4))) {
            try {
              gameThread = null;
              War2056.getInstance().destroyApp(true);
              War2056.getInstance().notifyDestroyed();
            } catch (MIDletStateChangeException ignored) {
            }
          }
        }

        pendingKey = 0;
      } else if (screenMode == 20) {
        if (pendingKey == 9) {
          setMode((byte)16);
          pendingKey = 0;
        }
      } else if (screenMode == 21) {
        if (pendingKey == 1) {
          --aboutScroll;
        }

        if (pendingKey == 2) {
          ++aboutScroll;
        }

        if (pendingKey == 9) {
          setMode((byte)16);
        }

        pendingKey = 0;
      } else if (screenMode == 23) {
        if (msgDone) {
          startBanner(pendingText, -1, 0, returnMode);
        }
      } else if (screenMode == 24) {
        // Left or right toggles the side; fire slides the bubble out and moves on to mode 5, which
        // brings in the difficulty bubble.
        if (pendingKey != 3 && pendingKey != 4) {
          if (pendingKey == 9) {
            if (animate) {
              showBubble(1, msgX, 92);
            }

            pendingText = isLeftSide ? text(9) : text(10);
            screenMode = 5;
            pendingKey = 0;
          }
        } else {
          isLeftSide = !isLeftSide;
          if (animate) {
            int dir = -1;
            if (pendingKey == 4) {
              dir = 1;
            }

            String label = text(10);
            if (isLeftSide) {
              label = text(9);
            }

            startBanner(label, dir, 0, (byte)24);
          }
        }
      } else if (screenMode == 3) {
        // Left steps difficulty up and right down, both wrapping within 0..2; fire moves on to
        // mode 11.
        if (pendingKey != 3 && pendingKey != 4) {
          if (pendingKey == 9) {
            if (animate) {
              showBubble(1, msgX, 92);
            }

            pendingText = difficultyNames[difficulty];
            screenMode = 11;
            pendingKey = 0;
          }
        } else {
          int dir = -1;
          if (pendingKey == 3) {
            if (2 == difficulty) {
              difficulty = 0;
            } else {
              ++difficulty;
            }
          } else {
            if (difficulty == 0) {
              difficulty = 2;
            } else {
              --difficulty;
            }

            dir = 1;
          }

          if (animate) {
            startBanner(difficultyNames[difficulty], dir, 0, (byte)3);
          }
        }
      } else if (screenMode == 10) {
        // Map choice wraps within 0..4; fire shows the chosen map's name for 1.5 s in mode 28.
        if (pendingKey != 3 && pendingKey != 4) {
          if (pendingKey == 9) {
            if (animate) {
              showBubble(1, msgX, 92);
            }

            pendingText = mapNames[mapIndex];
            setMode((byte)28);
            pendingKey = 0;
          }
        } else {
          int dir = -1;
          if (pendingKey == 3) {
            if (4 == mapIndex) {
              mapIndex = 0;
            } else {
              ++mapIndex;
            }
          } else {
            if (mapIndex == 0) {
              mapIndex = 4;
            } else {
              --mapIndex;
            }

            dir = 1;
          }

          if (animate) {
            startBanner(mapNames[mapIndex], dir, 0, (byte)10);
          }
        }
      } else {
        // Drops the menu images and wraps the story for this side and map; side 1 with map 2 uses
        // entry 7.
        if (screenMode == 27) {
          screenMode = 17;
          clearImageCache();
          int pageBase = isLeftSide ? 0 : 5;
          storyLines = TextUtil.wrapText(pageTitles[pageBase + mapIndex], 120);
          return;
        }

        // The level is built only after paint has drawn the loading text and cleared inputBlocked.
        if (screenMode == 19 && !inputBlocked) {
          loadLevel();
          screenState = 14;
          screenMode = 14;
        } else if (screenMode != 17 && screenMode != 18) {
          if (screenMode == 5 && msgDone) {
            if (animate) {
              makeBubble(text(51));
              showBubble(0, -msgWidth, 92);
              screenMode = 9;
            } else {
              showBubble(0, 128 - msgWidth >> 1, 92);
              msgDone = true;
              screenMode = 3;
            }
          } else if (screenMode == 9 && msgDone) {
            difficulty = 0;
            returnMode = 3;
            pendingText = difficultyNames[0];
            screenMode = 23;
          } else if (screenMode == 5 && msgDone) {
            if (animate) {
              makeBubble(text(51));
              showBubble(0, -msgWidth, 92);
              screenMode = 9;
            } else {
              showBubble(0, 128 - msgWidth >> 1, 92);
              msgDone = true;
              screenMode = 3;
            }
          } else if (screenMode == 9 && msgDone) {
            difficulty = 0;
            returnMode = 3;
            pendingText = difficultyNames[0];
            screenMode = 23;
          } else if (screenMode == 11 && msgDone) {
            if (animate) {
              makeBubble(text(53));
              showBubble(0, -msgWidth, 92);
              screenMode = 12;
            } else {
              showBubble(0, 128 - msgWidth >> 1, 92);
              msgDone = true;
              screenMode = 10;
            }
          } else if (screenMode == 12 && msgDone) {
            mapIndex = 0;
            returnMode = 10;
            pendingText = mapNames[0];
            screenMode = 23;
          } else if (screenMode == 28 && gameTime - modeEnterTime > 1500) {
            transitionActive = false;
            screenMode = 27;
          }

        } else {
          // Story modes scroll with up and down; fire in 17 starts loading and in 18 goes to the
          // results.
          if (pendingKey == 1 && scrollOffset != 0) {
            --scrollOffset;
          }

          if (pendingKey == 2) {
            ++scrollOffset;
          }

          if (pendingKey == 9 && screenMode == 17) {
            screenMode = 19;
            inputBlocked = true;
          } else if (pendingKey == 9 && screenMode == 18) {
            endGame();
          }

          pendingKey = 0;
        }
      }
    }
  }

  /**
   * Runs every tick of play except during the end messages 1 and 30: checks the end conditions,
   * advances fills, income, shots, towers, shields and effects, then gives the computer its turn.
   */
  private final void updateGame() {
    if (screenMode != 1 && screenMode != 30) {
      // Reaching the time limit shows end message 1.
      if (timeLimit != 0 && gameTime - startTime > timeLimit) {
        pendingKey = 0;
        setMode((byte)1);
      }

      // Alarm armed by hitBase when a hit will empty a side's funds. Three seconds gives
      // the burst fragments time to land. Then mode 30 (results) follows if the player's funds are
      // nonzero and at least the opponent's, otherwise mode 1.
      if (-1 != alarmTime && alarmTime < gameTime) {
        int ownFunds = isLeftSide ? laneFunds[0] : laneFunds[1];
        int enemyFunds = isLeftSide ? laneFunds[1] : laneFunds[0];
        if (ownFunds != 0 && ownFunds >= enemyFunds) {
          setMode((byte)30);
        } else {
          setMode((byte)1);
        }

        pendingKey = 0;
        return;
      }

      // In the first 400 ms of each second the open menu is rebuilt, so prices and upgrade entries
      // follow state changes while the cursor and scroll stay.
      if (gameTime % 1000 < 400 && menuItems != null) {
        buildMenu();
        needsRedraw = true;
      }

      for(int slot = 0; slot < 8; ++slot) {
        // An action advances one fill step every fillDelay ms, at most one step per tick. It
        // completes once it passes 100, so it takes about 101 × fillDelay ms; 25 ms steps take
        // about 2.5 s.
        if (unitActive[slot] && gameTime - lastStepTime[slot] >= fillDelay[slot]) {
          lastStepTime[slot] = gameTime;
          ++fillLevel[slot];
          if (fillLevel[slot] > 100) {
            fillLevel[slot] = 0;
            finishAction(slot);
            unitActive[slot] = false;
            needsRedraw = true;
          }
        }
      }

      // Pays amount × type-1 units × whole intervals passed: 25 × 2 units with 6100 ms after the
      // last payout and a 3000 ms interval gives 100.
      for(int side = 0; side < 2; ++side) {
        int elapsed;
        if ((elapsed = gameTime - incomeTime[side]) >= incomeInterval[side]) {
          incomeTime[side] = gameTime;
          money[side] += incomeAmount[side] * incomeUnits[side] * (elapsed / incomeInterval[side]);
          needsRedraw = true;
        }
      }

      // Every 500 ms each lane with queued shots starts one launch on an idle unit of the matching
      // type; the queue shrinks only when such a unit was found.
      if (gameTime - fireTimer >= 500) {
        fireTimer = gameTime;

        for(int slot = 0; slot < 8; ++slot) {
          if (queuedShots[slot] != 0) {
            int freeSlot = findFreeSlot(slot);
            if (-1 != freeSlot) {
              setUnitAction(freeSlot, shotDelays[slot], 4 + (slot & 3));
              --queuedShots[slot];
            }
          }
        }
      }

      // Hit flash set to 0 by tryAttack shows 0, then 1, then clears, 100 ms each.
      for(int base = 0; base < 280; base += 14) {
        if (towerSlots[base + 11] != -1 && gameTime - towerSlots[base + 6] > 100) {
          towerSlots[base + 6] = gameTime;
          if (towerSlots[base + 11] == 1) {
            towerSlots[base + 11] = -1;
          } else {
            towerSlots[base + 11] = 1;
          }
        }
      }

      for(int base = 0; base < 280; base += 14) {
        int kind = towerSlots[base];
        if (-1 != kind) {
          // Towers advance one step per stepIntervals[kind] ms. Kind 0 stands still while its
          // attack plays (field 12 not -1).
          if (gameTime - towerSlots[base + 3] > stepIntervals[kind]) {
            towerSlots[base + 3] = gameTime;
            if (kind != 0 || towerSlots[base + 12] == -1) {
              ++towerSlots[base + 1];
            }

            // A tower that reaches its limit hits the opposite base and is removed without
            // counting as destroyed; kind 0 bursts into one fragment, kinds 1 and 2 into three,
            // kind 1 also hits the shield and kind 3 only leaves.
            if (towerSlots[base + 9] <= towerSlots[base + 1]) {
              if (kind != 3) {
                int damage = attackPowerOf(base, false);
                int count;
                if (kind == 0) {
                  count = 1;
                } else {
                  count = 3;
                }

                if (kind == 1) {
                  damageShield(damage, base < 140);
                }

                hitBase(0, damage, count, 12, base < 140);
              }

              towerSlots[base] = -1;
              continue;
            }
          }

          // Kind 0 walks through frames 0..3, one every 250 ms.
          if (kind == 0) {
            if (gameTime - towerSlots[base + 13] > 250) {
              towerSlots[base + 13] = gameTime;
              if (3 <= towerSlots[base + 8]) {
                towerSlots[base + 8] = 0;
              } else {
                ++towerSlots[base + 8];
              }
            }
          } else if (kind == 3) {
            // Kind 3 releases one drop once it passes its drop point (field 5), then clears that
            // point so it cannot drop twice. The drop type is the owner's lane-3 upgrade level,
            // which indexes dropDamage.
            int dropPos = towerSlots[base + 1];
            if (towerSlots[base + 5] != -1 && dropPos >= towerSlots[base + 5]) {
              boolean left;
              if (!(left = base < 140)) {
                dropPos = 96 - dropPos;
              }

              dropPos += 76;
              int upgrade = left ? laneUpgrades[3] : laneUpgrades[8];
              spawnEffect(dropPos, rowOffsets[towerSlots[base + 2]] + 9, upgrade, 0, left, false);
              towerSlots[base + 5] = -1;
            }
          }

          // Attack animation runs 0 then 1, 100 ms each, then setAttackTimer ends it and schedules
          // the next try; when the timer is due and no target is found the try is simply
          // rescheduled.
          if (towerSlots[base + 12] != -1) {
            if (gameTime - towerSlots[base + 4] > 100) {
              towerSlots[base + 4] = gameTime;
              if (towerSlots[base + 12] == 1) {
                setAttackTimer(base, false);
              } else {
                towerSlots[base + 12] = 1;
              }
            }
          } else if (gameTime >= towerSlots[base + 4]) {
            if (tryAttack(base, false)) {
              towerSlots[base + 12] = 0;
              towerSlots[base + 4] = gameTime;
            } else {
              setAttackTimer(base, false);
            }
          }
        }
      }

      // After moving, the foremost towers of facing rows may fight head-on.
      pairTowers();

      // The same three-phase cycle drives each side's shield through shieldState and shieldTime.
      // The shield attacks only while it is owned.
      for(int side = 0; side < 2; ++side) {
        if (shieldState[side] != -1) {
          if (gameTime - shieldTime[side] > 100) {
            shieldTime[side] = gameTime;
            if (shieldState[side] == 1) {
              setAttackTimer(side, true);
              shieldState[side] = -1;
            } else {
              shieldState[side] = 1;
            }
          }
        } else if (gameTime >= shieldTime[side] && shieldOwned[side]) {
          if (tryAttack(side, true)) {
            shieldState[side] = 0;
          } else {
            setAttackTimer(side, true);
          }
        }
      }

      for(int base = effects.length - 8; base >= 0; base -= 8) {
        if (-1 != effects[base]) {
          int elapsed = gameTime - effects[base + 4];
          // Types below 8 are falling drops: y grows 1 px per 15 ms from the start y. At 56 they
          // hit the base for dropDamage[type] damage in type+1 fragments.
          if (8 > effects[base]) {
            int pos;
            if ((pos = effects[base + 2] + elapsed / 15) >= 56) {
              int type = effects[base];
              boolean left = effects[base + 5] != 0;
              hitBase(base, dropDamage[type], type + 1, 8, left);
              effects[base] = -1;
            } else {
              effects[base + 3] = pos;
            }
          } else if (elapsed > 0 && elapsed > 120) {
            effects[base + 4] = gameTime;
            int step;
            if ((step = effects[base + 3]) == effects[base + 6]) {
              int type;
              if ((type = effects[base + 0]) == 8 || type == 12) {
                int side = effects[base + 5];
                int damage = effects[base + 7];
                int funds;
                // Funds never go below 0; type 8 also hurts the shield of the side being hit.
                if ((funds = laneFunds[side]) < damage) {
                  laneFunds[side] = 0;
                } else {
                  laneFunds[side] = funds - damage;
                }

                if (type == 8) {
                  damageShield(damage, effects[base + 5] != 0);
                }
              }

              effects[base] = -1;
            } else {
              effects[base + 3] = step + 1;
            }
          }
        }
      }

      // Computer turn every turnDelay ms, set per difficulty from computerDelays.
      if (gameTime - lastAutoTime > turnDelay) {
        lastAutoTime = gameTime;
        autoBuy();
      }

    }
  }

  /**
   * In play, '7' opens the quit dialog and '9' pauses. On the slot grid, left and right switch
   * columns and move toward the enemy view from the column next to it; up and down switch rows
   * with ±2 & 3, so 0 − 2 gives 2. With a menu open, left and right move the cursor and scroll at
   * the ends, fire chooses and '*' or up closes it.
   */
  private final void handleInput() {
    if (screenMode == 8 || screenMode == 14) {
      if (pendingKey == 10) {
        showDialog((byte)22, screenMode, text(67), text(8), text(7));
        pendingKey = 0;
      } else if (pendingKey == 11) {
        returnMode = screenMode;
        screenMode = 0;
        pendingKey = 0;
      }
    }

    if (screenMode == 8) {
      updateSlide();
    } else if (screenMode == 1 && pendingKey == 9 && gameTime - modeEnterTime > 2000) {
      clearImageCache();
      setMode((byte)16);
      pendingKey = 0;
    } else if (screenMode == 30 && pendingKey == 9 && gameTime - modeEnterTime > 2000) {
      endGame();
      pendingKey = 0;
    } else if (screenMode == 14) {
      if (menuClosed) {
        if (pendingKey != 9 && pendingKey != 12) {
          if (isLeftSide) {
            if (pendingKey == 3) {
              if (slotCursor == 0) {
                slotCursor = 1;
              } else if (slotCursor == 2) {
                slotCursor = 3;
              } else if (slotCursor == 1) {
                slotCursor = 0;
              } else if (slotCursor == 3) {
                slotCursor = 2;
              }

              pendingKey = 0;
              return;
            }

            if (pendingKey == 4) {
              if (slotCursor == 0) {
                slotCursor = 1;
                pendingKey = 0;
                return;
              }

              if (slotCursor == 2) {
                slotCursor = 3;
                pendingKey = 0;
                return;
              }

              if (slotCursor == 1 || slotCursor == 3) {
                this.startSlide(4);
                return;
              }
            } else if (pendingKey == 2) {
              slotCursor = slotCursor + 2 & 3;
              pendingKey = 0;
              return;
            }

            if (pendingKey == 1) {
              slotCursor = slotCursor - 2 & 3;
              pendingKey = 0;
              return;
            }
          } else {
            if (pendingKey == 4) {
              if (slotCursor == 0) {
                slotCursor = 1;
              } else if (slotCursor == 2) {
                slotCursor = 3;
              } else if (slotCursor == 1) {
                slotCursor = 0;
              } else if (slotCursor == 3) {
                slotCursor = 2;
              }

              pendingKey = 0;
              return;
            }

            if (pendingKey == 3) {
              if (slotCursor == 1) {
                slotCursor = 0;
                pendingKey = 0;
                return;
              }

              if (slotCursor == 3) {
                slotCursor = 2;
                pendingKey = 0;
                return;
              }

              if (slotCursor == 0 || slotCursor == 2) {
                this.startSlide(3);
                return;
              }
            } else if (pendingKey == 2) {
              slotCursor = slotCursor + 2 & 3;
              pendingKey = 0;
              return;
            }

            if (pendingKey == 1) {
              slotCursor = slotCursor - 2 & 3;
              pendingKey = 0;
              return;
            }
          }
        } else {
          // Fire or '*' opens the menu for the selected slot from its first entry; buildMenu
          // leaves it closed for an empty slot still building.
          menuScroll = 0;
          menuCursor = 0;
          buildMenu();
          pendingKey = 0;
          needsRedraw = true;
        }
      } else {
        if (pendingKey == 3) {
          if (menuScroll != 0 && menuCursor == 0) {
            --menuScroll;
          } else if (menuCursor != 0) {
            --menuCursor;
          }

          pendingKey = 0;
          needsRedraw = true;
        } else if (pendingKey == 4) {
          // The cursor moves right only while a later entry exists; at box 3 the window scrolls
          // instead.
          if (menuScroll + menuCursor != menuItems.length - 1 && menuCursor == 3) {
            ++menuScroll;
          } else if (menuScroll + menuCursor != menuItems.length - 1 && menuCursor != 3) {
            ++menuCursor;
          }

          pendingKey = 0;
          needsRedraw = true;
        } else if (pendingKey == 9) {
          chooseMenuItem();
          pendingKey = 0;
          needsRedraw = true;
        } else if (pendingKey == 12 || pendingKey == 1) {
          menuClosed = true;
          menuItems = null;
          pendingKey = 0;
          needsRedraw = true;
        }
      }
    } else if (screenMode == 4 && pendingKey == 9) {
      highNames = null;
      highScores = null;
      clearImageCache();
      setMode((byte)16);
      pendingKey = 0;
    } else if (screenMode == 2 && pendingKey == 9) {
      openHighScores();
    } else if (screenMode == 0 && pendingKey == 9) {
      screenMode = returnMode;
      pendingKey = 0;
    } else if (screenMode == 6) {
      // Up, '1' or '3' pick the resume row, down picks the button row; fire on resume goes back
      // and on the button of dialog 22 quits to the main menu.
      if (pendingKey != 1 && pendingKey != 5 && pendingKey != 6) {
        if (pendingKey == 2 || pendingKey == 7 || pendingKey == 8) {
          dialogChoice = 1;
          return;
        }

        if (pendingKey == 9) {
          if (dialogChoice == 0) {
            screenMode = returnMode;
            pendingKey = 0;
          } else if (resultCode == 22) {
            clearImageCache();
            setMode((byte)16);
            pendingKey = 0;
          }
        }
      } else {
        dialogChoice = 0;
      }
    } else if (screenMode == 29) {
      handleNameKeys();
    }

  }

  /**
   * Right (4) slides the view right, left (3) slides it left and 0 stops it; mode 8 keeps the slot
   * controls off while the view moves.
   */
  final void startSlide(int target) {
    if (target == 4) {
      slideDir = 1;
    }

    if (target == 3) {
      slideDir = -1;
    }

    if (target == 0) {
      slideDir = 0;
    }

    slideStart = gameTime;
    slideOffset = 0;
    slideTarget = target;
    screenMode = 8;
  }

  /**
   * While the starting key is held, each tick moves the view by elapsed² / 8000 px, so it speeds
   * up: 200 ms in it moves 5 px per tick. A different key restarts with that key; release stops
   * the slide. At 0 or 128 it stops, and play mode returns only at the player's own edge.
   */
  final void updateSlide() {
    if (pendingKey != slideTarget) {
      startSlide(pendingKey);
    } else {
      int elapsed;
      slideOffset = (elapsed = gameTime - slideStart) * slideDir;
      int pos;
      if ((pos = scrollX + elapsed * slideOffset / 8000) > 128) {
        pos = 128;
        startSlide(0);
        if (!isLeftSide) {
          screenMode = 14;
        }
      } else if (pos < 0) {
        pos = 0;
        startSlide(0);
        if (isLeftSide) {
          screenMode = 14;
        }
      }

      scrollX = pos;
    }
  }

  /**
   * True if one of that side's four slots holds a unit of this type.
   */
  private final boolean hasUnitKind(int kind, boolean left) {
    int start = left ? 0 : 4;

    for(int i = 0; i < 4; ++i) {
      if (unitTypes[start + i] == kind) {
        return true;
      }
    }

    return false;
  }

  /**
   * Up to three nested outlines: the shade ring at inset 1 in one colour, the outer and inner
   * rings in another.
   */
  final void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean outline, boolean shade, boolean inner) {
    graphics.setColor(10866562);
    if (shade) {
      graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    graphics.setColor(9544826);
    if (outline) {
      graphics.drawRect(x, y, w - 1, h - 1);
    }

    if (inner) {
      graphics.drawRect(x + 2, y + 2, w - 2, h - 2);
    }

  }

  final void drawFrameRed(Graphics graphics, int x, int y, int w, int h, boolean outline, boolean shade, boolean inner) {
    graphics.setColor(16711680);
    if (shade) {
      graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    graphics.setColor(12582912);
    if (outline) {
      graphics.drawRect(x, y, w, h);
    }

    if (inner) {
      graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
    }

  }

  /**
   * Centres horizontally by text width and vertically by lineHeight; a 40 px label in a 128 px box
   * starts 44 px in.
   */
  final void drawCenteredText(Graphics graphics, String label, int x, int y, int w, int h) {
    textUtil.drawString(graphics, 0, x + (w - TextUtil.textWidth(label) >> 1), y + (h - lineHeight >> 1), sprites, label);
  }

  final void drawText(Graphics graphics, String label, int x, int y) {
    textUtil.drawString(graphics, 0, x, y, sprites, label);
  }

  final void drawRightText(Graphics graphics, String label, int x, int y) {
    textUtil.drawString(graphics, 0, x - TextUtil.textWidth(label), y, sprites, label);
  }

  final void drawSpriteCentered(Graphics graphics, int id, int x, int y, int w, int h) {
    SpriteFrame frame = sprites[id];
    drawSprite(graphics, id, x + (w - frame.width >> 1), y + (h - frame.height >> 1));
  }

  /**
   * Draws the slot base, its unit icon and, when selected, a diamond outline pulsing green for the
   * left side and red for the right. The top edges go under the icon, the bottom edges over it.
   */
  final void drawUnitSlot(Graphics graphics, int slot, int x, int y, boolean selected) {
    int kind = unitTypes[slot];
    drawSprite(graphics, 0, x, y);
    if (selected) {
      if (isLeftSide) {
        graphics.setColor(0, pulseAlpha, 0);
      } else {
        graphics.setColor(pulseAlpha, 0, 0);
      }

      graphics.drawLine(x + 18, y, x + 36, y + 10);
      graphics.drawLine(x, y + 10, x + 18, y);
    }

    if (kind != 0) {
      byte icon = iconIds[kind - 1];
      if (slot > 3) {
        icon = iconIds[kind - 1 + 4];
      }

      drawSprite(graphics, icon, x + (38 - sprites[icon].width >> 1), y - sprites[icon].height + 22 - 3);
    }

    if (selected) {
      graphics.drawLine(x + 18, y + 21, x, y + 10);
      graphics.drawLine(x + 36, y + 10, x + 18, y + 21);
      graphics.drawLine(x + 18, y + 21 + 1, x, y + 10 + 1);
      graphics.drawLine(x + 36, y + 10 + 1, x + 18, y + 21 + 1);
    }

    int state = unitAction[slot];
    // An empty player slot that is building blinks a marker every other half second.
    if (kind == 0 && state <= 3 && state >= 0 && isLeftSide == slot < 4 && gameTime % 1000 > 500 && (screenMode == 14 || screenMode == 8)) {
      drawSprite(graphics, 155, x + 12, y + 2);
    }

  }

  /**
   * Clips to the frame so only it shows from the shared sheet, then restores the full-screen clip;
   * returns the frame width for callers laying out rows.
   */
  final int drawSprite(Graphics graphics, int id, int x, int y) {
    SpriteFrame frame = sprites[id];
    graphics.setClip(x, y, frame.width, frame.height);
    textUtil.drawSpriteFrame(graphics, id, x, y, 0);
    graphics.setClip(0, 0, 128, 128);
    return frame.width;
  }

  /**
   * Places the whole sheet so the frame lands at x, y and leaves the clip as the caller set it;
   * the bars use this to show part of a frame.
   */
  final void drawSpriteImage(Graphics graphics, int id, int x, int y, int unusedFlag) {
    SpriteFrame frame = sprites[id];
    graphics.drawImage(spriteSheet, x - frame.offsetX, y - frame.offsetY, 0);
  }

  /**
   * Null body or button texts are replaced by default labels; the dialog opens on the resume row.
   */
  final void showDialog(byte result, byte returnTo, String title, String body, String button) {
    if (body == null) {
      body = text(19);
    }

    if (button == null) {
      button = text(20);
    }

    resultCode = result;
    returnMode = returnTo;
    titleText = title;
    bodyText = body;
    buttonText = button;
    dialogChoice = 0;
    screenMode = 6;
  }

  /**
   * The box is the widest of the three texts plus 20 px, centred, with one framed row each and a
   * red frame around the chosen row.
   */
  private final void drawDialog(Graphics graphics) {
    graphics.setClip(0, 0, 128, 128);
    int titleWidth = TextUtil.textWidth(titleText);
    int bodyWidth = TextUtil.textWidth(bodyText);
    int buttonWidth = TextUtil.textWidth(buttonText);
    if (titleWidth < bodyWidth) {
      titleWidth = bodyWidth;
    }

    if (titleWidth < buttonWidth) {
      titleWidth = buttonWidth;
    }

    titleWidth += 20;
    int x = 128 - titleWidth >> 1;
    graphics.setColor(0);
    graphics.fillRect(x, 9, titleWidth, 60);
    this.drawFrame(graphics, x, 9, titleWidth, 20, true, true, true);
    this.drawFrame(graphics, x, 27, titleWidth, 22, true, true, true);
    this.drawFrame(graphics, x, 47, titleWidth, 22, true, true, true);
    this.drawFrame(graphics, x, 9, titleWidth, 60, true, true, false);
    this.drawCenteredText(graphics, titleText, x, 9, titleWidth, 20);
    this.drawCenteredText(graphics, bodyText, x, 29, titleWidth, 20);
    this.drawCenteredText(graphics, buttonText, x, 49, titleWidth, 20);
    if (dialogChoice == 0) {
      this.drawFrameRed(graphics, x + 2, 29, titleWidth - 4, 18, true, true, true);
    } else {
      this.drawFrameRed(graphics, x + 2, 49, titleWidth - 4, 18, true, true, true);
    }

  }

  private final void drawPopup(Graphics graphics, String label) {
    graphics.setClip(0, 0, 128, 128);
    int popupWidth = TextUtil.textWidth(label) + 20;
    int x = (128 - popupWidth) / 2;
    graphics.setColor(0);
    graphics.fillRect(x, 31, popupWidth, 15);
    this.drawFrame(graphics, x, 31, popupWidth, 15, false, true, true);
    this.drawCenteredText(graphics, label, x, 31, popupWidth, 15);
  }

  /**
   * Draws the box once per request because dialogPending is cleared right away.
   */
  private final void drawInfoBox(Graphics graphics) {
    if (dialogPending) {
      dialogPending = false;
      int boxWidth = TextUtil.textWidth(dialogText) + 20;
      int boxX = (128 - boxWidth) / 2;
      graphics.setColor(0);
      graphics.fillRect(boxX, 44, boxWidth, 20);
      graphics.setColor(10866562);
      graphics.fillRect(boxX, 64, boxWidth, 20);
      this.drawFrame(graphics, boxX, 44, boxWidth, 20, false, true, true);
      this.drawFrame(graphics, boxX, 62, boxWidth, 22, false, false, true);
      this.drawFrame(graphics, boxX, 44, boxWidth, 40, true, false, false);
      this.drawCenteredText(graphics, dialogText, boxX, 44, boxWidth, 20);
      this.drawCenteredText(graphics, text(1), (128 - boxWidth) / 2, 64, boxWidth, 20);
    }

  }

  /**
   * Moves the bubble as it draws: sliding in goes from the target to the centre over 400 ms,
   * sliding out moves left by centre + width. A 40 px bubble sliding in from −40 reaches x 44.
   */
  final void drawBubble(Graphics graphics) {
    graphics.drawImage(bubbleImage, msgX, msgY, 0);
    if (!msgDone) {
      int elapsed;
      if ((elapsed = gameTime - msgStart) > 400) {
        msgDone = true;
        if (msgDir == 0) {
          msgX = 128 - msgWidth >> 1;
        }

        if (msgDir == 1) {
          msgX = -msgWidth;
        }

      } else {
        if (msgDir == 0) {
          msgX = msgTarget + ((128 - msgWidth >> 1) + msgWidth) * elapsed / 400;
        } else if (msgDir == 1) {
          msgX = msgTarget - ((128 - msgWidth >> 1) + msgWidth) * elapsed / 400;
        }

      }
    }
  }

  /**
   * Positions and starts the bubble slide and turns on its overlay; dir 0 slides in, 1 slides out.
   */
  final void showBubble(int dir, int target, int y) {
    msgDir = dir;
    msgTarget = target;
    if (dir == 0 || 1 == dir) {
      msgY = y;
      msgX = target;
    }

    msgDone = false;
    msgStart = gameTime;
    transitionActive = true;
  }

  /**
   * The bubble is text width + 12 px wide: the middle sprite is tiled across every pixel, then the
   * end caps and the centred text go on top.
   */
  final void makeBubble(String label) {
    bubbleImage = null;
    Runtime.getRuntime().gc();
    int frameH = sprites[88].height;
    int bubbleW;
    bubbleImage = Image.createImage(bubbleW = TextUtil.textWidth(label) + 12, frameH);
    Graphics graphics = bubbleImage.getGraphics();

    for(int i = 0; i < bubbleW; ++i) {
      drawSprite(graphics, 89, i, 0);
    }

    drawSprite(graphics, 88, 0, 0);
    drawSprite(graphics, 90, bubbleW - 3, 0);
    drawCenteredText(graphics, label, 0, 0, bubbleW, frameH);
    msgWidth = bubbleW;
  }

  /**
   * Label in a black 71×5 image, the size of the slot under the cover.
   */
  final Image makeBanner(String label) {
    Image image;
    Graphics graphics;
    (graphics = (image = Image.createImage(71, 5)).getGraphics()).setColor(0);
    graphics.fillRect(0, 0, 71, 5);
    textUtil.drawStringBox(graphics, 0, 0, 0, 71, 5, label);
    return image;
  }

  /**
   * Without animation no new image is made, but mode 25 is still entered and hands off to nextMode
   * on a later tick.
   */
  final void startBanner(String label, int side, int unused, byte nextMode) {
    if (animate) {
      bannerNext = makeBanner(label);
      bannerSide = side;
      bannerStart = gameTime;
    }

    bannerNextMode = nextMode;
    screenMode = 25;
  }

  /**
   * Used with % to pick random offsets and delays in a range.
   */
  static final int randomPositive() {
    int value;
    if ((value = rng.nextInt()) > 0) {
      return value;
    } else {
      return -value;
    }
  }

  /**
   * Left kind 0 uses walk frames 26..29 or 30 while attacking, the right side 21..24 or 25; kinds
   * 1..3 use one frame per side.
   */
  final int getTowerFrame(int slot) {
    int kind = towerSlots[slot];
    if (slot < 140) {
      if (kind == 0) {
        if (-1 != towerSlots[slot + 12]) {
          return 30;
        } else {
          return 26 + towerSlots[slot + 8];
        }
      } else if (kind == 1) {
        return 14;
      } else {
        return kind == 2 ? 13 : 15;
      }
    } else if (kind == 0) {
      if (-1 != towerSlots[slot + 12]) {
        return 25;
      } else {
        return 21 + towerSlots[slot + 8];
      }
    } else if (kind == 1) {
      return 19;
    } else {
      return kind == 2 ? 18 : 20;
    }
  }

  /**
   * Type 11 fragments carry no damage. Others split total over count fragments and the last takes
   * the rest: 200 over 3 gives 66, 66 and 68.
   */
  final void spawnBurst(int centerX, int centerY, int spreadW, int spreadH, int count, int type, int total, boolean left) {
    if (type == 11) {
      for(int n = 0; n < count; ++n) {
        spawnEffect(centerX - (spreadW >> 1) + randomPositive() % spreadW, centerY - (spreadH >> 1) + randomPositive() % spreadH, type, 0, left, true);
      }
    } else {
      int each = total / count;

      for(int n = 0; n < count - 1; ++n) {
        spawnEffect(centerX - (spreadW >> 1) + randomPositive() % spreadW, centerY - (spreadH >> 1) + randomPositive() % spreadH, type, each, left, true);
        total -= each;
      }

      spawnEffect(centerX - (spreadW >> 1) + randomPositive() % spreadW, centerY - (spreadH >> 1) + randomPositive() % spreadH, type, total, left, true);
    }

  }

  /**
   * Takes the last free record; when all 24 are in use nothing is spawned. Timed fragments start
   * up to 499 ms late (type 9 at once) and run 4 steps, or 2 for types 9 and 10. Drops start now
   * and keep their start y in field 2.
   */
  final void spawnEffect(int x, int y, int type, int value, boolean left, boolean timed) {
    for(int i = effects.length - 8; i >= 0; i -= 8) {
      if (-1 == effects[i]) {
        if (!timed) {
          effects[i + 4] = gameTime;
        } else {
          int stepLimit = 4;
          int startAt = gameTime;
          if (type != 9) {
            startAt += randomPositive() % 500;
          }

          if (type == 10 || type == 9) {
            stepLimit = 2;
          }

          effects[i + 4] = startAt;
          effects[i + 3] = -1;
          effects[i + 6] = stepLimit;
          if (type == 8 || type == 12) {
            effects[i + 7] = value;
          }
        }

        effects[i + 5] = left ? 1 : 0;
        effects[i + 0] = type;
        effects[i + 1] = x;
        effects[i + 2] = y;
        return;
      }
    }

  }

  /**
   * A hit from the left side (left true) drains laneFunds[1] and bursts around the right base at x
   * 218, and the reverse for the right side. Funds only drop as each fragment finishes. remaining
   * is computed now, though, so a blow that will empty the funds arms the 3 s alarm at once and is
   * shown as 10 fragments.
   */
  final void hitBase(int slot, int amount, int count, int type, boolean left) {
    // side is the base being hit: a left attacker drains side 1.
    int side = left ? 1 : 0;
    int remaining = laneFunds[side] - amount;
    int startX = 38;
    if (left) {
      startX = 218;
    }

    int startY = 56;
    int spanW = 76;
    int spanH = 44;
    // A lone type 8 drop fragment that does not empty the funds lands where the drop is, 5 px
    // below its current y.
    if (type == 8 && 1 == count && remaining > 0) {
      startX = effects[slot + 1];
      startY = effects[slot + 3] + 5;
      spanW = 1;
      spanH = 1;
    }

    if (remaining <= 0) {
      count = 10;
      alarmTime = gameTime + 3000;
    }

    spawnBurst(startX, startY, spanW, spanH, count, type, amount, left);
  }

  /**
   * With shield true, slot is a side index and the shield's next attack time is set. Otherwise
   * slot is a tower record. The delay is attackDelayBase[level] plus a random
   * 0..attackDelayRand[level]-1 ms, so level 0 gives 3000..4499 ms.
   */
  static final void setAttackTimer(int slot, boolean shield) {
    int base = slot < 140 ? 0 : 5;
    int kind = towerSlots[slot];
    if (shield) {
      // The shield's level is lane 4 of its side, laneUpgrades[4] or [9].
      int level = laneUpgrades[4 + slot * 5];
      shieldTime[slot] = gameTime + attackDelayBase[level] + randomPositive() % attackDelayRand[level];
    } else {
      int level = laneUpgrades[base + kind];
      towerSlots[slot + 4] = gameTime + attackDelayBase[level] + randomPositive() % attackDelayRand[level];
      towerSlots[slot + 12] = -1;
    }

  }

  /**
   * Uses the first free of the side's ten records. Kinds 0 and 1 start at 0 and stop at 96 minus
   * their width on the left, while on the right the width is added to the start. Kind 2 starts at
   * −96 (−76 on the right) and stops at 79 or 96. Kind 3 crosses from −96 to 192 (right −76 to
   * 212) with a drop point 96..152.
   */
  final void spawnTower(boolean left, int kind) {
    int start = 0;
    if (!left) {
      start = 140;
    }

    for(int slotIdx = 0; slotIdx < 10; start += 14) {
      if (towerSlots[start + 0] == -1) {
        towerSlots[start] = kind;
        int jitter = randomPositive() % 3;
        int span = 20;
        int startPos = -96;
        int limit = 192;
        if (!left) {
          startPos += 20;
          limit += 20;
        }

        if (kind == 3) {
          towerSlots[start + 5] = 96 + randomPositive() % 57;
        } else if (kind == 2) {
          jitter += 3;
          limit = 96;
          if (left) {
            limit -= 17;
          }

          span = 17;
        } else if (kind != 3) {
          startPos = 0;
          limit = 96;
          if (kind == 0) {
            jitter += 9;
            if (left) {
              limit -= 6;
            } else {
              startPos += 6;
            }

            span = 6;
            towerSlots[start + 8] = 0;
          }

          if (kind == 1) {
            jitter += 6;
            if (left) {
              limit -= 14;
            } else {
              startPos += 14;
            }

            span = 14;
          }
        }

        towerSlots[start + 1] = startPos;
        towerSlots[start + 2] = jitter;
        towerSlots[start + 3] = gameTime;
        int level = left ? laneUpgrades[kind] : laneUpgrades[kind + 5];
        // Starting hp comes from towerHp at kind + 5 × the owner's upgrade level for that
        // kind.
        towerSlots[start + 7] = towerHp[kind + level * 5];
        towerSlots[start + 9] = limit;
        towerSlots[start + 10] = span;
        towerSlots[start + 11] = -1;
        // A random 0..499 ms start time is set, though setAttackTimer below replaces it.
        towerSlots[start + 4] = gameTime + randomPositive() % 500;
        towerSlots[start + 12] = -1;
        setAttackTimer(start, false);
        return;
      }

      ++slotIdx;
    }

  }

  /**
   * Restarts fill progress. lastStepTime 0 lets the first step come on the next tick.
   */
  final void setUnitAction(int slot, int delay, int action) {
    fillLevel[slot] = 0;
    fillDelay[slot] = delay;
    unitAction[slot] = action;
    lastStepTime[slot] = 0;
    unitActive[slot] = true;
  }

  /**
   * Lane 0 needs a type-1 unit, lane 1 type 2, lanes 2 and 3 type 3; returns the first idle such
   * slot on the side of slot, or −1.
   */
  final int findFreeSlot(int slot) {
    int wantedType = -1;
    int base = slot < 4 ? 0 : 4;
    int laneIdx;
    if ((laneIdx = slot & 3) == 0) {
      wantedType = 1;
    }

    if (1 == laneIdx) {
      wantedType = 2;
    }

    if (2 == laneIdx || 3 == laneIdx) {
      wantedType = 3;
    }

    for(int i = 0; i < 4; ++i) {
      if (unitTypes[base + i] == wantedType && !unitActive[base + i]) {
        return base + i;
      }
    }

    return -1;
  }

  /**
   * Actions 0..3 finish building unit type action+1, and type 1 raises that side's income
   * multiplier. Actions 4..7 launch a tower of kind action-4. Actions 12 and up raise lane
   * (action-12) % 5 by one level, capped by laneLevels. Action 16, the first lane-4 level, also
   * grants the shield with its hp from towerHp.
   */
  final void finishAction(int slot) {
    int action = unitAction[slot];
    boolean left = slot < 4;
    if (action <= 3) {
      unitTypes[slot] = action + 1;
      if (action == 0) {
        if (left) {
          ++incomeUnits[0];
        } else {
          ++incomeUnits[1];
        }
      }

      if (isLeftSide == left) {
        ++playerUnits;
      } else {
        ++computerUnits;
      }
    } else if (action <= 7) {
      spawnTower(left, action - 4);
    } else {
      // (action − 12) % 5 picks the lane: action 19 raises lane 2 of that side, unless it is
      // already at its cap.
      int levelBase = slot < 4 ? 0 : 5;
      int levelIdx = levelBase + (action - 12) % 5;
      if (laneUpgrades[levelIdx] < laneLevels[levelIdx]) {
        ++laneUpgrades[levelIdx];
      }

      if (action == 16) {
        int level = laneUpgrades[levelBase + 4];
        int side = levelBase / 5;
        shieldStrength[side] = towerHp[4 + level * 5];
        shieldOwned[side] = true;
        setAttackTimer(side, true);
      }
    }

    unitAction[slot] = -1;
  }

  /**
   * With shield true, slot is the side index and the shield's power is returned.
   */
  final int attackPowerOf(int slot, boolean shield) {
    // Both cases index attackPower by kind + 5 × the owner's level for that kind; the shield is
    // kind 4.
    if (!shield) {
      int kind = towerSlots[slot];
      int level = slot < 140 ? laneUpgrades[kind] : laneUpgrades[5 + kind];
      return attackPower[kind + level * 5];
    } else {
      int level = laneUpgrades[4 + slot * 5];
      return attackPower[4 + level * 5];
    }
  }

  /**
   * The shield of side (left ? 1 : 0) absorbs the amount; when the amount is at least its hp it
   * breaks into a harmless burst, counts as a loss and its level returns to 0 so it can be bought
   * again.
   */
  final void damageShield(int amount, boolean left) {
    int side = left ? 1 : 0;
    if (shieldOwned[side]) {
      int remaining;
      if ((remaining = shieldStrength[side]) > amount) {
        shieldStrength[side] = remaining - amount;
      } else {
        int baseX = 38;
        if (left) {
          baseX = 218;
          ++statCounts[11];
        } else {
          ++statCounts[4];
        }

        spawnBurst(baseX, 56, 38, 22, 4, 11, 0, true);
        shieldOwned[side] = false;
        laneUpgrades[side * 5 + 4] = 0;
      }

    }
  }

  /**
   * Item codes: 0..3 build a unit, 4..7 queue a shot on lane item-4, 8..11 sell, 12 and up are
   * upgrades coded 12 + lane + 5 × current level. An empty slot lists only unlocked units, so its
   * array length must equal unlockCount. An empty slot that is still building returns before
   * menuClosed is cleared, so no menu opens.
   */
  final void buildMenu() {
    int unitBase = isLeftSide ? 0 : 4;
    statusText = null;
    int slotType = unitTypes[unitBase + slotCursor];
    // Empty slot: the unlocked types in order, each priced from the player's half of unitPrice.
    if (slotType == 0) {
      if (-1 != unitAction[unitBase + slotCursor]) {
        return;
      }

      int side = isLeftSide ? 0 : 1;
      int count;
      menuItems = new int[count = unlockCount[side]];
      menuIcons = new int[count];
      menuLabels = new String[count];
      int filled = 0;
      int unlockBase = isLeftSide ? 0 : 4;
      if (slotUnlocked[unlockBase]) {
        menuItems[0] = 0;
        menuIcons[0] = isLeftSide ? 40 : 31;
        menuLabels[filled++] = text(13) + " (" + unitPrice[0] + ")";
      }

      if (slotUnlocked[unlockBase + 1]) {
        menuItems[filled] = 1;
        menuIcons[filled] = isLeftSide ? 41 : 32;
        menuLabels[filled++] = text(14) + " (" + unitPrice[1] + ")";
      }

      if (slotUnlocked[unlockBase + 2]) {
        menuItems[filled] = 2;
        menuIcons[filled] = isLeftSide ? 42 : 33;
        menuLabels[filled++] = text(15) + " (" + unitPrice[2] + ")";
      }

      if (slotUnlocked[unlockBase + 3]) {
        menuItems[filled] = 3;
        menuIcons[filled] = isLeftSide ? 43 : 34;
        menuLabels[filled] = text(16) + " (" + unitPrice[3] + ")";
      }
    } else if (1 == slotType) {
      menuItems = new int[2];
      menuIcons = new int[2];
      menuLabels = new String[2];
      menuItems[0] = 4;
      menuItems[1] = 8;
      menuIcons[0] = isLeftSide ? 46 : 37;
      menuIcons[1] = isLeftSide ? 40 : 31;
      menuLabels[0] = text(21) + " (" + shotCosts[0] + ")";
      menuLabels[1] = text(17) + " (" + sellRefunds[0] + ")";
    } else if (2 == slotType) {
      menuItems = new int[2];
      menuIcons = new int[2];
      menuLabels = new String[2];
      menuItems[0] = 5;
      menuItems[1] = 9;
      menuIcons[0] = isLeftSide ? 45 : 36;
      menuIcons[1] = isLeftSide ? 41 : 32;
      menuLabels[0] = text(22) + " (" + shotCosts[1] + ")";
      menuLabels[1] = text(17) + " (" + sellRefunds[1] + ")";
    } else if (3 == slotType) {
      menuItems = new int[3];
      menuIcons = new int[3];
      menuLabels = new String[3];
      menuItems[0] = 6;
      menuItems[1] = 7;
      menuItems[2] = 10;
      menuIcons[0] = isLeftSide ? 47 : 38;
      menuIcons[1] = isLeftSide ? 48 : 39;
      menuIcons[2] = isLeftSide ? 42 : 33;
      menuLabels[0] = text(23) + " (" + shotCosts[2] + ")";
      menuLabels[1] = text(24) + " (" + shotCosts[3] + ")";
      menuLabels[2] = text(17) + " (" + sellRefunds[2] + ")";
    } else if (4 == slotType) {
      // Type 4 counts upgrade entries first to size the arrays, for lanes below their cap whose
      // unit type is built; the shield lane needs no unit. A busy type-4 unit offers only selling.
      int changes = 1;
      int levelBase = isLeftSide ? 0 : 4;
      int idle;
      if ((idle = -1 == unitAction[levelBase + slotCursor] ? 1 : 0) != 0) {
        int side = isLeftSide ? 0 : 1;
        if (!shieldOwned[side]) {
          laneUpgrades[side * 5 + 4] = 0;
        }

        levelBase = isLeftSide ? 0 : 5;
        if (hasUnitKind(1, isLeftSide) && laneLevels[levelBase] != laneUpgrades[levelBase]) {
          ++changes;
        }

        if (hasUnitKind(2, isLeftSide) && laneLevels[levelBase + 1] != laneUpgrades[levelBase + 1]) {
          ++changes;
        }

        if (hasUnitKind(3, isLeftSide)) {
          if (laneLevels[levelBase + 2] != laneUpgrades[levelBase + 2]) {
            ++changes;
          }

          if (laneLevels[levelBase + 3] != laneUpgrades[levelBase + 3]) {
            ++changes;
          }
        }

        if (laneLevels[levelBase + 4] != laneUpgrades[levelBase + 4]) {
          ++changes;
        }
      }

      menuItems = new int[changes];
      menuIcons = new int[changes];
      menuLabels = new String[changes];
      int filled = 0;
      if (idle != 0) {
        if (hasUnitKind(1, isLeftSide) && laneLevels[levelBase] != laneUpgrades[levelBase]) {
          // Lane 1 at level 2 gives code 13 + 10 = 23 and cost tierCosts[11], 400.
          menuItems[0] = 12 + 5 * laneUpgrades[levelBase];
          menuIcons[0] = isLeftSide ? 46 : 37;
          menuLabels[0] = text(18) + " (" + tierCosts[laneUpgrades[levelBase] * 5] + ")";
          filled = 1;
        }

        if (hasUnitKind(2, isLeftSide) && laneLevels[levelBase + 1] != laneUpgrades[levelBase + 1]) {
          menuItems[filled] = 13 + 5 * laneUpgrades[levelBase + 1];
          menuIcons[filled] = isLeftSide ? 45 : 36;
          menuLabels[filled++] = text(18) + " (" + tierCosts[laneUpgrades[levelBase + 1] * 5 + 1] + ")";
        }

        if (hasUnitKind(3, isLeftSide)) {
          if (laneLevels[levelBase + 2] != laneUpgrades[levelBase + 2]) {
            menuItems[filled] = 14 + 5 * laneUpgrades[levelBase + 2];
            menuIcons[filled] = isLeftSide ? 47 : 38;
            menuLabels[filled++] = text(18) + " (" + tierCosts[laneUpgrades[levelBase + 2] * 5 + 2] + ")";
          }

          if (laneLevels[levelBase + 3] != laneUpgrades[levelBase + 3]) {
            menuItems[filled] = 15 + 5 * laneUpgrades[levelBase + 3];
            menuIcons[filled] = isLeftSide ? 48 : 39;
            menuLabels[filled++] = text(18) + " (" + tierCosts[laneUpgrades[levelBase + 3] * 5 + 3] + ")";
          }
        }

        if (laneLevels[levelBase + 4] != laneUpgrades[levelBase + 4]) {
          menuItems[filled] = 16 + 5 * laneUpgrades[levelBase + 4];
          menuIcons[filled] = isLeftSide ? 44 : 35;
          int level;
          if ((level = laneUpgrades[levelBase + 4]) == 0) {
            // Level 0 of the shield lane is labelled as buying the shield.
            menuLabels[filled++] = text(27) + " (" + tierCosts[4] + ")";
          } else {
            menuLabels[filled++] = text(18) + " (" + tierCosts[level * 5 + 4] + ")";
          }
        }
      }

      menuItems[filled] = 11;
      menuIcons[filled] = isLeftSide ? 43 : 34;
      menuLabels[filled] = text(17) + " (" + sellRefunds[3] + ")";
    }

    menuClosed = false;
  }

  /**
   * Money is spent only when affordable; otherwise the status line is set. A lane's shot queue
   * holds at most 9. Selling refunds sellRefunds[kind], clears the queues of the lanes that unit
   * served, and for type 1 lowers the income multiplier.
   */
  final void chooseMenuItem() {
    // Returns from the shot branch leave the menu open, so several shots can be queued in a row;
    // the other branches close it.
    int unitBase = isLeftSide ? 0 : 4;
    int item = menuItems[menuScroll + menuCursor];
    int fundSide = isLeftSide ? 0 : 1;
    if (item <= 3) {
      int cost = unitPrice[item];
      if (money[fundSide] >= cost) {
        money[fundSide] -= cost;
        // Build delay index is unit base + type, so a left type-0 build steps every 100 ms.
        setUnitAction(slotCursor + unitBase, buildDelays[item + unitBase], item);
      } else {
        statusText = text(25);
      }
    } else if (item <= 7) {
      int cost = shotCosts[item - 4];
      if (money[fundSide] >= cost) {
        if (9 == queuedShots[unitBase + item - 4]) {
          statusText = text(26);
          return;
        }

        money[fundSide] -= cost;
        ++queuedShots[unitBase + item - 4];
        return;
      } else {
        statusText = text(25);
        return;
      }
    } else if (item <= 11) {
      int kind = item - 8;
      // Selling clears the lanes the unit served, and a type-1 unit also lowers the income
      // multiplier.
      if (kind == 0) {
        queuedShots[unitBase] = 0;
        --incomeUnits[fundSide];
      } else if (kind == 1) {
        queuedShots[unitBase + 1] = 0;
      } else if (kind == 2) {
        queuedShots[unitBase + 2] = 0;
        queuedShots[unitBase + 3] = 0;
      }

      unitTypes[unitBase + slotCursor] = 0;
      unitAction[unitBase + slotCursor] = -1;
      --playerUnits;
      money[fundSide] += sellRefunds[kind];
      unitActive[unitBase + slotCursor] = false;
      fillLevel[unitBase + slotCursor] = 0;
    } else {
      int kind = item - 12;
      int cost = tierCosts[kind];
      if (money[fundSide] >= cost) {
        money[fundSide] -= cost;
        // Right side item 23 uses upgradeDelays[26], 35 ms steps, about 3.5 s.
        setUnitAction(slotCursor + unitBase, upgradeDelays[15 * fundSide + kind], item);
      } else {
        statusText = text(25);
      }
    }

    menuClosed = true;
    menuItems = null;
  }

  /**
   * The computer plays the side opposite the player. First it builds the four buildOrder units
   * into its slots 0..3 in turn. Next it makes up to six random lane picks from lanePicks to queue
   * a shot on an idle matching unit. Then, every upgradeInterval ms, it starts its next upgrade on
   * an idle type-4 unit until expectedCount are done. Counter 7 gives code 19, which is lane 2.
   */
  final void autoBuy() {
    int unitBase = isLeftSide ? 4 : 0;
    int fundSide = isLeftSide ? 1 : 0;
    int kind;
    int cost;
    if (4 != buildIndex) {
      kind = buildOrder[buildIndex];
      // The computer pays from the second half of unitPrice; if it cannot pay it goes on to shots
      // and upgrades in the same turn.
      cost = unitPrice[4 + kind];
      if (money[fundSide] >= cost) {
        money[fundSide] -= cost;
        setUnitAction(unitBase + buildIndex, buildDelays[unitBase + kind], kind);
        ++buildIndex;
        return;
      }
    }

    if (computerUnits != 0) {
      boolean searching = true;
      int tries = 0;

      while(searching) {
        // Up to six random picks are tried; money is checked only after an idle unit is found, and
        // the launch starts on that unit directly without queuing.
        kind = lanePicks[randomPositive() % 10];
        cost = shotCosts[kind];
        int slot = findFreeSlot(unitBase + kind);
        if (-1 != slot) {
          searching = false;
          if (money[fundSide] >= cost) {
            money[fundSide] -= cost;
            setUnitAction(slot, shotDelays[unitBase + kind], kind + 4);
          }
        } else if (tries != 5) {
          ++tries;
        } else {
          searching = false;
        }
      }
    }

    if (upgradeCounter != expectedCount && gameTime > nextUpgradeTime) {
      nextUpgradeTime = gameTime + upgradeInterval;

      for(int slot = 0; slot < 4; ++slot) {
        if (unitTypes[unitBase + slot] == 4 && !unitActive[unitBase + slot]) {
          // The computer's delays come from its side's half of upgradeDelays, 15 entries per side.
          int base = isLeftSide ? 15 : 0;
          setUnitAction(unitBase + slot, upgradeDelays[base + upgradeCounter], 12 + upgradeCounter);
          ++upgradeCounter;
          return;
        }
      }
    }

  }

  /**
   * Finds the foremost tower per row on each side, then lets facing pairs fight when the gap 96 −
   * right position − left position is below 20: positions 40 and 40 leave 16.
   */
  final void pairTowers() {

    for(int i = 0; i < 24; ++i) {
      laneBest[i] = -1;
    }

    for(int base = 0; base < 280; base += 14) {
      if (towerSlots[base] != -1) {
        int pos = towerSlots[base + 1];
        int lane = towerSlots[base + 2];
        int idx = base < 140 ? lane : lane + 12;
        if (-1 == laneBest[idx]) {
          laneBest[idx] = base;
        } else if (pos > towerSlots[laneBest[idx] + 1]) {
          laneBest[idx] = base;
        }
      }
    }

    for(int lane = 0; lane < 12; ++lane) {
      int left = laneBest[lane];
      int right = laneBest[lane + 12];
      if (-1 != left && -1 != right) {
        int leftPos = towerSlots[left + 1];
        if (96 - towerSlots[right + 1] - leftPos < 20) {
          resolveContest(left, right);
        }
      }
    }

  }

  /**
   * The tower whose field 4 is earlier strikes, the left one on a tie; it destroys the other when
   * its power reaches the other's hp, and its attack animation starts either way.
   */
  final void resolveContest(int slotA, int slotB) {
    int winner = slotA;
    int loser = slotB;
    if (towerSlots[slotA + 4] > towerSlots[slotB + 4]) {
      winner = slotB;
      loser = slotA;
    }

    if (this.attackPowerOf(winner, false) >= towerSlots[loser + 7]) {
      towerSlots[winner + 12] = 0;
      towerSlots[winner + 4] = gameTime;
      this.destroyTower(loser);
    } else {
      towerSlots[winner + 12] = 0;
      towerSlots[winner + 4] = gameTime;
    }

  }

  /**
   * Explodes the tower into harmless fragments sized to its kind and counts the loss for its owner
   * in statCounts.
   */
  final void destroyTower(int slot) {
    int pos = towerSlots[slot + 1];
    int kind = towerSlots[slot];
    if (slot >= 140) {
      pos = 96 - pos;
    }

    int rowY = rowOffsets[towerSlots[slot + 2]];
    if (kind == 0) {
      spawnBurst(pos + 76 + 3, rowY + 3, 1, 1, 1, 9, 0, slot < 140);
    } else if (kind == 1) {
      spawnBurst(pos + 76 + 7, rowY + 5, 14, 10, 5, 10, 0, slot < 140);
    } else if (kind == 2) {
      spawnBurst(pos + 76 + 8, rowY + 4, 17, 8, 6, 10, 0, slot < 140);
    } else if (kind == 3) {
      spawnBurst(pos + 76 + 10, rowY + 4, 20, 9, 7, 10, 0, slot < 140);
    }

    int side = slot < 140 ? 0 : 7;
    ++statCounts[side + kind];
    towerSlots[slot] = -1;
  }

  /**
   * With shield false, slot is a tower record and it targets enemy kinds in range: kinds 0 and 1
   * hit kinds 0..1, kind 2 hits 0..3, kind 3 hits 2..3. With shield true, slot is a side index (0
   * or 1) for that side's shield, which hits any kind from position 0. Targets must be past
   * position 3 and ahead of the attacker; the nearest wins. Returns false when there is none.
   */
  final boolean tryAttack(int slot, boolean shield) {
    int attackerPos;
    int maxKind;
    int power;
    int rangeStart;
    int minKind;
    if (!shield) {
      minKind = 0;
      int attackerKind = towerSlots[slot];
      attackerPos = towerSlots[slot + 1];
      maxKind = 1;
      if (attackerKind >= 2) {
        maxKind = 3;
      }

      if (attackerKind == 3) {
        minKind = 2;
      }

      power = attackPowerOf(slot, false);
      if (slot < 140) {
        rangeStart = 140;
      } else {
        rangeStart = 0;
      }
    } else {
      attackerPos = 0;
      minKind = 0;
      maxKind = 3;
      power = attackPowerOf(slot, true);
      if (slot == 0) {
        rangeStart = 140;
      } else {
        rangeStart = 0;
      }
    }

    int target = -1;
    int bestDist = 10000;

    for(int candidate = rangeStart + 140 - 14; candidate >= rangeStart; candidate -= 14) {
      int candKind;
      int dist;
      // Distance is 96 − candidate position − attacker position: an attacker at 30 and a candidate
      // at 50 are 16 apart. Candidates behind the attacker give negative distances and are
      // skipped.
      if ((candKind = towerSlots[candidate]) >= minKind && candKind <= maxKind && towerSlots[candidate + 1] > 3 && (dist = 96 - towerSlots[candidate + 1] - attackerPos) < bestDist && dist >= 0) {
        bestDist = dist;
        target = candidate;
      }
    }

    if (-1 == target) {
      return false;
    } else {
      int hp;
      // A surviving target starts its hit flash; otherwise it is destroyed.
      if ((hp = towerSlots[target + 7]) > power) {
        towerSlots[target + 7] = hp - power;
        towerSlots[target + 11] = 0;
        towerSlots[target + 6] = gameTime;
      } else {
        this.destroyTower(target);
      }

      return true;
    }
  }

  /**
   * The player's score sits at statCounts[base + 6]. The first table entry below it is the insert
   * point; lower entries move down one and the tenth drops off, then the name entry opens. A score
   * that does not place goes straight to the table.
   */
  final void openHighScores() {
    int pos = 0;
    int base = isLeftSide ? 7 : 0;
    highNames = TextUtil.loadStrings(30 + scoreSlot);
    highScores = TextUtil.loadInts(scoreSlot);
    TextUtil.cache = null;
    int cutoff = statCounts[base + 6];

    while(pos < 10 && highScores[pos] >= cutoff) {
      ++pos;
    }

    if (pos != 10) {
      for(int shift = 8; shift >= pos; --shift) {
        highNames[shift + 1] = highNames[shift];
        highScores[shift + 1] = highScores[shift];
      }

      highScores[pos] = cutoff;
      newRank = pos;
      screenMode = 29;
    } else {
      screenMode = 4;
      pendingKey = 0;
    }

  }

  /**
   * Each side's score weights the opponent's losses: three kind-0 towers and one kind-2 tower give
   * 3 × 5 + 1 × 25 = 40. startTime becomes the match length for the results screen.
   */
  final void endGame() {
    clearImageCache();
    int scoreLeft = 0;
    int scoreRight = 0;
    int countLeft = 0;
    int countRight = 0;
    int leftBase = 7;
    int rightBase = 0;
    if (!isLeftSide) {
      leftBase = 0;
      rightBase = 7;
    }

    for(int i = 0; i < 5; ++i) {
      scoreLeft += statCounts[leftBase + i] * scoreWeights[i];
      scoreRight += statCounts[rightBase + i] * scoreWeights[i];
      countLeft += statCounts[leftBase + i];
      countRight += statCounts[rightBase + i];
    }

    statCounts[leftBase + 6] = scoreLeft;
    statCounts[rightBase + 6] = scoreRight;
    statCounts[leftBase + 5] = countLeft;
    statCounts[rightBase + 5] = countRight;
    screenState = 15;
    screenMode = 2;
    endTime = gameTime;
    startTime = gameTime - startTime;
  }

  /**
   * Table with rank, name and score columns; column lines are placed by the widths of the header
   * labels.
   */
  final void drawStatsPage(Graphics graphics) {
    fillPanel(graphics, 0, 0, 128, 128);
    drawCenteredText(graphics, text(70), 0, 0, 128, 22);
    graphics.setColor(8421504);
    graphics.drawLine(1, 22, 127, 22);
    graphics.drawLine(1, 30, 127, 30);
    graphics.drawLine(1, 38, 127, 38);
    graphics.drawLine(1, 120, 127, 120);
    int col1 = TextUtil.textWidth(text(52) + 3);
    int col2 = 127 - TextUtil.textWidth(text(32) + 3);
    graphics.drawLine(col1, 30, col1, 120);
    graphics.drawLine(col2, 30, col2, 120);
    drawText(graphics, text(29), 3, 24);
    drawRightText(graphics, mapNames[mapIndex], 127, 24);
    int rowY = 32;
    drawText(graphics, text(52), 3, 32);
    drawRightText(graphics, text(33), col2, 32);
    drawRightText(graphics, text(32), 127, 32);

    for(int rank = 1; rank < 11; ++rank) {
      rowY += 8;
      if (rank == 10) {
        drawRightText(graphics, "10", col1 - 2, rowY);
      } else {
        drawRightText(graphics, " " + rank, col1 - 2, rowY);
      }

      drawRightText(graphics, highNames[rank - 1], col2 - 2, rowY);
      drawRightText(graphics, formatNumber(highScores[rank - 1]), 126, rowY);
    }

  }

  /**
   * Values count up after the screen opens: the match time after 600 ms at 30× speed up to the
   * real length, the score after 800 ms by one per 15 ms, and each stat row 200 ms after the one
   * above at one per 100 ms.
   */
  final void drawResults(Graphics graphics) {
    fillPanel(graphics, 0, 0, 128, 128);
    drawCenteredText(graphics, text(68), 0, 0, 127, 9);
    drawCenteredText(graphics, text(69), 0, 9, 127, 9);
    graphics.setColor(8421504);
    graphics.drawLine(1, 19, 127, 19);
    graphics.drawLine(1, 27, 127, 27);
    graphics.drawLine(1, 51, 127, 51);
    graphics.drawLine(1, 59, 127, 59);
    int divX = TextUtil.textWidth(text(31)) + 4;
    graphics.drawLine(divX, 27, divX, 51);
    drawText(graphics, text(29), 3, 21);
    drawRightText(graphics, mapNames[mapIndex], 126, 21);
    drawText(graphics, text(30), 3, 29);
    drawText(graphics, text(31), 3, 37);
    drawText(graphics, text(32), 3, 45);
    drawText(graphics, text(33), 3, 53);
    drawRightText(graphics, difficultyNames[difficulty], 126, 53);
    graphics.drawLine(1, 64, 127, 64);
    graphics.drawLine(1, 72, 127, 72);
    graphics.drawLine(1, 120, 127, 120);
    int midX = divX + (127 - divX) / 2;
    graphics.drawLine(divX, 64, divX, 120);
    graphics.drawLine(midX, 64, midX, 120);
    drawText(graphics, text(39), 3, 66);
    drawRightText(graphics, text(46), midX - 2, 66);
    drawRightText(graphics, text(47), 127, 66);
    drawText(graphics, text(40), 3, 74);
    drawText(graphics, text(41), 3, 82);
    drawText(graphics, text(42), 3, 90);
    drawText(graphics, text(43), 3, 98);
    drawText(graphics, text(44), 3, 106);
    drawText(graphics, text(45), 3, 114);
    Calendar calendar = Calendar.getInstance();
    Date date = new Date();
    int elapsed;
    if ((elapsed = gameTime - endTime) > 600) {
      int clockMs;
      // The count runs 30× faster than real time and stops at the match length, which is in ms.
      if ((clockMs = elapsed * 30) > startTime) {
        clockMs = startTime;
      }

      date.setTime(clockMs);
      calendar.setTime(date);
      String minStr;
      // MINUTE and SECOND of a Date built from the millisecond count.
      if ((minStr = String.valueOf(calendar.get(Calendar.MINUTE))).length() == 1) {
        minStr = " " + minStr;
      }

      String secStr;
      if ((secStr = String.valueOf(calendar.get(Calendar.SECOND))).length() == 1) {
        secStr = " " + secStr;
      }

      drawRightText(graphics, minStr + ":" + secStr, 125, 29);
    }

    date.setTime(fixedTime);
    calendar.setTime(date);
    drawRightText(graphics, calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND), 125, 37);
    int typeBase = 7;
    int otherBase = 0;
    if (!isLeftSide) {
      typeBase = 0;
      otherBase = 7;
    }

    if (elapsed > 800) {
      int n;
      if ((n = (elapsed - 800) / 15) > statCounts[typeBase + 6]) {
        n = statCounts[typeBase + 6];
      }

      drawRightText(graphics, formatNumber(n), 125, 45);
    }

    int rowY = 74;
    int threshold = 1000;

    // Each row shows the player's and the opponent's counts side by side.
    for(int stat = 0; stat < 6; ++stat) {
      if (elapsed > threshold) {
        int left;
        if ((left = (elapsed - threshold) / 100) > statCounts[typeBase + stat]) {
          left = statCounts[typeBase + stat];
        }

        drawRightText(graphics, formatNumber(left), midX - 2, rowY);
        int right;
        if ((right = (elapsed - threshold) / 100) > statCounts[otherBase + stat]) {
          right = statCounts[otherBase + stat];
        }

        drawRightText(graphics, formatNumber(right), 126, rowY);
      }

      threshold += 200;
      rowY += 8;
    }

  }

  /**
   * Pads to five characters so right-aligned numbers line up: 42 becomes "   42".
   */
  final String formatNumber(int value) {
    if (value > 9999) {
      return String.valueOf(value);
    } else if (value > 999) {
      return " " + value;
    } else if (value > 99) {
      return "  " + value;
    } else {
      return value > 9 ? "   " + value : "    " + value;
    }
  }

  /**
   * Grey panel with a lighter one-pixel border.
   */
  final void fillPanel(Graphics graphics, int x, int y, int w, int h) {
    graphics.setColor(4868409);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(8421504);
    graphics.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * Alphabet in an 8-column grid of 15×11 cells from y 64, with delete and confirm sprites below
   * at x 49 and 64; the cursor box marks a letter or one of the two buttons.
   */
  final void drawNameEntry(Graphics graphics) {
    fillPanel(graphics, 0, 0, 128, 128);
    drawCenteredText(graphics, text(54), 0, 0, 128, 32);
    graphics.setColor(0);
    graphics.fillRect(32, 35, 64, 25);
    graphics.setColor(10866562);
    graphics.drawRect(32, 35, 64, 25);
    drawCenteredText(graphics, nameBuffer, 0, 35, 128, 25);

    for(int row = 0; row < 4; ++row) {
      int rowY = 64 + 11 * row;

      for(int col = 0; col < 8; ++col) {
        int index = row * 8 + col;
        char ch = ' ';
        if (index < charSetLength) {
          ch = "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ.".charAt(index);
        }

        drawCenteredText(graphics, String.valueOf(ch), 4 + 15 * col, rowY, 15, 11);
      }
    }

    int cursorY = 108;
    int cursorX = 49;
    drawSpriteCentered(graphics, 175, 49, 108, 15, 11);
    drawSpriteCentered(graphics, 176, 64, 108, 15, 11);
    if (charCursor < charSetLength) {
      cursorX = 4 + 15 * (charCursor % 8);
      cursorY = 64 + 11 * (charCursor / 8);
    } else if (charCursor == charSetLength + 1) {
      cursorX += 15;
    }

    graphics.setColor(10866562);
    graphics.drawRect(cursorX, cursorY, 15, 11);
  }

  /**
   * Right stops at confirm and left at 0. Down jumps 8 cells, or to confirm from the last full
   * row. Up from a button goes to the last letter row; above row 0 it stays. Fire adds a letter up
   * to 8, deletes the last one, or on confirm saves names and scores and shows the table.
   */
  final static void handleNameKeys() {
    if (pendingKey == 4 && charCursor != charSetLength + 1) {
      ++charCursor;
    }

    if (pendingKey == 3 && charCursor != 0) {
      --charCursor;
    }

    if (pendingKey == 2) {
      if (charCursor < charSetLength - 8) {
        charCursor += 8;
      } else if (charCursor < charSetLength) {
        charCursor = charSetLength + 1;
      }
    }

    if (pendingKey == 1) {
      if (charCursor >= charSetLength) {
        charCursor = charSetLength - 4 - 1 + (charCursor - charSetLength);
      } else if (charCursor >= 8) {
        charCursor -= 8;
      }
    }

    if (pendingKey == 9) {
      if (charCursor < charSetLength && nameBuffer.length() < 8) {
        nameBuffer += "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ.".charAt(charCursor);
      }

      if (charCursor == charSetLength && nameBuffer.length() != 0) {
        nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
      }

      if (charCursor == charSetLength + 1) {
        highNames[newRank] = nameBuffer;
        TextUtil.saveStrings(highNames, 30 + scoreSlot);
        TextUtil.saveInts(highScores, scoreSlot);
        TextUtil.cache = null;
        screenMode = 4;
      }
    }

    pendingKey = 0;
  }

  /**
   * Short form for the localised string table lookup.
   */
  static final String text(int index) {
    return TextUtil.getText(index);
  }
}
