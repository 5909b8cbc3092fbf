/*
 * Edits the confidence settings on a working copy kept in `local`: every switch, slider listener
 * and dialog replaces that copy, and only Save passes it to onSettingsChange, registers geofences
 * and leaves. Test Now results come either straight from ConfidenceEngine or from the
 * sensor-permission launcher's callback, which computes once the user has answered. When
 * showBgDisclosure is set, a disclosure dialog leads to the fine/coarse location request and then
 * the background one. Each background answer bumps permissionAnswers, which rebuilds the list
 * under key() while listState, held outside it, keeps the scroll position.
 */
package com.telmelix.imok

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
internal fun ConfidenceScreen(settings: AppSettings, onSettingsChange: (AppSettings) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The copy is taken on first composition only, so a later settings argument does not reset it,
    // and edits reach the caller only through Save.
    val local = remember { mutableStateOf(settings) }
    val testResult = remember { mutableStateOf<ConfidenceTest?>(null) }
    val showAddLocation = remember { mutableStateOf(false) }
    val showBgDisclosure = remember { mutableStateOf(false) }
    val locationToDelete = remember { mutableStateOf<TrustedLocation?>(null) }
    // Whatever was granted, the test then runs; signals without permission count as no data.
    val healthPermissionLauncher = rememberLauncherForActivityResult(RequestSensorPermissions()) {
        scope.launch { testResult.value = ConfidenceEngine.compute(context, local.value.toConfidenceSettings()) }
    }
    // Each answer rebuilds the list (same scroll position), so the background-location card reads the permission anew.
    val permissionAnswers = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    val backgroundLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permissionAnswers.value++ }
    // Background location is a separate permission from Android 10 on, so it is asked only then
    // and only after fine location was granted; if fine is denied nothing more is asked and the
    // list is not rebuilt.
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        ScreenTitle("Confidence Check-In", onBack)
        // Changing the key drops and recreates everything composed inside it, including any
        // remember calls within the list content.
        key(permissionAnswers.value) {
            LazyColumn(
                Modifier.weight(1f),
                state = listState,
                content = ConfidenceScreenLazyColumn(
                    local, scope, context, healthPermissionLauncher, testResult, showAddLocation, showBgDisclosure, locationToDelete,
                ),
            )
        }
        Column(Modifier.padding(vertical = 10.dp)) {
            // The order is store settings, then geofences, then leave; only enabled locations with
            // coordinates become regions, for example a 150 m location becomes GeofenceRegion(id,
            // lat, lng, 150f).
            PrimaryTextButton("Save") {
                onSettingsChange(local.value)
                GeofenceManager.registerAll(
                    context,
                    local.value.trustedLocations.filter { it.isEnabled && it.hasCoordinates }
                        .map { GeofenceRegion(it.id, it.latitude, it.longitude, it.radiusMeters.toFloat()) },
                )
                onBack()
            }
        }
    }
    // The dialog clears showAddLocation itself through its dismiss action.
    if (showAddLocation.value) AddLocationDialog(local, showAddLocation)
    // Remove uses list minus element, which drops the first entry equal to this location; Cancel
    // or tapping outside only clears the pending choice.
    locationToDelete.value?.let { location ->
        AlertDialog(
            onDismissRequest = { locationToDelete.value = null },
            title = { Text("Remove ${location.name}?") },
            text = { Text("It will no longer count as a trusted location.") },
            confirmButton = {
                TextButton(onClick = {
                    local.value = local.value.copy(trustedLocations = local.value.trustedLocations - location)
                    locationToDelete.value = null
                }) { Text("Remove", color = AlertRed) }
            },
            dismissButton = { TextButton(onClick = { locationToDelete.value = null }) { Text("Cancel", color = White70) } },
        )
    }
    // Continue closes the disclosure before starting the location request; Not now and tapping
    // outside ask for nothing.
    if (showBgDisclosure.value) {
        AlertDialog(
            onDismissRequest = { showBgDisclosure.value = false },
            title = { Text("Background location") },
            text = {
                Text(
                    "I'm OK uses your location in the background, even when the app is closed, only to tell " +
                        "whether you are at one of your trusted locations. It is never shared except in an alert you send.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showBgDisclosure.value = false
                    locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }) { Text("Continue", color = Gold) }
            },
            dismissButton = { TextButton(onClick = { showBgDisclosure.value = false }) { Text("Not now", color = White70) } },
        )
    }
}

