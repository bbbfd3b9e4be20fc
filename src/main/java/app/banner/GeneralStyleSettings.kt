/*
 * Holds optional style overrides for the banner as a whole; every field defaults to null, meaning
 * not set. BannerController reads links, disableSystemBackButton, statusBarColor and logo from it.
 */
package app.banner

import androidx.annotation.ColorInt

data class GeneralStyleSettings(
    @ColorInt val textColor: Int? = null,
    @ColorInt val layerBackgroundColor: Int? = null,
    @ColorInt val layerBackgroundSecondaryColor: Int? = null,
    @ColorInt val linkColor: Int? = null,
    @ColorInt val tabColor: Int? = null,
    @ColorInt val bordersColor: Int? = null,
    val toggleStyleSettings: ToggleStyleSettings? = null,
    val font: Font? = null,
    val logo: ImageSource? = null,
    val links: LayoutMode? = null,
    val disableSystemBackButton: Boolean? = null,
    @ColorInt val statusBarColor: Int? = null,
)
