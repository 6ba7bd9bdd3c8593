package util.scheduler;

/**
 * A scheduler node that can be heap-ordered.
 */
public interface HeapNode {
    /**
     * The position of this node inside the heap it is bound to.
     */
    public void setIndex(int index);

    /**
     * Attaches this node to the heap that holds it.
     */
    public void bindTo(ThreadSafeHeap heap);
}
