// Stand-in for the vendor's Hive ErrorMsgUtil: the text of an object for an error message.
package org.apache.hadoop.hive.ql.util

object ErrorMsgUtil {
  def toString(o: Object): String = String.valueOf(o)
}
