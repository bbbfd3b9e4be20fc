/*
 * Says whether a logo is shown and, if so, gives its image with an optional alignment and height
 * in dp.
 */
package app.banner

import androidx.annotation.Dimension

internal sealed class LogoConfig {
    object NoLogo : LogoConfig()

    data class LogoSettings(
        val image: ImageSource,
        val alignment: Alignment? = null,
        @Dimension(unit = Dimension.DP) val heightInDp: Float? = null
    ) : LogoConfig()
}
