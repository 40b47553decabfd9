// Stand-in for the Sentry SDK's scope observer that persists scope values to files.
package io.sentry.cache

import java.io.File

class g_2(private val directory: File) {
    fun p(value: Any, fileName: String) {
        File(directory, fileName).writeText(value.toString())
    }
}
