/*
 * Renders a home-screen widget with the total overtime as hours:minutes and the overtime wage as
 * currency, both read as strings from the shared widget preferences. For each widget id, the root
 * opens MainActivity with a total_overtime URI, and the refresh view broadcasts an update for that
 * id. When a from date is present, the two values appear only if features_unlocked is true, and
 * fixed placeholder text appears otherwise. With no from date, the duration reads 00:00 and the
 * wage is shown whatever the flag says. Unlike the balance widgets, no elapsed running time is
 * added here and no colors are set.
 */
package br.com.jalrivan.punch_in

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import io.flutter.Log
import res.R
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue

/**
 * Home-widget provider for the overtime layout; resolveLocale only supplies the locale whose
 * currency is used in the formatting.
 */
class TotalOvertimeWidgetProvider: HomeWidgetProvider() {
    /**
     * Define the function called when the widget is updated.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        for (widgetId in appWidgetIds) {
            val widgetIds = intArrayOf(widgetId)
            val views = RemoteViews(context.packageName, R.layout.total_overtime_widget).apply {
                // Open App on Widget Click
                val pendingIntent = HomeWidgetLaunchIntent.getActivity(
                    context,
                    MainActivity::class.java,
                    Uri.parse("myAppWidget://total_overtime")
                )
                setOnClickPendingIntent(R.id.total_overtime_root, pendingIntent)

                val intent = Intent(context, TotalOvertimeWidgetProvider::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                }

                // The widget id serves as the request code, so each widget keeps its own refresh
                // pending intent with its own id list.
                val pendingUpdate = PendingIntent.getBroadcast(
                    context, widgetId, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                setOnClickPendingIntent(R.id.total_overtime_refresh, pendingUpdate)

                // This flag gates both values in the dated branch below; a missing key counts as
                // locked.
                val isFeatureUnlocked = widgetData.getBoolean("features_unlocked", false)

                // Get data
                val fromDateData = widgetData.getString("from_date", "")
                val isRunningData = widgetData.getBoolean("is_running", false)
                val lastTimeData = widgetData.getString("last_time", "0")
                val totalOvertimeDurationData = widgetData.getString("total_overtime_duration", "0")
                val totalOvertimeWageData = widgetData.getString("total_overtime_wage", "0")

                Log.i("TotalOvertimeWidgetProvider", "fromDateData: $fromDateData")
                Log.i("TotalOvertimeWidgetProvider", "isRunningData: $isRunningData")
                Log.i("TotalOvertimeWidgetProvider", "lastTimeData: $lastTimeData")
                Log.i(
                    "TotalOvertimeWidgetProvider",
                    "totalOvertimeDurationData: $totalOvertimeDurationData"
                )
                Log.i(
                    "TotalOvertimeWidgetProvider",
                    "totalOvertimeWageData: $totalOvertimeWageData"
                )

                // Initialize variables based on fetched data
                val totalOvertime = totalOvertimeDurationData!!.toLong()
                // The stored duration counts seconds. Only its magnitude is used, so the overtime
                // is always shown without a minus sign.
                val totalOvertimeMillis = totalOvertimeDurationData.toLong().absoluteValue

                // The wage string is read as hundredths, so "12345" becomes 123.45 before
                // formatting.
                val totalOvertimeWage = totalOvertimeWageData!!.toDouble() / 100.0

                val locale = resolveLocale(context)
                // Symbol placement and grouping follow the default locale, while the currency
                // comes from resolveLocale. A locale without a supported country (such as "en")
                // names no currency, and then the default locale's currency stays.
                val currencyFormatter = NumberFormat.getCurrencyInstance().apply {
                    // This caps the formatted wage at two decimal places, even if the chosen
                    // currency normally shows more.
                    maximumFractionDigits = 2
                    try {
                        currency = Currency.getInstance(locale)
                    } catch (e: IllegalArgumentException) {
                    }
                }

                // The wage is formatted once, before the branch, because both the dated and the
                // undated displays can show it.
                val formattedTotalOvertimeWage = currencyFormatter.format(totalOvertimeWage)

                // Check if the fromDate is not null or empty
                if (!fromDateData.isNullOrEmpty()) {

                    // Example: 5400 seconds is 90 minutes, and 90 mod 60 gives 30, plus 1 whole
                    // hour, so the duration shows as "01:30".
                    val totalOvertimeMinutes: Int = TimeUnit.SECONDS.toMinutes(totalOvertimeMillis).mod(60)
                    val totalOvertimeHours: Long = TimeUnit.SECONDS.toHours(totalOvertimeMillis)

                    Log.i("TotalOvertimeWidgetProvider", "totalOvertimeHours: ${totalOvertimeHours}")
                    Log.i("TotalOvertimeWidgetProvider", "totalOvertimeMinutes: ${totalOvertimeMinutes}")

                    // Format the overtime as hours and minutes without seconds
                    val formattedTotalOvertime = "${
                        totalOvertimeHours.toString().padStart(2, '0')
                    }:${
                        totalOvertimeMinutes.toString().padStart(2, '0')
                    }"

                    // When locked, the duration field shows a fixed prompt string in place of the
                    // time.
                    if(isFeatureUnlocked) {
                        // Set the TextView with the formatted time
                        setTextViewText(R.id.total_overtime_duration, formattedTotalOvertime)
                    } else {
                        setTextViewText(R.id.total_overtime_duration, "Buy Pro Plan")
                    }

                    if(isFeatureUnlocked) {
                        setTextViewText(R.id.total_overtime_wage, formattedTotalOvertimeWage)
                    } else {
                        // When locked, the wage field shows a fixed mask in place of the amount.
                        setTextViewText(R.id.total_overtime_wage, "$ ##,##")
                    }

                } else {
                    Log.i("TotalOvertimeWidgetProvider", "fromDateData null")
                    setTextViewText(R.id.total_overtime_duration, "00:00")
                    setTextViewText(R.id.total_overtime_wage, formattedTotalOvertimeWage)
                }
                // A single update call serves both branches, because neither branch leaves the
                // block early.
                appWidgetManager.updateAppWidget(widgetId, this@apply)
            }
        }
    }

    /**
     * On API 24 and later, where the configuration holds a list of locales, this returns the first
     * one. Older versions return the single deprecated locale field instead.
     */
    fun resolveLocale(context: Context): Locale =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
}
