/*
 * An ArrayAdapter that shows each Rule as a row with a target text and a sources text. Empty and
 * single-space strings are swapped for bracketed, upper-cased labels so they stay visible. getView
 * reuses recycled rows through a ViewHolder kept in the view's tag, so findViewById runs only when
 * a row is first inflated.
 */
package sk.dorvaro.removesmsaccents.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import sk.dorvaro.removesmsaccents.R
import sk.dorvaro.removesmsaccents.objects.Rule
import java.util.Locale

class RuleAdapter(context: Context, resource: Int, objects: List<Rule>, private val layoutId: Int) : ArrayAdapter<Rule>(context, resource, objects) {
  private val inflater: LayoutInflater = LayoutInflater.from(context)
  private val rules: List<Rule> = objects

  /**
   * A blank or lone space would look empty in the list, so these two map to a bracketed
   * upper-cased resource label; any other string, longer ones included, is returned as it is.
   */
  private fun formatSymbol(symbol: String): String {
    return if ("" == symbol) {
      "[" + context.getString(R.string.empty).uppercase(Locale.getDefault()) + "]"
    } else if (" " == symbol) {
      "[" + context.getString(R.string.space).uppercase(Locale.getDefault()) + "]"
    } else {
      symbol
    }
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val holder: ViewHolder
    val view: View
    if (convertView == null) {
      view = inflater.inflate(layoutId, null)
      holder = ViewHolder()
      holder.targetView = view.findViewById<TextView>(R.id.target)
      holder.sourcesView = view.findViewById<TextView>(R.id.sources)
      view.tag = holder
    } else {
      // Recycled rows come from the inflate branch above, which stored a ViewHolder in their tag.
      holder = convertView.tag as ViewHolder
      view = convertView
    }
    val rule = rules[position]
    rule?.let {
      holder.targetView!!.text = formatSymbol(it.target)
      holder.sourcesView!!.text = formatSymbol(it.sources)
    }
    return view
  }

  class ViewHolder {
    var targetView: TextView? = null
    var sourcesView: TextView? = null
  }
}
