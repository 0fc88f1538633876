/*
 * Checks that a class mixing in AlertUtil sends one alert to the log4j logger named after that
 * class, at ERROR level, with the severity, category, message and stream fields in the text and
 * the exception attached. A capturing appender is added only for the call and removed in a finally
 * block, so the logger is left as it was.
 */
package io.zennenex.alert4j

import org.apache.log4j.spi.LoggingEvent
import org.apache.log4j.{AppenderSkeleton, Level, Logger}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

/**
 * An empty subclass whose class name is the logger the test listens on.
 */
class StreamJob extends AlertUtil

class AlertUtilTest {

  @Test
  def streamAlertReachesTheLogWithItsDetails(): Unit = {
    val events = new ArrayBuffer[LoggingEvent]()
    val appender = new AppenderSkeleton {
      override def append(event: LoggingEvent): Unit = events += event
      override def close(): Unit = {}
      override def requiresLayout(): Boolean = false
    }
    val logger = Logger.getLogger(classOf[StreamJob].getName)
    logger.addAppender(appender)
    try {
      new StreamJob().alert(SeverityLevel.ERROR, AlertForStreamSQL.STREAMSQL, new IllegalStateException("boom"),
        "row failed", "app1", "s1", "select 1")
    } finally {
      logger.removeAppender(appender)
    }
    assertEquals(1, events.size)
    val event = events.head
    assertEquals(Level.ERROR, event.getLevel)
    val msg = event.getRenderedMessage
    for (part <- Seq("ERROR", "StreamSQL", "row failed", "streamId=s1", "appName=app1", "sql=select 1")) {
      assertTrue(msg, msg.contains(part))
    }
    assertEquals("boom", event.getThrowableInformation.getThrowable.getMessage)
  }
}
