package crashguard

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

// Owners (objects or classes) that threw once are blocked, so the tasks that check them skip them.
object CrashGuard {
    private val blocked = ConcurrentHashMap.newKeySet<Any>()

    fun isBlocked(owner: Any): Boolean = blocked.contains(owner)

    fun handle(throwable: Throwable, owner: Any) {
        Log.e("CrashGuard", "Blocking $owner after a failure", throwable)
        blocked.add(owner)
    }
}
