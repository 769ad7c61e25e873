// Stand-in for the data platform's UserSDK: registers the config's tables as temp views (JSON
// lines files) and runs each expression's SQL, keyed by its id.
package com.ixsavio.dp.batch.sql

import org.apache.spark.sql.{DataFrame, SQLContext}
import com.ixsavio.dp.batch.sql.types.{Expression, JsonBatchConfig}

class QueryResults(resultMap: java.util.Map[Integer, DataFrame]) {
  def getResultMap: java.util.Map[Integer, DataFrame] = resultMap
}

object UserSDK {
  def executeQueries(sqlcontext: SQLContext, exprs: List[Expression], configfile: String): QueryResults = {
    JsonBatchConfig.fromFile(configfile).tables.foreach { case (table, path) =>
      sqlcontext.read.json(path).createOrReplaceTempView("`" + table + "`")
    }
    val results = new java.util.HashMap[Integer, DataFrame]()
    exprs.foreach(e => results.put(e.id, sqlcontext.sql(e.query)))
    new QueryResults(results)
  }
}
