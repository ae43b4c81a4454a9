/*
 * Holds one rule's id, priority, target and sources as read-only values.
 */
package sk.dorvaro.removesmsaccents.objects

class Rule(
        val ruleId: Long,
                    val priority: Int,
                    val target: String,
                    val sources: String
)
