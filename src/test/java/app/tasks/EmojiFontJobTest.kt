/*
 * Tests job 9, the emoji font load. With no matching provider the callback receives a failure.
 * With a system package serving EmojiFontProvider, it receives exactly the bytes written to the
 * cache file. The provider answers every query with one font row and serves that file for any URI,
 * so the bytes can be compared directly.
 */
package app.tasks

import android.content.*
import android.content.pm.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.FontsContract
import emoji.LoaderCallback
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import startup.EmojiFontLoader
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.*

class EmojiFontProvider : ContentProvider() {
    override fun onCreate() = true

    // The result code 0 is FontsContract.Columns.RESULT_CODE_OK. The file id is not checked, since
    // openFile ignores the URI.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(BaseColumns._ID, FontsContract.Columns.FILE_ID, FontsContract.Columns.RESULT_CODE))
            .apply { addRow(arrayOf(1, 7, 0)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "emoji.ttf"), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class EmojiFontJobTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * load waits for this pool to terminate, so the job must shut it down after delivering its
     * outcome.
     */
    private val pool = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue())
    private var loaded: ByteArray? = null
    private var failure: Throwable? = null
    private val callback = object : LoaderCallback() {
        override fun onLoaded(buffer: ByteBuffer) {
            // Copies the buffer's remaining bytes into an array, so the assertion compares plain
            // arrays.
            loaded = ByteArray(buffer.remaining()).also { buffer.get(it) }
        }

        override fun onFailed(throwable: Throwable) {
            failure = throwable
        }
    }

    private fun load() {
        DispatchTask(EmojiFontLoader(context), callback, pool, 9).run()
        // awaitTermination returns false if the pool still runs after ten seconds. Once it returns
        // true, the callback has already set loaded or failure.
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS))
    }

    @Test
    fun job9FailsWithoutAProvider() {
        load()
        assertEquals("EmojiCompat font provider not available on this device.", failure?.message)
    }

    @Test
    fun job9LoadsTheFontThatTheSystemProviderServes() {
        val font = byteArrayOf(0, 1, 0, 0, 42)
        File(context.cacheDir, "emoji.ttf").writeBytes(font)
        // FLAG_SYSTEM is set because FontProviderHelper skips providers of non-system apps.
        val appInfo = ApplicationInfo().apply { packageName = "fonts.system"; flags = ApplicationInfo.FLAG_SYSTEM }
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = "fonts.system"; applicationInfo = appInfo })
        val provider = ProviderInfo().apply {
            authority = "fonts.system.emoji"
            packageName = "fonts.system"
            name = EmojiFontProvider::class.java.name
            applicationInfo = appInfo
        }
        packageManager.addOrUpdateProvider(provider)
        // The provider is found only through this filter for the emoji font action.
        packageManager.addIntentFilterForProvider(
            ComponentName("fonts.system", provider.name),
            IntentFilter("androidx.content.action.LOAD_EMOJI_FONT")
        )
        // Creates the provider and attaches it under its authority, so the content resolver can
        // reach it.
        Robolectric.buildContentProvider(EmojiFontProvider::class.java).create(provider)
        load()
        assertEquals(null, failure)
        assertArrayEquals(font, loaded)
    }
}
