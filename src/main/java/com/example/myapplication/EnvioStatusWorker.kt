/*
 * Polls a server every 15 minutes for the stored user's shipment list and compares each shipment's
 * estado with a map cached in shared preferences, then posts one notification summarizing the
 * changes. The companion object creates the notification channel and enqueues or cancels the
 * periodic work. doWork reads the user, fetches the JSON, compares it with the cache, rewrites the
 * cache, and only then calls sendNotification. On Android 8 and later the channel must exist
 * before sendNotification posts to CHANNEL_ID.
 */
package com.example.myapplication

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class EnvioStatusWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        const val WORK_TAG = "envio_status_poll"
        /**
         * On Android 8 and later a channel's sound and importance are fixed once it is created, so
         * changing them needs a new id.
         */
        const val CHANNEL_ID = "envios_status_v2"
        const val CHANNEL_NAME = "Estado de Envíos"
        const val PREFS_NAME = "g12_prefs"
        const val KEY_USER = "user"
        /**
         * The cache is a JSON object mapping each shipment id, as a string, to its last seen
         * estado, such as {"12":"aprobado"}.
         */
        const val KEY_CACHE = "envios_estados_cache"

        // URI del sonido raw/sonido_notificacion
        private fun soundUri(context: Context): Uri =
            Uri.parse("android.resource://${context.packageName}/${R.raw.sonido_notificacion}")

        fun createNotificationChannel(context: Context) {
            // Channels exist only from API 26. Older versions take sound and vibration from the
            // builder in sendNotification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val audioAttrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notifica cambios en el estado de tus envíos"
                    setSound(soundUri(context), audioAttrs)
                    enableVibration(true)
                    // Waits 0 ms, vibrates for 250 ms, pauses for 100 ms, then vibrates for 250
                    // ms.
                    vibrationPattern = longArrayOf(0, 250, 100, 250)
                }
                nm.createNotificationChannel(channel)
            }
        }

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                EnvioStatusWorker::class.java, 15, TimeUnit.MINUTES
            )
                .addTag(WORK_TAG)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // REPLACE cancels any unique work already queued under WORK_TAG, so repeated calls to
            // schedule leave one periodic job.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_TAG,
                ExistingPeriodicWorkPolicy.REPLACE,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
        }
    }

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val usuario = prefs.getString(KEY_USER, "") ?: ""
        // With no stored user the run still returns success, so it is not retried and stays
        // scheduled for the next period.
        if (usuario.isBlank()) return Result.success()

        return try {
            val encoded = URLEncoder.encode(usuario, "UTF-8")
            val url = "https://www.envios-app.example/api/mis_envios_lista.php?usuario=$encoded"
            val req = Request.Builder().url(url).get().build()
            // The call blocks on the worker's thread. The body is read inside use so the response
            // is closed, and a missing body becomes "{}", which later returns success.
            val body = OkHttpClient().newCall(req).execute().use { resp ->
                resp.body?.string() ?: "{}"
            }
            val json = JSONObject(body)
            // A response without ok=true ends the run before the cache is written, so the previous
            // states are kept for the next comparison.
            if (!json.optBoolean("ok", false)) return Result.success()

            val envios = json.optJSONArray("envios") ?: return Result.success()
            // An unreadable cache is treated as empty, like a first run, so no changes are
            // reported.
            val cachePrev = try {
                JSONObject(prefs.getString(KEY_CACHE, "{}") ?: "{}")
            } catch (_: Throwable) { JSONObject() }

            // The cache is rebuilt from this response alone. Ids absent from it are dropped and
            // count as new if they return.
            val nuevoCache = JSONObject()
            val cambios = mutableListOf<String>()

            for (i in 0 until envios.length()) {
                val item = envios.getJSONObject(i)
                // Items without an id all map to key "0", and the last one's estado wins in the
                // cache.
                val id = item.optInt("id", 0)
                val estado = item.optString("estado", "")
                val key = id.toString()
                nuevoCache.put(key, estado)

                val anterior = cachePrev.optString(key, null)
                // For example, with a cached {"7":"pendiente"} and a current "aprobado", this adds
                // "Envío #7 (fecha): Aprobado ✓".
                if (anterior != null && anterior != estado) {
                    val label = when (estado) {
                        "aprobado" -> "Aprobado ✓"
                        "aprobado_parcial" -> "Aprobado parcialmente"
                        "rechazado" -> "Rechazado ✗"
                        else -> estado
                    }
                    val fecha = item.optString("fecha_fmt", "")
                    cambios += "Envío #$id ($fecha): $label"
                } else if (anterior == null && cachePrev.length() > 0) {
                    val label = when (estado) {
                        "aprobado" -> "Aprobado ✓"
                        "aprobado_parcial" -> "Aprobado parcialmente"
                        "rechazado" -> "Rechazado ✗"
                        else -> "Pendiente"
                    }
                    val fecha = item.optString("fecha_fmt", "")
                    cambios += "Nuevo envío #$id ($fecha): $label"
                }
            }

            prefs.edit().putString(KEY_CACHE, nuevoCache.toString()).apply()

            if (cambios.isNotEmpty()) {
                sendNotification(cambios)
            }
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    private fun sendNotification(cambios: List<String>) {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Tapping the notification opens OcrActivity. CLEAR_TOP brings an existing instance
        // forward by closing the activities above it.
        val intent = Intent(applicationContext, OcrActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with UPDATE_CURRENT reuses a single PendingIntent. Android 12 and later
        // require a mutability flag.
        val pi = PendingIntent.getActivity(
            applicationContext, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // For example, three changes give the title "3 envíos actualizados". The collapsed text
        // shows the first change and the expanded text shows every line.
        val titulo = if (cambios.size == 1) "Tu envío fue actualizado" else "${cambios.size} envíos actualizados"
        val cuerpo = cambios.joinToString("\n")

        val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(titulo)
            .setContentText(cambios.first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri(applicationContext))
            .setVibrate(longArrayOf(0, 250, 100, 250))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // The id comes from the current milliseconds cut to an Int, so each run posts a separate
        // notification rather than replacing the last.
        nm.notify(System.currentTimeMillis().toInt(), notif)
    }
}
