/*
 * Runs a foreground service that, every two minutes, asks a server for the signed-in user's
 * shipment list and raises a local notification when a shipment appears or its status changes. The
 * companion helpers start or stop the service, onCreate sets up two notification channels, and
 * onStartCommand shows a persistent low-priority notification and launches a single polling
 * coroutine. Each poll reads the user from shared preferences and compares the server's statuses
 * with a cached id-to-status map kept in the same preferences. It then rewrites that cache and
 * hands any change lines to mostrarNotificacion on the main thread, while onDestroy cancels the
 * polling.
 */
package com.example.myapplication

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Servicio en primer plano que hace polling de mis_envios_lista.php
 * cada 2 minutos y muestra notificacion local cuando cambia el estado de un envio.
 * Funciona con la app abierta O en background (notificacion foreground persistente).
 */
class G12NotificacionService : Service() {

    /**
     * Channel ids and the fixed id of the ongoing notification, shared by channel creation and the
     * notification builders.
     */
    companion object {
        const val CANAL_BG    = "g12_bg_service"
        const val CANAL_NOTIF = "envios_status_v2"
        const val NOTIF_ID_BG = 9001

        /**
         * From Android O the service is started with startForegroundService, which obliges it to
         * call startForeground soon, as onStartCommand does; any exception is swallowed, so
         * callers get no sign of failure.
         */
        fun start(ctx: Context) {
            try {
                val intent = Intent(ctx, G12NotificacionService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent)
                } else {
                    ctx.startService(intent)
                }
            } catch (_: Exception) {}
        }

        fun stop(ctx: Context) {
            try {
                ctx.stopService(Intent(ctx, G12NotificacionService::class.java))
            } catch (_: Exception) {}
        }

        /**
         * The same raw-resource URI is used by the alert channel and by each alert notification,
         * so devices without channels still play the sound.
         */
        private fun soundUri(ctx: Context): Uri =
            Uri.parse("android.resource://${ctx.packageName}/${R.raw.sonido_notificacion}")
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope; the IO dispatcher
     * suits the blocking network call in verificarCambios.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollingJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        crearCanales()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = NotificationCompat.Builder(this, CANAL_BG)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Acme Logística")
            .setContentText("Monitoreando estado de envíos…")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        // Runs on every start command, so repeated starts refresh the same ongoing notification
        // under NOTIF_ID_BG instead of adding new ones.
        startForeground(NOTIF_ID_BG, notif)

