/*
 * Turns a fixed history list into a lazy-list item renderer that draws the row at an index.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HistoryItemContent(
    private val items: List<HistoryItem>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        HistoryRow(items[index])
    }
}
