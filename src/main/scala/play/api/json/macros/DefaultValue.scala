/*
 * Lets a MacroSymbol read the argument of its json.default annotation, and hasDefault tells
 * whether one was found.
 */
package play.api.json.macros

import play.api.json.context.Annotations._

trait DefaultValue extends MacroAnnotation with MacroSymbol {
  this: Entity =>

  implicit class DefaultValue(symbol: MacroSymbol) extends MacroAnnotation[json.default](symbol.pure) {
    val value = first(symbol.position, "There is expected a value defining default argument")

    def hasDefault: Boolean = value.nonEmpty
  }
}
