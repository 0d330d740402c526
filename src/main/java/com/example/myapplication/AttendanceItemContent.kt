/*
 * Draws one attendance row: the lazy list passes a row index, the entry at that index is cast to
 * String and shown in a full-width card padded 4 dp outside and 8 dp inside.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row content of the attendance list: one card per entry, showing its text.
class AttendanceItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Every entry must be a non-null String, or this cast throws ClassCastException.
        val text = item as String
        Card(modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)) {
            Text(text = text, modifier = Modifier.padding(8.dp))
        }
    }
}
