/*
 * Tests jobs 0 and 1, which call a client method found by reflection and pass it a proxy of its
 * listener. The answer given to onAnswer must land in the request's result, and the callback must
 * run exactly once. Job 1 reaches the same client call through a params object built with the
 * client's builder.
 */
package app.tasks

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

interface AnswerListener {
    fun onAnswer(status: Int, answer: String)
}

class AnswerClient {
    fun ask(question: Any?, listener: AnswerListener) {
        // Object's own methods must not reach the callback.
        listener.hashCode()
        // The proxy stores onAnswer's second argument, because ProxyCallbackHandler reads index 1.
        listener.onAnswer(0, "answer to $question")
    }

    fun askWith(params: AnswerParams, listener: AnswerListener) = ask(params.question, listener)
}

class AnswerParams private constructor(val question: Any?) {
    class Builder {
        private var question: Any? = null

        fun setQuestion(value: Any?) = apply { question = value }

        fun build() = AnswerParams(question)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

@RunWith(RobolectricTestRunner::class)
class ReflectionJobsTest {
    private val listener = AnswerListener::class.java
    private var callbacks = 0
    private val callback = Runnable { callbacks++ }

    @Test
    fun job0CallsTheClientAndBringsItsAnswerBack() {
        val method = AnswerClient::class.java.getMethod("ask", Any::class.java, listener)
        val request = InvocationRequest("q0")
        DispatchTask(ProxyInvoker(AnswerClient::class.java, listener, method, AnswerClient()), request, callback, 0).run()
        assertEquals("answer to q0", request.result)
        // A count of 1 also shows that the hashCode call on the listener did not run the callback.
        assertEquals(1, callbacks)
    }

    @Test
    fun job1BuildsTheParamsThroughTheBuilder() {
        val builder = AnswerParams.Builder::class.java
        val invoker = ParamsProxyInvoker(
            AnswerClient::class.java, listener,
            AnswerClient::class.java.getMethod("askWith", AnswerParams::class.java, listener), AnswerClient(),
            AnswerParams::class.java, builder, AnswerParams::class.java.getMethod("newBuilder"),
            builder.getMethod("setQuestion", Any::class.java), builder.getMethod("build")
        )
        val request = InvocationRequest("q1")
        DispatchTask(invoker, request, callback, 1).run()
        assertEquals("answer to q1", request.result)
        assertEquals(1, callbacks)
    }
}
