package startup

import android.content.Context

// Loads the emoji font for context (job 9).
class EmojiFontLoader(val context: Context)
