/*
 * Wraps one getAllBinTypes lookup for a fixed bin class as a Callable, so the adapter's client
 * call can run as a separate task whose result is the returned list.
 */
package com.welmerix.rubix.dao;

import insta.messages.BinType;

import java.util.List;
import java.util.concurrent.Callable;

final class AllBinTypesFetch implements Callable<List<BinType>>
{
    final OptimizedInstaAdapter adapter;

    private final String binClass;

    public List<BinType> call() throws Exception {
        return adapter.instaClient.getAllBinTypes(binClass);
    }

    AllBinTypesFetch(OptimizedInstaAdapter obj, String binClass)
    {
        adapter = obj;
        this.binClass = binClass;
    }
}
