package com.brilano.gait.viewmodel

// Empty callback for a subject save that needs no follow-up.
internal fun saveSubjectNoOp() {}
