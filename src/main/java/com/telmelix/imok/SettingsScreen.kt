/*
 * Lets the user edit every setting on a private copy, local, which each section item and the
 * medical dialog's fields replace with new copies as the user types. Nothing reaches the caller
 * until Save & Done calls saveAndDone with onSettingsChange, onDone and local. The church link is
 * the exception, since ChurchLinkDialog gets linkedChurch and appScope directly. The setup flag
 * swaps the title and the heart-rate section.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Settings, edited on a copy that Save & Done hands back; during onboarding this is the setup page. */
@Composable
internal fun SettingsScreen(
    settings: AppSettings,
    setup: Boolean,
    userId: String,
    linkedChurch: MutableState<String?>,
    appScope: CoroutineScope,
    onSettingsChange: (AppSettings) -> Unit,
    onDone: () -> Unit,
) {
    // remember has no key, so the copy is taken once on entry; a new settings value passed in
    // later does not reset the edits on screen.
    val local = remember { mutableStateOf(settings) }
    val showMedical = remember { mutableStateOf(false) }
    val showChurch = remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            // In setup the title is plain text, so onDone is reached only through Save & Done.
            if (setup) Text("Set Up I'm OK", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 12.dp))
            else ScreenTitle("Settings", onDone)
        }
        item { YourInfoItem(local) }
        item { CheckInScheduleItem(local) }
        item { NotificationsItem(local) }
        item { SafetySectionItem(local) }
        item { SilentModeItem(local) }
        item { LowPowerSectionItem(local) }
        item { SuspendItem(local) }
        item {
            // Setup wraps HeartRateSectionContent in its own card; the normal screen uses
            // AppleWatchSectionItem instead.
            if (setup) SectionCard("HEART RATE") { HeartRateSectionContent(local) } else AppleWatchSectionItem(local)
        }
        item { MedicalItem { showMedical.value = true } }
        item { CommunityItem(linkedChurch.value ?: "Not linked", onChurch = { showChurch.value = true }) }
        item {
            Column(Modifier.padding(vertical = 16.dp)) {
                PrimaryTextButton("Save & Done") { saveAndDone(onSettingsChange, onDone, local) }
            }
        }
    }
    // Closing the dialog, by Done or by dismissal, keeps the typed text in local; nothing is
    // reverted, and only the save button passes it on.
    if (showMedical.value) {
        AlertDialog(
            onDismissRequest = { showMedical.value = false },
            title = { Text("Medical Info") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(local.value.medicalConditions, MedicalConditionsChanged(local), label = { Text("Conditions") }, colors = darkTextFieldColors())
                    OutlinedTextField(local.value.medications, MedicationsChanged(local), label = { Text("Medications & allergies") }, colors = darkTextFieldColors())
                    OutlinedTextField(local.value.emergencyInstructions, EmergencyInstructionsChanged(local), label = { Text("Emergency instructions") }, colors = darkTextFieldColors())
                }
            },
            confirmButton = { TextButton(onClick = { showMedical.value = false }) { Text("Done", color = Gold) } },
        )
    }
    if (showChurch.value) ChurchLinkDialog(userId, linkedChurch, appScope) { showChurch.value = false }
}
