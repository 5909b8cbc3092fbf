/*
 * Shows a COMMUNITY card in a lazy list holding one action row. Its subtitle is the linked church
 * name passed in, and tapping it calls onChurch.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.CommunityItem(
    linkedChurchName: String,
    onChurch: () -> Unit
) {
    SectionCard("COMMUNITY") {
        ActionRow(
            icon = Icons.Default.Business,
            title = "Church Wellness Link",
            subtitle = linkedChurchName,
            onClick = onChurch
        )
    }
}
