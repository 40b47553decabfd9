// Stand-in for the Sentry SDK's session replay screenshot recorder and its config.
package io.sentry.android.replay

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import io.sentry.SentryOptions
import java.util.concurrent.atomic.AtomicBoolean

class MainLooperHandler {
    val b = Handler(Looper.getMainLooper())
}

class x_2(val b: SentryOptions, val q: Bitmap) {
    val c = MainLooperHandler()
    val t = AtomicBoolean()
    val v = AtomicBoolean()
}

class y_2
