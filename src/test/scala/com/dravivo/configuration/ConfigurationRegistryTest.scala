/*
 * Checks that ConfigurationRegistry knows which parameter names exist, holds back updates until a
 * base directory is given, then applies them and publishes events, and that a
 * ConfigurationEventHandler reacts to those events. Each test builds its own registry and
 * TestEventAdmin, so no state is shared between tests. The admin records every event in order and
 * hands it at once to any handlers it was given, so assertions can read the event list right after
 * each call.
 */
package com.dravivo.configuration

import java.io.File

import com.dravivo.configuration.Configuration._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.osgi.service.event.Event

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class ConfigurationRegistryTest {

  /**
   * Puts the silent TestLog in implicit scope for any call that takes an implicit log node.
   */
  private implicit val log: TestLog.type = TestLog

  /**
   * Records each key set given to afterConfigurationUpdated and counts model-loaded hooks, so the
   * test can check how often each one ran.
   */
  private class RecordingHandler(configuration: Configuration) extends ConfigurationEventHandler {
    val updatedKeys: mutable.Buffer[Set[ConfigParam]] = mutable.Buffer.empty
    var modelLoaded = 0

    override protected def getConfiguration: Configuration = configuration
    override protected def afterConfigurationUpdated(configKeys: Set[ConfigParam]): Unit = updatedKeys += configKeys
    override protected def afterModelConfigLoaded(): Unit = modelLoaded += 1
  }

  /**
   * The registry travels in the event under the ConfigurationRegistry property.
   */
  private def modelLoaded(registry: ConfigurationRegistry) =
    new Event(ConfigurationEventHandler.ModelLoadedTopic, Map(ConfigurationEventHandler.ConfigurationRegistry -> registry).asJava)

  @Test def registryCollectsConfigurations(): Unit = {
    val registry = new ConfigurationRegistry(new TestEventAdmin)
    val c = new TestConfiguration
    c.register("Port", IntType, 0)
    registry.addConfiguration(c)
    // Adds bare names that belong to no configuration, and they are reported as known too.
    registry.registerConfigurationParams(Set("Extra"))
    assertTrue(registry.containsConfigurationParam("Port"))
    assertTrue(registry.containsConfigurationParam("Extra"))
    // Lookup is case-sensitive: "port" does not match "Port".
    assertFalse(registry.containsConfigurationParam("port"))
  }

  @Test def registryPostponesThenHandsOutUpdates(@TempDir base: File): Unit = {
    val admin = new TestEventAdmin
    val registry = new ConfigurationRegistry(admin)
    val (a, b) = (new TestConfiguration, new TestConfiguration)
    val port = a.register("Port", IntType, 0)
    val name = b.register("Name", StringType, "")
    Seq(a, b).foreach(registry.addConfiguration)

    // Neither update reaches the configurations yet, and no event is sent; for each key the later
    // value replaces the earlier one, so Port ends at 2 and Name stays "x".
    registry.handleUpdateConfig(Map("Port" -> 1, "Name" -> "x"))
    registry.handleUpdateConfig(Map("Port" -> 2))
    assertFalse(a.isInitialized)
    assertTrue(admin.events.isEmpty)
    // A null base directory is rejected.
    assertThrows(classOf[IllegalArgumentException], () => registry.handleInitConfig(null))

    // Init applies the merged pending map first, then initializes, giving a ConfigUpdated event
    // followed by a ConfigInitialized event.
    registry.handleInitConfig(base)
    assertEquals((2, "x"), (port.value, name.value))
    assertEquals(Some(base), b.initializedWith)
    assertEquals(List(ConfigurationRegistry.ConfigUpdatedTopic, ConfigurationRegistry.ConfigInitializedTopic), admin.events.map(_.getTopic).toList)
    assertEquals(Map("Port" -> 2, "Name" -> "x"),
      admin.events.head.getProperty(ConfigurationRegistry.ConfigProperty).asInstanceOf[java.util.Map[String, Any]].asScala)

    // A second init sends nothing, so the event count stays at 2.
    registry.handleInitConfig(new File(base, "other"))
    assertEquals(2, admin.events.size)

    // Once initialized, updates are applied at once.
    registry.handleUpdateConfig(Map("Port" -> 3, "Name" -> "y"))
    assertEquals((3, "y"), (port.value, name.value))
    // a sees Set("Port") twice, once from the pending flush and once now, and never "Name", which
    // belongs to b.
    assertEquals(List(Set("Port"), Set("Port")), a.updated.toList)
    assertEquals(ConfigurationRegistry.ConfigUpdatedTopic, admin.events.last.getTopic)
  }

  @Test def eventHandlerFollowsTheRegistrysEvents(@TempDir base: File): Unit = {
    new File(base, "data").mkdir()
    val c = new TestConfiguration
    val dir = c.register("Dir", FileType(allowWrites = true), new File("."))
    c.register("Port", IntType, 0)
    val handler = new RecordingHandler(c)
    val registry = new ConfigurationRegistry(new TestEventAdmin(handler))
    registry.addConfiguration(c)

    // A model-loaded event before the registry is initialized makes the handler throw
    // IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => handler.handleEvent(modelLoaded(registry)))
    // "Other" is unknown to c and is left out of the key set; the string "1" is parsed into Port's
    // Int.
    registry.handleUpdateConfig(Map("Dir" -> "data", "Port" -> "1", "Other" -> "x"))
    registry.handleInitConfig(base)
    assertEquals(List(Set(ConfigParam("Dir"), ConfigParam("Port"))), handler.updatedKeys.toList)
    // After init through the registry, Dir is still the relative path "data"; it is resolved
    // against base only when the model-loaded event arrives.
    assertEquals(new File("data"), dir.value)

    handler.handleEvent(modelLoaded(registry))
    assertEquals(new File(base, "data"), dir.value)
    assertEquals(1, handler.modelLoaded)

    // An event with any other topic is ignored, so both counts stay at 1.
    handler.handleEvent(new Event("com/dravivo/events/other", Map.empty[String, Any].asJava))
    assertEquals((1, 1), (handler.updatedKeys.size, handler.modelLoaded))
  }
}