        // Arrancar polling si no corre ya
        if (pollingJob == null || pollingJob?.isActive == false) {
            // The check above prevents a second loop when start is called again; each loop checks
            // first and then waits 120000 ms, so the first check runs immediately.
            pollingJob = scope.launch {
                while (isActive) {
                    verificarCambios()
                    delay(120_000L) // 2 minutos
                }
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent and restarting polling.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope also stops any pending delay or running poll.
        pollingJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ----------------------------------------------------------------
    private fun crearCanales() {
        // Channels exist only from Android O; earlier versions rely on the priority, sound and
        // vibration set on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Canal silencioso para el servicio foreground
        if (nm.getNotificationChannel(CANAL_BG) == null) {
            // Each channel is created only when missing; this one is low importance and silent so
            // the persistent notification makes no sound.
            nm.createNotificationChannel(NotificationChannel(
                CANAL_BG, "Acme Servicio", NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Servicio de monitoreo de envíos Acme"; setSound(null, null) })
        }

        // Canal con sonido personalizado
        if (nm.getNotificationChannel(CANAL_NOTIF) == null) {
            val audioAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            nm.createNotificationChannel(NotificationChannel(
                CANAL_NOTIF, "Estado de Envíos", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifica cambios en el estado de tus envíos"
                setSound(soundUri(this@G12NotificacionService), audioAttr)
                enableVibration(true)
                // Pattern: wait 0 ms, vibrate 250, pause 100, vibrate 250; the same pattern is set
                // on each alert for devices without channels.
                vibrationPattern = longArrayOf(0, 250, 100, 250)
            })
        }
    }

    // ----------------------------------------------------------------
    private suspend fun verificarCambios() {
        try {
            // A blank user means no request is made and the cache stays untouched.
            val prefs   = getSharedPreferences("g12_prefs", Context.MODE_PRIVATE)
            val usuario = prefs.getString("user", "") ?: ""
            if (usuario.isBlank()) return   // no hay sesion activa

            // Encoding keeps spaces or ampersands in the user name from breaking the query string.
            val encoded = URLEncoder.encode(usuario, "UTF-8")
            val url     = "https://www.envios-portal.example/api/mis_envios_lista.php?usuario=$encoded"

            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            // execute blocks the IO thread and use closes the response; a missing body becomes
            // "{}", which fails the ok check below and ends the poll.
            val body = client.newCall(Request.Builder().url(url).get().build())
                .execute().use { it.body?.string() ?: "{}" }

            val json = JSONObject(body)
            // Unless the reply has ok true and an envios array, the poll ends without touching the
            // cache.
            if (!json.optBoolean("ok", false)) return
            val envios = json.optJSONArray("envios") ?: return

            // Leer cache anterior
            val cacheJson  = prefs.getString("envios_estados_cache", "{}") ?: "{}"
            // A corrupt cache counts as empty, which, like the first poll, only seeds the cache
            // and notifies nothing.
            val cacheAnt   = try { JSONObject(cacheJson) } catch (_: Throwable) { JSONObject() }
            // Built from scratch, so shipments absent from this reply drop out of the cache.
            val cacheNueva = JSONObject()

            val cambios = mutableListOf<String>()

            for (i in 0 until envios.length()) {
                val o     = envios.getJSONObject(i)
                val idStr = o.optInt("id", 0).toString()
                val estado = o.optString("estado", "")
                cacheNueva.put(idStr, estado)

                // Null only when the id is absent from the previous cache.
                val anterior = cacheAnt.optString(idStr, null)
                // New ids are reported only when the old cache had entries. Example: old cache
                // {"5":"pendiente"}, reply with 5 aprobado and 7 pendiente gives "Envío #5 (...):
                // Aprobado ✓" and "Nuevo envío #7 (...): Pendiente".
                if (anterior == null && cacheAnt.length() > 0) {
                    // envio nuevo aparecio en la lista
                    val fecha = o.optString("fecha_fmt", "")
                    cambios.add("Nuevo envío #$idStr ($fecha): ${estadoLabel(estado)}")
                } else if (anterior != null && anterior != estado) {
                    // estado cambió
                    val fecha = o.optString("fecha_fmt", "")
                    cambios.add("Envío #$idStr ($fecha): ${estadoLabel(estado)}")
                }
            }

            // Guardar cache actualizado
            prefs.edit().putString("envios_estados_cache", cacheNueva.toString()).apply()

            if (cambios.isNotEmpty()) {
                withContext(Dispatchers.Main) { mostrarNotificacion(cambios) }
            }

        } catch (_: Exception) {
            // Silencioso: no propagar errores de red al usuario
        }
    }

    /**
     * Any other status, including an empty one, shows as "Pendiente".
     */
    private fun estadoLabel(e: String) = when (e) {
        "aprobado"         -> "Aprobado ✓"
        "rechazado"        -> "Rechazado ✗"
        "aprobado_parcial" -> "Aprobado parcialmente"
        else               -> "Pendiente"
    }

    private fun mostrarNotificacion(cambios: List<String>) {
        val nm       = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val intent   = Intent(this, OcrActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent;
        // FLAG_IMMUTABLE is required from Android 12.
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // One change gives "Tu envío fue actualizado"; three give "3 envíos actualizados".
        val titulo = if (cambios.size == 1) "Tu envío fue actualizado"
                     else "${cambios.size} envíos actualizados"
        val cuerpo = cambios.joinToString("\n")

        // Collapsed, the notification shows the first change; expanded, it shows every line joined
        // by newlines.
        val notif = NotificationCompat.Builder(this, CANAL_NOTIF)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(titulo)
            .setContentText(cambios.first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri(this))
            .setVibrate(longArrayOf(0, 250, 100, 250))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // The id comes from the current time cut to Int, so each alert gets its own id rather than
        // replacing the previous one.
        nm.notify(System.currentTimeMillis().toInt(), notif)
    }
}
