/*
 * An immutable record of one game session's counts, duration and timestamp.
 */
package com.telmelix.imok

data class GameSession(
    val gameType: String,
    val hitCount: Int,
    val totalFlips: Int,
    val repeatErrors: Int,
    val engagementSeconds: Int,
    val timestamp: Long
)
