/*
 * Derives Play JSON Reads for Protocol types, resolving them against an implicit Context. The
 * implicit reads method applies a ContextualReads, which contextualReads builds by macro, to the
 * Context in scope. contextlessReads instead expands straight to a Reads. Both macros go through
 * ReadsMaterializer, which runs ReadsImpl with a flag. The ContextualReads companion holds small
 * JsResult steps for path lookup, optional fields, defaults, validation and mapping.
 */
package play.api.json.context

import scala.language.experimental.macros
import scala.reflect.macros.blackbox

import play.api.json.macros._

import play.api.libs.json._

private[json] trait ReadsMacro extends AbstractContext {
  trait ContextualReads[T <: Protocol] extends (Context => Reads[T])

  /**
   * Resolves only when both a Context and a ContextualReads[T] are implicitly available.
   */
  implicit def reads[T <: Protocol](implicit context: Context, reads: ContextualReads[T]): Reads[T] = reads(context)

  def contextualReads[T <: Protocol]: ContextualReads[T] = macro ReadsMaterializer.materializeReads[T]

  def contextlessReads[T <: Protocol]: Reads[T] = macro ReadsMaterializer.materializeContextlessReads[T]

  object ContextualReads {
    def at: JsValue => JsResult[JsValue] = __.asSingleJsResult

    /**
     * For example, at("name") on {"name":1} gives JsSuccess(1) with its path set to /name, while
     * errors pass through unchanged.
     */
    def at(path: String): JsValue => JsResult[JsValue] = read(path) andThen repath(path)

    // A missing or unreadable value is read as JsNull, so it becomes None
    def optional[T: Reads](result: JsResult[JsValue]): JsResult[Option[T]] =
      // Only a failed lookup is recovered: optional[Int] on JsSuccess(JsString("x")) still fails.
      result.recover { case JsError(_) => JsNull }.flatMap { _.validateOpt[T] }

    def default[T: Reads](default: T)(result: JsResult[Option[T]]): JsResult[T] =
      // A None becomes the default, and errors are kept as they are.
      result.map { _.getOrElse(default) }

    def validate[T: Reads](result: JsResult[JsValue]): JsResult[T] =
      result.flatMap { _.validate[T] }

    def transform[T, U](f: T => U)(result: JsResult[T]): JsResult[U] =
      result.map { f }

    private def read(path: String): JsValue => JsResult[JsValue] = { json =>
      (__ \ path).asSingleJsResult(json)
    }

    private def repath(path: String): JsResult[JsValue] => JsResult[JsValue] = {
      case result: JsSuccess[JsValue] => result.repath(JsPath \ path)
      case error: JsError => error
    }
  }
}

object ReadsMaterializer {
  def materializeReads[T: c.WeakTypeTag](c: blackbox.Context): c.Tree = {
    import c.universe._
    // The true flag selects the context-aware expansion, and the contextless entry below passes
    // false.
    new ReadsImpl[c.type](c, true).proceed(weakTypeTag[T])
  }

  def materializeContextlessReads[T: c.WeakTypeTag](c: blackbox.Context): c.Tree = {
    import c.universe._
    new ReadsImpl[c.type](c, false).contextless(weakTypeTag[T])
  }
}
