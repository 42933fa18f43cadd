/*
 * Draws a Compose login form whose account, password and last error live in remembered state for
 * the composition. The button launches [onLogin] in a coroutine scope tied to the composition and
 * stores whatever it returns as the error, so a null result clears the error row. Register and
 * forgot actions pass straight through to their text buttons.
 */
package com.belvetec.ang.fatbee

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import kotlinx.coroutines.launch

/**
 * The login form: [message] on top, account and password fields, and a login button that shows
 * the error text [onLogin] returns.
 */
@Composable
fun LoginScreen(
    defaultEmail: String,
    message: String?,
    onLogin: suspend (String, String) -> String?,
    onRegister: () -> Unit,
    onForget: () -> Unit,
) {
    // Seeded from defaultEmail only on first composition; remember has no key, so a later
    // defaultEmail does not reset what the user typed.
    var account by remember { mutableStateOf(defaultEmail) }
    var password by remember { mutableStateOf("") }
    // Null means the error row is not drawn at all.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(24.dp)) {
        message?.let { Text(it) }
        OutlinedTextField(account, { account = it }, Modifier.fillMaxWidth(),
            label = ComposableSingletonsLoginActivityKt.accountHint, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
            label = ComposableSingletonsLoginActivityKt.passwordHint, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button stays enabled while onLogin runs, so each tap starts its own call and the
        // last call to finish decides the error shown.
        Button(onClick = { scope.launch { error = onLogin(account, password) } }, Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.fatbee_login))
        }
        TextButton(onRegister, content = ComposableSingletonsLoginActivityKt.registerLabel)
        TextButton(onForget, content = ComposableSingletonsLoginActivityKt.forgotLabel)
    }
}
