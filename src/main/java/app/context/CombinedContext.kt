/*
 * Represents a coroutine context of two or more elements as a left-leaning chain, where each node
 * pairs the context to its left with one element. Lookup, removal and equality walk the chain from
 * the newest element leftwards. fold recurses left first, so elements are visited oldest first.
 * equals assumes the leftmost link is a single Element.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    val left: CoroutineContext,
    val element: CoroutineContext.Element,
) : CoroutineContext, Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinedContext) return false

        // Counting starts at 2 because the last node holds its own element plus a plain element on
        // its left; a chain of two nodes counts 3.
        var otherSize = 2
        var otherCursor: CombinedContext = other
        while (true) {
            otherCursor = otherCursor.left as? CombinedContext ?: break
            otherSize++
        }

        var thisSize = 2
        var thisCursor: CombinedContext = this
        while (true) {
            thisCursor = thisCursor.left as? CombinedContext ?: break
            thisSize++
        }
        if (otherSize != thisSize) return false

        // Same size, so every element of this context has to be found in the other one.
        var cursor: CombinedContext = this
        while (true) {
            val current = cursor.element
            if (other[current.key] != current) return false
            val next = cursor.left
            if (next is CombinedContext) {
                cursor = next
            } else {
                // The leftmost link must be a single Element; any other context throws
                // ClassCastException here.
                val last = next as CoroutineContext.Element
                return other[last.key] == last
            }
        }
    }

    /**
     * Because left hashes recursively, the result is the sum of all element hashes, which is
     * independent of order, like equals.
     */
    override fun hashCode(): Int =
        left.hashCode() + element.hashCode()

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // When the newest element owns the key, dropping it leaves exactly left.
        if (element[key] != null) return left

        val newLeft = left.minusKey(key)

        // An unchanged left reuses this node, and an emptied left collapses to the lone element,
        // so no node ever wraps an empty context.
        return if (newLeft === left) {
            this
        } else if (newLeft === EmptyCoroutineContext) {
            element
        } else {
            CombinedContext(newLeft, element)
        }
    }

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cursor: CombinedContext = this
        while (true) {
            cursor.element[key]?.let { return it }
            val next = cursor.left
            if (next is CombinedContext) {
                cursor = next
            } else {
                return next[key]
            }
        }
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        // Folding left before applying element visits A, B, C in that order for a chain built as
        // A, then B, then C.
        return operation(left.fold(initial, operation), element)
    }

    /**
     * For elements A then B this yields "[A, B]"; the empty accumulator marks the first item.
     */
    override fun toString(): String =
        "[${fold("") { acc, item -> if (acc.isEmpty()) item.toString() else "$acc, $item" }}]"
}
