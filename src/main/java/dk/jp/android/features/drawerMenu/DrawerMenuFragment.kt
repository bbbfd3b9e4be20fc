/*
 * Builds the navigation drawer's menu from the section list and keeps its login entry and account
 * header in step with the user's access state. While the view is started, the fragment collects
 * two view-model flows: section emissions rebuild the whole menu, and access emissions update the
 * login title and header. Menu item ids are positions in the stored sectionItems list, so a tap
 * maps straight back to its SectionsItem. That item is dispatched by type to the hosting
 * activity's SectionSelectionListener, held weakly, and the drawer is closed after each dispatch.
 */
package dk.jp.android.features.drawerMenu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.google.android.material.navigation.NavigationView
import app.AuthConstants
import dk.jp.android.R.string as StringResources
import dk.jp.android.databinding.DrawerHeaderBinding
import dk.jp.android.databinding.DrawerMenuBinding
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import app.analytics.getClassSimpleName
import app.analytics.nonBlankOrNull
import app.analytics.toVisibility
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.shared.BaseFragment
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.articles.binding.SectionChangeType

@AndroidEntryPoint(BaseFragment::class)
class DrawerMenuFragment : Hilt_DrawerMenuFragment() {
    /**
     * Empty marker type: onAttach throws unless the host context implements it, whether or not it
     * also implements SectionSelectionListener.
     */
    interface DrawerMenuListener

    /**
     * Callbacks implemented by the host for drawer taps; handleSectionSelected is the fallback for
     * any section type onSectionSelected does not route elsewhere.
     */
    interface SectionSelectionListener {
        fun handleSectionSelected(
            item: SectionsItem,
            type: SectionChangeType = SectionChangeType.STANDARD,
        )

        fun onSettingsSelected()
        fun onSearchSelected()

        fun onSectionItemSelected(item: SectionsItem)
        fun onPodcastMenuSelected(item: SectionsItem)
        fun onPodcastShowSelected(item: SectionsItem)

        fun onDebugPageSelected(title: String)
    }

    /**
     * Set in onCreateView and nulled in onDestroyView; menu building and header updates return
     * early while it is null.
     */
    private var binding: DrawerMenuBinding? = null
    /**
     * Weak, so the fragment does not keep the host activity reachable; it stays null if the host
     * is not a SectionSelectionListener, and then taps only close the drawer.
     */
    var listenerRef: WeakReference<SectionSelectionListener>? = null

    private val viewModel by viewModels<DrawerMenuViewModel>()

    //region Data

    private var sectionItems: List<SectionsItem> = emptyList()

    //endregion

    //region Sections

    private fun onSectionSelected(item: SectionsItem) {
        // Routing uses the item's type string only; the drawer is closed after the when block
        // whatever branch ran, including the login branch.
        when (item.type) {
            "service_page",
            "service_page_2",
            "service_page_3",
            ->
                listenerRef?.get()?.onSectionItemSelected(item)

            // Podcasts
            "podcast_menuitem" -> listenerRef?.get()?.onPodcastMenuSelected(item)
            "podcast_show" -> listenerRef?.get()?.onPodcastShowSelected(item)

            // Open debug screen.
            "blank_debug" ->
                listenerRef?.get()?.onDebugPageSelected(item.getDisplayTitle(context).orEmpty())
            // Open login.
            "blank_login" ->
                viewModel.openLogin(getArticleListActivity())

            else -> listenerRef?.get()?.handleSectionSelected(item)
        }

        getArticleListActivity()?.closeDrawer()
    }

    /**
     * The podcast shows of a drawer entry that can be opened: those whose url names a show (a bare
     * show id or a player url holding one).
     */
    private fun selectShows(shows: List<SectionsItem>): List<SectionsItem> = shows.filter { !it.url.isNullOrBlank() }

