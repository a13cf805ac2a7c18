/*
 * Reads a whole file, named by a path string, into memory as bytes.
 */
package veltelix.io

import java.nio.file.{Files, Paths}

object PathHelper {
  def readAllBytes(fileName: String): Array[Byte] = Files.readAllBytes(Paths.get(fileName))
}
