/*
 * Mutable state-and-value pair whose two fields are overwritten together, from loose values or
 * another result.
 */
package veltelix.util

case class OpResult[S, V](var state: S, var value: V) {
  def update(state: S, value: V): Unit = {
    this.state = state
    this.value = value
  }

  def update(other: OpResult[S, V]): Unit = update(other.state, other.value)
}
