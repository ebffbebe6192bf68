package com.brilano.gait.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SubjectManagerScreenBackButton(
	private val onBack: () -> Unit,
) : Function2<Composer, Int, Unit> {
	override fun invoke(
		`$composer`: Composer,
		`$changed`: Int,
	) {
		// Skips when the changed flags show nothing new and the composer allows skipping.
		if ((`$changed` and 0x0000000B) == 2 && `$composer`.skipping) {
			`$composer`.skipToGroupEnd()
		} else {
			// Trace events are recorded only while tracing is active, and each start is paired
			// with an end.
			if (isTraceInProgress()) {
				traceEventStart(1940468964, `$changed`, -1,
					"com.brilano.gait.ui.screen.SubjectManagerScreen.<anonymous>.<anonymous> (SubjectManagerScreen.kt:49)")
				}
				IconButton(onClick = onBack,
					content = `ComposableSingletons$SubjectManagerScreenKt`.`lambda-2`)
				if (isTraceInProgress()) {
					traceEventEnd()
				}
				}
				}
				}
