/*
 * A fun interface, so a lambda can serve as the handler.
 */
package intents

import android.content.Intent

fun interface IntentHandler {
    fun handleIntent(intent: Intent)
}
