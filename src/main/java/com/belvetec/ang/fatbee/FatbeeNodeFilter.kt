/*
 * Finds list entries whose remarks start with one of the fixed prefixes and deletes them from the
 * stored server list of the logged-in subscription.
 */
package com.belvetec.ang.fatbee

import com.belvetec.ang.handler.MmkvManager

/**
 * 过滤订阅返回的「假节点」——例如
 *   剩余流量：11.21 GB
 *   套餐到期：长期有效
 * 这种把订阅信息伪装成节点塞进列表的项，不是真实代理，不该显示。
 *
 * 只认「名字以已知前缀开头」这一条特征。
 */
object FatbeeNodeFilter {

    // 这些前缀出现的列表项视为订阅信息占位符
    private val INFO_NODE = Regex("^(剩余流量：|套餐到期：|距离下次重置剩余：|过滤掉\\d+条线路)")

    fun isInfoNode(remarks: String?): Boolean =
        remarks != null && INFO_NODE.containsMatchIn(remarks.trim())

    /** 把当前订阅列表里的假节点真删掉（持久化删除，不只是隐藏）。 */
    fun clean(subscriptionId: String) {
        // Only the subscription saved in FatbeeSession is cleaned; any other id, or none at all,
        // leaves storage untouched.
        if (subscriptionId != FatbeeSession.subscriptionId) return
        val infos = MmkvManager.decodeServerList(subscriptionId)
            .filter { isInfoNode(MmkvManager.decodeServerConfig(it)?.remarks) }
        if (infos.isNotEmpty()) {
            MmkvManager.removeServers(infos, subscriptionId)
        }
    }
}
