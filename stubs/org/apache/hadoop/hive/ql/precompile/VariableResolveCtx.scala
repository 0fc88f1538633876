// Stand-in for the vendor's Hive VariableResolveCtx: what a VariableResolver takes the values from.
package org.apache.hadoop.hive.ql.precompile

trait VariableResolveCtx
