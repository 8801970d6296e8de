/*
 * Builds one comparator from the sort type and an optional tie-breaker, then sorts the caller's
 * list in place. Collections.sort is stable, so entries that are still equal keep their order in
 * the list.
 */
package com.obdario.radioengine.utils;

import com.obdario.radioengine.models.MediaData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlayListSorter {
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_NAME_DESC = 1;
    public static final int SORT_BY_DATE = 2;
    public static final int SORT_BY_DATE_DESC = 3;

    /**
     * Sorts in place: by author and title, or by creation time, each ascending or descending.
     * An unknown type sorts newest first, as SORT_BY_DATE_DESC does. thenBy, when given, orders
     * entries that the type leaves equal.
     */
    public static void sortPlayList(List<MediaData> playlist, int sortType, Comparator<MediaData> thenBy) {
        Comparator<MediaData> byName = new Comparator<MediaData>() {
            @Override
            public int compare(MediaData a, MediaData b) {
                // Compares the strings that getAuthorTrackString builds, ignoring case, so files
                // without a title sort by file name.
                return a.getAuthorTrackString().compareToIgnoreCase(b.getAuthorTrackString());
            }
        };
        Comparator<MediaData> byDate = new Comparator<MediaData>() {
            @Override
            public int compare(MediaData a, MediaData b) {
                return Long.compare(a.creationTime, b.creationTime);
            }
        };
        Comparator<MediaData> comparator;
        switch (sortType) {
            case SORT_BY_NAME:
                comparator = byName;
                break;
            case SORT_BY_NAME_DESC:
                // Reverses the whole name order, including equal entries, which stay equal.
                comparator = Collections.reverseOrder(byName);
                break;
            case SORT_BY_DATE:
                comparator = byDate;
                break;
            default:
                comparator = Collections.reverseOrder(byDate);
                break;
        }
        if (thenBy != null) {
            // The tie-breaker is added after the reversal, so it always runs in its own direction.
            comparator = comparator.thenComparing(thenBy);
        }
        Collections.sort(playlist, comparator);
    }
}
