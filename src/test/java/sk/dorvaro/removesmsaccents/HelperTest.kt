/*
 * Tests the Prefs defaults and round trip and the number helpers of Utils under Robolectric.
 */
package sk.dorvaro.removesmsaccents

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.dorvaro.removesmsaccents.helper.Prefs
import sk.dorvaro.removesmsaccents.helper.Utils

@RunWith(RobolectricTestRunner::class)
class HelperTest {
  @Test
  fun prefsKeepTextAndCondense() {
    val context = RuntimeEnvironment.getApplication()
    // A fresh application has empty text and condense off.
    assertEquals("", Prefs.getText(context))
    assertFalse(Prefs.getCondense(context))
    Prefs.setText(context, "Ďakujem")
    Prefs.setCondense(context, true)
    assertEquals("Ďakujem", Prefs.getText(context))
    assertTrue(Prefs.getCondense(context))
  }

  @Test
  fun numberRulesFollowTheirComments() {
    assertEquals("07", Utils.padTwoDigits(7))
    // Longer numbers stay whole; negatives give "00".
    assertEquals("123", Utils.padTwoDigits(123))
    assertEquals("00", Utils.padTwoDigits(-3))
    // Input is seconds: 125 is 2 minutes 5 seconds, and minutes are not capped at 99.
    assertEquals("02:05", Utils.formatDuration(125))
    assertEquals("00:00", Utils.formatDuration(-5))
    assertEquals("100:00", Utils.formatDuration(6000))
    // A delta of 0 demands exact floats; 15 drops below the value for 0.
    assertEquals(360f, Utils.getRotationAngle(0), 0f)
    assertEquals(444f, Utils.getRotationAngle(14), 0f)
    assertEquals(89f, Utils.getRotationAngle(15), 0f)
  }
}
