/*
 * Builds the confidence screen's list content as a function applied to a LazyListScope, so an
 * instance can be passed where a LazyColumn content lambda is expected. The header and summary
 * items are added on every invoke, and the details, hints, test card and trusted-locations section
 * only while local.value.confidenceEnabled is true. The MutableState holders come from the caller
 * and are shared with it. Rows read local for settings. Click handlers are given showAddLocation,
 * showBgDisclosure or locationToDelete so they can change the caller's state.
 */
package com.telmelix.imok

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal class ConfidenceScreenLazyColumn(
    private val local: MutableState<AppSettings>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val healthPermissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    private val testResult: MutableState<ConfidenceTest?>,
    private val showAddLocation: MutableState<Boolean>,
    private val showBgDisclosure: MutableState<Boolean>,
    private val locationToDelete: MutableState<TrustedLocation?>,
) : (LazyListScope) -> Unit {
    @Suppress("ComposableFunctionBody")
    override fun invoke(lazyColumn: LazyListScope) {
        // with(lazyColumn) makes each item call resolve against the scope passed in, so the items
        // land in the caller's list in the order written here.
        with(lazyColumn) {
        item { ConfidenceHeader() }
        item { ConfidenceSummary(local = local) }
        // When confidence is disabled the list ends after the summary item; toggling the flag
        // changes which items exist, not just their contents.
        if (local.value.confidenceEnabled) {
            item { ConfidenceDetails(local = local) }

            item {
                ConfidenceHints(local = local)
            }

            item {
                // A new ConfidenceTestCard is built each time this item composes and is invoked at
                // once; it receives local and testResult under its own parameter names
                // localDelegate and testResultDelegate.
                ConfidenceTestCard(
                    scope = scope,
                    context = context,
                    healthPermissionLauncher = healthPermissionLauncher,
                    localDelegate = local,
                    testResultDelegate = testResult,
                ).run { invoke() }
            }

            // ── Trusted Locations ────────────────────────────────────────────
            item {
                SectionCard("TRUSTED LOCATIONS") {
                    // On an empty list only this placeholder appears; the loop below emits
                    // nothing, but the closing divider and the add button still follow.
                    if (local.value.trustedLocations.isEmpty()) {
                        Text(
                            "No trusted locations yet.",
                            color = White50, fontSize = 12.sp,
                        )
                    }
                    // Each stored location becomes a clickable row whose handler is built with
                    // that row's location and the shared locationToDelete state, binding it to
                    // that entry.
                    local.value.trustedLocations.forEachIndexed { index, location ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(onClick = DeleteLocationAction(location, locationToDelete))
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Default.LocationOn, null,
                                modifier = Modifier.size(20.dp), tint = Gold,
                            )
                            Spacer(Modifier.width(10.dp))
                            // weight(1f) gives the text column the width left after both icons and
                            // the spacer, keeping the close icon at the row's end.
                            Column(Modifier.weight(1f)) {
                                Text(location.name, color = Color.White)
                                // Example: radiusMeters 150 with coordinates reads "150m radius ·
                                // geofence active" in SuccessGreen; without coordinates it reads
                                // "150m radius · no location set" in White50.
                                Text(
                                    if (location.hasCoordinates)
                                        "${location.radiusMeters}m radius · geofence active"
                                    else
                                        "${location.radiusMeters}m radius · no location set",
                                    color = if (location.hasCoordinates) SuccessGreen else White50,
                                    fontSize = 12.sp,
                                )
                            }
                            // The close icon has no handler of its own, so tapping it fires the
                            // row's click.
                            Icon(
                                Icons.Default.Close, null,
                                modifier = Modifier.size(18.dp), tint = White50,
                            )
                        }
                        // Dividers go only between rows: with three locations, indices 0 and 1 get
                        // one and index 2 (lastIndex) does not, because the divider after the loop
                        // closes the list.
                        if (index < local.value.trustedLocations.lastIndex) {
                            Divider(color = Dark)
                        }
                    }
                    Divider(color = Dark)
                    // The add button hands showAddLocation to its action;
                    // ConfidenceScreenAddLocationDismiss is the handler that sets the same flag
                    // back to false.
                    TextButton(onClick = ShowAddLocationAction(showAddLocation)) {
                        AddLocationButtonContent()
                    }

                    // Trusted Locations need "Allow all the time" background
                    // location access to keep working while the app is closed;
                    // without it, offer the disclosure, otherwise show the status.
                    if (!GeofenceManager.hasLocationPermission(context)) {
                        Text(
                            "Trusted Locations need “Allow all the time” location access " +
                                "so they keep working while the app is closed.",
                            color = White50, fontSize = 12.sp,
                        )
                        TextButton(onClick = ShowBackgroundDisclosureAction(showBgDisclosure)) {
                            BackgroundButtonContent()
                        }
                    } else {
                        // This text reflects only the result of
                        // GeofenceManager.hasLocationPermission, not whether any location above
                        // has coordinates set.
                        Text(
                            "Background location is on — trusted locations are " +
                                "being monitored.",
                            color = SuccessGreen, fontSize = 12.sp,
                        )
                    }
                }
            }
        }
        }
    }
}
