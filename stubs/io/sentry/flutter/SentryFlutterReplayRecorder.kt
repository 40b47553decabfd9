// Stand-in for the Sentry Flutter plugin's replay recorder.
package io.sentry.flutter

import io.sentry.android.replay.y_2

class SentryFlutterReplayRecorder {
    var replayId: String? = null
        private set
    var config: y_2? = null
        private set

    companion object {
        fun e(recorder: SentryFlutterReplayRecorder, replayId: String, config: y_2) {
            recorder.replayId = replayId
            recorder.config = config
        }
    }
}
