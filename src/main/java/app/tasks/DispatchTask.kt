/*
 * Packs many unrelated small jobs into one Runnable: each instance carries a numeric task type and
 * up to three untyped inputs, and run() switches on that type, casts the inputs to the classes
 * that branch expects and does the work. The branches cover reflective listener-proxy calls
 * guarded by CrashGuard, login result handling, fragment transition endings, emoji font loading,
 * analytics and auth calls, replay capture, trace writing, Firebase app and messaging queries, and
 * non-fatal crash persistence. Many branches report through a TaskCompletionSource or callback and
 * catch exceptions, so most failures reach the waiting side as an error instead of escaping run().
 * Callers must pair each type with inputs of the matching classes, because a mismatch fails with
 * ClassCastException only when run() executes.
 */
package app.tasks

import analytics.AnalyticsPlugin
import appcore.AppInstance
import auth.AppReference
import auth.AuthHelpers
import auth.ResultCallback
import coreplugin.AppMessage
import coreplugin.CorePlugin
import crashcore.CrashlyticsCore
import crashguard.CrashGuard
import crashlytics.CrashlyticsPlugin
import crashmodel.EventMetadata
import emoji.FontProviderHelper
import emoji.LoaderCallback
import errors.ErrorMapper
import fonts.ExecutorFontLoader
import fonts.FontLoadCallback
import input.KeyEventHandler
import input.KeyEventInfo
import intents.IntentHandler
import login.LoginRequest
import login.LoginResponseHandler
import login.LoginResultHandler
import sdk.SdkException
import sdk.SdkServiceException
import startup.EmojiFontLoader

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.G0_2
import androidx.fragment.app.e_2
import androidx.fragment.app.n_2

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.core.activities.PermissionsActivity

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.firebase.crashlytics.FlutterError
import io.sentry.Scope
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.SpanContext
import io.sentry.android.core.internal.util.h_2
import io.sentry.android.replay.x_2
import io.sentry.android.replay.y_2
import io.sentry.cache.g_2
import io.sentry.flutter.SentryFlutterReplayRecorder

import java.lang.reflect.Proxy
import java.util.concurrent.ThreadPoolExecutor

// Runnable whose action is selected by taskType; target, primary and secondary are that action's inputs.
class DispatchTask : Runnable {
    /**
     * None of the three inputs is checked at construction; their meaning and required class come
     * only from the branch that taskType selects.
     */
    val target: Any?
    val secondary: Any?
    val primary: Any?
    val taskType : Int

    /**
     * The parameter order (target, primary, secondary) differs from the order of assignment below,
     * but each value is stored in its same-named field.
     */
    constructor(target: Any?, primary: Any?, secondary: Any?, taskType: Int) {
        this.target = target
        this.secondary = secondary
        this.primary = primary
        this.taskType = taskType
    }

    /**
     * Builds a type 10 task. It takes secondary before primary, then forwards them to the main
     * constructor in primary-then-secondary order.
     */
    constructor(
        target: com.onesignal.core.internal.application.impl.a,
        secondary: Runnable,
        primary: com.onesignal.core.internal.application.impl.a
    ) : this(target, primary, secondary, 10)

    /**
     * Builds a type 14 task, which runs the given Runnable and logs its failure through the
     * options' logger under the given name.
     */
    constructor(secondary: Runnable, target: SentryOptions, primary: String) : this(target, primary, secondary, 14)

