package io.zennenex.inceptor.util

import java.io.File

/**
 * Gives a new file for each spill.
 */
trait DiskFileGenerator {
  def generateFile(): File
}
