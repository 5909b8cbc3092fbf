/*
 * Shared look for the screens: a small dark palette with a gold accent, plus composables for
 * cards, setting rows, buttons, the pulsing check-in button, and 4-digit code display and entry.
 * Each takes plain values and a callback, so the caller owns what is shown and decides what a tap
 * changes. formatTime is plain Kotlin and turns a 24-hour hour and a minute into 12-hour text.
 */
package com.telmelix.imok

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette used by these composables and by screens such as the paywall; the translucent whites are
 * Color.White at alpha 0.5 and 0.7.
 */
val Gold = Color(0xFFD4AF37)
val White50 = Color.White.copy(alpha = 0.5f)
val White70 = Color.White.copy(alpha = 0.7f)
val Dark = Color(0xFF2C2C2E)
val AlertRed = Color(0xFFE53935)
val SuccessGreen = Color(0xFF43A047)
val CardBackground = Color(0xFF1C1C1E)

/**
 * The first padding, before the background, leaves a 6dp transparent gap above and below each
 * card, while the second insets the content 14dp inside the rounded fill; a null title omits the
 * heading.
 */
@Composable
fun SectionCard(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(CardBackground, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (title != null) Text(title, color = Gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * The whole row is the toggle target with the Switch role. The Switch gets a null onCheckedChange,
 * so it only shows the state and takes no clicks of its own. A tap anywhere calls onCheckedChange
 * with the opposite of checked.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, icon: ImageVector? = null, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, tint = Gold, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = Gold, uncheckedTrackColor = Dark),
        )
    }
}

@Composable
fun ValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color.White)
        Text(value, color = White70, fontFamily = FontFamily.Monospace)
    }
}

/**
 * clickable comes before the vertical padding, so the padded area is part of the touch target.
 */
@Composable
fun ActionRow(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Gold, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = Color.White)
            if (subtitle != null) Text(subtitle, color = White50, fontSize = 12.sp)
        }
    }
}

/**
 * Looks like a radio button but switches both ways. The row and the button each call
 * onCheckedChange with !checked, and a tap on the button is handled by the button alone, so one
 * tap flips the value once.
 */
@Composable
fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        RadioButton(
            selected = checked,
            onClick = { onCheckedChange(!checked) },
            colors = RadioButtonDefaults.colors(selectedColor = Gold, unselectedColor = White50),
        )
        Text(label, color = Color.White)
    }
}

/**
 * With enabled false the button takes the Dark container and White50 text; a null icon gives a
 * text-only button.
 */
@Composable
fun PrimaryTextButton(text: String, icon: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Gold, contentColor = Color.Black,
            disabledContainerColor = Dark, disabledContentColor = White50,
        ),
    ) {
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/**
 * The icon form of PrimaryTextButton, always enabled.
 */
@Composable
fun PrimaryButton(text: String, icon: ImageVector, onClick: () -> Unit) = PrimaryTextButton(text, icon, onClick = onClick)

@Composable
fun OutlinedGoldButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, Gold),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Gold),
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/** The round check-in button: a gold ring of [borderWidth] dp that gently pulses around "I'm OK". */
@Composable
fun ImOkAnimatedButton(size: Int, borderWidth: Int, onClick: () -> Unit) {
    // Scales from 1 to 1.05 over 1200 ms and back in reverse, so one full swell and return takes
    // 2400 ms.
    val pulse by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(tween(1200), RepeatMode.Reverse),
        label = "scale",
    )
    // The max size plus a 1:1 ratio keep the button square and no larger than size dp. The scale
    // comes before the border, so the ring pulses with the disc. Padding of twice borderWidth
    // leaves a gap one border width wide inside the ring. clickable comes after the padding, so
    // only the disc reacts to taps. Example: size 200 with borderWidth 4 gives a 4dp ring and a
    // disc inset 8dp.
    Box(
        Modifier
            .sizeIn(maxWidth = size.dp, maxHeight = size.dp)
            .aspectRatio(1f)
            .scale(pulse)
            .border(borderWidth.dp, Gold, CircleShape)
            .padding((borderWidth * 2).dp)
            .background(CardBackground, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Integer division: size 200 gives 33sp, and any size below 6 gives 0sp.
        Text("I'm OK", color = Gold, fontSize = (size / 6).sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * One 52dp box per character, whatever the character, with 10dp between boxes; four characters
 * take 4×52 + 3×10 = 238dp across.
 */
@Composable
fun DigitCode(code: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        code.forEach { digit ->
            Box(
                Modifier.size(52.dp).border(2.dp, Gold, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { Text(digit.toString(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/** A 4-digit code field: anything but digits is dropped and input stops at four. */
@Composable
fun DigitCodeInput(value: String, onChange: (String) -> Unit) {
    // NumberPassword only picks the keyboard; pasted text still goes through the filter, so
    // "12a345" becomes "1234". isDigit accepts Unicode digits of other scripts as well.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit).take(4)) },
        label = { Text("4-digit code") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 28.sp, fontFamily = FontFamily.Monospace),
        colors = darkTextFieldColors(),
    )
}

/**
 * Shared by the code field here and by other screens' text fields, such as the medical dialog in
 * settings.
 */
@Composable
fun darkTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Gold,
    unfocusedBorderColor = White50,
    focusedLabelColor = Gold,
    unfocusedLabelColor = White50,
    cursorColor = Gold,
)

/** 12-hour clock: formatTime(9, 0) is "9:00 AM", formatTime(21, 5) is "9:05 PM". */
fun formatTime(hour: Int, minute: Int): String {
    // Hour 0 gives "12:… AM" and hour 12 gives "12:… PM"; minute is zero-padded but not
    // range-checked, so 75 prints as "75".
    val h = if (hour % 12 == 0) 12 else hour % 12
    return "%d:%02d %s".format(h, minute, if (hour < 12) "AM" else "PM")
}

@Composable
fun OnboardingSetupLabel() = Text("Set up without linking", color = White70)

/**
 * No layout of its own: the icon and text are placed by the caller's scope, such as a button's
 * row.
 */
@Composable
fun AddLocationButtonContent() {
    Icon(Icons.Default.Add, null, tint = Gold)
    Text("Add Trusted Location", color = Gold)
}

@Composable
fun BackgroundButtonContent() = Text("Allow background location", color = Gold)
