/*
 * Two NotificationsItem overloads build a NOTIFICATIONS card. One binds a single Boolean switch
 * with an explanatory caption, and the other binds three AppSettings flags to switches.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.NotificationsItem(
    noNewsGoodNewsState: MutableState<Boolean>
) {
    SectionCard("NOTIFICATIONS") {
        // The switch writes straight into noNewsGoodNewsState, and the caption below explains what
        // true means.
        SwitchRow("No News is Good News", noNewsGoodNewsState.value) { noNewsGoodNewsState.value = it }
        Text(
            text = "When on, you won't get a notification when this person checks in \u2014 only if they miss a check-in or a Low-Confidence Alarm triggers.",
            color = White70,
            fontSize = 12.sp
        )
    }
}

// Same JVM signature as the contact overload above once generics are erased.
@JvmName("SettingsNotificationsItem")
@Composable
internal fun LazyItemScope.NotificationsItem(settings: MutableState<AppSettings>) {
    SectionCard("NOTIFICATIONS") {
        // Each switch assigns a copy of AppSettings with one field changed, so the other flags
        // keep their values and the state gets a new object to observe.
        SwitchRow("Notification Sound", settings.value.notificationSound) { settings.value = settings.value.copy(notificationSound = it) }
        SwitchRow("Daily Mindfulness Games", settings.value.dailyGames) { settings.value = settings.value.copy(dailyGames = it) }
        SwitchRow("Allow Wellness Checks", settings.value.allowWellnessChecks) { settings.value = settings.value.copy(allowWellnessChecks = it) }
    }
}
