// Stand-in for the vendor's Hive reduce-side group-by operator.
package org.apache.hadoop.hive.ql.exec

import org.apache.hadoop.hive.ql.plan.GroupByDesc

class GroupByPostShuffleOperator(desc: GroupByDesc) extends GroupByPreShuffleOperator(desc)
