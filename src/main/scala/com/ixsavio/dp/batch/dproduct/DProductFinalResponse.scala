/*
 * Holds one run's outcome for the PVDfResponse getters: output DataFrames keyed by id, or the
 * thrown exceptions keyed by id, with the unused map left null.
 */
package com.ixsavio.dp.batch.dproduct

import com.ixsavio.dp.batch.pv.PVDfResponse
import org.apache.spark.sql.DataFrame
class DProductFinalResponse(datamap:Map[String,DataFrame],exceptionmap:Map[String,Throwable]) extends PVDfResponse {
  
  val data:Map[String,DataFrame] = datamap
  
  val exmap:Map[String,Throwable] = exceptionmap
  
  override def getErrorDfList(): Map[String,Throwable] = {return exmap}
  
  override def getDfToPersist(): Map[String,DataFrame] = {return data}
  
}
