/*
 * Fixed switches, read elsewhere in the app, that turn features, tracking and login options on or
 * off. All of them are compile-time constants except the scope list and the two front-page and
 * reading-list flags, which can change while the app runs.
 */
package app

/**
 * The build's feature flags. The debug menu stays off: it would let the access states be mocked.
 */
object AuthConstants {
    const val debug_menu_enabled = false
    const val webContentsDebuggingEnabled = false
    const val usercentricsEnabled = true
    const val googleAdManager_enabled = true
    const val gemiusTrackingEnabledForProductionBuilds = true
    const val useMedieLogin = false
    const val register_article_is_read = true
    const val sync_job_ads = true
    const val crossPublishEnabled = false
    const val supportFinansImpact = false
    const val hidePartnerLogos = false
    const val showArticleLockedStatus = true
    const val show_article_locked_state_in_article_lists = true
    const val show_article_content_gift_if_article_supports_it = true
    val oAuth_scopes = listOf("openid", "profile", "email", "offline_access")

    /** The back-end front pages (true) or the template lists (false). */
    var use_bff_for_frontpages = true

    /** The back-end reading list (true) or the list kept on the device (false). */
    var can_use_bff_for_reading_list = false
}
