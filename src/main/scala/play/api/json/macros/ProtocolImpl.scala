/*
 * Rewrites a class that carries a macro annotation. The class is matched as either a case class or
 * a regular class and gets Protocol as an extra parent. It is then emitted together with its
 * companion object, which is either the existing one or a new empty one. Implicit reads and writes
 * definitions are appended to that companion according to the constructor flags. transform is the
 * entry point, and everything else is reached from it.
 */
package play.api.json.macros

import scala.reflect.macros.whitebox.Context

/**
 * materializeReads and materializeWrites decide whether the companion gains a reads or a writes
 * member; contextual picks the contextual or the play-json Reads flavour of each.
 */
class ProtocolImpl[C <: Context](val c: C)(
    materializeReads: Boolean,
    materializeWrites: Boolean,
    contextual: Boolean = true
) extends MacroAnnotation {

  type Context = C

  import c.universe._

  sealed trait AbstractClass {
    def name: TypeName
    def toTree: Tree
  }

  case class RegularClass(
      name: TypeName,
      mods: Modifiers,
      parameters: List[ValDef],
      bases: List[Tree],
      body: List[Tree]
  ) extends AbstractClass {

    /**
     * Protocol always goes last, after the parents the class declared.
     */
    def parents: List[Tree] = bases :+ tq"Protocol"

    def toTree: ClassDef = q"$mods class $name(..$parameters) extends ..$parents { ..$body }"
  }

  case class CaseClass(
      name: TypeName,
      mods: Modifiers,
      fields: List[ValDef],
      bases: List[Tree],
      body: List[Tree]
  ) extends AbstractClass {

    def parents: List[Tree] = bases :+ tq"Protocol"

    def toTree: ClassDef = {
      // The extractor removed Product and Serializable from the parent list, so they are added
      // back after Protocol; the parent order becomes bases, Protocol, Product, Serializable.
      q"$mods class $name(..$fields) extends ..${parents ++ List(tq"scala.Product", tq"scala.Serializable")} { ..$body }"
    }
  }

  object AbstractClass {
    def unapply(classDeclaration: ClassDef): Option[AbstractClass] = {
      classDeclaration match {
        // This matches only when the parents end with Product and Serializable and the CASE flag
        // is set; any other class falls to the general pattern below as a regular class.
        case q"$mods class $name(..$fields) extends ..$bases with scala.Product with scala.Serializable { ..$body }"
            if mods.hasFlag(Flag.CASE) =>
          Some(CaseClass(name, mods, fields, bases, body))
        case q"$mods class $name(..$fields) extends ..$parents { ..$body }" =>
          Some(RegularClass(name, mods, fields, parents, body))
        case _ =>
          // The extractor aborts compilation instead of returning None, so a match through it
          // never silently falls through.
          c.abort(c.enclosingPosition, "Annotation is supported only on case classes.")
      }
    }
  }

  case class Companion(
      name: TermName,
      mods: Modifiers,
      bases: List[Tree],
      body: List[Tree]
  ) {

    private def reads: Tree = {
      (materializeReads, contextual) match {
        case (true, true) =>
          // The doubled dollar puts a literal $protocol identifier into the generated code instead
          // of splicing a value.
          q"implicit val contextualReads: ContextualReads[${name.toTypeName}] = $$protocol.contextualReads[${name.toTypeName}]"
        case (true, false) =>
          q"implicit val reads: play.api.libs.json.Reads[${name.toTypeName}] = $$protocol.contextlessReads[${name.toTypeName}]"
        case (false, _) =>
          EmptyTree
      }
    }

    private def writes: Tree = {
      (materializeWrites, contextual) match {
        case (true, true) =>
          // Writes are lazy vals with no type annotation, unlike the reads vals.
          q"implicit lazy val contextualWrites = $$protocol.contextualWrites[${name.toTypeName}]"
        case (true, false) =>
          q"implicit lazy val writes = $$protocol.contextlessWrites[${name.toTypeName}]"
        case (false, _) =>
          EmptyTree
      }
    }

    /**
     * When a flag is off, its member is EmptyTree and adds nothing; generated members follow the
     * existing body.
     */
    def toTree: ModuleDef = q"$mods object $name extends ..$bases { ..${body ++ List(reads, writes)} }"
  }

  object Companion {

    def apply(companionDeclaration: Tree): Companion = {
      companionDeclaration match {
        case q"$mods object $name extends ..$bases { ..$body }" =>
          Companion(name, mods, bases, body)
        case _ =>
          c.abort(c.enclosingPosition, "Critical error has happened. Companion processing failed.")
      }
    }
  }

  class CompanionBuilder(aClass: AbstractClass, existing: Option[ModuleDef]) {

    protected def newCompanion: ModuleDef = {
      // This is used only when no companion was written, and gives an empty object named after the
      // class.
      q"object ${aClass.name.toTermName} extends scala.AnyRef"
    }

    val companion = Companion(existing getOrElse newCompanion)
  }

  protected def modifiedClass(classDeclaration: AbstractClass, companion: Option[ModuleDef]): c.Expr[Any] = {

    val builder = new CompanionBuilder(classDeclaration, companion)

    val code = List(classDeclaration.toTree, builder.companion.toTree)

    c.Expr[Any](q"{ ..$code }")
  }

  def transform(annottees: c.Expr[Any]*): c.Expr[Any] = {
    annottees.map(_.tree) match {
      // A lone class gets a new companion; a class followed by its object keeps that object's
      // parents and body.
      case ClassDefTag(AbstractClass(classDeclaration)) :: Nil =>
        modifiedClass(classDeclaration, None)
      case ClassDefTag(AbstractClass(classDeclaration)) :: (companion: ModuleDef) :: Nil =>
        modifiedClass(classDeclaration, Some(companion))
      case _ =>
        c.abort(c.enclosingPosition, "Invalid annottee. Annotation is supported only on case classes or regular classes.")
    }
  }

}
