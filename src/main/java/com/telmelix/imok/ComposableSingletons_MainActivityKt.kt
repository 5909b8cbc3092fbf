@file:Suppress("ktlint", "detekt")

package com.telmelix.imok

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for the composables in MainActivity.kt, keyed by their Compose group keys.
object `ComposableSingletons$MainActivityKt` {
    /**
     * Every entry here is built once, when this object is first accessed, and the same instance is
     * then reused by every call site and composition. The object creates all of its vals together
     * in declaration order.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1991606689, false, `ComposableSingletons$MainActivityKt$1`) as Function2<Composer, Int, Unit>

    /**
     * The class suffix does not follow the lambda index. This entry uses $12, while lambda_10 uses
     * $2. Match entries by key and class, never by position or suffix.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-647071283, false, `ComposableSingletons$MainActivityKt$12`) as Function2<Composer, Int, Unit>

    /**
     * A Function3 entry takes a scope receiver first, then the Composer and the change-flags Int.
     * RowScope entries are content placed inside a Row-based slot, so they can use Row-only
     * modifiers such as weight.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1518409803, false, `ComposableSingletons$MainActivityKt$23`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1872491820, false, `ComposableSingletons$MainActivityKt$34`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1821969962, false, `ComposableSingletons$MainActivityKt$45`) as Function3<RowScope, Composer, Int, Unit>

    /**
     * A Function2 entry takes only the Composer and the change-flags Int. It fits slots whose
     * content gets no receiver scope.
     */
    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1288469814, false, `ComposableSingletons$MainActivityKt$51`) as Function2<Composer, Int, Unit>

    /**
     * The cast only sets the static type. Generic arguments are erased at runtime, so a mismatched
     * receiver type is not caught here. It would surface only when the lambda is invoked.
     */
    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1122835905, false, `ComposableSingletons$MainActivityKt$52`) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(539427412, false, `ComposableSingletons$MainActivityKt$53`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1923529709, false, `ComposableSingletons$MainActivityKt$54`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1687207282, false, `ComposableSingletons$MainActivityKt$2`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-455229079, false, `ComposableSingletons$MainActivityKt$3`) as Function3<RowScope, Composer, Int, Unit>

    /**
     * ColumnScope content is laid out inside a Column-based slot. It may use Column-only modifiers
     * such as weight along the vertical axis.
     */
    internal val lambda_12: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(1919415517, false, `ComposableSingletons$MainActivityKt$4`) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * AnimatedVisibilityScope content runs inside AnimatedVisibility. The scope gives it access to
     * the enter and exit transition of that block.
     */
    internal val lambda_13: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
        composableLambdaInstance(-681674464, false, `ComposableSingletons$MainActivityKt$5`) as Function3<AnimatedVisibilityScope, Composer, Int, Unit>

    /**
     * This entry is shared like the one above, but it has its own key, so the two keep separate
     * state even if their content looks alike.
     */
    internal val lambda_14: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
        composableLambdaInstance(-593239400, false, `ComposableSingletons$MainActivityKt$6`) as Function3<AnimatedVisibilityScope, Composer, Int, Unit>

    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-301035850, false, `ComposableSingletons$MainActivityKt$7`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(206604497, false, `ComposableSingletons$MainActivityKt$8`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function2<Composer, Int, Unit> =
        composableLambdaInstance(387526913, false, `ComposableSingletons$MainActivityKt$9`) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(153105577, false, `ComposableSingletons$MainActivityKt$10`) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1881939168, false, `ComposableSingletons$MainActivityKt$11`) as Function2<Composer, Int, Unit>

    internal val lambda_20: Function2<Composer, Int, Unit> =
        composableLambdaInstance(868983389, false, `ComposableSingletons$MainActivityKt$13`) as Function2<Composer, Int, Unit>

    internal val lambda_21: Function2<Composer, Int, Unit> =
        composableLambdaInstance(816540116, false, `ComposableSingletons$MainActivityKt$14`) as Function2<Composer, Int, Unit>

    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1919067592, false, `ComposableSingletons$MainActivityKt$15`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> =
        composableLambdaInstance(255675072, false, `ComposableSingletons$MainActivityKt$16`) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-567860458, false, `ComposableSingletons$MainActivityKt$17`) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * LazyItemScope content is composed for a lazy list item. Because one shared instance serves
     * every use, nothing in it may differ per item. Anything item-specific has to come through the
     * scope or from outside this lambda.
     */
    internal val lambda_25: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(130782045, false, `ComposableSingletons$MainActivityKt$18`) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(194875247, false, `ComposableSingletons$MainActivityKt$19`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_27: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(703752029, false, `ComposableSingletons$MainActivityKt$20`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-69211658, false, `ComposableSingletons$MainActivityKt$21`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-317179852, false, `ComposableSingletons$MainActivityKt$22`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_30: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1017542704, false, `ComposableSingletons$MainActivityKt$24`) as Function2<Composer, Int, Unit>

    internal val lambda_31: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1253925041, false, `ComposableSingletons$MainActivityKt$25`) as Function2<Composer, Int, Unit>

    internal val lambda_32: Function2<Composer, Int, Unit> =
        composableLambdaInstance(769574510, false, `ComposableSingletons$MainActivityKt$26`) as Function2<Composer, Int, Unit>

    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1452442037, false, `ComposableSingletons$MainActivityKt$27`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1687715575, false, `ComposableSingletons$MainActivityKt$28`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_35: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1454591171, false, `ComposableSingletons$MainActivityKt$29`) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2043762413, false, `ComposableSingletons$MainActivityKt$30`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_37: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-619791544, false, `ComposableSingletons$MainActivityKt$31`) as Function2<Composer, Int, Unit>

    internal val lambda_38: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-644592105, false, `ComposableSingletons$MainActivityKt$32`) as Function2<Composer, Int, Unit>

    internal val lambda_39: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-885136828, false, `ComposableSingletons$MainActivityKt$33`) as Function2<Composer, Int, Unit>

    internal val lambda_40: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1985935931, false, `ComposableSingletons$MainActivityKt$35`) as Function2<Composer, Int, Unit>

    internal val lambda_41: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-79144132, false, `ComposableSingletons$MainActivityKt$36`) as Function2<Composer, Int, Unit>

    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-205804732, false, `ComposableSingletons$MainActivityKt$37`) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This LazyItemScope entry also carries its own key. Reusing another entry's key would tie
     * unrelated content to the same composition group.
     */
    internal val lambda_43: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-136194268, false, `ComposableSingletons$MainActivityKt$38`) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_44: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(869717281, false, `ComposableSingletons$MainActivityKt$39`) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_45: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1366934632, false, `ComposableSingletons$MainActivityKt$40`) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-605587915, false, `ComposableSingletons$MainActivityKt$41`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1479395149, false, `ComposableSingletons$MainActivityKt$42`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1446122257, false, `ComposableSingletons$MainActivityKt$43`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_49: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1335467127, false, `ComposableSingletons$MainActivityKt$44`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_50: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-659790648, false, `ComposableSingletons$MainActivityKt$46`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2128605153, false, `ComposableSingletons$MainActivityKt$47`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_52: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1152257330, false, `ComposableSingletons$MainActivityKt$48`) as Function2<Composer, Int, Unit>

    internal val lambda_53: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(482473573, false, `ComposableSingletons$MainActivityKt$49`) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Adding, removing or reordering entries changes which singleton a call site refers to. Each
     * key has to stay paired with the class it was created with.
     */
    internal val lambda_54: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1731277522, false, `ComposableSingletons$MainActivityKt$50`) as Function3<RowScope, Composer, Int, Unit>
}
