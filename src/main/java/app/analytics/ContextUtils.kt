/*
 * Context helpers that route navigation, messages and configuration through the hosting
 * ArticleListActivity, found by unwrapping ContextWrapper layers. Links go through openUrl to
 * either the activity's article screen or openUri, which tries a Custom Tab and then a VIEW
 * intent, reporting failures as a toast or a Crashlytics log. createScaledContext builds a
 * configuration from the stored font scale and a forced English locale. When no activity is
 * reachable, the navigation and message helpers show nothing.
 */
package app.analytics

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.LocaleList
import android.util.DisplayMetrics
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.res.ConfigurationHelper
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlinx.coroutines.CoroutineScope
import dk.jp.android.R
import java.util.Locale
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs

/**
 * Walks the baseContext chain; the search ends with null at the first context that is neither the
 * activity nor a ContextWrapper.
 */
fun Context.getArticleListActivity(): ArticleListActivity? = when (this) {
    is ArticleListActivity -> this
    is ContextWrapper -> baseContext.getArticleListActivity()
    else -> null
}

/**
 * The fallback is a fresh scope tied to no lifecycle, so nothing cancels its work, and with no
 * dispatcher in its context, launches run on Dispatchers.Default.
 */
fun Context.getCoroutineScope(): CoroutineScope = getLifecycleScope() ?: CoroutineScope(EmptyCoroutineContext)

fun Context.getDefaultPreferences(): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(applicationContext)

fun Context.getLifecycleScope(): LifecycleCoroutineScope? =
    getArticleListActivity()?.lifecycleScope

fun ContextWrapper.getClassSimpleName(): String = javaClass.simpleName

fun Context.openArticle(articleId: String, entityRef: AnalyticsTracker.ArticleEntityRef? = null) {
    getArticleListActivity()?.openArticle(articleId, entityRef)
}

/**
 * Returns the nearest element, the earlier one on a tie; an empty list returns value itself. E.g.
 * [0.85, 1.0, 1.15] with 1.1 gives 1.15.
 */
fun List<Float>.findClosestValue(value: Float): Float =
    minByOrNull { abs(it - value) } ?: value

fun Context.openUrl(url: String?) {
    if (url == null) return
    val parsedUri = url.parseUriSafely() ?: return
    // A url with an extractable id opens in-app as an article and anything else goes to openUri;
    // urls that fail parseUriSafely are dropped before either step.
    url.extractArticleOrAnyId(false)?.let {
        openArticle(it)
    } ?: openUri(parsedUri)
}

// Opens the uri in a Custom Tab, falling back to a plain VIEW intent
fun Context.openUri(uri: Uri) {
    val activity = getArticleListActivity() ?: return
    // Only ActivityNotFoundException from the Custom Tab launch leads to the VIEW intent; any
    // other exception is just logged.
    try {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        customTabsIntent.launchUrl(activity, uri)
    } catch (e: ActivityNotFoundException) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The scheme comes from the uri, so a uri without a scheme fails with no toast.
            intent.scheme?.let { scheme ->
                activity.showToast(activity.getString(R.string.activity_not_found, scheme))
            }
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, activity.getClassSimpleName(), e.fillInStackTrace())
        }
    } catch (e: Exception) {
        JPLog.logException(Firebase.crashlytics, activity.getClassSimpleName(), e.fillInStackTrace())
    }
}

fun Context.openLinkIfOnline(url: String?) {
    // Unlike openUrl, no article id is extracted, so every parsed link goes to openUri; a null or
    // unparsable url returns before the connectivity check.
    val parsedUri = url?.parseUriSafely() ?: return
    if (NetworkConnectivityMonitor.isConnected()) {
        openUri(parsedUri)
    } else {
        getArticleListActivity()?.showToast(R.string.loading_no_internet)
    }
}

/**
 * Font scale and locale are written into resources.configuration before a context is built from
 * it; if building throws, the call is logged and the receiver itself is returned.
 */
fun Context.createScaledContext(): Context {
    val config = resources.configuration
    applyFontScale(config, this)
    applyEnglishLocale(config)
    return try {
        createConfigurationContext(config)
    } catch (e: Exception) {
        JPLog.logException(Firebase.crashlytics, "scaleAndSetLanguageContext", e.fillInStackTrace())
        this
    }
}

fun applyFontScale(config: Configuration, context: Context) {
    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
    val fontKey = context.getString(R.string.sharedpreferences_list_font_size)
    val defaultFontScale = context.resources.configuration.fontScale
    // The preference is stored as a string and a missing key reads as "-1"; toFloat throws on
    // non-numeric text, and this call sits outside the try in createScaledContext.
    val savedFontScale = (sharedPrefs.getString(fontKey, "-1") ?: "1").toFloat()

    // -1 means no font scale has been chosen yet; pick the listed value closest to the system scale
    val fontScale = if (savedFontScale == -1f) {
        context.resources.getStringArray(R.array.preferences_font_scale_list_values)
            .map { it.toFloat() }
            .findClosestValue(defaultFontScale)
            .also {
                // Saving the chosen value means the system scale is matched only once; later
                // system font changes are no longer followed.
                sharedPrefs.edit().putString(fontKey, "$it").apply()
                JPLog.logInfo("", "FontScale not set, setting to: $it based on systemFontScale: $defaultFontScale ")
            }
    } else {
        savedFontScale
    }

    config.fontScale = fontScale
    val metrics = context.resources.displayMetrics
    // scaledDensity becomes font scale times density ratio, e.g. 420 dpi over the 160 baseline
    // gives 2.625, and with font scale 1.15 about 3.02; the DisplayMetrics object is changed in
    // place.
    val densityScale = ConfigurationHelper.getDensityDpi(context.resources) / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    metrics.scaledDensity = config.fontScale.times(densityScale)
}

fun applyEnglishLocale(config: Configuration) {
    val locale = Locale("en")
    // Besides the config, this sets the process-wide default Locale and LocaleList, so later
    // Locale.getDefault calls, such as the date formatting in formatRelativeDate, see English.
    Locale.setDefault(locale)
    val localeList = LocaleList(locale)
    LocaleList.setDefault(localeList)
    config.setLocale(locale)
    config.setLocales(localeList)
    config.setLayoutDirection(locale)
}

fun Context.showMessage(msg: String) {
    // The snackbar needs a reachable activity, but the message is logged either way under the
    // receiver's class name.
    getArticleListActivity()?.showSnackbar(msg)
    JPLog.logInfo(javaClass.simpleName, msg)
}

fun Context.startIntentIfOnline(intent: Intent) {
    // Offline shows a toast; online with no activity does nothing. A missing handler app shows a
    // toast naming the intent's scheme, and other failures go to Crashlytics.
    if (NetworkConnectivityMonitor.isConnected()) {
        val activity = getArticleListActivity() ?: return
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            intent.scheme?.let { scheme ->
                activity.showToast(activity.getString(R.string.activity_not_found, scheme))
            }
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, activity.getClassSimpleName(), e.fillInStackTrace())
        }
    } else {
        getArticleListActivity()?.showToast(R.string.loading_no_internet)
    }
}
