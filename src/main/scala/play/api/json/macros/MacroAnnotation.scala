/*
 * Finds the first annotation on a macro symbol whose type conforms to a given annotation type. It
 * returns that annotation's leading constructor arguments as trees, and stops compilation with a
 * caller-supplied position and message if there are too few.
 */
package play.api.json.macros

import scala.annotation.StaticAnnotation

trait MacroAnnotation extends MacroHelper {

  class MacroAnnotation[T <: StaticAnnotation](symbol: c.universe.Symbol, tpe: c.universe.Type) {

    import c.universe._

    def this(symbol: c.universe.Symbol)(implicit tag: c.universe.WeakTypeTag[T]) = this(symbol, tag.tpe)

    val optional = symbol.annotations.find(_.tree.tpe <:< tpe)

    def isDefined = optional.isDefined
    def nonEmpty = isDefined
    def isEmpty: Boolean = optional.isEmpty

    /**
     * The annotation tree's first child is the constructor call, so tail leaves only the argument
     * trees.
     */
    private def parameters = optional.map(_.tree.children.tail)

    private def check
      (position: => Position, message: => String)
      (params : List[Tree], size: Int) = if (params.size < size) c.abort(position, message)

    def first(position: => Position, message: => String) =
      parameters map { params => check(position, message)(params, 1); params.head }

    def second(position: => Position, message: => String) =
      parameters map { params => check(position, message)(params, 2); params.tail.head }
  }
}
