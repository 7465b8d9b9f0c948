// Stand-in for Flutter's BinaryMessenger, MethodCall and MethodChannel: calls travel in memory as MethodCall
// objects, from the Dart side to the channel's handler and from invokeMethod to the Dart side (no byte codec).
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listeners, by channel, for the calls that the platform side invokes. */
    val dartListeners = HashMap<String, (MethodCall) -> Unit>()

    /** A call from the Dart side on [channel]; [result] answers the caller. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>)[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Has no success or error, which Flutter's Result provides.
     */
    interface Result {
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartListeners[name]?.invoke(MethodCall(method, arguments))
    }
}
