/*
 * Sorts an array range in parallel. It cuts the range into eight chunks, sorts each on a shared
 * pool, then merges neighbouring runs pairwise over three rounds until one sorted run remains.
 * Each task writes only within its own index range of the caller's array. Each merge is submitted
 * only after the futures of both its halves have completed, so no two running tasks touch the same
 * slots. Ranges of fewer than eight elements are sorted directly on the calling thread.
 */
package com.welmerix.rubix.util;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ParallelMergeSort {

    /**
     * Fixed chunk count, independent of the pool size. The pairing loop indexes futures[i+j/2],
     * which needs this to be a power of two.
     */
    private static final int MAX_THREADS = 8;

    /**
     * Static pool shared by every call in the JVM. Its size comes from RubixProperties, so with
     * fewer threads than chunks the chunk sorts queue up.
     */
    private static final ExecutorService service = Executors.newFixedThreadPool(RubixProperties.SortThreadPoolSize.getIntValue(), new NamedThreadPoolFactory("RubixSortThreads"));

    public static class MergeSort<T> implements Runnable {

        private T[] array;
        private int fromIndex;
        private int toIndex;
        private Comparator<? super T> comparator;

        public MergeSort(T[] array, int startIdx, int endIdx, Comparator<? super T> comparator) {
            this.array = array;
            this.fromIndex = startIdx;
            this.toIndex = endIdx;
            this.comparator = comparator;
        }
        @Override
        public void run() {
            Arrays.sort(array,fromIndex,toIndex,comparator);
        }

    }

    public static class Merge<T> implements Runnable {
        private T[] array;
        private int fromIndex;
        private int midIndex;
        private int toIndex;
        private Comparator<? super T> comparator;

        public Merge(T[] array, int fromIndex, int midIndex, int toIndex, Comparator<? super T> comparator) {
            this.array = array;
            this.fromIndex = fromIndex;
            this.midIndex = midIndex;
            this.toIndex = toIndex;
            this.comparator = comparator;
        }

        @Override
        public void run() {
            int src1 = fromIndex;
            int src2 = midIndex;
            // The copy serves only as a buffer of the right length; the merge overwrites every
            // slot before it is copied back.
            Object[] sortedArray = Arrays.copyOfRange(array, fromIndex, toIndex);
            for(int i=0; i < sortedArray.length; i++) {
                if (src1 < midIndex) {
                    if (src2 < toIndex) {
                        // Taking the left element on ties keeps equal elements in their original
                        // order.
                        if (comparator.compare(array[src1], array[src2]) <= 0) {
                            sortedArray[i] = array[src1++];
                        } else {
                            sortedArray[i] = array[src2++];
                        }
                    } else {
                        sortedArray[i] = array[src1++];
                    }
                } else {
                    // The left run is exhausted, so the rest comes from the right run; the loop
                    // ends exactly when both runs are used up.
                    sortedArray[i] = array[src2++];
                }
            }
            src1 = fromIndex;
            for (int i=0;i<sortedArray.length;i++) {
                array[src1++] = (T)sortedArray[i];
            }
        }

    }

    public static <T> void mergeSort(T[] array, Comparator<? super T> comparator) {
        mergeSort(array, 0, array.length, comparator);
    }


    public static <T> void mergeSort(T[] array, int startIndex, int endIndex, Comparator<? super T> comparator) {
        // Example: 20 elements give 2 per chunk, so the chunks are [0,2), [2,4) … [12,14), and the
        // last chunk absorbs the remainder as [14,20).
        int perThreadLength = (endIndex - startIndex)  / MAX_THREADS;
        if (perThreadLength < 1) {
            Arrays.sort(array, startIndex, endIndex, comparator);
            return;
        }
        int fromIndex =  startIndex;
        int toIndex = 0;

        Future<?>[] futures = new Future[MAX_THREADS];
        for (int i = 0; i < MAX_THREADS ; i++) {
            // The final chunk always ends at endIndex, picking up the elements left over by the
            // integer division.
            toIndex = i == MAX_THREADS-1 ?  endIndex :  fromIndex + perThreadLength;
            futures[i] = service.submit(new MergeSort<T>(array, fromIndex,toIndex,comparator) );
            fromIndex = toIndex;
        }

        int midIndex = 0;
        // j is the width in chunks of each merged run: 2, 4, then 8. Continuing the example: j=2
        // pairs chunk i with i+1, and for i=6 it uses mid 14 and to 20. j=4 gives mid 4 to 8 and
        // mid 12 to 20. j=8 gives mid 8 to 20.
        for(int j=2; j<=MAX_THREADS;j *=2){
            fromIndex =  startIndex;
            for (int i =0 ; i < MAX_THREADS;  i += j) {
                try {
                    // Both halves must be finished before they are merged. The future stored at
                    // i+j/2 is consumed here and never used again.
                    futures[i].get();
                    futures[i+j/2].get();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                } catch (ExecutionException e) {
                    throw new IllegalStateException(e);
                }

                midIndex = fromIndex + (j/2)* perThreadLength;
                toIndex = i + j >= MAX_THREADS ? endIndex : midIndex + (j/2) * perThreadLength ;
                // If the last left element is no greater than the first right one, the runs are
                // already in order and the merge is skipped. futures[i] then keeps the completed
                // future of the left half.
                if (comparator.compare(array[midIndex - 1], array[midIndex]) > 0) {
                    futures[i] = service.submit(new Merge<T>(array, fromIndex,midIndex,toIndex,comparator));
                }
                fromIndex = toIndex;
            }
        }

        try {
            // After the last round futures[0] covers the whole range, so waiting on it ends the
            // sort. Failures from any task surface as IllegalStateException.
            futures[0].get();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }

    }

}
