package war2056;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A battle map: its tile set image, the grid of tile numbers by row and column, and the tile
 * frames of that set. TextUtil.loadMap fills it and TextUtil.drawMap draws it.
 */
public final class TileMap {
  Image tiles;
  /**
   * Indexed cells[row][col]; the values are keys of layout.
   */
  int[][] cells;
  /**
   * Maps an Integer tile number to its SpriteFrame.
   */
  Hashtable layout;
}
