/*
 * Finds a content provider in a system app that answers the emoji font action. It turns that
 * provider into a FontRequest and an ExecutorFontLoader that fetches the font from it; a null
 * result means no such provider exists.
 */
package emoji

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.FontRequest
import fonts.ExecutorFontLoader
import fonts.FontLoader

class FontRequestConfig(val fontLoader: FontLoader)

object FontProviderHelper {
    // The first system app's content provider that answers the emoji font action, or null.
    fun createRequest(context: Context): FontRequestConfig? {
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .mapNotNull { it.providerInfo }
            .firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
            ?: return null
        val request = FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font")
        // The loader is created with no executor, so one has to be set on it before load is
        // called.
        return FontRequestConfig(ExecutorFontLoader(context, request))
    }
}
