/*
 * Null-tolerant emptiness checks for sequences, where a null sequence counts as empty.
 */
package veltelix.collections

object CollectionHelper {
  def isEmpty(seq: Seq[_]): Boolean = seq == null || seq.isEmpty

  def nonEmpty(seq: Seq[_]): Boolean = !isEmpty(seq)
}
