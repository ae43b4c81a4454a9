/*
 * Keeps substitution rules in a private SQLite table, opening and closing the database inside each
 * call instead of holding a connection. Every method catches and logs exceptions, and the methods
 * returning Int give ERROR_RESULT (-1) on failure. getRules reads rows sorted by target; when none
 * come back, including when the table does not exist yet, it builds defaults from two string
 * resources in "target:sources|…" form and stores them with saveRules. exportRules writes rows
 * back out in that same format. Only saveRule and saveRules create the table.
 */
package sk.dorvaro.removesmsaccents.db

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import sk.dorvaro.removesmsaccents.R
import sk.dorvaro.removesmsaccents.objects.Rule

object DB {
  const val DB_NAME = "preparesms.db"
  const val TABLE_NAME = "tab_rules"
  const val ID_COLUMN = "_id"
  const val ORDER_COLUMN = "col_order"
  const val TARGET_COLUMN = "col_target"
  const val SOURCES_COLUMN = "col_sources"
  const val ERROR_RESULT = -1
  /**
   * IF NOT EXISTS lets both save methods run this on every call without failing once the table
   * exists.
   */
  const val CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ($ID_COLUMN INTEGER PRIMARY KEY,$ORDER_COLUMN INTEGER,$TARGET_COLUMN TEXT,$SOURCES_COLUMN TEXT );"

  fun deleteRule(ctx: Context, id: Long): Int {
    var db: SQLiteDatabase? = null
    return try {
      db = ctx.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null)
      // id is a Long, so the interpolated clause is purely numeric; the result is the number of
      // rows deleted, 0 if none matched.
      db.delete(TABLE_NAME, "$ID_COLUMN = $id", null)
    } catch (e: Exception) {
      Log.e("DB", "DB Error", e)
      ERROR_RESULT
    } finally {
      db?.close()
    }
  }

  fun deleteAllRules(ctx: Context): Int {
    var db: SQLiteDatabase? = null
    return try {
      db = ctx.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null)
      // A null where clause removes every row and returns how many were removed.
      db.delete(TABLE_NAME, null, null)
    } catch (e: Exception) {
      Log.e("DB", "DB Error", e)
      ERROR_RESULT
    } finally {
      db?.close()
    }
  }

  fun getRules(context: Context): List<Rule> {
    val rules = ArrayList<Rule>()
    var db: SQLiteDatabase? = null
    var rs: Cursor? = null
    try {
      db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null)
      rs = db.rawQuery("SELECT * FROM $TABLE_NAME ORDER BY $TARGET_COLUMN ASC ;", null)
      val idRow = rs.getColumnIndex(ID_COLUMN)
      rs.moveToFirst()
      // moveToFirst fails on an empty cursor, so the count check keeps the loop from reading a row
      // that isn't there.
      if (rs.count > 0) {
        do {
          val id = rs.getLong(idRow)
          val order = rs.getInt(rs.getColumnIndex(ORDER_COLUMN))
          val target = rs.getString(rs.getColumnIndex(TARGET_COLUMN))
          val sources = rs.getString(rs.getColumnIndex(SOURCES_COLUMN))
          rules.add(Rule(id, order, target, sources))
        } while (rs.moveToNext())
      }
    } catch (e: Exception) {
      Log.e("DB", "DB Error", e)
    } finally {
      rs?.close()
      db?.close()
    }
    if (0 == rules.size) {
      val rulesStrings =
        ("${context.getString(R.string.default_rules_lower)}${context.getString(R.string.default_rules_upper)}").split("\\|".toRegex())
          .toTypedArray()
      for (t in rulesStrings) {
        // Index 1 is read, so every default entry must contain a colon.
        val ruleString = t.split(":".toRegex()).toTypedArray()
        val target = ruleString[0]
        val sources = ruleString[1]
        // Ids count from 1 and saveRules writes them, so each default keeps the id of its row.
        rules.add(Rule(rules.size + 1L, 0, target, sources))
      }
      // Persisting the defaults means the next call reads them from the table instead of
      // rebuilding them.
      saveRules(context, rules)
    }
    return rules
  }

  fun exportRules(context: Activity): String {
    val rules = StringBuilder()
    var db: SQLiteDatabase? = null
    var rs: Cursor? = null
    try {
      db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null)
      rs = db.rawQuery("SELECT * FROM $TABLE_NAME ORDER BY $TARGET_COLUMN ASC ;", null)
      rs.moveToFirst()
      if (rs.count > 0) {
        do {
          rules.append(rs.getString(rs.getColumnIndex(TARGET_COLUMN)))
          rules.append(":")
          rules.append(rs.getString(rs.getColumnIndex(SOURCES_COLUMN)))
          // Each entry, the last included, ends with "|": rules a→á and e→é export as "a:á|e:é|",
          // and an empty or missing table gives "".
          rules.append("|")
        } while (rs.moveToNext())
      }
    } catch (e: Exception) {
      Log.e("sk.dorvaro.preparesms", "DB Error", e)
    } finally {
      rs?.close()
      db?.close()
    }
    return rules.toString()
  }

  fun saveRule(ctx: Context, rule: Rule): Int {
    var db: SQLiteDatabase? = null
    var c: Cursor? = null
    return try {
      db = ctx.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null)
      db.execSQL(CREATE_TABLE_SQL)
      val values = ContentValues()
      values.put(ORDER_COLUMN, rule.priority)
      values.put(SOURCES_COLUMN, rule.sources)
      values.put(TARGET_COLUMN, rule.target)
      c = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $ID_COLUMN = ${rule.ruleId}", null)
      // The result means two different things: update gives the rows changed (1 for an existing
      // id), while insert gives the new rowid. The insert ignores rule.ruleId and lets SQLite
      // assign the primary key.
      if (c != null && c.count > 0) {
        db.update(TABLE_NAME, values, "$ID_COLUMN = ${rule.ruleId}", null).toLong()
      } else {
        db.insert(TABLE_NAME, null, values)
      }.toInt()
    } catch (e: Exception) {
      Log.e("DB", "DB Error", e)
      ERROR_RESULT
    } finally {
      c?.close()
      db?.close()
    }
  }

  fun saveRules(context: Context, rulesArray: ArrayList<Rule>) {
    var db: SQLiteDatabase? = null
    try {
      db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null)
      db.execSQL(CREATE_TABLE_SQL)
      // All inserts commit together or not at all; SQLiteDatabase.insert returns -1 rather than
      // throwing on a duplicate id, so such rows are skipped without rolling back the rest.
      db.beginTransaction()
      for (rule in rulesArray) {
        val values = ContentValues()
        values.put(ID_COLUMN, rule.ruleId)
        values.put(ORDER_COLUMN, rule.priority)
        values.put(TARGET_COLUMN, rule.target)
        values.put(SOURCES_COLUMN, rule.sources)
        db.insert(TABLE_NAME, null, values)
      }
      db.setTransactionSuccessful()
    } catch (e: Exception) {
      Log.e("DB", "DB Error", e)
    } finally {
      // The check covers failures before beginTransaction; without setTransactionSuccessful,
      // endTransaction rolls the inserts back.
      if (db?.inTransaction() == true) db.endTransaction()
      db?.close()
    }
  }
}
