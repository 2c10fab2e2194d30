/*
 * Builds, at compile time, the tree of a play-json Reads for an entity, from helper traits that
 * supply names, defaults, conditions, transformations and updates. Read turns one member into a
 * step that reads it into its own val. Reads runs all those steps, merges every JsError, and
 * builds the instance only if none failed. It passes constructor parameters as named arguments,
 * then sets the other members by setter or var assignment.
 */
package play.api.json.macros

import scala.reflect.macros.blackbox.Context

/**
 * contextual decides whether the generated code uses a Context already in implicit scope or
 * declares a null one itself.
 */
class ReadsImpl[C <: Context](val c: C, contextual: Boolean)
  extends MacroHelper
  with MacroSymbol
  with Entity
  with ImplicitDetector
  with JsonName
  with DefaultValue
  with RemovableCondition
  with WhenCondition
  with Proceed
  with Transformation
  with FieldUpdate {

  /**
   * Binds the helper traits' abstract Context type to C, so their trees share this universe.
   */
  override type Context = C

  import c.universe._

  /**
   * apply() must be spliced before value, argument or update, because those read the val it
   * declares.
   */
  class Read(symbol: MacroSymbol)(implicit entity: Entity) {

    /**
     * The fresh name keeps fields from clashing with each other and with json in the generated
     * method.
     */
    val result = c.freshName(JsonName(symbol).field).asTerm

    protected def key = JsonName(symbol).key

    protected def conditions = WhenCondition(symbol).whenIn ++ RemovableCondition(updateType).removableIn

    /**
     * Two conditions a and b become a && b; with none the result is None and source reads without
     * a guard.
     */
    protected def condition = Some(conditions).filter(_.nonEmpty).map(_.reduce((left, right) => q"$left && $right"))

    // A simple entity with one in reads the bare value; a field whose condition fails reads as missing
    protected def source = {
      val found = if (entity.isSimple && entity.hasOneIn) q"ContextualReads.at.apply(json)" else q"ContextualReads.at($key).apply(json)"
      // A failed condition reports error.path.missing at the field's key, as if the key were
      // absent.
      condition.fold(found)(condition => q"""if($condition) $found else JsError(JsPath \ $key, "error.path.missing")""")
    }

    protected def fieldType = symbol.inType.seenFrom(symbol)

    protected def internalType = Transformation(symbol).internalType.map(_.seenFrom(symbol)).getOrElse(fieldType)

    protected def externalType = Transformation(symbol).externalType.map(_.seenFrom(symbol)).getOrElse(updateType)

    protected def updateType = FieldUpdate(symbol).returnedType.map(_.seenFrom(symbol)).getOrElse(fieldType)

    // An Option field whose transformation works on the bare values reads its external value as an Option
    protected def mapsOption = Transformation(symbol).transformIn.nonEmpty && fieldType.isOption && !internalType.isOption

    /**
     * Optional members read through ContextualReads.optional, so a missing or null value gives
     * None, not an error.
     */
    protected def isOptional = externalType.isOption || mapsOption

    /**
     * The type used both for the implicit Reads lookup and as the type argument of each
     * ContextualReads call.
     */
    protected def bare = externalType.realType

    // Searched once, though the default branch splices it twice
    protected lazy val reads = ImplicitDetector(bare).implicitInstance[play.api.libs.json.Reads[Any]]

    /**
     * The optional case comes first, so an Option member with a default never uses it; the default
     * is untypechecked so it can be spliced into a new tree.
     */
    protected def read = DefaultValue(symbol).value.map(c.untypecheck(_)) match {
      case _ if isOptional => q"ContextualReads.optional[$bare]($source)($reads)"
      // The default wraps an optional read, so a missing limit with @json.default(10) reads as 10.
      case Some(default) => q"ContextualReads.default[$bare]($default)(ContextualReads.optional[$bare]($source)($reads))($reads)"
      case None => q"ContextualReads.validate[$bare]($source)($reads)"
    }

    protected def transformed = {
      val transformIn = Transformation(symbol).transformIn
      transformIn match {
        // The in function is lifted by toOptional to Option[bare], so a tip of 5 for Option[Money]
        // reads as Some(Money(5)).
        case Some(_) if mapsOption =>
          q"ContextualReads.transform[Option[$bare], $fieldType](${transformIn.toOptional(bare).get})($read)"
        case Some(f) => q"ContextualReads.transform[$externalType, $internalType]($f)($read)"
        case None => read
      }
    }

    def apply(): Tree = q"val $result = $transformed"

    /**
     * Valid only after the generated code has checked that no result is a JsError.
     */
    def value: Tree = q"$result.get"

    /**
     * A member whose FieldUpdate overrides its update is set after construction, even if its name
     * matches a constructor parameter.
     */
    def isParameter(parameters: List[TermName]) = parameters.contains(JsonName(symbol).fieldAsTerm) && !FieldUpdate(symbol).overridesUpdate

    /**
     * A named argument, so the order of reads need not match the constructor's parameter order.
     */
    def argument: Tree = q"${JsonName(symbol).fieldAsTerm} = $value"

    // Setters are called by their own name; vars are assigned
    def update(instance: TermName): Tree =
      if (symbol.pure.isSetter) FieldUpdate(symbol).setValue(instance, symbol.pure.name.toTermName, value, isMethod = true)
      else FieldUpdate(symbol).setValue(instance, JsonName(symbol).fieldAsTerm, value, isMethod = false)
  }

  class Reads(implicit entity: Entity) extends (() => Tree) {

    /**
     * One Read per readable member, in entity.ins order.
     */
    protected val reads = entity.ins.map(new Read(_))

    /**
     * For Profile, id becomes a constructor argument, while the nickname setter and the note var
     * become updates.
     */
    protected val (parameters, updates) = {
      val constructorParameters = entity.primaryConstructor.parameters
      reads.partition(_.isParameter(constructorParameters))
    }

    def implicitContext = if(contextual) q"" else q"""implicit val context: Context = null"""

    /**
     * Errors are joined with ++, so a bad name and a bad age are both reported rather than only
     * the first.
     */
    override def apply() = q"""
      import scala.language.implicitConversions
      import play.api.libs.json._

      new Reads[${entity.asType}] {
        override def reads(json: JsValue): JsResult[${entity.asType}] = {
          $implicitContext
          ..${reads.map(_.apply())}
          val errors = List[JsResult[Any]](..${reads.map(read => q"${read.result}")}).collect { case error: JsError => error }
          if (errors.nonEmpty) errors.reduce(_ ++ _)
          else {
            val instance = new ${entity.asType}(..${parameters.map(_.argument)})
            ..${updates.map(_.update("instance".asTerm))}
            JsSuccess(instance)
          }
        }

        override def toString(): String = ${s"play.api.libs.json.Reads[${entity.asType}]"}
      }
    """
  }

  /**
   * The name of the materialized type.
   */
  override protected def materializer = "Reads"

  /**
   * Entry point: expands the whole Reads expression for the given entity.
   */
  override protected def apply(implicit entity: Entity) = new Reads().apply()

}
