/*
 * Reads a symbol's json.name annotation to choose its JSON key: the annotation's String argument
 * when present, otherwise the symbol's own name.
 */
package play.api.json.macros

import play.api.json.context.Annotations._

trait JsonName extends MacroAnnotation with MacroSymbol {
  this: Entity =>

  import c.universe._

  implicit class JsonName(symbol: MacroSymbol)
    extends MacroAnnotation[json.name](symbol.pure) {

    protected def overwritten: Option[String] =
      first(symbol.position, """There is expected one String argument defining the name""")
        .map(Evaluator(_).as[String])

    def field: String = symbol.name

    def fieldAsTerm: TermName = TermName(field)

    /**
     * For example, a field id whose annotation argument evaluates to "_id" gets the key "_id".
     */
    def key: String = overwritten getOrElse field

    def keyAsTerm: TermName = TermName(key)

  }

}
