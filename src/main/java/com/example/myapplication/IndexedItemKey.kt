/*
 * Turns an index into a key by passing both the index and items[index] to key.
 */
package com.example.myapplication

private class IndexedItemKey(val key: (Int, Any) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
