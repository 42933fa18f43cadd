/*
 * Shows the login form, prefilled with the stored account and any message from the launching
 * intent, and opens the register and password-reset pages in a browser. A login runs the sync call
 * on the IO dispatcher. It then either returns error text for the form, or opens the main screen
 * and closes itself.
 */
package com.belvetec.ang.fatbee

import android.content.Intent
import androidx.compose.runtime.Composable
import com.belvetec.ang.R
import com.belvetec.ang.extension.toast
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.main.MainActivity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Login screen.
 * On success: pull nodes then open MainActivity.
 */
class LoginActivity : BaseComponentActivity() {

    companion object {
        const val EXTRA_MESSAGE = "fatbee_message"
    }

    @Composable
    override fun ScreenContent() {
        val message = intent.getStringExtra(EXTRA_MESSAGE)
        val defaultEmail = FatbeeSession.account
        LoginScreen(
            defaultEmail = defaultEmail,
            message = message,
            onLogin = ::doLogin,
            onRegister = { FatbeeWeb.openUrl(this, FatbeeConfig.webUrl("register")) },
            onForget = { FatbeeWeb.openUrl(this, FatbeeConfig.webUrl("forgetpassword")) },
        )
    }

    /** Returns an error message to show, or null after opening the main screen. */
    suspend fun doLogin(account: String, password: String): String? {
        if (account.isBlank() || password.isEmpty()) return getString(R.string.fatbee_error_empty)
        val result = withContext(Dispatchers.IO) {
            try {
                FatbeeSync.login(account, password)
            } catch (e: XboardException) {
                // XboardException extends IOException, so this clause must come before the
                // IOException one, or the panel's own message would be replaced by the generic
                // network text.
                e.message ?: getString(R.string.fatbee_error_network)
            } catch (e: IOException) {
                getString(R.string.fatbee_error_network)
            }
        }
        // result holds either error text from the catch clauses or a FatbeeSync.Result; error text
        // goes back to the form unchanged.
        if (result is String) return result
        // Ok with zero nodes and Failed only show a toast and still go on to the main screen; only
        // SessionExpired keeps the user here.
        when (result) {
            is FatbeeSync.Result.Ok -> if (result.nodeCount == 0) toast(R.string.fatbee_no_nodes, true)
            is FatbeeSync.Result.Failed -> toast(R.string.fatbee_error_network, true)
            FatbeeSync.Result.SessionExpired -> return getString(R.string.fatbee_session_expired)
        }
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
        return null
    }
}
