// Stand-in for the vendor's Hive db-link description of a table scan: JDBC URL, user and password.
package org.apache.hadoop.hive.ql.plan

class DbLinkDesc(service: String, userName: String, pwd: String) extends Serializable {
  def getService: String = service

  def getUserName: String = userName

  def getPwd: String = pwd
}
