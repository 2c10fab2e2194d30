/*
 * Models that exercise each protocol annotation. Three protocol objects share Viewer as their
 * context and differ only by removeNulls and strict. The model objects import one protocol each,
 * and their annotated members decide what is read, written, renamed, defaulted, transformed or
 * conditioned.
 */
package play.api.json

case class Viewer(admin: Boolean)

case class Money(cents: Long)

object TestProtocol extends ContextualJson {
  type Context = Viewer
}

/**
 * WritesTest shows None fields being dropped under this protocol, where TestProtocol writes them
 * as null.
 */
@protocol.removeNulls
object CompactProtocol extends ContextualJson {
  type Context = Viewer
}

/**
 * Under strict, a single-field class is written as an object instead of its bare value.
 */
@protocol.strict
object StrictProtocol extends ContextualJson {
  type Context = Viewer
}

object Models {
  import TestProtocol._

  @protocol.io
  case class User(@json.io name: String, @json.out email: String = "", @json.io age: Option[Int]) {
    @json.out def adult: Boolean = age.exists(_ >= 18)
  }

  @protocol.out
  case class Badge(@json.io label: String, @json.out level: Int)

  @protocol.in
  case class Login(
    @json.in user: String,
    @json.io password: String,
    @json.in @json.transform[Money, Long](_.cents, Money(_)) tip: Option[Money] = None
  )

  @protocol.contextless.io
  case class Point(@json.io x: Int, @json.io y: Int)

  @protocol.contextless.out
  case class Label(@json.io text: String, @json.io size: Int)

  @protocol.contextless.in
  case class Size(@json.in width: Int, @json.in height: Int)

  /**
   * salary is read only for an admin reader and written by checking context.admin; secret's single
   * function governs both directions.
   */
  @protocol.io
  case class Account(
    @json.io @json.name("user_name") name: String,
    @json.io @json.when(_.admin, _.context.admin) salary: Option[Int],
    @json.io @json.when(_.admin) secret: Option[String],
    @json.io @json.default(10) limit: Int,
    @json.io @json.transform[Money, Long](_.cents, Money(_)) balance: Money
  )

  @protocol.io
  class Order(@json.io val items: List[String]) {
    /**
     * Stays at -1 unless a read runs count's update function.
     */
    var received: Int = -1
    /**
     * Writing gives items.size; reading stores the JSON count in received.
     */
    @json.io @json.update[Order, Int](_.model.items.size, (order, count) => order.received = count)
    val count: Int = items.size
  }

  /**
   * Members outside the constructor are filled after construction through the setter or var.
   */
  @protocol.io
  class Profile(@json.io val id: Int) {
    private var nick = ""
    @json.out def nickname: String = nick
    @json.in def nickname_=(value: String): Unit = nick = value
    @json.io var note: String = ""
  }

  @protocol.io
  case class Team(@json.io name: String, @json.io leader: User)

  /**
   * A single field without strict is read and written as its bare value.
   */
  @protocol.io
  case class Id(@json.io value: Long)

  @protocol.strict
  @protocol.io
  case class Tag(@json.io value: String)

  @protocol.out
  case class Note(@json.io text: String, @json.io tag: Option[String])
}

object CompactModels {
  import CompactProtocol._

  @protocol.out
  case class Note(@json.io text: String, @json.io tag: Option[String])
}

object StrictModels {
  import StrictProtocol._

  @protocol.io
  case class Id(@json.io value: Long)
}
