/*
 * Renders the onboarding success step inside the caller's Column: a check icon, a heading naming
 * the connected person, a help note and a Next button. It only reads connectedName and passes page
 * to the Next handler, so the caller owns both states.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.OnboardingConnectedContent(
    page: MutableState<String>,
    connectedName: MutableState<String?>,
) {
    // A null contentDescription marks the icon as decorative, so screen readers skip it and rely
    // on the heading below.
    Icon(
        Icons.Default.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(64.dp),
        tint = SuccessGreen,
    )

    // Reading connectedName.value here recomposes the heading when the name arrives; while it is
    // null the text falls back, e.g. null gives "Connected with Loved One!".
    Text(
        text = "Connected with ${connectedName.value ?: "Loved One"}!",
        color = Color.White,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )

    Text(
        text = stringResource(R.string.notified_if_help),
        color = White70,
        textAlign = TextAlign.Center,
    )

    // Next takes its handler from OnboardingReturnToSetup built with the shared page state; this
    // composable never writes page itself.
    PrimaryTextButton(
        text = "Next",
        onClick = OnboardingReturnToSetup(page),
    )
}
