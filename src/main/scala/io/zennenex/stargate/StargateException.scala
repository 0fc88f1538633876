/*
 * An unchecked exception that carries only a message.
 */
package io.zennenex.stargate

class StargateException(msg: String) extends RuntimeException(msg)
