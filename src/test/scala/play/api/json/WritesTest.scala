/*
 * Checks generated Writes: marked fields and methods, contextless protocols, renames, conditions,
 * transforms, nesting, the bare single-field form and removeNulls. Each test writes a model and
 * compares it with JSON built by hand. The implicit viewer is not an admin, so fields guarded by
 * when are omitted.
 */
package play.api.json

import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json._

import Models._

class WritesTest {
  import TestProtocol._

  implicit val viewer: Viewer = Viewer(admin = false)

  @Test def writesMarkedFieldsAndMethods(): Unit = {
    assertEquals(Json.obj("name" -> "Ann", "email" -> "a@b", "age" -> 20, "adult" -> true),
      Json.toJson(User("Ann", "a@b", Some(20))))
    assertEquals(Json.obj("label" -> "gold", "level" -> 3), Json.toJson(Badge("gold", 3)))
  }

  @Test def contextlessWritesNeedNoContext(): Unit = {
    def write[T: Writes](value: T) = Json.toJson(value)
    assertEquals(Json.obj("x" -> 1, "y" -> 2), write(Point(1, 2)))
    assertEquals(Json.obj("text" -> "hi", "size" -> 9), write(Label("hi", 9)))
  }

  @Test def fieldAnnotationsShapeTheJson(): Unit = {
    val account = Account("Ann", Some(100), Some("s"), 5, Money(250))
    // With a non-admin viewer, salary and secret are left out, and balance is written through its
    // transformation as 250.
    assertEquals(Json.obj("user_name" -> "Ann", "limit" -> 5, "balance" -> 250), Json.toJson(account))
    assertEquals(Json.obj("user_name" -> "Ann", "salary" -> 100, "secret" -> "s", "limit" -> 5, "balance" -> 250),
      Json.toJson(account)(writes(Viewer(admin = true), Account.contextualWrites)))
    // count is written from items.size, here 2.
    assertEquals(Json.obj("items" -> Json.arr("a", "b"), "count" -> 2), Json.toJson(new Order(List("a", "b"))))
  }

  @Test def nestedProtocolsWriteObjects(): Unit =
    // A None age in a nested model is written as JsNull under TestProtocol.
    assertEquals(Json.obj("name" -> "core", "leader" -> Json.obj("name" -> "Bo", "email" -> "", "age" -> JsNull, "adult" -> false)),
      Json.toJson(Team("core", User("Bo", age = None))))

  @Test def singleFieldWritesBareValueUnlessStrict(): Unit = {
    // A single field is written as its bare value, 7.
    assertEquals(JsNumber(7), Json.toJson(Id(7)))
    assertEquals(Json.obj("value" -> "x"), Json.toJson(Tag("x")))
    assertEquals(Json.obj("value" -> 7), Json.toJson(StrictModels.Id(7))(StrictProtocol.writes(viewer, StrictModels.Id.contextualWrites)))
  }

  @Test def removeNullsDropsEmptyOptions(): Unit = {
    // Without removeNulls, a None tag is kept as JsNull.
    assertEquals(Json.obj("text" -> "a", "tag" -> JsNull), Json.toJson(Note("a", None)))
    assertEquals(Json.obj("text" -> "a"),
      Json.toJson(CompactModels.Note("a", None))(CompactProtocol.writes(viewer, CompactModels.Note.contextualWrites)))
  }

  @Test def regularClassWritesItsMembers(): Unit = {
    val profile = new Profile(4)
    profile.nickname = "neo"
    profile.note = "hi"
    assertEquals(Json.obj("id" -> 4, "nickname" -> "neo", "note" -> "hi"), Json.toJson(profile))
  }
}
