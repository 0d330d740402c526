/*
 * Looks up a customer RUC two seconds after it is requested and writes the returned business name
 * into the matching voucher's extraction JSON. The JSON is fetched on the IO dispatcher. The
 * updated text then replaces the voucher in the observable list, goes to
 * OcrActivity.updateVoucherJson, is saved as last_ocr_result, and is set into
 * lastExtractionResult. rucClienteLookupStatus becomes "error", a blank string when there is
 * nothing to apply, or "ok:" followed by the RUC.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

// ── LOOKUP ASINCRÓNICO RUC CLIENTE ────────────────────────────────────────────

internal suspend fun lookupRucCliente(
    vouchers: SnapshotStateList<VoucherEntry>,
    context: Context,
    voucher: VoucherEntry,
    rucCliente: String,
    autoRucClient: OkHttpClient,
    lastExtractionResult: MutableState<String>,
    rucClienteLookupStatus: MutableState<String>
) {
    try {
        // Cancelling during this delay ends the lookup before any request is sent.
        delay(2000)
        val json = withContext(Dispatchers.IO) { fetchRucJson(rucCliente, autoRucClient) }
        if (!json.optBoolean("ok", false)) {
            rucClienteLookupStatus.value = "error"
            return
        }
        val razonSocial = json.optString("razon_social", "")
        // The voucher is found again by id because the list may have changed while the lookup was
        // suspended.
        val idx = vouchers.indexOfFirst { it.id == voucher.id }
        if (idx < 0 || razonSocial.isBlank()) {
            rucClienteLookupStatus.value = ""
            return
        }
        // If the stored JSON does not parse, the function returns and leaves the status as it was.
        val newJson = runCatching { JSONObject(vouchers[idx].extractionJson) }.getOrNull() ?: return
        newJson.put("cliente", razonSocial)
        newJson.put("ruc_cliente_enriquecido", true)
        val updated = newJson.toString()
        // The element is replaced with a copy rather than changed in place, so readers of the
        // snapshot list see the update.
        vouchers[idx] = vouchers[idx].copy(extractionJson = updated)
        OcrActivity.updateVoucherJson(context, voucher.id, updated)
        context.getSharedPreferences("g12_prefs", Context.MODE_PRIVATE)
            .edit().putString("last_ocr_result", updated).apply()
        lastExtractionResult.value = updated
        rucClienteLookupStatus.value = "ok:$rucCliente"
    } catch (e: Exception) {
        // A cancelled lookup (the voucher left the screen) ends without touching the status.
        if (e is CancellationException) throw e
        // Any other exception, whether from fetching or from the updates, marks the lookup as an
        // error.
        rucClienteLookupStatus.value = "error"
    }
}
