/*
 * Callback that accepts any SubjectProfile and ignores it without side effects.
 */
package com.brilano.gait.ui.screen

import com.brilano.gait.viewmodel.SubjectProfile

private val ProfileSelectedIgnore: (SubjectProfile) -> Unit = {}
