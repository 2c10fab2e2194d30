/*
 * Reads a @transform annotation on a symbol, giving its in and out transformation trees and its
 * internal and external types, and lifts an optional transformation tree into a function over
 * Option.
 */
package play.api.json.macros

import play.api.json.context.Annotations._

trait Transformation extends MacroAnnotation {
  this: MacroSymbol =>

  import c.universe._

  implicit class Transformation(symbol: MacroSymbol) extends MacroAnnotation[json.transform[_, _]](symbol.pure) {

    // Internal and external type arguments of the @transform annotation
    protected def types = {
      optional.map(_.tree.tpe).map {
        // The annotation type must have exactly two type arguments: internal first, external
        // second.
        case TypeRef(_, _, internal :: external :: Nil) =>
          (internal, external)
      }
    }

    // @transform
    val transformIn = {
      // Untypechecking lets the tree be spliced into generated code and typed again.
      second(symbol.position, "There is expected a `in` transformation when @transform is defined").map(c.untypecheck(_))
    }
    val transformOut = {
      first(symbol.position, "There is expected a `out` transformation when @transform is defined").map(c.untypecheck(_))
    }
    val internalType = {
      types.map(_._1)
    }
    val externalType = {
      types.map(_._2)
    }
  }

  implicit class TransformationWrapper(transformation: Option[Tree]) {

    def toOptional(tpe: Type) = {
      transformation.map { transformation =>
        // Example: tpe Int with transformation f yields (option: Option[Int]) => option.map(f).
        q"""
          (option: Option[$tpe]) => option.map($transformation)
         """
      }
    }
  }

}
