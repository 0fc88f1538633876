package io.zennenex.esdrive

import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler

/** Marks a table as kept in the search store. */
class ElasticSearchStorageHandler extends HiveStorageHandler
