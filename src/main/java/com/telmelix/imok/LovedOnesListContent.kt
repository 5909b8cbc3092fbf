/*
 * Builds a lazy list with two rows: first the linked loved ones row, then an actions row for
 * invite, pair and church. Each row is an item object that is called at once with the item's
 * scope. The list keeps no state of its own. The playing and friend media states and all callbacks
 * come from the caller, so changes made in a row reach the caller's state directly.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class LovedOnesListContent(
    val contacts: List<Contact>,
    val linkedChurchName: String?,
    val onChurch: () -> Unit,
    val onWellnessCheck: (Contact) -> Unit,
    val onOpenDetail: (Contact) -> Unit,
    val playing: MutableState<Triple<String, String, String>?>,
    val wellnessReport: WellnessReport?,
    val onDismissWellness: () -> Unit,
    val friendMedia: MutableState<Map<String, Set<String>>>,
    val onInvite: () -> Unit,
    val onPair: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // With no key, both rows are identified by position, so moving one changes its identity.
        scope.item {
            LinkedLovedOnesItem(
                contacts = contacts,
                linkedChurchName = linkedChurchName,
                onChurch = onChurch,
                onWellnessCheck = onWellnessCheck,
                onOpenDetail = onOpenDetail,
                playingState = playing,
                wellnessReport = wellnessReport,
                onDismissWellness = onDismissWellness,
                friendMediaState = friendMedia,
            )(this)
        }
        // The church name and church callback go to both rows, so both rows use the same church
        // handler.
        scope.item {
            ActionsItem(
                onInvite = onInvite,
                onPair = onPair,
                linkedChurchName = linkedChurchName,
                onChurch = onChurch,
            )(this)
        }
    }
}
