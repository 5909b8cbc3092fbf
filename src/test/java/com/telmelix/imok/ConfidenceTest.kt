/*
 * Drives the Confidence Check-In screen and the background check-in worker under Robolectric.
 * ConfidenceScreenTest onboards Ann before the activity starts. Each test then sets up the device
 * through Robolectric shadows (power, sensors, location, permissions), presses Test Now or Save,
 * and reads the stores back. CheckInScheduleTest never launches the activity. It calls
 * CheckInScheduler and runs CheckInWorker directly against a test WorkManager, then checks what
 * reaches Bob's inbox or the notification shade. Each test saves its settings first, because the
 * worker reads them from SettingsStore at run time.
 */
package com.telmelix.imok

import android.content.Context
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

class ConfidenceScreenTest : AppTest() {
    override fun before(context: Context) = onboard(context, "Ann")

    /**
     * The SIGNALS heading only appears once the screen has opened, so later lookups do not race
     * the navigation.
     */
    private fun openConfidence() {
        scrollTo("Confidence Check-In")
        compose.onNodeWithText("Confidence Check-In").performClick()
        compose.waitForText("SIGNALS")
    }

    @Test
    fun testNowShowsPassOrFailWithTheSignalsAveraged() {
        // This recent game session gives the engine a second signal besides the display, which is
        // why two signals are averaged below.
        GameSessionStore.save(context, GameSession("memory_match", 6, 12, 0, 60, System.currentTimeMillis()))
        openConfidence()
        scrollTo("Test Now")
        compose.onNodeWithText("Test Now").performClick()
        compose.waitForText("Would auto-check-in")
        compose.onNodeWithText("Top signal: Display awake · 2 signals averaged").assertExists()

        scrollTo("Display awake")
        // The node must match both the text and isToggleable, because the label text alone also
        // matches other nodes.
        compose.onNode(hasText("Display awake") and isToggleable()).performClick()
        scrollTo("Test Now")
        compose.onNodeWithText("Test Now").performClick()
        compose.waitForText("Top signal: Attentive focus · 1 signals averaged")

        // The screen is turned off before Display awake is switched back on. The returning signal
        // then reads the screen as off, which drops the average to 50%, below the 70% threshold,
        // so the verdict flips.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        scrollTo("Display awake")
        compose.onNode(hasText("Display awake") and isToggleable()).performClick()
        scrollTo("Test Now")
        compose.onNodeWithText("Test Now").performClick()
        compose.waitForText("Would NOT auto-check-in")
        compose.onNodeWithText("Score: 50% (threshold: 70%)").assertExists()
    }

    @Test
    fun aSensorSignalWithoutItsPermissionAsksBeforeTesting() {
        // Adding a step counter makes a steps signal available, and that signal needs
        // ACTIVITY_RECOGNITION before it can be read.
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        openConfidence()
        scrollTo("Test Now")
        compose.onNodeWithText("Test Now").performClick()
        // The shadow activity records the last permission request, so the test can see exactly
        // what Test Now asked for.
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), asked)
        // Refused here, so the test runs on without the steps.
        compose.waitForText("Top signal: Display awake · 1 signals averaged")
    }

    @Test
    fun aTrustedLocationAddedAtTheCurrentPositionCountsWhileInside() {
        // Both fine and background location are granted up front, so no permission dialog
        // interrupts the add flow.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A last known GPS fix lets Use my current position resolve immediately instead of waiting
        // for a location update.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.1; longitude = 5.2 })
        openConfidence()
        scrollTo("Add Trusted Location")
        compose.onNodeWithText("Add Trusted Location").performClick()
        compose.onNodeWithText("Name").performTextReplacement("Office")
        compose.onNodeWithText("Use my current position").performClick()
        compose.waitForText("Position set")
        compose.onNodeWithText("Add").performClick()
        scrollTo("Office")
        // This line shows the 250m default radius with its geofence registered, which needs the
        // background permission granted above.
        compose.onNodeWithText("250m radius · geofence active").assertExists()
        compose.onNodeWithText("Save").performClick()
        compose.waitForHome()

        assertEquals(1, TrustedRegionStore.loadRegions(context).size)
        // The engine is called directly with the saved settings. The region's centre is the same
        // last known fix it reads, so the device sits at distance zero, well inside 250m, and the
        // signal scores 1.0.
        val test = runBlocking { ConfidenceEngine.compute(context, SettingsStore.load(context).toConfidenceSettings()) }
        assertEquals(1.0, test.signals["At a trusted place"]!!, 0.0)
    }

    /** Answers the app's next permission request as a user allowing all it asks for; returns what it asked. */
    private fun allowNextRequest(): List<String> {
        // Robolectric turns each permission request into an activity started for result, whose
        // intent carries the requested names.
        val asked = shadowOf(compose.activity).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Permissions are granted before the result is delivered, so a later checkSelfPermission
        // agrees with the answer the app receives.
        shadowOf(context as Application).grantPermissions(*names)
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        // Results must arrive on the UI thread, where the activity result callbacks run.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(asked, Activity.RESULT_OK, answer) }
        return names.toList()
    }

    @Test
    fun allowingBackgroundLocationShowsItOnAtOnce() {
        // The app asks for notifications as soon as it starts. That request has to be answered
        // first, or it would be the next one read below.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), allowNextRequest()) // asked at start
        openConfidence()
        scrollTo("Allow background location")
        compose.onNodeWithText("Allow background location").performClick()
        compose.onNodeWithText("Continue").performClick()
        // The disclosure must close before the request is read; otherwise the foreground request
        // may not have started yet.
        compose.waitForIdle() // the disclosure closes before the system asks
        // Foreground location comes first and background location second, as two separate
        // requests, and each must be answered before the next appears.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), allowNextRequest())
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), allowNextRequest())
        compose.waitForText("Background location is on")
        compose.onNodeWithText("Allow background location").assertDoesNotExist()
    }

    @Test
    fun deletingATrustedLocationRemovesIt() {
        openConfidence()
        scrollTo("TRUSTED LOCATIONS")
        // This relies on the settings saved by onboard containing a trusted location named Home.
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithText("No trusted locations yet.").assertExists()
        compose.onNodeWithText("Save").performClick()
        compose.waitForHome()
        assertTrue(SettingsStore.load(context).trustedLocations.isEmpty())
    }
}