/** A named trusted location at the device's current position. */
@Composable
private fun AddLocationDialog(local: MutableState<AppSettings>, showAddLocation: MutableState<Boolean>) {
    val context = LocalContext.current
    // These states live only while the dialog is composed, so reopening it starts with an empty
    // name and no position.
    val name = remember { mutableStateOf("") }
    val position = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // One dismiss action serves tapping outside, Cancel and the end of Add.
    val dismiss = ConfidenceScreenAddLocationDismiss(showAddLocation)
    // Add needs only a non-blank name, which is trimmed; a location added before any position
    // arrives gets latitude and longitude 0.0.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Add Trusted Location") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, colors = darkTextFieldColors())
                // Both coordinates must be non-null to set a position; a failed lookup clears any
                // position found earlier and shows the fallback text.
                TextButton(onClick = {
                    status.value = "Finding your position…"
                    PlatformLocation.requestCurrent(context) { lat, lng ->
                        position.value = if (lat != null && lng != null) lat to lng else null
                        // Five decimals are shown, so 52.520008 appears as 52.52001, formatted
                        // with the default locale.
                        status.value = if (lat != null && lng != null) "Position set: %.5f, %.5f".format(lat, lng) else "No position available"
                    }
                }) { Text("Use my current position", color = Gold) }
                status.value?.let { Text(it, color = White70, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank(), onClick = {
                val (lat, lng) = position.value ?: (0.0 to 0.0)
                local.value = local.value.copy(
                    trustedLocations = local.value.trustedLocations + TrustedLocation(name = name.value.trim(), latitude = lat, longitude = lng),
                )
                dismiss()
            }) { Text("Add", color = Gold) }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Cancel", color = White70) } },
    )
}

@Composable
internal fun ConfidenceHeader() {
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(
            "Your phone's signals show how sure it is that you're OK. Above your threshold, a check-in can happen on its own.",
            color = White70,
        )
    }
}

@Composable
internal fun ConfidenceSummary(local: MutableState<AppSettings>) {
    val context = LocalContext.current
    // The cached score is read once per composition; Test Now computes without saving to the
    // cache, so this row does not change while the screen is open.
    val last = remember { ConfidenceCache.load(context) }
    SectionCard("CONFIDENCE CHECK-IN") {
        SwitchRow("Confidence Check-In", local.value.confidenceEnabled) { local.value = local.value.copy(confidenceEnabled = it) }
        SwitchRow("Low-Confidence Alerts", local.value.confidenceAlerts, onCheckedChange = remember(local) { ConfidenceToggle(local) })
        // A stored score of 0.734 shows as "73%" followed by the saved reason.
        ValueRow("Last score", last?.let { "${(it.score * 100).roundToInt()}% · ${it.reason}" } ?: "Not measured yet")
    }
}

@Composable
internal fun LazyItemScope.ConfidenceDetails(local: MutableState<AppSettings>) {
    // s is the value at this composition; each toggle replaces local, which recomposes this item
    // with fresh listeners.
    val s = local.value
    SectionCard("SIGNALS") {
        SwitchRow("Attentive focus (daily game)", s.confidenceAttentiveFocus, onCheckedChange = ConfidenceAttentiveFocusListener(local))
        SwitchRow("Actually using the phone", s.confidenceActuallyUsing, onCheckedChange = ConfidenceActuallyUsingListener(local))
        SwitchRow("Meaningful motion (steps)", s.confidenceMeaningfulMotion, onCheckedChange = ConfidenceMeaningfulMotionListener(local))
        SwitchRow("Not lying still (heart rate)", s.confidenceNotLyingStill, onCheckedChange = ConfidenceNotLyingStillListener(local))
        SwitchRow("Phone reachable (trusted location)", s.confidencePhoneReachable, onCheckedChange = ConfidencePhoneReachableListener(local))
        SwitchRow("Recent engagement", s.confidenceRecentEngagement, onCheckedChange = ConfidenceRecentEngagementListener(local))
        SwitchRow("Display awake", s.confidenceDisplayAwake, onCheckedChange = ConfidenceDisplayAwakeListener(local))
    }
    ConfidenceScreenItem(local)(this)
}

@Composable
internal fun ConfidenceHints(local: MutableState<AppSettings>) {
    // A threshold of 0.7 becomes 70 for both texts below.
    val threshold = (local.value.confidenceThreshold * 100).roundToInt()
    Text(
        if (local.value.silentMode) "Silent Mode is on: at your check-in time, Confidence Check-In runs and checks you in when the score reaches $threshold%."
        else "At your check-in time you get a reminder. Use Test Now to see today's score against $threshold%.",
        color = White50,
        fontSize = 12.sp,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}
