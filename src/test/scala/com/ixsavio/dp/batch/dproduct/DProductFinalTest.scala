/*
 * Runs the final product job on a local Spark session and checks its response, which holds either
 * DataFrames to persist or exceptions, keyed by an id. One test flattens the persisted rows into
 * comma-joined strings for a whole-table comparison; the other shows that a missing config still
 * reports under id "2".
 */
package com.ixsavio.dp.batch.dproduct

import java.nio.file.Files
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test
import com.ixsavio.dataplatform.admin.base.model.EventKeyDetailsSRO

class DProductFinalTest {
  /**
   * getOrCreate hands back any session already running in the JVM, so both test classes can share
   * one.
   */
  val spark = SparkSession.builder().master("local[2]").getOrCreate()

  @Test def navigationLevelsAndCategoriesIncludingTopLevelCategory(): Unit = {
    val props = new java.util.HashMap[String, Object]()
    props.put("id", "2"); props.put("logFile", Files.createTempDirectory("dpfinal").toString + "/")
    val response = DProductFinal.execute(spark.sqlContext, "src/main/resources/dproduct_final.json",
      List(new EventKeyDetailsSRO(props)))

    // A null error map, not an empty one, is what a successful run returns here.
    assertNull(response.getErrorDfList())
    val rows = response.getDfToPersist()("2").select("productId", "url1", "url2", "url3", "url4", "url5",
        "nodeName1", "nodeName2", "nodeName3", "nodeName4", "nodeName5", "bannedZipPattern", "subCategoryId",
        "subCategoryName", "subCategoryUrl", "categoryId", "categoryName", "categoryUrl")
      .orderBy("productId").collect().map(_.mkString(",")).toSeq
    // mkString prints a null as "null" and an empty string as nothing, so row 4's ",," keeps an
    // empty zip pattern apart from a null one.
    assertEquals(Seq(
      "1,electronics,phones,smart,null,null,Electronics,Phones,Smartphones,null,null,^79,21,Mobiles,mobiles,20,Electronics,electronics",
      "2,electronics,phones,smart,null,null,Electronics,Phones,Smartphones,null,null,^79,21,Mobiles,mobiles,20,Electronics,electronics",
      "4,home,kitchen,null,null,null,Home,Kitchen,null,null,null,,null,,,30,Kitchen,kitchen"), rows)
  }

  @Test def missingConfigGivesTheExceptionUnderTheDefaultId(): Unit = {
    // With no SRO at all, the error map is still keyed by "2", so that id is the job's default.
    val response = DProductFinal.execute(spark.sqlContext, "no/such/config.json", List())
    assertNull(response.getDfToPersist())
    assertEquals(Set("2"), response.getErrorDfList().keySet)
  }
}
