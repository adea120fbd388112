// Stand-in for the widget plugin's launch intent: the PendingIntent that opens the app from a widget.
package es.antonborri.home_widget

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object HomeWidgetLaunchIntent {
    /**
     * Starts activityClass with uri as the intent's data. Intents with other uris don't match, so
     * each widget kind keeps its own PendingIntent under the same request code.
     */
    fun getActivity(context: Context, activityClass: Class<out Activity>, uri: Uri): PendingIntent {
        val intent = Intent(context, activityClass).apply { data = uri }
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }
}
