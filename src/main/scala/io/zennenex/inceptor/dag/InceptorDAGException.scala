/*
 * Message-only exception type declared for the DAG package.
 */
package io.zennenex.inceptor.dag

class InceptorDAGException(msg: String) extends Exception(msg)
