package resources

import res.R

object WidgetIds {
    val summaryRoot = R.id.summary_root
    val summaryRefresh = R.id.summary_refresh
    val summaryWorkedTime = R.id.summary_worked_time
    val summaryCurrentBalance = R.id.summary_current_balance
    val summaryTotalBalance = R.id.summary_total_balance

    val totalBalanceRoot = R.id.total_balance_root
    val totalBalanceRefresh = R.id.total_balance_refresh
    val totalBalanceValue = R.id.total_balance_value

    val totalOvertimeRoot = R.id.total_overtime_root
    val totalOvertimeRefresh = R.id.total_overtime_refresh
    val totalOvertimeDuration = R.id.total_overtime_duration
    val totalOvertimeWage = R.id.total_overtime_wage
}
