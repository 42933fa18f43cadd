package com.belvetec.ang.fatbee

/**
 * Panel, website and subscription settings.
 */
object FatbeeConfig {

    /** Panel API origin; the system property fatbee.panel points it elsewhere. */
    val PANEL_URL: String
        get() = System.getProperty("fatbee.panel", "https://panel.sampleproxy.example").trimEnd(*charArrayOf())

    /** Suffix appended to account names that have no '@'. */
    val ACCOUNT_SUFFIX: String
        get() = "@sampleproxy.example"

    /** Marketing / sign-up site. */
    val WEBSITE_URL: String
        get() = "https://sampleproxy.example".trimEnd(*charArrayOf())

    /** Subscription remarks label; empty by default. */
    const val SUBSCRIPTION_REMARKS: String = ""

    /** HTTP User-Agent for fetching a node subscription; empty by default. */
    const val SUBSCRIPTION_USER_AGENT: String = ""

    /** Auto-refresh interval for the subscription, in minutes. */
    const val SUBSCRIPTION_UPDATE_MINUTES: Long = 360L

    /** Public open-source repository. */
    val SOURCE_URL: String
        get() = "https://github.com/sampleproxy/SampleProxy"

    const val ORIGINAL_PROJECT_URL: String = "https://github.com/sampleproxy/SampleProxy"

    fun webUrl(hashPath: String): String = "$PANEL_URL/#/$hashPath"
}
