/*
 * Lays out the onboarding column in this order: a large animated button, a welcome description, a
 * spacer, a share button, a pair button and a setup text button. The share action gets the
 * context. The pair and setup actions get the shared page state, which they are given in order to
 * change the page. The function is marked @Composable, so it can only be called from composable
 * code, and it reads its text from string resources.
 */
package com.telmelix.imok

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OnboardingColumnContent(
    val page: MutableState<String>,
    val context: Context,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // Size and border width are passed as plain integers, 378 and 6, and this button's click
        // goes to NoOpAction.
        ImOkAnimatedButton(
            size = 378,
            borderWidth = 6,
            onClick = NoOpAction,
        )
        Text(
            text = stringResource(id = R.string.welcome_description),
            color = White70,
            fontSize = 14.sp,
        )
        // Puts 24 dp between the description and the two main buttons.
        Spacer(modifier = Modifier.height(height = 24.dp))
        PrimaryButton(
            text = "Send Loved One Link to Install",
            icon = Icons.Default.Share,
            onClick = OnboardingShareAction(context = context),
        )
        OutlinedGoldButton(
            text = "Link Up with Loved One",
            icon = Icons.Default.Link,
            onClick = PairPageAction(page),
        )
        // The label comes from OnboardingSetupLabel, so its wording is set there and not in this
        // file.
        TextButton(
            onClick = SetupPageAction(page),
            content = { OnboardingSetupLabel() },
        )
    }
}
