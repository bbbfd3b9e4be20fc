package app.model

/** The app as the back end sees it: platform, version name and build number. */
data class AppInfo(
    val appCode: String,
    val appVersion: String?,
    val buildNo: String,
)
