/*
 * Tests envío status polling. OcrActivity must create the envios_status_v2 channel, enqueue the
 * unique work envio_status_poll and start G12NotificacionService. EnvioStatusWorker, run directly,
 * must store each envío's state in envios_estados_cache and notify only changes against that
 * cache. useEnvios stores the user in prefs and puts tab-separated id, estado and fecha rows under
 * envios/<user>.tsv with stubData.
 */
package com.example.myapplication

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager

import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.stubs.StubServer
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class EnvioStatusTest {
    private val nm get() = appContext().getSystemService(NotificationManager::class.java)!!

    @Before fun server() = StubServer.start()

    private var ocr: ActivityController<OcrActivity>? = null

    // A live Compose activity left behind keeps later Compose tests of this sandbox from idling.
    @After fun close() {
        ocr?.destroy()
        // Runs the main-looper tasks left after destroy, so nothing pending carries into the next
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    }

    private fun launchOcr() = Robolectric.buildActivity(OcrActivity::class.java).setup().also { ocr = it }.get()

    private fun runWorker(): Result {
        // A direct executor and runBlocking run doWork on the test thread. The progress and
        // foreground updaters throw, so any call to them fails the test.
        val ex = Executor { it.run() }
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, ex, Dispatchers.Default, WorkManagerTaskExecutor(ex), Configuration.Builder().build().workerFactory,
            { _, _, _ -> error("progress") }, { _, _, _ -> error("foreground") })
        return runBlocking { EnvioStatusWorker(appContext(), params).doWork() }
    }

    /**
     * Only the status channel is counted, so the service's foreground notification isn't mistaken
     * for a change notice.
     */
    private fun statusTexts() = shadowOf(nm).allNotifications.filter { it.channelId == "envios_status_v2" }
        .map { it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString() }

    private fun cache() = prefs().getString("envios_estados_cache", null)

    private fun useEnvios(user: String, rows: String) {
        prefs().edit().putString("user", user).commit()
        stubData("envios/$user.tsv", rows)
    }

    @Test fun ocrActivitySchedulesTheWorkerWhosePollsNotifyChanges() {
        launchOcr()
        assertNotNull(nm.getNotificationChannel("envios_status_v2"))
        val work = WorkManager.getInstance(appContext()).getWorkInfosForUniqueWork("envio_status_poll").get()
        assertEquals(1, work.size)
        assertTrue(work[0].state == WorkInfo.State.ENQUEUED || work[0].state == WorkInfo.State.RUNNING)
        // Cancelled so only the manual runWorker calls below poll and touch the cache.
        EnvioStatusWorker.cancel(appContext())

        // First run with no cache: "pendiente" is stored as the baseline and nothing is notified.
        useEnvios("ta_worker", "7\tpendiente\t01/02/2025\n")
        assertEquals(Result.success(), runWorker())
        assertEquals("pendiente", JSONObject(cache()!!).getString("7"))
        assertEquals(emptyList<String>(), statusTexts())

        // #7 went from pendiente to aprobado and #8 is new, giving one notification whose big text
        // joins both lines with a newline.
        useEnvios("ta_worker", "7\taprobado\t01/02/2025\n8\trechazado\t03/02/2025\n")
        assertEquals(Result.success(), runWorker())
        assertEquals(listOf("Envío #7 (01/02/2025): Aprobado ✓\nNuevo envío #8 (03/02/2025): Rechazado ✗"), statusTexts())
    }

    /**
     * With no user the worker still succeeds and writes no cache. The unparseable cache "{roto" is
     * then treated as empty: it's replaced and, as on a first run, nothing is notified.
     */
    @Test fun workerWithoutUserOrWithCorruptCacheNotifiesNothing() {
        assertEquals(Result.success(), runWorker())
        assertNull(cache())

        useEnvios("ta_corrupt", "5\taprobado\t01/02/2025\n")
        prefs().edit().putString("envios_estados_cache", "{roto").commit()
        assertEquals(Result.success(), runWorker())
        assertEquals("{\"5\":\"aprobado\"}", cache())
        assertEquals(emptyList<String>(), statusTexts())
    }

    @Test fun ocrActivityStartsTheServiceWhichNotifiesChanges() {
        val intent = shadowOf(launchOcr()).nextStartedService
        assertEquals(G12NotificacionService::class.java.name, intent.component!!.className)
        useEnvios("ta_service", "7\taprobado\t01/02/2025\n")
        prefs().edit().putString("envios_estados_cache", "{\"7\":\"pendiente\"}").commit()
        // The service is built from the intent OcrActivity started, because Robolectric only
        // records started services and doesn't run them.
        val controller = Robolectric.buildService(G12NotificacionService::class.java, intent).create().startCommand(0, 1)
        try {
            val fg = shadowOf(controller.get()).lastForegroundNotification
            assertEquals("g12_bg_service", fg.channelId)
            assertTrue(fg.flags and Notification.FLAG_ONGOING_EVENT != 0)
            // Waits because the service polls asynchronously after startCommand returns.
            waitUntil { statusTexts().isNotEmpty() }
            assertEquals(listOf("Envío #7 (01/02/2025): Aprobado ✓"), statusTexts())
            assertEquals("{\"7\":\"aprobado\"}", cache())
        } finally {
            controller.destroy()
        }
    }
}
