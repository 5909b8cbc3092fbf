/*
 * Covers first run, invite links, pairing from home, and persisted settings, each class starting
 * MainActivity through AppTest. Pairing needs both sides to enter the other's four-digit code. The
 * tests play Bob through ImOkBackend and either connect him first or connect him while the screen
 * waits. InviteLinkTest captures a deep link before launch and checks that it fills the pairing
 * code and that the shared link carries this device's code.
 */
package com.telmelix.imok

import android.content.Context
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import android.net.Uri
import org.robolectric.shadows.ShadowLooper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OnboardingTest : AppTest() {

    @Test
    fun newUserPairsSetsUpAndReachesHome() {
        // Bob exists on the backend with his own code before Ann starts onboarding.
        val bob = OtherUser("Bob")
        compose.clickWhenEnabled("Link Up with Loved One")
        compose.waitForText("CONNECT")
        // Bob has already entered this device's code, so connecting links both at once.
        val myCode = runBlocking { ImOkBackend.fetchPairCode(deviceUserId, "") }
        runBlocking { ImOkBackend.connectPair(bob.id, bob.code, myCode, "Bob") }
        compose.onNodeWithText("Name").performTextInput("Ann")
        compose.onNodeWithText("4-digit code").performTextInput(bob.code)
        compose.clickWhenEnabled("CONNECT")
        compose.waitForText("Connected with Bob!")
        // Bob's inbox receives link_accepted once the link completes from this side.
        assertEquals("link_accepted", bob.awaitEvent("link_accepted").getString("type"))
        compose.onNodeWithText("Next").performClick()
        scrollTo("Save & Done")
        compose.onNodeWithText("Save & Done").performClick()
        compose.waitForHome()
        scrollTo("Bob")
        assertEquals("Ann", SettingsStore.load(context).userName)
        // The linked contact keeps Bob's backend id as its token.
        assertEquals(bob.id, ContactStore.load(context).single().imokUserToken)
    }
}

class InviteLinkTest : AppTest() {
    /**
     * The link is captured before the activity starts, so onboarding sees the code 4321 on first
     * launch.
     */
    override fun before(context: Context) =
        DeepLink.capture(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://imok.example/link?code=4321")))

    @Test
    fun theSharedLinkCarriesMyCodeAndAnOpenedOneFillsInTheirs() {
        compose.clickWhenEnabled("Send Loved One Link to Install")
        var chooser: Intent? = null
        // The share runs on the main looper, which compose's own waiting doesn't turn.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); startedActivity(Intent.ACTION_CHOOSER)?.also { chooser = it } != null }
        // The chooser wraps the real share intent, whose text must contain the link built from
        // this device's code.
        val shared = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val myCode = runBlocking { ImOkBackend.fetchPairCode(deviceUserId, "") }
        assertTrue(shared.contains(DeepLink.link(myCode)))

        compose.clickWhenEnabled("Link Up with Loved One")
        compose.waitForText("Enter Your Name") // the button asks for a name once a full code is in
        // The code from the opened link, 4321, is already filled in on the pair screen.
        compose.onNodeWithText("4321").assertExists()
    }
}

class PairScreenTest : AppTest() {
    override fun before(context: Context) = onboard(context, "Ann")

    @Test
    fun waitsUntilTheOtherSideConnectsBack() {
        val bob = OtherUser("Bob")
        scrollTo("Link with a Loved One")
        compose.onNodeWithText("Link with a Loved One").performClick()
        compose.waitForText("CONNECT")
        compose.onNodeWithText("4-digit code").performTextInput(bob.code)
        compose.clickWhenEnabled("CONNECT")
        // The screen waits because Bob has not yet entered this device's code.
        compose.waitForText("Waiting for Bob")
        val myCode = runBlocking { ImOkBackend.fetchPairCode(deviceUserId, "Ann") }
        // Bob connecting back with this device's code completes the link, which the waiting screen
        // picks up.
        assertTrue(runBlocking { ImOkBackend.connectPair(bob.id, bob.code, myCode, "Bob") }.linked)
        // A longer timeout allows for the screen polling for Bob's side.
        compose.waitForText("Connected with Bob!", 15_000)
        assertEquals(listOf("Bob"), ContactStore.load(context).map { it.name })
    }
}

class SettingsTest : AppTest() {
    override fun before(context: Context) = onboard(context, "Ann")

    @Test
    fun savedSettingSurvivesARestart() {
        compose.onNodeWithContentDescription("Settings").performClick()
        scrollTo("Silent Mode")
        compose.onNode(hasText("Silent Mode") and isToggleable()).performClick()
        scrollTo("Save & Done")
        compose.onNodeWithText("Save & Done").performClick()
        compose.waitForHome()
        // Recreating the activity drops in-memory state, so Silent Mode must come back from
        // storage.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithContentDescription("Settings").performClick()
        scrollTo("Silent Mode")
        compose.onNode(hasText("Silent Mode") and isToggleable()).assertIsOn()
    }
}
