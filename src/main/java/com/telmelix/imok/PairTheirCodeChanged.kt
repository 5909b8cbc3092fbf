/*
 * Function object that copies each new text-field value into theirCode, unchanged and unvalidated.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class PairTheirCodeChanged(
    private val theirCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        theirCode.value = it
    }
}
