/*
 * Contract for PriorityHeap elements: each node stores its owning heap and its current array
 * index.
 */
package queue;

public interface HeapNode {
    void setIndex(int i);
    PriorityHeap<?> getHeap();
    void setHeap(PriorityHeap<?> priorityHeap);
    int getIndex();
}
