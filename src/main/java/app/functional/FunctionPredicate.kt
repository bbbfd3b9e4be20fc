package app.functional

import java.util.function.Predicate

/**
 * Adapts a Kotlin function to a [Predicate].
 */
class FunctionPredicate(val function: (Any?) -> Boolean) : Predicate<Any?> {
    /**
     * Passes the argument through as is, so a null input reaches the function as null.
     */
    override fun test(t: Any?): Boolean = function.invoke(t)
}
