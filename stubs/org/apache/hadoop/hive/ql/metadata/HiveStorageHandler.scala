// Stand-in for Hive's HiveStorageHandler: the plug-in class that names a table's store.
package org.apache.hadoop.hive.ql.metadata

trait HiveStorageHandler
