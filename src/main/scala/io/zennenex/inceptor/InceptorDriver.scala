package io.zennenex.inceptor

import java.util.{ArrayList => JArrayList, LinkedHashMap => JLinkedHashMap, List => JList}

import scala.collection.JavaConversions._
import scala.util.matching.Regex

import io.zennenex.inceptor.precompile.{InceptorVariableParseCtx, InceptorVariableParser, InceptorVariableResolveCtx, InceptorVariableResolver}
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.ql.metadata.HiveException
import org.apache.hadoop.hive.ql.parse.{ASTNode, ParseContext}
import org.apache.hadoop.hive.ql.processors.CommandProcessorResponse
import org.apache.hadoop.hive.ql.{Context, Driver, ErrorMsg}
import org.apache.hive.service.cli.Param

/**
 * The engine's driver: runs every statement of a session while use.ngmr is on. A precompiled statement
 * writes its variables as :name; the i-th value bound goes to the i-th distinct name (in the order the
 * names first appear, compared in lower case), and each :name runs in H2 as a ? bound to its value.
 */
class InceptorDriver(conf: HiveConf) extends Driver(conf) {
  // The work of the statement last precompiled.
  val operatorVariableContext = new OperatorVariableContext

  override def preCompile(command: String): CommandProcessorResponse = {
    val names = InceptorDriver.Variable.findAllMatchIn(command).flatMap(m => Option(m.group(1))).toList
    val scope = new JLinkedHashMap[String, Param]
    names.foreach(name => scope.put(name.toLowerCase, new Param(name.toLowerCase, null, null)))
    val variables = new InceptorVariableParseCtx(scope)
    val parser = new InceptorVariableParser
    for (name <- names) {
      // token types: 1166 is a precompile variable node, 36 an identifier
      val node = new ASTNode(1166, ":", new ASTNode(36, name))
      variables.addVariable(node, parser.parseVariable(node, variables))
    }
    val context = new Context
    context.setCmd(command)
    operatorVariableContext.currentWork = new PrecompiledWork(new ParseContext(context), variables)
    super.preCompile(InceptorDriver.Variable.replaceAllIn(command, m =>
      if (m.group(1) == null) Regex.quoteReplacement(m.matched) else "?"))
  }

  /** Resolves the variables to a java.util.List of Params (null where no value is bound), then binds them. */
  override def setParameters(values: AnyRef): CommandProcessorResponse = {
    val variables = operatorVariableContext.currentWork.variables
    val resolveCtx = new InceptorVariableResolveCtx
    variables.scope.keySet.toList.zip(values.asInstanceOf[JList[Param]]).foreach { case (name, value) =>
      if (value != null) resolveCtx.paramVals.put(name, new Param(name, value.getType, value.getValue))
    }
    val resolver = new InceptorVariableResolver
    try {
      variables.getVariables.foreach(resolver.unresolveVariable(_, resolveCtx))
      variables.getVariables.foreach(resolver.resolveVariable(_, resolveCtx))
      super.setParameters(new JArrayList(variables.getVariables.map(_.getValue())))
    } catch {
      case e: HiveException => new CommandProcessorResponse(
        ErrorMsg.UNABLE_TO_RESOLVE_PRECOMPILE_VARIABLE.getErrorCode, e.getMessage, "42000")
    }
  }
}

object InceptorDriver {
  // A quoted string or name, left as it is, or a variable with its name in group 1.
  private val Variable = """'(?:[^']|'')*'|"[^"]*"|:(\w+)""".r
}

class OperatorVariableContext {
  var currentWork: PrecompiledWork = _
}

class PrecompiledWork(val pctx: ParseContext, val variables: InceptorVariableParseCtx)
