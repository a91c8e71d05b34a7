package com.welmerix.rubix.filter;

import java.io.Serializable;

/**
 * A filter on the measures of a result: a {@link FilterOperation} (one measure, one operator) or a
 * {@link MeasureFilterOperation} (conditions on several measures).
 */
public interface IFilterOperation extends Serializable {
}
