/*
 * Persists a text value and a condense flag in the app's default shared preferences. Reads fall
 * back to defaults, and each write goes through a fresh editor.
 */
package sk.dorvaro.removesmsaccents.helper

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

object Prefs {
        private const val KEY_TEXT = ".text"
	private const val KEY_CONDENSE = ".condense"
    
        private fun getPreferences(context: Context): SharedPreferences {
		return PreferenceManager.getDefaultSharedPreferences(context)
	}
        
	private fun getEditor(context: Context): SharedPreferences.Editor {
		return getPreferences(context).edit()
	}
    
        fun getText(context: Context): String? {
                // An unset text reads as an empty string. Setters use commit, which writes
                // synchronously before returning.
                return getPreferences(context).getString(KEY_TEXT, "")
        }

        fun setText(context: Context, text: String?) {
                getEditor(context).putString(KEY_TEXT, text).commit()
        }
    
        fun getCondense(context: Context): Boolean {
                // Condense defaults to false when it has never been saved.
                return getPreferences(context).getBoolean(KEY_CONDENSE, false)
        }

        fun setCondense(context: Context, condense: Boolean) {
                getEditor(context).putBoolean(KEY_CONDENSE, condense).commit()
        }
}
