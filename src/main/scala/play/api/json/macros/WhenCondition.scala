package play.api.json.macros

import play.api.json.context.Annotations._

trait WhenCondition extends MacroHelper with MacroAnnotation with MacroSymbol {
  this: Entity =>

  import c.universe._

  implicit class WhenCondition(symbol: MacroSymbol) extends MacroAnnotation[json.when](symbol.pure) {

    protected def in = first(symbol.position, "There is expected an `in` function when @when is defined")
      .map(c.untypecheck(_))

    // Without `out` the annotation holds its null default
    protected def out = second(symbol.position, "There is expected an `out` function when @when is defined")
      .filter { case Literal(Constant(null)) => false case _ => true }
      .map(c.untypecheck(_))

    /**
     * The condition for reading, on the context in scope.
     */
    def whenIn: Option[Tree] = in.map(f => q"$f.apply(implicitly[Context])")

    /**
     * The condition for writing; without `out`, `in` decides on the writing context.
     */
    def whenOut: Option[Tree] = out.map(f => q"$f.apply(whenContext)") orElse
      in.map(f => q"$f.apply(whenContext.context)")
  }
}
