package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.io.PrintWriter
import java.io.StringWriter

class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first so a crash while starting MainActivity is still recorded.
        installCrashHandler()
        // Borrar crash previo
        try { deleteFile("last_crash.txt") } catch (e: Exception) {}
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing keeps this activity off the back stack.
        finish()
    }

    private fun installCrashHandler() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Once per process: a later launch finds its handler in place and does not chain another.
        if (crashHandler != null && defaultHandler === crashHandler) return
        // The handler holds the application, not this activity, which finishes at once.
        val appContext = applicationContext
        crashHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                pw.println("Thread: ${thread.name}")
                throwable.printStackTrace(pw)
                pw.flush()
                // MODE_PRIVATE overwrites, so only the latest crash is kept.
                appContext.openFileOutput("last_crash.txt", MODE_PRIVATE).use { fos ->
                    fos.write(sw.toString().toByteArray())
                }
            } catch (e: Exception) {}
            // Write failures are swallowed so the crash still reaches the previous handler.
            defaultHandler?.uncaughtException(thread, throwable)
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    companion object {
        private var crashHandler: Thread.UncaughtExceptionHandler? = null
    }
}
