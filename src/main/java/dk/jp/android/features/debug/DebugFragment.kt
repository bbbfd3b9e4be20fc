/*
 * Builds a developer screen that shows and overrides app state, including language, mocked login
 * and consent states, the backend environment, consent status and access flags. Most of the shared
 * state lives in AuthStateHolder: switches and spinners write to it, and onItemSelected routes
 * each spinner's choice to the matching setter. The view binding is kept only between onCreateView
 * and onDestroyView, so callbacks that can arrive later read it through a null check. A consent
 * listener is registered only while the fragment is resumed, and each consent update redraws the
 * status text on the main thread.
 */
package dk.jp.android.features.debug

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.auth.AuthManager
import consent.AbstractConsentManagement
import app.sync.FetchMode
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.databinding.FragmentDebugBinding
import dk.jp.android.app.JpApplication
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import dk.jp.common.JPLog
import environment.Environment
import app.firebase.FirebaseProvider
import java.util.Locale
import javax.inject.Inject
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import mock.AuthState
import mock.AuthStateHolder
import mock.ConsentStates
import dk.jp.android.R
import android.widget.Toast
import app.analytics.getArticleListActivity
import app.analytics.getClassSimpleName
import app.analytics.getCoroutineScope
import app.analytics.openArticle
import app.analytics.startActivitySafely
import dk.jp.android.features.shared.BaseFragment
import app.analytics.JpTracking
import app.analytics.viewScope

@AndroidEntryPoint(BaseFragment::class)
class DebugFragment : Hilt_DebugFragment(), AdapterView.OnItemSelectedListener, ConsentsHaveBeenUpdatedInterface {
    @Inject lateinit var jpTracking: JpTracking
    @Inject lateinit var authManager: AuthManager
    @Inject lateinit var consentManagement: AbstractConsentManagement
    @Inject lateinit var firebaseProvider: FirebaseProvider
    /**
     * Nulled in onDestroyView so that late callbacks such as onItemSelected and
     * handleConsentUpdate find no view and do nothing.
     */
    private var binding: FragmentDebugBinding? = null

