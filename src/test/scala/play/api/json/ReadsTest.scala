/*
 * Checks generated Reads against JSON input: round trips, contextless protocols, optional fields,
 * annotated members, regular classes, nesting and collected errors. The implicit viewer is not an
 * admin, so fields guarded by when read as None unless a test passes an admin viewer explicitly.
 */
package play.api.json

import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json._

import Models._

class ReadsTest {
  import TestProtocol._

  /**
   * A non-admin reader, so fields conditioned on admin read as missing.
   */
  implicit val viewer: Viewer = Viewer(admin = false)

  private def parse(text: String) = Json.parse(text)

  @Test def writtenValueReadsBackEqual(): Unit = {
    val user = User("Ann", age = Some(20))
    assertEquals(user, Json.toJson(user).as[User])
    assertEquals(Login("ann", "pw"), parse("""{"user":"ann","password":"pw"}""").as[Login])
  }

  @Test def contextlessReadsNeedNoContext(): Unit = {
    def read[T: Reads](json: JsValue) = json.as[T]
    assertEquals(Point(1, 2), read[Point](parse("""{"x":1,"y":2}""")))
    assertEquals(Size(3, 4), read[Size](parse("""{"width":3,"height":4}""")))
  }

  @Test def missingOrNullOptionReadsAsNone(): Unit = {
    assertEquals(User("Bo", age = None), parse("""{"name":"Bo"}""").as[User])
    assertEquals(User("Bo", age = None), parse("""{"name":"Bo","age":null}""").as[User])
  }

  @Test def fieldAnnotationsShapeTheRead(): Unit = {
    val json = parse("""{"user_name":"Ann","salary":100,"secret":"s","balance":250}""")
    // As a non-admin reader, salary and secret read as None despite being present, and the absent
    // limit falls back to 10.
    assertEquals(Account("Ann", None, None, 10, Money(250)), json.as[Account])
    assertEquals(Account("Ann", Some(100), Some("s"), 10, Money(250)),
      json.as[Account](reads(Viewer(admin = true), Account.contextualReads)))
    assertEquals(Login("ann", "pw", Some(Money(5))), parse("""{"user":"ann","password":"pw","tip":5}""").as[Login])
    // count 5 goes into received through the update function; it does not change items.
    val order = parse("""{"items":["a"],"count":5}""").as[Order]
    assertEquals((List("a"), 5), (order.items, order.received))
  }

  @Test def regularClassMembersAreSetAfterConstruction(): Unit = {
    val profile = parse("""{"id":4,"nickname":"neo","note":"hi"}""").as[Profile]
    assertEquals((4, "neo", "hi"), (profile.id, profile.nickname, profile.note))
  }

  @Test def nestedAndSingleFieldProtocols(): Unit = {
    assertEquals(Team("core", User("Bo", age = Some(3))), parse("""{"name":"core","leader":{"name":"Bo","age":3}}""").as[Team])
    // A single-field protocol reads the bare number 7, not an object.
    assertEquals(Id(7), parse("7").as[Id])
    assertEquals(Tag("x"), parse("""{"value":"x"}""").as[Tag])
    // The strict protocol's Reads is passed explicitly, so the same shape reads from an object.
    assertEquals(StrictModels.Id(7), parse("""{"value":7}""").as[StrictModels.Id](StrictProtocol.reads(viewer, StrictModels.Id.contextualReads)))
  }

  @Test def badInputGivesErrorsAtFieldPaths(): Unit = {
    def paths(result: JsResult[_]) = result match {
      case JsError(errors) => errors.map(_._1).toSet
      case success => throw new AssertionError(success)
    }
    // Both failing fields show up in one JsError: missing name and an age that is not a number.
    assertEquals(Set(__ \ "name", __ \ "age"), paths(parse("""{"age":"old"}""").validate[User]))
    assertEquals(Set(__ \ "leader" \ "name"), paths(parse("""{"name":"core","leader":{}}""").validate[Team]))
  }
}
