/*
 * A record-click handler that does nothing with the RecordInfo it receives.
 */
package com.brilano.gait.ui.screen

internal object  SessionDetailRecordClick: (RecordInfo) -> Unit {
    override fun invoke(it: RecordInfo) {
    }
}
