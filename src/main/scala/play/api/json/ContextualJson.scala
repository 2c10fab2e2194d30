package play.api.json

import play.api.json.context._

/**
 * The contextual Json macros.  Extend this to generate implicit or inline
 * Reads or Writes with context.  Allows renaming and defaults of fields, along with
 * specialized transformations of individual fields, and conditional inclusion of fields
 * based upon context, using annotations.
 */
trait ContextualJson extends AbstractContext
  with Annotations
  with ReadsMacro
  with WritesMacro {
  /**
   * The singleton type keeps path-dependent members such as Context tied to this particular
   * instance when it is found implicitly.
   */
  implicit val $protocol: this.type = this
}
