package crashlytics

import appcore.AppInstance

class CrashlyticsPlugin {
    // Set by the app; null means the app's data-collection flag decides.
    var collectionEnabled: Boolean? = null

    companion object {
        fun collectionEnabledFor(plugin: CrashlyticsPlugin, app: AppInstance): Boolean =
            plugin.collectionEnabled ?: app.isDataCollectionEnabled()
    }
}
