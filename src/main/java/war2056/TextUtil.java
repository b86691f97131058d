package war2056;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Resources, sprites, the bitmap font, the text table, battle maps and the record table.
 * Atlas and map files are plain text: tokens split by white space.
 */
public final class TextUtil {
  static MainCanvas canvas;
  /**
   * The open record store; loads and saves open it again once a caller has cleared it.
   */
  static RecordStore cache;
  /**
   * First and last frame id of each run of sprite ids that the font's glyphs take, in order.
   */
  static final int[] glyphRanges = new int[] {59, 62, 72, 78, 91, 98, 109, 145, 148, 149, 177, 178, 180, 194};
  static String charSet;
  static int[] glyphs;
  static SpriteFrame[] font;
  /**
   * Null until the first getText call loads the whole file.
   */
  static Vector texts;

  /**
   * Skips bytes up to 32 before a token and ends the token at the next such byte. Each byte
   * becomes one char, so only single-byte text reads back as written. At the end of the stream it
   * returns an empty string.
   */
  public final String readString(DataInputStream stream) throws IOException {
    StringBuffer token = new StringBuffer();

    for(int ch = stream.read(); ch != -1; ch = stream.read()) {
      if (ch > 32) {
        token.append((char)ch);
      } else if (token.length() != 0) {
        break;
      }
    }

    return token.toString();
  }

  /**
   * An empty token at the end of the stream throws NumberFormatException.
   */
  public final int readInt(DataInputStream stream) throws IOException {
    return Integer.parseInt(readString(stream));
  }

  /**
   * The sheet must already be in atlasCache, and frames must be long enough for its largest key.
   * Ids the sheet lacks keep their entries.
   */
  public final void loadSheet(String path, SpriteFrame[] frames) {
    Hashtable sheet = (Hashtable)MainCanvas.atlasCache.get(path);
    Enumeration keys = sheet.keys();

    while(keys.hasMoreElements()) {
      Integer key = (Integer)keys.nextElement();
      frames[key.intValue()] = (SpriteFrame)sheet.get(key);
    }
  }

  public final void drawSpriteFrame(Graphics graphics, int id, int x, int y, int unusedFlag) {
    canvas.drawSpriteImage(graphics, id, x, y, unusedFlag);
  }

  /**
   * Glyphs take the free frame ids of glyphRanges in the order of chars; a small letter shares
   * the glyph of its capital, which chars must list first.
   */
  public final void setCharSet(String chars, SpriteFrame[] frames) {
    charSet = chars;
    font = frames;
    glyphs = new int[chars.length()];
    int range = 0;
    int next = glyphRanges[0];

    for(int i = 0; i < chars.length(); ++i) {
      char ch = chars.charAt(i);
      if (ch >= 'а' && ch <= 'я') {
        // Cyrillic small letters lie 32 code points above their capitals, so ch - 32 finds the
        // capital's entry.
        glyphs[i] = glyphs[chars.indexOf(ch - 32)];
      } else {
        glyphs[i] = next;
        // This compares the id from before the increment, so after a run's last id the next glyph
        // takes the next run's first. With runs 59 to 62 and 72 to 78, the fifth plain glyph gets
        // 72.
        if (next++ == glyphRanges[range + 1] && range + 2 < glyphRanges.length) {
          range += 2;
          next = glyphRanges[range];
        }
      }
    }
  }

  /**
   * The glyph's frame id, or -1 for a character the font lacks.
   */
  static final int glyphOf(char ch) {
    int index = charSet.indexOf(ch);
    return index == -1 ? -1 : glyphs[index];
  }

  /**
   * Each glyph advances its width plus one pixel; characters the font lacks take no room.
   */
  public static final int textWidth(String text) {
    int width = 0;

    for(int i = 0; i < text.length(); ++i) {
      int glyph = glyphOf(text.charAt(i));
      if (glyph != -1) {
        width += font[glyph].width + 1;
      }
    }

    return width;
  }

  public final void drawString(Graphics graphics, int unusedFont, int x, int y, SpriteFrame[] frames, String text) {
    for(int i = 0; i < text.length(); ++i) {
      int glyph = glyphOf(text.charAt(i));
      if (glyph != -1) {
        // Advances by drawSprite's return plus one, the same gap that textWidth adds.
        x += canvas.drawSprite(graphics, glyph, x, y) + 1;
      }
    }
  }

  public final void drawStringBox(Graphics graphics, int unusedFont, int x, int y, int w, int h, String text) {
    // Centres the text: a w of 100 and a text 40 wide start it 30 in. Text wider than w gets a
    // negative offset and starts left of x.
    drawString(graphics, unusedFont, x + (w - textWidth(text) >> 1), y + (h - MainCanvas.lineHeight >> 1), font, text);
  }

  /**
   * Entries of /texts.txt, one a line in UTF-8; a '|' in an entry stands for a line break.
   */
  public static final String getText(int index) {
    // Loaded once. After an IOException the entries read so far stay, and the file is not read
    // again.
    if (texts == null) {
      texts = new Vector();

      try {
        InputStreamReader reader = new InputStreamReader(TextUtil.class.getResourceAsStream("/texts.txt"), "UTF-8");
        StringBuffer entry = new StringBuffer();

        for(int ch = reader.read(); ch != -1; ch = reader.read()) {
          // Only a newline ends an entry, so a last line without one is never added. Carriage
          // returns are dropped, so CRLF files read the same.
          if (ch == 10) {
            texts.addElement(entry.toString());
            entry.setLength(0);
          } else if (ch != 13) {
            entry.append(ch == 124 ? '\n' : (char)ch);
          }
        }

        reader.close();
      } catch (IOException e) {
        System.err.println(e.toString());
      }
    }

    // An index past the last entry throws ArrayIndexOutOfBoundsException.
    return (String)texts.elementAt(index);
  }

