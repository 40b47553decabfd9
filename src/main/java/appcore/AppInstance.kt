/*
 * Keeps a process-wide registry of named apps. Constructing an AppInstance stores it under its
 * name, replacing any app already there. getInstance finds an app or throws IllegalStateException,
 * and after delete the app's data-collection check throws too.
 */
package appcore

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class AppOptions(val apiKey: String, val applicationId: String, val projectId: String?)

// A named app; creating one registers it under its name until it is deleted.
class AppInstance(val name: String, val options: AppOptions, private val dataCollectionEnabled: Boolean = true) {
    private val deleted = AtomicBoolean()

    init {
        instances[name] = this
    }

    fun isDataCollectionEnabled(): Boolean {
        checkNotDeleted()
        return dataCollectionEnabled
    }

    fun checkNotDeleted() {
        check(!deleted.get()) { "App $name was deleted" }
    }

    fun delete() {
        deleted.set(true)
        // The two-argument remove drops the entry only while it still maps to this app, so a newer
        // app registered under the same name stays.
        instances.remove(name, this)
    }

    companion object {
        private val instances = ConcurrentHashMap<String, AppInstance>()

        fun getInstance(name: String): AppInstance =
            instances[name] ?: throw IllegalStateException("App $name doesn't exist")

        fun getDefault(): AppInstance = getInstance("[DEFAULT]")
    }
}
