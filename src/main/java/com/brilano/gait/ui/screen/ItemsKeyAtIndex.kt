/*
 * Returns the key of the item at an index, via key.
 */
package com.brilano.gait.ui.screen

class ItemsKeyAtIndex(private val key: (Any?) -> Any?,private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
