// Stand-in for Hive's ASTNode: a node of a parsed statement, with its token type, text and children.
package org.apache.hadoop.hive.ql.parse

class ASTNode(tokenType: Int, text: String, children: ASTNode*) {
  def getType: Int = tokenType

  def getText: String = text

  def getChild(i: Int): ASTNode = children(i)
}
