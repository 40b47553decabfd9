/*
 * Tests jobs 2 to 5 with recording handlers. Each call appends its arguments to calls, so one list
 * comparison checks which methods ran, in what order and with which values. The login handlers
 * throw the given SdkException from processResult, or return normally when it is null.
 */
package app.tasks

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.google.android.gms.tasks.TaskCompletionSource
import input.*
import intents.IntentHandler
import login.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.*

@RunWith(RobolectricTestRunner::class)
class HandlerJobsTest {
    private val request = LoginRequest()
    private val bundle = Bundle()
    private val calls = mutableListOf<List<Any?>>()

    private fun resultHandler(failure: SdkException?) = object : LoginResultHandler {
        override fun processResult(request: LoginRequest, bundle: Bundle) = failure?.let { throw it } ?: Unit

        override fun finishWithResult(request: LoginRequest, bundle: Bundle?, error: SdkException?) {
            calls += listOf(bundle, error)
        }
    }

    private fun responseHandler(failure: SdkException?) = object : LoginResponseHandler {
        override fun processResult(request: LoginRequest, bundle: Bundle) = failure?.let { throw it } ?: Unit

        override fun onSuccess(request: LoginRequest, bundle: Bundle) {
            calls += listOf(bundle)
        }

        override fun onError(request: LoginRequest, type: String?, message: String?, code: String?) {
            calls += listOf(type, message, code)
        }
    }

    @Test
    fun job2CompletesTheTaskEvenWhenTheHandlerThrows() {
        val intent = Intent("open")
        var handled: Intent? = null
        val source = TaskCompletionSource<Any?>()
        DispatchTask(IntentHandler { handled = it }, intent, source, 2).run()
        assertSame(intent, handled)
        assertTrue(source.task.isComplete)

        val failing = TaskCompletionSource<Any?>()
        assertThrows(IllegalStateException::class.java) {
            // The handler's exception propagates out of run, yet the task must still be complete
            // afterwards.
            DispatchTask(IntentHandler { throw IllegalStateException() }, intent, failing, 2).run()
        }
        assertTrue(failing.task.isComplete)
    }

    @Test
    fun job3SendsKeyUpWithTheStoredKeyAndTheEventTime() {
        val handler = object : KeyEventHandler {
            override fun sendKeyEvent(down: Boolean, keyCode: Int, character: Int, eventTime: Long) {
                calls += listOf(down, keyCode, character, eventTime)
            }
        }
        // The event has key code 30, down time 1000 and event time 2500. The handler must still
        // get a key up carrying the stored codes 29 and 97, with the event time 2500.
        DispatchTask(handler, KeyEventInfo(29, 97), KeyEvent(1000L, 2500L, KeyEvent.ACTION_DOWN, 30, 0), 3).run()
        assertEquals(listOf(listOf(false, 29, 97, 2500L)), calls)
    }

    @Test
    fun job4FinishesOnceWithTheBundleOrTheError() {
        DispatchTask(resultHandler(null), request, bundle, 4).run()
        val error = SdkException("denied")
        DispatchTask(resultHandler(error), request, bundle, 4).run()
        // Without a failure, finishWithResult gets the bundle and no error; with one, it gets no
        // bundle and the error, once each.
        assertEquals(listOf(listOf(bundle, null), listOf(null, error)), calls)
    }

    @Test
    fun job5ReportsSuccessOrTheErrorsParts() {
        DispatchTask(responseHandler(null), request, bundle, 5).run()
        DispatchTask(responseHandler(SdkServiceException(RequestError("OAuthException", "bad token", 190))), request, bundle, 5).run()
        DispatchTask(responseHandler(SdkException("offline")), request, bundle, 5).run()
        // A service exception yields its type, message and code, with the Int code 190 passed as
        // the string "190"; a plain SdkException yields only its message.
        assertEquals(listOf(listOf(bundle), listOf("OAuthException", "bad token", "190"), listOf(null, "offline", null)), calls)
    }
}
