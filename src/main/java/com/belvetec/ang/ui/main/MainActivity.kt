/*
 * Lists, in a lazy column, the remarks of each stored server of the session's subscription,
 * followed by a footer item.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belvetec.ang.fatbee.FatbeeSession
import com.belvetec.ang.fatbee.ui.ComposableSingletons
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseComponentActivity

/** Lists the servers of the logged-in subscription. */
class MainActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // With no subscription id the list is empty, and guids whose config is missing or
        // unreadable are skipped; the store is read again on every recomposition.
        val remarks = FatbeeSession.subscriptionId?.let { subId ->
            MmkvManager.decodeServerList(subId).mapNotNull { MmkvManager.decodeServerConfig(it)?.remarks }
        }.orEmpty()
        LazyColumn {
            items(remarks) { ListItem(headlineContent = { Text(it) }) }
            item(content = ComposableSingletons.nodesFooter)
        }
    }
}
