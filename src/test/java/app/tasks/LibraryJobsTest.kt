package app.tasks

import android.app.Activity
import android.app.SharedElementCallback
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.util.Log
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
import io.sentry.protocol.t_2
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private var ran = false

    private fun sentryLog(level: Int) = ShadowLog.getLogsForTag("Sentry").filter { it.type == level }.map { it.msg }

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
        incoming.setEnterSharedElementCallback(object : SharedElementCallback() {})
        outgoing.setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onSharedElementEnd(names: List<String>, views: List<View>, snapshots: List<View>?) {
                ended.addAll(names + views)
            }
        })
        val hero = View(context)
        DispatchTask(G0_2(incoming), G0_2(outgoing), n_2(true, mapOf("hero" to hero)), 8).run()
        assertEquals(listOf("hero", hero), ended)
    }

    @Test
    fun job10RunsTheRunnableAndRemovesTheHandler() {
        val handler = a()
        val service = a().apply { waitingHandlers.add(handler) }
        DispatchTask(service, Runnable { ran = true }, handler).run()
        assertTrue(ran)
        assertFalse(handler in service.waitingHandlers)
    }

    @Test
    fun job13CopiesTheWindowOrLogsTheFailure() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        val recorder = x_2(SentryOptions(), Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))
        recorder.v.set(true)
        val blank = shadowOf(recorder.q).description
        DispatchTask(recorder, activity.window, view, 13).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(recorder.v.get())
        assertNotEquals(blank, shadowOf(recorder.q).description)

        recorder.q.recycle()
        recorder.v.set(true)
        DispatchTask(recorder, activity.window, view, 13).run()
        assertFalse(recorder.v.get())
        assertEquals(listOf("Failed to capture replay recording"), sentryLog(Log.WARN))
    }

    @Test
    fun job14RunsTheTaskAndLogsItsFailureByName() {
        DispatchTask(Runnable { ran = true }, SentryOptions(), "flush").run()
        assertTrue(ran)
        DispatchTask(Runnable { throw IllegalStateException() }, SentryOptions(), "upload").run()
        assertEquals(listOf("Failed to execute task upload"), sentryLog(Log.ERROR))
    }

    @Test
    fun job15WritesTheSpanContext() {
        val directory = Files.createTempDirectory("scope").toFile()
        val trace = File(directory, "trace.json")
        val scope = L0_2()
        DispatchTask(g_2(directory), null, scope, 15).run()
        val written = JSONObject(trace.readText())
        assertEquals("auto", written.getString("origin"))
        assertEquals(scope.q.traceId.toString(), written.getString("trace_id"))

        val given = O1_2(t_2(), Q1_2(), "http", null, true)
        DispatchTask(g_2(directory), given, scope, 15).run()
        assertEquals(given.toString(), trace.readText())
        assertFalse(JSONObject(trace.readText()).has("origin"))
    }

    @Test
    fun job16StartsTheRecorderWithTheIdAndConfig() {
        val recorder = SentryFlutterReplayRecorder()
        val config = y_2()
        DispatchTask(recorder, "replay-1", config, 16).run()
        assertEquals("replay-1", recorder.replayId)
        assertSame(config, recorder.config)
    }
}
