/*
 * Pairs a price identifier, which checkout sends, with its display text.
 */
package com.telmelix.imok

internal data class FirePriceInfo(val id: String, val display: String)
