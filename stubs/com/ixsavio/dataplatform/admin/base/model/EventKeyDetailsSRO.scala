// Stand-in for the data platform's event key SRO: the properties the host hands to a job.
package com.ixsavio.dataplatform.admin.base.model

class EventKeyDetailsSRO(properties: java.util.Map[String, Object]) {
  def getProperties(): java.util.Map[String, Object] = properties
}
