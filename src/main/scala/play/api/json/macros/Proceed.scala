/*
 * Builds the tree for a JSON materializer instance for a type. proceed wraps the subclass's apply
 * output in an anonymous Contextual class whose apply takes a context, while contextless returns
 * the output unwrapped. For Writes, the result type is Writes if the entity is simple with one
 * output, and OWrites otherwise.
 */
package play.api.json.macros

import scala.reflect.macros.blackbox

trait Proceed { self: Entity =>

  type Context <: blackbox.Context
  val c: Context
  import c.universe._

  protected def apply(implicit entity: Entity): c.Tree
  protected def materializer: String
  protected def contextualName: TypeName = TypeName(s"Contextual$materializer")
  protected def contextlessName: TypeName = playName
  protected def playName: TypeName = TypeName(materializer)

  def proceed[T: c.WeakTypeTag] = {
    val tpe = c.weakTypeOf[T]
    implicit val entity = new Entity(tpe)

    // These three must agree: a simple single-output entity yields ContextualWrites[T, Writes],
    // whose apply returns Writes[T].
    def types = materializer match {
      case "Writes" if entity.isSimple && entity.hasOneOut => List(TypeTree(tpe), tq"play.api.libs.json.Writes")
      case "Writes" => List(TypeTree(tpe), tq"play.api.libs.json.OWrites")
      case _ => List(TypeTree(tpe))
    }

    def namedTypes = materializer match {
      case "Writes" if entity.isSimple && entity.hasOneOut => List(tpe, "Writes")
      case "Writes" => List(tpe, "OWrites")
      case _ => List(tpe)
    }

    def writesName: TypeName = materializer match {
      case "Writes" if entity.isSimple && entity.hasOneOut => TypeName("Writes")
      case "Writes" => TypeName("OWrites")
      case other => TypeName(other)
    }

    def stringify =
      s"${entity.name}#Contextual$materializer[${namedTypes.mkString(",")}]"

    // The context is bound to an implicit c so that the spliced apply tree can resolve it.
    q"""new $contextualName[..${types}] { 
      override def apply(context: Context): play.api.libs.json.${writesName}[$tpe] = {
        import scala.language.implicitConversions
        implicit val c = context
        ${apply} 
      }; 
      override def toString() = ${stringify} 
    }"""
  }

  def contextless[T: c.WeakTypeTag]: c.Tree = {
    val tpe = c.weakTypeOf[T]
    implicit val entity = new Entity(tpe)
    apply
  }

}
