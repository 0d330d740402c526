/*
 * Draws one lazy-list entry from an image file path. The file is decoded into a bitmap once per
 * path and shown cropped inside a card. Tapping the card writes the path into the shared
 * zoomedImagePath state, which another composable can read. Entries whose file cannot be decoded
 * draw nothing.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
private fun OcrImageItemContent(scope: LazyItemScope, i: Int, items: List<String>, zoomedImagePath: MutableState<String?>) {
    val path = items[i]
    // Because remember is keyed on the path, the file is decoded again only when the path changes
    // and not on every recomposition.
    val bitmap = remember(path) {
        // An exception during decoding becomes null, and decodeFile itself returns null for a file
        // it cannot decode.
        runCatching { BitmapFactory.decodeFile(path) }.getOrNull()
    }
    // When the bitmap is null the card is skipped, so the entry draws nothing.
    bitmap?.let { bmp ->
        Card(
            modifier  = Modifier.clickable {
                zoomedImagePath.value = path
            },
            shape     = RoundedCornerShape(10.dp),
            elevation = CardDefaults.cardElevation(3.dp)
        ) {
            ImageCardContent(bmp, i)
        }
    }
}

/**
 * The index i is used only in the 1-based content description, so index 0 becomes "Imagen 1".
 */
@Composable
private fun ImageCardContent(bmp: Bitmap, i: Int) {
    Column {
        // Crop fills the full width at a fixed 180 dp height and cuts off whatever overflows.
        Image(
            bitmap             = bmp.asImageBitmap(),
            contentDescription = "Imagen ${i + 1}",
            modifier           = Modifier
                .fillMaxWidth()
                .height(180.dp),
            contentScale = ContentScale.Crop
        )
        Box(
            modifier         = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "🔍 toca para ver completa",
                color = CyanAccent.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
