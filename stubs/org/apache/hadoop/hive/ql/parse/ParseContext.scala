// Stand-in for Hive's ParseContext: the parse state of a statement, as far as its query Context.
package org.apache.hadoop.hive.ql.parse

import org.apache.hadoop.hive.ql.Context

class ParseContext(context: Context) {
  def getContext: Context = context
}
