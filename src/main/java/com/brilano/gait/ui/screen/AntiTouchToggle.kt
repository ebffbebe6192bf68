/*
 * Handles an anti-touch switch change by updating the on-screen state first, then saving the same
 * value to user preferences.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.data.UserPreferences

internal class AntiTouchToggle(
    private val appPrefs: UserPreferences, private val antiTouchEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        antiTouchEnabled.value = enabled
        appPrefs.antiTouchEnabled = enabled
    }
}
