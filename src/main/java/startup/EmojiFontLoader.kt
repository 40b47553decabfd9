package startup

import android.content.Context

// Loads the emoji font for context.
class EmojiFontLoader(val context: Context)
