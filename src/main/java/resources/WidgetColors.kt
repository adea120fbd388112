package resources

import res.R

object WidgetColors {
    val neutral = R.color.neutral
    val positive = R.color.positive
    val negative = R.color.negative
}
