// Stand-in for the Sentry SDK's classes under the short names the app's build gave them.
package io.sentry

import android.util.Log
import io.sentry.protocol.t_2
import org.json.JSONObject
import java.util.UUID

enum class SentryLevel { WARNING, ERROR }

class SentryOptions {
    private val logger = AndroidLogger()

    fun getLogger(): AndroidLogger = logger
}

class AndroidLogger {
    fun m(level: SentryLevel, message: String, throwable: Throwable?) {
        when (level) {
            SentryLevel.WARNING -> Log.w("Sentry", message, throwable)
            SentryLevel.ERROR -> Log.e("Sentry", message, throwable)
        }
    }
}

class PropagationContext {
    val traceId = t_2()
    val spanId = Q1_2()
}

// A scope: q is its propagation context.
class L0_2 {
    val q = PropagationContext()
}

class Q1_2 {
    private val value = UUID.randomUUID().toString().replace("-", "").substring(0, 16)

    override fun toString() = value
}

// A span context; q is its origin. Its text is its JSON.
class O1_2(
    val traceId: t_2,
    val spanId: Q1_2,
    val operation: String,
    val parentSpanId: Q1_2?,
    val sampled: Boolean?
) {
    var q: String? = null

    override fun toString(): String = JSONObject()
        .put("trace_id", traceId.toString())
        .put("span_id", spanId.toString())
        .put("op", operation)
        .putOpt("parent_span_id", parentSpanId?.toString())
        .putOpt("sampled", sampled)
        .putOpt("origin", q)
        .toString()
}
