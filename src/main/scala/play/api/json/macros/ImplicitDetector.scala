/*
 * Resolves, inside a macro, a tree that supplies an instance of a one-parameter type class for the
 * enriched type. Lookup order matters: first the entity's own contextual member, then ordinary
 * implicit search, then the protocol companion's contextual member. If all three fail, a compile
 * error is reported and a null literal is returned.
 */
package play.api.json.macros

trait ImplicitDetector extends MacroHelper {
  this: MacroSymbol with Entity =>

  import c.universe._

  implicit class ImplicitDetector(realType: Type) {

    protected def synthesized[T: WeakTypeTag]: Type = {

      weakTypeOf[T] match {
        case TypeRef(pre, sym, _) =>
          // Keeps T's prefix and type constructor but replaces its type arguments with realType,
          // so the search targets that class for this exact type.
          internal.typeRef(pre, sym, List(realType))
      }
    }

    protected def available[T: WeakTypeTag]: Option[Tree] = {
      // inferImplicitValue gives an empty tree when nothing is found, and the filter turns that
      // into None so orElse moves on.
      Some(c.inferImplicitValue(synthesized[T])).filter(_.nonEmpty)
    }

    protected def protocol[T: WeakTypeTag]: Option[Tree] =
      if (isProtocol) Some(contextual[T]) else None

    protected def contextual[T: WeakTypeTag]: Tree = {
      val companion = realType.typeSymbol.name.toTermName
      val property = implicitly[WeakTypeTag[T]].tpe.typeSymbol.name.toString
      // With T's symbol named Format, this calls contextualFormat on the companion, passing an
      // argument named c.
      val format = s"contextual$property".asTerm
      q"$companion.$format.apply(c)"
    }

    protected def error[T](implicit tag: WeakTypeTag[T]): Literal = {
      c.error(c.enclosingPosition, s"No implicit ${synthesized[T]}] found.")
      // Returning a null literal gives the expansion a tree to continue with after the error is
      // recorded.
      Literal(Constant(null))
    }

    protected def self[T](implicit tag: WeakTypeTag[T], entity: Entity): Option[Tree] =
      if (entity.isSelf(realType)) Some(contextual[T]) else None

    // Resolution order: the entity itself, an implicit in scope, the protocol's contextual instance, else a compile error.
    def implicitInstance[T](implicit tag: WeakTypeTag[T], entity: Entity): Tree = {
      self[T] orElse available[T] orElse protocol[T] getOrElse error[T]
    }

    def isProtocol: Boolean = realType <:< MacroSymbol.ProtocolType
  }

}
