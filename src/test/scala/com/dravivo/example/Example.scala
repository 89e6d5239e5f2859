// EventAdmin and ILogNode below are plain printing stand-ins for the OSGi framework's part and the caller's part.
package com.dravivo.example

import java.io.File

import com.dravivo.configuration.Configuration._
import com.dravivo.configuration.{ConfigParam, Configuration, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.logging.ILogNode
import org.osgi.service.event.{Event, EventAdmin}

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
 * Runs the library with the user's settings: `Example <baseDirectory> [name=value ...]`.
 */
object Example {

  /**
   * Prints every level with a tag, and reports trace and debug as always enabled.
   */
  implicit object PrintLog extends ILogNode {
    override def isTraceEnabled: Boolean = true
    override def trace(message: String): Unit = println(s"[trace] $message")
    override def isDebugEnabled: Boolean = true
    override def debug(message: String): Unit = println(s"[debug] $message")
    override def error(message: String): Unit = println(s"[error] $message")
  }

  /**
   * Each parameter is registered when the object is first used; DataDir's relative default "data"
   * is later resolved against the base directory, and Timeout reads bare numbers as seconds.
   */
  object ExampleConfiguration extends Configuration {
    override val logger: ILogNode = PrintLog
    val Name: Parameter[String] = register("Name", StringType, "example")
    val Port: Parameter[Int] = register("Port", IntType, 8080)
    val Debug: Parameter[Boolean] = register("Debug", BooleanType, false)
    val Timeout: Parameter[FiniteDuration] = register("Timeout", DurationType.Seconds, 30.seconds)
    val DataDir: Parameter[File] = register("DataDir", FileType(allowWrites = true), new File("data"))
    val Hosts: Parameter[Iterable[String]] = register("Hosts", ListOf(StringType), List("localhost"))
  }

  /**
   * Ties the handler to ExampleConfiguration and prints each hook, so the run shows when the
   * registry's events arrive.
   */
  object ExampleHandler extends ConfigurationEventHandler {
    override protected def getConfiguration: Configuration = ExampleConfiguration
    override protected def afterConfigurationUpdated(configKeys: Set[ConfigParam]): Unit =
      println(s"handler told of keys: ${configKeys.mkString(", ")}")
    override protected def afterModelConfigLoaded(): Unit = println("model-loaded hook ran")
  }

  /**
   * Delivers every event, posted or sent, at once to ExampleHandler after printing its topic.
   */
  object PrintEventAdmin extends EventAdmin {
    override def postEvent(event: Event): Unit = sendEvent(event)
    override def sendEvent(event: Event): Unit = {
      println(s"event: ${event.getTopic}")
      ExampleHandler.handleEvent(event)
    }
  }

  def main(args: Array[String]): Unit = {
    // The base directory argument is required; without it the usage line is printed and the
    // program exits with code 2.
    if (args.isEmpty) {
      Console.err.println("usage: Example <baseDirectory> [name=value ...]")
      sys.exit(2)
    }
    // Splits each argument at the first "=" only, so "Port=80=1" gives "Port" -> "80=1"; arguments
    // without "=" are dropped, and for a repeated name the last one wins.
    val settings = args.tail.map(_.split("=", 2)).collect { case Array(name, value) => name -> value }.toMap
    val registry = new ConfigurationRegistry(PrintEventAdmin)
    registry.addConfiguration(ExampleConfiguration)
    try {
      // The settings are held back until the base directory is set on the next line.
      registry.handleUpdateConfig(settings)
      registry.handleInitConfig(new File(args(0)).getAbsoluteFile)
      // The model-loaded event lets the handler resolve paths such as DataDir against the base and
      // run its hook.
      PrintEventAdmin.sendEvent(new Event(ConfigurationEventHandler.ModelLoadedTopic,
        Map(ConfigurationEventHandler.ConfigurationRegistry -> registry).asJava))
    } catch {
      // Bad values and failed path checks end the run with exit code 1 and the message.
      case e: RuntimeException =>
        Console.err.println(s"error: ${e.getMessage}")
        sys.exit(1)
    }
    import ExampleConfiguration._
    // Values are read only here, after the configuration has been initialized.
    Seq(Name, Port, Debug, Timeout, DataDir, Hosts).foreach(p => println(s"${p.name} = ${p.value}"))
  }
}
