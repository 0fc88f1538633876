package io.zennenex.inceptor.precompiler

/** The context of the query a thread runs; a query shared between threads holds it in use while it runs. */
class SQLContext {
  var _needThreadLock: Boolean = false
  var _isInUsed: Boolean = false
}

object SQLContext {
  private val current = new ThreadLocal[SQLContext]

  def getCurrentQueryContext: SQLContext = current.get
}
