/*
 * Remembers which one-time dialogs were dismissed by keeping their IDs in a string set in the
 * app's default shared preferences.
 */
package app.config

import android.content.SharedPreferences
import app.analytics.getDefaultPreferences
import dk.jp.android.app.JpApplication

class OneTimeDialogStore {
    fun getPreferences(): SharedPreferences = JpApplication.appContext.getDefaultPreferences()

    fun shouldShowDialog(dialogUUID: String): Boolean {
        val shownIds = getPreferences().getStringSet(PREF_DIALOGS_ONE_TIME_DISPLAYED, null)
        // Returns true when no set is stored yet or the ID is not in it.
        return shownIds?.contains(dialogUUID) != true
    }

    fun markDialogDismissed(dialogUUID: String) {
        val pref = getPreferences()
        // Copies into a new mutable set so the set held by preferences is not changed in place.
        val shownIds = pref.getStringSet(PREF_DIALOGS_ONE_TIME_DISPLAYED, setOf())?.toMutableSet()
        shownIds?.add(dialogUUID)
        pref.edit().putStringSet(PREF_DIALOGS_ONE_TIME_DISPLAYED, shownIds).commit()
    }

    companion object {
        private const val PREF_DIALOGS_ONE_TIME_DISPLAYED = "one_time_dialog_list"
    }
}
