/*
 * Checks that MultiStringDecoder splits a UTF-8 message at each ';' and keeps empty pieces, a
 * trailing one included; an empty message gives one empty piece.
 */
package io.zennenex.streaming.sql.api.decoder

import org.junit.Assert._
import org.junit.Test

class MultiStringDecoderTest {

  def decode(message: String): Seq[String] = new MultiStringDecoder().fromBytes(message.getBytes("UTF-8")).map(new String(_, "UTF-8")).toSeq

  @Test
  def splitsAtEachSemicolon(): Unit = {
    assertEquals(Seq("1", "", "x y", ""), decode("1;;x y;"))
    assertEquals(Seq("no separator"), decode("no separator"))
    assertEquals(Seq(""), decode(""))
  }
}
