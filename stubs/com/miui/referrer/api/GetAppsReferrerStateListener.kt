// Stand-in for the GetApps referrer listener that AppsFlyer's SDK loads; with no client class the SDK skips it.
package com.miui.referrer.api

interface GetAppsReferrerStateListener {
    fun onGetAppsReferrerSetupFinished(responseCode: Int)

    fun onGetAppsServiceDisconnected()
}
