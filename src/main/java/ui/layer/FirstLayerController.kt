/*
 * Builds the first consent layer's display data from the layer settings and turns the user's
 * button, link and footer actions into coordinator calls. Display properties are lazy, so each is
 * computed once on first read. Consent actions build a response through the optional response
 * provider and pass it to the coordinator's dismiss, while "more information" actions open the
 * second layer. ccpaToggleState is the only mutable state: setCcpaToggle writes it, and it is read
 * when the second layer opens and when the CCPA choice is applied.
 */
package ui.layer

import app.banner.Alignment
import app.banner.FirstLayerStyleSettings
import app.banner.ImageSource
import app.banner.LayoutStyle
import app.banner.LinksSettings
import app.banner.LogoConfig
import app.banner.UiEvent
import app.banner.toConsentUserResponse
import com.usercentrics.sdk.models.settings.a_2
import com.usercentrics.sdk.ui.components.c_2
import com.usercentrics.sdk.ui.components.d_2
import consent.ResponseProvider
import layers.LayerType
import mapping.CategoryItemMapper
import model.CategorySection
import navigation.InitialState
import navigation.ViewListener
import settings.AriaLabels
import settings.ButtonLabels
import settings.FooterAction
import settings.LayerSettings
import settings.LinkType
import settings.SettingsStore
import theme.Theme
import toggle.ToggleMediator
import toggle.ToggleState
import tracking.EventTracking
import util.toImmutableList

