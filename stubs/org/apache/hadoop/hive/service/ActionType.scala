// Stand-in for the vendor's HiveServer ActionType: what a client does with a precompiled statement.
package org.apache.hadoop.hive.service

class ActionType
