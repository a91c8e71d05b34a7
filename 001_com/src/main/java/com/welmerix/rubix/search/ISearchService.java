/*
 * Contract for running a search request and for applying name-id update requests.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.nameid.UpdateRequest;

public interface ISearchService {
    SearchResponse search(SearchRequest searchRequest);

    void update(UpdateRequest request);
}
