/*
 * Holds the app's root state and routes between screens using a single page string. ImOkApp loads
 * settings, contacts, alerts, last check-in and the trial lock once, then hands them as shared
 * state to whichever screen the page selects. The inbox is drained into history whenever the bus
 * signals or the app resumes. During first run, the onboarding pages render inside one screen, so
 * values typed there survive moving between them. A locked trial replaces every screen with the
 * paywall once onboarding is done. OnboardingScreen and PairScreen hold the pairing state for
 * first-run and later linking.
 */
package com.telmelix.imok

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * setup is listed, but the check below excludes it, so first-run setup renders SettingsScreen with
 * setup = true.
 */
private val ONBOARDING_PAGES = setOf("entry", "pair", "waiting", "connected", "setup")

/**
 * The root: one page state joins onboarding (entry, pair, waiting, connected, setup) and the app's
 * screens (home, setup = settings, pair = the pair screen, confidence, contact, game, voice). The
 * paywall stands in for every app screen while the trial has expired.
 */
@Composable
fun ImOkApp() {
    val context = LocalContext.current
    val appScope = rememberCoroutineScope()
    val prefs = remember { prefs(context) }
    val userId = remember { PushApi.userId(context) }
    val onboarded = remember { mutableStateOf(prefs.getBoolean("onboarded", false)) }
    // First run starts at entry; after onboarding, at home.
    val page = remember { mutableStateOf(if (onboarded.value) "home" else "entry") }
    val settings = remember { mutableStateOf(SettingsStore.load(context)) }
    val contacts = remember { ContactStore.load(context).toMutableStateList() }
    val locked = remember { mutableStateOf(TrialGate.isLocked(context)) }
    val history = remember { mutableStateListOf<InboundEvent>() }
    val alerts = remember { mutableStateOf(EmergencyAlertStore.active(context)) }
    val lastCheckIn = remember { mutableLongStateOf(lastCheckInMs(context)) }
    // Starts as connected; screens handed this state update it.
    val connectedToServer = remember { mutableStateOf(true) }
    val linkedChurch = remember { mutableStateOf(prefs.getString("linkedChurch", null)) }
    // The contact for the contact page; page "contact" without one falls through to home.
    val openContact = remember { mutableStateOf<Contact?>(null) }

    // Everything pending becomes history; the bus only says that something arrived.
    fun takeInbox() {
        // Drained events go to the front in reversed order: draining [e1, e2] onto [h] gives [e2,
        // e1, h].
        history.addAll(0, PendingInbox.drain(context).reversed())
        // Alerts are reread too, since an expiry or an answer may have changed the store.
        alerts.value = EmergencyAlertStore.active(context)
    }
    // Each change updates state, persists the settings and reschedules check-ins, in that order.
    val onSettingsChange: (AppSettings) -> Unit = { s ->
        settings.value = s
        SettingsStore.save(context, s)
        CheckInScheduler.schedule(context)
    }
    // Contacts are replaced with the list the store returns, so the state list matches what is
    // stored.
    val onServerPaired: (String, String) -> Unit = { name, id ->
        val updated = ContactStore.addLinked(context, name, id)
        contacts.clear()
        contacts.addAll(updated)
    }

    // Starts the trial if needed and refreshes it before reading the lock, so the lock reflects
    // the refreshed trial.
    LaunchedEffect(Unit) {
        TrialGate.ensureTrialStarted(context)
        TrialGate.refresh(context)
        locked.value = TrialGate.isLocked(context)
        TrialGate.schedulePaymentReminder(context)
    }
    // Each bus event just triggers a drain; the event's content is not used here.
    LaunchedEffect(Unit) { InboundBus.events.collect { takeInbox() } }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // On resume the inbox is drained to catch events that arrived while paused, and
                // the lock is checked again.
                takeInbox()
                locked.value = TrialGate.isLocked(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's cleanup is built from the same owner and observer that were just added.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Back returns home from any app screen, but only after onboarding; before that, back is not
    // intercepted here.
    BackHandler(enabled = onboarded.value && page.value != "home") { page.value = "home" }

    MaterialTheme(colorScheme = darkColorScheme(primary = Gold, background = Color.Black, surface = CardBackground)) {
        // The onboarding pages share one screen, so what they hold (codes, names) lives across them.
        val onboarding = !onboarded.value && page.value in ONBOARDING_PAGES && page.value != "setup"
        AnimatedContent(
            targetState = if (onboarding) "onboarding" else page.value,
            transitionSpec = {
                (slideInHorizontally(initialOffsetX = HalveInt) + fadeIn()) togetherWith
                    (slideOutHorizontally(targetOffsetX = NegateFullWidth) + fadeOut())
            },
            modifier = Modifier.fillMaxSize().background(Color.Black).systemBarsPadding(),
            label = "page",
        ) { current ->
            val goHome = { page.value = "home" }
            when {
                current == "onboarding" -> OnboardingScreen(page, settings, userId, onSettingsChange, onServerPaired)
                // Checked before the page, so a locked, onboarded user sees only the paywall;
                // subscribing marks the trial paid and unlocks.
                locked.value && onboarded.value -> PaywallScreen(onSubscribed = {
                    TrialGate.markPaid(context)
                    locked.value = false
                })
                // setup is true only during first run; onDone marks onboarding finished, persists
                // that flag and returns home.
                current == "setup" -> SettingsScreen(
                    settings = settings.value,
                    setup = !onboarded.value,
                    userId = userId,
                    linkedChurch = linkedChurch,
                    appScope = appScope,
                    onSettingsChange = onSettingsChange,
                    onDone = {
                        onboarded.value = true
                        prefs.edit().putBoolean("onboarded", true).apply()
                        page.value = "home"
                    },
                )
                current == "pair" -> PairScreen(userId, settings.value.userName, onServerPaired, goHome)
                current == "confidence" -> ConfidenceScreen(settings.value, onSettingsChange, goHome)
                current == "game" -> GameScreen(goHome)
                current == "voice" -> VoiceCheckInScreen(userId, settings.value.userName, appScope, goHome)
                // Without an open contact, this falls through to home.
                current == "contact" && openContact.value != null -> ContactDetailScreen(
                    openContact.value!!, userId, appScope,
                    onSaved = { updated -> contacts.clear(); contacts.addAll(updated) },
                    onBack = goHome,
                )
                else -> HomeScreen(
                    page = page,
                    userId = userId,
                    appScope = appScope,
                    settings = settings,
                    contacts = contacts,
                    history = history,
                    alerts = alerts,
                    lastCheckIn = lastCheckIn,
                    connectedToServer = connectedToServer,
                    linkedChurch = linkedChurch,
                    onOpenContact = { openContact.value = it; page.value = "contact" },
                )
            }
        }
    }
}

/** A screen's title with its way back. */
@Composable
internal fun ScreenTitle(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun OnboardingScreen(
    page: MutableState<String>,
    settings: MutableState<AppSettings>,
    userId: String,
    onSettingsChange: (AppSettings) -> Unit,
    onServerPaired: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Name and email start from saved settings. These states live across the onboarding pages
    // because all of them render in this one composable.
    val name = remember { mutableStateOf(settings.value.userName) }
    val email = remember { mutableStateOf(settings.value.userEmail) }
    val theirCode = remember { mutableStateOf("") }
    val myCode = remember { mutableStateOf<String?>(null) }
    val codeLoading = remember { mutableStateOf(false) }
    val pairingError = remember { mutableStateOf<String?>(null) }
    val showNameWarning = remember { mutableStateOf(false) }
    val isConnecting = remember { mutableStateOf(false) }
    val connectedName = remember { mutableStateOf<String?>(null) }
    val connectedUserId = remember { mutableStateOf<String?>(null) }
    val waitingMessage = remember { mutableStateOf<String?>(null) }
    // Runs on every page change but acts only on the pair page, filling their code from a deep
    // link and requesting the user's own code once.
    LaunchedEffect(page.value) {
        if (page.value != "pair") return@LaunchedEffect
        // Existing input is kept; with no link code, the field stays empty.
        if (theirCode.value.isEmpty()) theirCode.value = DeepLink.code(context) ?: ""
        if (myCode.value == null) requestPairCode(scope, codeLoading, myCode, pairingError, userId, name.value)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Page values not listed render nothing here.
        when (page.value) {
            "entry" -> OnboardingColumnContent(page, context)(this)
            "pair" -> OnboardingScreenContent(
                theirCode, page, name, showNameWarning, email, myCode, codeLoading, scope, pairingError, userId,
                isConnecting, onSettingsChange, settings.value, onServerPaired, connectedName, connectedUserId, waitingMessage,
            )
            "waiting" -> OnboardingWaitingContent(page, waitingMessage)
            "connected" -> OnboardingConnectedContent(page, connectedName)
        }
    }
}

/** "Link with a Loved One" from home; opens with the user's own code requested. */
@Composable
private fun PairScreen(userId: String, userName: String, onServerConnected: (String, String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefilled from a deep link code when there is one.
    val theirCode = remember { mutableStateOf(DeepLink.code(context) ?: "") }
    val myCode = remember { mutableStateOf<String?>(null) }
    val loadingCode = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val connecting = remember { mutableStateOf(false) }
    val connected = remember { mutableStateOf<PairConnectResult?>(null) }
    val waitingMessage = remember { mutableStateOf<String?>(null) }
    val waiting = remember { mutableStateOf(false) }
    // Requests the user's own code once, when the screen opens.
    LaunchedEffect(Unit) { PairRequestCodeAction(scope, loadingCode, myCode, error, userId, userName)() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Link with a Loved One", onBack)
        // Connected wins over waiting, and waiting wins over the entry form.
        when {
            connected.value != null -> PairConnectedContent(onBack, connected)
            waiting.value -> PairWaitingContent(waiting, waitingMessage)
            else -> PairScreenColumnContent(
                theirCode, myCode, loadingCode, scope, error, userId, userName, connecting,
                onServerConnected, connected, waitingMessage, waiting,
            )
        }
    }
}

