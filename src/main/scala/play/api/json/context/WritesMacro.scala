/*
 * Mirrors the Reads side for Play JSON Writes of Protocol types. The implicit writes method
 * applies a macro-built ContextualWrites to the Context in scope, and contextlessWrites expands
 * straight to a Writes. Both go through WritesMaterializer and WritesImpl.
 */
package play.api.json.context

import scala.language.experimental.macros
import scala.reflect.macros.whitebox

import play.api.json.macros._

import play.api.libs.json._

private[json] trait WritesMacro extends AbstractContext {
  /**
   * Because Writes is covariant here, a ContextualWrites[T, OWrites] fits where
   * ContextualWrites[T, Writes] is expected.
   */
  trait ContextualWrites[T <: Protocol, +Writes[_] <: play.api.libs.json.Writes[_]] extends (Context => Writes[T])

  implicit def writes[T <: Protocol](implicit context: Context, writes: ContextualWrites[T, Writes]): Writes[T] =
    writes(context)

  def contextualWrites[T <: Protocol]: ContextualWrites[T, Writes] = macro WritesMaterializer.materializeWrites[T]

  def contextlessWrites[T <: Protocol]: Writes[T] = macro WritesMaterializer.materializeContextlessWrites[T]
}

object WritesMaterializer {
  /**
   * A whitebox macro may expand to a more specific type than the declared one.
   */
  def materializeWrites[T: c.WeakTypeTag](c: whitebox.Context): c.Tree = {
    import c.universe._
    new WritesImpl[c.type](c, true).proceed(weakTypeTag[T])
  }

  def materializeContextlessWrites[T: c.WeakTypeTag](c: whitebox.Context): c.Tree = {
    import c.universe._
    new WritesImpl[c.type](c, false).contextless(weakTypeTag[T])
  }
}
