/*
 * Shows a Compose login form and posts the typed user and password as a form to a login endpoint
 * through OkHttp. The four mutableStateOf fields are the state the form reads. login() sets
 * loading, clears serverLog and enqueues the call. It then hands those same state holders, plus
 * onHttpLog and onLoginSuccess, to LoginCallback, which runs on OkHttp's thread. While loading is
 * true the button is disabled, so the UI can't start a second request. On success the activity
 * starts OcrActivity and finishes itself on the UI thread.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.myapplication.ui.theme.MyApplicationTheme
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : ComponentActivity() {
    /**
     * One client per activity, reused for every login attempt so calls share its connection pool.
     */
    private val client = OkHttpClient()
    private val username = mutableStateOf("")
    private val password = mutableStateOf("")
    /**
     * Kept as Compose state so a write from LoginCallback recomposes the form: it disables the
     * button and shows "Ingresando..." while true.
     */
    private val loading = mutableStateOf(false)
    /**
     * Shown under the button in the error color only when it isn't blank, so an empty string hides
     * the message.
     */
    private val serverLog = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text("Iniciar sesión", style = MaterialTheme.typography.headlineSmall)
                        OutlinedTextField(
                            value = username.value,
                            onValueChange = { username.value = it },
                            label = { Text("Usuario") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = password.value,
                            onValueChange = { password.value = it },
                            label = { Text("Clave") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier.fillMaxWidth()
                        )
                        // enabled = !loading keeps a second tap from enqueuing another request
                        // while one is pending.
                        Button(
                            onClick = { login() },
                            enabled = !loading.value,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Ingresar") }
                        if (loading.value) Text("Ingresando...")
                        if (serverLog.value.isNotBlank()) {
                            Text(serverLog.value, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    private fun login() {
        // Both are set before the call is enqueued, so the button disables at once and an error
        // left from the last attempt disappears when a new one starts.
        loading.value = true
        serverLog.value = ""
        // The form keys are usuario and password; the values go exactly as typed, with no
        // trimming, so a trailing space is part of the sent user name.
        val body = FormBody.Builder()
            .add("usuario", username.value)
            .add("password", password.value)
            .build()
        val request = Request.Builder()
            .url("https://www.envios-app.example/api/login.php")
            .post(body)
            .build()
        // enqueue returns immediately; the result only reaches this activity through the callbacks
        // and state holders passed to LoginCallback.
        client.newCall(request).enqueue(
            LoginCallback(::onHttpLog, loading, serverLog, this, ::onLoginSuccess, username, password)
        )
    }

    private fun onHttpLog(msg: String) {
        Log.d("Login", msg)
    }

    // LoginCallback calls this from OkHttp's thread.
    private fun onLoginSuccess(user: String) {
        // startActivity and finish act on the activity, so they are posted to the main thread.
        // finish drops the login screen from the back stack, so Back from OcrActivity doesn't
        // return to it.
        runOnUiThread {
            startActivity(Intent(this, OcrActivity::class.java))
            finish()
        }
    }
}
