package com.example.myapplication

import android.app.DatePickerDialog
import androidx.compose.runtime.DisposableEffectResult

class DatePickerDisposableEffect(private val dlg: DatePickerDialog): DisposableEffectResult {
    /**
     * Only a showing dialog is dismissed when the effect leaves composition.
     */
    override fun dispose() { if (dlg.isShowing) dlg.dismiss() }
}
