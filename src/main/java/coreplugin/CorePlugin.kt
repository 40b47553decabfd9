/*
 * Holds the fields that describe an app, and maps AppOptions to apiKey, appId and projectId
 * entries, with applicationId stored as appId.
 */
package coreplugin

import appcore.AppOptions

class AppMessage {
    var name: String? = null
    var options: Map<String, Any?>? = null
    var dataCollectionEnabled: Boolean? = null
    var pluginConstants: Map<String, Any?>? = null
}

class CorePlugin {
    companion object {
        fun toOptionsMessage(options: AppOptions): Map<String, Any?> =
            mapOf("apiKey" to options.apiKey, "appId" to options.applicationId, "projectId" to options.projectId)
    }
}
