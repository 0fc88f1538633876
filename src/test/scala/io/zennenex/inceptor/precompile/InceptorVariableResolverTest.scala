/*
 * Checks that a variable is parsed from a ':' node whose child names LOW only when the scope,
 * keyed by lower-case names, has it. An unknown name, or a node of another type, gives null.
 * Resolving then copies the bound value 7 and its BIGINT type into the variable, and the type name
 * reads bigint.
 */
package io.zennenex.inceptor.precompile

import org.apache.hadoop.hive.ql.parse.ASTNode
import org.apache.hive.service.cli.{Param, Type}
import org.junit.Assert._
import org.junit.Test

class InceptorVariableResolverTest {

  @Test
  def parseThenResolveByLowerCaseName(): Unit = {
    val scope = new java.util.HashMap[String, Param]
    scope.put("low", new Param("low", null, null))
    val parseCtx = new InceptorVariableParseCtx(scope)
    val parser = new InceptorVariableParser
    val variable = parser.parseVariable(new ASTNode(1166, ":", new ASTNode(36, "LOW")), parseCtx)
    // An unknown name, or a node of another type, is no variable.
    assertNull(parser.parseVariable(new ASTNode(36, "high"), parseCtx))
    assertNull(parser.parseVariable(new ASTNode(26, "low"), parseCtx))

    val resolveCtx = new InceptorVariableResolveCtx
    val resolver = new InceptorVariableResolver
    // Values are keyed by the lower-case name too.
    resolveCtx.paramVals.put("low", new Param("low", new Type("BIGINT"), 7L))
    resolver.resolveVariable(variable, resolveCtx)
    assertEquals(7L, variable.getValue())
    assertEquals("bigint", variable.getTypeInfo.getTypeName)
  }
}
