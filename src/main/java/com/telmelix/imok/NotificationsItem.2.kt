package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.NotificationsItem(delegate: MutableState<AppSettings>) {
    SectionCard("NOTIFICATIONS") {
        // Each switch writes back a copy with only its own field changed, so flipping one switch
        // leaves the other two and all other settings untouched.
        SwitchRow("Notification Sound", delegate.value.notificationSound) { delegate.value = delegate.value.copy(notificationSound = it) }
        SwitchRow("Daily Mindfulness Games", delegate.value.dailyGames) { delegate.value = delegate.value.copy(dailyGames = it) }
        SwitchRow("Allow Wellness Checks", delegate.value.allowWellnessChecks) { delegate.value = delegate.value.copy(allowWellnessChecks = it) }
    }
}
