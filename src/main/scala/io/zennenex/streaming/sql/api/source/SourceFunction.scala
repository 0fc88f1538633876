package io.zennenex.streaming.sql.api.source

/**
 * Base class for data sources.
 */

abstract class SourceFunction extends Serializable {

}
