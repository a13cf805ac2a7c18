/*
 * Signs raw bytes through the JCA Signature API and returns either the signature bytes or their
 * Base64 text; the companion object is a ready instance with an empty init.
 */
package veltelix.security.ds

import java.security.cert.X509Certificate
import java.security.{PrivateKey, Signature}
import veltelix._

abstract class DsHelper {
  def init(): Unit

  /**
   * Ignores both arguments; a subclass overrides it to choose the algorithm per key or
   * certificate.
   */
  protected def getAlgorithm(privKey: PrivateKey, cert: X509Certificate): String = "SHA1withRSA"

  def sign(bytes: Array[Byte], privKey: PrivateKey, cert: X509Certificate): Array[Byte] = {
    val sig = Signature.getInstance(getAlgorithm(privKey, cert))

    sig.initSign(privKey)
    sig.update(bytes)

    sig.sign
  }

  def signToBase64(bytes: Array[Byte], privKey: PrivateKey, cert: X509Certificate): String =
    sign(bytes, privKey, cert).toBase64
}

object DsHelper extends DsHelper {
  override def init() = {}
}
