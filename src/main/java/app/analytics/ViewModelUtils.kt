package app.analytics

import androidx.lifecycle.ViewModel

/**
 * Returns the runtime class, so subclasses report their own name.
 */
fun ViewModel.getClassSimpleName(): String = javaClass.simpleName

/**
 * Class name and identity hash, to tell instances apart in logs (e.g. "ArticleListViewModel@1b2c3d").
 */
fun Any.identityString(): String = "${javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(this))}"
