// Stand-in for the vendor's HiveServer1 JDBC driver: jdbc:zennenex://host:port/db, over the line protocol
// of the HiveServer1 loop. DriverManager loads it through META-INF/services/java.sql.Driver.
package org.apache.hadoop.hive.jdbc

class HiveDriver extends org.apache.hive.jdbc.HiveDriver("jdbc:zennenex://", "HiveServer1")
