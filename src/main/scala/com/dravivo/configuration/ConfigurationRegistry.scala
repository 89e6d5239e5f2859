/*
 * Collects Configuration components and the parameter names they declare, and forwards
 * configuration updates to them once a base directory is known. Updates that arrive before
 * handleInitConfig are buffered; the first handleInitConfig call sets the base path, replays the
 * buffer and then posts an initialized event. Each applied batch is also posted through EventAdmin
 * on the updated topic, with the update map under the "config" property. Mutating methods lock the
 * instance, and the volatile base path lets the package-visible getter read it without the lock.
 */
package com.dravivo.configuration

import java.io.File

import com.dravivo.configuration.ConfigurationRegistry._
import com.dravivo.logging.ILogNode
import org.osgi.service.component.annotations._
import org.osgi.service.event.{Event, EventAdmin}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * With immediate = true the component activates as soon as its EventAdmin reference is satisfied,
 * rather than waiting for a consumer to request the service.
 */
@Component(
  service = Array(classOf[ConfigurationRegistry]),
  immediate = true)
class ConfigurationRegistry @Activate() (
  @Reference private[this] val eventAdmin: EventAdmin,
) {

  /**
   * Holds the parameter names of every added Configuration plus any registered directly. Names are
   * only ever added and duplicates collapse.
   */
  private val configurationParams: mutable.Set[String] = mutable.Set.empty
  private val configurations: mutable.ArrayBuffer[Configuration] =
    mutable.ArrayBuffer.empty

  /**
   * Stays None until handleInitConfig runs; handleUpdateConfig uses it to choose between buffering
   * and applying.
   */
  @volatile private var _basePath: Option[File] = None
  private[configuration] def basePath: Option[File] = _basePath
  /**
   * Wraps the value with Option, so a null would become None; handleInitConfig rejects null before
   * calling this.
   */
  private def basePath_=(basePath: File): Unit =
    _basePath = Option(basePath)

  /**
   * A later update for the same key overwrites the earlier one, so {"A"->1} followed by {"A"->2}
   * replays only A->2.
   */
  private val postponedUpdates: mutable.Map[String, Any] =
    mutable.Map.empty[String, Any]

  /**
   * With MULTIPLE cardinality this is called once per bound Configuration service. A configuration
   * bound after updates were applied does not receive those earlier updates.
   */
  @Reference(cardinality = ReferenceCardinality.MULTIPLE)
  def addConfiguration(configuration: Configuration): Unit = synchronized {
    configurations += configuration
    registerConfigurationParams(configuration.config.keys.toSet)
  }

  def registerConfigurationParams(
    configurationParams: Set[String],
  ): Unit =
    this.configurationParams ++= configurationParams

  def containsConfigurationParam(configurationParam: String): Boolean =
    configurationParams(configurationParam)

  /**
   * Configurations are called in the order they were added, each with the base path.
   * EventAdmin.sendEvent delivers synchronously, so handlers run before this returns and while the
   * lock is held.
   */
  def handleUpdateConfig(
    updates: Map[String, Any],
  )(implicit logNode: ILogNode): Unit = synchronized {
    basePath match {
      case None =>
        postponedUpdates ++= updates
      case Some(file) =>
        configurations.foreach(_.handleUpdateConfig(updates, file))
        eventAdmin.sendEvent(
          new Event(
            ConfigUpdatedTopic,
            Map(ConfigProperty -> updates.asJava).asJava,
          ),
        )
    }
  }

  /**
   * Only the first call has an effect, and later calls are ignored even with another path. Because
   * the require sits inside the isEmpty check, a null passed after initialization is silently
   * ignored.
   */
  def handleInitConfig(basePath: File)(implicit logNode: ILogNode): Unit = synchronized {
    if (this.basePath.isEmpty) {
      require(basePath != null, "BasePath should be defined")
      this.basePath = basePath

      // The base path is set first so this call takes the Some branch; the reentrant monitor
      // allows the nested synchronized call. An empty buffer still sends an updated event with an
      // empty map.
      handleUpdateConfig(postponedUpdates.toMap)
      postponedUpdates.clear()
      eventAdmin.sendEvent(
        new Event(
          ConfigInitializedTopic,
          Map.empty[String, Any].asJava,
        ),
      )
    }
  }

}

