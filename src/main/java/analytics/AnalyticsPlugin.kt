package analytics

import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsPlugin {
    // Set by the app once analytics is initialized.
    var analytics: FirebaseAnalytics? = null
}
