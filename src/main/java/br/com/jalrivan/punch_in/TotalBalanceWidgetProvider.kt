/*
 * Renders a home-screen widget that shows one total balance value, read as strings from the shared
 * widget preferences. It follows the same day and timer rules as the summary widget, applied to
 * this single field. For each widget id, the root opens MainActivity with a total_balance URI, and
 * the refresh view broadcasts an update for that id. With no from date, it shows a neutral 00:00.
 * With an earlier day, a stopped timer or a future last time, it shows the stored balance as
 * hours:minutes. While running, it adds the milliseconds since last_time and shows
 * hours:minutes:seconds.
 */
package br.com.jalrivan.punch_in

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
import res.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue

/**
 * Home-widget provider for the total balance layout; onUpdate is its only member.
 */
class TotalBalanceWidgetProvider: HomeWidgetProvider() {
    /**
     * Define the function called when the widget is updated.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        // The return@apply statements below leave only the apply block, so every id in the array
        // still gets rendered.
        for (widgetId in appWidgetIds) {
            val widgetIds = intArrayOf(widgetId)
            val views = RemoteViews(context.packageName, R.layout.total_balance_widget).apply {
                // Open App on Widget Click
                val pendingIntent = HomeWidgetLaunchIntent.getActivity(
                    context,
                    MainActivity::class.java,
                    Uri.parse("myAppWidget://total_balance")
                )
                // The launch URI tells this widget's taps apart from those of the summary and
                // overtime widgets, which open the same activity.
                setOnClickPendingIntent(R.id.total_balance_root, pendingIntent)

                val intent = Intent(context, TotalBalanceWidgetProvider::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                }

                // Using the widget id as the request code keeps one pending intent per widget,
                // since intents that differ only in extras would otherwise match and share one id
                // list.
                val pendingUpdate = PendingIntent.getBroadcast(
                    context, widgetId, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                setOnClickPendingIntent(R.id.total_balance_refresh, pendingUpdate)

                // Get data
                val fromDateData = widgetData.getString("from_date", "")
                // A missing is_running key counts as stopped, and a missing last_time defaults to
                // "0".
                val isRunningData = widgetData.getBoolean("is_running", false)
                val lastTimeData = widgetData.getString("last_time", "0")
                val totalBalanceData = widgetData.getString("total_balance", "0")

                Log.i("TotalBalanceWidgetProvider", "fromDateData: $fromDateData")
                Log.i("TotalBalanceWidgetProvider", "isRunningData: $isRunningData")
                Log.i("TotalBalanceWidgetProvider", "lastTimeData: $lastTimeData")
                Log.i("TotalBalanceWidgetProvider", "totalBalanceData: $totalBalanceData")

                // Initialize variables based on fetched data
                val totalBalance = totalBalanceData!!.toLong()
                // The stored balance counts seconds. This is its magnitude, with the sign kept in
                // totalBalanceIsNegative and written back as a leading minus.
                val totalBalanceMillis = totalBalanceData.toLong().absoluteValue
                val totalBalanceIsNegative = totalBalance < 0

                val neutralColor = ContextCompat.getColor(context, R.color.neutral)
                val positiveColor = ContextCompat.getColor(context, R.color.positive)
                val negativeColor = ContextCompat.getColor(context, R.color.negative)

                // Check if the fromDate is not null or empty
                if (!fromDateData.isNullOrEmpty()) {
                    // Check if the current balance is for today
                    val sdf = SimpleDateFormat("yyyyMMdd")

                    // Parse the custom formatted date string into a Date object
                    val fromDateDate = sdf.parse(fromDateData)

                    // Compare the dates using isToday() method
                    val isToday  = DateUtils.isToday(fromDateDate.time)

                    // When from_date is not the device's current day, the stored total is shown
                    // unchanged, without elapsed time, in the same hours:minutes form as the
                    // stopped branch.
                    if(!isToday) {
                        Log.i("TotalBalanceWidgetProvider", "isToday == false")

                        // Example: 7260 seconds is 121 minutes, and 121 mod 60 gives 1, plus 2
                        // whole hours, so it shows as "02:01" in the positive color.
                        val totalBalanceMinutes: Int = TimeUnit.SECONDS.toMinutes(totalBalanceMillis).mod(60)
                        val totalBalanceHours: Long = TimeUnit.SECONDS.toHours(totalBalanceMillis)

                        Log.i("TotalBalanceWidgetProvider", "totalBalanceHours: ${totalBalanceHours}")
                        Log.i("TotalBalanceWidgetProvider", "totalBalanceMinutes: ${totalBalanceMinutes}")

                        // Set the color based on the sign of the balance
                        val totalBalanceColor = when {
                            // Zero is tested before the sign, so exactly 0 shows neutral.
                            totalBalance.toInt() == 0 -> neutralColor
                            totalBalanceIsNegative -> negativeColor
                            else -> positiveColor
                        }

                        // Format the total balance as hours and minutes without seconds

                        val totalBalanceFormatted = (if (totalBalanceIsNegative) "-" else "") +
                                "${totalBalanceHours.toString().padStart(2, '0')}:${
                                    totalBalanceMinutes.toString().padStart(2, '0')
                                }"

                        // Set the TextView with the formatted time
                        setTextViewText(R.id.total_balance_value, totalBalanceFormatted)
                        setTextColor(R.id.total_balance_value, totalBalanceColor)


                        // Update the widget
                        appWidgetManager.updateAppWidget(widgetId, this@apply)
                        return@apply

                    }

                    // Check if the timer is running
                    val lastTime = Date(lastTimeData!!.toLong())
                    // Both times are epoch milliseconds as Date values, so they compare and
                    // subtract directly.
                    val now = Calendar.getInstance().getTime()
                    val lastTimeGreaterThanNow = lastTime > now

                    // A last time later than now is treated as stopped, so the running branch
                    // never adds a negative elapsed time.
                    if (!isRunningData || lastTimeGreaterThanNow) {
                        Log.i("TotalBalanceWidgetProvider", "Is not running start")

                        val totalBalanceMinutes: Int = TimeUnit.SECONDS.toMinutes(totalBalanceMillis).mod(60)
                        val totalBalanceHours: Long = TimeUnit.SECONDS.toHours(totalBalanceMillis)

                        Log.i("TotalBalanceWidgetProvider", "Hours: $totalBalanceHours")
                        Log.i("TotalBalanceWidgetProvider", "Minutes: $totalBalanceMinutes")

                        // Format the total balance as hours and minutes without seconds
                        val formattedTotalBalance = (if (totalBalanceIsNegative) "-" else "") +
                                "${totalBalanceHours.toString().padStart(2, '0')}:${
                                    totalBalanceMinutes.toString().padStart(2, '0')
                                }"


                        // Set the color based on the sign of the balance
                        val totalBalanceColor = when {
                            totalBalance.toInt() == 0 -> neutralColor
                            totalBalanceIsNegative -> negativeColor
                            else -> positiveColor
                        }


                        // Set the TextView with the formatted time
                        setTextViewText(R.id.total_balance_value, formattedTotalBalance)
                        setTextColor(R.id.total_balance_value, totalBalanceColor)


                        Log.i("TotalBalanceWidgetProvider", "Is not running exit")
                        appWidgetManager.updateAppWidget(widgetId, this@apply)
                        return@apply
                    } else {
                        Log.i("TotalBalanceWidgetProvider", "Is running")
                        // Add the running time to the total balance
                        val timeSpent =
                            (now.time - lastTime.time) + TimeUnit.SECONDS.toMillis(
                                totalBalance
                            )
                        // timeSpent is the live balance in milliseconds: the elapsed time plus the
                        // stored seconds converted to milliseconds. Example: -900 seconds with 20
                        // minutes elapsed gives -900000 + 1200000 = 300000 ms, which shows as
                        // "00:05:00" in the positive color.
                        val timeSpentIsNegative = timeSpent < 0

                        // Each unit is split from the magnitude, so a negative total shows one
                        // leading minus rather than a minus in each part.
                        val timeSpentMillis = timeSpent.absoluteValue
                        val seconds: Int =
                            TimeUnit.MILLISECONDS.toSeconds(timeSpentMillis).mod(60)
                        val minutes: Int =
                            TimeUnit.MILLISECONDS.toMinutes(timeSpentMillis).mod(60)
                        val hours: Long = TimeUnit.MILLISECONDS.toHours(timeSpentMillis)

                        // Format the running time as hours, minutes, and seconds
                        val formattedTime = "${if (timeSpentIsNegative) "-" else ""}${
                            hours.toString().padStart(2, '0')
                        }" +
                                ":${minutes.toString().padStart(2, '0')}" +
                                ":${seconds.toString().padStart(2, '0')}"

                        // Set the color based on the sign of the balance
                        val timeSpentColor = when {
                            // A live balance of exactly zero milliseconds shows neutral; otherwise
                            // the sign picks the color.
                            timeSpent.toInt() == 0 -> neutralColor
                            timeSpentIsNegative -> negativeColor
                            else -> positiveColor
                        }

                        // Set the TextView with the formatted time
                        setTextViewText(R.id.total_balance_value, formattedTime)
                        setTextColor(R.id.total_balance_value, timeSpentColor)

                        // Update the widget
                        appWidgetManager.updateAppWidget(widgetId, this@apply)
                    }

                } else {
                    // With no from_date, the field reads a neutral 00:00 and the parsed balance is
                    // not shown.
                    Log.i("TotalBalanceWidgetProvider", "fromDateData null")
                    setTextViewText(R.id.total_balance_value, "00:00")
                    setTextColor(R.id.total_balance_value, neutralColor)
                    appWidgetManager.updateAppWidget(widgetId, this@apply)
                    return@apply
                }
            }
        }
    }
}
