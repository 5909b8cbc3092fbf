/*
 * Runs the app under Robolectric through an expired trial and payment, the daily payment reminder,
 * the memory game and voice check-ins, checking both what the UI shows and what is stored or sent.
 * Classes extending AppTest set up state in before(context), which onboards Ann and seeds server
 * state before each test body runs. trialStartedDaysAgo backdates the trial start so the trial
 * gate and the reminder worker see a trial of a given age. Each voice test swaps in one of the two
 * MediaRecorder shadows through @Config. One writes bytes into the output file; the other fails
 * prepare and keeps a reference to itself for the assertion.
 */
package com.telmelix.imok

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/**
 * Milliseconds in one day: 24 × 60 × 60 × 1000.
 */
private const val DAY_MS = 86_400_000L

internal fun trialStartedDaysAgo(ctx: Context, days: Int) {
    // days is an Int, but multiplying by the Long DAY_MS gives a Long, so the product cannot
    // overflow Int. For example, 20 days moves startedAt back by 1,728,000,000 ms.
    stub("POST", "/test/trial/start", JSONObject().put("userId", PushApi.userId(ctx)).put("startedAt", System.currentTimeMillis() - days * DAY_MS))
}

class PaywallTest : AppTest() {
    override fun before(context: Context) {
        onboard(context, "Ann")
        // Twenty days back is old enough for the test below to expect the "trial has ended"
        // screen.
        trialStartedDaysAgo(context, 20)
    }

    @Test
    fun anExpiredTrialShowsThePaywallUntilTheServerReportsPayment() {
        compose.waitForText("Your free trial has ended")
        compose.waitForText("$39.99 / year")
        compose.onNodeWithText("Continue to Payment").performClick()
        compose.waitForText("check again")
        // The !! makes the test fail here if no ACTION_VIEW activity was started; the checkout
        // page is then fetched for real.
        val checkout = startedActivity(Intent.ACTION_VIEW)!!.data.toString()
        assertTrue(URL(checkout).readText().contains("takes no payment"))

        compose.onNodeWithText("check again", substring = true).performClick()
        compose.waitForText("haven't received your payment")
        // A check with no payment recorded leaves the cached gate state at expired.
        assertEquals(TrialGate.STATE_EXPIRED, TrialGate.cachedState(context))

        // Only after payment is recorded for deviceUserId does the next check reach home and
        // unlock the app.
        stub("POST", "/test/subscriptions/paid", JSONObject().put("userId", deviceUserId))
        compose.onNodeWithText("check again", substring = true).performClick()
        compose.waitForHome()
        assertTrue(isAppUnlocked(context))
    }
}

@RunWith(AndroidJUnit4::class)
class PaymentReminderTest {
    @Test
    fun theReminderIsPostedOnceADayWithTheDaysLeft() {
        trialStartedDaysAgo(context, 17)
        // Running the worker twice on the same day must still post only one notification, which
        // the size check below verifies.
        repeat(2) { runBlocking { TestListenableWorkerBuilder<PaymentReminderWorker>(context).build().doWork() } }
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        // "android.text" is the notification's main text extra. With the trial started 17 days
        // ago, it must read 12 days left.
        assertTrue(posted.single().extras.getString("android.text")!!.contains("12 days left"))
    }
}

class GameAndVoiceTest : AppTest() {
    private lateinit var bob: OtherUser
    override fun before(context: Context) {
        onboard(context, "Ann")
        bob = OtherUser("Bob").linkWithDevice("Ann")
    }

