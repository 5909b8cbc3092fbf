/*
 * Shows a CONTACT INFORMATION card holding two single-line text fields, bound to caller-owned name
 * and email states so that edits flow back to the caller.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun LazyItemScope.ContactInformationItem(
    nameState: MutableState<String>,
    emailState: MutableState<String>
) {
    SectionCard("CONTACT INFORMATION") {
        // Each keystroke overwrites nameState without trimming or validation, so an empty name is
        // stored as it is.
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true,
            colors = darkTextFieldColors()
        )
        // The email keyboard type only changes the soft keyboard, and any text is still written to
        // emailState.
        OutlinedTextField(
            value = emailState.value,
            onValueChange = { emailState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            colors = darkTextFieldColors()
        )
    }
}
