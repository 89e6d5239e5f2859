/*
 * Routes OSGi events by topic to two configuration actions, each followed by an overridable hook
 * that does nothing by default. An update event carries a map of new values, which is applied to
 * the configuration that implementers supply through getConfiguration. A model-loaded event
 * carries a registry whose base path is prepended to relative paths among the configuration's
 * values.
 */
package com.dravivo.configuration

import org.osgi.service.event.{Event, EventHandler}

import java.util
import scala.jdk.CollectionConverters.MapHasAsScala

object ConfigurationEventHandler {
  val UpdateConfigTopic = "com/dravivo/events/configuration/updated"
  val ConfigProperty    = "config"

  val ModelLoadedTopic     = "com/dravivo/events/model/loaded"
  val ConfigurationRegistry = "configRegistry"
}

trait ConfigurationEventHandler extends EventHandler {

  import ConfigurationEventHandler._

  protected def getConfiguration: Configuration

  override def handleEvent(event: Event): Unit = {
    event.getTopic match {
      case UpdateConfigTopic => handleUpdateConfig(event)
      case ModelLoadedTopic  => handleModelLoadedConfig(event)
      // Events on any other topic are ignored.
      case _                 =>
    }
  }

  /**
   * Called only after update has run, with the keys it returned converted by ConfigTypes.asParam.
   */
  protected def afterConfigurationUpdated(configKeys: Set[ConfigParam]): Unit = {}

  protected def afterModelConfigLoaded(): Unit = {}

  private def handleUpdateConfig(event: Event): Unit = {
    // The cast cannot check the map's key and value types, because they are erased at runtime.
    val config = event.getProperty(ConfigProperty).asInstanceOf[util.Map[String, Object]]
    if (getConfiguration.logger.isDebugEnabled) {
      getConfiguration.logger.debug("Processing config update " + config)
    }

    val filteredKeys = getConfiguration.update(config.asScala.toMap)(getConfiguration.logger)
    // Subclasses see only the keys that update returned.
    afterConfigurationUpdated(filteredKeys.map(ConfigTypes.asParam))
  }

  private def handleModelLoadedConfig(event: Event): Unit = {
    val config = getConfiguration
    val configRegistry = event
      .getProperty(ConfigurationRegistry)
      .asInstanceOf[ConfigurationRegistry]
    // A missing base path throws IllegalArgumentException before any path is prepended, and
    // afterModelConfigLoaded is then skipped.
    require(configRegistry.basePath.isDefined, "BasePath should be defined")
    // All values of config.config are passed along with the registry's base path.
    config.prependRelativePaths(config.config.values, configRegistry.basePath.get)(config.logger)
    afterModelConfigLoaded()
  }
}
