package play.api.json.context

import scala.annotation.StaticAnnotation
import scala.annotation.meta.field

/**
 * The self alias lets the annotations nested in json refer to this instance's Context and context
 * wrappers.
 */
private[json] trait Annotations extends AbstractContext { self =>

  object json {

    /**
     * Annotation for only including a field in reading Json.
     */
    @field
    class in extends StaticAnnotation

    /**
     * Annotation for only including a field in writing Json.
     */
    @field
    class out extends StaticAnnotation

    /**
     * Annotation for including a field in reading and writing Json.
     */
    @field
    class io extends StaticAnnotation

    /**
     * Annotation for conditionally including a field based on the context.  If the context function returns false,
     * then the field won't be read from/written to the Json.
     *
     * @param in The function that is invoked to determine whether the field should be read.
     * @param out The function that is invoked to determine whether the field should be written.
     */
    @field
    class when(in: self.Context => Boolean, out: self.WriteWhenContext => Boolean = null) extends StaticAnnotation

    /**
     * Annotation for overriding the generated name of a field.
     *
     * @param value The name to use in the Json.
     */
    @field
    class name(value: String) extends StaticAnnotation

    /**
     * Annotation for supplying a default value.
     *
     * If the value can't be found in the JSON object, the default value will be used.
     *
     * @param value The default value.  Must be of the same type as the field on which it is being used.
     */
    @field
    class default(value: Any) extends StaticAnnotation

    /**
     * Annotation for indicating that a field should have different reading and writing Json.
     *
     * @param out The context function to use for writing out the Json.
     * @param in The update function to use for reading in the Json.  The field will be updated with the json.
     * @tparam T The type of the annotated field.
     * @tparam U The type of the value in the json.
     */
    @field
    class update[T, U](out: self.WriteUpdateContext[T] => U, in: (T, U) => Unit) extends StaticAnnotation

    /**
     * Annotation for indicating that a field should be transformed into a different type when reading/writing Json.
     *
     * @param out The unapply method that converts the field from its original type to the type to be written as Json
     * @param in The apply method that convert the type in the Json to the type of the field
     * @tparam T The type of the field in Scala
     * @tparam U The type of the field to be written as Json
     */
    @field
    class transform[T, U](out: self.WriteTransformContext[T] => U, in: U => T) extends StaticAnnotation
  }

  /**
   * The alias names the singleton type of json, and only code inside play.api.json can use it.
   */
  private[json] type module = json.type
}

/**
 * Names for the annotation types of every protocol's json object, so the macros can look them up
 * whichever ContextualJson declares them. An object named json here would share its class file
 * with the trait's, so json is this object itself.
 */
private[json] object Annotations {
  val json: this.type = this

  type in = Annotations#module#in
  type out = Annotations#module#out
  type io = Annotations#module#io
  type when = Annotations#module#when
  type name = Annotations#module#name
  type default = Annotations#module#default
  type update[T, U] = Annotations#module#update[T, U]
  type transform[T, U] = Annotations#module#transform[T, U]
}
