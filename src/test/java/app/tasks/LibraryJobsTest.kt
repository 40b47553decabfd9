/*
 * Tests jobs that drive library objects: a permission activity, a view transition and fragment
 * callbacks, a waiting handler, a replay recorder, Sentry task execution and scope caching. Sentry
 * failures are checked through a logger that records the level and message of each entry logged
 * with a throwable.
 */
package app.tasks

import android.app.Activity
import android.app.SharedElementCallback
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.*
import com.onesignal.core.activities.PermissionsActivity
import com.onesignal.core.internal.application.impl.a
import io.sentry.*
import io.sentry.android.replay.x_2
import io.sentry.android.replay.y_2
import io.sentry.cache.g_2
import io.sentry.flutter.SentryFlutterReplayRecorder
import io.sentry.protocol.SentryId
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private var ran = false

    private val logged = mutableListOf<String>()
    private val options = SentryOptions().apply {
        isDebug = true
        setLogger(object : ILogger {
            override fun log(level: SentryLevel, message: String, vararg args: Any?) {}
            // Only this overload records anything, as "LEVEL message", so logged holds just the
            // entries logged with a throwable argument.
            override fun log(level: SentryLevel, message: String, throwable: Throwable?) {
                logged += "$level $message"
            }
            override fun log(level: SentryLevel, throwable: Throwable?, message: String, vararg args: Any?) {}
            override fun isEnabled(level: SentryLevel?) = true
        })
    }

    @Test
    fun job6RecordsAGrantedPermission() {
        val activity = PermissionsActivity()
        DispatchTask(activity, arrayOf("android.permission.CAMERA"), intArrayOf(PackageManager.PERMISSION_GRANTED), 6).run()
        assertEquals(true, activity.granted)
    }

    @Test
    fun job7EndsTheTransitionAndCompletesTheEffect() {
        val child = View(context)
        val group = FrameLayout(context).apply { addView(child) }
        // startViewTransition keeps the removed child attached until the transition ends, so its
        // parent becomes null only if the job ends the transition.
        group.startViewTransition(child)
        group.removeView(child)
        val operation = G0_2(Fragment())
        DispatchTask(group, child, e_2(operation), 7).run()
        assertNull(child.parent)
        assertTrue(operation.isComplete)
    }

    @Test
    fun job8TellsTheOutgoingFragmentsCallbackOnPop() {
        val ended = mutableListOf<Any>()
        val incoming = Fragment()
        val outgoing = Fragment()
        // The incoming fragment's callback is an empty subclass, so only a call to the outgoing
        // fragment's callback gets recorded.
        incoming.setEnterSharedElementCallback(object : SharedElementCallback() {})
        outgoing.setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onSharedElementEnd(names: List<String>, views: List<View>, snapshots: List<View>?) {
                ended.addAll(names + views)
            }
        })
        val hero = View(context)
        DispatchTask(G0_2(incoming), G0_2(outgoing), n_2(true, mapOf("hero" to hero)), 8).run()
        // The expected names and views come from the single map entry, hero mapped to the view.
        assertEquals(listOf("hero", hero), ended)
    }

    @Test
    fun job10RunsTheRunnableAndRemovesTheHandler() {
        val handler = a()
        val service = a().apply { waitingHandlers.add(handler) }
        // This job takes three arguments and no job number. It must run the runnable and remove
        // handler from service's waitingHandlers.
        DispatchTask(service, Runnable { ran = true }, handler).run()
        assertTrue(ran)
        assertFalse(handler in service.waitingHandlers)
    }

    @Test
    fun job13CopiesTheWindowOrLogsTheFailure() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(view)
        // Idling the main looper lets the activity lay out the view before the job runs.
        shadowOf(Looper.getMainLooper()).idle()
        val recorder = x_2(options, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))
        recorder.v.set(true)
        // blank keeps q's shadow description from before the job, for comparison afterwards.
        val blank = shadowOf(recorder.q).description
        DispatchTask(recorder, activity.window, view, 13).run()
        // Idles the main looper again so any work queued there finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(recorder.v.get())
        assertNotEquals(blank, shadowOf(recorder.q).description)

        // After q.recycle(), the job must still leave v false and log exactly one warning.
        recorder.q.recycle()
        recorder.v.set(true)
        DispatchTask(recorder, activity.window, view, 13).run()
        assertFalse(recorder.v.get())
        assertEquals(listOf("WARNING Failed to capture replay recording"), logged)
    }

    @Test
    fun job14RunsTheTaskAndLogsItsFailureByName() {
        DispatchTask(Runnable { ran = true }, options, "flush").run()
        assertTrue(ran)
        DispatchTask(Runnable { throw IllegalStateException() }, options, "upload").run()
        // Only the failing task logs, and its message carries the task's name.
        assertEquals(listOf("ERROR Failed to execute task upload"), logged)
    }

    @Test
    fun job15WritesTheSpanContext() {
        options.cacheDirPath = Files.createTempDirectory("scope").toString()
        val trace = File(options.cacheDirPath, ".scope-cache/trace.json")
        val scope = Scope(options)
        DispatchTask(g_2(options), null, scope, 15).run()
        val written = JSONObject(trace.readText())
        assertEquals("auto", written.getString("origin"))
        // With no span context given, the written trace id must come from the scope's propagation
        // context, and the origin must be auto.
        assertEquals(scope.propagationContext.traceId.toString(), written.getString("trace_id"))

        val given = SpanContext(SentryId(), SpanId(), "http", null, null)
        // A given span context must replace that one, so its span id is written and the origin is
        // manual.
        DispatchTask(g_2(options), given, scope, 15).run()
        val rewritten = JSONObject(trace.readText())
        assertEquals(given.spanId.toString(), rewritten.getString("span_id"))
        assertEquals("manual", rewritten.getString("origin"))
    }

    @Test
    fun job16StartsTheRecorderWithTheIdAndConfig() {
        val recorder = SentryFlutterReplayRecorder()
        val config = y_2()
        // The id and the config object must be stored on the recorder as given.
        DispatchTask(recorder, "replay-1", config, 16).run()
        assertEquals("replay-1", recorder.replayId)
        assertSame(config, recorder.config)
    }
}