/**
 * AndroidJUnit4 alone, without AppTest, so no activity starts. Tests that schedule work set up the
 * test WorkManager themselves.
 */
@RunWith(AndroidJUnit4::class)
class CheckInScheduleTest {
    /**
     * Minutes, seconds and milliseconds are zeroed, so the assertions can compare instants
     * exactly.
     */
    private fun at(day: Int, hour: Int) = Calendar.getInstance().apply {
        set(2026, Calendar.MARCH, day, hour, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun nextCheckInFollowsTheModeAndSkipsASuspension() {
        val daily = AppSettings(checkInHour = 9)
        // At 8:00 the 9:00 slot is still ahead today. At 10:00 it has passed, so the check-in
        // rolls to the next day.
        assertEquals(at(10, 9), CheckInScheduler.nextCheckInAt(daily, 0, at(10, 8)))
        assertEquals(at(11, 9), CheckInScheduler.nextCheckInAt(daily, 0, at(10, 10)))
        // Day 11 at 9:00 falls before the suspension ends at 12:00, so the following day's slot is
        // chosen.
        assertEquals(at(12, 9), CheckInScheduler.nextCheckInAt(daily.copy(suspendedUntil = at(11, 12)), 0, at(10, 10)))
        val interval = AppSettings(checkInMode = CheckInMode.Interval, intervalMs = 6 * 3_600_000L)
        // Stepping 6 hours from the last check-in at 2:00 gives 8:00, already past at 9:00, then
        // 14:00.
        assertEquals(at(10, 14), CheckInScheduler.nextCheckInAt(interval, at(10, 2), at(10, 9)))
    }

    @Test
    fun theReminderFiresWhenItsTimeComesButNotWhileSuspended() {
        initTestWorkManager()
        SettingsStore.save(context, AppSettings(checkInHour = 9))
        CheckInScheduler.schedule(context)
        // The unique name identifies the scheduled reminder, and single() asserts there is exactly
        // one.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("imok-checkin").get().single()
        val expected = CheckInScheduler.nextCheckInAt(AppSettings(checkInHour = 9), 0, System.currentTimeMillis()) - System.currentTimeMillis()
        // The two clock reads differ slightly, so the delay is compared within 5 seconds.
        assertEquals(expected.toDouble(), work.initialDelayMillis.toDouble(), 5_000.0)
        // Marking the delay as met lets the test driver run the worker at once on the synchronous
        // executor.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)
        awaitNotification("Time to Check In")

        // Clearing the shade means the empty check below only sees what the suspended run posts.
        context.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
        SettingsStore.save(context, AppSettings(suspendedUntil = System.currentTimeMillis() + 3_600_000))
        // The worker is built and run directly, bypassing scheduling, so only its suspension
        // handling is exercised.
        runBlocking { TestListenableWorkerBuilder<CheckInWorker>(context).build().doWork() }
        assertTrue(postedNotifications().isEmpty())
    }

    @Test
    fun silentModeChecksInOnItsOwnOnlyWhenTheScoreMeetsTheThreshold() {
        initTestWorkManager()
        val bob = OtherUser("Bob").linkWithDevice("Ann")
        // With the threshold at 0.5, the fresh device's score is enough for an automatic check-in.
        val silent = AppSettings(userName = "Ann", silentMode = true, confidenceThreshold = 0.5)
        SettingsStore.save(context, silent)
        runBlocking { TestListenableWorkerBuilder<CheckInWorker>(context).build().doWork() }
        // A confidence-sourced check-in replaces the reminder, so no notification is posted.
        assertEquals("confidence", bob.awaitEvent("check_in").getString("checkInSource"))
        assertTrue(postedNotifications().isEmpty())

        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        runBlocking { TestListenableWorkerBuilder<CheckInWorker>(context).build().doWork() }
        // inbox(1) waits one second for events, giving a late check-in time to arrive before
        // asserting none.
        assertTrue(bob.inbox(1).none { it.getString("type") == "check_in" })
    }

    @Test
    fun aLockedAppNeitherChecksInNorRemindsButStaysScheduled() {
        initTestWorkManager()
        val bob = OtherUser("Bob").linkWithDevice("Ann")
        // A trial started 20 days ago, refreshed through TrialGate, puts the app in its locked
        // state before the worker runs.
        trialStartedDaysAgo(context, 20)
        runBlocking { TrialGate.refresh(context) }
        SettingsStore.save(context, AppSettings(userName = "Ann", silentMode = true, confidenceThreshold = 0.5))
        runBlocking { TestListenableWorkerBuilder<CheckInWorker>(context).build().doWork() }
        assertTrue(bob.inbox(1).none { it.getString("type") == "check_in" })

        SettingsStore.save(context, AppSettings(userName = "Ann"))
        runBlocking { TestListenableWorkerBuilder<CheckInWorker>(context).build().doWork() }
        assertTrue(postedNotifications().isEmpty())
        // The unique work still exists, so the reminder resumes once the lock lifts.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("imok-checkin").get().size)
    }
}
