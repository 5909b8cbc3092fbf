/*
 * Returns the negated input, so a height of 800 becomes -800.
 */
package com.telmelix.imok

internal object NegateFullHeight : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return -value
    }
}
