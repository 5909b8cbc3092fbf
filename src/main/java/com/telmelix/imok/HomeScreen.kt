/*
 * Draws the main screen as one lazy column: connection status, a one-off broadcast, a card for
 * each pending emergency alert, the check-in button, slide-to-alert, voice playback, loved ones,
 * more actions and a collapsible history. Most state arrives from ImOkApp as shared MutableState,
 * so changes made here (alerts, last check-in, connection flag, linked church) reach the rest of
 * the app. Local state covers the open wellness report, the check-in being played and the alert
 * status line. Check-ins, alerts and wellness requests run in appScope. The incoming history list
 * drives both the play buttons and updates to the wellness report. The row, card, history and
 * playback pieces the screen is built from, and the church link dialog, live below.
 */
package com.telmelix.imok

import android.media.MediaPlayer
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

@Composable
internal fun HomeScreen(
    page: MutableState<String>,
    userId: String,
    appScope: CoroutineScope,
    settings: MutableState<AppSettings>,
    contacts: SnapshotStateList<Contact>,
    history: List<InboundEvent>,
    alerts: MutableState<List<EmergencyAlertStore.Stored>>,
    lastCheckIn: MutableLongState,
    connectedToServer: MutableState<Boolean>,
    linkedChurch: MutableState<String?>,
    onOpenContact: (Contact) -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { prefs(context) }
    val wellnessReport = remember { mutableStateOf<WellnessReport?>(null) }
    // Holds name, token and media type in that order, as MediaPlayback destructures them; null
    // means nothing is playing.
    val playing = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val broadcast = remember { mutableStateOf<BroadcastMsg?>(null) }
    val historyExpanded = remember { mutableStateOf(false) }
    val alertStatus = remember { mutableStateOf<String?>(null) }
    val showChurch = remember { mutableStateOf(false) }
    // The time the latest wellness request went out. Answers older than this are ignored, so an
    // earlier answer cannot fill a newer report.
    val wellnessAskedAt = remember { mutableLongStateOf(0L) }
    // Loved ones whose voice check-ins arrived get a play button.
    val friendMedia = remember(history.size) {
        mutableStateOf(
            history.filter { it.kind == "media_checkin" && it.fromUserId != null }
                .groupBy { it.fromUserId!! }.mapValues { (_, events) -> events.map { it.mediaType ?: "audio" }.toSet() },
        )
    }

    // Fetched once per visit to this screen; any failure just leaves no broadcast card.
    LaunchedEffect(Unit) { broadcast.value = runCatching { BroadcastApi.fetch(context) }.getOrNull() }
    // A wellness answer (or a refusal) for the open report replaces it.
    LaunchedEffect(history.firstOrNull(), wellnessReport.value) {
        val report = wellnessReport.value ?: return@LaunchedEffect
        val answer = history.firstOrNull {
            it.fromUserId == report.contactUserId && (it.kind == "wellness_response" || it.kind == "wellness_disallowed") &&
                it.time >= wellnessAskedAt.longValue
        } ?: return@LaunchedEffect
        // A refusal marks the report as missed; score and baseline are copied from the event as
        // they are.
        wellnessReport.value = report.copy(
            score = answer.score,
            missed = answer.kind == "wellness_disallowed",
            baselineScore = answer.baselineScore,
            baselineLabel = answer.baselineLabel,
        )
    }

    // A suspend lambda, so whoever awaits it waits for the whole send, including the location
    // lookup.
    val sendAlert: suspend () -> Unit = {
        alertStatus.value = "Sending alert…"
        val location = if (settings.value.locationSharing) {
            suspendCancellableCoroutine<Pair<Double?, Double?>> { cont -> PlatformLocation.requestCurrent(context) { lat, lng -> cont.resume(lat to lng) } }
        } else null
        val (lat, lng) = location ?: (null to null)
        if (lat != null && lng != null) sendLocationAlert(userId, contacts, lat, lng, settings, connectedToServer)
        else sendAlertToContacts(userId, contacts, settings, connectedToServer)
        alertStatus.value = if (connectedToServer.value) {
            "Alert sent to your loved ones" + if (lat != null) " with your location" else ""
        } else "Couldn't send the alert. Check your connection."
    }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("I'm OK", color = Gold, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Box(Modifier.size(10.dp).background(if (connectedToServer.value) SuccessGreen else AlertRed, CircleShape))
                Spacer(Modifier.width(6.dp))
                Text(if (connectedToServer.value) "Connected" else "Offline", color = White70, fontSize = 12.sp)
                IconButton(onClick = SetupPageAction(page)) { Icon(Icons.Default.Settings, "Settings", tint = Color.White) }
            }
        }
        item {
            // Clearing broadcast plays the slide-up exit. msg is checked for null inside because
            // the content stays composed during the exit, when the value is already null.
            AnimatedVisibility(visible = broadcast.value != null, exit = slideOutVertically(targetOffsetY = NegateFullHeight)) {
                val msg = broadcast.value
                if (msg != null) SectionCard(msg.title) {
                    Text(msg.body, color = Color.White)
                    TextButton(onClick = BroadcastSeenAction(context, msg, broadcast)) { Text("Got it", color = Gold) }
                }
            }
        }
        // Keyed by alert id, so each card keeps its identity when another alert is answered.
        alerts.value.forEach { alert ->
            item(key = alert.id) {
                SectionCard("ARE YOU OK?") {
                    Text(alert.message.ifBlank { "Please let your loved ones know you're OK." }, color = Color.White)
                    PrimaryTextButton("I'm OK") {
                        // The list is reread from the store right after answering, so the card
                        // reflects whatever the store holds next.
                        RespondOkAlert(context, alert).respond()
                        alerts.value = EmergencyAlertStore.active(context)
                    }
                    TextButton(onClick = {
                        RespondNotOkAlert(context, alert).respond()
                        alerts.value = EmergencyAlertStore.active(context)
                    }) { Text("I need help", color = AlertRed, fontWeight = FontWeight.Bold) }
                }
            }
        }
        item {
            Column(Modifier.padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                ImOkAnimatedButton(size = 200, borderWidth = 6) {
                    // State and the stored time update before any network call, so the label
                    // changes at once, even offline.
                    val now = System.currentTimeMillis()
                    lastCheckIn.longValue = now
                    prefs.edit().putLong("lastCheckInMs", now).apply()
                    // Launched in appScope, so leaving this screen does not cancel the check-in.
                    appScope.launch { manualCheckIn(context, userId, settings, lastCheckIn, connectedToServer) }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    if (lastCheckIn.longValue > 0) "Last check-in: ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(lastCheckIn.longValue))}"
                    else "Tap to check in",
                    color = White70,
                )
            }
        }
        item {
            // Sent in the app's scope, so leaving home doesn't cancel an alert on its way.
            SlideToAlert { appScope.launch { sendAlert() }.join() }
            alertStatus.value?.let { Text(it, color = White70, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
        }
        // The item exists only while something plays; onDone clears playing, which removes the
        // item and releases its player.
        playing.value?.let { item(key = "playing") { MediaPlayback(it, userId, onDone = { playing.value = null }) } }
        // Builds list content that is invoked with this LazyListScope, so its items join this
        // column inline; it gets a snapshot copy of the contacts.
        LovedOnesListContent(
            contacts = contacts.toList(),
            linkedChurchName = linkedChurch.value,
            onChurch = { showChurch.value = true },
            onWellnessCheck = { contact ->
                val token = contact.imokUserToken
                if (token != null) appScope.launch {
                    // The ask time is set before the request, so an answer that lands while it is
                    // in flight still counts.
                    wellnessAskedAt.longValue = System.currentTimeMillis()
                    fetchWellnessReport(userId, token, contact, context, wellnessReport, connectedToServer)
                }
            },
            onOpenDetail = onOpenContact,
            playing = playing,
            wellnessReport = wellnessReport.value,
            onDismissWellness = { wellnessReport.value = null },
            friendMedia = friendMedia,
            onInvite = OnboardingShareAction(context),
            onPair = PairPageAction(page),
        ).invoke(this)
        item {
            SectionCard("MORE") {
                ActionRow(Icons.Default.Shield, "Confidence Check-In", "How sure your phone is that you're OK") { page.value = "confidence" }
                // The game entry is listed only while the dailyGames setting is on.
                if (settings.value.dailyGames) {
                    ActionRow(Icons.Default.Extension, "Daily Mindfulness Game", "A short memory game") { page.value = "game" }
                }
                ActionRow(Icons.Default.Mic, "Voice Check-In", "Send your loved ones a voice message") { page.value = "voice" }
            }
        }
        item {
            SectionCard("HISTORY") {
                Text(
                    if (historyExpanded.value) "Tap to hide" else "${history.size} event${if (history.size == 1) "" else "s"} · tap to show",
                    color = White50,
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().pointerInput(historyExpanded.value) {
                        if (historyExpanded.value) detectTapGestures(onTap = HistoryCollapseAction(historyExpanded))
                        else detectTapGestures { historyExpanded.value = true }
                    },
                )
            }
        }
        if (historyExpanded.value) {
            // Events that have no history row are skipped, so fewer rows can appear than the event
            // count shown above.
            val items = history.mapNotNull { it.toHistoryItem() }
            val content = HistoryItemContent(items)
            // One lazy item per row, each drawn by HistoryItemContent for its index.
            items(items.size) { index -> with(content) { invoke(index) } }
        }
    }
    // Shown as a dialog outside the lazy column; closing it only hides it, while a successful link
    // updates linkedChurch.
    if (showChurch.value) ChurchLinkDialog(userId, linkedChurch, appScope) { showChurch.value = false }
}

