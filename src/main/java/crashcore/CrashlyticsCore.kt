/*
 * Tracks a session id and crash state. openSession creates the id, and enableExceptionHandling
 * puts a CrashHandler in front of the previous default uncaught-exception handler. SessionReporter
 * appends one line per non-fatal event to a file named after that event's session id.
 */
package crashcore

import crashmodel.EventMetadata
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class CrashlyticsCore(val controller: CrashlyticsController)

class CrashlyticsController(val sessionReporter: SessionReporter) {
    @Volatile
    private var sessionId: String? = null

    @Volatile
    var crashHandler: CrashHandler? = null
        private set

    /**
     * A random UUID without dashes, so 32 hex characters; getCurrentSessionId returns it until the
     * next call.
     */
    fun openSession(): String = UUID.randomUUID().toString().replace("-", "").also { sessionId = it }

    fun getCurrentSessionId(): String? = sessionId

    fun enableExceptionHandling() {
        // Read before replacing, so the new handler forwards each uncaught exception to the old
        // one.
        val handler = CrashHandler(Thread.getDefaultUncaughtExceptionHandler())
        Thread.setDefaultUncaughtExceptionHandler(handler)
        crashHandler = handler
    }
}

// Hands uncaught exceptions on to the handler that it replaced, flagging while it does.
class CrashHandler(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    val isHandlingException = AtomicBoolean()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        isHandlingException.set(true)
        try {
            previous?.uncaughtException(thread, throwable)
        } finally {
            isHandlingException.set(false)
        }
    }
}

// Appends each event as one line to its session's file in directory.
class SessionReporter(private val directory: File) {
    fun persistNonFatalEvent(
        error: Throwable,
        thread: Thread,
        type: String,
        metadata: EventMetadata,
        includeAllThreads: Boolean
    ) {
        val keys = metadata.customKeys.entries.joinToString(",") { "${it.key}=${it.value}" }
        // Each line holds the type, the time in seconds, the thread name, the error's full class
        // name and message, and the keys in braces, as in {screen=home}.
        File(directory, metadata.sessionId).appendText(
            "$type ${metadata.timestampSeconds} ${thread.name} ${error.javaClass.name}: ${error.message} {$keys}\n"
        )
    }
}
