/*
 * Runs the account lifecycle against the panel. login stores the auth data and then calls sync.
 * sync fetches the subscription info and saves it, then fetches notices and the version on a
 * best-effort basis. After that it upserts one subscription record, imports its nodes, filters
 * them, picks a default server and registers background updates. logout undoes the stored side: it
 * stops the service, cancels the schedule, removes the record and clears the session. The
 * subscription id kept in FatbeeSession links the runs, so repeated syncs update one record
 * instead of adding new ones.
 */
package com.belvetec.ang.fatbee

import android.content.Context
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.IOException

/**
 * Pulls the current session's subscription info from Xboard, creates/updates the
 * FatBee subscription, and triggers a node fetch.
 */
object FatbeeSync {

    /**
     * Outcome of login and sync: Ok carries the fetched info and the config count from the import,
     * SessionExpired means there is no stored auth data or the panel replied unauthorized, and
     * Failed carries a message that may be null.
     */
    sealed interface Result {
        data class Ok(val info: SubscribeInfo, val nodeCount: Int) : Result
        data object SessionExpired : Result
        data class Failed(val message: String?) : Result
    }

    /** Log in (email [or username] + password) and import the cloud nodes. */
    fun login(typedAccount: String, password: String): Result {
        // Exceptions from login are not caught here, so a failed login throws to the caller before
        // anything is saved.
        val auth = XboardApi.login(AccountName.toLogin(typedAccount), password)
        // Keep what the user typed along with the auth data.
        FatbeeSession.saveLogin(auth.authData, typedAccount)
        return sync()
    }

    /** Refresh an existing session: traffic/expiry, announcements, version, node import. */
    fun sync(): Result {
        // With no stored auth data, no network call is made at all.
        val authData = FatbeeSession.authData ?: return Result.SessionExpired

        // Core: latest traffic / expiry / subscribe URL. Everything below rides on this.
        val info = try {
            XboardApi.getSubscribe(authData)
        } catch (e: XboardException) {
            // Only an unauthorized reply drops the session; other panel errors keep it, so a later
            // sync can retry with the same auth data.
            if (e.isUnauthorized) {
                FatbeeSession.clear()
                return Result.SessionExpired
            }
            return Result.Failed(e.message)
        } catch (e: IOException) {
            LogUtil.e("com.fatbeecloud.app", "FatBee: getSubscribe failed", e)
            return Result.Failed(e.message)
        }
        // Saved before the secondary calls and the import, so the info persists even if sync later
        // returns Failed.
        FatbeeSession.saveInfo(info)

        // Secondary calls are best-effort: a failure must not break the main sync.
        runCatching { FatbeeNews.saveNotices(XboardApi.fetchNotices(authData)) }
            .onFailure { LogUtil.e("com.fatbeecloud.app", "FatBee: notices failed", it) }

        // Version check uses the subscribe token.
        info.token?.let { token ->
            runCatching { FatbeeNews.saveVersion(XboardApi.getAndroidVersion(token)) }
                .onFailure { LogUtil.e("com.fatbeecloud.app", "FatBee: version check failed", it) }
        }

        // Create/update the subscription and pull its nodes.
        val subId = upsertSubscription(info.subscribeUrl)
        // Null only when the record just written by upsertSubscription cannot be read back; Failed
        // then carries no message.
        val cache = MmkvManager.decodeSubscription(subId) ?: return Result.Failed(null)
        val updated = AngConfigManager.updateConfigViaSub(SubscriptionCache(subId, cache))

        // Filter the imported nodes of this subscription.
        FatbeeNodeFilter.clean(subId)

        // If nothing valid is selected yet, default to the first imported node.
        ensureSelection(subId)

        // Keep the background scheduler in sync so it re-imports on its own.
        SubscriptionUpdater.syncOne(subId = subId)

        // configCount comes from the import result, which is taken before FatbeeNodeFilter.clean
        // runs.
        return Result.Ok(info, updated.configCount)
    }

    /**
     * Forget the session: stop the service, remove the FatBee subscription
     * and clear the stored session.
     */
    fun logout(context: Context) {
        // Stopping the service and cancelling the schedule are wrapped so that a failure there
        // does not block removal of the record or clearing of the session.
        runCatching { LauncherManager.stopService(context) }

        // Without a stored id there is no record to remove, and only the session is cleared.
        FatbeeSession.subscriptionId?.let { subId ->
            runCatching { SubscriptionUpdater.cancelOne(context, subId) }
            MmkvManager.removeSubscription(subId)
        }

        FatbeeSession.clear()
    }

    /** Create the FatBee subscription if needed, or update its url + remarks. */
    private fun upsertSubscription(subscribeUrl: String): String {
        val existingId = FatbeeSession.subscriptionId
        val existing = existingId?.let { MmkvManager.decodeSubscription(it) }
        // A new UUID is made when no id is stored or the stored id has no record any more;
        // storing subscriptionId below then replaces the stale id.
        val subId = if (existingId != null && existing != null) existingId else Utils.getUuid()

        // Reusing the existing item keeps its other fields, while the fields set here are
        // overwritten on every sync.
        val item = (existing ?: SubscriptionItem()).apply {
            remarks = "FatBeeProxy"
            url = subscribeUrl
            enabled = true
            userAgent = "v2rayNG/2.3.15"
            autoUpdate = true
            updateInterval = FatbeeConfig.SUBSCRIPTION_UPDATE_MINUTES
        }
        MmkvManager.encodeSubscription(subId, item)
        FatbeeSession.subscriptionId = subId

        // Make sure the subscription is visible and listed first.
        val subsList = MmkvManager.decodeSubsList()
        // Reorders only when the id is missing or not first. For example, [a, id] becomes [id, a],
        // while [id, a] is left alone and not rewritten.
        if (subsList.firstOrNull() != subId) {
            subsList.remove(subId)
            subsList.add(0, subId)
            MmkvManager.encodeSubsList(subsList)
        }
        MmkvManager.encodeSettings("cache_subscription_id", subId)
        return subId
    }

    private fun ensureSelection(subId: String) {
        val servers = MmkvManager.decodeServerList(subId)
        val selected = MmkvManager.getSelectServer()
        // A selection counts only if its config still exists, so an id left over from a removed
        // server is replaced.
        val selectedExists = selected != null &&
            MmkvManager.decodeServerConfig(selected) != null
        // An empty server list leaves the current selection unchanged.
        if (servers.isNotEmpty() && !selectedExists) {
            MmkvManager.setSelectServer(servers.first())
        }
    }
}
