/*
 * Maps an integer to half its value, truncating toward zero: 7 gives 3, and -7 gives -3.
 */
package com.telmelix.imok

internal object HalveInt : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value.div(2)
    }
}
