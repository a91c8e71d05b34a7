/*
 * Returns an AggregateResponse chosen by the given binSource and binClass values.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.query.remote.flex.AggregateResponse;

public interface IResponseLoader {

	public AggregateResponse getResponse(int binSource, int binClass);
}
