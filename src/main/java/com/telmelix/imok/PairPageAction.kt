/*
 * Callable object that sets the shared page state to "pair".
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

class PairPageAction(private val page: MutableState<String>) : () -> Unit {

    override fun invoke() {
        page.value = "pair"
    }
}
