/*
 * Two Robolectric suites drive the app's networking and push handling end to end through helpers
 * such as OtherUser, stub, postedNotifications and awaitNotification. BackendTest covers pairing,
 * check-in delivery, wellness requests and error reporting. ReceivingTest covers what arrives on
 * the device: expiring emergency alerts, low-confidence alarms, restart after boot and the trial
 * lock. Every test first resets WorkManager through initTestWorkManager.
 */
package com.telmelix.imok

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BackendTest {
    @Before
    fun setUp() = initTestWorkManager()

    @Test
    fun twoUsersPairAndACheckInReachesTheOtherThroughInboxAndRouter() {
        val bob = OtherUser("Bob").linkWithDevice("Ann")
        runBlocking { ImOkBackend.sendCheckInNotification(bob.id, "Bob", "manual", 0.8, 0L, 0.7) }
        // One drain returns 1 here after one check-in; with the server unreachable, the same call
        // returns -1.
        assertEquals(1, InboxClient.drain(context, 0))
        assertTrue("Bob checked in" in postedNotifications())
        // single also asserts that exactly one event is waiting; the 0.8 sent above comes back as
        // its score.
        val event = PendingInbox.drain(context).single()
        assertEquals(listOf("checkin", "Bob", 0.8), listOf(event.kind, event.senderName, event.score))
    }

    @Test
    fun aWellnessRequestIsAnsweredWithAFreshScoreUnlessChecksAreRefused() {
        val bob = OtherUser("Bob").linkWithDevice("Ann")
        runBlocking { ImOkBackend.requestWellnessCheck(bob.id, deviceUserId) }
        InboxClient.drain(context, 0)
        val answer = bob.awaitEvent("check_in")
        assertEquals(listOf("wellness_response", deviceUserId), listOf(answer.getString("checkInSource"), answer.getString("fromUserId")))
        // Checked within 1e-9 against the score cached on this device.
        assertEquals(ConfidenceCache.load(context)!!.score, answer.getDouble("confidenceScore"), 1e-9)

        // Only allowWellnessChecks differs from the defaults, and the same request now brings a
        // wellness_disallowed event instead of a check-in.
        SettingsStore.save(context, AppSettings(allowWellnessChecks = false))
        runBlocking { ImOkBackend.requestWellnessCheck(bob.id, deviceUserId) }
        InboxClient.drain(context, 0)
        assertEquals(deviceUserId, bob.awaitEvent("wellness_disallowed").getString("fromUserId"))
    }

    @Test
    fun serverErrorsAndAnUnreachableServerReachTheCallers() {
        val bob = OtherUser("Bob")
        val myCode = runBlocking { ImOkBackend.fetchPairCode(deviceUserId, "Ann") }
        // Takes the first string from "0000" to "9999" that matches neither known code, so the
        // server has nothing to link it to.
        val unknown = (0..9999).map { "%04d".format(it) }.first { it != myCode && it != bob.code }
        val refused = runBlocking { ImOkBackend.connectPair(deviceUserId, myCode, unknown, "Ann") }
        // A refused link comes back as a result carrying error text, whereas requestWellnessCheck
        // between unlinked users throws BackendException with status 403.
        assertEquals(listOf(false, false), listOf(refused.linked, refused.waiting))
        assertTrue(refused.error!!.isNotBlank())
        try {
            runBlocking { ImOkBackend.requestWellnessCheck(deviceUserId, bob.id) }
            fail("not linked")
        } catch (e: BackendException) {
            assertEquals(403, e.status)
        }
        val backend = System.getProperty("imok.backend")
        // Points the backend at loopback port 9, so the three calls below must fail at the network
        // level; finally puts the previous address back for later tests.
        System.setProperty("imok.backend", "http://127.0.0.1:9")
        try {
            assertEquals(-1, InboxClient.drain(context, 0))
            assertNull(runBlocking { TrialGate.refresh(context) })
            try {
                runBlocking { ImOkBackend.fetchPairCode(deviceUserId, "Ann") }
                fail("unreachable")
            } catch (e: IOException) {
                // A network failure surfaces as a plain IOException, not the BackendException used
                // for server error replies.
                assertFalse(e is BackendException)
            }
        } finally {
            System.setProperty("imok.backend", backend)
        }
    }
}

