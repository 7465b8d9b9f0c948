/*
 * Checks under Robolectric that the running application is MyApp and that its startup left a
 * first_launch key in the appsflyer-data preferences.
 */
package com.tallato.plantidentification

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyAppTest {
    @Test
    fun startsMyAppWithAppsFlyer() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApp)
        // AppsFlyer's start() records the first launch.
        assertTrue(app.getSharedPreferences("appsflyer-data", 0).contains("first_launch"))
    }
}
