/*
 * Turns a key=value file into widget data and prints what each widget kind draws, as a manual
 * check with no assertions. run fills the preferences before placing any widget, so each provider
 * finds the data on its first update. printValues then walks each widget's view tree.
 */
package br.com.jalrivan.punch_in

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import es.antonborri.home_widget.HomeWidgetProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import res.R
import java.io.File
import java.time.Duration
import java.util.Properties

/**
 * Starts the widgets under Robolectric as a launcher would: saves the widget data from the
 * key=value file named by -DwidgetData where the app saves it, places one widget of each kind and
 * prints what each shows. Surefire's default run leaves it out; see the README for its command.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetRunner {
    private val keys = listOf("from_date", "is_running", "last_time", "worked_time", "current_balance",
        "total_balance", "total_overtime_duration", "total_overtime_wage")

    @Test
    fun run() {
        // Moves the shadow clock forward by the gap between the two clocks, so afterwards
        // uptimeMillis reads what currentTimeMillis did and agrees with wall-clock times such as
        // last_time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()))
        val context = RuntimeEnvironment.getApplication()
        // Without -DwidgetData, getProperty gives null and the File constructor throws, so the run
        // stops before anything is saved.
        val data = Properties().apply { File(System.getProperty("widgetData")).reader().use { load(it) } }
        val editor = context.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
        for (key in keys) {
            val value = data.getProperty(key) ?: continue
            // Only is_running is stored as a boolean; every other value, numbers included, is
            // stored as a string.
            if (key == "is_running") editor.putBoolean(key, value.toBoolean()) else editor.putString(key, value)
        }
        // commit writes synchronously, so the data is in place before the first provider reads it.
        editor.commit()

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        for ((provider, layout) in listOf(
            SummaryWidgetProvider::class.java to R.layout.summary_widget,
            TotalBalanceWidgetProvider::class.java to R.layout.total_balance_widget,
            TotalOvertimeWidgetProvider::class.java to R.layout.total_overtime_widget,
            WorkedTimeWidgetProvider::class.java to R.layout.worked_time_widget)) {
            println(provider.simpleName)
            printValues(widgets.getViewFor(widgets.createWidget(provider, layout)))
        }
    }

    private fun printValues(view: View) {
        if (view is ViewGroup) (0 until view.childCount).forEach { printValues(view.getChildAt(it)) }
        // Button extends TextView, so buttons are excluded and only value texts are printed,
        // children before their parents' own text.
        if (view is TextView && view !is Button) {
            // The colour is the ARGB int as eight hex digits, alpha first, such as #FF000000 for
            // opaque black.
            println("  %s: %s (#%08X)".format(view.resources.getResourceEntryName(view.id), view.text, view.currentTextColor))
        }
    }
}
