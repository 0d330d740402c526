package com.example.myapplication

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on demand (EnvioStatusWorker.schedule), also where no manifest
 * ContentProvider runs at start to do it.
 */
class MyApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
