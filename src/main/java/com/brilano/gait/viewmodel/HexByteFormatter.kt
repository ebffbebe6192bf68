package com.brilano.gait.viewmodel

// Formats one byte as two lowercase hex digits.
internal fun hexByteFormatter(b: Byte): CharSequence = "%02x".format(b)
