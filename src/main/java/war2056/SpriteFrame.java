package war2056;

/**
 * One frame of a sheet: its size and where it lies in the sheet image.
 */
public final class SpriteFrame {
  int width;
  int height;
  int offsetX;
  int offsetY;

  /**
   * Takes offsetY before offsetX, unlike the order of the fields.
   */
  public SpriteFrame(int width, int height, int offsetY, int offsetX) {
    this.width = width;
    this.height = height;
    this.offsetY = offsetY;
    this.offsetX = offsetX;
  }
}
