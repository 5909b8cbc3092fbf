/*
 * Renders the LINKED LOVED ONES section card: one row per contact, a wellness card under the
 * contact the current report belongs to, and a church row when a church is linked. Each contact's
 * playable media comes from the shared friend media map, keyed by the contact's token. Choosing a
 * media type writes a (name, token, media type) triple into the shared playing state, for whatever
 * observes that state to act on.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

class LinkedLovedOnesItem(
    private val contacts: List<Contact>,
    private val linkedChurchName: String?,
    private val onChurch: () -> Unit,
    private val onWellnessCheck: (Contact) -> Unit,
    private val onOpenDetail: (Contact) -> Unit,
    private val playingState: MutableState<Triple<String, String, String>?>,
    private val wellnessReport: WellnessReport?,
    private val onDismissWellness: () -> Unit,
    private val friendMediaState: MutableState<Map<String, Set<String>>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionCard("LINKED LOVED ONES") {
            // The empty message shows only when there are no contacts and no church, so a linked
            // church alone suppresses it.
            if (contacts.isEmpty() && linkedChurchName == null) {
                Text(
                    stringResource(R.string.no_linked_loved_ones),
                    color = White50,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
            contacts.forEachIndexed { index, contact ->
                val token = contact.imokUserToken
                // A contact with a null token, or a token missing from the map, gets an empty set.
                val lovedOneMedia = token?.let { friendMediaState.value[it] } ?: emptySet()

                // Starts playback of this loved one's media of the given type
                val onPlayMedia: (String) -> Unit = remember(contact, playingState) {
                    { mediaType ->
                        val userToken = contact.imokUserToken
                        if (userToken != null) playingState.value = Triple(contact.name, userToken, mediaType)
                    }
                }

                LovedOneRow(
                    contact,
                    onWellnessCheck,
                    onOpenDetail,
                    lovedOneMedia,
                    onPlayMedia
                )
                // The report is shown under each contact whose token equals the report's contact
                // user id.
                if (wellnessReport != null && wellnessReport.contactUserId == contact.imokUserToken) {
                    WellnessCard(wellnessReport, onDismissWellness, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
                }
                // With three contacts, dividers follow indexes 0 and 1 only, so none trails the
                // last row.
                if (index < contacts.lastIndex) {
                    Divider(color = Dark)
                }
            }
            if (linkedChurchName != null) {
                // The church row gets a separator only when contact rows come before it.
                if (contacts.isNotEmpty()) Divider(color = Dark)
                ActionRow(Icons.Default.Business, linkedChurchName, "KingdomConnect", onChurch)
            }
        }
    }
}
