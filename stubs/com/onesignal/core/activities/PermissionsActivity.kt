// Stand-in for OneSignal's permission request activity.
package com.onesignal.core.activities

import android.app.Activity
import android.content.pm.PackageManager

class PermissionsActivity : Activity() {
    // Whether the first requested permission was granted; null until results arrive.
    var granted: Boolean? = null

    companion object {
        fun a(activity: PermissionsActivity, permissions: Array<String>, grantResults: IntArray) {
            activity.granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        }
    }
}
