/*
 * Shows a record, stop and send flow for a voice check-in. Three remembered states drive the
 * screen: recording picks the Record or Stop button, recorded holds the finished file and shows
 * Send while set, and status holds the single message line. Recording starts only once the
 * microphone permission is already held or granted through the launcher. The file is uploaded with
 * ImOkBackend.sendMediaCheckIn on the given appScope.
 */
package com.telmelix.imok

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Record a voice message, then send it to every linked loved one. */
@Composable
internal fun VoiceCheckInScreen(userId: String, userName: String, appScope: CoroutineScope, onBack: () -> Unit) {
    val context = LocalContext.current
    val recorder = remember { AudioRecorderHolder(context) }
    val recording = remember { mutableStateOf(false) }
    val recorded = remember { mutableStateOf<File?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Clears any earlier file first so Send disappears. recording takes start's result, so a
    // failed start keeps the Record button showing.
    val startRecording = {
        recorded.value = null
        recording.value = recorder.start()
        status.value = if (recording.value) "Recording…" else "Couldn't start recording."
    }
    // On a refusal the Record button stays, and tapping it asks again through the same launcher.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else status.value = "I'm OK needs the microphone to record a voice check-in."
    }
    // Releases the recorder when the screen leaves composition, even in the middle of a recording.
    DisposableEffect(Unit) { onDispose { recorder.release() } }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTitle("Voice Check-In", onBack)
        if (!recording.value) {
            PrimaryTextButton("Record", Icons.Default.Mic) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording()
                else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        } else {
            PrimaryTextButton("Stop", Icons.Default.Stop) {
                recording.value = false
                // stop gives the file or null; null hides Send and reports that nothing was
                // recorded.
                recorded.value = recorder.stop()
                status.value = if (recorded.value != null) "Recorded. Send it to your loved ones?" else "Nothing was recorded."
            }
        }
        recorded.value?.let { file ->
            PrimaryTextButton("Send", Icons.AutoMirrored.Filled.Send) {
                status.value = "Sending…"
                // Launched on the passed-in scope rather than a composition scope, so leaving this
                // screen doesn't cancel the upload.
                appScope.launch {
                    // The try is an expression: status gets the success text or the error text.
                    // recorded is cleared only on success, so a failed send keeps Send available
                    // for a retry.
                    status.value = try {
                        ImOkBackend.sendMediaCheckIn(userId, userName.ifBlank { "Someone" }, file, "audio")
                        recorded.value = null
                        "Voice check-in sent."
                    } catch (e: Exception) {
                        "Couldn't send: ${e.message ?: "error"}"
                    }
                }
            }
        }
        status.value?.let { Text(it, color = White70) }
    }
}
