package com.telmelix.imok

import android.app.NotificationManager
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

val context: Context get() = ApplicationProvider.getApplicationContext()

/** The test WorkManager, and whatever the device held before the app starts. */
class DeviceSetup(private val before: (Context) -> Unit) : ExternalResource() {
    override fun before() {
        initTestWorkManager()
        before(context)
    }
}

fun initTestWorkManager() =
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** MainActivity as the device starts it, after [before] has set up the device. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    open fun before(context: Context) {}

    private val activity = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(DeviceSetup { before(it) }).around(activity)
    val compose: AppRule get() = activity

    fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    fun scrollToDescription(description: String) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription(description))
}

/** A user who has finished onboarding under [name]. */
fun onboard(ctx: Context, name: String) {
    SettingsStore.save(ctx, AppSettings(userName = name))
    ctx.getSharedPreferences("imok", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit()
}

val deviceUserId: String get() = PushApi.userId(context)

/** Also turns the main looper, which compose's own waiting leaves to dialogs and the main dispatcher. */
fun AppRule.waitForText(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
    ShadowLooper.idleMainLooper()
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

fun AppRule.clickWhenEnabled(text: String) {
    waitUntil(10_000) { runCatching { onNodeWithText(text).assertIsEnabled() }.isSuccess }
    onNodeWithText(text).performScrollTo().performClick()
}

/** Home's first row holds the settings button. */
fun AppRule.waitForHome() = waitUntil(10_000) { onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }

/** Raw calls to the stand-in server, as another device or as a test hook. */
fun stub(method: String, path: String, body: JSONObject? = null): JSONObject {
    val conn = URL(backendUrl("") + path).openConnection() as HttpURLConnection
    conn.requestMethod = method
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
    return JSONObject(text)
}

/** Another user on their own device, driven through the app's own client. */
class OtherUser(val name: String) {
    val id = UUID.randomUUID().toString()
    val code: String = runBlocking { ImOkBackend.fetchPairCode(id, name) }

    /** Links with the user of this device, both sides entering the other's code. */
    fun linkWithDevice(deviceName: String): OtherUser = apply {
        val deviceCode = runBlocking { ImOkBackend.fetchPairCode(deviceUserId, deviceName) }
        runBlocking {
            ImOkBackend.connectPair(id, code, deviceCode, name)
            ImOkBackend.connectPair(deviceUserId, deviceCode, code, deviceName)
        }
        ContactStore.addLinked(context, name, id)
    }

    /** Everything queued for this user's device. */
    fun inbox(wait: Int = 0): List<JSONObject> {
        val events = stub("GET", "/api/devices/inbox?userId=$id&deviceToken=test-$id&wait=$wait").getJSONArray("events")
        return (0 until events.length()).map { events.getJSONObject(it) }
    }

    fun awaitEvent(type: String): JSONObject {
        repeat(10) { inbox(2).firstOrNull { it.getString("type") == type }?.let { return it } }
        error("no $type for $name")
    }
}

/** Waits for a notification posted from a background thread. */
fun awaitNotification(title: String) {
    val deadline = System.currentTimeMillis() + 10_000
    while (title !in postedNotifications() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertTrue("no notification \"$title\"", title in postedNotifications())
}

fun postedNotifications(): List<String> {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return shadowOf(nm).allNotifications.map { it.extras.getString("android.title") ?: "" }
}

/** The next activity the app started with [action], skipping others (such as permission requests). */
fun startedActivity(action: String): Intent? =
    generateSequence { shadowOf(context as Application).nextStartedActivity }.firstOrNull { it.action == action }

