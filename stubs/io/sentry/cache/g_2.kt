// Stand-in for the Sentry SDK's scope observer, whose own store is private: it stores through the SDK's public one.
package io.sentry.cache

import io.sentry.SentryOptions

class g_2(private val options: SentryOptions) {
    fun p(value: Any, fileName: String) = PersistingScopeObserver.store(options, value, fileName)
}
