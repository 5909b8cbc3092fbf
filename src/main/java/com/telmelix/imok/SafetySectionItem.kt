/*
 * Renders the safety card with a location-sharing switch that stores each change as a copied
 * AppSettings in the shared state.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SafetySectionItem(settings: MutableState<AppSettings>) {
    SectionCard("SAFETY") {
        SwitchRow("Share Location in Alerts", settings.value.locationSharing) { settings.value = settings.value.copy(locationSharing = it) }
        // The explanatory note is shown whatever the switch position.
        Text("When enabled, your location is included in emergency alerts.", color = White50, fontSize = 12.sp)
    }
}
