/*
 * Edits one contact on remembered copies of its fields and writes them back only on Save. Save
 * builds an updated contact, replaces it in the stored list, reports that list through onSaved and
 * then leaves. For a contact with an imokUserToken it also stores the no-news choice locally by
 * token and sends the notify preference to the server in appScope, where a failure is swallowed.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A loved one's details, notification choice and low-confidence alarm; Save writes them all. */
@Composable
internal fun ContactDetailScreen(
    contact: Contact,
    userId: String,
    appScope: CoroutineScope,
    onSaved: (List<Contact>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val token = contact.imokUserToken
    val name = remember { mutableStateOf(contact.name) }
    val email = remember { mutableStateOf(contact.email) }
    // With a token, the locally stored no-news flag wins over the contact's own field.
    val noNewsGoodNews = remember { mutableStateOf(token?.let { NoNewsGoodNewsStore.isEnabled(context, it) } ?: contact.noNewsIsGoodNews) }
    val lowConfThreshold = remember { mutableIntStateOf(contact.lowConfThreshold) }
    val lowConfPercent = remember { mutableIntStateOf(contact.lowConfPercent) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { ScreenTitle(contact.name, onBack) }
        item { ContactInformationItem(name, email) }
        item { NotificationsItem(noNewsGoodNews) }
        item { LowConfidenceAlarmItem(lowConfThreshold, lowConfPercent, name) }
        item {
            Column(Modifier.padding(vertical = 16.dp)) {
                PrimaryTextButton("Save") {
                    // A blank or whitespace-only name keeps the contact's current name; email is
                    // trimmed and may become empty.
                    val updated = contact.copy(
                        name = name.value.trim().ifBlank { contact.name },
                        email = email.value.trim(),
                        noNewsIsGoodNews = noNewsGoodNews.value,
                        lowConfThreshold = lowConfThreshold.intValue,
                        lowConfPercent = lowConfPercent.intValue,
                    )
                    // A stored entry is replaced when it equals the contact as opened or shares
                    // its token, so one edit updates every entry with that token.
                    val contacts = ContactStore.load(context).map { if (it == contact || (token != null && it.imokUserToken == token)) updated else it }
                    ContactStore.save(context, contacts)
                    onSaved(contacts)
                    if (token != null) {
                        NoNewsGoodNewsStore.setEnabled(context, token, updated.noNewsIsGoodNews)
                        // This runs in the passed appScope rather than a scope of this
                        // composition.
                        appScope.launch { runCatching { saveNotifyPreference(userId, token, updated) } }
                    }
                    onBack()
                }
            }
        }
    }
}
