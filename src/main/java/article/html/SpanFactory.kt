/*
 * Lets code that applies spans ask for a new span object for every range.
 */
package article.html

/**
 * Makes a new span for each range it is applied to; a span object may only be set once.
 */
interface SpanFactory {
    fun create(): Any
}
