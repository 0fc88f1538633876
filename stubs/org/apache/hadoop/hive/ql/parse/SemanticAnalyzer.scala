// Stand-in for the vendor's Hive SemanticAnalyzer: the analyzer of queries.
package org.apache.hadoop.hive.ql.parse

class SemanticAnalyzer extends BaseSemanticAnalyzer