    /**
     * A taskType outside 0 to 19 falls into the else branch, which casts target to
     * CrashlyticsCore, so an unexpected type fails with a cast error rather than being ignored.
     */
    override fun run() {
        when (taskType) {
            // Type 0 creates a dynamic proxy that implements the invoker's listener interface,
            // with ProxyCallbackHandler holding the request and callback. It then reflectively
            // calls the target method on the client, passing the request's argument and that
            // proxy.
            0 -> {
                val invoker = target as ProxyInvoker
                val request = primary as InvocationRequest
                val callback = secondary as Runnable
                // The whole step is skipped when CrashGuard blocks the invoker class. A failure
                // anywhere inside is reported against the class, while a failure to get the client
                // instance is reported against the invoker object.
                if (!CrashGuard.isBlocked(ProxyInvoker::class.java)) {
                    try {
                        val listenerClass = invoker.listenerClass
                        val classLoader = listenerClass.classLoader
                        val interfaces = arrayOf(listenerClass)
                        val host = ProxyCallbackHandler(invoker, request, callback)
                        val proxyInstance = Proxy.newProxyInstance(classLoader, interfaces, host)
                        val clientClass = invoker.clientClass
                        val targetMethod = invoker.targetMethod
                        // If the invoker is blocked or reading clientInstance throws, null is used
                        // as the receiver and the invocation below still goes ahead. Any error
                        // from that call is caught by the outer handler.
                        val clientInstance = if (!CrashGuard.isBlocked(invoker)) {
                            try {
                                invoker.clientInstance
                            } catch (th: Throwable) {
                                CrashGuard.handle(th, invoker)
                                null
                            }
                        } else {
                            null
                        }
                        ReflectionUtils.invokeMethod(clientClass, targetMethod, clientInstance, request.argument, proxyInstance)
                    } catch (th2: Throwable) {
                        CrashGuard.handle(th2, ProxyInvoker::class.java)
                    }
                }
            }
            // Type 1 follows the type 0 flow with two differences. The proxy handler gets the
            // request and callback as an array along with the constant 1, and the request's
            // argument is wrapped into a parameter object before the call.
            1 -> {
                val invoker = target as ParamsProxyInvoker
                val request = primary as InvocationRequest
                val callback = secondary as Runnable
                if (!CrashGuard.isBlocked(ParamsProxyInvoker::class.java)) {
                    try {
                        val listenerClass = invoker.listenerClass
                        val classLoader = listenerClass.classLoader
                        val interfaces = arrayOf(listenerClass)
                        val host = ArgumentsProxyHandler(invoker, arrayOf(request, callback), 1)
                        val proxyInstance = Proxy.newProxyInstance(classLoader, interfaces, host)
                        val clientClass = invoker.clientClass
                        val targetMethod = invoker.targetMethod
                        val clientInstance = if (!CrashGuard.isBlocked(invoker)) {
                            try {
                                invoker.clientInstance
                            } catch (th: Throwable) {
                                CrashGuard.handle(th, invoker)
                                null
                            }
                        } else {
                            null
                        }
                        val paramsBuilderClass = invoker.paramsBuilderClass
                        // Builds the parameter object for the call through its builder
                        val params = if (!CrashGuard.isBlocked(invoker)) {
                            try {
                                // This call has a null receiver. The builder it returns passes
                                // through the setter and then the build method, each result
                                // feeding the next call.
                                val builder = ReflectionUtils.invokeMethod(invoker.paramsClass, invoker.newBuilderMethod, null)
                                val withArgument = ReflectionUtils.invokeMethod(paramsBuilderClass, invoker.setterMethod, builder, request.argument)
                                ReflectionUtils.invokeMethod(paramsBuilderClass, invoker.buildMethod, withArgument)
                            } catch (th: Throwable) {
                                // A failure in any of the three builder steps leaves params null,
                                // and the target method is still invoked with that null.
                                CrashGuard.handle(th, invoker)
                                null
                            }
                        } else {
                            null
                        }
                        ReflectionUtils.invokeMethod(clientClass, targetMethod, clientInstance, params, proxyInstance)
                    } catch (th2: Throwable) {
                        CrashGuard.handle(th2, ParamsProxyInvoker::class.java)
                    }
                }
            }
            // Type 2 completes the task with null in the finally block even when handleIntent
            // throws, so waiters are released. The exception itself still propagates out of run().
            2 ->{
                val intent = primary as Intent
                val taskCompletionSource = secondary as TaskCompletionSource<*>
                val handler = target as IntentHandler
                try {
                    handler.handleIntent(intent)
                } finally {
                    taskCompletionSource.setResult(null)
                }
            }
            // Type 3 takes the key code and character code from the stored info and the timestamp
            // from the original KeyEvent.
            3 ->{
                val handler = target as KeyEventHandler
                val event = primary as KeyEventInfo
                handler.sendKeyEvent(false, event.keyCode, event.characterCode, (secondary as KeyEvent).eventTime)
            }
            // Type 4 reports the bundle when processing succeeds. On an SdkException it reports a
            // null bundle with that exception. Other exception types are not caught here.
            4 ->{
                val handler = target as LoginResultHandler
                val request = primary as LoginRequest
                val bundle = secondary as Bundle
                try {
                    handler.processResult(request, bundle)
                    handler.finishWithResult(request, bundle, null)
                } catch (th: SdkException) {
                    handler.finishWithResult(request, null, th)
                }
            }
            // Type 5 reports an SdkServiceException through its structured error: type, message,
            // and the numeric code converted to text. Any other SdkException supplies only its
            // message, with null type and code.
            5 ->{
                val handler = target as LoginResponseHandler
                val request = primary as LoginRequest
                val bundle = secondary as Bundle
                try {
                    handler.processResult(request, bundle)
                    handler.onSuccess(request, bundle)
                } catch (th: SdkServiceException) {
                    val error = th.error
                    handler.onError(request, error.type, error.errorMessage(), error.code.toString())
                } catch (th: SdkException) {
                    handler.onError(request, null, th.message, null)
                }
            }
            // Type 6 passes the requested permission names and their grant results unchanged to
            // the activity's static helper.
            6 -> {
                PermissionsActivity.a(target as PermissionsActivity, primary as Array<String>, secondary as IntArray)
            }
            // Type 7 ends the view's transition on the container first, then makes the follow-up
            // call on the stored object.
            7 -> {
                val viewGroup = target as ViewGroup
                val effect = secondary as e_2
                viewGroup.endViewTransition(primary as View)
                effect.c.a.c(effect)
            }
            // Type 8 uses the flag to pick which fragment's enter-transition callback is notified:
            // the one from primary when the flag is set, the one from target otherwise. Names and
            // views both come from the same entering map, so the two lists line up index by index.
            // A null callback means nothing is notified.
            8 -> {
                val effects = secondary as n_2
                val inFragment = (target as G0_2).c
                val outFragment = (primary as G0_2).c
                val callback = if (effects.o) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
                val shared = effects.enteringSharedElements
                callback?.onSharedElementEnd(shared.keys.toList(), shared.values.toList(), null)
            }
            // Type 9 installs the executor on the font loader under the loader's lock before
            // load() is called. A null font request is turned into an exception so it takes the
            // same failure path as other errors.
            9 -> {
                val loader = target as EmojiFontLoader
                val callback = primary as LoaderCallback
                val threadPoolExecutor = secondary as ThreadPoolExecutor
                try {
                    val fontRequest = FontProviderHelper.createRequest(loader.context)
                    if (fontRequest != null) {
                        val fontLoader = fontRequest.fontLoader as ExecutorFontLoader
                        synchronized(fontLoader.lock) {
                            fontLoader.executor = threadPoolExecutor
                        }
                        fontLoader.load(FontLoadCallback(callback, threadPoolExecutor))
                    } else {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                } catch (th: Throwable) {
                    callback.onFailed(th)
                    threadPoolExecutor.shutdown()
                }
            }
            // Type 10 forwards the stored objects to the static helper in target, secondary,
            // primary order.
            10 -> {
                com.onesignal.core.internal.application.impl.a.a(
                    target as com.onesignal.core.internal.application.impl.a,
                    secondary as Runnable,
                    primary as com.onesignal.core.internal.application.impl.a
                )
            }
            // Type 11 turns a null analytics instance into the same exception a lateinit access
            // would raise, and fails the task with it. A null string value is passed through as
            // is.
            11 -> {
                val plugin = target as AnalyticsPlugin
                val value = primary as String?
                val taskCompletionSource2 = secondary as TaskCompletionSource<*>
                try {
                    val analytics = plugin.analytics
                    if (analytics == null) {
                        throw UninitializedPropertyAccessException("lateinit property analytics has not been initialized")
                    }
                    analytics.a.zzO(value)
                    taskCompletionSource2.setResult(null)
                } catch (e: Exception) {
                    taskCompletionSource2.setException(e)
                }
            }
            // Type 12 reports an error at once when there is no current user. Otherwise
            // Tasks.await blocks this thread until the auth call completes. A null flag throws at
            // the non-null assertion and is reported through the same error callback.
            12 -> {
                val enabled = secondary as Boolean?
                val user = AuthHelpers.getCurrentUser(target as AppReference)
                val callback = primary as ResultCallback
                if (user == null) {
                    callback.error(ErrorMapper.noCurrentUser())
                } else {
                    try {
                        val booleanValue = enabled!!
                        callback.success(
                            LoaderCallback.toResultMap(
                                Tasks.await(
                                    FirebaseAuth.getInstance(
                                        AppInstance.getInstance(user.appName)
                                    ).i(user, booleanValue)
                                )
                            )
                        )
                    } catch (e: Exception) {
                        callback.error(ErrorMapper.fromException(e))
                    }
                }
            }
            // Type 13 clears one flag, then requests an asynchronous pixel copy of the window,
            // whose result goes to a listener built from the recorder and the view. If the request
            // throws, a warning is logged and a second flag is cleared.
            13 -> {
                val window = primary as Window
                val view = secondary as View
                val recorder = target as x_2
                try {
                    recorder.t.set(false)
                    PixelCopy.request(
                        window,
                        recorder.q,
                        h_2(1, recorder, view),
                        recorder.c.b
                    )
                } catch (th: Throwable) {
                    recorder.b.getLogger().log(SentryLevel.WARNING, "Failed to capture replay recording", th)
                    recorder.v.set(false)
                }
            }
            // Type 14 catches any Throwable from the wrapped task, including Errors, logs it at
            // ERROR level with the task name, and then swallows it so it never leaves run().
            14 ->{
                val runnable = secondary as Runnable
                val options = target as SentryOptions
                val taskName = primary as String
                try {
                    runnable.run()
                } catch (th: Throwable) {
                    options.getLogger().log(SentryLevel.ERROR, "Failed to execute task $taskName", th)
                }
            }
            // Type 15 writes a span context under the name trace.json. When none is supplied, one
            // is built from the scope's propagation trace and span ids, with operation "default"
            // and no parent span.
            15 ->{
                val observer = target as g_2
                var spanContext: SpanContext? = primary as SpanContext?
                if (spanContext == null) {
                    val propagationContext = (secondary as Scope).propagationContext
                    spanContext = SpanContext(
                        propagationContext.traceId,
                        propagationContext.spanId,
                        "default",
                        null,
                        null
                    )
                    // Only contexts built here get the origin "auto"; a supplied context is written
                    // unchanged.
                    spanContext.origin = "auto"
                    observer.p(spanContext, "trace.json")
                } else {
                    observer.p(spanContext, "trace.json")
                }
            }
            // Type 16 forwards the replay id and the stored object to the recorder's static
            // helper.
            16 -> {
                val replayId = primary as String
                SentryFlutterReplayRecorder.e(target as SentryFlutterReplayRecorder, replayId, secondary as y_2)
            }
            // Type 17 fills a message with the app's name, options, data-collection flag and
            // plugin constants. Tasks.await blocks until the plugin constants are gathered. A null
            // name or null constants fails the task with IllegalStateException.
            17 -> {
                val app = primary as AppInstance
                val taskCompletionSource3 = secondary as TaskCompletionSource<Any?>
                try {
                    // Deletion is checked before each read of the app, so a deleted app fails here
                    // and its exception goes to the task.
                    app.checkNotDeleted()
                    val name = app.name
                    app.checkNotDeleted()
                    val options = CorePlugin.toOptionsMessage(app.options)
                    val dataCollectionEnabled = app.isDataCollectionEnabled()
                    val pluginConstants = Tasks.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app))
                    val message = AppMessage()
                    if (name != null) {
                        message.name = name
                        message.options = options
                        message.dataCollectionEnabled = dataCollectionEnabled
                        if (pluginConstants != null) {
                            message.pluginConstants = pluginConstants
                            taskCompletionSource3.setResult(message)
                        } else {
                            throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                        }
                    } else {
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                } catch (e: Exception) {
                    taskCompletionSource3.setException(e)
                }
            }
            // Type 18 returns an empty map for any app whose name is not "[DEFAULT]". For the
            // default app the collection flag is read through AppInstance.getDefault() rather than
            // the passed app.
            18 -> {
                val taskCompletionSource4 = primary as TaskCompletionSource<Any?>
                val app = secondary as AppInstance
                val plugin = target as CrashlyticsPlugin
                try {
                    val map: MutableMap<String, Any> = HashMap(6)
                    app.checkNotDeleted()
                    if (app.name == "[DEFAULT]") {
                        map["isCrashlyticsCollectionEnabled"] =
                            CrashlyticsPlugin.collectionEnabledFor(plugin, AppInstance.getDefault())
                    }
                    taskCompletionSource4.setResult(map)
                } catch (e: Exception) {
                    taskCompletionSource4.setException(e)
                }
            }
            // Type 19 requires an "enabled" entry holding a Boolean. A missing key throws at the
            // non-null assertion and a wrong type throws at the cast, and both fail the task. The
            // returned flag is read back from messaging after it is set.
            19 ->{
                val arguments = primary as Map<*, *>
                val taskCompletionSource5 = secondary as TaskCompletionSource<Any?>
                try {
                    val messaging: FirebaseMessaging = FirebaseMessaging.getInstance()
                    val enabled = arguments["enabled"]!!
                    messaging.setAutoInitEnabled(enabled as Boolean)
                    val map: MutableMap<String?, Any?> = HashMap(10)
                    map["isAutoInitEnabled"] = messaging.autoInit.isEnabled()
                    taskCompletionSource5.setResult(map)
                } catch (e: Exception) {
                    taskCompletionSource5.setException(e)
                }
            }
            else -> {
                // Every other type persists a non-fatal Flutter error for the open session. The
                // current time is cut to whole seconds by integer division, for example 12345678
                // ms becomes 12345 s.
                val controller = (target as CrashlyticsCore).controller
                val thread = Thread.currentThread()

                val time = System.currentTimeMillis()
                val crashHandler = controller.crashHandler
                // Nothing is written while an installed crash handler reports it is already
                // handling an exception. With no handler installed, the event is still written.
                if (crashHandler == null || !crashHandler.isHandlingException.get()) {
                    val timestampSeconds = time / 1000
                    val sessionId: String? = controller.getCurrentSessionId()
                    if (sessionId != null) {
                        // The map from secondary is stored in the metadata together with the
                        // session id and the timestamp in seconds.
                        val metadata = EventMetadata(sessionId, timestampSeconds, secondary as Map<*, *>)
                        val reporter = controller.sessionReporter
                        val message = "Persisting non-fatal event for session $sessionId"
                        // The message is built but logged only when verbose logging is enabled for
                        // the tag.
                        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                            Log.v("FirebaseCrashlytics", message)
                        }
                        // The event is written with the calling thread and the type "error".
                        // Without an open session, only a warning is logged and the error is
                        // dropped.
                        reporter.persistNonFatalEvent(primary as FlutterError, thread, "error", metadata, false)
                    } else {
                        Log.w(
                            "FirebaseCrashlytics",
                            "Tried to write a non-fatal exception while no session was open."
                        )
                    }
                }
            }
        }
    }
}