    /**
     * Rebuilds from scratch on each sections emission; returns without doing anything when the
     * view binding is gone.
     */
    private fun buildNavigationMenu(listOfSectionItems: List<SectionsItem>) {
        val navigationView = binding?.navigation ?: return

        val sectionItems = mutableListOf<SectionsItem>()

        // Group ids split the menu into visual groups. Example: [A, B with children B1 and B2, C]
        // puts A in group 0 with id 0, B in group 0 with id 1, B1 and B2 in group 1 with ids 2 and
        // 3, and C in group 2 with id 4.
        var menuGroupId = 0
        // Menu item ids are the indices into the list of section items.
        var menuItemId = 0

        // Clearing first keeps a repeated emission from appending duplicate entries.
        navigationView.menu.clear()
        for (i in listOfSectionItems.indices) {
            // previousItem holds the entry before this one, so a new group starts after any entry
            // that had children or is expandable.
            val item = listOfSectionItems[i]

            // Last item.
            val previousItem = if (i > 0) listOfSectionItems[i - 1] else null

            // Start a new group after an item that has children or is expandable.
            if (previousItem?.children?.isNotEmpty() == true || viewModel.isExpandable(previousItem)) menuGroupId++

            if (item.type == "podcast_menuitem") {
                // A null children list skips the podcast entry entirely without using an id; an
                // empty filtered list still adds it.
                val selectedShows = item.children
                    ?.filter { it.type == "podcast_show" }
                    ?.let { selectShows(it) }
                    ?: continue

                val itemTitle = item.getDisplayTitle(navigationView.context)
                // Post-increment: the entry takes the current id and the counter moves on, so the
                // next add lines up with the next sectionItems index.
                val itemId = menuItemId++
                navigationView.menu.add(menuGroupId, itemId, Menu.NONE, itemTitle)
                // A single show is opened directly.
                sectionItems += selectedShows.singleOrNull() ?: item
            } else if (item.children?.isNotEmpty() == true) {
                val itemTitle = item.getDisplayTitle(navigationView.context)
                val itemId = menuItemId++

                val subMenu = navigationView.menu.addSubMenu(menuGroupId, itemId, Menu.NONE, itemTitle)
                // Children are placed in a group of their own.
                menuGroupId++
                if (subMenu == null) continue

                sectionItems += item

                for (childItem in item.children.orEmpty()) {
                    subMenu.add(
                        menuGroupId,
                        menuItemId++,
                        Menu.NONE,
                        childItem.getDisplayTitle(navigationView.context)
                    )
                    sectionItems += childItem
                }
            } else {
                navigationView.menu.add(
                    menuGroupId,
                    menuItemId++,
                    Menu.NONE,
                    item.getDisplayTitle(navigationView.context)
                )
                sectionItems += item
            }
        }

        // Stored so updateLoginMenuItem can find the blank_login entry; the click listener below
        // reads the local list instead.
        this.sectionItems = sectionItems
        // Apply user info to the menu (which is generated from sections).
        updateUserAccess()

        // Listen for navigation item clicks.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            onSectionSelected(sectionItems[menuItem.itemId])
            true
        }
    }

    /**
     * Changes titleStringResource on the stored SectionsItem itself, so the chosen string survives
     * later lookups of the same object.
     */
    private fun updateLoginMenuItem(userAccessData: UserAccessData) {
        val item = sectionItems.firstOrNull { item -> item.type == "blank_login" }

        item?.apply {
            // Logged-in users see the logout string and everyone else the login string.
            titleStringResource = when (userAccessData.isLoggedIn) {
                false -> StringResources.login
                true -> StringResources.logout
            }

            val title = titleStringResource?.let { getString(it) }

            // The title is written to the menu item at index 0, whatever position the blank_login
            // entry has in sectionItems.
            val firstItem = binding?.navigation?.menu?.getItem(0)
            firstItem?.title = title
        }
    }

    //endregion

    //region Delegate

    private fun findHeaderBinding(navigation: NavigationView): DrawerHeaderBinding? {
        val view = navigation.getHeaderView(0) as? LinearLayoutCompat
        return view?.let { DrawerHeaderBinding.bind(it) }
    }

    /**
     * Defaults to the flow's current value, so buildNavigationMenu can apply access state without
     * waiting for a new emission; with null nothing changes.
     */
    private fun updateUserAccess(userAccessData: UserAccessData? = viewModel.userAccessFlow.value) {
        if (userAccessData == null) return

        updateLoginMenuItem(userAccessData)

        // Update header if the view exists.
        findHeaderBinding(binding?.navigation ?: return)?.let { headerBinding ->
            headerBinding.userName.text = when (userAccessData.isLoggedIn) {
                // A blank name falls back to the email, which may itself be null.
                true -> userAccessData.nameOfUser?.nonBlankOrNull() ?: userAccessData.emailOfUser
                false -> null
            }

            // The divider follows the name text: with nothing to show it is removed from layout,
            // otherwise both the name and the divider are made visible.
            headerBinding.userNameDivider.visibility = if (headerBinding.userName.text.isNullOrBlank()) {
                View.GONE
            } else {
                headerBinding.userName.visibility = View.VISIBLE
                View.VISIBLE
            }
            headerBinding.ipAccessIndicator.visibility = userAccessData.hasIPAccess.toVisibility()
        }
    }

    //endregion

    //region Listeners

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context !is DrawerMenuListener) {
            // The host must implement DrawerMenuListener, so attaching to any other context fails
            // right away.
            throw RuntimeException("$context must implement DrawerMenuListener").fillInStackTrace()
        }

        (context as? SectionSelectionListener)?.let { listenerRef = WeakReference(it) }
    }

    //endregion

    //region Callbacks

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Logging only; it runs off the main thread in the view model's scope and has no effect on
        // setup.
        viewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logDebug(
                this@DrawerMenuFragment.getClassSimpleName(),
                "Initializing ${viewModel.getClassSimpleName()}"
            )
        }

        val binding = DrawerMenuBinding.inflate(inflater, container, false)
        this.binding = binding

        // Configure header views.
        findHeaderBinding(binding.navigation)?.let { headerBinding ->
            // Account button: notify the listener and close the drawer.
            headerBinding.accountButton.setOnClickListener {
                listenerRef?.get()?.onSearchSelected()
                getArticleListActivity()?.closeDrawer()
            }
            // Settings button: notify the listener and close the drawer.
            headerBinding.settingsButton.setOnClickListener {
                listenerRef?.get()?.onSettingsSelected()
                getArticleListActivity()?.closeDrawer()
            }
            // Debug button: add click listener and show if debug menu is enabled.
            headerBinding.debugButton.apply {
                setOnClickListener {
                    // The flag is checked again at click time, so a tap does nothing while the
                    // debug menu is disabled.
                    if (AuthConstants.debug_menu_enabled) {
                        listenerRef?.get()?.onDebugPageSelected("DEBUG")
                        getArticleListActivity()?.closeDrawer()
                    }
                }

                // The same flag both shows and enables the button, so it can only be tapped while
                // the debug menu is on.
                val shouldDisplay = AuthConstants.debug_menu_enabled
                visibility = shouldDisplay.toVisibility()
                isEnabled = shouldDisplay
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED; it is cancelled when the
            // view stops and starts again on restart, so the menu is rebuilt from the latest
            // sections then.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.sectionsFlow.collect { sections ->
                        launch(Dispatchers.Main) {
                            buildNavigationMenu(sections)
                        }
                    }
                }

                launch {
                    viewModel.userAccessFlow.collect { data ->
                        launch(Dispatchers.Main) {
                            updateUserAccess(data)
                        }
                    }
                }
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        // Dropping the binding before the view goes lets pending updates return early rather than
        // touch a destroyed view.
        binding = null
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the weak reference so no callback reaches the host after detachment; onAttach
        // sets a new one if the fragment is attached again.
        listenerRef?.clear()
    }

    //endregion
}
