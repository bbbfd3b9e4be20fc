package dk.jp.android.features.articleList

import android.util.Log
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.install.model.ActivityResult
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import consent.GoogleMobileAdsConsentManager
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.entities.spreaker.showEpisodes.SpreakerShowEpisodes
import dk.jp.android.features.mediaPlayer.podcast.podcastList.PodcastListFragment
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import network.ApiClient
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import parsing.JsonParser
import dk.jp.android.R
import util.ParserProvider
import util.logTag
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ArticleListActivity : AppCompatActivity() {
  private val viewModel: ArticleListActivityViewModel by viewModels()

  // Suspends until the consent state has been handled; resumes right away when there is no consent manager.
  private suspend fun checkConsentAndShow() = suspendCancellableCoroutine<Unit> { continuation ->
    lifecycleScope.launch {
      try {
        val manager: GoogleMobileAdsConsentManager? = consentManager
        if (manager != null) {
          // The four consent values are read on this coroutine before switching to Main, and
          // showConsentDialogs must resume the continuation.
          val canRequestAds = manager.canRequestAds()
          val isConsentFormAvailable = manager.isConsentFormAvailable()
          val isPrivacyOptionsRequired = manager.isPrivacyOptionsRequired()
          val isConsentRequired = manager.isConsentRequired()
          launch(Dispatchers.Main) {
            showConsentDialogs(canRequestAds, isConsentFormAvailable, isPrivacyOptionsRequired, isConsentRequired, continuation)
          }
        } else {
          continuation.resume(Unit)
        }
      } catch (e: Exception) {
        // Resumes even on failure so the caller is not left suspended.
        launch(Dispatchers.IO) {
          JPLog.logException(crashlytics, this@ArticleListActivity.logTag(), e.fillInStackTrace())
          continuation.resume(Unit)
        }
      }
    }
    // Logs only when cancellation has a cause.
    continuation.invokeOnCancellation { cause ->
      cause?.let {
        JPLog.logException(crashlytics, this@ArticleListActivity.logTag(), it.fillInStackTrace())
      }
    }
  }

  /**
   * The continuation resumes only when checkNoOtherFragments() is true; otherwise the caller stays
   * suspended until lifecycleScope is cancelled.
   */
  suspend fun replaceFragmentWithArticleListFragmentIfWanted() = suspendCoroutine<Unit> { continuation ->
    lifecycleScope.launch {
      if (checkNoOtherFragments()) {
        JPLog.logInfo(this@ArticleListActivity.logTag(), "replaceFragmentWithArticleListFragmentIfWanted() before getFragment<ArticleListFragment>().")
        // Reuses an ArticleListFragment already held by the fragment manager and creates a new one
        // only when none exists.
        val fragment: ArticleListFragment? = supportFragmentManager.fragments.filterIsInstance<ArticleListFragment>().firstOrNull()
        replaceFragment(fragment ?: ArticleListFragment(), sectionsItem)
        JPLog.logInfo(this@ArticleListActivity.logTag(), "replaceFragmentWithArticleListFragmentIfWanted() after getFragment<ArticleListFragment>().")
        continuation.resume(Unit)
      }
    }
  }

  fun showSpreakerEpisodes(title: String, podcastShowEpisodes: SpreakerShowEpisodes) {
    lifecycleScope.launch {
      val fragment = PodcastListFragment.newInstance(title, podcastShowEpisodes)
      replaceFragment(fragment)
    }
  }

  private fun loadSectionEpisodes(url: HttpUrl, item: SectionsItem) {
    lifecycleScope.launch {
      try {
        // This scope is not a child of lifecycleScope, so cancelling the activity scope stops the
        // await but not the download itself.
        val podcastShowEpisodes = CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
          val parser = ParserProvider(JpApplication.instance).provide()
          val crashlytics = Firebase.crashlytics
          var response: Response? = null
          try {
            val request = Request.Builder().url(url).build()
            response = ApiClient.okHttpClient.newCall(request).execute()
            val body = response.body?.string()
            val requestUrl: HttpUrl? = url
            // Only a JSON parser can decode the response.
            if (parser !is JsonParser) {
              throw IllegalArgumentException().fillInStackTrace()
            }
            val json = parser.json
            // A null or blank body counts as no data rather than as a decode error.
            if (body != null && body.isNotBlank()) {
              try {
                json.decodeFromString<SpreakerShowEpisodes>(body)
              } catch (e: Exception) {
                // The url key is set only when both values are non-null; the outer catch sets it
                // unconditionally.
                if (requestUrl != null && crashlytics != null) {
                  crashlytics.setCustomKey("url", requestUrl.toString())
                }
                JPLog.logException(crashlytics, "downloadClassAsync()", e, "")
                null
              }
            } else {
              null
            }
          } catch (e: Exception) {
            crashlytics.setCustomKey("url", url.toString())
            JPLog.logException(crashlytics, "downloadClassAsync", e.fillInStackTrace(), "")
            null
          } finally {
            response?.body?.closeQuietly()
            response?.closeQuietly()
          }
        }.await()

        if (podcastShowEpisodes != null) {
          showSpreakerEpisodes(item.getDisplayTitle(this@ArticleListActivity), podcastShowEpisodes)
        } else {
          showErrorMessage(R.string.loading_no_internet)
        }
      } catch (e: Exception) {
        JPLog.logDebug(this@ArticleListActivity.logTag(), e.toString())
        JPLog.logException(Firebase.crashlytics, this@ArticleListActivity.logTag(), e.fillInStackTrace())
      }
    }
  }

  private fun consentActivityBinder(consentManager: GoogleMobileAdsConsentManager): suspend () -> Unit = {
    consentManager.setActivity(WeakReference(this))
  }

  // Handles the result code of an in-app update flow; type 0 is flexible, type 1 is immediate.
  private fun onUpdateResult(type: Int): (Int?) -> Unit = { resultCode ->
    when (type) {
      0 -> {
        // Result codes other than these three are ignored for flexible updates.
        when (resultCode) {
          RESULT_OK -> Log.i("INAPP_LOG_TAG", "Flexible update succeeded.")
          RESULT_CANCELED -> Log.i("INAPP_LOG_TAG", "Flexible update was canceled.")
          ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> Log.d("INAPP_LOG_TAG", "Flexible update failed.")
        }
      }

      1 -> {
        when (resultCode) {
          // Cancelling an immediate update closes the app task.
          RESULT_CANCELED -> {
            JPLog.logDebug("INAPP_LOG_TAG", "Immediate update was canceled.")
            finishAndRemoveTask()
          }

          ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> Log.d("INAPP_LOG_TAG", "Immediate update failed.")
          else -> Log.d("INAPP_LOG_TAG", "Immediate update succeeded.")
        }
      }

      else -> {
        Log.e("INAPP_LOG_TAG", "Unknown type: $type")
      }
    }
  }
}
