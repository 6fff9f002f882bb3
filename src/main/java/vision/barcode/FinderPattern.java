/*
 * Holds a finder pattern's centre, taken from BarcodePoint, with its estimated module size and a
 * count.
 */
package vision.barcode;

import detection.BarcodePoint;

public final class FinderPattern extends BarcodePoint {
  public final float estimatedModuleSize;
  public final int count;

  public FinderPattern(float x, float y, float estimatedModuleSize, int count) {
    super(x, y);
    this.estimatedModuleSize = estimatedModuleSize;
    this.count = count;
  }
}
