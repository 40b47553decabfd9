// Stand-in for OneSignal's application service, which waits for the decor view.
package com.onesignal.core.internal.application.impl

import java.util.concurrent.ConcurrentHashMap

class a {
    val waitingHandlers: MutableSet<a> = ConcurrentHashMap.newKeySet()

    companion object {
        fun a(service: a, runnable: Runnable, handler: a) {
            service.waitingHandlers.remove(handler)
            runnable.run()
        }
    }
}
