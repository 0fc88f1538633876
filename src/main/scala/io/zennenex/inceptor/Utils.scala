package io.zennenex.inceptor

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.Driver

object Utils {

  /** Sets a field declared, possibly private, in the class of target or one of its superclasses. */
  def setSuperField(fieldName: String, value: AnyRef, target: AnyRef): Unit = {
    var cls: Class[_] = target.getClass
    while (cls != null) {
      try {
        val field = cls.getDeclaredField(fieldName)
        field.setAccessible(true)
        field.set(target, value)
        return
      } catch {
        case e: NoSuchFieldException => cls = cls.getSuperclass
      }
    }
    throw new NoSuchFieldException(fieldName)
  }

  def createDriver(conf: HiveConf): Driver = {
    val driver = new Driver(conf)
    driver.init()
    driver
  }
}
