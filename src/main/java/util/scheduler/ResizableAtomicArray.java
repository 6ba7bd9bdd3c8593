/*
 * Growable array of references backed by an AtomicReferenceArray held in a volatile field. Reads
 * take a single snapshot of the array and treat any index past its end as empty. When set needs a
 * larger array, it copies the old one into a new array at least twice as large, stores the value,
 * and then publishes the new array.
 */
package util.scheduler;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlinx.coroutines.scheduling.CoroutineScheduler;

public final class ResizableAtomicArray {
    private volatile AtomicReferenceArray array;

    public ResizableAtomicArray(int initialSize) {
        array = new AtomicReferenceArray<>(initialSize);
    }

    public final int size() {
        return array.length();
    }

    public final Object get(int index) {
        AtomicReferenceArray array = this.array; // volatile read
        return index < array.length() ? array.get(index) : null;
    }

    public final void set(int index, CoroutineScheduler.Worker value) {
        AtomicReferenceArray array = this.array; // volatile read
        int size = array.length();
        if (index < size) {
            array.set(index, value);
            return;
        }
        // For example, size 4 and index 10 give max(11, 8) = 11 slots, and size 4 and index 4 give
        // 8 slots.
        int newSize = Math.max(index + 1, size * 2);
        AtomicReferenceArray newArray = new AtomicReferenceArray<>(newSize);
        // The copy and the new slot are both written before the volatile write publishes the
        // array, so readers of the new array see them.
        for (int i = 0; i < size; i++) {
            newArray.set(i, array.get(i));
        }
        newArray.set(index, value);
        this.array = newArray; // volatile write
    }
}
