/*
 * Drives MainActivity under Robolectric and checks what the list shows, what the dialogs hold and
 * which intents start. Rows are read back through the adapter and the rule dialog is answered
 * through the latest AlertDialog. The text tests keep the lifecycle controller to recreate the
 * activity and unwrap chooser intents before checking their targets.
 */
package sk.dorvaro.removesmsaccents

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sk.dorvaro.removesmsaccents.db.DB
import sk.dorvaro.removesmsaccents.helper.Utils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * JUnit builds a new instance for each test, so every test starts from a freshly created
   * activity with the defaults loaded.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val list = activity.findViewById<ListView>(R.id.rules)!!
  private val defaults = (activity.getString(R.string.default_rules_lower) + activity.getString(R.string.default_rules_upper)).split("|")

  /** The rows as the list shows them, "target:sources" each. */
  private fun shown() = (0 until list.adapter.count).map {
    // A null convertView makes getView inflate a new row each time, so earlier rows keep their
    // text.
    val row = list.adapter.getView(it, null, list)
    "${row.findViewById<TextView>(R.id.target)!!.text}:${row.findViewById<TextView>(R.id.sources)!!.text}"
  }

  private fun fillRuleDialog(target: String, sources: String) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.findViewById<EditText>(R.id.target)!!.setText(target)
    dialog.findViewById<EditText>(R.id.sources)!!.setText(sources)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // The dialog button's listener is delivered through the main looper, so idling it lets
    // saveRule and loadRules finish before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun rulesShowOnStart() {
    assertEquals(defaults, shown())
  }

  @Test
  fun addRuleShowsAtOnceWithEmptyTargetLabel() {
    shadowOf(activity).clickMenuItem(R.id.add)
    fillRuleDialog("", "-")
    // After a save, rows come back ordered by target, so both sides are sorted before comparing.
    assertEquals((defaults + "[EMPTY]:-").sorted(), shown().sorted())
  }

  @Test
  fun tappedRuleIsEditedInPlace() {
    // Position 0 holds the default rule "a:áä", so its dialog opens filled with "a".
    list.performItemClick(null, 0, 0)
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    assertEquals("a", dialog.findViewById<EditText>(R.id.target)!!.text.toString())
    fillRuleDialog("a", "á")
    // The count stays the same: the tapped rule is replaced, not duplicated.
    assertEquals((defaults - "a:áä" + "a:á").sorted(), shown().sorted())
  }

  @Test
  fun longPressDeletesAndRestoreBringsDefaultsBack() {
    list.onItemLongClickListener!!.onItemLongClick(list, null, 0, 0)
    assertEquals((defaults - "a:áä").sorted(), shown().sorted())
    shadowOf(activity).clickMenuItem(R.id.restore)
    assertEquals(defaults, shown())
  }

  @Test
  fun exportAsksForStorageThenMailsTheDictionaryFile() {
    shadowOf(activity).clickMenuItem(R.id.export)
    // Without the permission, export shows a toast and asks for it with request code 200.
    assertEquals(activity.getString(R.string.storage_permission_needed), ShadowToast.getTextOfLatestToast())
    assertEquals(200, shadowOf(activity).lastRequestedPermission.requestCode)
    // Robolectric records the permission request as a started activity with this action.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)

    shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // Calls the result callback by hand, which runs export again now that the permission is held.
    activity.onRequestPermissionsResult(200, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
    // The mail intent comes wrapped as EXTRA_INTENT of the started intent, and its stream URI
    // points at the written file.
    val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    val file = File(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
    assertEquals("PrepareSMS", file.parentFile!!.name)
    assertEquals(DB.exportRules(activity), file.readText())
    // A file that can't be opened for writing is not shared.
    file.delete(); file.mkdir()
    shadowOf(activity).clickMenuItem(R.id.export)
    assertNull(shadowOf(activity).nextStartedActivity)
  }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTextTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val textView = activity.findViewById<EditText>(R.id.text)!!

  /** The intent that the last action started, unwrapped from its chooser. */
  private fun started(): Intent {
    val intent = shadowOf(activity).nextStartedActivity
    return if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT)!! else intent
  }

  @Test
  fun textAndCondenseAreKeptForTheNextStart() {
    textView.setText("Ahoj")
    activity.findViewById<CheckBox>(R.id.condense)!!.isChecked = true
    controller.pause().stop().destroy()
    // A new activity reads the values that onPause wrote.
    val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("Ahoj", next.findViewById<EditText>(R.id.text)!!.text.toString())
    assertTrue(next.findViewById<CheckBox>(R.id.condense)!!.isChecked)
  }

  @Test
  fun shareSendsTextWithoutAccents() {
    textView.setText("Príliš žluťoučký kůň úpěl ďábelské ódy")
    activity.findViewById<View>(R.id.share)!!.performClick()
    // The default rules turn every accented letter in this sentence into its plain letter.
    assertEquals("Prilis zlutoucky kun upel dabelske ody", started().getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test
  fun menuItemsStartFeedbackStoreAndWebsite() {
    // nextStartedActivity removes what it returns, so each started() sees the intent of the click
    // just before it.
    shadowOf(activity).clickMenuItem(R.id.feedback)
    val mail = started()
    assertEquals(Intent.ACTION_SENDTO, mail.action)
    assertArrayEquals(arrayOf(activity.getString(R.string.feedback_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    shadowOf(activity).clickMenuItem(R.id.rate)
    assertEquals(activity.getString(R.string.store_market_url), started().dataString)
    shadowOf(activity).clickMenuItem(R.id.website)
    assertEquals(Utils.WEBSITE_URL, started().dataString)
  }

  @Test
  fun helpShowsItsDialog() {
    shadowOf(activity).clickMenuItem(R.id.help)
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    assertEquals(activity.getString(R.string.help_text), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
  }
}
