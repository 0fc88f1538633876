/*
 * Abstract base for streaming SQL data types, which must implement Hadoop Writable serialization.
 */
package io.zennenex.streaming.sql

import org.apache.hadoop.io.Writable

abstract class StreamingDataType extends Writable {

}
