package com.telmelix.imok

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.robolectric.shadows.ShadowLooper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    private val rules = appRules()

    @get:Rule
    val chain = rules.first
    private val compose = rules.second

    @Test
    fun newUserPairsSetsUpAndReachesHome() {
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
        assertEquals("link_accepted", bob.awaitEvent("link_accepted").getString("type"))
        compose.onNodeWithText("Next").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Save & Done"))
        compose.onNodeWithText("Save & Done").performClick()
        compose.waitForHome()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Bob"))
        assertEquals("Ann", SettingsStore.load(context).userName)
        assertEquals(bob.id, ContactStore.load(context).single().imokUserToken)
    }
}

@RunWith(AndroidJUnit4::class)
class InviteLinkTest {
    private val rules = appRules { DeepLink.capture(it, Intent(Intent.ACTION_VIEW, Uri.parse("https://imok.example/link?code=4321"))) }

    @get:Rule
    val chain = rules.first
    private val compose = rules.second

    @Test
    fun theSharedLinkCarriesMyCodeAndAnOpenedOneFillsInTheirs() {
        compose.clickWhenEnabled("Send Loved One Link to Install")
        var chooser: Intent? = null
        // The share runs on the main looper, which compose's own waiting doesn't turn.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); startedActivity(Intent.ACTION_CHOOSER)?.also { chooser = it } != null }
        val shared = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val myCode = runBlocking { ImOkBackend.fetchPairCode(deviceUserId, "") }
        assertTrue(shared.contains(DeepLink.link(myCode)))

        compose.clickWhenEnabled("Link Up with Loved One")
        compose.waitForText("Enter Your Name") // the button asks for a name once a full code is in
        compose.onNodeWithText("4321").assertExists()
    }
}

@RunWith(AndroidJUnit4::class)
class PairScreenTest {
    private val rules = appRules(onboarded("Ann"))

    @get:Rule
    val chain = rules.first
    private val compose = rules.second

    @Test
    fun waitsUntilTheOtherSideConnectsBack() {
        val bob = OtherUser("Bob")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Link with a Loved One"))
        compose.onNodeWithText("Link with a Loved One").performClick()
        compose.waitForText("CONNECT")
        compose.onNodeWithText("4-digit code").performTextInput(bob.code)
        compose.clickWhenEnabled("CONNECT")
        compose.waitForText("Waiting for Bob")
        val myCode = runBlocking { ImOkBackend.fetchPairCode(deviceUserId, "Ann") }
        assertTrue(runBlocking { ImOkBackend.connectPair(bob.id, bob.code, myCode, "Bob") }.linked)
        compose.waitForText("Connected with Bob!", 15_000)
        assertEquals(listOf("Bob"), ContactStore.load(context).map { it.name })
    }
}

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private val rules = appRules(onboarded("Ann"))

    @get:Rule
    val chain = rules.first
    private val compose = rules.second

    @Test
    fun savedSettingSurvivesARestart() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Silent Mode"))
        compose.onNode(hasText("Silent Mode") and isToggleable()).performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Save & Done"))
        compose.onNodeWithText("Save & Done").performClick()
        compose.waitForHome()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Silent Mode"))
        compose.onNode(hasText("Silent Mode") and isToggleable()).assertIsOn()
    }
}
