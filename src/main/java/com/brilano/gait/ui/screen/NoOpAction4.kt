/*
 * Empty no-argument callback; invoking it has no effect at all.
 */
package com.brilano.gait.ui.screen

private val NoOpAction4: () -> Unit = {}
