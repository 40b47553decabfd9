package app.tasks

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * Handler behind the listener proxy: arguments holds the InvocationRequest and the callback
 * Runnable. A listener call stores its argument at index as the request's result, then runs the
 * callback. Object's own methods are answered for the handler itself.
 */
open class ArgumentsProxyHandler(
    val invoker: ProxyInvoker,
    val arguments: Array<out Any?>,
    val index: Int
) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        if (method.declaringClass == Any::class.java) {
            return method.invoke(this, *args.orEmpty())
        }
        (arguments[0] as InvocationRequest).result = args?.getOrNull(index)
        (arguments[1] as Runnable).run()
        return null
    }
}

class ProxyCallbackHandler(invoker: ProxyInvoker, request: InvocationRequest, callback: Runnable) :
    ArgumentsProxyHandler(invoker, arrayOf(request, callback), 1)
