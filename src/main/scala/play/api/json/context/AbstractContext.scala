/*
 * Declares an abstract Context type and wrappers that pair it with the model being written or with
 * a field value; the implicit conversions let each wrapper stand in for its context, model or
 * value.
 */
package play.api.json.context

import scala.language.implicitConversions

private[json] trait AbstractContext {

  type Context

  case class WriteWhenContext(context: Context, instance: Any) {
    def model[T]: T = instance.asInstanceOf[T]
  }
  case class WriteUpdateContext[+T](context: Context, model: T)
  class WriteTransformContext[T](val context: Context, val value: T, instance: Any) {
    def model[U]: U = instance.asInstanceOf[U]
  }

  object WriteTransformContext {
    /**
     * Copies the context and instance from the implicit WriteWhenContext, so only the field value
     * is new.
     */
    def apply[T](value: T)(implicit context: WriteWhenContext): WriteTransformContext[T] = {
      new WriteTransformContext[T](context.context, value, context.instance)
    }
  }

  implicit def unwrapWriteWhenContext(context: WriteWhenContext): Context = context.context
  implicit def unwrapWriteModelContext[T](context: WriteUpdateContext[T]): T = context.model
  implicit def unwrapWriteTransformContext[T](context: WriteTransformContext[T]): T = context.value

  trait Protocol

}
