/*
 * Holds monthly and yearly price options, and either may be absent.
 */
package com.telmelix.imok

internal data class FirePrices(val monthly: FirePriceInfo?, val yearly: FirePriceInfo?)
