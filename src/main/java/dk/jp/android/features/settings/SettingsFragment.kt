/*
 * Shows the app's settings screen from an XML preference resource and connects its rows to actions
 * once the view exists. When the host is an ArticleListActivity, onViewCreated styles the
 * activity, builds a feedback email chooser intent and passes both to
 * configurePreferenceListeners, whose click listeners forward to the companion helpers. onResume
 * and the permission-result callback both call updateNotificationPreferences, so the notification
 * rows follow the system's current notification state. On API 33 and above, tapping the
 * ask-permission row requests POST_NOTIFICATIONS; on older versions it opens the system
 * notification settings.
 */
package dk.jp.android.features.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.AuthConstants
import dk.jp.android.R.color as ResAnim
import dk.jp.android.R.string as StringResources
import dk.jp.android.R.xml as XmlResources
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import dk.jp.android.R
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import app.auth.DeviceInformationProvider
import app.analytics.createScaledContext
import app.analytics.getArticleListActivity
import app.analytics.startActivitySafely
import app.analytics.startIntentIfOnline
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * SettingsFragment manages user-configurable settings for the app.
 *
 * Allows users to configure consent preferences and submit feedback about the app via email chooser.
 *
 * @constructor Initializes a new instance of SettingsFragment.
 */
@AndroidEntryPoint(PreferenceFragmentCompat::class)
class SettingsFragment : Hilt_SettingsFragment() {
    /**
     * Injected by Hilt during attach. onViewCreated reads it to put the device description into
     * the feedback email body.
     */
    @Inject
    lateinit var deviceInformationInterface: DeviceInformationProvider

    /**
     * Click helpers that take the fragment and activity as parameters. Each one returning Boolean
     * returns true, so the preference framework treats the click as handled even when nothing was
     * launched.
     */
    companion object {
        @Suppress("UNUSED_PARAMETER")
        internal fun handlePermissionResult(
            fragment: SettingsFragment,
            granted: Boolean?,
        ) {
            // The granted flag is ignored. Visibility is recomputed from the system's notification
            // state, so a denial leaves the ask-permission row showing.
            fragment.updateNotificationPreferences()
        }

        @Suppress("UNUSED_PARAMETER")
        internal fun openLicensesFromClick(
            fragment: SettingsFragment,
            activity: ArticleListActivity,
            preference: Preference,
        ): Boolean {
            val intent = Intent(fragment.context, OssLicensesMenuActivity::class.java)
            // The title is set before the launch so the licenses screen opened by
            // startActivitySafely picks it up.
            OssLicensesMenuActivity.setActivityTitle(activity.getString(R.string.oss_license_title))
            activity.startActivitySafely(intent)
            return true
        }

        @Suppress("UNUSED_PARAMETER")
        internal fun openPreferenceIntent(
            activity: ArticleListActivity,
            preference: Preference,
        ): Boolean {
            // The intent comes from the preference definition. When it is null nothing starts, but
            // the click still counts as handled.
            preference.intent?.let { activity.startIntentIfOnline(it) }
            return true
        }

        @Suppress("UNUSED_PARAMETER")
        internal fun startIntentIfPresent(
            intent: Intent?,
            activity: ArticleListActivity,
            preference: Preference,
        ): Boolean {
            // The intent is null when no app resolves the feedback chooser (see onViewCreated).
            // The tap then does nothing.
            intent?.let { activity.startActivitySafely(it) }
            return true
        }

        @Suppress("UNUSED_PARAMETER")
        internal fun openNotificationSettingsFromClick(
            fragment: SettingsFragment,
            activity: ArticleListActivity,
            preference: Preference,
        ): Boolean {
            fragment.openAppNotificationSettings(activity)
            return true
        }

        @Suppress("UNUSED_PARAMETER")
        internal fun handleAskPermissionClick(
            fragment: SettingsFragment,
            preference: Preference,
        ): Boolean {
            fragment.requestNotificationPermission()
            return true
        }

        @Suppress("UNUSED_PARAMETER")
        internal fun handleNotificationIntent(
            intent: Intent?,
            activity: ArticleListActivity,
            preference: Preference,
        ): Boolean {
            intent?.let { activity.closeDrawer() }
            return true
        }
    }

