import java.util.Base64

package object veltelix {

  implicit class AutoCloseableOps[T <: AutoCloseable](val resource: T) extends AnyVal {
    // Runs the block and closes the resource, also when the block throws.
    def using[R](block: T => R): R = try block(resource) finally resource.close()
  }

  implicit class BooleanOps(val condition: Boolean) extends AnyVal {
    // cond ? a | b: a when cond is true, else b; each is evaluated only when chosen.
    def ?[A](whenTrue: => A): Choice[A] = new Choice(condition, whenTrue)
  }

  class Choice[A](condition: Boolean, whenTrue: => A) {
    def |[B >: A](whenFalse: => B): B = if (condition) whenTrue else whenFalse
  }

  implicit class BytesOps(val bytes: Array[Byte]) extends AnyVal {
    def toBase64: String = Base64.getEncoder.encodeToString(bytes)
  }
}
