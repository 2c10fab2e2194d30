package play.api.json

import play.api.json.macros.ProtocolImpl

import scala.annotation.StaticAnnotation
import scala.language.experimental.{macros => enableMacros}

object protocol {

  /**
   * Generates both Reads and Writes for the annotated protocol.
   */
  class io extends StaticAnnotation {
    /**
     * The macro bodies need Scala 2 macro annotation support at compile time; without it these
     * annotations do not expand. The three boolean flags of ProtocolImpl below are (generate
     * Reads, generate Writes, use context).
     */
    def macroTransform(annottees: Any*): Any = macro ProtocolMacro.makeItProtocol
  }

  /**
   * Generates only Reads for the annotated protocol.
   */
  class in extends StaticAnnotation {
    def macroTransform(annottees: Any*): Any = macro ProtocolMacro.makeItInProtocol
  }

  /**
   * Generates only Writes for the annotated protocol.
   */
  class out extends StaticAnnotation {
    def macroTransform(annottees: Any*): Any = macro ProtocolMacro.makeItOutProtocol
  }

  /**
   * Marks the annotated class/object for strict reads and writes.
   */
  class strict extends StaticAnnotation

  /**
   * These annotations match protocol.io/in/out one for one and differ only in passing false as the
   * third flag.
   */
  object contextless {

    /**
     * Same as [[protocol.io]], but the generated Reads and Writes don't use a context.
     */
    class io extends StaticAnnotation {
      def macroTransform(annottees: Any*): Any = macro ContextlessProtocolMacro.makeItProtocol
    }

    /**
     * Same as [[protocol.in]], but the generated Reads don't use a context.
     */
    class in extends StaticAnnotation {
      def macroTransform(annottees: Any*): Any = macro ContextlessProtocolMacro.makeItInProtocol
    }

    /**
     * Same as [[protocol.out]], but the generated Writes don't use a context.
     */
    class out extends StaticAnnotation {
      def macroTransform(annottees: Any*): Any = macro ContextlessProtocolMacro.makeItOutProtocol
    }
  }

  /**
   * Configures nulls to be removed from any generated Writes associated with this annotation.
   */
  class removeNulls extends StaticAnnotation

}

/**
 * Macro annotations need a whitebox context because the expansion can add new definitions next to
 * the annottee.
 */
object ProtocolMacro {

  def makeItProtocol(c: scala.reflect.macros.whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
    // Here the first two flags are both true, so Reads and Writes are generated, and the last flag
    // selects the context-aware form.
    new ProtocolImpl[c.type](c)(true, true, true).transform(annottees: _*)
  }

  def makeItInProtocol(c: scala.reflect.macros.whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
    new ProtocolImpl[c.type](c)(true, false, true).transform(annottees: _*)
  }

  def makeItOutProtocol(c: scala.reflect.macros.whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
    new ProtocolImpl[c.type](c)(false, true, true).transform(annottees: _*)
  }
}

object ContextlessProtocolMacro {
  def makeItProtocol(c: scala.reflect.macros.whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
    new ProtocolImpl[c.type](c)(true, true, false).transform(annottees: _*)
  }

  def makeItInProtocol(c: scala.reflect.macros.whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
    new ProtocolImpl[c.type](c)(true, false, false).transform(annottees: _*)
  }

  def makeItOutProtocol(c: scala.reflect.macros.whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
    new ProtocolImpl[c.type](c)(false, true, false).transform(annottees: _*)
  }
}
