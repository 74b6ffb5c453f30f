/*
 * Comparator that orders DownloadEntry objects by ascending rowId; any other element type throws
 * ClassCastException.
 */
package app.browser;

import java.util.Comparator;

public final class IdComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Long left = ((DownloadEntry) first).rowId;
        Long right = ((DownloadEntry) second).rowId;
        if (left == right) {
            return 0;
        }
        return left.compareTo(right);
    }
}
