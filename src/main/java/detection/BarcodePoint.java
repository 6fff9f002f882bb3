/*
 * A point found in a barcode image, the centre that FinderPattern takes over.
 */
package detection;

public class BarcodePoint {
  public final float x;
  public final float y;

  public BarcodePoint(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
