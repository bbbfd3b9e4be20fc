/*
 * Wraps an activity so its default ViewModel factory can be supplied as a function, read from the
 * activity each time it is invoked.
 */
package dk.jp.android.features.articleList

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityDefaultViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
