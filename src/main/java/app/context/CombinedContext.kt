/*
 * Immutable chain of coroutine context elements that leans left: each node puts one element on top
 * of a left context, which is either another node or a single element. Lookup, key removal and
 * equality walk from the newest element leftward, while fold visits the oldest element first.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal class CombinedContext(
    @JvmField val left: CoroutineContext,
    @JvmField val element: CoroutineContext.Element,
) : CoroutineContext, Serializable {
    /**
     * The count starts at 2 because the last node holds two elements, its own and a single left
     * element; for example ((a+b)+c) counts 3.
     */
    private fun size(): Int {
        var cur = this
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    private fun contains(element: CoroutineContext.Element): Boolean =
        get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            cur = next as? CombinedContext ?: return contains(next as CoroutineContext.Element)
        }
    }

    /**
     * The comparison ignores order: the sizes must match and every element of this must be found
     * in other under its key.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() && other.containsAll(
            this
        )

    override fun hashCode() = left.hashCode() + element.hashCode()

    /**
     * Works newest first, so an outer node's element shadows an older one with the same key; at
     * the end of the chain the search passes to the leftmost element.
     */
    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            cur = cur.left as? CombinedContext ?: return cur.left[key]
        }
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // Example: removing b's key from (a+b) returns a, and if the left side shrinks to empty
        // the lone element is returned instead of a node.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    override fun toString() =
        "[" + fold("") { acc, element -> if (acc.isEmpty()) "$element" else "$acc, $element" } + "]"
}
