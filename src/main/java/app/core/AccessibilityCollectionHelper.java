/*
 * Static helpers that build accessibility collection info for a collection made of a single row or
 * a single column, and the item info for one cell of it. They also clear a view's window-insets
 * animation callback, set insets for a type mask on a WindowInsets.Builder, and read the SDK
 * extension version for API level 30. Each helper is a direct call to the platform API.
 */
package app.core;

import android.graphics.Insets;
import android.os.ext.SdkExtensions;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

/** Static wrappers around accessibility collection, window insets and SDK extension APIs. */
public abstract class AccessibilityCollectionHelper {

    /** Creates collection info for a collection with a single row. */
    public static AccessibilityNodeInfo.CollectionInfo createRowCollectionInfo(int columnCount) {
        // One row with columnCount columns. The false argument marks the collection as not
        // hierarchical.
        return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
    }

    /** Creates collection info for a collection with a single column. */
    public static AccessibilityNodeInfo.CollectionInfo createColumnCollectionInfo(int rowCount) {
        // rowCount rows in one column, again not hierarchical.
        return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
    }

    /**
     * Creates collection item info for a column in a row collection.
     *
     * @param columnIndex the position of the column within the collection
     * @param selected whether the item is selected
     * @return the collection item info for the column
     */
    public static AccessibilityNodeInfo.CollectionItemInfo createColumnCollectionItemInfo(
            int columnIndex, boolean selected) {
        // The row is fixed at 0 and each span is 1, matching the one-row info above.
        return new AccessibilityNodeInfo.CollectionItemInfo(
                /* rowIndex= */ 0, /* rowSpan= */ 1, columnIndex, /* columnSpan= */ 1, /* heading= */ false, selected);
    }

    /**
     * Creates collection item info for a row in a column collection.
     *
     * @param rowIndex the position of the row within the collection
     * @param selected whether the item is selected
     * @return the collection item info for the row
     */
    public static AccessibilityNodeInfo.CollectionItemInfo createRowCollectionItemInfo(
            int rowIndex, boolean selected) {
        // The column is fixed at 0, matching the one-column info above.
        return new AccessibilityNodeInfo.CollectionItemInfo(
                rowIndex, /* rowSpan= */ 1, /* columnIndex= */ 0, /* columnSpan= */ 1, /* heading= */ false, selected);
    }

    /** Clears the window insets animation callback of a view. */
    public static void clearWindowInsetsAnimationCallback(View view) {
            // Passing null removes any animation callback set earlier.
            view.setWindowInsetsAnimationCallback(null);
    }

    /** Sets the insets for the given type mask on a {@link WindowInsets.Builder}. */
    public static void setBuilderInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }

    /** Returns the SDK extension version for API level 30. */
    public static int getSdkExtensionVersionR() {
        // The number 30 is the API level constant for Android R.
        return SdkExtensions.getExtensionVersion(30);
    }
}
