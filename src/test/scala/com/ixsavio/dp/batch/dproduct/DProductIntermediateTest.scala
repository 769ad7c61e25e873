/*
 * Tests the intermediate product job in three ways. A full run is checked for joined product and
 * brand columns across unchanged, updated and newly created rows, for one shared audit stamp and
 * partition date, and for a run log. A missing config is checked to report under default id "1".
 * getPrevDayMillis is checked to land on IST midnight whatever the JVM's default zone is.
 */
package com.ixsavio.dp.batch.dproduct

import java.io.File
import java.nio.file.Files
import java.time.{LocalDate, ZoneId}
import java.util.{Calendar, TimeZone}
import scala.io.Source
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test
import com.ixsavio.dataplatform.admin.base.model.EventKeyDetailsSRO

class DProductIntermediateTest {
  val spark = SparkSession.builder().master("local[2]").getOrCreate()
  val config = "src/main/resources/dproduct_intermediate.json"

  @Test def createdUpdatedAndUnchangedRowsKeepTheirColumnsWithAuditAndRunLog(): Unit = {
    val logDir = Files.createTempDirectory("dpintermediate").toString + "/"
    val props = new java.util.HashMap[String, Object]()
    // The same temp directory is listed later to find the run log, so it must be fresh for the
    // single-file count to hold.
    props.put("id", "1"); props.put("deltaInterval", "3650"); props.put("logFile", logDir)
    // Taken before execute so that audUpdated can be bounded between this and the current time.
    val before = System.currentTimeMillis()
    val response = new DProductIntermediate().execute(spark.sqlContext, config, List(new EventKeyDetailsSRO(props)))

    assertNull(response.getErrorDfList())
    val df = response.getDfToPersist()("1")
    val rows = df.select("productId", "productOfferId", "pogId", "brandId", "supc", "name", "description",
        "createdDate", "updatedDate", "bucketId", "productCategoryId", "brandName", "brandDescription",
        "brandEnabled", "brandPageUrl").orderBy("productId").collect().map(_.mkString(",")).toSeq
    // Rows 1 and 4 keep the old value in both dates. Row 2 keeps its old createdDate but gets the
    // changed updatedDate. Row 3 is new, so both of its dates take the changed value.
    val (old, changed) = (1420070400000L, 1748736000000L)
    assertEquals(Seq(
      s"1,101,9101,11,SUPC1,Charger,USB charger,$old,$old,1001,21,Acme,Acme goods,true,brand/acme",
      s"2,102,9202,12,SUPC2,Phone X2,Smartphone,$old,$changed,1001,21,Globex,Globex devices,true,brand/globex",
      s"3,103,9301,12,SUPC3,Tablet T,New tablet,$changed,$changed,1001,21,Globex,Globex devices,true,brand/globex",
      s"4,104,9401,11,SUPC4,Pan,Frying pan,$old,$old,1002,30,Acme,Acme goods,true,brand/acme"), rows)

    // distinct reduces to one row only if every row carries the same audit stamp and partition
    // date.
    val audit = df.select("audUpdated", "dpYear", "dpMonth", "dpDay").distinct().collect()
    assertEquals(1, audit.length)
    val cal = Calendar.getInstance()
    assertTrue(audit(0).getLong(0) >= before && audit(0).getLong(0) <= System.currentTimeMillis())
    // Calendar counts months from 0, hence the +1 to match dpMonth.
    assertEquals(Seq(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)),
      Seq(audit(0).getInt(1), audit(0).getInt(2), audit(0).getInt(3)))

    val logs = new File(logDir).listFiles().filter(_.getName.startsWith("runlog_dpintermediate_"))
    assertEquals(1, logs.length)
    val log = Source.fromFile(logs(0)).mkString
    // The whole log is passed as the message, so a failure shows what was written.
    assertTrue(log, log.contains("Product delta loaded") && log.contains("Created and Updated Union complete"))
  }

  @Test def missingConfigGivesTheExceptionUnderTheDefaultId(): Unit = {
    val response = new DProductIntermediate().execute(spark.sqlContext, "no/such/config.json", List())
    assertNull(response.getDfToPersist())
    assertEquals(Set("1"), response.getErrorDfList().keySet)
  }

  @Test def deltaWindowStartsAtIstMidnightNDaysBack(): Unit = {
    val ist = ZoneId.of("Asia/Kolkata")
    // The expected value is computed in IST on its own, independent of the default zone that the
    // loop changes.
    val expected = LocalDate.now(ist).minusDays(3).atStartOfDay(ist).toInstant.toEpochMilli
    val hostZone = TimeZone.getDefault
    // At any hour, the local date of one of these two zones differs from the IST date.
    try for (zone <- Seq("Etc/GMT+12", "Pacific/Kiritimati")) {
      TimeZone.setDefault(TimeZone.getTimeZone(zone))
      // The zone name is the assertion message, so a failure names the zone it failed in. The
      // finally restores the host zone so later tests in the JVM see it again.
      assertEquals(zone, expected, new DProductIntermediate().getPrevDayMillis(3))
    } finally TimeZone.setDefault(hostZone)
  }
}
