/*
 * Renders a home-screen widget showing today's worked time from values read out of widgetData. For
 * each widget id, onUpdate wires a tap on the container to open MainActivity and the refresh
 * button to an update broadcast for that id. It then picks one of three texts: "00:00" when no
 * date is stored or the date is not today, a live HH:MM:SS total while a session is running, or
 * the stored HH:MM total otherwise.
 */
package br.com.jalrivan.punch_in

import res.R
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.format.DateUtils
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import io.flutter.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue

class WorkedTimeWidgetProvider : HomeWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray, widgetData: SharedPreferences) {
        appWidgetIds.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.worked_time_widget).apply {
                val configIntent = HomeWidgetLaunchIntent.getActivity(context,
                    MainActivity::class.java,
                    Uri.parse("myAppWidget://worked_time")
                )
                setOnClickPendingIntent(R.id.widget_container, configIntent)

                // The refresh button asks this provider to update only this one widget id, so the
                // text is recomputed.
                val backgroundIntent = Intent(context, WorkedTimeWidgetProvider::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                }
                // Using widgetId as the request code keeps each widget's PendingIntent distinct,
                // so one refresh button does not reuse another widget's extras.
                val backgroundPendingIntent = PendingIntent.getBroadcast(context,
                    widgetId,
                    backgroundIntent,
                    PendingIntent.FLAG_IMMUTABLE)
                setOnClickPendingIntent(R.id.refresh_button, backgroundPendingIntent)
            }

            // The keys are read as follows: from_date as yyyyMMdd, last_time as epoch milliseconds
            // and worked_time as seconds. The defaults cover a missing key.
            val fromDateData = widgetData.getString("from_date", "")
            val isRunningData = widgetData.getBoolean("is_running", false)
            val lastTimeData = widgetData.getString("last_time", "0")
            val workedTimeData = widgetData.getString("worked_time", "0")

            Log.i("WorkedTimeWidgetProvider", "fromDateData: ${fromDateData}")
            Log.i("WorkedTimeWidgetProvider", "isRunningData: ${isRunningData}")
            Log.i("WorkedTimeWidgetProvider", "lastTimeData: ${lastTimeData}")
            Log.i("WorkedTimeWidgetProvider", "workedTimeData: ${workedTimeData}")

            val workedSeconds: Long = workedTimeData!!.toLong()
            // The absolute value feeds only the stopped display, so a negative stored total shows
            // the same as its positive.
            val workedSecondsAbs = workedSeconds.absoluteValue
            val colorValue = ContextCompat.getColor(context, R.color.widget_text)

            if(fromDateData == null || fromDateData.isEmpty()) {
                Log.i("WorkedTimeWidgetProvider", "fromDateData null")

                val textView = "00:00"
                views.setTextViewText(R.id.worked_time_text, textView)
                views.setTextColor(R.id.worked_time_text, colorValue)

                // Each branch must call updateAppWidget itself before return@forEach moves on to
                // the next id.
                appWidgetManager.updateAppWidget(widgetId, views)
                return@forEach
            }

            val format = SimpleDateFormat("yyyyMMdd")
            val fromDate = format.parse(fromDateData);
            // The date is parsed in the default time zone and compared with today's local date;
            // any other day shows "00:00".
            if(!DateUtils.isToday(fromDate.time)) {
                Log.i("WorkedTimeWidgetProvider", "isToday == false")

                val textView = "00:00"
                views.setTextViewText(R.id.worked_time_text, textView)
                views.setTextColor(R.id.worked_time_text, colorValue)
                appWidgetManager.updateAppWidget(widgetId, views)
                return@forEach
            }

            val lastTimeDate = Date(lastTimeData!!.toLong())
            val calendar = Calendar.getInstance()
            val currentDate = calendar.time
            val diff = lastTimeDate.compareTo(currentDate)
            // The live count runs only while running and when the last punch is not in the future;
            // a future last_time falls through to the stored total.
            if(isRunningData && diff <= 0) {
                Log.i("WorkedTimeWidgetProvider", "Is running")

                // Stored worked time plus the time elapsed since the last punch
                val diff = (currentDate.time - lastTimeDate.time + TimeUnit.SECONDS.toMillis(workedSeconds)).absoluteValue
                // Example: worked_time 3600 with last_time 90 s ago gives 3,690,000 ms, shown as
                // 01:01:30. Hours are not wrapped at 24.
                val hours = TimeUnit.MILLISECONDS.toHours(diff)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(diff).mod(60)
                val seconds = TimeUnit.MILLISECONDS.toSeconds(diff).mod(60)

                val textView = hours.toString().padStart(2, '0') + ":" +
                        minutes.toString().padStart(2, '0') + ":" +
                        seconds.toString().padStart(2, '0')
                views.setTextViewText(R.id.worked_time_text, textView)
                views.setTextColor(R.id.worked_time_text, colorValue)
                appWidgetManager.updateAppWidget(widgetId, views)
                return@forEach
            }

            Log.i("WorkedTimeWidgetProvider", "Is not running start")
            // Example: 5400 s gives 1 hour and 90 mod 60 = 30 minutes, shown as 01:30. Seconds are
            // dropped in this view.
            val workedSecondsAbsMinutes = TimeUnit.SECONDS.toMinutes(workedSecondsAbs).mod(60)
            val workedSecondsAbsHours = TimeUnit.SECONDS.toHours(workedSecondsAbs)
            Log.i("WorkedTimeWidgetProvider", "Hours: $workedSecondsAbsHours")
            Log.i("WorkedTimeWidgetProvider", "Minutes: $workedSecondsAbsMinutes")

            val textView = workedSecondsAbsHours.toString().padStart(2, '0') + ":" +
                    workedSecondsAbsMinutes.toString().padStart(2, '0')
            views.setTextViewText(R.id.worked_time_text, textView)
            views.setTextColor(R.id.worked_time_text, colorValue)

            Log.i("WorkedTimeWidgetProvider", "Is not running exit")
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
