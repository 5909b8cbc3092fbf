/*
 * A reusable no-op callback; as a data object it has a readable toString and equality.
 */
package com.telmelix.imok

internal data object PaywallNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
