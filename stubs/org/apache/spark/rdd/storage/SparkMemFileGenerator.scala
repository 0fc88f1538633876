// Stand-in for the vendor's Spark SparkMemFileGenerator, the off-heap memory-file source of the bytes maps
// (the maps here keep their data on the heap and spill to disk files).
package org.apache.spark.rdd.storage

class SparkMemFileGenerator
