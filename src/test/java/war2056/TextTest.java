/*
 * Starts the game through GameDriver and checks its text support: the listed sprite frames and
 * every font glyph are loaded, text width is the sum of glyph advances, texts use only the font's
 * characters and fit their room, wrapping respects width and line breaks, and two main-menu text
 * pages open, scroll and close by key presses.
 */
package war2056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static war2056.GameDriver.*;

import org.junit.Test;

public class TextTest {
  /**
   * Each pair is an inclusive range of sprite ids, first to last.
   */
  static final int[][] DRAWN = {{0, 58}, {63, 71}, {79, 90}, {99, 108}, {146, 147}, {150, 176}, {179, 179}};

  @Test
  public void everyFrameThatTheGameDrawsAndEveryGlyphIsFilled() {
    start();
    for (int[] range : DRAWN) {
      for (int id = range[0]; id <= range[1]; ++id) {
        assertNotNull("frame " + id, MainCanvas.sprites[id]);
      }
    }
    for (int i = 0; i < MainCanvas.charSet.length(); ++i) {
      assertNotNull(MainCanvas.sprites[TextUtil.glyphOf(MainCanvas.charSet.charAt(i))]);
    }
    // Upper and lower case of a letter share one sprite.
    assertSame(MainCanvas.sprites[TextUtil.glyphOf('Ж')], MainCanvas.sprites[TextUtil.glyphOf('ж')]);
  }

  @Test
  public void aTextIsAsWideAsItsGlyphsAdvances() {
    start();
    int width = 0;
    for (char ch : "Мир 2056!".toCharArray()) {
      // Each glyph advances its width plus one pixel, so the gap after the last glyph counts too.
      width += MainCanvas.sprites[TextUtil.glyphOf(ch)].width + 1;
    }
    assertEquals(width, TextUtil.textWidth("Мир 2056!"));
  }

  /** Menu items and choices slide in a 71 px banner; other lines fit a popup on the screen. */
  @Test
  public void everyTextUsesTheFontAndShortOnesFitWhereTheyAreShown() {
    start();
    // Every id is wrapped in commas so that searching ",3," does not match 34.
    String banners = ",0,2,3,4,9,10,34,35,36,37,38,48,49,50,";
    for (int i = 0; i < 82; ++i) {
      String text = TextUtil.getText(i);
      for (char ch : text.toCharArray()) {
        assertTrue(i + ": " + ch, ch == '\n' || MainCanvas.charSet.indexOf(ch) != -1);
      }
      int room = banners.contains("," + i + ",") ? 71 : 108;
      // Texts containing a line break are exempt, since they are wrapped rather than shown on one
      // line.
      assertTrue(i + ": " + text, text.indexOf('\n') != -1 || TextUtil.textWidth(text) <= room);
    }
  }

  @Test
  public void wrappingKeepsEveryWordWithinTheWidthAndBreaksAtLineBreaks() {
    start();
    String text = TextUtil.getText(55);
    String[] lines = TextUtil.wrapText(text, 120);
    StringBuilder joined = new StringBuilder();
    for (String line : lines) {
      assertTrue(line, TextUtil.textWidth(line) <= 120);
      // Joining lines with single spaces and comparing with the text with line breaks turned into
      // spaces proves wrapping drops only the spaces or line breaks where it breaks.
      joined.append(joined.length() == 0 ? "" : " ").append(line);
    }
    assertEquals(text.replace('\n', ' '), joined.toString());
    assertEquals("ОБ ИГРЕ", lines[0]);
    // The line break forces a break even though the whole text fits in 120.
    assertArrayEquals(new String[] {"АБ ВГ", "Д"}, TextUtil.wrapText("АБ ВГ\nД", 120));
  }

  @Test
  public void theMainMenusTextPagesShowTheirWrappedTexts() {
    start();
    press(RIGHT);
    waitForMode(16);
    press(SELECT);
    waitForMode(21);
    press(DOWN);
    // The canvas lock is held while reading the scroll position.
    synchronized (canvas) {
      assertEquals(1, MainCanvas.aboutScroll);
    }
    press(UP);
    synchronized (canvas) {
      assertEquals(0, MainCanvas.aboutScroll);
    }
    press(SELECT);
    waitForMode(16);
    press(RIGHT);
    waitForMode(16);
    press(SELECT);
    waitForMode(20);
    // Text 56 wrapped to 120 must take at most 14 lines.
    assertTrue(TextUtil.wrapText(TextUtil.getText(56), 120).length <= 14);
    press(SELECT);
    waitForMode(16);
  }
}
