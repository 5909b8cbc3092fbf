/*
 * Exercises Ann's home screen while she is linked with Bob. Bob is a second client talking to the
 * same backend through ImOkBackend, and his inbox is polled to see what Ann's actions send. Events
 * Bob sends back only reach Ann's screen after drain pulls her inbox, so tests call it between
 * Bob's action and the UI assertion. Some tests save new settings and recreate the activity, so
 * the screen reloads them.
 */
package com.telmelix.imok

import android.content.Context
import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Ann's phone, linked with Bob. */
class HomeTest : AppTest() {
    /**
     * Set in before, which runs inside DeviceSetup ahead of the activity, so the link exists when
     * Home first loads.
     */
    private lateinit var bob: OtherUser
    override fun before(context: Context) {
        onboard(context, "Ann")
        // linkWithDevice also stores Bob in ContactStore, so he appears as a contact row.
        bob = OtherUser("Bob").linkWithDevice("Ann")
    }

    private fun drain() {
        // A wait of 0 fetches whatever is queued now without long-polling; waitForIdle then lets
        // the UI recompose.
        InboxClient.drain(context, 0)
        compose.waitForIdle()
    }

    @Test
    fun checkInReachesTheLinkedContact() {
        // Requiring a click action skips other nodes that show the same text.
        compose.onNode(hasText("I'm OK") and hasClickAction()).performClick()
        val event = bob.awaitEvent("check_in")
        assertEquals(listOf("Ann", "manual"), listOf(event.getString("senderName"), event.getString("checkInSource")))
        assertTrue(event.getDouble("confidenceScore") > 0)
        compose.waitForText("Last check-in")
    }

    @Test
    fun alertGoesWithoutAndThenWithTheLocation() {
        fun slide() {
            scrollTo("Slide to send alert")
            // Swiping 2000px right from the centre over 300 ms carries the thumb past the end of
            // the track on any screen width.
            compose.onNodeWithContentDescription("Send alert").performTouchInput { swipe(center, Offset(center.x + 2_000f, center.y), 300) }
            compose.waitForText("Alert sent")
        }
        SettingsStore.save(context, AppSettings(userName = "Ann", locationSharing = false))
        // The activity is recreated so the saved settings are loaded.
        compose.activityRule.scenario.recreate()
        slide()
        assertFalse(bob.awaitEvent("manual_sos").has("location"))

        SettingsStore.save(context, AppSettings(userName = "Ann", locationSharing = true))
        // The permission and a last known fix let the second alert attach a location.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.1; longitude = 5.2 })
        compose.activityRule.scenario.recreate()
        slide()
        // The location arrives as a JSON string inside the event, so it is parsed separately.
        val location = JSONObject(bob.awaitEvent("manual_sos").getString("location"))
        assertEquals(52.1, location.getDouble("latitude"), 1e-9)
    }

    @Test
    fun wellnessCheckShowsTheReportThenTheFreshAnswerThenARefusal() {
        // Bob's stored score is what the first wellness check shows right away, before he answers.
        runBlocking { ImOkBackend.storeConfidenceScore(bob.id, 0.8, 0.7, "Typical for this time", 0L, "test") }
        scrollTo("Bob")
        compose.onNodeWithContentDescription("Wellness check Bob").performClick()
        compose.waitForText("Bob: 80% confidence")
        // The tap also asks Bob's device for a fresh score. Bob's answer of 0.4 replaces the 80%
        // report with 40%.
        bob.awaitEvent("confidence_refresh_request")
        runBlocking { ImOkBackend.storeConfidenceScore(bob.id, 0.4, 0.7, "Typical for this time", 0L, "refresh") }
        drain()
        compose.waitForText("Bob: 40% confidence")

        compose.onNodeWithContentDescription("Wellness check Bob").performClick()
        bob.awaitEvent("confidence_refresh_request")
        // Bob declining the second request is shown as no answer once drained.
        runBlocking { ImOkBackend.declineWellnessCheck(bob.id) }
        drain()
        compose.waitForText("Bob didn't answer")
    }

    @Test
    @Config(qualifiers = "w362dp-h780dp")
    fun detailEditsAreSavedAndNoNewsMutesCheckIns() {
        scrollTo("Bob")
        compose.onNodeWithText("Bob").performClick()
        compose.onNode(hasText("No News is Good News") and isToggleable()).performClick()
        // Slider order follows the screen: the first sets the report count, the second the
        // percentage.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // On this screen width a tap on the "1 report" stop arrives as 0.99999994.
        sliders[0].performTouchInput { click(percentOffset(0.2f, 0.5f)) }
        compose.onNodeWithText("1 report").assertExists()
        // Setting progress to 20 gives lowConfPercent 20 in the saved contact.
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        scrollTo("Save")
        compose.onNodeWithText("Save").performClick()
        val saved = ContactStore.load(context).single()
        assertEquals(listOf(true, 1, 20), listOf(saved.noNewsIsGoodNews, saved.lowConfThreshold, saved.lowConfPercent))

        // Bob's check-in is muted by No News is Good News, so it posts no notification and stays
        // hidden behind a tap-to-show row.
        runBlocking { ImOkBackend.sendCheckInNotification(bob.id, "Bob", "manual", 0.9, 0L, 0.7) }
        drain()
        assertFalse("Bob checked in" in postedNotifications())
        scrollTo("tap to show")
        compose.onNodeWithText("tap to show", substring = true).performClick()
        scrollTo("Bob checked in")
    }

    @Test
    fun anEmergencyAlertIsShownAnsweredAndGone() {
        // The backend queues an alert for this device, and drain fetches it.
        stub("POST", "/api/emergency-alerts", JSONObject().put("userId", deviceUserId).put("message", "Are you all right?"))
        drain()
        compose.waitForText("ARE YOU OK?")
        compose.onNodeWithText("Are you all right?").assertExists()
        compose.onNodeWithText("I need help").performClick()
        // The alert screen closes once answered, and the alert store empties with it.
        compose.waitUntil { compose.onAllNodesWithText("ARE YOU OK?").fetchSemanticsNodes().isEmpty() }
        assertTrue(EmergencyAlertStore.active(context).isEmpty())
        assertEquals("Ann", bob.awaitEvent("manual_sos").getString("senderName"))
    }

    @Test
    fun theBroadcastShowsUntilSeenAndTheChurchLinksByItsCode() {
        compose.waitForText("Welcome to I'm OK")
        compose.onNodeWithText("Got it").performClick()
        compose.waitUntil { compose.onAllNodesWithText("Welcome to I'm OK").fetchSemanticsNodes().isEmpty() }
        // Once Got it marks the broadcast seen, fetch returns null; the wait allows that to reach
        // the backend.
        compose.waitUntil(5_000) { runBlocking { BroadcastApi.fetch(context) } == null }

        // The backend creates the church and returns the code the user types in.
        val code = stub("POST", "/api/churches", JSONObject().put("name", "Grace Church")).getString("code")
        scrollTo("Let Your Church Know")
        compose.onNodeWithText("Let Your Church Know You're OK").performClick()
        compose.onNodeWithText("Church code").performTextReplacement(code)
        compose.onNodeWithText("Link").performClick()
        scrollTo("Grace Church")
        compose.onNodeWithText("KingdomConnect").assertExists()
    }
}
