/*
 * Declares a marker annotation with no members or logic of its own.
 */
package play.api.json

/**
 * StaticAnnotation keeps it visible to the compiler across compilation units.
 */
class removeNulls extends scala.annotation.Annotation with scala.annotation.StaticAnnotation {}
