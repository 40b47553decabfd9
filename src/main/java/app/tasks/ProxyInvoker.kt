package app.tasks

import java.lang.reflect.Method

// A client method found at run time, called with a proxy of the client's listener interface.
open class ProxyInvoker(
    val clientClass: Class<*>,
    val listenerClass: Class<*>,
    val targetMethod: Method,
    val clientInstance: Any?
)

// A ProxyInvoker whose call takes a parameter object built through the client's builder.
class ParamsProxyInvoker(
    clientClass: Class<*>,
    listenerClass: Class<*>,
    targetMethod: Method,
    clientInstance: Any?,
    val paramsClass: Class<*>,
    val paramsBuilderClass: Class<*>,
    val newBuilderMethod: Method,
    val setterMethod: Method,
    val buildMethod: Method
) : ProxyInvoker(clientClass, listenerClass, targetMethod, clientInstance)

// What the caller wants passed to the client, and the answer that the listener brings back.
class InvocationRequest(val argument: Any?) {
    @Volatile
    var result: Any? = null
}
