// Stand-in for the Sentry SDK's PixelCopy listener.
package io.sentry.android.core.internal.util

import android.view.PixelCopy
import android.view.View
import io.sentry.android.replay.x_2

class h_2(val kind: Int, private val recorder: x_2, val view: View) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        // Ignores copyResult, unlike Sentry, which checks for failure.
        recorder.v.set(false)
    }
}
