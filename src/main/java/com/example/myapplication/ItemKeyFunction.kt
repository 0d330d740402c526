/*
 * Turns an index into a key by applying key to items[index] alone.
 */
package com.example.myapplication

private class ItemKeyFunction(val key: (Any) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
