/*
 * Loads the Apache XML Security library and gives fixed RSA-SHA1 signature and SHA-1 digest
 * algorithm URIs for signing.
 */
package veltelix.security.ds

import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * JSSE PKI 提供者的 XmlDsHelper 实现
 */
object JSSEXmlDsHelper extends XmlDsHelper {

	override def init(): Unit = {
		// 初始化 XMLSec
		org.apache.xml.security.Init.init
	}

	/**
	 * Returns the pair (signature URI, digest URI); the key and certificate are not read, so every
	 * caller gets the same pair.
	 */
	override protected def getSignDigestMethods(privKey:PrivateKey, cert:X509Certificate) = {
		("http://www.w3.org/2000/09/xmldsig#rsa-sha1",
			"http://www.w3.org/2000/09/xmldsig#sha1")
	}

}
