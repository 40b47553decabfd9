/*
 * Loads font bytes on an executor. ExecutorFontLoader fetches the font through FontsContract,
 * reads the first font's file and reports to a LoaderCallback. FontLoadCallback wraps a callback
 * so that a pool is shut down once the outcome is passed on.
 */
package fonts

import android.content.Context
import android.os.ParcelFileDescriptor
import android.provider.FontRequest
import android.provider.FontsContract
import emoji.LoaderCallback
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

interface FontLoader {
    fun load(callback: LoaderCallback)
}

// Fetches the requested font from its provider on executor and hands its bytes to the callback.
class ExecutorFontLoader(private val context: Context, private val request: FontRequest) : FontLoader {
    val lock = Any()
    var executor: Executor? = null

    override fun load(callback: LoaderCallback) {
        // executor must be set before load, or the !! throws NullPointerException on the calling
        // thread.
        val executor = synchronized(lock) { executor!! }
        executor.execute {
            val bytes = try {
                val result = FontsContract.fetchFonts(context, null, request)
                if (result.statusCode != FontsContract.FontFamilyResult.STATUS_OK) {
                    throw RuntimeException("fetchFonts failed (${result.statusCode})")
                }
                // An empty font list makes first() throw, which the catch turns into onFailed.
                val file = context.contentResolver.openFileDescriptor(result.fonts.first().uri, "r")!!
                ParcelFileDescriptor.AutoCloseInputStream(file).use { it.readBytes() }
            } catch (th: Throwable) {
                callback.onFailed(th)
                return@execute
            }
            // This call is outside the try, so an exception thrown by onLoaded is never also
            // reported through onFailed.
            callback.onLoaded(ByteBuffer.wrap(bytes))
        }
    }
}

// Passes the outcome on, then shuts the pool down, since no other load uses it.
class FontLoadCallback(private val callback: LoaderCallback, private val executor: ThreadPoolExecutor) :
    LoaderCallback() {
    override fun onLoaded(buffer: ByteBuffer) = thenShutDown { callback.onLoaded(buffer) }

    override fun onFailed(throwable: Throwable) = thenShutDown { callback.onFailed(throwable) }

    private inline fun thenShutDown(pass: () -> Unit) {
        try {
            pass()
        } finally {
            // This runs in finally, so the pool shuts down even when the wrapped callback throws.
            executor.shutdown()
        }
    }
}
