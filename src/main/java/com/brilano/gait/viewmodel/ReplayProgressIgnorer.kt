/*
 * Progress callback for replays that discards every reported progress value.
 */
package com.brilano.gait.viewmodel

internal object ReplayProgressIgnorer : (Int) -> Unit {
    override fun invoke(progress: Int) { }
}
