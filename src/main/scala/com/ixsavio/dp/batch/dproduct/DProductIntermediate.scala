/*
 * Builds an intermediate product dataset for a batch run. It loads product, product offer, brand
 * and existing d_product frames from UserSDK queries named in a JSON config. Product and offer
 * rows are split into those updated and those created since a cutoff of midnight IST minus some
 * days. Updated values are merged over existing d_product rows, while new products are joined with
 * their offers and brands. Both sets are unioned and stamped with audit and date columns. execute
 * reads its settings from the first SRO, attaches a log file, computes the cutoff and calls
 * executedp, whose result or caught exception comes back keyed by id.
 */
package com.ixsavio.dp.batch.dproduct

import org.apache.spark.sql.DataFrame
import com.ixsavio.dp.batch.sql.UserSDK
import com.ixsavio.dp.batch.pv.PVDfCreator
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions._
import com.ixsavio.dataplatform.admin.base.model.EventKeyDetailsSRO
import com.ixsavio.dp.batch.pv.PVDfResponse
import scala.util.Try
import org.apache.log4j.FileAppender
import org.apache.log4j.PatternLayout
import java.util.Calendar
import java.util.TimeZone
import com.ixsavio.dp.batch.sql.types.JsonBatchConfig
import scala.collection.immutable.HashMap
import org.apache.log4j.Logger

/**
 * executedp fills exactly one of the two maps and passes null for the other, so callers must
 * null-check whichever map they read.
 */
class DProductIntermediateResponse(datamap : Map[String, DataFrame], exceptionmap : Map[String,Throwable ]) extends PVDfResponse  {
  val data = datamap
  val exmap = exceptionmap

  override def getErrorDfList(): Map[String, Throwable ] = exmap
  override def getDfToPersist(): Map[String, DataFrame] = data
  
}

class DProductIntermediate extends PVDfCreator {
  /**
   * Reassigned by every execute call to that run's log path.
   */
  var log_file : String  = ""
  val log = Logger.getLogger("DProductIntermediate")
  val layout = new PatternLayout("%d{ISO8601} [%t] %-5p %c %x - %m%n")
  