    /**
     * Registered in a property initializer because activity-result launchers must be registered
     * before the fragment reaches the started state.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            handlePermissionResult(this, isGranted)
        }

    /**
     * Called when preferences are created.
     *
     * @param savedInstanceState The saved instance state.
     * @param rootKey The root key for the preferences.
     */
    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        addPreferencesFromResource(XmlResources.preferences)
    }

    /**
     * Queries through the application context, so the answer does not depend on whether the
     * fragment is attached.
     */
    fun areNotificationsEnabled(): Boolean =
        NotificationManagerCompat.from(JpApplication.appContext).areNotificationsEnabled()

    fun requestNotificationPermission() {
        // Does nothing when notifications are already enabled.
        if (!areNotificationsEnabled()) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the user is
            // sent to the system notification screen instead, and only if the host activity is an
            // ArticleListActivity.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                this@SettingsFragment
                    .getArticleListActivity(
                    )?.let { openAppNotificationSettings(it) }
            }
        }
    }

    /**
     * Configures preference listeners for the settings fragment.
     *
     * @param activity The activity associated with the fragment.
     * @param feedbackEmailChooserIntent The intent for choosing the feedback email app.
     */
    fun configurePreferenceListeners(
        activity: ArticleListActivity,
        feedbackEmailChooserIntent: Intent?,
    ) {
        // The consent click listener is attached only when the usercentricsEnabled flag is on.
        // onCreateView also disables the row when the flag is off.
        findConsentPreference()?.let { consentPreference ->
            if (AuthConstants.usercentricsEnabled) {
                consentPreference.setOnPreferenceClickListener {
                    // Opens the consent settings (the consent manager's dialogs).
                    activity.consentManagement.showCmp(WeakReference<Context?>(activity))
                    true
                }
            }
        }

        // Rows are looked up by key. A key missing from the XML skips that listener without error.
        preferenceManager
            .findPreference<Preference>("notification_settings")
            ?.setOnPreferenceClickListener {
                openNotificationSettingsFromClick(this, activity, it)
            }

        preferenceManager
            .findPreference<Preference>("feedback_email")
            ?.setOnPreferenceClickListener {
                startIntentIfPresent(feedbackEmailChooserIntent, activity, it)
            }

        val reviewAppPreference = preferenceManager.findPreference<Preference>("review_app")
        if (reviewAppPreference != null) {
            reviewAppPreference.setOnPreferenceClickListener {
                openPreferenceIntent(activity, it)
            }
        }

        val licensesPreference = preferenceManager.findPreference<Preference>("open_source_licenses")
        if (licensesPreference != null) {
            licensesPreference.setOnPreferenceClickListener {
                openLicensesFromClick(this, activity, it)
            }
        }
    }

    fun findConsentPreference(): Preference? = preferenceManager.findPreference("show_consent")

    /**
     * Keeps exactly one of the two rows visible. For example, with notifications enabled the
     * notification row shows and the ask-permission row is hidden and disabled. The listener is
     * set again on every call, replacing the previous one.
     */
    fun updateNotificationPreferences() {
        val notificationsEnabled = areNotificationsEnabled()

        val notificationPreference =
            preferenceManager.findPreference<Preference>(
                getString(StringResources.sharedpreferences_notification_key),
            )
        if (notificationPreference != null) {
            notificationPreference.isVisible = notificationsEnabled
        }

        val askForPermissionPreference =
            preferenceManager.findPreference<Preference>(
                getString(StringResources.sharedpreferences_notifications_ask_for_permission_key),
            )
        if (askForPermissionPreference != null) {
            askForPermissionPreference.isVisible = !notificationsEnabled
            askForPermissionPreference.isEnabled = !notificationsEnabled
            askForPermissionPreference.setOnPreferenceClickListener {
                handleAskPermissionClick(this, it)
            }
        }
    }

    fun openAppNotificationSettings(activity: ArticleListActivity) {
        val intent = Intent()
        // On API 26 and above the package name goes in EXTRA_APP_PACKAGE. The other branch sets
        // the same action but adds "app_package" and "app_uid" extras.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        } else {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", activity.packageName)
            intent.putExtra("app_uid", activity.applicationInfo.uid)
        }
        activity.startActivitySafely(intent)
    }

    /**
     * Called when the fragment is attached to a context.
     *
     * @param context The context attached to the fragment.
     */
    override fun onAttach(context: Context) {
        // Passes the result of createScaledContext to the superclass instead of the raw context,
        // the same way BaseFragment does.
        super.onAttach(context.createScaledContext())
    }

    /**
     * Called when the fragment's view is created.
     *
     * @param inflater The LayoutInflater object to inflate views.
     * @param container The parent view that the fragment's UI should be attached to.
     * @param savedInstanceState The saved instance state.
     * @return The inflated view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): android.view.View {
        // Preferences already exist here because onCreatePreferences runs in onCreate, before
        // onCreateView. That is why findConsentPreference can find the row.
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Disable the consent preference if Usercentrics is disabled
        findConsentPreference()?.isEnabled = AuthConstants.usercentricsEnabled

        return view
    }

    /**
     * Called when the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes the user made in system settings show up on return.
        updateNotificationPreferences()
    }

    /**
     * Called after the view has been created for the fragment.
     *
     * @param view The view created for the fragment.
     * @param savedInstanceState The saved instance state.
     */
    override fun onViewCreated(
        view: android.view.View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The safe cast yields null for any other host. In that case styling, the email intent and
        // all listeners are skipped, and only the divider removal below runs.
        val activity = activity as? ArticleListActivity

        activity?.let {
            // Runs on the activity's lifecycleScope on the main dispatcher, so the work is tied to
            // the activity's lifecycle rather than the fragment's view.
            it.lifecycleScope.launch(Dispatchers.Main) {
                it.setDividerColor(
                    ContextCompat.getColor(it, ResAnim.colorPrimary),
                )
                it.updateToolbar(null, true)
            }

            // Email client
            val to = arrayOf(it.resources.getString(StringResources.feedback_email_address))
            val subject = it.resources.getString(StringResources.feedback_email_subject)
            val deviceData = deviceInformationInterface.getDeviceDescription()
            // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps. The extras
            // carry the recipient array, the subject and the device description as the body.
            val emailIntent =
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
                    putExtra(Intent.EXTRA_EMAIL, to)
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_TEXT, deviceData)
                }

            // The chooser has no title. takeIf turns it into null when resolveActivity finds no
            // handler, which makes the feedback row a no-op.
            val feedbackEmailChooserIntent =
                Intent
                    .createChooser(emailIntent, null)
                    .takeIf { chooserIntent ->
                        chooserIntent.resolveActivity(it.packageManager) != null
                    }
            configurePreferenceListeners(it, feedbackEmailChooserIntent)
        }
        // Remove the list divider
        val listView = view.findViewById<ListView>(android.R.id.list)
        // Clears the divider only if a list view with android.R.id.list is found in this view.
        listView?.let { lv -> lv.divider = null }
    }
}
