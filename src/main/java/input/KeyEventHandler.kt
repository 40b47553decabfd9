/*
 * Declares the key event sink and the stored key's codes.
 */
package input

interface KeyEventHandler {
    fun sendKeyEvent(down: Boolean, keyCode: Int, character: Int, eventTime: Long)
}

// The stored key.
class KeyEventInfo(val keyCode: Int, val characterCode: Int)
