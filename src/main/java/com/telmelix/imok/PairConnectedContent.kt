/*
 * Shows the pairing success screen: a check icon, a heading naming the contact from the pairing
 * result, and a Done button. It only reads connected and leaves navigation to the caller through
 * onBack.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PairConnectedContent(
    onBack: () -> Unit,
    connected: MutableState<PairConnectResult?>,
) {
    // Reading connected.value once at the top recomposes the screen when a new result is stored;
    // result may be null, and then the heading reads "Connected with Loved One!".
    val result = connected.value

    Icon(
        Icons.Default.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(64.dp),
        tint = SuccessGreen,
    )

    Text(
        text = "Connected with ${result?.contactName ?: "Loved One"}!",
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )

    // Done only calls onBack and does not clear connected, so the result stays in that state
    // unless the caller resets it.
    PrimaryTextButton(
        text = "Done",
        onClick = { onBack() },
    )
}
