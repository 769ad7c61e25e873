// Stand-in for the data platform's batch config: the expressions to run and the files behind the
// tables that they name.
package com.ixsavio.dp.batch.sql.types

import java.io.File
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

case class Expression(id: Int, query: String, name: String)

case class JsonBatchConfig(expressions: Seq[Expression], tables: Map[String, String])

object JsonBatchConfig {
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  def fromFile(path: String): JsonBatchConfig = mapper.readValue(new File(path), classOf[JsonBatchConfig])
}
