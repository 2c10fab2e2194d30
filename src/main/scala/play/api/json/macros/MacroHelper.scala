/*
 * Gives macro code a context, compile-time evaluation of trees, and term or type names built from
 * strings.
 */
package play.api.json.macros

import scala.reflect.macros.blackbox

trait MacroHelper {

  type Context <: blackbox.Context
  val c: Context

  import c.universe._

  implicit class Evaluator(tree: Tree) {
    def as[T]: T = c.eval(c.Expr[T](tree))
  }

  implicit class TermString(term: String) {
    def asTerm = { TermName(term) }
    def asType = { TypeName(term) }
  }

}