@RunWith(AndroidJUnit4::class)
class ReceivingTest {
    @Before
    fun setUp() = initTestWorkManager()

    @Test
    fun anExpiredEmergencyAlertIsRemoved() {
        // The alert expires after one second; the 1.5 s sleep below outlasts it, so the second
        // drain leaves no active alert.
        stub("POST", "/api/emergency-alerts", JSONObject().put("userId", deviceUserId).put("message", "Check in please").put("expiresInSeconds", 1))
        InboxClient.drain(context, 0)
        assertEquals("Check in please", EmergencyAlertStore.active(context).single().message)
        assertTrue("Are you OK?" in postedNotifications())
        Thread.sleep(1_500)
        InboxClient.drain(context, 2)
        assertTrue(EmergencyAlertStore.active(context, 0).isEmpty())
    }

    @Test
    fun lowConfidenceAlarmSoundsAfterTheContactsNumberOfLowReports() {
        // Bob's entry sets lowConfThreshold 2 and lowConfPercent 50, and every report below is a
        // wellness response from bob-id.
        ContactStore.save(context, listOf(Contact("Bob", "bob-id", lowConfThreshold = 2, lowConfPercent = 50)))
        fun report(score: String) = PushRouter.handleDataMessage(
            context,
            mapOf("type" to "check_in", "checkInSource" to "wellness_response", "fromUserId" to "bob-id", "senderName" to "Bob", "confidenceScore" to score),
        )
        report("0.3")
        report("0.9")
        report("0.3")
        // Low, high, low raises no alarm; the test expects one only after a scoreless report and a
        // further low score of 0.2.
        assertFalse("Low confidence: Bob" in postedNotifications())
        PushRouter.handleDataMessage(context, mapOf("type" to "check_in", "checkInSource" to "wellness_response", "fromUserId" to "bob-id"))
        report("0.2")
        assertTrue("Low confidence: Bob" in postedNotifications())
        // With a threshold of 0, record returns null even for a score of 0.1.
        ContactStore.save(context, listOf(Contact("Bob", "bob-id", lowConfThreshold = 0)))
        assertNull(LowConfAlarmStore.record(context, "bob-id", 0.1))
    }

    @Test
    fun bootRestartsPollingAndBothPollersReachTheRouter() {
        val bob = OtherUser("Bob").linkWithDevice("Ann")
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Boot leaves exactly one unique work entry under "imok-fire-poll" and starts
        // AlertWatchService.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("imok-fire-poll").get().size)
        val started = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(AlertWatchService::class.java.name, started.component!!.className)

        // The test WorkManager may run the enqueued worker itself; either run drains the check-in.
        runBlocking { ImOkBackend.sendCheckInNotification(bob.id, "Bob", "manual", null, 0L, 0.7) }
        runBlocking { TestListenableWorkerBuilder<FirePollWorker>(context).build().doWork() }
        awaitNotification("Bob checked in")

        // Built with flags 0 and start id 1, and destroyed in finally so the service does not
        // outlive the test.
        val service = Robolectric.buildService(AlertWatchService::class.java).create().startCommand(0, 1)
        try {
            runBlocking { ImOkBackend.sendAlert(bob.id, "Bob", listOf(Contact("Ann", deviceUserId))) }
            awaitNotification("Bob needs help!")
        } finally {
            service.destroy()
        }
    }

    @Test
    fun aLockedAppDropsEverythingButThePaymentNotice() {
        // Marks the trial expired with 2 days overdue; check_in and manual_sos messages then post
        // nothing and queue no pending events, and only trial_payment_required gets through.
        TrialGate.apply(context, JSONObject().put("state", TrialGate.STATE_EXPIRED).put("days_overdue", 2))
        PushRouter.handleDataMessage(context, mapOf("type" to "check_in", "senderName" to "Bob"))
        PushRouter.handleDataMessage(context, mapOf("type" to "manual_sos", "senderName" to "Bob"))
        assertTrue(postedNotifications().isEmpty())
        assertTrue(PendingInbox.drain(context).isEmpty())
        PushRouter.handleDataMessage(context, mapOf("type" to "trial_payment_required", "title" to "Trial ended", "body" to "Add payment"))
        assertEquals(listOf("Trial ended"), postedNotifications())
    }
}
