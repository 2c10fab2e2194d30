/*
 * Models a type that a macro is building JSON handling for. It finds the owner of the implicit
 * ContextualJson in scope and reads protocol annotations from that owner and from the type. It
 * gathers the members of every base class into deduplicated input and output fields, and looks up
 * a primary constructor with one parameter list. Any failure aborts compilation at the enclosing
 * position.
 */
package play.api.json.macros

import play.api.json.protocol

trait Entity extends MacroHelper with MacroAnnotation with MacroSymbol {

  import c.universe._

  case class PrimaryConstructor(entity: Type, constructor: c.universe.MethodSymbol) {
    // Constructors with several parameter lists are rejected, so the parameters can be read from
    // the head list alone.
    if (constructor.paramLists.size != 1) c.abort(
      c.enclosingPosition, s"Type $entity has multiple parameter lists, " +
      "which is not supported right now. If you require this, please report an issue and an example."
    )
    val parameters = constructor.paramLists.head.map(_.name.toTermName)
  }

  class Entity(entity: Type) {
    // Owner of the implicit ContextualJson instance in scope
    private val symbol = c.inferImplicitValue(typeOf[play.api.json.ContextualJson]) match {
      // Only a selection tree such as obj.member matches, and the owner taken is the symbol of the
      // object it is selected from.
      case q"$prefix.$_" => prefix.symbol
      case _ => c.abort(c.enclosingPosition, "Implicit implementation of ContextualJson was not found. Please import it with the _.")
    }

    val removeNulls = new MacroAnnotation[protocol.removeNulls](symbol).nonEmpty

    private val signatures = entity.baseClasses.map(_.typeSignature)
    private val symbols = signatures.map(_.members.toList).reduce(_ ++ _)
    private val all = symbols.map(new MacroSymbol(_))

    /**
     * distinctBy keeps the first member for each name, and baseClasses begins with the type
     * itself, so its own members win over inherited ones.
     */
    val ins = all.filter(_.isIn).distinctBy(_.name)
    val outs = all.filter(_.isOut).distinctBy(_.name)

    def asType = entity
    def name = symbol.name.decodedName.toString.trim
    def asTerm = TermName(name)

    def isSelf(tpe: Type) = asType == tpe

    protected def isStrict =
      new MacroAnnotation[protocol.strict](symbol).nonEmpty ||
      new MacroAnnotation[protocol.strict](entity.typeSymbol).nonEmpty

    protected def notStrict = !isStrict
    protected def hasSingleField = ins.size <= 1 && outs.size <= 1

    def isSimple = hasSingleField && notStrict
    /**
     * take(2) stops counting at two, so this holds for exactly one output: with outputs a and b
     * the size is 2 and the result is false.
     */
    def hasOneOut = outs.take(2).size == 1
    def hasOneIn = ins.take(2).size == 1

    def primaryConstructor = {
      def ownedByEntity(method: Symbol) = method.owner == entity.typeSymbol

      val constructor = entity.members.filter(ownedByEntity).collectFirst {
        case method: MethodSymbol if method.isPrimaryConstructor => method
      }.getOrElse(c.abort(c.enclosingPosition, s"Type $entity has no primary constructor."))

      PrimaryConstructor(entity, constructor)
    }
  }
}
