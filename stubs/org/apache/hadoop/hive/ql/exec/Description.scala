// Stand-in for the vendor's Hive @Description annotation of a function class.
package org.apache.hadoop.hive.ql.exec

import scala.annotation.StaticAnnotation

class Description(name: String = "", value: String = "", extended: String = "") extends StaticAnnotation
