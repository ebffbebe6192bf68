/*
 * Receives the raw CSV export outcome and discards it without any action.
 */
package com.brilano.gait.viewmodel

/** 原始 CSV 导出的结果回调，不做任何处理。 */
internal object ExportRawCsvToUriCallback : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
    }
}
