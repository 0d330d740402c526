/*
 * Tests the app's entry path. LauncherActivity must delete last_crash.txt, start MainActivity and
 * finish, and install a crash handler that writes the crash and passes it to the handler set
 * before. MainActivity's form, against StubServer, either stores the user and opens OcrActivity or
 * shows an error and stores nothing.
 */
package com.example.myapplication

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherLoginTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun server() = StubServer.start()

    @Test fun launchClearsOldCrashOpensMainAndRecordsTheNextCrash() {
        val crash = File(appContext().filesDir, "last_crash.txt").apply { writeText("old") }
        // Saved here and restored in finally, so the handler installed by the launcher doesn't
        // carry into other tests.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var chained: Throwable? = null
        // Installed before launch, so the launcher's handler wraps it; assertSame later shows the
        // crash was passed on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> chained = e }
        try {
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            assertFalse(crash.exists())
            assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
            assertTrue(launcher.isFinishing)
            val boom = IllegalStateException("boom")
            // Calls the handler directly instead of crashing a thread, so the test can read the
            // file right after.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertTrue(crash.readText().contains("IllegalStateException: boom"))
            assertSame(boom, chained)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    /**
     * Fields are found by their label text, so renaming "Usuario", "Clave" or "Ingresar" breaks
     * these tests.
     */
    private fun signIn(user: String, pass: String) {
        rule.onNodeWithText("Usuario").performTextInput(user)
        rule.onNodeWithText("Clave").performTextInput(pass)
        rule.onNodeWithText("Ingresar").performClick()
    }

    @Test fun signInSavesUserAndOpensOcr() {
        val activity = rule.activity
        signIn("demo", "demo123")
        // Waits because the login response arrives on OkHttp's thread and the start is posted back
        // to the UI thread.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(OcrActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("demo", prefs().getString("user", null))
        val pass = prefs().getString("pass", null)!!
        // The stored pass must not contain the typed password as plain text.
        assertFalse(pass, pass.contains("demo123"))
    }

    @Test fun wrongPasswordIsShownAndNothingSaved() {
        signIn("demo", "mala")
        waitUntil { rule.onAllNodesWithText("Usuario o contraseña incorrectos").fetchSemanticsNodes().isNotEmpty() }
        // After a rejected login the button is enabled again, so loading was reset.
        rule.onNodeWithText("Ingresar").assertIsEnabled()
        assertNull(prefs().getString("user", null))
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }
}
