/*
 * Checks three Compose helpers under Robolectric, each by putting test content into MainActivity
 * through show(). The tests cover attendance list row rendering, a date-picker dialog being
 * dismissed when its effect leaves composition, and pinch-zoom and drag handling for a fullscreen
 * image.
 */
package com.example.myapplication

import android.app.DatePickerDialog
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeHelpersTest {
    // createComposeRule() hangs here: the manifest has no ComponentActivity. MainActivity's content is replaced.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The content is replaced on the UI thread, so the login form is gone and only the test's
     * composable is on screen.
     */
    private fun show(content: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent(content = content) }

    @Suppress("UNCHECKED_CAST")
    @Test fun attendanceRowsShowTheirText() {
        val list = listOf<Any?>("Ana Torres", "Luis Rojas")
        show {
            LazyColumn {
                // The key factory's result is cast because items needs an (Int) -> Any. The two
                // names differ, so the rows can have distinct keys.
                items(list.size, key = AttendanceItemKey({ it }, list) as (Int) -> Any,
                    contentType = AttendanceItemContentType({ "row" }, list)) { AttendanceItemContent(list)(this, it) }
            }
        }
        rule.onNodeWithText("Ana Torres").assertIsDisplayed()
        rule.onNodeWithText("Luis Rojas").assertIsDisplayed()
    }

    @Test fun datePickerIsDismissedWhenItsEffectLeaves() {
        val shown = mutableStateOf(true)
        lateinit var dialog: DatePickerDialog
        show {
            val ctx = LocalContext.current
            // The lambda's last expression is DatePickerDisposableEffect's result, which becomes
            // this effect's onDispose. Setting shown to false removes the effect, and that must
            // dismiss the dialog.
            if (shown.value) DisposableEffect(Unit) {
                dialog = DatePickerDialog(ctx).apply { show() }
                DatePickerDisposableEffect(dialog)
            }
        }
        // Lets the composition that shows the dialog run before isShowing is checked; the second
        // wait lets the effect's removal run.
        rule.waitForIdle()
        assertTrue(dialog.isShowing)
        shown.value = false
        rule.waitForIdle()
        assertFalse(dialog.isShowing)
    }

    /**
     * The pinch spreads the fingers from 40 to 300 px apart, 7.5 times wider, so from 4 the scale
     * would pass 30; asserting exactly 6 checks the upper limit.
     */
    @Test fun pinchAndDragUpdateScaleWithinLimitsAndOffset() {
        val scale = mutableStateOf(4f)
        val x = mutableStateOf(0f)
        val y = mutableStateOf(0f)
        show {
            Box(Modifier.size(400.dp).testTag("img").pointerInput(Unit) { detectFullscreenZoomAndPan(scale, x, y) })
        }
        rule.onNodeWithTag("img").performTouchInput {
            pinch(center - Offset(20f, 0f), center - Offset(150f, 0f), center + Offset(20f, 0f), center + Offset(150f, 0f))
        }
        assertEquals(6f, scale.value)
        val x0 = x.value
        rule.onNodeWithTag("img").performTouchInput { swipe(center, center + Offset(100f, 0f)) }
        // At scale 6, a 100 px drag must move x by more than 300, so the offset grows faster than
        // the finger.
        assertTrue("offset ${x.value - x0}", x.value - x0 > 300f)
    }
}