/** Slide the knob past 85% of the track to send the alert; it springs back once sent. */
@Composable
private fun SlideToAlert(onAlert: suspend () -> Unit) {
    // This scope belongs to the slider; onAlert itself launches the send in appScope.
    val scope = rememberCoroutineScope()
    val offsetX = remember { mutableFloatStateOf(0f) }
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(56.dp).background(AlertRed.copy(alpha = 0.25f), RoundedCornerShape(28.dp)),
        contentAlignment = Alignment.CenterStart,
    ) {
        val knob = 56.dp
        // The farthest the knob can travel, in pixels: track width minus knob, e.g. a 360 dp track
        // gives 304 dp.
        val maxOffset = with(LocalDensity.current) { (maxWidth - knob).toPx() }
        Text("Slide to send alert", color = Color.White, modifier = Modifier.align(Alignment.Center))
        Box(
            Modifier
                .offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }
                .size(knob)
                .background(AlertRed, CircleShape)
                .pointerInput(maxOffset) {
                    detectHorizontalDragGestures(
                        onDragEnd = { releaseSlide(maxOffset, { scope.launch { onAlert(); resetSlide(offsetX) } }, offsetX) },
                        onDragCancel = { resetSlide(offsetX) },
                    ) { change, dragAmount ->
                        change.consume()
                        dragSlide(dragAmount, maxOffset, offsetX)
                    }
                },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.AutoMirrored.Filled.Send, "Send alert", tint = Color.White) }
    }
}

