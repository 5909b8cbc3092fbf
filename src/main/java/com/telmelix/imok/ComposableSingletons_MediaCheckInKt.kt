@file:Suppress("ktlint", "detekt")

package com.telmelix.imok

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for the composables in MediaCheckIn.kt, keyed by their Compose group keys.
object `ComposableSingletons$MediaCheckInKt` {
    /**
     * All seven entries are RowScope slot content. Each is built once, when this object is first
     * accessed, and shared across compositions. A key must stay unchanged for Compose to keep the
     * state remembered in that slot.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1819552372, false, `ComposableSingletons$MediaCheckInKt$1`) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Each class suffix here matches its lambda index, unlike in the MainActivity singletons. Pair
     * entries by key and class rather than by number.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-329600717, false, `ComposableSingletons$MediaCheckInKt$2`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-414473972, false, `ComposableSingletons$MediaCheckInKt$3`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-767384279, false, `ComposableSingletons$MediaCheckInKt$4`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(130985948, false, `ComposableSingletons$MediaCheckInKt$5`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1881968083, false, `ComposableSingletons$MediaCheckInKt$6`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(880912212, false, `ComposableSingletons$MediaCheckInKt$7`) as Function3<RowScope, Composer, Int, Unit>
}