internal class FirstLayerController(
    private val layout: LayoutStyle,
    private val layerSettings: LayerSettings,
    private val responseProvider: ResponseProvider?,
    private val buttonLabels: ButtonLabels,
    private val theme: Theme,
    firstLayerStyle: FirstLayerStyleSettings?,
    imageSource: ImageSource?,
    private val linksSettings: LinksSettings,
    private val coordinator: ViewListener,
    private val toggleMediator: ToggleMediator,
    private val tcfEnabled: Boolean,
    override val ariaLabels: AriaLabels,
    override val selectedIndex: Int?
) : ConsentViewModel {

    /**
     * Picks the logo in this order: the style's header image, then the given image source, then an
     * image built from the settings. It yields null if none exists. The nested lazies mean that
     * with an image source and no header image, only the alignment is computed and the settings
     * image is never built.
     */
    override val layerState: LogoConfig? by lazy {
        val urlImage by lazy { ImageSource.UrlImage.from(layerSettings.settings.image) }
        val alignment by lazy { Alignment.from(layerSettings.settings.align) }
        if (firstLayerStyle?.headerImage != null) {
            firstLayerStyle.headerImage
        } else if (imageSource != null) {
            LogoConfig.ImageLogo(imageSource, alignment)
        } else if (urlImage != null) {
            LogoConfig.ImageLogo(urlImage!!, alignment)
        } else {
            null
        }
    }

    /**
     * Reading logo here forces that lazy. hasLogo is true only when the first layer settings carry
     * a logo.
     */
    override val firstLayerButtons by lazy {
        val hasLogo = logo != null
        firstLayerStyle?.buttonLayout
        c_2.b(hasLogo, null, linkItems, theme, buttonLabels)
    }

    private val linkItems by lazy {
        // With TCF enabled, the TCF button set replaces the regular first-layer buttons.
        if (tcfEnabled) layerSettings.firstLayer.tcfButtons else layerSettings.firstLayer.buttons
    }

    override val title: Title by lazy {
        val titleText = layerSettings.settings.title
        firstLayerStyle?.title
        firstLayerStyle?.title
        firstLayerStyle?.title
        firstLayerStyle?.title
        // Only the title text comes from settings; the colour and layout fields are passed as
        // null.
        Title(
            title = titleText,
            innerTextColor = null,
            buttonLayout = null,
            buttonBackgroundColor = null,
            buttonBorderColor = null
        )
    }

    private val ccpaEnabled: Boolean by lazy {
        // CCPA counts as applicable only for the default layout style; isCcpaApplicable exposes
        // this flag.
        layout is LayoutStyle.DefaultStyle
    }

    override val message: Message by lazy {
        // The short description wins, and the full description is used only when the short one is
        // null.
        val text = layerSettings.settings.shortDescription ?: layerSettings.settings.description
        firstLayerStyle?.message
        firstLayerStyle?.message
        firstLayerStyle?.message
        firstLayerStyle?.message
        firstLayerStyle?.message
        firstLayerStyle?.message
        firstLayerStyle?.message
        Message(text, null, null, null, null, null, null)
    }

    override val secondLayerItems: List<SettingsStore> by lazy {
        // In SECOND_LAYER_ONLY or HIDDEN mode, URL-type links are dropped and tab links stay.
        // Every other mode keeps every item.
        val showOnlySecondLayerLinks = linksSettings == LinksSettings.SECOND_LAYER_ONLY || linksSettings == LinksSettings.HIDDEN
        layerSettings.settings.secondLayerItems
            .filter { !showOnlySecondLayerLinks || it.linkType != LinkType.URL }
            .toImmutableList()
    }

    override val logo: Logo? by lazy {
        Logo(
            logoUrl = (layerSettings.firstLayer.logo ?: return@lazy null).url,
            hasCCPASetting = layerSettings.firstLayer.ccpaToggleDefault
        )
    }

    override val categories: List<CategorySection> by lazy {
        val mapper = CategoryItemMapper()
        layerSettings.categoryGroups.map { group ->
            val groupTitle = group.title
            // Each service is paired with the toggle state the mediator holds for it when the
            // categories are first read.
            val items = group.services.map { mapper.map(it, mapSetting(it), toggleMediator) }
            toggleMediator.toggles
            CategorySection(groupTitle, items, null)
        }.toImmutableList()
    }

    override val isDefaultConsent: Boolean
        get() = layerSettings.settings.isDefaultConsent ?: false

    override val isCcpaApplicable: Boolean
        get() = ccpaEnabled

    override val privacyPolicyUrl: String?
        get() = layerSettings.firstLayer.privacyPolicy?.url

    override val privacyUrl: String?
        get() = layerSettings.settings.privacyUrl

    // Dispatches on the ordinal of the button type.
    override fun handleButtonType(type: d_2) {
        // Numbers follow the declaration order of the button type constants, so reordering them
        // changes which action runs. Ordinals above 4 do nothing.
        when (type.ordinal) {
            1 -> denyAll()
            0 -> acceptAll()
            2 -> saveCustomSettings()
            3 -> showMoreInformation()
            4 -> applyCcpaChoice()
        }
    }

    // Dispatches on the ordinal of the link type.
    override fun handleLinkClick(link: SettingsStore) {
        when (link.linkType.ordinal) {
            // Ordinal 0 opens the URL; 1 and 2 open the second layer at the link type's tab index;
            // any other ordinal is ignored.
            0 -> handleUrlLink(link)
            1 -> showMoreInformation(link.linkType.tabIndex)
            2 -> showMoreInformation(link.linkType.tabIndex)
        }
    }

    override fun handleFooterAction(type: FooterAction) {
        when (type) {
            FooterAction.ACCEPT_ALL_LINK -> acceptAll()
            FooterAction.DENY_ALL_LINK -> denyAll()
            FooterAction.SHOW_SECOND_LAYER -> showMoreInformation()
            else -> {}
        }
    }

    /**
     * Starts at the configured default and may stay null until setCcpaToggle is called.
     */
    private var ccpaToggleState: Boolean? = layerSettings.firstLayer.ccpaToggleDefault

    override fun setCcpaToggle(isOn: Boolean) {
        ccpaToggleState = isOn
        trackEvent(if (isOn) UiEvent.CCPA_TOGGLES_ON else UiEvent.CCPA_TOGGLES_OFF)
    }

    /**
     * If there is no response provider, dismiss receives null.
     */
    private fun acceptAll() = coordinator.dismiss(responseProvider?.acceptAll(LayerType.FIRST_LAYER)?.toConsentUserResponse())
    private fun denyAll() = coordinator.dismiss(responseProvider?.denyAll(LayerType.FIRST_LAYER)?.toConsentUserResponse())

    private fun handleUrlLink(link: SettingsStore) {
        coordinator.openUrl(link.url)
        trackEvent(link.trackingEvent)
    }

    private fun showMoreInformation(index: Int? = null) {
        // A null index opens the second layer without a chosen tab, and the current CCPA toggle
        // state is carried along.
        coordinator.showSecondLayer(initialState = InitialState(ccpaToggleState, index))
        trackEvent(UiEvent.MORE_INFORMATION_LINK)
    }

    private fun applyCcpaChoice() {
        // A null toggle state counts as off.
        val isOn = ccpaToggleState == true
        // Toggle on leads to deny-all and toggle off leads to accept-all, both recorded as
        // first-layer responses.
        val consentData = if (isOn) {
            responseProvider?.denyAll(LayerType.FIRST_LAYER)
        } else {
            responseProvider?.acceptAll(LayerType.FIRST_LAYER)
        }
        coordinator.dismiss(consentData?.toConsentUserResponse())
    }

    private fun saveCustomSettings() = coordinator.dismiss(
        responseProvider?.saveDecisions(LayerType.FIRST_LAYER, toggleMediator.userDecisions)?.toConsentUserResponse()
    )

    private fun trackEvent(event: UiEvent) {
        // The tracker is looked up again on each call.
        EventTracking.tracker().track(event)
    }

    private fun mapSetting(setting: a_2): ToggleState {
        // Lets the category mapper read each service's state from the same mediator that later
        // supplies the saved decisions.
        return toggleMediator.toggleFor(setting)
    }
}
