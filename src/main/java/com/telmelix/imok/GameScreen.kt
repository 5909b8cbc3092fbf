/*
 * Runs a memory-match game on a shuffled deck of twelve cards, with two of each of six
 * icon-and-color designs, and records a GameSession once every pair is found. The deck is an
 * immutable list held in state, so every flip or match replaces it. Each replacement restarts the
 * keyed LaunchedEffect, which judges a face-up pair or detects the finished game. Taps are handled
 * in MomentGridContent, which receives the deck and every counter and flag. MatchCardView draws
 * each card and turns off taps on cards that are already shown.
 */
package com.telmelix.imok

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private val DESIGNS = listOf(
    Icons.Default.Favorite to Color(0xFFE57373),
    Icons.Default.Star to Color(0xFFFFD54F),
    Icons.Default.Home to Color(0xFF64B5F6),
    Icons.Default.Pets to Color(0xFFA1887F),
    Icons.Default.LocalFlorist to Color(0xFFBA68C8),
    Icons.Default.WbSunny to Color(0xFFFFB74D),
)

/**
 * Each design index appears twice, then the order is shuffled. The id is the card's position after
 * the shuffle, so six designs give ids 0 to 11, and designIndex is what links a pair.
 */
private fun newDeck(): List<MatchCard> = (DESIGNS.indices + DESIGNS.indices).shuffled()
    .mapIndexed { id, design -> MatchCard(id, design, DESIGNS[design].first, DESIGNS[design].second) }

/** The daily memory game: find the pairs; the finished game is kept as a GameSession. */
@Composable
internal fun GameScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one deck for the life of this screen; leaving and reopening the game deals a
    // new one.
    val cards = remember { mutableStateOf(newDeck()) }
    val totalFlips = remember { mutableIntStateOf(0) }
    // Set to the two designs of each mismatch; it is handed to the grid content together with
    // repeatErrors.
    val lastMismatchDesigns = remember { mutableStateOf(emptySet<Int>()) }
    val repeatErrors = remember { mutableIntStateOf(0) }
    val firstFlipped = remember { mutableStateOf<Int?>(null) }
    // True while a face-up pair is being judged, including the 800 ms wait before a mismatch turns
    // back.
    val isProcessing = remember { mutableStateOf(false) }
    val startedAt = remember { System.currentTimeMillis() }
    val finished = remember { mutableStateOf<GameSession?>(null) }
    // Two face-up cards either match and stay, or turn back after a moment.
    LaunchedEffect(cards.value) {
        // Matched cards stay face-up, so only unmatched face-up cards count toward the pair being
        // judged.
        val up = cards.value.filter { it.isFaceUp && !it.isMatched }
        if (up.size == 2) {
            isProcessing.value = true
            val (a, b) = up
            if (a.designIndex == b.designIndex) {
                // Marks every card of that design. Each design occurs twice, so these are exactly
                // the two face-up cards.
                cards.value = cards.value.map { if (it.designIndex == a.designIndex) it.copy(isMatched = true) else it }
            } else {
                // Leaves the mismatched pair visible for 800 ms before both turn back.
                delay(800)
                lastMismatchDesigns.value = setOf(a.designIndex, b.designIndex)
                // Turns every unmatched card face-down, which at this point means just the two
                // cards of the pair.
                cards.value = cards.value.map { if (it.isMatched) it else it.copy(isFaceUp = false) }
            }
            firstFlipped.value = null
            isProcessing.value = false
        } else if (finished.value == null && cards.value.all { it.isMatched }) {
            val session = GameSession(
                gameType = "memory_match",
                hitCount = cards.value.size / 2,
                totalFlips = totalFlips.intValue,
                repeatErrors = repeatErrors.intValue,
                engagementSeconds = ((System.currentTimeMillis() - startedAt) / 1000).toInt(),
                timestamp = System.currentTimeMillis(),
            )
            GameSessionStore.save(context, session)
            finished.value = session
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ScreenTitle("Daily Mindfulness Game", onBack)
        val done = finished.value
        Text(
            if (done != null) "All pairs found in ${done.totalFlips} flips, ${done.repeatErrors} repeat errors. Well done!"
            else "Find the matching pairs. Flips: ${totalFlips.intValue}",
            color = if (done != null) SuccessGreen else White70,
        )
        LazyVerticalGrid(
            GridCells.Fixed(4),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = MomentGridContent(cards, totalFlips, lastMismatchDesigns, repeatErrors, firstFlipped, isProcessing),
        )
    }
}

@Composable
internal fun MatchCardView(card: MatchCard, enabled: Boolean, onFlip: () -> Unit) {
    // A card shows its face while flipped or once matched; matched cards draw their icon at half
    // alpha.
    val shown = card.isFaceUp || card.isMatched
    Box(
        Modifier
            .aspectRatio(1f)
            .background(if (shown) Dark else Gold, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled && !shown, onClick = onFlip)
            .semantics { contentDescription = if (shown) "Card ${card.id}: design ${card.designIndex}" else "Card ${card.id}: hidden" },
        contentAlignment = Alignment.Center,
    ) {
        if (shown) Icon(card.icon, null, tint = if (card.isMatched) card.color.copy(alpha = 0.5f) else card.color)
        else Text("?", color = Color.Black, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}