@Composable
internal fun LovedOneRow(
    contact: Contact,
    onWellnessCheck: (Contact) -> Unit,
    onOpenDetail: (Contact) -> Unit,
    media: Set<String>,
    onPlayMedia: (String) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).clickable { onOpenDetail(contact) }) {
            Text(contact.name, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(
                if (contact.noNewsIsGoodNews) "No News is Good News" else contact.email.ifBlank { "Linked" },
                color = White50,
                fontSize = 12.sp,
            )
        }
        // One play button for each media type this contact has sent.
        media.forEach { type ->
            IconButton(onClick = { onPlayMedia(type) }) { Icon(Icons.Default.PlayArrow, "Play $type check-in from ${contact.name}", tint = Gold) }
        }
        // A wellness check needs the contact's imokUserToken; without one, no button appears.
        if (contact.imokUserToken != null) {
            IconButton(onClick = { onWellnessCheck(contact) }) {
                Icon(Icons.Default.Favorite, "Wellness check ${contact.name}", tint = AlertRed)
            }
        }
    }
}

@Composable
internal fun WellnessCard(report: WellnessReport, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().background(Dark, RoundedCornerShape(10.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            val score = report.score
            Text(
                when {
                    report.missed -> "${report.contactName} didn't answer the wellness check"
                    score == null -> "Wellness check sent to ${report.contactName}"
                    else -> "${report.contactName}: ${(score * 100).roundToInt()}% confidence"
                },
                color = if (report.missed) AlertRed else Color.White,
            )
            val baseline = report.baselineScore
            // The baseline shows only for answered checks, labelled Typical when no label came.
            if (!report.missed && baseline != null) {
                Text("${report.baselineLabel ?: "Typical"}: ${(baseline * 100).roundToInt()}%", color = White70, fontSize = 12.sp)
            }
        }
        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Dismiss", tint = White50) }
    }
}

/**
 * alert marks rows whose title is drawn in red.
 */
data class HistoryItem(val title: String, val detail: String, val time: Long, val alert: Boolean = false)

