/*
 * Declares how a font load reports bytes or a failure, and maps a TokenResult to a map with its
 * token under "token".
 */
package emoji

import user.TokenResult
import java.nio.ByteBuffer

abstract class LoaderCallback {
    abstract fun onLoaded(buffer: ByteBuffer)

    abstract fun onFailed(throwable: Throwable)

    companion object {
        fun toResultMap(result: TokenResult): Map<String, Any?> = mapOf("token" to result.token)
    }
}
