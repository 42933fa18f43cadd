/*
 * Opens member-center pages in a Custom Tab built by hand from raw intent extras. openMemberPage
 * asks the panel for a quick-login url off the main thread and falls back to the public page url
 * when there is no session or the request fails. openPanelPath skips login and builds the url
 * directly. Both end in openUrl, which styles the tab and falls back to a plain view intent if the
 * launch throws.
 */
package com.belvetec.ang.fatbee

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens a page of the Xboard member center in a Custom Tab, auto-logged-in.
 *
 * When logged in, Xboard's quick-login url leads straight to the wanted
 * member-center page; otherwise we fall back to the public URL of that page.
 * Every launch requests a fresh quick-login url.
 */
object FatbeeWeb {

    /**
     * An ARGB literal with the top byte set does not fit Int as a hex literal, hence toInt().
     */
    private const val TOOLBAR_COLOR = 0xFFF6F5F1.toInt()
    private const val SHOW_PAGE_TITLE = 1
    // CustomTabsIntent.SHARE_STATE_OFF — no share menu.
    private const val SHARE_STATE_OFF = 2
    /**
     * The Custom Tabs protocol treats the intent as a Custom Tab only when this extra is present,
     * even with a null binder.
     */
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    private const val EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"
    private const val EXTRA_TITLE_VISIBILITY = "android.support.customtabs.extra.TITLE_VISIBILITY"
    private const val EXTRA_SHARE_STATE = "androidx.browser.customtabs.extra.SHARE_STATE"

    /** Opens [page] of the member center; the quick-login url is fetched on the IO dispatcher. */
    fun openMemberPage(context: Context, scope: CoroutineScope, page: String) {
        // Runs in the caller's scope, so the page is not opened if that scope is cancelled first;
        // the IO switch keeps the network call off the caller's dispatcher.
        scope.launch {
            val url = withContext(Dispatchers.IO) {
                // runCatching turns any failure of the request into null, so the elvis operator
                // falls back to the public page url.
                FatbeeSession.authData
                    ?.let { runCatching { XboardApi.getQuickLoginUrl(it, page) }.getOrNull() }
            } ?: FatbeeConfig.webUrl(page)
            openUrl(context, url)
        }
    }

    /** A member-center page by path, appended to the panel URL. */
    fun openPanelPath(context: Context, path: String) {
        // No session lookup or network call is made here, so the page opens without auto-login.
        openUrl(context, FatbeeConfig.PANEL_URL + path)
    }

    fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
            putExtra(EXTRA_TOOLBAR_COLOR, TOOLBAR_COLOR)
            putExtra(EXTRA_TITLE_VISIBILITY, SHOW_PAGE_TITLE)
            putExtra(EXTRA_SHARE_STATE, SHARE_STATE_OFF)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtil.e("com.fatbeecloud.app", "FatBee: open url failed", e)
            // Retries without the styling extras; if this launch also fails, the error is dropped
            // silently.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }
}
