package app.banner

import android.content.Context
import com.usercentrics.sdk.UsercentricsOptions
import core.UsercentricsApplication

/**
 * Creates the service instance used by the consent UI.
 */
class ConsentUiFactory : UiFactory {

    /**
     * The context is not used, and every call builds a new CmpServiceImpl.
     */
    override fun createCmp(
        application: UsercentricsApplication,
        options: UsercentricsOptions,
        context: Context?
    ): UsercentricsService {
        return CmpServiceImpl(application, options)
    }

}
