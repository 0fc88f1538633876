/*
 * Lets an operator wrapped for task closures be used directly wherever the operator type is
 * expected.
 */
package io.zennenex.inceptor

import io.zennenex.inceptor.execution.serialization.OperatorSerializationWrapper

import scala.language.implicitConversions

package object execution {
  implicit def opSerWrapper2op[T](w: OperatorSerializationWrapper[T]): T = w.value
}
