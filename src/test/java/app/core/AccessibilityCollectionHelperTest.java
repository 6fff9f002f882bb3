/*
 * Checks under Robolectric that the column and row item infos built by
 * AccessibilityCollectionHelper keep the selected flag they are given and are not marked as
 * headings.
 */
package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityCollectionHelperTest {
    @Test
    public void itemInfoRecordsSelectionNotHeading() {
        // The first arguments, 2 and 3, are not asserted; only the selected and heading flags are.
        AccessibilityNodeInfo.CollectionItemInfo column = AccessibilityCollectionHelper.createColumnCollectionItemInfo(2, true);
        assertTrue(column.isSelected());
        assertFalse(column.isHeading());
        AccessibilityNodeInfo.CollectionItemInfo row = AccessibilityCollectionHelper.createRowCollectionItemInfo(3, true);
        assertTrue(row.isSelected());
        assertFalse(row.isHeading());
    }
}
