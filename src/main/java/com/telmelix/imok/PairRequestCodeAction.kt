/*
 * Wraps a pairing-code request as a no-argument function object, so a button can take it as
 * onClick; each call forwards the captured scope, states and user details to requestPairCode.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PairRequestCodeAction(
    private val scope: CoroutineScope,
    private val loadingCode: MutableState<Boolean>,
    private val myCode: MutableState<String?>,
    private val error: MutableState<String?>,
    private val userId: String,
    private val userName: String,
) : () -> Unit {
    override fun invoke() {
        requestPairCode(scope, loadingCode, myCode, error, userId, userName)
    }
}
