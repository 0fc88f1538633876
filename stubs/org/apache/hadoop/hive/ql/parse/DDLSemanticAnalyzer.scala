// Stand-in for the vendor's Hive DDLSemanticAnalyzer: the analyzer of DDL statements.
package org.apache.hadoop.hive.ql.parse

class DDLSemanticAnalyzer extends BaseSemanticAnalyzer
