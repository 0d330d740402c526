/*
 * Handles the login HTTP reply. Both paths clear the loading flag. On a 2xx status it clears
 * serverLog, stores the username and a salted PBKDF2 hash of the password in private preferences,
 * and then calls onLoginSuccess with the username. A network failure or any other status puts a
 * Spanish message in serverLog and sends details to onHttpLog.
 */
package com.example.myapplication

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LoginCallback(
    private val onHttpLog: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val serverLog: MutableState<String>,
    private val ctx: Context,
    private val onLoginSuccess: (String) -> Unit,
    private val username: MutableState<String>,
    private val password: MutableState<String>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        loading.value = false
        val msg = "No se pudo conectar: ${e.message}"
        serverLog.value = msg
        onHttpLog(msg)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read before the status check so the raw text can go into the error log;
        // string() can read it only once.
        val raw = response.body?.string()
        loading.value = false
        if (response.isSuccessful) {
            serverLog.value = ""
            ctx.getSharedPreferences("g12_prefs", Context.MODE_PRIVATE).edit()
                .putString("user", username.value)
                .putString("pass", hashPassword(password.value))
                .apply()
            onLoginSuccess(username.value)

        } else {
            // For example, 401 maps to the wrong-credentials text, and 418 falls to the else
            // branch as "Error de conexión (418)".
            serverLog.value = when(response.code) {
                401 -> "Usuario o contraseña incorrectos"
                403 -> "Acceso denegado"
                404 -> "Servicio no encontrado"
                500 -> "Error interno del servidor"
                else -> "Error de conexión (${response.code})"
            }
            onHttpLog("HTTP ${response.code}: $raw")
        }
    }

    /** The clave is kept only as "salt:hash" (PBKDF2, random salt, both Base64), never as written. */
    private fun hashPassword(pass: String): String {
        // Each call draws a fresh 16-byte salt, so the same password gives a different stored
        // string on every login.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 10000 iterations and a 256-bit key; checking a password needs this salt and these
        // parameters again.
        val spec = PBEKeySpec(pass.toCharArray(), salt, 10000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }
}
