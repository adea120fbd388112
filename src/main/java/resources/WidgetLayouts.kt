package resources

import res.R

object WidgetLayouts {
    val summaryWidget = R.layout.summary_widget
    val totalBalanceWidget = R.layout.total_balance_widget
    val totalOvertimeWidget = R.layout.total_overtime_widget
}
