// Stand-in for the Flutter embedding's ActivityAware and ActivityPluginBinding: the binding hands on the host activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * Carries only the activity; Flutter's binding also registers result listeners.
 */
class ActivityPluginBinding(val activity: Activity)