    private fun open(text: String) {
        scrollTo(text)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun aFinishedGameIsKeptAndFeedsTheConfidenceEngine() {
        open("Daily Mindfulness Game")
        // A card counts as shown when its content description contains "design". The loop uses
        // this to skip matched cards and to detect a miss.
        fun shown(id: Int) = compose.onNode(hasContentDescription("Card $id:", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.ContentDescription].single().contains("design")
        var flips = 0
        var expectedRepeats = 0
        var lastMissed: Int? = null
        // Try every pair in turn; a card tried again right after it missed is a repeat error.
        for (i in 0 until 12) for (j in i + 1 until 12) {
            // Pairs that involve an already matched card are not clicked.
            if (shown(i) || shown(j)) continue
            // A repeat is expected when the first card of this pair is the one that missed on the
            // previous attempt.
            if (lastMissed == i) expectedRepeats++
            compose.onNodeWithContentDescription("Card $i:", substring = true).performClick()
            compose.onNodeWithContentDescription("Card $j:", substring = true).performClick()
            // This advances the virtual clock by 1,000 ms so a missed pair flips back before the
            // next clicks.
            compose.mainClock.advanceTimeBy(1_000) // a missed pair turns back after a moment
            flips += 2
            // If card i is not shown after the flip back, the pair missed, so i is remembered for
            // the repeat check.
            lastMissed = if (shown(i)) null else i
        }
        compose.waitForText("All pairs found in $flips flips")
        val session = GameSessionStore.last(context)!!
        // Twelve cards form 6 pairs, so every pair must be counted as a hit, and the flips must
        // equal the clicks made.
        assertEquals(listOf(6, flips), listOf(session.hitCount, session.totalFlips))
        // expectedRepeats is only a lower bound on what the session records.
        assertTrue(session.repeatErrors >= expectedRepeats)
        val test = runBlocking { ConfidenceEngine.compute(context, AppSettings().toConfidenceSettings()) }
        // getValue throws if the signal is absent, so this checks both that it exists and that it
        // is not negative.
        assertTrue(test.signals.getValue("Attentive focus") >= 0.0)
    }

    @Test
    @Config(shadows = [ShadowMicrophone::class])
    fun aVoiceCheckInReachesTheContactAndTheirsPlaysHere() {
        // Granting RECORD_AUDIO up front lets Record start without a permission prompt.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open("Voice Check-In")
        compose.onNodeWithText("Record").performClick()
        compose.waitForText("Recording")
        compose.onNodeWithText("Stop").performClick()
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("Voice check-in sent.")
        assertEquals("Ann", bob.awaitEvent("media_checkin").getString("senderName"))

        // A 32-byte zeroed file serves as Bob's clip.
        val clip = File(context.cacheDir, "bob.m4a").apply { writeBytes(ByteArray(32)) }
        runBlocking { ImOkBackend.sendMediaCheckIn(bob.id, "Bob", clip, "audio") }
        // Media info is registered for the path the test expects Bob's clip to be saved to, with a
        // 60,000 ms duration, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(context.cacheDir, "play-${bob.id}.m4a").path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        compose.onNodeWithContentDescription("Back").performClick()
        // Draining the inbox pulls in Bob's media check-in before the list is searched.
        InboxClient.drain(context, 0)
        compose.waitForIdle()
        scrollToDescription("Play audio check-in from Bob")
        compose.onNodeWithContentDescription("Play audio check-in from Bob").performClick()
        compose.waitForText("Playing Bob's voice check-in")
    }

    @Test
    @Config(shadows = [ShadowBusyMicrophone::class])
    fun aMicrophoneThatFailsToStartIsReleased() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open("Voice Check-In")
        compose.onNodeWithText("Record").performClick()
        compose.waitForText("Couldn't start recording.")
        // The recorder must end up released even though prepare threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowBusyMicrophone.last!!.state)
    }
}

/** The microphone's stand-in: Robolectric's recorder writes no sound, so the file gets some at once. */
@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {
    @Implementation
    override fun setOutputFile(path: String) {
        super.setOutputFile(path)
        // The file receives 64 bytes, 0 through 63.
        File(path).writeBytes(ByteArray(64) { it.toByte() })
    }
}

/** A microphone that another app holds: prepare fails, as it does on a device. */
@Implements(MediaRecorder::class)
class ShadowBusyMicrophone : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() {
        // The instance is stored before the throw so the test can read its state afterward.
        last = this
        throw IOException("microphone busy")
    }

    companion object {
        /**
         * Holds the most recent instance whose prepare was called. It is shared across tests and
         * is not cleared.
         */
        var last: ShadowBusyMicrophone? = null
    }
}
