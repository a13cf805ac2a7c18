/*
 * String tests that a null string always fails; hasText also rejects whitespace-only strings.
 */
package veltelix.util

object StringHelper {
  val EMPTY: String = ""

  def hasText(s: String): Boolean = s != null && !s.isBlank

  def nonEmpty(s: String): Boolean = s != null && !s.isEmpty
}
