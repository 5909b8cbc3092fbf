/*
 * A shared zero-argument action that does nothing when invoked.
 */
package com.telmelix.imok

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