  /**
   * Truncates the current time to midnight in the IST zone (Asia/Kolkata in Java), then steps back
   * interval days. For example, interval 1 gives the start of yesterday in IST as epoch millis, at
   * any hour of today.
   */
  def getPrevDayMillis(interval: Integer): Long = {
   
    val tz = TimeZone.getTimeZone("IST")
    val cal = Calendar.getInstance(tz)
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0);
    cal.add(Calendar.DATE, -interval)
    cal.getTime().getTime()
  }
  
  /**
   * Epoch millis do not depend on the zone, so the default calendar is enough here.
   */
  def getCurrentMillis(): Long = {
   
    val cal = Calendar.getInstance()
    cal.getTime().getTime()
  }

  /*
   * Exceptions raised while building the data frames are caught in executedp
   * and stored in the response for further logging
   * 
   */
  override def execute(sqlcontext: SQLContext, configfile: String, sro: List[EventKeyDetailsSRO]): PVDfResponse = {

    // Try falls back only when an exception is thrown, such as an empty sro list, a null
    // deltaInterval or a missing id. An unparsable value also gives the default of 1 day.
    var interval = Try(sro(0).getProperties().get("deltaInterval").toString().toInt).getOrElse(1)
    // The value is a raw prefix joined directly to the file name, so a prefix of logs/ yields
    // logs/runlog_dpintermediate_<millis>.log. The Try only guards against an empty sro list.
    val logfile = Try(sro(0).getProperties().get("logFile")).getOrElse("")
    // Option(...).get throws when id is absent, so a missing id falls back to "1".
    val id = Try(Option(sro(0).getProperties().get("id")).get).getOrElse("1")

    // The current millis make each run's log file name distinct.
    log_file = logfile + "runlog_dpintermediate_" + Calendar.getInstance().getTime().getTime() + ".log"

    val fa = new FileAppender(layout,log_file);
    log.addAppender(fa);
    
    val prevDay = getPrevDayMillis(interval)
    val today   = getCurrentMillis()
    log.info("Previous Day : " + prevDay)
    // The id must be a String. This cast sits outside executedp's try block.
    val response = executedp(id.asInstanceOf[String], sqlcontext, configfile, today, prevDay);
    response

  }

  /**
   * Result map keys 1 to 4 must hold product, product offer, brand and d_product, in that order.
   * Any Exception raised inside is returned in the response and not rethrown.
   */
  def executedp(id: String, sqlcontext: SQLContext, configfile: String, today:Long, prevDay:Long): DProductIntermediateResponse = {

      try{
      val config = JsonBatchConfig.fromFile(configfile)
      val exprs = config.expressions
      val out = UserSDK.executeQueries(sqlcontext, exprs.toList, configfile)

     /***** Product Delta *****/
      val product = out.getResultMap.get(1)
        .withColumnRenamed("productOfferId", "pproductOfferId")
        .withColumnRenamed("brandId", "pbrandId")
        .withColumnRenamed("supc", "psupc")
        .withColumnRenamed("name", "pname")
        .withColumnRenamed("description", "pdescription")
        .withColumnRenamed("createdDate", "pcreatedDate")
        .withColumnRenamed("updatedDate", "pupdatedDate")
        .withColumnRenamed("bucketId", "pbucketId")
        .withColumnRenamed("productCategoryId", "pproductCategoryId")
        .withColumnRenamed("productId", "pproductId")

      // The p, po and b prefixes keep these columns apart from d_product's same-named columns in
      // the joins and the coalesce select below.
      log.info("Product delta loaded")

      /***** ProductOffer Delta *****/
      val productOffer = out.getResultMap.get(2)
        .withColumnRenamed("productOfferId", "poproductOfferId")
        .withColumnRenamed("pogId", "popogId")
        .withColumnRenamed("createdDate", "pocreatedDate")
        .withColumnRenamed("updatedDate", "poupdatedDate")
      log.info("ProductOffer delta loaded")

      /***** ProductBrand *****/
      val brand = out.getResultMap.get(3)
        .withColumnRenamed("brandId", "bbrandId")
        .withColumnRenamed("name", "bname")
        .withColumnRenamed("description", "bdescription")
        .withColumnRenamed("enabled", "benabled")
        .withColumnRenamed("pageUrl", "bpageUrl")
        .withColumnRenamed("createdDate", "bcreatedDate")
        .withColumnRenamed("updatedDate", "bupdatedDate")
      log.info("ProductBrand loaded")
      
      /*************************** Updated Delta **************************/
      val branddelta    = brand.filter(brand("bupdatedDate") > prevDay)
      log.info("ProductBrand delta filtered")

      // Updated rows changed after the cutoff but were created before it, while created rows were
      // created at or after it, so no row falls in both sets. With a cutoff of 1000, a row created
      // at 500 and updated at 1200 counts as updated. A row created at 1200 counts as created. A
      // row whose updatedDate equals 1000 exactly is in neither set.
      val produpdated   = product.select("*").filter(product("pupdatedDate") > prevDay).filter(product("pcreatedDate") < prevDay)

      val prodcreated =  product.select("*").filter(product("pcreatedDate") >= prevDay)

      val poupdated   = productOffer.select("*").filter(productOffer("poupdatedDate") > prevDay).filter(productOffer("pocreatedDate") < prevDay)

      val pocreated   = productOffer.select("*").filter(productOffer("pocreatedDate") >= prevDay)

      // DProduct Join for delta updated
      
      val d_product   = out.getResultMap.get(4)

      // The left join keeps every d_product row. poid and newbrandId take the updated product's
      // offer and brand ids when a match exists, and otherwise the existing ones, so the joins
      // that follow use current keys.
      val dpp = d_product.as("dp").join(produpdated.as("p"), d_product("productId") === produpdated("pproductId"), "left").withColumn("poid", expr("case when pproductOfferId is null then productOfferId else pproductOfferId end")).withColumn("newbrandId", expr("case when pbrandId is null then brandId else pbrandId end"))

      log.info("D_product and product updated delta join completed")

      // The full brand frame is joined, not just recently changed brands. Any matching brand row
      // therefore supplies the brand fields in the select.
      val dpint     = dpp.join(poupdated.as("po"), dpp("poid") === poupdated("poproductOfferId"), "left").join(brand.as("b"), dpp("newbrandId") === brand("bbrandId"), "left")

      log.info("Updated delta joins complete")

      dpint.registerTempTable("dpdelta")
      log.info("Temp table dpdelta registered")

      // Each coalesce prefers the freshly joined value and falls back to d_product's own column
      // when no updated row matched.
      val delta = sqlcontext.sql("Select productId, coalesce(psupc, supc) as supc, coalesce(pname, name) as name, coalesce(pdescription, description) as description, newbrandId as brandId, coalesce(pcreatedDate, createdDate) as createdDate, coalesce(pupdatedDate, updatedDate) as updatedDate, coalesce(pbucketId, bucketId) as bucketId, coalesce(pproductCategoryId, productCategoryId) as productCategoryId,poid as productOfferId,coalesce(popogId,pogId) as pogId,coalesce(bname,brandName) as brandName,coalesce(bdescription,brandDescription) as brandDescription,coalesce(benabled,brandEnabled) as brandEnabled,coalesce(bpageUrl,brandPageUrl) as brandPageUrl from dpdelta")

      log.info("Updated delta SELECT statement complete")

      /*********************** Created Delta *********************/
      val productPocreated = prodcreated.as("pc").join(pocreated.as("poc"), prodcreated("pproductOfferId") === pocreated("poproductOfferId"), "left").select("pc.pproductId","pc.pproductOfferId", "poc.popogId", "pc.pbrandId", "pc.psupc", "pc.pname", "pc.pdescription", "pc.pcreatedDate", "pc.pupdatedDate", "pc.pbucketId", "pc.pproductCategoryId")

      // The left join keeps created products that have no new offer, leaving popogId null for
      // them.
      log.info("Created Product and ProductOffer Join complete")

      // This is an inner join, so a created product whose brandId is missing from the brand frame
      // is dropped.
      val d_productCreatedtmp = productPocreated.as("ppoc").join( brand.as("bt"), productPocreated("pbrandId") === brand("bbrandId")).select("ppoc.pproductId","ppoc.pproductOfferId", "ppoc.popogId", "ppoc.pbrandId", "ppoc.psupc", "ppoc.pname", "ppoc.pdescription", "ppoc.pcreatedDate", "ppoc.pupdatedDate", "ppoc.pbucketId", "ppoc.pproductCategoryId","bt.bname","bt.bdescription","bt.benabled","bt.bpageUrl")

      log.info("Created delta joins complete")

      // The prefixed names are renamed back to d_product's names so the union below lines up with
      // delta.
      val d_productCreated = d_productCreatedtmp
        .withColumnRenamed("pproductId", "productId")
        .withColumnRenamed("pproductOfferId", "productOfferId")
        .withColumnRenamed("popogId", "pogId")
        .withColumnRenamed("pbrandId", "brandId")
        .withColumnRenamed("psupc", "supc")
        .withColumnRenamed("pname", "name")
        .withColumnRenamed("pdescription", "description")
        .withColumnRenamed("pcreatedDate", "createdDate")
        .withColumnRenamed("pupdatedDate", "updatedDate")
        .withColumnRenamed("pbucketId", "bucketId")
        .withColumnRenamed("pproductCategoryId", "productCategoryId")
        .withColumnRenamed("bname","brandName")
        .withColumnRenamed("bdescription","brandDescription")
        .withColumnRenamed("benabled","brandEnabled")
        .withColumnRenamed("bpageUrl","brandPageUrl")

      log.info("Newly Created rows ready")
      
      /******************** Union *************************/
      val cal = Calendar.getInstance()
      // These use the JVM default zone, not IST. MONTH is zero-based, so March gives 2 + 1 = 3.
      val year = cal.get(Calendar.YEAR);
      val month = cal.get(Calendar.MONTH)+1;
      val date = cal.get(Calendar.DAY_OF_MONTH);
      
      // unionAll matches columns by position, not by name, so delta's columns are selected in
      // d_productCreated's order first.
      val dProduct = d_productCreated.unionAll(delta.select(d_productCreated.columns.map(col): _*))
                                      .withColumn("audUpdated",lit(today))
                                      .withColumn("dpYear", lit(year))
                                      .withColumn("dpMonth", lit(month))
                                      .withColumn("dpDay", lit(date))

      log.info("Created and Updated Union complete")

      // On success the exception map is null.
      val datamap = HashMap(id -> dProduct)
      val response = new DProductIntermediateResponse(datamap, null)
      
      return response
      
      } catch { 
      // Any failure, from config loading to the union, replaces the data map with this single
      // id-to-exception entry.
      case e: Exception =>
      val exceptionmap = HashMap(id -> e)
      val response = new DProductIntermediateResponse(null, exceptionmap)
      return response
    }

  }

}
