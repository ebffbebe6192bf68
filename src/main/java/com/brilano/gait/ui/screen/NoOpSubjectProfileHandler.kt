/*
 * Singleton that accepts any SubjectProfile and does nothing, so one instance can be shared.
 */
package com.brilano.gait.ui.screen

import com.brilano.gait.viewmodel.SubjectProfile

/** 默认空回调。 */
internal object NoOpSubjectProfileHandler : (SubjectProfile) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") p: SubjectProfile) = Unit
}
