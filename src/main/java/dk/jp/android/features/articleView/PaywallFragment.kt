/*
 * Shows a paywall message and an optional action button, chosen from three boolean flags that
 * newInstance stores in the fragment's arguments and onCreate reads back. onCreateView picks
 * exactly one state by priority: waiting for access data, device limit reached, logged in without
 * access, or not logged in. The login button calls back into the parent fragment, which must
 * implement OnFragmentInteractionListener and is held only through a weak reference that is
 * cleared on detach. Because the state lives in the arguments Bundle, a recreated fragment
 * rebuilds the same state.
 */
package dk.jp.android.features.articleView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dk.jp.android.databinding.FragmentPaywallBinding
import dk.jp.android.features.shared.BaseFragment
import java.lang.ref.WeakReference
import app.analytics.openLinkIfOnline
import app.analytics.toVisibility
import dk.jp.android.R.string as StringResources

class PaywallFragment : BaseFragment() {

    /**
     * Stays false when there are no arguments at all, but becomes true when arguments exist
     * without this key.
     */
    private var isWaitingForAccessData = false
    private var isUserLoggedIn = false
    private var hasDeviceLimitBeenReached = false

    /**
     * Must be implemented by the parent fragment; onCreateView throws otherwise.
     */
    interface OnFragmentInteractionListener {
        fun onLoginButtonClicked()
    }

    /**
     * Exactly one of the loading view and the content view is visible after this call.
     */
    private fun updateAccessDateViews(binding: FragmentPaywallBinding, isAccessDateLoading: Boolean) {
        with(binding) {
            loadingView.visibility = (isAccessDateLoading).toVisibility()
            contentView.visibility = (!isAccessDateLoading).toVisibility()
        }
    }

    /**
     * A null text or button resource hides that view and clears its text; a null listener leaves
     * the button clickable but inert.
     */
    private fun bindPaywallContent(
        binding: FragmentPaywallBinding,
        textResource: Int?,
        buttonTextResource: Int?,
        buttonOnClickListener: ((View) -> Unit)?,
    ) {
        with(binding) {
            messageText.text = textResource?.let { getString(it) }
            messageText.visibility = (textResource != null).toVisibility()

            actionButton.text = buttonTextResource?.let { getString(it) }
            actionButton.visibility = (buttonTextResource != null).toVisibility()
            actionButton.setOnClickListener { buttonOnClickListener?.invoke(it) }
        }
    }

    /**
     * Set in onCreateView, so the login button only has a target once the view has been created.
     */
    private var listenerReference: WeakReference<OnFragmentInteractionListener>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key defaults to true, showing the loading state, while the other two flags
            // default to false.
            isWaitingForAccessData = it.getBoolean(ARG_IS_WAITING_FOR_ACCESS_DATA_GETTING_UPDATED, true)
            isUserLoggedIn = it.getBoolean(ARG_IS_USER_LOGGED_IN)
            hasDeviceLimitBeenReached = it.getBoolean(ARG_HAS_DEVICE_LIMIT_BEEN_REACHED)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentPaywallBinding.inflate(inflater, container, false)

        with(binding) {
            // Hidden until the content has been bound
            root.visibility = View.INVISIBLE
        }

        when {
            // Order matters: waiting beats the device limit, which beats the logged-in check; for
            // example, waiting=true with limit=true shows only the loading view.
            isWaitingForAccessData -> {
                bindPaywallContent(binding, null, null, null)
                updateAccessDateViews(binding, true)
            }
            hasDeviceLimitBeenReached -> {
                bindPaywallContent(
                    binding,
                    StringResources.paywall_devicelimit_reached,
                    StringResources.paywall_device_limit_admin,
                    {
                        it.context.openLinkIfOnline("https://account.newspaper.example/devices")
                    }
                )
                updateAccessDateViews(binding, false)
            }
            isUserLoggedIn -> {
                // Null button resource already hides the button; the line after it sets the same
                // GONE state explicitly.
                bindPaywallContent(binding, StringResources.paywall_no_access, null, null)
                binding.actionButton.visibility = View.GONE
                updateAccessDateViews(binding, false)
            }
            else -> {
                bindPaywallContent(
                    binding,
                    StringResources.paywall_not_loggedin,
                    StringResources.paywall_login_button_title,
                    {
                        // Does nothing once the parent has been collected or the reference was
                        // cleared in onDetach.
                        listenerReference?.get()?.onLoginButtonClicked()
                    }
                )
                updateAccessDateViews(binding, false)
            }
        }

        // Shown only after one branch has bound its content and chosen between the loading and
        // content views.
        with(binding) {
            root.visibility = View.VISIBLE
        }

        // Checked after binding, so a parent that is not a listener throws here and no view is
        // returned.
        if (parentFragment is OnFragmentInteractionListener) {
            val fragment = parentFragment as OnFragmentInteractionListener
            listenerReference = WeakReference(fragment)
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener").fillInStackTrace()
        }

        return binding.root
    }

    override fun onDetach() {
        // Drops the parent so any later button click becomes a no-op.
        listenerReference?.clear()
        super.onDetach()
    }

    companion object {

        private const val ARG_IS_WAITING_FOR_ACCESS_DATA_GETTING_UPDATED = "waitingForAccessDataGettingUpdated"
        private const val ARG_IS_USER_LOGGED_IN = "userLoggedIn"
        private const val ARG_HAS_DEVICE_LIMIT_BEEN_REACHED = "hasDeviceLimitBeenReached"

        /**
         * Packs the three flags under the same keys that onCreate reads, so every flag is present
         * and the missing-key defaults never apply.
         */
        fun newInstance(
            waitingForAccessDataGettingUpdated: Boolean,
            userLoggedIn: Boolean,
            hasDeviceLimitBeenReached: Boolean,
        ) =
            PaywallFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_WAITING_FOR_ACCESS_DATA_GETTING_UPDATED, waitingForAccessDataGettingUpdated)
                    putBoolean(ARG_IS_USER_LOGGED_IN, userLoggedIn)
                    putBoolean(ARG_HAS_DEVICE_LIMIT_BEEN_REACHED, hasDeviceLimitBeenReached)
                }
            }
    }
}
