// Stand-in for the Sentry SDK's trace id.
package io.sentry.protocol

import java.util.UUID

class t_2 {
    private val value = UUID.randomUUID().toString().replace("-", "")

    override fun toString() = value
}
