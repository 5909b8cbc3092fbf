/*
 * Callable object that sets the shared page state to "setup".
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

class SetupPageAction(private val page: MutableState<String>) : () -> Unit {

    override fun invoke() {
        page.value = "setup"
    }
}
