/*
 * Test doubles for the configuration tests: a log node that discards everything, a Configuration
 * that records its update and initialization callbacks, and an EventAdmin that hands events over
 * at once. Tests read the recorded key sets and base directory directly, and may reset
 * initializedWith between calls.
 */
package com.dravivo.configuration

import java.io.File

import com.dravivo.logging.ILogNode
import org.osgi.service.event.{Event, EventAdmin}

import scala.collection.mutable

object TestLog extends ILogNode {
  /**
   * Trace and debug report enabled, so code that builds messages only when a level is on still
   * runs; the output is dropped.
   */
  override def isTraceEnabled: Boolean = true
  override def trace(message: String): Unit = {}
  override def isDebugEnabled: Boolean = true
  override def debug(message: String): Unit = {}
  override def error(message: String): Unit = {}
}

class TestConfiguration extends Configuration {
  override val logger: ILogNode = TestLog
  val updated: mutable.Buffer[Set[String]] = mutable.Buffer.empty
  var initializedWith: Option[File] = None

  /**
   * Keeps each key set in call order, so a repeated update shows up twice.
   */
  override protected def afterConfigurationUpdated(configKeys: Set[String]): Unit = updated += configKeys

  override protected def afterConfigurationInitialized(basePath: File): Unit = initializedWith = Some(basePath)
}

/** Hands each event to the given handlers, as the OSGi framework's EventAdmin would, and keeps it. */
class TestEventAdmin(handlers: ConfigurationEventHandler*) extends EventAdmin {
  val events: mutable.Buffer[Event] = mutable.Buffer.empty

  /**
   * Posting is routed through sendEvent, so posted events are recorded and delivered before the
   * call returns and tests see them in order.
   */
  override def postEvent(event: Event): Unit = sendEvent(event)

  override def sendEvent(event: Event): Unit = {
    events += event
    handlers.foreach(_.handleEvent(event))
  }
}
