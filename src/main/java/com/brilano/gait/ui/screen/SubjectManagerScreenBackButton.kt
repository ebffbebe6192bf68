/*
 * Draws a back-arrow icon button that passes its click straight to the supplied callback.
 * Accessibility services announce its content description "返回".
 */
package com.brilano.gait.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SubjectManagerScreenBackButton(
	private val onBack: () -> Unit,
) {
	@Composable
	operator fun invoke() {
				IconButton(onClick = onBack,
					content = { Icon(Icons.Default.ArrowBack, contentDescription = "返回") })
	}
}
