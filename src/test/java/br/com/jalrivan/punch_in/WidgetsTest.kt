/*
 * Places each of the four widget kinds under Robolectric on chosen widget data and checks the text
 * and colour of their views. Each check saves the data, creates the widget, whose provider reads
 * the preferences on that first update, and then reads the drawn view. place adds a running punch
 * when minutesAgo is given, and assertShows matches the text against a regex. Every save clears
 * the preferences first, so a placement sees only its own keys. Further tests cover tapping, the
 * refresh buttons and several widgets of one kind.
 */
package br.com.jalrivan.punch_in

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import es.antonborri.home_widget.HomeWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import res.R
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * Holds today's date in the same yyyyMMdd form as from_date. The tests expect daily values
     * only when from_date equals today, totals with any from_date, and 00:00 everywhere without
     * one.
     */
    private val today = SimpleDateFormat("yyyyMMdd").format(Date())
    /**
     * These colours are resolved once. The tests expect positive above zero, negative below it,
     * and neutral at zero or when nothing is shown.
     */
    private val neutral = context.getColor(R.color.neutral)
    private val positive = context.getColor(R.color.positive)
    private val negative = context.getColor(R.color.negative)
    private val text = context.getColor(R.color.widget_text)

    @Before
    fun moveClockToNow() {
        // Runs before every test, so last_time values built from System.currentTimeMillis line up
        // with the shadowed SystemClock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()))
    }

    private fun save(vararg data: Pair<String, Any>) {
        // clear drops keys from any earlier placement, so only this call's pairs are present when
        // the widget is created.
        val editor = context.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit().clear()
        for ((key, value) in data) {
            // Booleans keep their type, and everything else is saved as its string, so -1800
            // becomes "-1800".
            if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
        }
        editor.commit()
    }

    /** Places a widget on saved data; half a second more than [minutesAgo] keeps the running seconds stable. */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int, minutesAgo: Long? = null, vararg data: Pair<String, Any>): Int {
        // With minutesAgo 10, last_time is now minus 600,000 ms and 500 ms more, so the widget has
        // run 600.5 s. A negative value puts last_time in the future, and null adds neither key.
        val running = minutesAgo?.let { arrayOf("is_running" to true, "last_time" to System.currentTimeMillis() - it * 60_000 - 500) }
        // running is spread last, so its is_running and last_time overwrite any same keys in data.
        save(*data, *running.orEmpty())
        // createWidget updates the new widget at once, so its view already shows the saved data
        // when the id is returned.
        return widgets.createWidget(provider, layout)
    }

    /**
     * The !! makes a view id missing from the layout fail here rather than inside an assertion.
     */
    private fun view(widgetId: Int, viewId: Int): TextView = widgets.getViewFor(widgetId).findViewById(viewId)!!

    private fun assertShows(widgetId: Int, viewId: Int, pattern: String, color: Int) {
        val view = view(widgetId, viewId)
        // matches needs the whole text to fit, so "00:00" does not accept "-00:00", and a failure
        // prints the text beside the pattern.
        assertTrue("${view.text} !~ $pattern", Regex(pattern).matches(view.text))
        assertEquals(color, view.currentTextColor)
    }

    @Test
    fun summaryShowsEachState() {
        val ids = intArrayOf(R.id.summary_worked_time, R.id.summary_current_balance, R.id.summary_total_balance)
        // zip pairs each view id with its expected pattern and colour in order.
        fun check(widgetId: Int, vararg shown: Pair<String, Int>) = ids.zip(shown).forEach { (view, value) -> assertShows(widgetId, view, value.first, value.second) }
        val layout = R.layout.summary_widget
        // 5430 s is 1 h 30 min 30 s, shown cut to 01:30, -1800 s shows as -00:30, and 7200 s as
        // 02:00.
        val balances = arrayOf("worked_time" to 5430, "current_balance" to -1800, "total_balance" to 7200)

        check(place(SummaryWidgetProvider::class.java, layout, null, *balances), "00:00" to neutral, "00:00" to neutral, "00:00" to neutral)
        // With a from_date other than today, only the total balance is drawn.
        check(place(SummaryWidgetProvider::class.java, layout, null, "from_date" to "20200101", *balances), "00:00" to neutral, "00:00" to neutral, "02:00" to positive)
        check(place(SummaryWidgetProvider::class.java, layout, null, "from_date" to today, *balances), "01:30" to neutral, "-00:30" to negative, "02:00" to positive)
        // Running 600.5 s adds to each value: 3600 gives 01:10:00, -1800 gives -00:19:59, and 0
        // gives 00:10:00, with seconds shown while running.
        check(place(SummaryWidgetProvider::class.java, layout, 10, "from_date" to today, "worked_time" to 3600, "current_balance" to -1800, "total_balance" to 0),
            "01:10:0\\d" to neutral, "-00:19:5\\d" to negative, "00:10:0\\d" to positive)
    }

    @Test
    fun totalBalanceShowsEachState() {
        val layout = R.layout.total_balance_widget
        val value = R.id.total_balance_value
        assertShows(place(TotalBalanceWidgetProvider::class.java, layout, null, "total_balance" to 7200), value, "00:00", neutral)
        // An old from_date still shows the total: -5430 s as -01:30.
        assertShows(place(TotalBalanceWidgetProvider::class.java, layout, null, "from_date" to "20200101", "total_balance" to -5430), value, "-01:30", negative)
        // A last punch in the future counts as stopped.
        assertShows(place(TotalBalanceWidgetProvider::class.java, layout, -60, "from_date" to today, "total_balance" to 7200), value, "02:00", positive)
        // -3600 s plus 900.5 s running is -2699.5 s, shown as -00:44:59, so the last digit is left
        // open.
        assertShows(place(TotalBalanceWidgetProvider::class.java, layout, 15, "from_date" to today, "total_balance" to -3600), value, "-00:44:5\\d", negative)
    }

    @Test
    fun totalOvertimeIsMaskedUntilUnlocked() {
        val layout = R.layout.total_overtime_widget
        val overtime = arrayOf("from_date" to today, "total_overtime_duration" to -5430, "total_overtime_wage" to 12345)
        var widgetId = place(TotalOvertimeWidgetProvider::class.java, layout, null, *overtime)
        // Without features_unlocked, both values show fixed placeholder texts in the plain text
        // colour.
        assertShows(widgetId, R.id.total_overtime_duration, "Buy Pro Plan", text)
        assertShows(widgetId, R.id.total_overtime_wage, "\\$ ##,##", text)

        widgetId = place(TotalOvertimeWidgetProvider::class.java, layout, null, *overtime, "features_unlocked" to true)
        // The duration -5430 shows unsigned as 01:30, and the wage 12345 as $123.45, two places
        // after the point.
        assertShows(widgetId, R.id.total_overtime_duration, "01:30", text)
        assertShows(widgetId, R.id.total_overtime_wage, "\\$123\\.45", text)

        // A positive duration with no from_date shows 00:00.
        widgetId = place(TotalOvertimeWidgetProvider::class.java, layout, null, "total_overtime_duration" to 5430, "features_unlocked" to true)
        assertShows(widgetId, R.id.total_overtime_duration, "00:00", text)

        // A locale with a language alone names no currency.
        RuntimeEnvironment.setQualifiers("en")
        // The qualifiers stay changed for the rest of this test, and the duration still draws as
        // 01:30.
        widgetId = place(TotalOvertimeWidgetProvider::class.java, layout, null, *overtime, "features_unlocked" to true)
        assertShows(widgetId, R.id.total_overtime_duration, "01:30", text)
    }

    @Test
    fun workedTimeShowsEachState() {
        val layout = R.layout.worked_time_widget
        val value = R.id.worked_time_text
        assertShows(place(WorkedTimeWidgetProvider::class.java, layout, null, "worked_time" to 5400), value, "00:00", text)
        assertShows(place(WorkedTimeWidgetProvider::class.java, layout, null, "from_date" to "20200101", "worked_time" to 5400), value, "00:00", text)
        // A negative worked time of -5400 shows unsigned as 01:30.
        assertShows(place(WorkedTimeWidgetProvider::class.java, layout, null, "from_date" to today, "worked_time" to -5400), value, "01:30", text)
        // 3600 s plus 600.5 s running shows as 01:10:00.
        assertShows(place(WorkedTimeWidgetProvider::class.java, layout, 10, "from_date" to today, "worked_time" to 3600), value, "01:10:0\\d", text)
    }

    @Test
    fun tapOpensTheAppWithTheWidgetsUri() {
        // Each widget is placed on empty data, as only its tap target is checked.
        val placed = mapOf(
            "summary" to place(SummaryWidgetProvider::class.java, R.layout.summary_widget),
            "total_balance" to place(TotalBalanceWidgetProvider::class.java, R.layout.total_balance_widget),
            "total_overtime" to place(TotalOvertimeWidgetProvider::class.java, R.layout.total_overtime_widget),
            "worked_time" to place(WorkedTimeWidgetProvider::class.java, R.layout.worked_time_widget))
        for ((name, widgetId) in placed) {
            // Clicking the root view fires its PendingIntent, and nextStartedActivity takes that
            // started intent off the queue, so each pass sees its own widget's intent.
            widgets.getViewFor(widgetId).performClick()
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            assertEquals(Uri.parse("myAppWidget://$name"), started.data)
        }
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver of its action, where Android hands
     * it to the named one alone, so the other providers are unregistered first.
     */
    private fun assertRefreshRedraws(provider: Class<out AppWidgetProvider>, layout: Int, button: Int, value: Int, color: Int) {
        // On empty data the value view first shows 00:00.
        val widgetId = place(provider, layout)
        assertEquals("00:00", view(widgetId, value).text.toString())
        // save replaces the data without redrawing, so only the refresh can turn the view to
        // 02:00.
        save("from_date" to today, "worked_time" to 7200, "total_balance" to 7200, "total_overtime_duration" to 7200, "features_unlocked" to true)
        // Providers are unregistered after place, so the first draw is unaffected, and only
        // receivers of the tested class remain.
        shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.map { it.broadcastReceiver }
            .filter { it.javaClass != provider }.forEach(context::unregisterReceiver)
        view(widgetId, button).performClick()
        // The refresh broadcast is queued on the main looper, and idle runs it before the view is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // 7200 s shows as 02:00 in each value view. The colour is positive for the balance widgets
        // and the plain text colour for worked time and overtime.
        assertShows(widgetId, value, "02:00", color)
    }

    @Test
    fun summaryRefreshRedraws() =
        assertRefreshRedraws(SummaryWidgetProvider::class.java, R.layout.summary_widget, R.id.summary_refresh, R.id.summary_total_balance, positive)

    @Test
    fun totalBalanceRefreshRedraws() =
        assertRefreshRedraws(TotalBalanceWidgetProvider::class.java, R.layout.total_balance_widget, R.id.total_balance_refresh, R.id.total_balance_value, positive)

    @Test
    fun workedTimeRefreshRedraws() =
        assertRefreshRedraws(WorkedTimeWidgetProvider::class.java, R.layout.worked_time_widget, R.id.refresh_button, R.id.worked_time_text, text)

    @Test
    fun totalOvertimeRefreshRedraws() =
        assertRefreshRedraws(TotalOvertimeWidgetProvider::class.java, R.layout.total_overtime_widget, R.id.total_overtime_refresh, R.id.total_overtime_duration, text)

    @Test
    fun everyWidgetOfAKindIsDrawn() {
        // The data is saved once for all three kinds, with no from_date, so every value is
        // expected at 00:00.
        save("total_balance" to 7200, "total_overtime_duration" to 7200)
        for ((provider, layout, value) in listOf(
            Triple(SummaryWidgetProvider::class.java, R.layout.summary_widget, R.id.summary_total_balance),
            Triple(TotalBalanceWidgetProvider::class.java, R.layout.total_balance_widget, R.id.total_balance_value),
            Triple(TotalOvertimeWidgetProvider::class.java, R.layout.total_overtime_widget, R.id.total_overtime_duration))) {
            // Two widgets of each kind are created at once, and each id must be drawn, not just
            // the first.
            for (widgetId in widgets.createWidgets(provider, layout, 2)) {
                assertEquals("00:00", view(widgetId, value).text.toString())
            }
        }
    }
}
