/*
 * Builds macro trees that read and write an entity field, using the functions from the field's
 * update annotation when it has them. The field symbol is wrapped in the implicit class. Its first
 * and second annotation arguments, if present, are untypechecked and their types re-resolved
 * before being spliced into the generated read or write call. Otherwise plain field access or
 * assignment is emitted.
 */
package play.api.json.macros

import play.api.json.context.Annotations._

trait FieldUpdate extends MacroAnnotation with MacroSymbol with Entity {
  import c.universe._

  implicit class FieldUpdate(symbol: MacroSymbol)(implicit entity: Entity)
    extends MacroAnnotation[json.update[_, _]](symbol.pure) {

    // Replaces the types of the annotation's functions with their types as seen from the field's owner
    private object WildcardResolver extends c.universe.Transformer {

      override def transform(tree: c.universe.Tree): c.universe.Tree = tree match {
        // Parameters keep their modifiers, name and body; only the declared type is replaced.
        case v: ValDef =>
          val resolved = RealType(v.tpt.tpe).seenFrom(symbol)
          ValDef(v.mods, v.name, tq"$resolved", v.rhs)
        case t: TypeTree =>
          val resolved = RealType(t.tpe).seenFrom(symbol)
          tq"$resolved"
        case e =>
          super.transform(e)
      }
    }

    // The second type argument of the @update annotation
    val returnedType = optional.map(_.tree.tpe).map {
      // Only a type reference with exactly two type arguments matches this case.
      case TypeRef(_, _, List(_, external)) => external
    }

    def overridesUpdate = isDefined

    private def resolveTypes(func: c.universe.Tree): c.universe.Tree =
      WildcardResolver.transform(func)

    def getValue(instance: TermName, field: TermName)(implicit entity: Entity): c.Tree =
      // With no out function, the result is plain `instance.field`. Otherwise the function is
      // applied to a WriteUpdateContext built from the implicit Context and the instance.
      first(symbol.position, "There is expected a `out` function when @update is defined")
        .map(c.untypecheck(_))
        .map(resolveTypes)
        .fold[c.Tree](q"$instance.$field") { f =>
        q"""
              $f.apply(
                 WriteUpdateContext[${entity.asType}](implicitly[Context], $instance)
              )
           """
      }

    def setValue(instance: TermName, field: TermName, value: c.Tree, isMethod: Boolean): c.Tree =
      second(symbol.position, "There is expected a `in` function when @update is defined")
        .map(c.untypecheck(_))
        .map(resolveTypes)
        .fold[c.Tree](
        if (isMethod)
          q"""$instance.$field($value)"""
        else
          q"""$instance.$field = $value"""

      )(f => q"""$f.apply($instance,$value)""")
  }

}
