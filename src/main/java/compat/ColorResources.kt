package compat

import android.content.Context
import android.os.Build

object ColorResources {
    /**
     * From API 23 the context resolves the color against its theme. Older versions only have the
     * deprecated resources call.
     */
    fun getColor(context: Context, id: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.getColor(id)
        } else {
            @Suppress("DEPRECATION")
            context.resources.getColor(id)
        }
}
