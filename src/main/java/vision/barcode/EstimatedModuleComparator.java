/*
 * Orders finder patterns by ascending estimated module size with Float.compare, so NaN sorts last
 * and -0.0 before 0.0; other objects throw ClassCastException.
 */
package vision.barcode;

import java.io.Serializable;
import java.util.Comparator;

public final class EstimatedModuleComparator implements Comparator, Serializable {
    @Override
    public final int compare(Object object1, Object object2) {
        FinderPattern pattern1 = (FinderPattern) object1;
        FinderPattern pattern2 = (FinderPattern) object2;

        // Return the comparison of their estimated module sizes
        return Float.compare(pattern1.estimatedModuleSize, pattern2.estimatedModuleSize);
    }
}