/**
 * A null score gives null so callers can fall back to their own text; 0.5 gives "50% confidence".
 */
private fun pct(score: Double?) = score?.let { "${(it * 100).roundToInt()}% confidence" }

/** The events worth a history row; others (like an expired alert) have none. */
internal fun InboundEvent.toHistoryItem(): HistoryItem? {
    // A blank sender name reads as "A loved one".
    val who = senderName.ifBlank { "A loved one" }
    // Unknown kinds return null and get no row. An alert shows coordinates to five decimals only
    // when both are present, and a media check-in reads as video only when mediaType is "video".
    return when (kind) {
        "checkin" -> HistoryItem("$who checked in", pct(score) ?: "Checked in", time)
        "wellness_response" -> HistoryItem("$who's wellness check", pct(score) ?: "No score yet", time)
        "wellness_disallowed" -> HistoryItem("$who doesn't allow wellness checks", "No score shared", time)
        "alert" -> HistoryItem(
            "$who needs help!",
            if (latitude != null && longitude != null) "At %.5f, %.5f".format(latitude, longitude) else "Emergency alert",
            time,
            alert = true,
        )
        "media_checkin" -> HistoryItem("$who sent a ${if (mediaType == "video") "video" else "voice"} check-in", "Tap their play button to listen", time)
        "emergency" -> HistoryItem("Are you OK?", "An alert asked you to answer", time, alert = true)
        else -> null
    }
}

@Composable
internal fun HistoryRow(item: HistoryItem) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row {
            Text(item.title, color = if (item.alert) AlertRed else Color.White, modifier = Modifier.weight(1f))
            Text(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(item.time)), color = White50, fontSize = 12.sp)
        }
        Text(item.detail, color = White70, fontSize = 12.sp)
        Divider(color = Dark, modifier = Modifier.padding(top = 6.dp))
    }
}

/** Plays a loved one's latest voice check-in, fetched from the server. */
@Composable
private fun MediaPlayback(playing: Triple<String, String, String>, userId: String, onDone: () -> Unit) {
    val context = LocalContext.current
    // Both are keyed on playing, so a different check-in gets a fresh player and status.
    val status = remember(playing) { mutableStateOf("Loading…") }
    val player = remember(playing) { MediaPlayer() }
    LaunchedEffect(playing) {
        val (name, token, type) = playing
        try {
            // One cache file per token, overwritten on every play.
            val file = File(context.cacheDir, "play-$token.m4a")
            // The download runs inside the effect. Any exception, from the fetch or from the
            // player, ends up as the status text instead of crashing.
            file.writeBytes(ImOkBackend.fetchMedia(token, type, userId))
            player.setDataSource(file.path)
            player.setOnCompletionListener { onDone() }
            player.prepare()
            player.start()
            status.value = "Playing $name's voice check-in"
        } catch (e: Exception) {
            status.value = "Couldn't play it: ${e.message ?: "error"}"
        }
    }
    // Releases the player when playing changes or the item leaves; Stop and completion both call
    // onDone, which clears playing in HomeScreen.
    DisposableEffect(playing) { onDispose { player.release() } }
    SectionCard("VOICE CHECK-IN") {
        Text(status.value, color = Color.White)
        TextButton(onClick = onDone) { Text("Stop", color = Gold) }
    }
}

/** Links the user's church by the code it gave them; the linked name shows as the church row. */
@Composable
internal fun ChurchLinkDialog(userId: String, linkedChurch: MutableState<String?>, appScope: CoroutineScope, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(linkedChurch.value ?: "Link your church") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Enter the code your church gave you so it knows you're OK.", color = White70)
                // Input is trimmed and upper-cased as it is typed, so leading and trailing spaces
                // never stay in the code.
                OutlinedTextField(code.value, { code.value = it.trim().uppercase() }, label = { Text("Church code") }, singleLine = true, colors = darkTextFieldColors())
                error.value?.let { Text(it, color = AlertRed, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = code.value.isNotBlank(), onClick = {
                appScope.launch {
                    try {
                        val name = ImOkBackend.linkChurch(userId, code.value)
                        prefs(context).edit().putString("linkedChurch", name).apply()
                        linkedChurch.value = name
                        onDismiss()
                    } catch (e: Exception) {
                        // On failure the dialog stays open and shows the exception's message, or a
                        // fallback if there is none.
                        error.value = e.message ?: "Couldn't link. Try again."
                    }
                }
            }) { Text("Link", color = Gold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = White70) } },
    )
}