object ConfigurationRegistry {

  final val ConfigProperty: String = "config"

  final val ConfigUpdatedTopic: String     = "com/dravivo/events/configuration/updated"
  final val ConfigInitializedTopic: String = "com/dravivo/events/configuration/initialized"

  /**
   * The value uses the OSGi component-property form name:Type=value, matching a handler's
   * event.topics property to this topic.
   */
  final val ConfigUpdatedTopicProperty: String =
    s"event.topics:String=$ConfigUpdatedTopic"
  final val ConfigInitializedTopicProperty: String =
    s"event.topics:String=$ConfigInitializedTopic"

  /**
   * Matching is an exact, case-sensitive set lookup on the full parameter name.
   */
  val ConfigLoggingAllowList = Set(
    // constants
    "ApplicationRootUrl",
    "ClusterManagerActionInterval",
    "com.dravivo.core.SameSiteCookies",
    "com.dravivo.core.ScheduledEventsCleanupAge",
    "com.dravivo.core.SessionIdCookieName",
    "com.dravivo.core.StorageService",
    "com.dravivo.storage.PerformDeleteFromStorage",
    "com.dravivo.core.ProcessedTasksCleanupAge",
    "EnableApacheCommonsLogging",
    "HashAlgorithm",
    "http.client.CleanupAfterSeconds",
    "http.client.MaxConnectionsPerRoute",
    "http.client.MaxConnectionsTotal",
    "LongLivedSessionTimeout",
    "PersistentSessions",
    "SessionTimeout",
    "TaskQueue.ShutdownGracePeriod",
    "TrackWebServiceUserLastLogin",
    "UploadedFilesPath",
    // File documents
    "EnableFileDocumentCaching",
    // log
    "MaxLogFileSize",
    "MaxLogFileCount",
    // database
    "ClientQueryTimeout",
    "DatabaseUseSsl",
    "LogMinDurationQuery",
    "OracleServiceName",
    "DataStorage.EnableDiagnostics",
    "UseNetworkTimeout",
    "JdbcLoginTimeout",
    "ConnectionPoolingMaxWait",
    "ConnectionPoolingMaxActive",
    "ConnectionPoolingMaxIdle",
    "ConnectionPoolingMinIdle",
    "ConnectionPoolingTimeBetweenEvictionRunsMillis",
    "ConnectionPoolingSoftMinEvictableIdleTimeMillis",
    "ConnectionPoolingNumTestsPerEvictionRun",
    "SourceDatabaseUseIntegratedSecurity",
    "SourceDatabaseUseSsl",
    // S3 storage
    "com.dravivo.storage.s3.PerformDeleteFromStorage",
    "com.dravivo.storage.s3.UseV2Auth",
    "com.dravivo.storage.s3.ForceGlobalBucketAccessEnabled",
    "com.dravivo.storage.s3.MaxConnections",
    "com.dravivo.storage.s3.ClientExecutionTimeout",
    "com.dravivo.storage.s3.ConnectionTimeout",
    "com.dravivo.storage.s3.SocketTimeout",
    "com.dravivo.storage.s3.RequestTimeout",
    "com.dravivo.storage.s3.UseCACertificates",
    // Azure storage
    "com.dravivo.storage.azure.CreateContainerIfNotExists",
    "com.dravivo.storage.azure.ParallelismFactor",
    "com.dravivo.storage.azure.UseHttps",
    "com.dravivo.storage.azure.TimeoutIntervalInMs",
    "com.dravivo.storage.azure.MaximumExecutionTimeInMs",
    // http
    "EnableKeepAlive",
    "PhoneUserAgentRegEx",
    "TabletUserAgentRegEx",
    // webui
    "com.dravivo.webui.HybridAppLoginTimeOut",
    "com.dravivo.webui.FeedbackSizeWarningThreshold",
    "com.dravivo.webui.StateSizeWarningThreshold",
    "com.dravivo.webui.CommittedObjectsThreshold",
    // metrics
    "Metrics.Registries",
    "Metrics.ApplicationTags",
    "StrictChangeBehaviour",
  )

}
