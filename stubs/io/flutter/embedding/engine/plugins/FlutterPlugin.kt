// Stand-in for the Flutter embedding's FlutterPlugin: the binding hands the plugin the engine's messenger.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Carries only the messenger; Flutter's binding also gives context and engine.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
