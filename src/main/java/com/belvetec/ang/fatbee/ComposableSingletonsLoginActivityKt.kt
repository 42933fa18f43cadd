/*
 * Holds composable lambdas that each render one localized string resource as Text. The two hints
 * are plain lambdas, while the two labels have a RowScope receiver so they fit Row-scoped content
 * slots.
 */
package com.belvetec.ang.fatbee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/**
 * Text labels used by [LoginActivity]'s input fields and buttons.
 */
internal object ComposableSingletonsLoginActivityKt {

    internal val accountHint: @Composable () -> Unit = {
        Text(stringResource(R.string.fatbee_account_hint))
    }

    internal val passwordHint: @Composable () -> Unit = {
        Text(stringResource(R.string.fatbee_password_hint))
    }

    /**
     * The RowScope receiver only matches the slot's type; the Text inside does not use the scope.
     */
    internal val registerLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.fatbee_register))
    }

    internal val forgotLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.fatbee_forgot))
    }
}
