// Stand-in for the vendor's Hive SemanticException: an analysis error carrying its ErrorMsg.
package org.apache.hadoop.hive.ql.parse

import org.apache.hadoop.hive.ql.ErrorMsg

class SemanticException(val errorMsg: ErrorMsg) extends Exception(errorMsg.getMsg)
