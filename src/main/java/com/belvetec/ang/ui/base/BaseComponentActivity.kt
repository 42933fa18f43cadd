/*
 * Base activity that sets its Compose content once in onCreate, wrapping the subclass's
 * ScreenContent in MaterialTheme and a Surface.
 */
package com.belvetec.ang.ui.base

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

/** An activity whose content is [ScreenContent] in the app's Material theme. */
abstract class BaseComponentActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so subclasses only implement ScreenContent.
        setContent { MaterialTheme { Surface { ScreenContent() } } }
    }

    @Composable
    abstract fun ScreenContent()
}
