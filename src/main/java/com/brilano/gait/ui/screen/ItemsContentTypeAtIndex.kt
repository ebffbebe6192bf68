/*
 * Looks up the item at an index and returns contentType of it.
 */
package com.brilano.gait.ui.screen

class ItemsContentTypeAtIndex(private val contentType: (Any?) -> Any?,private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
