// Stand-in for the data platform host's start: runs one PVDfCreator on a local Spark with one SRO
// built from key=value arguments, then writes and shows its DataFrames or reports its exceptions.
// Usage: PVJobRunner <creator class> <config file> <output folder> [key=value ...]
package com.ixsavio.dp.batch.pv

import scala.util.Try
import org.apache.spark.sql.SparkSession
import com.ixsavio.dataplatform.admin.base.model.EventKeyDetailsSRO

object PVJobRunner {
  def main(args: Array[String]): Unit = {
    val Array(creatorName, configfile, output, props @ _*) = args
    val spark = SparkSession.builder().master("local[*]").appName(creatorName).getOrCreate()
    val creator = Try(Class.forName(creatorName + "$").getField("MODULE$").get(null))
      .getOrElse(Class.forName(creatorName).getDeclaredConstructor().newInstance()).asInstanceOf[PVDfCreator]
    val properties = new java.util.HashMap[String, Object]()
    props.map(_.split("=", 2)).foreach { case Array(key, value) => properties.put(key, value) }

    val response = creator.execute(spark.sqlContext, configfile, List(new EventKeyDetailsSRO(properties)))
    Option(response.getDfToPersist()).getOrElse(Map.empty).foreach { case (id, df) =>
      df.write.mode("overwrite").json(output + "/" + id)
      df.show(false)
    }
    val errors = Option(response.getErrorDfList()).getOrElse(Map.empty)
    errors.foreach { case (id, e) => System.err.println("Job " + id + " failed:"); e.printStackTrace() }
    spark.stop()
    if (errors.nonEmpty) sys.exit(1)
  }
}
