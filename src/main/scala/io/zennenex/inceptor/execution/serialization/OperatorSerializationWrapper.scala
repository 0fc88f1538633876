package io.zennenex.inceptor.execution.serialization

/**
 * Carries an operator into task closures; the operator serializes itself.
 */
class OperatorSerializationWrapper[T](var value: T) extends Serializable
