/*
 * Argument check that throws IllegalArgumentException naming the argument when a sequence is null
 * or empty.
 */
package veltelix.util

import veltelix.collections.CollectionHelper

object Assert {
  def notEmpty(seq: Seq[_], name: String): Unit =
    if (CollectionHelper.isEmpty(seq)) throw new IllegalArgumentException(s"'$name' must not be empty.")
}
