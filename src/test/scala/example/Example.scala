/*
 * Writes an item with an admin reader, then parses JSON without count. That field reads as its
 * default of 1, and cost, guarded by @json.when(_.admin), is read because the reader is an admin.
 */
package example

import play.api.json._
import play.api.libs.json._

case class Reader(admin: Boolean)

object Shop extends ContextualJson {
  type Context = Reader
}

import Shop._

@protocol.io
case class Item(@json.io name: String, @json.io @json.when(_.admin) cost: Option[Int], @json.io @json.default(1) count: Int)

object Example {
  def main(args: Array[String]): Unit = {
    implicit val reader: Reader = Reader(admin = true)
    val json = Json.toJson(Item("pen", Some(3), 2))
    println(json)
    println(Json.parse("""{"name":"cup","cost":5}""").as[Item])
  }
}
