package com.brilano.gait.ui.screen

/**
 * Default content type: none.
 */
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
