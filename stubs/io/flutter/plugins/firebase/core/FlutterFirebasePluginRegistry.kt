// Stand-in for the Flutter Firebase core plugin's registry of plugins.
package io.flutter.plugins.firebase.core

import appcore.AppInstance
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.ConcurrentHashMap

object FlutterFirebasePluginRegistry {
    private val plugins = ConcurrentHashMap<String, (AppInstance) -> Map<String, Any?>>()

    fun registerPlugin(channelName: String, constantsFor: (AppInstance) -> Map<String, Any?>) {
        plugins[channelName] = constantsFor
    }

    fun getPluginConstantsForFirebaseApp(app: AppInstance): Task<Map<String, Any?>> {
        // Runs synchronously on the caller's thread, unlike the plugin, which uses a thread pool.
        val source = TaskCompletionSource<Map<String, Any?>>()
        try {
            source.setResult(plugins.mapValues { it.value(app) })
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }
}
