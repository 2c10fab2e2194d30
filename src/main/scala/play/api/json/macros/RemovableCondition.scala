/*
 * Builds, for an entity with removeNulls set and an Option-typed field, the output-side condition
 * tree `value != None`; input never gets a condition.
 */
package play.api.json.macros

trait RemovableCondition extends MacroHelper with MacroAnnotation with MacroSymbol {
  this: Entity =>

  import c.universe._

  implicit class RemovableCondition(tpe: Type)(implicit entity: Entity) {

    protected def isRemovable: Boolean = {
      entity.removeNulls && tpe.isOption
    }

    protected def isSome: Tree = {
      // The tree names an identifier `value`, which must be bound wherever it is spliced.
      q"""value != None"""
    }

    def removableOut: Option[Tree] = {
      if (isRemovable) Some(isSome) else None
    }

    def removableIn: None.type = {
      None
    }
  }

}
