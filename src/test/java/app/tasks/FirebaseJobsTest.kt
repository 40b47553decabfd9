/*
 * Tests jobs 11, 12, 17, 18 and 19 of DispatchTask, plus the non-fatal error job 20. Most tests
 * pass a TaskCompletionSource and read its task, expecting failures to land on that task rather
 * than be thrown from run. Job 12 reports to a ResultCallback instead. The last test checks that
 * an error is written to its session file only while a session is open and no crash is being
 * handled.
 */
package app.tasks

import analytics.AnalyticsPlugin
import appcore.AppInstance
import appcore.AppOptions
import auth.AppReference
import auth.ResultCallback
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import coreplugin.AppMessage
import crashcore.*
import crashlytics.CrashlyticsPlugin
import errors.AuthError
import internaluser.DefaultUser
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.firebase.crashlytics.FlutterError
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FirebaseJobsTest {
    private val options = AppOptions("key", "1:app", "project")
    private val answers = mutableListOf<Any?>()
    private val callback = object : ResultCallback {
        override fun success(result: Any?) {
            answers += result
        }

        override fun error(error: Throwable) {
            // The cast makes any error that is not an AuthError fail the test; only the code is
            // kept for the comparison.
            answers += (error as AuthError).code
        }
    }

    // Runs the job with a TaskCompletionSource as secondary and gives its task.
    private fun task(target: Any?, primary: Any?, taskType: Int) =
        TaskCompletionSource<Any?>().also { DispatchTask(target, primary, it, taskType).run() }.task

    @Test
    fun job11SetsTheUserIdOrFailsUninitialized() {
        val plugin = AnalyticsPlugin()
        plugin.analytics = FirebaseAnalytics()
        assertTrue(task(plugin, "user-1", 11).run { isComplete && exception == null })
        assertEquals("user-1", plugin.analytics!!.a.userId)
        // A plugin whose analytics is still null must yield a task that failed with
        // UninitializedPropertyAccessException, not an exception from run.
        assertTrue(task(AnalyticsPlugin(), "user-2", 11).exception is UninitializedPropertyAccessException)
    }

    @Test
    fun job12GivesTheTokenOrAnError() {
        val app = AppReference("auth-app")
        // Constructing the AppInstance registers it under "auth-app", which
        // AuthHelpers.getCurrentUser needs to find the app by name.
        val auth = FirebaseAuth.getInstance(AppInstance("auth-app", options))
        DispatchTask(app, callback, false, 12).run()
        auth.currentUser = DefaultUser("auth-app", "id-token")
        DispatchTask(app, callback, true, 12).run()
        DispatchTask(app, callback, null, 12).run()
        // Expected in order: NO_CURRENT_USER before a user is set, then the token map for the call
        // with true, then UNKNOWN when the third argument is null.
        assertEquals(listOf("NO_CURRENT_USER", mapOf("token" to "id-token"), "UNKNOWN"), answers)
    }

    @Test
    fun job17DescribesTheAppOrFailsForADeletedOne() {
        val app = AppInstance("core-app", options, false)
        // The registered constants depend on the app's name, so the expected map shows which app
        // they were built for.
        FlutterFirebasePluginRegistry.registerPlugin("plugins/test") { mapOf("for" to it.name) }
        val message = task(null, app, 17).result as AppMessage
        assertEquals("core-app", message.name)
        assertEquals(mapOf("apiKey" to "key", "appId" to "1:app", "projectId" to "project"), message.options)
        assertEquals(false, message.dataCollectionEnabled)
        assertEquals(mapOf("plugins/test" to mapOf("for" to "core-app")), message.pluginConstants)
        app.delete()
        // After delete, the job's task fails with IllegalStateException, the type that
        // checkNotDeleted throws.
        assertTrue(task(null, app, 17).exception is IllegalStateException)
    }

    @Test
    fun job18GivesTheCollectionFlagForTheDefaultAppOnly() {
        val plugin = CrashlyticsPlugin()
        // The constants' task is the primary here.
        fun constants(app: AppInstance) = TaskCompletionSource<Any?>().also { DispatchTask(plugin, it, app, 18).run() }.task.result
        val flag = "isCrashlyticsCollectionEnabled"
        // The plugin's collectionEnabled is still null here, and the flag must match the app's
        // false data-collection setting.
        assertEquals(mapOf(flag to false), constants(AppInstance("[DEFAULT]", options, false)))
        plugin.collectionEnabled = true
        assertEquals(mapOf(flag to true), constants(AppInstance.getDefault()))
        assertEquals(emptyMap<String, Any>(), constants(AppInstance("other-app", options)))
    }

    @Test
    fun job19SetsAutoInitAndReportsIt() {
        assertEquals(mapOf("isAutoInitEnabled" to false), task(null, mapOf("enabled" to false), 19).result)
        // Without an "enabled" entry, the task fails with NullPointerException.
        assertTrue(task(null, emptyMap<String, Any>(), 19).exception is NullPointerException)
    }

    @Test
    fun nonFatalErrorIsPersistedOnlyUnderAnOpenSessionAndOutsideACrash() {
        val directory = Files.createTempDirectory("sessions").toFile()
        val controller = CrashlyticsController(SessionReporter(directory))
        val persist = DispatchTask(CrashlyticsCore(controller), FlutterError("boom"), mapOf("screen" to "home"), 20)
        persist.run()
        // No session is open yet, so no file may be written.
        assertEquals(0, directory.list()!!.size)
        val session = controller.openSession()
        val before = System.currentTimeMillis() / 1000
        persist.run()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is process-wide, so the test swaps in one that persists and restores
        // the old one in finally. enableExceptionHandling then puts a CrashHandler in front of it.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> persist.run() }
        try {
            controller.enableExceptionHandling()
            // The CrashHandler sets isHandlingException while it forwards to the handler that
            // calls persist.run(), and that run must not write a second line.
            controller.crashHandler!!.uncaughtException(Thread.currentThread(), RuntimeException())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val lines = File(directory, session).readLines()
        assertEquals(1, lines.size)
        val (type, seconds) = lines[0].split(" ")
        assertEquals("error", type)
        assertTrue(seconds.toLong() in before..System.currentTimeMillis() / 1000)
        // The writer uses the error's full class name, so endsWith matches its simple name
        // followed by the message and keys.
        assertTrue(lines[0].endsWith("FlutterError: boom {screen=home}"))
    }
}
