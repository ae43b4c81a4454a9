/*
 * Keeps an editable SMS text and a list of character rules, and shares the text after rewriting it
 * with those rules. The rules field and the list's adapter are only set in loadRules, which each
 * save, delete and restore calls again, so list positions keep indexing the shown rules. The text
 * and the checkbox state come from Prefs in onCreate and go back in onPause. Export runs through
 * Utils, and a granted storage request comes back through onRequestPermissionsResult to run it
 * again.
 */
package sk.dorvaro.removesmsaccents

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import sk.dorvaro.removesmsaccents.adapters.RuleAdapter
import sk.dorvaro.removesmsaccents.db.DB
import sk.dorvaro.removesmsaccents.helper.Prefs
import sk.dorvaro.removesmsaccents.helper.Utils
import sk.dorvaro.removesmsaccents.objects.Rule

/**
 * The app's only screen: the SMS text with its share button, and the dictionary of rules, with the
 * options menu that changes and exports it.
 */
class MainActivity : AppCompatActivity() {
  private lateinit var textView: EditText
  private lateinit var condenseView: CheckBox
  private lateinit var rulesView: ListView
  private var rules: List<Rule> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    textView = findViewById<EditText>(R.id.text)!!
    textView.setText(Prefs.getText(this))
    condenseView = findViewById<CheckBox>(R.id.condense)!!
    condenseView.isChecked = Prefs.getCondense(this)
    findViewById<View>(R.id.share)!!.setOnClickListener {
      Utils.shareText(this, null, removeAccents(textView.text.toString()))
    }
    rulesView = findViewById<ListView>(R.id.rules)!!
    rulesView.setOnItemClickListener { _, _, position, _ -> editRule(rules[position]) }
    // Deletes by the row's id, not its position, then reloads so positions match again; returning
    // true marks the long press as handled, so no click follows it.
    rulesView.setOnItemLongClickListener { _, _, position, _ ->
      DB.deleteRule(this, rules[position].ruleId)
      loadRules()
      true
    }
    loadRules()
  }

  override fun onPause() {
    super.onPause()
    // Saved on every pause, so both values outlive the activity being destroyed; onCreate reads
    // them back.
    Prefs.setText(this, textView.text.toString())
    Prefs.setCondense(this, condenseView.isChecked)
  }

  /** Each character of every rule's sources becomes that rule's target; an empty target removes it. */
  private fun removeAccents(text: String): String {
    // Rules apply in list order, and each character of sources is replaced everywhere in the text:
    // with target "a" and sources "áä", "ďáä" becomes "ďaa"; a later rule can still rewrite
    // characters that an earlier target produced.
    var result = text
    for (rule in rules) {
      for (source in rule.sources) {
        result = result.replace(source.toString(), rule.target)
      }
    }
    return result
  }

  private fun loadRules() {
    rules = DB.getRules(this)
    rulesView.adapter = RuleAdapter(this, R.layout.rule_row, rules, R.layout.rule_row)
  }

  /** Opens the rule dialog, empty for a new rule (id 0) or filled in from [rule]. */
  private fun editRule(rule: Rule?) {
    val form = layoutInflater.inflate(R.layout.dialog_rule, null)
    val target = form.findViewById<EditText>(R.id.target)!!
    val sources = form.findViewById<EditText>(R.id.sources)!!
    target.setText(rule?.target)
    sources.setText(rule?.sources)
    AlertDialog.Builder(this)
      .setTitle(R.string.rule)
      .setView(form)
      .setPositiveButton(android.R.string.ok) { _, _ ->
        DB.saveRule(this, Rule(rule?.ruleId ?: 0, rule?.priority ?: 0, target.text.toString(), sources.text.toString()))
        loadRules()
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  private fun export() {
    Utils.exportAndShareFile(this, EXPORT_FILE_NAME, DB.exportRules(this))
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.main, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.add -> editRule(null)
      R.id.restore -> {
        // Empties the rules, so the following read gives the defaults again.
        DB.deleteAllRules(this)
        loadRules()
      }
      R.id.export -> export()
      R.id.feedback -> Utils.sendFeedbackEmail(this)
      R.id.rate -> Utils.openPlayStore(this)
      R.id.website -> Utils.openUrl(this, Utils.WEBSITE_URL)
      R.id.help -> Utils.showAlertDialog(this, R.string.help, R.string.help_text)
      else -> return super.onOptionsItemSelected(item)
    }
    return true
  }

  /** Utils.exportAndShareFile only asks for the storage permission; once granted, it runs again. */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // firstOrNull keeps an empty result array, as a cancelled request gives, from throwing; only a
    // grant reruns the export.
    if (requestCode == Utils.REQUEST_CODE_STORAGE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
      export()
    }
  }

  companion object {
    const val EXPORT_FILE_NAME = "dictionary.txt"
  }
}
