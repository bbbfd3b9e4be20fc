package app.analytics

import androidx.lifecycle.ViewModel

/**
 * Returns the runtime class, so subclasses report their own name.
 */
fun ViewModel.getClassSimpleName(): String = javaClass.simpleName
