/*
 * Fills a lazy grid with one cell per card in the shared cards list for a matching game. A flip
 * updates shared state in place: the flip and repeat-error counters, the card list and the first
 * flipped index. Cards are disabled while isProcessing is true. firstFlipped takes the index of a
 * flipped card only while it is still null, so later flips leave it unchanged.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MomentGridContent(
    val cards: MutableState<List<MatchCard>>,
    val totalFlips: MutableIntState,
    val lastMismatchDesigns: MutableState<Set<Int>>,
    val repeatErrors: MutableIntState,
    val firstFlipped: MutableState<Int?>,
    val isProcessing: MutableState<Boolean>,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        scope.items(cards.value.size) { index ->
            val card = cards.value[index]
            val enabled = !isProcessing.value
            // The lambda is remembered per index and per state holder. It reads cards.value when
            // it runs, so it checks the current list, not the card captured when the cell was
            // composed.
            val onFlip = remember(cards, index, totalFlips, lastMismatchDesigns, repeatErrors, firstFlipped) {
                {
                    // Only a hidden, unmatched card can be flipped; flipping a design seen in the last mismatch counts as a repeat error
                    if (!cards.value[index].isFaceUp && !cards.value[index].isMatched) {
                        totalFlips.intValue += 1
                        if (lastMismatchDesigns.value.contains(cards.value[index].designIndex)) {
                            repeatErrors.intValue += 1
                        }
                        // Assigns a new list so the state holder sees a changed value. For
                        // example, flipping index 2 of four cards copies only that card with
                        // isFaceUp set to true and leaves indices 0, 1 and 3 as they were.
                        cards.value =
                            cards.value.mapIndexed { i, it ->
                                if (i == index) it.copy(isFaceUp = true) else it
                            }
                        if (firstFlipped.value == null) {
                            firstFlipped.value = index
                        }
                    }
                }
            }
            MatchCardView(card = card, enabled = enabled, onFlip = onFlip)
        }
    }
}
