package com.fenriro.sdk.callbacks;

import android.util.Range;

import java.util.List;

/**
 * Strategy for selecting a {@link Range} from a list of ranges.
 */
@FunctionalInterface
public interface RangeSelector {

    /**
     * Selects a suitable {@link Range} from the given options.
     *
     * @param ranges    the list of available ranges
     * @param requested the requested range
     * @return the selected range to use
     */
    Range<Integer> selectRange(List<Range<Integer>> ranges, Range<Integer> requested);
}
