package com.brilano.gait.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilano.gait.ui.theme.AccentGreen

internal class SubjectManagerScreenAddButton(
	private val showAdd: MutableState<Boolean>,
	private val editingId: MutableState<Long?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
	override fun invoke(
		`$this$item`: LazyItemScope,
		`$composer`: Composer,
		`$changed`: Int,
	) {
		// Skips when the changed flags show nothing new and the composer allows skipping.
		if ((`$changed` and 0x00000051) == 16 && `$composer`.skipping) {
			`$composer`.skipToGroupEnd()
		} else {
			if (isTraceInProgress()) {
				traceEventStart(-833206585, `$changed`, -1,
					"com.brilano.gait.ui.screen.SubjectManagerScreen.<anonymous>.<anonymous>.<anonymous> (SubjectManagerScreen.kt:71)")
				}
				// The click makes the same state change as SubjectManagerScreenAddClick. The
				// button fills the row and is at least 56dp tall.
				Button(onClick =  {
					showAdd.value = true
					editingId.value = null
				}, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), shape =
						RoundedCornerShape(14.dp), colors =
						ButtonDefaults.buttonColors(containerColor = AccentGreen),
						content = `ComposableSingletons$SubjectManagerScreenKt`.`lambda-3`)
				if (isTraceInProgress()) {
					traceEventEnd()
	        }
	    }
	}
}
