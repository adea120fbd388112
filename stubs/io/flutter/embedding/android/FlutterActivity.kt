// Stand-in for the Flutter engine's activity: a plain Activity, as the engine and the app's own
// screens are not part of this code.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
