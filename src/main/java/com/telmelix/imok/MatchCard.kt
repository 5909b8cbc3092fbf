/*
 * Immutable card holding id, design index, icon and colour; face-up and matched flags start false.
 */
package com.telmelix.imok

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class MatchCard(
    val id: Int,
    val designIndex: Int,
    val icon: ImageVector,
    val color: Color,
    val isFaceUp: Boolean = false,
    val isMatched: Boolean = false
)
