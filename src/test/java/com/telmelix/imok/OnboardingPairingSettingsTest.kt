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
import androidx.test.ext.junit.runners.AndroidJUnit4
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
        compose.onNodeWithText("Link Up with Loved One").performClick()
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
