package com.brilano.gait.ui.screen

import android.content.Context

/**
 * 帮助向导的一个步骤。
 */
class HelpStep(
    val title: String,
    val body: String,
    val actionLabel: String? = null,
    val action: ((Context) -> Unit)? = null,
    val check: ((Context) -> Boolean)? = null,
    val tip: String? = null
)
