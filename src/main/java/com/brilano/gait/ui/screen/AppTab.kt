/*
 * Enumerates three tab values, in declaration order MONITOR, RECORDS and PROFILE.
 */
package com.brilano.gait.ui.screen

enum class AppTab { MONITOR, RECORDS, PROFILE }
