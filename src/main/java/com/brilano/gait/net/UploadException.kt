/*
 * An IOException subclass carrying a message and an optional cause.
 */
package com.brilano.gait.net

import java.io.IOException

class UploadException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
