/*
 * Shows a MEDICAL card in a lazy list holding one action row with fixed title and subtitle.
 * Tapping the row only forwards to onMedicalInfo.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.MedicalItem(onMedicalInfo: () -> Unit) {
    SectionCard("MEDICAL") {
        ActionRow(
            icon = Icons.Default.MedicalServices,
            title = "Medical Info",
            subtitle = "Shared in emergencies",
            onClick = onMedicalInfo
        )
    }
}
