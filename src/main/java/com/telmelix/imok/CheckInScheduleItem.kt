/*
 * Wraps the shared check-in content in a titled settings card and passes the same mutable settings
 * state through unchanged.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.CheckInScheduleItem(settings: MutableState<AppSettings>) {
    SectionCard("CHECK-IN SCHEDULE") { CheckInContent(settings) }
}
