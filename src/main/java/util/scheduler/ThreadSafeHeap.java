/*
 * Heap type for HeapNode entries that tracks only a volatile count of them. isEmpty reads that
 * count without locking, and peekSync takes the instance monitor and returns peek, which gives
 * null. removeAt, siftUp and swap use array-heap index arithmetic.
 */
package util.scheduler;

import kotlin.jvm.internal.Intrinsics;

/**
 * Heap of {@link HeapNode}s. It keeps no element storage, so every element access throws.
 */
public class ThreadSafeHeap {
    private volatile int _size;

    public final boolean isEmpty() {
        return _size == 0;
    }

    public final HeapNode peekSync() {
        HeapNode first;
        synchronized (this) {
            first = peek();
        }
        return first;
    }

    public final HeapNode peek() {
        return null;
    }

    public final HeapNode removeAt(int index) {
        Intrinsics.checkNotNull(null);
        _size--;
        if (index < _size) {
            swap(index, _size);
            // The parent of i is (i - 1) / 2 and its children are 2i + 1 and 2i + 2, so index 4
            // has parent 1 and children 9 and 10.
            int parent = (index - 1) / 2;
            if (index > 0) {
                throw null;
            }
            int child = index * 2 + 1;
            if (child < _size) {
                Intrinsics.checkNotNull(null);
                child++;
                if (child < _size) {
                    throw null;
                }
                throw null;
            }
        }
        throw null;
    }

    private final void siftUp(int index) {
        // Index 0 is the root, so sifting up from it returns without doing any work.
        if (index > 0) {
            Intrinsics.checkNotNull(null);
            int parent = (index - 1) / 2;
            throw null;
        }
    }

    private final void swap(int i, int j) {
        Intrinsics.checkNotNull(null);
        throw null;
    }
}
