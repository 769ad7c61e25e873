// Stand-in for the data platform's PV contract: the host loads a PVDfCreator, calls execute and
// persists or reports what the PVDfResponse holds.
package com.ixsavio.dp.batch.pv

import org.apache.spark.sql.{DataFrame, SQLContext}
import com.ixsavio.dataplatform.admin.base.model.EventKeyDetailsSRO

trait PVDfCreator {
  def execute(sqlcontext: SQLContext, configfile: String, sro: List[EventKeyDetailsSRO]): PVDfResponse
}

trait PVDfResponse {
  def getErrorDfList(): Map[String, Throwable]
  def getDfToPersist(): Map[String, DataFrame]
}
