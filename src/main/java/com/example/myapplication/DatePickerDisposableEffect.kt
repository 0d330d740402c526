package com.example.myapplication

import android.app.DatePickerDialog
import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffectResult que garantiza que el DatePickerDialog se cierre
 * cuando el composable que lo muestra sale de la composición.
 */
class DatePickerDisposableEffect(private val dialog: DatePickerDialog) : DisposableEffectResult {
    override fun dispose() {
        // Dismisses only while the dialog is still showing, so one already closed by the user is
        // left alone.
        if (dialog.isShowing) dialog.dismiss()
    }
}