    private val titleArgument: String?
        get() = arguments?.getString("title_key")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentDebugBinding.inflate(inflater, container, false)
        this.binding = binding
        // newInstance always stores a string, so a fragment made through it gets a non-null title,
        // possibly empty, and still updates the toolbar.
        titleArgument?.let { title ->
            getArticleListActivity()?.let { activity ->
                lifecycleScope.launch(Dispatchers.Main) {
                    activity.setDividerColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                    activity.updateToolbar(title)
                }
            }
        }
        val currentLang = Locale.getDefault().language
        binding.languageText.text = currentLang
        binding.versionText.text = "com.example.newsapp\n5.5.8(19369)"
        // The switch starts from the stored flag and writes each toggle straight back, so the
        // choice outlives this screen.
        binding.debugSwitch.isChecked = AuthStateHolder.isDebugEnabled()
        binding.debugSwitch.setOnCheckedChangeListener { _, isChecked ->
            AuthStateHolder.setDebugEnabled(isChecked)
        }
        binding.clearDataButton.setOnClickListener {
            Runtime.getRuntime().exec("pm clear com.example.newsapp")
        }
        binding.userInfoButton.setOnClickListener {
            // Guards against the injected field not being set yet, since reading an uninitialised
            // lateinit would throw.
            if (::authManager.isInitialized) {
                JPLog.logDebug("Debug", "UserInfo: " + authManager.userInfo())
            }
        }
        // The search and done IME actions apply the number.
        binding.numberInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                // The returned Boolean tells the text view whether the action was consumed;
                // unparseable input returns false so the keyboard keeps its default handling.
                openArticleFromNumberInput(binding, this)
            } else {
                // Any other IME action is left unhandled.
                false
            }
        }
        binding.applyNumberButton.setOnClickListener {
            openArticleFromNumberInput(binding, this)
        }
        binding.appDetailsButton.setOnClickListener {
            startActivitySafely(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.example.newsapp")))
        }
        binding.devSettingsButton.setOnClickListener {
            startActivitySafely(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        }
        binding.snowplowButton.setOnClickListener {
            if (::jpTracking.isInitialized) {
                JPLog.logDebug(getClassSimpleName(), "Posting snowplow test message ")
                jpTracking.track(getClassSimpleName() ?: "DebugFragment")
            }
        }
        binding.refreshButton.setOnClickListener {
            getArticleListActivity()?.refreshDataIfViewModelIsInitialized()
        }
        binding.refreshConsentButton.setOnClickListener { view ->
            view.viewScope.launch(Dispatchers.Main) {
                showConsentStatus(binding)
            }
        }
        // Fills the consent status once when the view is built; later changes arrive through
        // handleConsentUpdate or the refresh button.
        lifecycleScope.launch(Dispatchers.Main) {
            showConsentStatus(binding)
        }
        val context = JpApplication.appContext
        val authStates: Array<AuthState> = AuthState.entries.toTypedArray()
        binding.loginStateSpinner.apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, authStates).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            onItemSelectedListener = this@DebugFragment
            // Selection is set after the listener is attached, using the index of the currently
            // mocked value; false turns off the selection animation.
            setSelection(authStates.indexOf(AuthStateHolder.mockedLoginState().value), false)
        }

        val consentStates: Array<ConsentStates> = ConsentStates.entries.toTypedArray()
        binding.consentStateSpinner.apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, consentStates).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            onItemSelectedListener = this@DebugFragment
            setSelection(consentStates.indexOf(AuthStateHolder.mockedConsentState()), false)
        }

        val environments = firebaseProvider.environments().toTypedArray()
        binding.environmentSpinner.apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, environments).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            onItemSelectedListener = this@DebugFragment
            // The environment list comes from firebaseProvider, and the preselected entry is the
            // one AuthStateHolder reports as current.
            setSelection(environments.indexOf(AuthStateHolder.currentEnvironment()), false)
        }
        // Switches show the present access data once; nothing here listens for later changes
        // except the login spinner handler, which calls this again.
        updateSwitchStates(binding)

        return binding.root
    }

    override fun onDestroyView() {
        // Cleared before the superclass call so no handler keeps the destroyed view alive.
        binding = null
        super.onDestroyView()
    }

    /**
     * Suspends the caller until the status text has been redrawn on the main thread; with no
     * binding, it resumes at once without drawing.
     */
    override suspend fun handleConsentUpdate() {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    binding?.let { showConsentStatus(it) }
                    continuation.resume(Unit)
                }
            }
        }
    }

    /**
     * The parent spinner is matched by identity, and each branch returns, so one selection changes
     * exactly one piece of mocked state.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val binding = binding ?: return
        if (parent == binding.loginStateSpinner) {
            // If the adapter item is not an AuthState, the real state is used instead.
            val state = (binding.loginStateSpinner.adapter.getItem(position) as? AuthState) ?: AuthState.REAL_STATE
            // Emitting runs in a separate coroutine on the default dispatcher because
            // onItemSelected cannot suspend.
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
                AuthStateHolder.mockedLoginState().emit(state)
            }
            Toast.makeText(parent.context, "Mocked login state is now: " + state.name, Toast.LENGTH_SHORT).show()
            updateSwitchStates(binding)
            return
        }
        if (parent == binding.consentStateSpinner) {
            val state = (binding.consentStateSpinner.adapter.getItem(position) as? ConsentStates) ?: ConsentStates.REAL_STATE
            AuthStateHolder.setMockedConsentState(state)
            Toast.makeText(parent.context, "Mocked consent state is now: " + state.name, Toast.LENGTH_SHORT).show()
            // After the consent state changes, the status text is redrawn so the screen matches
            // the new mock.
            lifecycleScope.launch(Dispatchers.Main) {
                showConsentStatus(binding)
            }
            return
        }
        if (parent == binding.environmentSpinner) {
            val environment = (binding.environmentSpinner.adapter.getItem(position) as? Environment)
                ?: AuthStateHolder.defaultEnvironment()
            // The callback passed here refreshes article data online, with fallback, once the
            // environment switch has been applied.
            AuthStateHolder.switchEnvironment(environment) {
                val context = parent.context
                context.getCoroutineScope().launch(Dispatchers.Default) {
                    context.getArticleListActivity()?.refreshData(FetchMode.ONLINE_WITH_FALLBACK)
                }
            }
            Toast.makeText(parent.context, "Environment is now switched to: " + environment.name, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * When no item is selected, the login state, consent state and environment all go back to
     * their real or default values.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        AuthStateHolder.mockedLoginState().value = AuthState.REAL_STATE
        AuthStateHolder.setMockedConsentState(ConsentStates.REAL_STATE)
        AuthStateHolder.switchEnvironment(AuthStateHolder.defaultEnvironment())
    }

    /**
     * Unregistering on pause means consent updates reach this fragment only while it is in the
     * foreground.
     */
    override fun onPause() {
        if (::consentManagement.isInitialized) {
            consentManagement.unregisterListener(this)
        }
        super.onPause()
    }

    override fun onResume() {
        if (::consentManagement.isInitialized) {
            consentManagement.registerListener(this)
        }
        super.onResume()
    }

    /**
     * Suspends until the status has been written to the view. If consentManagement was never
     * injected, it resumes at once and the text stays as it was.
     */
    private suspend fun showConsentStatus(binding: FragmentDebugBinding) {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                if (::consentManagement.isInitialized) {
                    launch(Dispatchers.Main) {
                        val status = consentManagement.consentStatus()
                        JPLog.logInfo(this@DebugFragment.getClassSimpleName(), status)
                        binding.consentStatusText.text = status
                        continuation.resume(Unit)
                    }
                } else {
                    continuation.resume(Unit)
                }
            }
        }
    }

    /**
     * Reads the current value of the user access data each time; the switches only mirror it, and
     * toggling them writes nothing back.
     */
    private fun updateSwitchStates(binding: FragmentDebugBinding) {
        binding.grantAccessSwitch.isChecked = authManager.userAccessData().value.grantAccess
        binding.grantAccessLightSwitch.isChecked = authManager.userAccessData().value.grantAccessLight
    }

    companion object {
        fun newInstance(title: String?): DebugFragment {
            val fragment = DebugFragment()
            val args = Bundle()
            // A null title is stored as an empty string, so titleArgument is never null for
            // fragments built here.
            args.putString("title_key", title ?: "")
            fragment.arguments = args
            return fragment
        }

        /**
         * Parses the field as an Int and opens the matching article. For example, "007" becomes 7
         * and opens "7", while "abc", an empty field or " 42" with a space parse to null and
         * return false.
         */
        private fun openArticleFromNumberInput(binding: FragmentDebugBinding, fragment: DebugFragment): Boolean {
            val number = binding.numberInput.text.toString().toIntOrNull()
            if (number == null) {
                return false
            }
            binding.root.context.openArticle(number.toString())
            // Hides the keyboard only after an article was opened, and only when the host activity
            // is an article list activity.
            fragment.getArticleListActivity()?.hideKeyboard(binding.numberInput)
            return true
        }
    }
}
