/*
 * Array-backed binary min-heap whose nodes record their own heap and index, so removeAt can take a
 * node from any slot. add appends a node and sifts it up. removeAt swaps the target with the last
 * node, shrinks the size, moves the displaced node up or down, and detaches the removed one. Only
 * poll takes the lock; add, removeAt and peek do not.
 */
package queue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import app.support.AppHelper;

public class PriorityHeap<T extends HeapNode & Comparable<? super T>> {

    /**
     * _size counts live nodes, and slots from _size onward are null. isEmpty reads it without
     * locking.
     */
    private volatile int _size = 0;
    public T[] items;

    static {
        AtomicIntegerFieldUpdater.newUpdater(PriorityHeap.class, "_size");
    }

    /**
     * Slot 0 is nulled when the last node is removed, so peek returns null both before the first
     * add and once the heap empties.
     */
    public final T peek() {
        T[] nodes = this.items;
        if (nodes != null) {
            return nodes[0];
        }
        return null;
    }

    public final boolean isEmpty() {
        return this._size == 0;
    }

    public final T poll() {
        T node;
        synchronized (this) {
            // Index 0 holds the smallest node under the ordering kept by siftUp and removeAt.
            node = this._size > 0 ? removeAt(0) : null;
        }
        return node;
    }

    public final void add(T item) {
        // The node is tied to this heap before insertion, and its index is set once it is placed.
        item.setHeap(this);
        HeapNode[] copy = this.items;
        if (copy == null) {
            // Capacity starts at 4 and doubles when full. For example, it grows from 4 to 8 when
            // the fifth node arrives, and from 8 to 16 at the ninth.
            copy = new HeapNode[4];
        } else if (this._size >= copy.length) {
            Object[] copyOf = Arrays.copyOf(copy, this._size * 2);
            AppHelper.checkExpressionNotNull(copyOf, "java.util.Arrays.copyOf(this, newSize)");
            copy = (HeapNode[]) copyOf;
        }
        this.items = (T[]) copy;
        // The new node takes the first free slot, then rises while it is smaller than its parent.
        int i = this._size;
        this._size = i + 1;
        copy[i] = item;
        item.setIndex(i);
        siftUp(i);
    }

    public final T removeAt(int i) {
        T[] nodes = this.items;
        if (nodes == null) {
            AppHelper.throwNullValue();
            throw null;
        }
        // Size drops first, so _size now indexes the last occupied slot. If i was that slot, no
        // reordering is needed.
        this._size--;
        sift:
        if (i < this._size) {
            swap(i, this._size);
            // The parent of slot i is (i-1)/2; for example, slots 3 and 4 share parent 1. A moved
            // node smaller than its parent only rises, and the downward pass is skipped.
            int parentIndex = (i - 1) / 2;
            if (i > 0) {
                T node = nodes[i];
                if (node == null) {
                    AppHelper.throwNullValue();
                    throw null;
                }
                T parent = nodes[parentIndex];
                if (parent == null) {
                    AppHelper.throwNullValue();
                    throw null;
                }
                if (node.compareTo(parent) < 0) {
                    swap(i, parentIndex);
                    siftUp(parentIndex);
                    break sift;
                }
            }
            while (true) {
                // The left child is at 2i+1 and the right at 2i+2. The smaller child is chosen,
                // and ties go to the left.
                int child = (i * 2) + 1;
                if (child >= this._size) {
                    break;
                }
                T[] current = this.items;
                if (current == null) {
                    AppHelper.throwNullValue();
                    throw null;
                }
                int rightChild = child + 1;
                if (rightChild < this._size) {
                    T right = current[rightChild];
                    if (right == null) {
                        AppHelper.throwNullValue();
                        throw null;
                    }
                    T left = current[child];
                    if (left == null) {
                        AppHelper.throwNullValue();
                        throw null;
                    }
                    if (right.compareTo(left) < 0) {
                        child = rightChild;
                    }
                }
                T node = current[i];
                if (node == null) {
                    AppHelper.throwNullValue();
                    throw null;
                }
                T smaller = current[child];
                if (smaller == null) {
                    AppHelper.throwNullValue();
                    throw null;
                }
                // The descent stops once the node is no larger than its smaller child, so equal
                // keys are not swapped.
                if (node.compareTo(smaller) <= 0) {
                    break;
                }
                swap(i, child);
                i = child;
            }
        }
        // The removed node now sits in the old last slot. It is detached with heap null and index
        // -1, and its slot is cleared.
        T last = nodes[this._size];
        if (last == null) {
            AppHelper.throwNullValue();
            throw null;
        }
        last.setHeap(null);
        last.setIndex(-1);
        nodes[this._size] = null;
        return last;
    }

    public final void siftUp(int i) {
        while (i > 0) {
            T[] nodes = this.items;
            if (nodes != null) {
                int parentIndex = (i - 1) / 2;
                T parent = nodes[parentIndex];
                if (parent == null) {
                    AppHelper.throwNullValue();
                    throw null;
                }
                T node = nodes[i];
                if (node == null) {
                    AppHelper.throwNullValue();
                    throw null;
                }
                // Rising stops at a parent that is less or equal, so an equal key stays below its
                // parent.
                if (parent.compareTo(node) <= 0) {
                    return;
                } else {
                    swap(i, parentIndex);
                    i = parentIndex;
                }
            } else {
                AppHelper.throwNullValue();
                throw null;
            }
        }
    }

    /**
     * Swaps two slots and rewrites both nodes' stored indexes, keeping each index equal to the
     * node's array position. Both slots must be occupied, or a null check throws.
     */
    public final void swap(int i, int i2) {
        T[] nodes = this.items;
        if (nodes != null) {
            T second = nodes[i2];
            if (second != null) {
                T first = nodes[i];
                if (first != null) {
                    nodes[i] = second;
                    nodes[i2] = first;
                    second.setIndex(i);
                    first.setIndex(i2);
                    return;
                }
                AppHelper.throwNullValue();
                throw null;
            }
            AppHelper.throwNullValue();
            throw null;
        }
        AppHelper.throwNullValue();
        throw null;
    }
}
