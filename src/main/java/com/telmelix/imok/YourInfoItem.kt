/*
 * Edits the user's name, email and phone in a lazy list card. Each field is bound directly to its
 * AppSettings property in the shared state, and a fixed note below explains how the values are
 * used.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

/**
 * Every edit stores a fresh copy of AppSettings in settings, so each keystroke replaces the whole
 * settings value. Nothing is trimmed or validated here.
 */
@Composable
fun LazyItemScope.YourInfoItem(settings: MutableState<AppSettings>) {
    SectionCard("YOUR INFO") {
        // The value is read from settings on every recomposition, so the field always shows the
        // last value written there, including writes made elsewhere.
        OutlinedTextField(
            value = settings.value.userName,
            onValueChange = { settings.value = settings.value.copy(userName = it) },
            label = { Text("Name") },
            singleLine = true,
            colors = darkTextFieldColors()
        )
        // No keyboard type is set here, so the default text keyboard appears.
        OutlinedTextField(
            value = settings.value.userEmail,
            onValueChange = { settings.value = settings.value.copy(userEmail = it) },
            label = { Text("Email") },
            singleLine = true,
            colors = darkTextFieldColors()
        )
        // The phone keyboard only changes the on-screen layout, and pasted text of any kind still
        // reaches userPhone.
        OutlinedTextField(
            value = settings.value.userPhone,
            onValueChange = { settings.value = settings.value.copy(userPhone = it) },
            label = { Text("Phone") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            colors = darkTextFieldColors()
        )
        // This note is fixed text and is not read from settings.
        Text(
            "Your name is shared with linked contacts. Email and phone are used for alerts.",
            color = White50,
            fontSize = 12.sp
        )
    }
}
