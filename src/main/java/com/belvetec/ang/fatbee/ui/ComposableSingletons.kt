/*
 * Holds ready-made composable lambdas that other screens pass into Compose slot parameters: dialog
 * titles, button labels, icons, a logo, a list footer and a license page. Each value is built
 * once, when the object is first accessed, and the same lambda instance is reused on every
 * recomposition, so nothing here holds state. Strings and images are resolved through resources
 * only when a lambda runs inside composition, so the text follows the current configuration.
 * Lambdas with a RowScope receiver fit row-based slots such as button content, while the
 * LazyItemScope one must be emitted inside a lazy list.
 */
package com.belvetec.ang.fatbee.ui

import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R

/**
 * Internal, so only code in the same module can reach these lambdas, and every member is a
 * read-only val.
 */
internal object ComposableSingletons {
    val noticesTitle: @Composable () -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_notices), fontWeight = FontWeight.Bold
    ) }
    /**
     * The close labels here and below have identical content but are separate instances, so
     * editing one leaves the others unchanged.
     */
    val inviteClose: @Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_close),
        color = MaterialTheme.colorScheme.onSurface,
    ) }
    /**
     * Reuses the notices string as its content description, so screen readers announce the same
     * word as the notices title.
     */
    val noticesIcon: @Composable () -> Unit = { Icon(
        painter = painterResource(id = R.drawable.ic_fb_bell),
        contentDescription = stringResource(id = R.string.fatbee_notices)
    ) }
    /**
     * Colored with Ink instead of a theme color, so unlike the onSurface close labels it does not
     * change with the color scheme.
     */
    val renewNowText: @Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_renew_now),
        color = Ink, fontWeight = FontWeight.Bold
    ) }
    val inviteTitle: @Composable () -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_invite_title),
        fontWeight = FontWeight.Bold
    ) }
    val renewClose: @Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_close),
        color = MaterialTheme.colorScheme.onSurface,
    ) }
    val aboutClose: @Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_close),
        color = MaterialTheme.colorScheme.onSurface,
    ) }
    val updateDownloadText: @Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_update_download),
        color = Ink, fontWeight = FontWeight.Bold
    ) }
    val noticesClose: @Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_close),
        color = MaterialTheme.colorScheme.onSurface,
    ) }
    val updateLaterText: @Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_update_later),
        color = MaterialTheme.colorScheme.onSurface,
    ) }
    /**
     * Fills the string resource's format argument with the app's own version.
     */
    val updateBody: @Composable () -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_update_body, BuildConfig.VERSION_NAME)
    ) }
    val refreshIcon: @Composable () -> Unit = { Icon(
        painter = painterResource(id = R.drawable.ic_refresh_24dp),
        contentDescription = stringResource(id = R.string.fatbee_refresh)
    ) }
    val testRealText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.fatbee_test_real)) }
    val testTcpText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.fatbee_test_tcp)) }
    val searchPlaceholder: @Composable () -> Unit = { Text(text = stringResource(id = R.string.fatbee_search_hint)) }
    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    val searchIcon: @Composable () -> Unit = { Icon(
        painter = painterResource(id = R.drawable.ic_search_24dp),
        contentDescription = null
    ) }
    /**
     * Spans the item's full width with 16 dp padding on every side, drawn at 12 sp in the muted
     * onSurfaceVariant color.
     */
    val nodesFooter: @Composable LazyItemScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_nodes_footer),
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    ) }
    /**
     * Full width with centered text, so the whole padded area reads as one action, and it is
     * colored with Bad instead of a theme color.
     */
    val logoutText: @Composable () -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_logout),
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        color = Bad, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
    ) }
    /**
     * Appends two spaces and the app's version to the app name, so "X" at 1.0.0 gives "X  1.0.0".
     */
    val aboutTitle: @Composable () -> Unit = { Text(
        text = stringResource(id = R.string.app_name) + "  " + BuildConfig.VERSION_NAME,
        fontWeight = FontWeight.Bold
    ) }
    val ossLicenseTitle: @Composable () -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_oss_license)
    ) }
    val closeText: @Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_close),
        color = MaterialTheme.colorScheme.onSurface,
    ) }
    val ossLicenseClose: @Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.fatbee_close),
        color = MaterialTheme.colorScheme.onSurface,
    ) }
    /**
     * Fixed at 56 dp square, with a null description that treats the logo as decorative.
     */
    val aboutLogo: @Composable () -> Unit = { Image(
        painter = painterResource(id = R.drawable.ic_fatbee_logo),
        contentDescription = null,
        modifier = Modifier.size(56.dp)
    ) }
    // Shows the bundled open source licence page in a WebView
    val ossLicenseWebView: @Composable () -> Unit = { AndroidView(
        factory = { ctx ->
            val view = WebView(ctx)
            view.loadUrl("file:///android_asset/open_source_licenses.html")
            view
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(420.dp)
    ) }
}
