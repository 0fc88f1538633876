package io.zennenex.inceptor

/**
 * A configuration key with a typed default. The constructor used decides valClass (the Scala
 * primitive class, or String); defaultVal is the default's string form for every type.
 */
class ConfVar(val varname: String, val valClass: Class[_], val defaultVal: String,
              val defaultBoolVal: Boolean, val defaultIntVal: Int, val defaultLongVal: Long,
              val defaultFloatVal: Float) {

  def this(varname: String, defaultVal: Boolean) =
    this(varname, classOf[Boolean], defaultVal.toString, defaultVal, -1, -1L, -1f)

  def this(varname: String, defaultVal: Int) =
    this(varname, classOf[Int], defaultVal.toString, false, defaultVal, -1L, -1f)

  def this(varname: String, defaultVal: Long) =
    this(varname, classOf[Long], defaultVal.toString, false, -1, defaultVal, -1f)

  def this(varname: String, defaultVal: String) =
    this(varname, classOf[String], defaultVal, false, -1, -1L, -1f)
}
