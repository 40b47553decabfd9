package app.tasks

import java.lang.reflect.Method

object ReflectionUtils {
    // obj is null for a static method.
    fun invokeMethod(clazz: Class<*>, method: Method, obj: Any?, vararg args: Any?): Any? =
        method.invoke(clazz.cast(obj), *args)
}
