/*
 * Hosts the consent banner inside a dialog: the constructor builds a hidden BannerView, wraps it
 * in a presenter whose view becomes the dialog content, and shows it at once. Callers then fill
 * the banner with showFirstLayer or showDialog. Both build layer controllers from uiHolder data
 * and the optional style settings and hand them to the view. hideBanner tears everything down and
 * restores the status bar color read at construction. After it, dialogHandle is null, so neither
 * show method may be called again.
 */
package app.banner

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import dk.jp.android.R
import consent.UiHolder
import container.BannerPresenter
import container.BannerPresenterImpl
import container.BannerView
import container.InitialState
import container.ViewListener
import dialog.DialogHandle
import dialog.DialogHandleImpl
import extensions.ContextUtils
import secondlayer.SecondLayerController
import theme.Theme
import ui.layer.FirstLayerController

class BannerController(
    private val context: Context,
    private val theme: Theme,
    private val settings: BannerSettings?,
    @StyleRes themeOverride: Int?,
    fullScreen: Boolean,
    private val coordinator: ViewListener,
    private val uiHolder: UiHolder
) {

    // Status bar handling:
    private val statusBarColor = (context as? Activity)?.window?.statusBarColor
    /**
     * Passed to both the BannerView and the dialog factory, so both work from the same themed
     * context.
     */
    private val themedContext = ContextUtils.themed(context)
    /**
     * Lazy, so orientation and screen size are read once, on the first isTabletOrLandscape call,
     * and a later rotation does not change the answer for this controller.
     */
    private val tabletOrLandscape by lazy { isLandscape() || isTablet() }
    /**
     * Falls back to LayoutMode.BOTH when there are no settings or no links value.
     */
    private val resolvedLayoutMode by lazy { settings?.generalStyleSettings?.links ?: LayoutMode.BOTH }
    /**
     * Shared with every layer controller built by the show methods; disposed and set to null by
     * dismissDialogEffectively.
     */
    private var dialogHandle: DialogHandle? = DialogHandleImpl()
    private var alertDialog: AlertDialog? = null
    private var bannerView: BannerView? = null
    private var bannerPresenter: BannerPresenter? = null

    init {
        // Starts INVISIBLE, so nothing is visible before the presenter's show call at the end of
        // init.
        bannerView = BannerView(context, theme, themedContext).apply {
            id = R.id.ucBannerContainer
            visibility = View.INVISIBLE
        }
        bannerPresenter = BannerPresenterImpl(
            context = bannerView!!.context,
            theme = theme,
            themeOverride = themeOverride,
            banner = bannerView!!,
            fullScreen = fullScreen,
        )
        // Must run before the dialog is created, because its result becomes the dialog's content
        // view.
        val dialogContentView = bannerPresenter!!.createView()
        // Back navigation cancels the dialog unless disableSystemBackButton is exactly true, so
        // null counts as cancelable. The status bar is made transparent only when a statusBarColor
        // override is set.
        alertDialog = DialogFactory.createDialog(
            parentContext = themedContext,
            view = dialogContentView,
            cancelable = settings?.generalStyleSettings?.disableSystemBackButton != true,
            statusBarTransparent = settings?.generalStyleSettings?.statusBarColor != null
        ) {
            // On cancel, the listener's close result is mapped to the public response type and
            // passed to the coordinator.
            uiHolder.listener.close().let { consentResponse ->
                // Notify the coordinator about the closed banner.
                coordinator.onResponse(ConsentResponseMapper.toConsentUserResponse(consentResponse))
            }
        }
        // Called last, once the view, presenter and dialog all exist.
        bannerPresenter?.show()
    }

    /**
     * Releases the handle and the dialog and drops every reference, so later calls through these
     * nullable fields do nothing.
     */
    private fun dismissDialogEffectively() {
        dialogHandle?.dispose()
        alertDialog?.dismiss()
        dialogHandle = null
        alertDialog = null
        bannerView = null
        bannerPresenter = null
    }

    fun hideBanner() {
        bannerView?.hide()
        // The presenter runs dismissDialogEffectively as its completion callback. If the presenter
        // is already null, as on a second hideBanner, the elvis branch cleans up directly.
        bannerPresenter?.dismiss(::dismissDialogEffectively)
            ?: dismissDialogEffectively()
        // Runs right after dismissal starts, not inside the presenter's completion callback.
        applyStatusBarColor()
    }

    fun isTabletOrLandscape(): Boolean {
        return tabletOrLandscape
    }

    fun getLayoutMode(): LayoutMode {
        return resolvedLayoutMode
    }

    private fun isLandscape(): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Compares the masked size bucket, so large and xlarge screens count as tablets while small
     * and normal ones do not.
     */
    private fun isTablet(): Boolean =
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >=
                Configuration.SCREENLAYOUT_SIZE_LARGE

    /**
     * Puts back the color read at construction, but only when an override is configured and the
     * context is an Activity; otherwise the window is left alone.
     */
    private fun applyStatusBarColor() {
        settings?.generalStyleSettings?.statusBarColor?.let { statusBarColorOverride ->
            val window = (context as? Activity)?.window ?: return
            statusBarColor?.let { statusBarColor ->
                window.statusBarColor = statusBarColor
            }
        }
    }

    /**
     * Reads labels, language and hidden consent types from uiHolder.data. The layer is shown only
     * while bannerView still exists.
     */
    fun showFirstLayer(layout: LayoutStyle) {
        FirstLayerController(
            layout = layout,
            hideConsentTypes = uiHolder.data.layerSettings.firstLayer,
            listener = uiHolder.listener,
            language = uiHolder.data.layerSettings.labels.language,
            theme = theme,
            styleSettings = settings?.firstLayerStyleSettings,
            logo = settings?.generalStyleSettings?.logo,
            layoutMode = getLayoutMode(),
            coordinator = coordinator,
            dialogHandle = dialogHandle!!,
            isTabletOrLandscape = isTabletOrLandscape(),
            firstLayerTextConfig = uiHolder.data.layerSettings.labels.firstLayerTexts,
            statusBarColor = settings?.generalStyleSettings?.statusBarColor
        ).let { firstLayerController ->
            bannerView?.showFirstLayer(
                controller = firstLayerController,
                layout = layout,
                backgroundColor = settings?.firstLayerStyleSettings?.backgroundColor,
                cornerRadius = settings?.firstLayerStyleSettings?.cornerRadius
            )
        }
    }

    /**
     * Wired like showFirstLayer, but for the second layer, which also gets the consent list, the
     * full labels and the requested initialState.
     */
    fun showDialog(initialState: InitialState) {
        SecondLayerController(
            context = context,
            dialogHandle = dialogHandle!!,
            listener = uiHolder.listener,
            settings = uiHolder.settings,
            hideConsentTypes = uiHolder.data.layerSettings.secondLayer,
            consents = uiHolder.data.consents,
            styleSettings = settings?.secondLayerStyleSettings,
            initialState = initialState,
            logo = settings?.generalStyleSettings?.logo,
            labels = uiHolder.data.layerSettings.labels,
            theme = theme,
            isTabletOrLandscape = isTabletOrLandscape(),
            coordinator = coordinator,
            layoutMode = getLayoutMode(),
            statusBarColor = settings?.generalStyleSettings?.statusBarColor
        ).let { controller ->
            bannerView?.showSecondLayer(controller)
        }
    }
}
