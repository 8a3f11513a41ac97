/*
 * Saves the set of blocked control ids as one comma-joined string under PREF_KEY and reads it back
 * as a set. Store and load both trim entries and drop empty ones. isDeliveryRequestAllowed()
 * checks the loaded set for the management-requests control.
 */
package com.lanlavo.fastai.util

import android.content.SharedPreferences

object OperationPermissions {
    const val PREF_KEY = "blocked_controls"
    const val CTRL_MANAGEMENT_REQUESTS = "mnuOperManagementRequests"

    fun storeBlockedControls(prefs: SharedPreferences, blocked: Collection<String>) {
        // Sorting also removes duplicates, so [" b", "a", "a", ""] is saved as "a,b".
        val normalized = blocked
            .asSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toSortedSet()
            .joinToString(",")
        prefs.edit().putString(PREF_KEY, normalized).apply()
    }

    fun loadBlockedControls(prefs: SharedPreferences): Set<String> {
        val stored = prefs.getString(PREF_KEY, "").orEmpty()
        // A missing key or a blank value means nothing is blocked.
        if (stored.isBlank()) return emptySet()
        return stored
            .split(',')
            .asSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toSet()
    }

    fun isDeliveryRequestAllowed(blocked: Set<String>): Boolean {
        // The check is exact and case-sensitive, and an empty set allows the request.
        return CTRL_MANAGEMENT_REQUESTS !in blocked
    }
}
