/*
 * Renders the ACTIONS section card as a lazy-list item, with each row calling the callback passed
 * in for it. The invite and pairing rows always appear, while the church row appears only when no
 * church is linked.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable

class ActionsItem(
    private val onInvite: () -> Unit,
    private val onPair: () -> Unit,
    private val linkedChurchName: String?,
    private val onChurch: () -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionCard("ACTIONS") {
            ActionRow(Icons.Default.Share, "Send Invite Link", null, onInvite)
            Divider(color = Dark)
            ActionRow(Icons.Default.PersonAdd, "Link with a Loved One", null, onPair)

            // A non-null linked church name hides this row, and LinkedLovedOnesItem then shows the
            // linked church as its own row.
            if (linkedChurchName == null) {
                Divider(color = Dark)
                ActionRow(Icons.Default.Business, "Let Your Church Know You're OK", null, onChurch)
            }
        }
    }
}
