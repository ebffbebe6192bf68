/*
 * Draws a full-width green button, at least 56 dp tall with 14 dp rounded corners, as a lazy list
 * item. A click shows the add form and sets the edited id to null. The form therefore opens as a
 * new entry rather than as an edit of an existing subject.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilano.gait.ui.theme.AccentGreen

internal class SubjectManagerScreenAddButton(
	private val showAdd: MutableState<Boolean>,
	private val editingId: MutableState<Long?>,
) {
	/**
	 * Must be called from a composable context, such as a lazy list item block that supplies the
	 * item scope.
	 */
	@Composable
	operator fun invoke(item: LazyItemScope) {
				Button(onClick =  {
					showAdd.value = true
					editingId.value = null
				}, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), shape =
						RoundedCornerShape(14.dp), colors =
						ButtonDefaults.buttonColors(containerColor = AccentGreen),
						content = { Text("＋ 新增受试者") })
	}
}
