/*
 * Joins a line's label with its mean rounded to two decimals, e.g. 1.236 becomes 1.24.
 */
package com.brilano.gait.ui.screen

/** 图表均值标签文本：`label 均值 %.2f`。 */
internal object MeanLabelFormatter : (Pair<ChartLine, Double>) -> CharSequence {
    override fun invoke(pair: Pair<ChartLine, Double>): CharSequence {
        val (line, v) = pair
        return "${line.label} 均值 ${"%.2f".format(v)}"
    }
}
