/*
 * Checks the rule store and the row adapter under Robolectric, where each test starts with an
 * empty rule table. Rules are compared as "target:sources" strings, and the defaults are built
 * from the two default rule resources split on "|".
 */
package sk.dorvaro.removesmsaccents

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.dorvaro.removesmsaccents.adapters.RuleAdapter
import sk.dorvaro.removesmsaccents.db.DB
import sk.dorvaro.removesmsaccents.objects.Rule

@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
  private val context = RuntimeEnvironment.getApplication()
  private val defaults = (context.getString(R.string.default_rules_lower) + context.getString(R.string.default_rules_upper)).split("|")

  private fun entries() = DB.getRules(context).map { "${it.target}:${it.sources}" }

  @Test
  fun emptyTableLoadsAndStoresDefaults() {
    // An empty table yields the defaults in resource order on the first read.
    assertEquals(defaults, entries())
    // The second call reads the stored rows, ordered by target.
    assertEquals(defaults.sorted(), entries())
  }

  @Test
  fun databaseThatCannotOpenStillGivesTheDefaults() {
    // A directory at the database path keeps the database from opening, yet the defaults are still
    // returned.
    context.getDatabasePath(DB.DB_NAME).mkdirs()
    assertEquals(defaults, entries())
  }

  @Test
  fun saveRuleInsertsNewAndUpdatesKnownId() {
    val id = DB.saveRule(context, Rule(0, 0, "x", "ẋ")).toLong()
    // Saving a known id returns one changed row; the table was not empty, so no defaults were
    // added.
    assertEquals(1, DB.saveRule(context, Rule(id, 0, "x", "ẍ")))
    assertEquals(listOf("x:ẍ"), entries())
  }

  @Test
  fun deleteRuleAndDeleteAllRules() {
    val rules = DB.getRules(context)
    assertEquals(1, DB.deleteRule(context, rules[0].ruleId))
    // After one delete, deleteAllRules counts the remaining rows, and the emptied table reads back
    // as the full defaults.
    assertEquals(rules.size - 1, DB.deleteAllRules(context))
    assertEquals(rules.size, DB.getRules(context).size)
  }

  @Test
  fun exportRulesGivesTargetSourcesWithTrailingPipe() {
    DB.saveRule(context, Rule(0, 0, "a", "áä"))
    DB.saveRule(context, Rule(0, 0, "", "-"))
    // The empty target sorts before "a", and each entry ends with its own pipe.
    assertEquals(":-|a:áä|", DB.exportRules(Robolectric.buildActivity(Activity::class.java).get()))
  }

  @Test
  fun adapterShowsBracketedLabelsAndRefillsRecycledRows() {
    val rules = listOf(Rule(1, 0, "", " "), Rule(2, 0, "a", "á"))
    val adapter = RuleAdapter(context, R.layout.rule_row, rules, R.layout.rule_row)
    val parent = FrameLayout(context)
    val row = adapter.getView(0, null, parent)
    assertEquals("[EMPTY]", row.findViewById<TextView>(R.id.target)!!.text.toString())
    assertEquals("[SPACE]", row.findViewById<TextView>(R.id.sources)!!.text.toString())
    // The recycled row comes back, and both of its texts are overwritten.
    assertSame(row, adapter.getView(1, row, parent))
    assertEquals("a", row.findViewById<TextView>(R.id.target)!!.text.toString())
    assertEquals("á", row.findViewById<TextView>(R.id.sources)!!.text.toString())
  }
}
