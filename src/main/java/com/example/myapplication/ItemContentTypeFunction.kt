/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package com.example.myapplication

private class ItemContentTypeFunction(val contentType: (Any) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
