/*
 * Generates, as a macro, the tree of a Play JSON writer for an entity. Writes builds one Write per
 * output member of the entity. Each Write defines a `value` by reading the field from `o`, passing
 * it through any transformation. It then either adds `value` to a mutable `fields` buffer under
 * its JSON key, guarded by the combined conditions, or binds it as `stored`. Simple entities with
 * one output serialize `stored` directly, and all other entities assemble `fields` into a
 * JsObject.
 */
package play.api.json.macros

import scala.reflect.macros.whitebox.Context

class WritesImpl[C <: Context](val c: C, contextual: Boolean)
  extends MacroHelper
  with MacroSymbol
  with Entity
  with ImplicitDetector 
  with JsonName
  with RemovableCondition
  with WhenCondition
  with Proceed
  with Transformation
  with FieldUpdate {
  
  override type Context = C

  import c.universe._

  class Write(symbol: MacroSymbol)(implicit entity: Entity) extends (() => Tree) {
    
    protected def conditions = WhenCondition(symbol).whenOut ++ RemovableCondition(updateType).removableOut

    /**
     * Joins the conditions with `&&`, so conditions a and b become `a && b`. An empty list yields
     * None, so the field is stored unconditionally.
     */
    protected def condition = Some(conditions).filter(_.nonEmpty).map(_.reduce((left, right) => q"$left && $right"))

    protected def storeAlways = 
      q"""fields += ${JsonName(symbol).key} -> Json.toJsFieldJsValueWrapper(value)"""

    protected def store = condition.map( condition =>
      q"""if($condition) {
        $storeAlways
      }"""
    ).getOrElse{ storeAlways }

    /**
     * With a condition, `stored` is an Option, so a false condition gives None instead of skipping
     * a field.
     */
    protected def valueOrNull = condition.fold(
      q"val stored = value"
    ){ condition => 
      q"val stored = if($condition) Some(value) else None"
    }
    
    protected def valueOrStore = if(entity.isSimple) valueOrNull else store

    /**
     * When no transformation exists, the plain field read is returned unchanged.
     */
    protected def transformation(variable: Tree): c.Tree = Transformation(symbol).transformOut.map{ f =>
      q"$f.apply(WriteTransformContext[$internalType]($variable))"
    }.getOrElse(variable)
    
    protected def transformed = transformation(FieldUpdate(symbol).getValue("o".asTerm, JsonName(symbol).fieldAsTerm))

    /**
     * Declared type of the generated `value`. It is the transformation's external type if present,
     * otherwise the update type.
     */
    protected def externalType = Transformation(symbol).externalType.map(_.seenFrom(symbol)).getOrElse(updateType)

    protected def internalType = Transformation(symbol).internalType.getOrElse(symbol.outType).seenFrom(symbol)

    protected def updateType = FieldUpdate(symbol).returnedType.getOrElse(symbol.outType).seenFrom(symbol)
    
    override def apply() = {
      q"""
        def value: $externalType = $transformed
        $valueOrStore
      """
    }

  }

  class Writes(implicit entity: Entity) extends (() => Tree) {
    
    protected def writes = entity.outs.map(new Write(_))

    protected def retrievals = writes.map(_.apply())

    def writeJsObject = q"""
      import scala.language.implicitConversions
      import play.api.libs.json._

      new OWrites[${entity.asType}] {
        override def writes(o: ${entity.asType}): JsObject = {
          $implicitContext
          implicit val implicitSelf = this
          implicit val whenContext = WriteWhenContext(implicitly[Context], o)

          val fields = new scala.collection.mutable.ListBuffer[(String, Json.JsValueWrapper)]
          ..$retrievals
          Json.obj(fields.toSeq: _*)
        }
        
        override def toString(): String = $stringify
      }
    """
  
    def stringify = s"play.api.libs.json.OWrites[${entity.asType}]"

    // Without a contextual materializer, a null context is provided implicitly
    def implicitContext = if(contextual) q"" else q"""implicit val context: Context = null"""

    def writeJsValue  = q"""
      import scala.language.implicitConversions
      import play.api.libs.json._

      new Writes[${entity.asType}] {
        override def writes(o: ${entity.asType}): JsValue = {
          $implicitContext
          implicit val implicitSelf = this
          implicit val whenContext = WriteWhenContext(implicitly[Context], o)

          ..${retrievals.head}
          Json.toJson(stored)
        }
        
        override def toString(): String = $stringify
      }
    """ 

    override def apply() = if(entity.isSimple && entity.hasOneOut) writeJsValue else writeJsObject

  }

  override protected def materializer = "Writes"

  override protected def apply(implicit entity: Entity) = new Writes().apply()

}
