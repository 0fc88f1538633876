// Stand-in for the storage handler of the hyperdrive table store: it marks a table as kept there.
package io.zennenex.store

import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler

class HyperdriveStorageHandler extends HiveStorageHandler
