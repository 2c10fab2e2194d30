/*
 * Describes class members for JSON macro generation: it decides whether each member is read,
 * written or both through the in, out and io annotations, and which type each direction uses. It
 * also strips Option, collection and array wrappers to reach element types. The RichSymbol shape
 * tests (getter, setter, single-argument method) decide MacroSymbol's inType, outType and name.
 * The companion object holds the reference types these checks compare against.
 */
package play.api.json.macros

import play.api.json.context.Annotations._

trait MacroSymbol extends MacroHelper with MacroAnnotation { self: Entity =>
  import c.universe._

  implicit class RealType(tpe: Type) {
    def realType: Type = {
      def unwrap(t: Type) = t match {
        // Only one Option layer is removed, so Option[Option[Int]] yields Option[Int].
        case TypeRef(pre, sym, List(applied)) if sym == MacroSymbol.OptionSymbol => applied
        case _ => t
      }
      unwrap(tpe)
    }

    def applied: Type = {
      def unwrapDeep(t: Type): Type = t match {
        // Unwrapping repeats, so Option[List[Array[Int]]] goes through List[Array[Int]] and
        // Array[Int] to Int. Only types with exactly one type argument match, so Map[K, V] is
        // returned unchanged.
        case TypeRef(pre, sym, List(applied)) if sym == MacroSymbol.OptionSymbol => unwrapDeep(applied)
        case TypeRef(pre, sym, List(applied)) if t <:< MacroSymbol.TraversableType => unwrapDeep(applied)
        case TypeRef(pre, sym, List(applied)) if t <:< MacroSymbol.ArrayType => unwrapDeep(applied)
        case _ => t
      }
      unwrapDeep(tpe)
    }

    def isOption: Boolean = tpe <:< weakTypeOf[Option[_]]

    def seenFrom(owner: MacroSymbol)(implicit entity: Entity): Type =
      tpe.asSeenFrom(entity.asType, owner.pure.owner)
  }

  class MacroSymbol(symbol: Symbol) {
    private def in: Boolean = new MacroAnnotation[json.in](symbol).nonEmpty

    private def out: Boolean = new MacroAnnotation[json.out](symbol).nonEmpty

    private def io: Boolean = new MacroAnnotation[json.io](symbol).nonEmpty

    // forces the symbol's type information to be completed before use
    if (symbol.isMethod) symbol.asMethod.typeSignature
    else c.typecheck(c.reifyRuntimeClass(symbol.typeSignature))

    /**
     * A parameterless getter serialises as its return type, while a method with parameters stops
     * compilation.
     */
    def outType: Type =
      if (symbol.isType) symbol.asType.toType
      else if (symbol.isClass) symbol.asClass.toType
      else if (symbol.isGetter) symbol.asMethod.returnType
      else if (symbol.isMethod) c.abort(symbol.pos, "Only non-arg methods are allowed for @json.out and @json.io")
      else symbol.typeSignature

    /**
     * A single-argument method such as x_=(v: Int) is written through its sole parameter, giving
     * Int.
     */
    def inType: Type =
      if (symbol.isType) symbol.asType.toType
      else if (symbol.isClass) symbol.asClass.toType
      else if (symbol.isGetter) symbol.asMethod.returnType
      else if (symbol.isSingleArgMethod) symbol.asMethod.paramLists.head.head.typeSignature
      else symbol.typeSignature

    def name: String =
      // A setter's decoded name "x_=" loses its last two characters, giving "x".
      if (symbol.isSetter) symbol.name.decodedName.toString.dropRight(2)
      else symbol.name.decodedName.toString.trim

    def position: Position = symbol.pos

    def pure = symbol

    /**
     * An io annotation counts for both directions.
     */
    def isIn: Boolean = in || io

    def isOut: Boolean = out || io
  }

  implicit class RichSymbol(symbol: Symbol) {
    def isGetter: Boolean = symbol.isMethod && symbol.asMethod.paramLists.isEmpty
    /**
     * The setter suffix is checked on the encoded name, where "=" appears as "$eq".
     */
    def isSetter: Boolean = isSingleArgMethod && symbol.name.toString.endsWith("_$eq")
    def isSingleArgMethod: Boolean = symbol.isMethod && symbol.asMethod.paramLists.size == 1 && symbol.asMethod.paramLists.head.size == 1
  }

  object MacroSymbol {
    private[macros] val OptionSymbol = symbolOf[Option[_]]
    private[macros] val TraversableType = weakTypeOf[Traversable[_]]
    private[macros] val ArrayType = weakTypeOf[Array[_]]
    private[macros] val ProtocolType = weakTypeOf[play.api.json.ContextualJson#Protocol]
  }
}
