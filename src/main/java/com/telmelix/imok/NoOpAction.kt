package com.telmelix.imok

/**
 * A single shared instance, and invoking it has no effect.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
