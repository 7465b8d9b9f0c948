// Stand-in for the Flutter embedding's FlutterActivity (the Flutter host is not served): a plain Activity.
package io.flutter.embedding.android

import android.app.Activity

/**
 * A plain Activity here; Flutter's version creates and shows an engine.
 */
open class FlutterActivity : Activity()
