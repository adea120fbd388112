/*
 * Renders a home-screen summary widget with three values read as strings from the shared widget
 * preferences: worked time, current balance and total balance. For each widget id, onUpdate builds
 * RemoteViews and wires two taps: the root opens MainActivity with a summary URI, and the refresh
 * view broadcasts an update for that single id. It then picks one of four displays. With no from
 * date, every field is a neutral 00:00. With a from date other than today, the daily fields are
 * zeroed and the stored total is shown. With a stopped timer, or a last time in the future, the
 * stored values show as hours:minutes. With a running timer, the time since last_time is added to
 * all three values and they show as hours:minutes:seconds.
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
 * Home-widget provider whose only override renders the summary layout; the preferences it reads
 * are handed to onUpdate by the HomeWidgetProvider base.
 */
class SummaryWidgetProvider: HomeWidgetProvider() {
    /**
     * Define the function called when the widget is updated.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        // Each id is rendered on its own. The return@apply statements below leave only the apply
        // block, not onUpdate, so the loop still moves on to the next id.
        for (widgetId in appWidgetIds) {
            val widgetIds = intArrayOf(widgetId)
            // Every branch inside this block ends by calling updateAppWidget with this@apply, so
            // the views reach the widget from inside the block rather than through the views
            // variable.
            val views = RemoteViews(context.packageName, R.layout.summary_widget).apply {

                // The launch intent carries this URI as its data, which sets a summary-widget tap
                // apart from those of the other widget providers.
                val pendingIntent = HomeWidgetLaunchIntent.getActivity(
                    context,
                    MainActivity::class.java,
                    Uri.parse("myAppWidget://summary")
                )
                setOnClickPendingIntent(R.id.summary_root, pendingIntent)

                // Explicit broadcast back to this same provider with the standard update action
                // and only this widget's id, so pressing refresh runs onUpdate again for this one
                // widget.
                val intent = Intent(context, SummaryWidgetProvider::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                }

                // The widget id is the request code because PendingIntent matching ignores extras.
                // With a shared code, every widget's refresh button would resolve to one pending
                // intent carrying a single id list.
                val pendingUpdate = PendingIntent.getBroadcast(
                    context, widgetId, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                // The refresh view sits inside the root, yet it gets its own click target, so it
                // updates the widget instead of opening the app.
                setOnClickPendingIntent(R.id.summary_refresh, pendingUpdate)

                // Get data
                val fromDateData = widgetData.getString("from_date", "")
                // A missing is_running key counts as stopped, which leads to the stored-value
                // display once a from date for today exists.
                val isRunningData = widgetData.getBoolean("is_running", false)
                // last_time is used as epoch milliseconds, since it goes straight into Date, and
                // it only matters once today's date and the running flag are checked.
                val lastTimeData = widgetData.getString("last_time", "0")
                val currentBalanceData = widgetData.getString("current_balance", "0")
                // The defaults of "0" let the toLong calls below succeed for keys that were never
                // written, so a fresh install shows zeros.
                val workedTimeData = widgetData.getString("worked_time", "0")
                val totalBalanceData = widgetData.getString("total_balance", "0")

                Log.i("SummaryWidgetProvider", "fromDateData: ${fromDateData}")
                Log.i("SummaryWidgetProvider", "isRunningData: ${isRunningData}")
                Log.i("SummaryWidgetProvider", "lastTimeData: ${lastTimeData}")
                Log.i("SummaryWidgetProvider", "currentBalanceData: ${currentBalanceData}")
                Log.i("SummaryWidgetProvider", "workedTimeData: ${workedTimeData}")
                Log.i("SummaryWidgetProvider", "totalBalanceData: ${totalBalanceData}")

                // Initialize variables based on fetched data
                val currentBalance = currentBalanceData!!.toLong()
                // These signed values count seconds. Every later conversion starts from
                // TimeUnit.SECONDS, or from TimeUnit.SECONDS.toMillis when elapsed time is added.
                val workedTime = workedTimeData!!.toLong()
                val totalBalance = totalBalanceData!!.toLong()

                // These hold only the magnitudes of the same second counts. The sign is kept in
                // the flags below and put back as a leading minus when formatting, because
                // TimeUnit conversion of a negative value would put minus signs inside both the
                // hours and the minutes.
                val currentBalanceMillis = currentBalanceData!!.toLong().absoluteValue
                val workedTimeMillis = workedTimeData!!.toLong().absoluteValue
                val totalBalanceMillis = totalBalanceData!!.toLong().absoluteValue

                val currentBalanceIsNegative = currentBalance < 0
                val totalBalanceIsNegative = totalBalance < 0

                // Colors are resolved once per widget. Neutral marks zero, worked time and cleared
                // fields, while positive and negative follow the sign of a balance.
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

                    // from_date is an eight-digit year-month-day string. DateUtils.isToday checks
                    // it against the device's current day. On any other day, worked time and
                    // current balance are cleared to 00:00 while the total balance is still shown,
                    // unchanged and without elapsed time.
                    if(!isToday) {
                        Log.i("SummaryWidgetProvider", "isToday == false")


                        setTextViewText(R.id.summary_worked_time, "00:00")
                        // The cleared fields use the hours:minutes form with no seconds, matching
                        // the stopped display.
                        setTextViewText(R.id.summary_current_balance, "00:00")

                        // Reset the colors of the cleared values
                        setTextColor(R.id.summary_worked_time, neutralColor)
                        setTextColor(R.id.summary_current_balance, neutralColor)


                        // Example: a total_balance of -5430 seconds has a magnitude of 5430. That
                        // is 90 minutes, and 90 mod 60 gives 30, plus 1 whole hour, so it is
                        // formatted below as "-01:30".
                        val totalBalanceMinutes: Int = TimeUnit.SECONDS.toMinutes(totalBalanceMillis).mod(60)
                        val totalBalanceHours: Long = TimeUnit.SECONDS.toHours(totalBalanceMillis)

                        Log.i("SummaryWidgetProvider", "totalBalanceHours: ${totalBalanceHours}")
                        Log.i("SummaryWidgetProvider", "totalBalanceMinutes: ${totalBalanceMinutes}")


                        val totalBalanceColor = when {
                            // Zero is tested before the sign, so a balance of exactly 0 shows
                            // neutral rather than positive.
                            totalBalance.toInt() == 0 -> neutralColor
                            totalBalanceIsNegative -> negativeColor
                            else -> positiveColor
                        }

                        // Format the total balance as hours and minutes without seconds
                        val totalBalanceFormatted = (if (totalBalanceIsNegative) "-" else "") +
                                "${totalBalanceHours.toString().padStart(2, '0')}:${
                                    totalBalanceMinutes.toString().padStart(2, '0')
                                }"

                        // The hours are padded to at least two digits but never cut, so 100 hours
                        // shows as "100:00".
                        setTextViewText(R.id.summary_total_balance, totalBalanceFormatted)

                        // Set the color based on the sign of the balance
                        setTextColor(R.id.summary_total_balance, totalBalanceColor)



                        // Each branch of the date check pushes its own views and leaves the block,
                        // so the timer logic below runs only when from_date is today.
                        appWidgetManager.updateAppWidget(widgetId, this@apply)
                        return@apply


                    }

                    // Check if the timer is running
                    val lastTime = Date(lastTimeData!!.toLong())
                    // lastTime and now are both Date values in epoch milliseconds, so they compare
                    // and subtract directly.
                    val now = Calendar.getInstance().getTime()
                    val lastTimeGreaterThanNow = lastTime > now

                    // A last time after now is handled like a stopped timer. This also means the
                    // elapsed time added in the else branch is never negative.
                    if (!isRunningData || lastTimeGreaterThanNow) {
                        Log.i("SummaryWidgetProvider", "Is not running start")
                        // Split the stored durations into hours and minutes
                        val workedTimeMinutes: Int = TimeUnit.SECONDS.toMinutes(workedTimeMillis).mod(60)
                        // Stored values are truncated to whole minutes with no rounding. For
                        // example, 3599 seconds gives 0 hours and 59 minutes, shown as "00:59".
                        val workedTimeHours: Long = TimeUnit.SECONDS.toHours(workedTimeMillis)

                        val currentBalanceMinutes: Int = TimeUnit.SECONDS.toMinutes(currentBalanceMillis).mod(60)
                        // The current balance is split from its magnitude, as the total is below,
                        // and its sign comes back only through the minus prefix.
                        val currentBalanceHours: Long = TimeUnit.SECONDS.toHours(currentBalanceMillis)

                        val totalBalanceMinutes: Int = TimeUnit.SECONDS.toMinutes(totalBalanceMillis).mod(60)
                        val totalBalanceHours: Long = TimeUnit.SECONDS.toHours(totalBalanceMillis)

                        // Set colors based on the sign of the balances
                        val currentBalanceColor = when {
                            currentBalance.toInt() == 0 -> neutralColor
                            currentBalanceIsNegative -> negativeColor
                            else -> positiveColor
                        }

                        val totalBalanceColor = when {
                            totalBalance.toInt() == 0 -> neutralColor
                            totalBalanceIsNegative -> negativeColor
                            else -> positiveColor
                        }

                        Log.i("SummaryWidgetProvider", "workedTimeMinutes: ${workedTimeMinutes}")
                        Log.i("SummaryWidgetProvider", "workedTimeHours: ${workedTimeHours}")
                        Log.i("SummaryWidgetProvider", "balanceMinutes: ${currentBalanceMinutes}")
                        Log.i("SummaryWidgetProvider", "balanceHours: ${currentBalanceHours}")
                        Log.i("SummaryWidgetProvider", "totalBalanceMinutes: ${totalBalanceMinutes}")
                        Log.i("SummaryWidgetProvider", "totalBalanceHours: ${totalBalanceHours}")


                        // Format the worked time as hours and minutes without seconds
                        val workedTimeFormatted =
                            "${workedTimeHours.toString().padStart(2, '0')}:${
                                workedTimeMinutes.toString().padStart(2, '0')
                            }"

                        // Worked time is shown without any sign prefix and is always colored
                        // neutral, unlike the two balances.
                        setTextViewText(R.id.summary_worked_time, workedTimeFormatted)


                        // Format the current balance as hours and minutes without seconds
                        val currentBalanceFormatted = (if (currentBalanceIsNegative) "-" else "") +
                            "${currentBalanceHours.toString().padStart(2, '0')}:${
                                currentBalanceMinutes.toString().padStart(2, '0')
                            }"

                        setTextViewText(R.id.summary_current_balance, currentBalanceFormatted)


                        // Format the total balance as hours and minutes without seconds
                        val totalBalanceFormatted = (if (totalBalanceIsNegative) "-" else "") +
                            "${totalBalanceHours.toString().padStart(2, '0')}:${
                                totalBalanceMinutes.toString().padStart(2, '0')
                            }"

                        // The total gets the same truncating hours:minutes format as the current
                        // balance, so the two balances always appear in the same form.
                        setTextViewText(R.id.summary_total_balance, totalBalanceFormatted)

                        // Apply the colors
                        setTextColor(R.id.summary_worked_time, neutralColor)
                        setTextColor(R.id.summary_current_balance, currentBalanceColor)
                        setTextColor(R.id.summary_total_balance, totalBalanceColor)


                        Log.i("SummaryWidgetProvider", "Is not running exit")

                        appWidgetManager.updateAppWidget(widgetId, this@apply)
                        return@apply
                    } else {
                        // Running: the milliseconds since last_time are added to each of the three
                        // stored values, and each result is shown down to the second.
                        Log.i("SummaryWidgetProvider", "Is running")
                        // Calculate the running time
                        val timeSpent = now.time - lastTime.time
                        Log.i("SummaryWidgetProvider", "now: ${now.time}")
                        Log.i("SummaryWidgetProvider", "timeDiff: ${timeSpent}")

                        // Add the elapsed time to the worked time
                        val workedTimeAfterSpent =
                            timeSpent.absoluteValue + TimeUnit.SECONDS.toMillis(workedTime)
                        // Example: a worked_time of 3600 seconds with last_time ten minutes ago
                        // gives 3600000 + 600000 = 4200000 ms, which shows as "01:10:00".
                        val seconds: Int =
                            TimeUnit.MILLISECONDS.toSeconds(workedTimeAfterSpent).mod(60)
                        val minutes: Int =
                            TimeUnit.MILLISECONDS.toMinutes(workedTimeAfterSpent).mod(60)
                        val hours: Long =
                            TimeUnit.MILLISECONDS.toHours(workedTimeAfterSpent)

                        // Format the running time as hours, minutes, and seconds
                        val formattedTime = "${
                            hours.toString().padStart(2, '0')
                        }:${minutes.toString().padStart(2, '0')}:${
                            seconds.toString().padStart(2, '0')
                        }"

                        // Set the TextView with the formatted time
                        setTextViewText(R.id.summary_worked_time, formattedTime)

                        // The worked time stays neutral even while it grows; only the balances
                        // below take sign colors.
                        setTextColor(R.id.summary_worked_time, neutralColor)

                        // Add the elapsed time to the current balance
                        val currentBalanceAfterSpent =
                            timeSpent + TimeUnit.SECONDS.toMillis(currentBalance)
                        // The sign is taken after the elapsed time is added, so a negative balance
                        // can cross zero while running. For example, -1800 seconds plus 600000 ms
                        // is -1200000 ms, which shows as "-00:20:00" in the negative color.
                        val currentBalanceAfterSpentIsNegative = currentBalanceAfterSpent < 0
                        val currentBalanceAfterSpentMillis =
                            currentBalanceAfterSpent.absoluteValue
                        // Seconds, minutes and hours are all split from the magnitude of the sum,
                        // and the sign is put back only as the leading minus.
                        val currentBalanceSeconds: Int =
                            TimeUnit.MILLISECONDS.toSeconds(currentBalanceAfterSpentMillis).mod(60)
                        val currentBalanceMinutes: Int =
                            TimeUnit.MILLISECONDS.toMinutes(currentBalanceAfterSpentMillis).mod(60)
                        val currentBalanceHours = TimeUnit.MILLISECONDS.toHours(
                            currentBalanceAfterSpentMillis
                        )

                        // Format the current balance as hours, minutes, and seconds
                        val currentBalanceFormattedTime =
                            "${if (currentBalanceAfterSpentIsNegative) "-" else ""}${
                                currentBalanceHours.toString().padStart(2, '0')
                            }:${
                                currentBalanceMinutes.toString().padStart(2, '0')
                            }:${
                                currentBalanceSeconds.toString().padStart(2, '0')
                            }"


                        // Set the color based on the sign of the balance
                        val currentBalanceColor = when {
                            // The zero test is made on the millisecond sum, before the sign test,
                            // so it stays neutral when elapsed time exactly cancels a negative
                            // stored balance.
                            currentBalanceAfterSpent.toInt() == 0 -> neutralColor
                            currentBalanceAfterSpentIsNegative -> negativeColor
                            else -> positiveColor
                        }

                        // Set the TextView with the formatted time
                        setTextViewText(R.id.summary_current_balance, currentBalanceFormattedTime)

                        setTextColor(R.id.summary_current_balance, currentBalanceColor)

                        // Add the elapsed time to the total balance
                        val totalBalanceAfterSpent =
                            timeSpent + TimeUnit.SECONDS.toMillis(totalBalance)
                        // The total balance gets the same elapsed milliseconds as the current
                        // balance, so the two move together while the timer runs.
                        val totalBalanceAfterSpentIsNegative = totalBalanceAfterSpent < 0
                        val totalBalanceAfterSpentMillis = totalBalanceAfterSpent.absoluteValue
                        val totalBalanceSeconds: Int =
                            TimeUnit.MILLISECONDS.toSeconds(totalBalanceAfterSpentMillis).mod(60)
                        val totalBalanceMinutes: Int =
                            TimeUnit.MILLISECONDS.toMinutes(totalBalanceAfterSpentMillis).mod(60)
                        val totalBalanceHours =
                            TimeUnit.MILLISECONDS.toHours(totalBalanceAfterSpentMillis)

                        // Format the total balance as hours, minutes, and seconds
                        val totalBalanceFormattedTime =
                            "${if (totalBalanceAfterSpentIsNegative) "-" else ""}${
                                totalBalanceHours.toString().padStart(2, '0')
                            }:${
                                totalBalanceMinutes.toString().padStart(2, '0')
                            }:${
                                totalBalanceSeconds.toString().padStart(2, '0')
                            }"


                        // Set the color based on the sign of the balance
                        val totalBalanceColor = when {
                            totalBalanceAfterSpent.toInt() == 0 -> neutralColor
                            totalBalanceAfterSpentIsNegative -> negativeColor
                            else -> positiveColor
                        }

                        // Set the TextView with the formatted time
                        setTextViewText(R.id.summary_total_balance, totalBalanceFormattedTime)

                        // This is the last field set in the running branch; the update call after
                        // it has no return because the block ends there anyway.
                        setTextColor(R.id.summary_total_balance, totalBalanceColor)

                        // Update the widget
                        appWidgetManager.updateAppWidget(widgetId, this@apply)
                    }

                } else {
                    // With no from_date, all three fields read 00:00 in neutral, and none of the
                    // parsed numbers are used.
                    Log.i("SummaryWidgetProvider", "fromDateData null")
                    setTextViewText(R.id.summary_worked_time, "00:00")
                    setTextViewText(R.id.summary_current_balance, "00:00")
                    setTextViewText(R.id.summary_total_balance, "00:00")

                    setTextColor(R.id.summary_worked_time, neutralColor)
                    setTextColor(R.id.summary_current_balance, neutralColor)
                    setTextColor(R.id.summary_total_balance, neutralColor)

                    // The views are pushed here too, so a widget that has no data still replaces
                    // whatever it showed before.
                    appWidgetManager.updateAppWidget(widgetId, this@apply)
                    return@apply
                }
            }
        }
    }
}
