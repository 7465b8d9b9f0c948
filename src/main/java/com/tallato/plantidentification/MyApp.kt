/*
 * Application entry point that initialises and starts the AppsFlyer SDK with a developer key after
 * base setup.
 */
package com.tallato.plantidentification

import base.BaseApplication
import com.appsflyer.AppsFlyerLib

class MyApp : BaseApplication() {
    override fun onCreate() {
        super.onCreate()

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this);
        AppsFlyerLib.getInstance().start(this);
    }
}
