/*
 * Assembles a denormalized product DataFrame and returns it in a response keyed by run id.
 * Expression 4 from the JSON config supplies the product rows. Two inline queries supply primary
 * navigation labels and product categories. The product rows are joined to the labels by bucketId
 * and to their category and its parent, and flat category and subcategory columns are derived from
 * the result. execute opens a timestamped log file on the shared logger and then calls
 * executedpfinal, which returns the data map on success and the exception map on failure.
 */
package com.ixsavio.dp.batch.dproduct
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.DataFrame
import com.ixsavio.dp.batch.sql.types._
import com.ixsavio.dp.batch.sql.UserSDK
import scala.collection.immutable.HashMap
import org.apache.log4j.FileAppender
import org.apache.log4j.Logger
import org.apache.log4j.PatternLayout
import scala.collection.JavaConversions._
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.functions.broadcast

import com.ixsavio.dataplatform.admin.base.model.EventKeyDetailsSRO;
import com.ixsavio.dp.batch.pv.PVDfCreator
import com.ixsavio.dp.batch.pv.PVDfResponse
import scala.util.Try
import java.util.Calendar
object DProductFinal extends PVDfCreator {

  var log_file = ""
  val log = Logger.getLogger("DProductIntermediate")
  val layout = new PatternLayout("%d{ISO8601} [%t] %-5p %c %x - %m%n");

  override def execute(sqlcontext: SQLContext,configfile:String,sro:List[EventKeyDetailsSRO]): PVDfResponse = {

    // Falls back to an empty prefix when the list is empty, so the log file name is then relative.
    val logfile = Try(sro(0).getProperties.get("logFile")).getOrElse("")

    // Defaults to "2" when the list is empty or the property is absent, since toString on the
    // missing value throws inside the Try.
    val id = Try(sro(0).getProperties.get("id").toString()).getOrElse("2")

    // The epoch-millisecond suffix gives each run its own file name.
    log_file = logfile+"runlog_dpfinal_"+Calendar.getInstance().getTime.getTime+".log"
    val fa = new FileAppender(layout,log_file)
    // The logger is shared by the object, so every call adds one more appender to it.
    log.addAppender(fa)

    val response = executedpfinal(id,sqlcontext,configfile)

    return response
  }

  def executedpfinal(id:String,sqlcontext: SQLContext,configfile:String): DProductFinalResponse = {

    try {

      val config = JsonBatchConfig.fromFile(configfile)

      // Only the expression with id 4 is run, and its result is read back under key 4.
      val exprs = config.expressions.filter { x => (x.id == 4) }

      val out = UserSDK.executeQueries(sqlcontext, exprs.toList, configfile)

  val d_product = out.getResultMap.get(4)
  
  /**
   * After Scala and SQL unescaping, the split pattern matches a literal dollar sign. For url
   * "a$b$c", url1 to url3 are a, b and c, and url4 and url5 are null.
   */
  val nav = new Expression(5,"SELECT bucketId,split(url,'\\\\$')[0] as url1,"
      +"split(url,'\\\\$')[1] as url2,"
      +"split(url,'\\\\$')[2] as url3,"
      +"split(url,'\\\\$')[3] as url4,"
      +"split(url,'\\\\$')[4] as url5,"
      +"split(displayName,'\\\\$')[0] as nodeName1,"
      +"split(displayName,'\\\\$')[1] as nodeName2,"
      +"split(displayName,'\\\\$')[2] as nodeName3,"
      +"split(displayName,'\\\\$')[3] as nodeName4,"
      +"split(displayName,'\\\\$')[4] as nodeName5 "
      +"FROM `all(navigationLabel)` where primaryLabel = 1","dp")  
      
 /**
  * productCategoryId is renamed so that the join to d_product's own productCategoryId column is
  * not ambiguous.
  */
 val pcat = new Expression(6,"SELECT parentProductCategoryId,name,url,bannedZipPattern,productCategoryId as pcproductCategoryId from `all(productCategory)`", "pcat") 
 
 val seqexpr2 = Seq(nav, pcat)
      
      val out2 = UserSDK.executeQueries(sqlcontext, seqexpr2.toList, configfile)
      
      val navlbl = out2.getResultMap.get(5)
 
  val pcattab = out2.getResultMap.get(6).withColumnRenamed("name", "pcname").withColumnRenamed("url", "pcurl")

  // The same category result is aliased a second time for the parent lookup, and every column is
  // renamed so that both joins can coexist in one row.
  val pc2tab = out2.getResultMap.get(6).withColumnRenamed("name", "pc2name").withColumnRenamed("url", "pc2url").withColumnRenamed("pcproductCategoryId", "pc2productCategoryId").withColumnRenamed("parentProductCategoryId", "pc2parentProductCategoryId").withColumnRenamed("bannedZipPattern", "pc2bannedZipPattern")
  
  val navtab = broadcast(navlbl)
  
  val pctab = broadcast(pcattab)
  
  // The navigation and category joins are inner, so a product with no matching bucketId navigation
  // row or category row is dropped from the output. The parent category join is left, so a
  // product in a top-level category is kept.
  val view = d_product.join(broadcast(navtab), "bucketId").join(broadcast(pctab),d_product("productCategoryId") === pctab("pcproductCategoryId")).join(broadcast(pc2tab),pc2tab("pc2productCategoryId") === pctab("parentProductCategoryId"), "left"
      ).withColumn("subCategoryId", expr("CASE WHEN parentProductCategoryId IS NOT NULL THEN productCategoryId else NULL END")
              ).withColumn("subCategoryName", expr("CASE WHEN parentProductCategoryId IS NOT NULL THEN pcname else '' END") 
              ).withColumn("subCategoryUrl", expr("CASE WHEN parentProductCategoryId IS NOT NULL THEN pcurl else '' END")
              ).withColumn("categoryId", expr("CASE WHEN parentProductCategoryId IS NOT NULL THEN parentProductCategoryId else pcproductCategoryId END")
              ).withColumn("categoryName", expr("CASE WHEN parentProductCategoryId IS NOT NULL THEN pc2name else pcname END")
              ).withColumn("categoryUrl", expr("CASE WHEN parentProductCategoryId IS NOT NULL THEN pc2url else pcurl END"))
             
  // For a product in category 12 whose parent is 3, subCategoryId is 12 and the category columns
  // come from parent 3. For a product in a category with no parent, the subcategory is null or
  // empty and the category columns come from its own category.
  val finalview = view.select("productId","supc","name","description","brandId","createdDate","updatedDate","bucketId","productOfferId","pogId"
             ,"brandName","brandDescription","brandEnabled","brandPageUrl",
              "url1","url2","url3","url4","url5","nodeName1","nodeName2","nodeName3","nodeName4","nodeName5","bannedZipPattern","subCategoryId",
              "subCategoryName","subCategoryUrl","categoryId","categoryName","categoryUrl")
  
     val datamap = HashMap(id -> finalview)
    
    
     val response = new DProductFinalResponse(datamap,null)
    
      return response
    }
    catch{
      // Spark builds the plan lazily, so only failures raised while loading the config, querying
      // or building the plan are caught here.
      case ex: Exception => {
        val exceptionmap = HashMap(id -> ex)
        val response = new DProductFinalResponse(null,exceptionmap)
        return response
      }
    }

  }
}
