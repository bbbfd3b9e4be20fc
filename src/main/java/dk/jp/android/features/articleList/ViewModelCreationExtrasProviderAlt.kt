/*
 * Works the same as ViewModelCreationExtrasProvider: a present supplier wins, otherwise the
 * activity's default creation extras are returned.
 */
package dk.jp.android.features.articleList

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProviderAlt(
    private val extrasSupplier: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {

    override fun invoke(): CreationExtras = extrasSupplier?.invoke() ?: activity.defaultViewModelCreationExtras
}