  /**
   * Breaks at spaces so that no line is wider than width, and at every line break.
   */
  public static final String[] wrapText(String text, int width) {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int start = 0;

    // Also runs when start equals the length. Empty text gives one empty line, and a text ending
    // in a space or break gives a trailing empty line. A word wider than width still gets its own
    // line.
    while(start <= text.length()) {
      int end = start;
      while(end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
        ++end;
      }

      String word = text.substring(start, end);
      if (line.length() != 0 && textWidth(line.toString() + " " + word) > width) {
        lines.addElement(line.toString());
        line.setLength(0);
      }

      if (line.length() != 0) {
        line.append(' ');
      }

      line.append(word);
      if (end == text.length() || text.charAt(end) == '\n') {
        lines.addElement(line.toString());
        line.setLength(0);
      }

      // Skips one separator, so two spaces in a row give an empty word and a doubled space.
      start = end + 1;
    }

    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Map files give the tile set's file name, the rows and columns, then each row's tile numbers.
   */
  public final void loadMap(String path, TileMap map) {
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
      // The same path keys the set's frame table in atlasCache.
      String set = "/" + readString(stream);
      map.tiles = canvas.loadImage(set);
      map.layout = (Hashtable)MainCanvas.atlasCache.get(set);
      // Dimension expressions run left to right, so the first number is the rows and the second
      // the columns.
      map.cells = new int[readInt(stream)][readInt(stream)];

      for(int row = 0; row < map.cells.length; ++row) {
        for(int col = 0; col < map.cells[row].length; ++col) {
          map.cells[row][col] = readInt(stream);
        }
      }

      stream.close();
    } catch (IOException e) {
      // A failed read leaves the map partly filled.
      System.err.println(e.toString());
    }
  }

  /**
   * Draws the map's w × h window at srcX, srcY to dstX, dstY, tile by tile, and restores the clip.
   */
  public final void drawMap(TileMap map, int srcX, int srcY, int dstX, int dstY, int w, int h, Graphics graphics) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth();
    int clipH = graphics.getClipHeight();

    for(int row = 0; row < map.cells.length; ++row) {
      for(int col = 0; col < map.cells[row].length; ++col) {
        // Every tile number must have a frame in layout, or the next line throws
        // NullPointerException.
        SpriteFrame tile = (SpriteFrame)map.layout.get(new Integer(map.cells[row][col]));
        // Places each tile by its own size, so all tiles of a set must share one size.
        int x = dstX + col * tile.width - srcX;
        int y = dstY + row * tile.height - srcY;
        // Clipping to the cell and then the window lets the whole set image be drawn, shifted so
        // only this tile's part shows. Every cell is drawn, and the clip hides those outside the
        // window.
        graphics.setClip(x, y, tile.width, tile.height);
        graphics.clipRect(dstX, dstY, w, h);
        graphics.drawImage(map.tiles, x - tile.offsetX, y - tile.offsetY, 0);
      }
    }

    graphics.setClip(clipX, clipY, clipW, clipH);
  }

  private static final RecordStore openStore() throws Exception {
    if (cache == null) {
      // Record ids are the table numbers, so the first open adds an empty record for each.
      cache = RecordStore.openRecordStore("records", true);
      // Record ids start at 1, so this leaves ids 1 to 60. A store that already holds some only
      // gets the rest.
      while(cache.getNextRecordID() <= 60) {
        cache.addRecord(null, 0, 0);
      }
    }

    return cache;
  }

  /**
   * The record's data, or null for a table never saved.
   */
  private static final DataInputStream readRecord(int id) throws Exception {
    byte[] data = openStore().getRecord(id);
    return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
  }

  private static final void writeRecord(int id, ByteArrayOutputStream bytes) throws Exception {
    byte[] data = bytes.toByteArray();
    openStore().setRecord(id, data, 0, data.length);
  }

  /**
   * Always ten entries: empty strings for a record never saved. After a failed read the remaining
   * entries stay null.
   */
  public static final String[] loadStrings(int id) {
    String[] values = new String[10];

    try {
      DataInputStream stream = readRecord(id);
      for(int i = 0; i < 10; ++i) {
        values[i] = stream == null ? "" : stream.readUTF();
      }
    } catch (Exception e) {
      System.err.println(e.toString());
    }

    return values;
  }

  /**
   * Zeros for a record never saved, and for whatever a failed read did not reach.
   */
  public static final int[] loadInts(int id) {
    int[] values = new int[10];

    try {
      DataInputStream stream = readRecord(id);
      for(int i = 0; stream != null && i < 10; ++i) {
        values[i] = stream.readInt();
      }
    } catch (Exception e) {
      System.err.println(e.toString());
    }

    return values;
  }

  /**
   * Loads read exactly ten entries, so callers should save ten. A null entry makes writeUTF throw,
   * and then nothing is saved.
   */
  public static final void saveStrings(String[] values, int id) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);
      for(int i = 0; i < values.length; ++i) {
        stream.writeUTF(values[i]);
      }

      writeRecord(id, bytes);
    } catch (Exception e) {
      System.err.println(e.toString());
    }
  }

  public static final void saveInts(int[] values, int id) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);
      for(int i = 0; i < values.length; ++i) {
        stream.writeInt(values[i]);
      }

      writeRecord(id, bytes);
    } catch (Exception e) {
      System.err.println(e.toString());
    }
  }
}
