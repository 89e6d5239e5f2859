/*
 * Defines configuration types that turn raw values into typed Scala values, and a ConfigValue that
 * holds the result. A raw value can be a plain JVM value, a string, or a spray-json JsValue. Every
 * failure goes through error, which throws a RuntimeException. ListType, MapType and Union hand
 * each element to nested types, passing the same parameter and property map down. File also
 * resolves relative paths against a base directory and validates that the path is a readable,
 * optionally writable, directory. That check reads the WriteShouldBeAllowed property, which File
 * declares, so every File ConfigValue must carry it.
 */
package com.dravivo.configuration

import java.io.{File, IOException}

import scala.reflect.ClassTag
import scala.util.Try

import spray.json._

case class ConfigParam(name: String) {
  override def toString: String = name
}

case class ConfigValue(expectedType: ConfigTypes.ConfigType,
                       value: Any,
                       configTypePropsValues: Map[String, Any] = Map.empty) {
  /**
   * Construction fails when a declared property is absent: a File value built with an empty
   * property map reports that writeShouldBeAllowed is missing.
   */
  val ungivenProperties: Set[String] = expectedType.properties -- configTypePropsValues.keySet
  if (ungivenProperties.nonEmpty) {
    ConfigTypes.error(s"Missing properties for configuration type " +
      s"'$expectedType': ${ungivenProperties.mkString(",")}.")
  }

  /**
   * Extra keys fail as well, so the property map's keys must equal the type's declared properties
   * exactly.
   */
  val undefinedProperties: Set[String] = configTypePropsValues.keySet -- expectedType.properties
  if (undefinedProperties.nonEmpty) {
    ConfigTypes.error(s"Undefined properties for configuration type " +
      s"'$expectedType': ${undefinedProperties.mkString(",")}.")
  }

  /**
   * A null value is returned as null cast to A. The ClassTag lets the `a: A` pattern check the
   * runtime class despite erasure.
   */
  def as[A](implicit tag: ClassTag[A]): A = (value, tag) match {
    case (null, _) => null.asInstanceOf[A]
    case (a: A, _) => a
    case (b, cl) =>
      ConfigTypes.error(s"Configuration value is of type ${b.getClass}; expected ${cl.runtimeClass}.")
  }
}

object ConfigTypes {

  /**
   * Names the per-value properties that every ConfigValue of this type must supply in
   * configTypePropsValues.
   */
  abstract class ConfigType(val properties: Set[String] = Set.empty) {
    def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any
  }

  /**
   * A JsString is unwrapped without trimming. Any other JsValue, such as JsNumber(5), is rejected.
   * Non-JSON values are converted with toString and trimmed.
   */
  case object String extends ConfigType {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): String =
      value match {
        case s: JsString => s.value
        case v: JsValue => error(s"Invalid string configuration value '$v'.")
        case x => x.toString.trim
      }
  }

  case object Int extends ConfigType() {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Int =
      value match {
        case i: Int => i
        // Strings are not trimmed first, so " 12" fails while "12" gives 12.
        case s: String => Try(s.toInt).getOrElse(error(s"Invalid integer configuration value '$s'."))
        // intValue truncates fractions, so JsNumber(3.7) gives 3.
        case JsNumber(bigDecimal) => bigDecimal.intValue
        case v => error(s"Invalid integer configuration value '$v'.")
      }
  }

  case object Long extends ConfigType() {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Long =
      value match {
        case l: Long => l
        case i: Int => i.toLong
        case s: String => Try(s.toLong).getOrElse(error(s"Invalid long configuration value '$s'."))
        case JsNumber(bigDecimal) => bigDecimal.longValue
        case v => error(s"Invalid long configuration value '$v'.")
      }
  }

  case object Boolean extends ConfigType {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Boolean =
      value match {
        case b: Boolean => b
        case JsBoolean(b) => b
        // Only these exact literals are accepted; "TRUE" or "yes" reach the error case.
        case 1 | "1" | "true" | "True" => true
        case 0 | "0" | "false" | "False" => false
        case v => error(s"Invalid boolean configuration value '$v'.")
      }
  }

  case object File extends ConfigType(Set(WriteShouldBeAllowed)) {
    /**
     * A null value gives None. Any value that is not a File raises an error instead of being
     * skipped.
     */
    private def getValueAsFile(param: ConfigParam, configValue: ConfigValue): Option[File] =
      Option(configValue.value).collect {
        case file: File => file
        case _ =>
          error(s"Value '${configValue.value}' for parameter '$param' is not of " +
            "type java.io.File. Have you specified a default of type java.io.File?")
      }

    /**
     * With base /app, a relative "logs" becomes /app/logs. Absolute files are kept as they are,
     * and a null value returns the ConfigValue unchanged.
     */
    private[configuration] def prependRelativePath(param: ConfigParam, basePath: java.io.File,
                                                   configValue: ConfigValue): ConfigValue = {

      def asAbsoluteFile(file: File) =
        if (file.isAbsolute) file else new File(basePath, file.getPath)

      getValueAsFile(param, configValue).fold(configValue)(
        file => configValue.copy(value = asAbsoluteFile(file)))
    }

    private[configuration] def validate(param: ConfigParam, configValue: ConfigValue) = {

      // This read happens before the null check on the value, so the property must be present even
      // when there is no file.
      val writeShouldBeAllowed = configValue.configTypePropsValues(WriteShouldBeAllowed).asInstanceOf[Boolean]

      getValueAsFile(param, configValue).foreach { file =>
        // The checks run in this order: existence and read access, then directory, then
        // writability, which is tested only when the property is true.
        if (!file.exists || !file.canRead) error(s"Value '$file' for parameter '$param' does not exist or does not have read access.")
        if (!file.isDirectory) error(s"Value '$file' for parameter '$param' is not a directory.")
        if (writeShouldBeAllowed && !validateWriteAllowed(file)) error(s"Directory '$file' for parameter '$param' is not writable by this process.")
      }
    }

    /**
     * Writability is tested by actually creating and deleting a temporary file in the directory.
     * Only an IOException is turned into false.
     */
    private def validateWriteAllowed(directory: File): Boolean = {
      try {
        val tempFile = java.io.File.createTempFile("test", "test", directory)
        tempFile.delete()
        true
      } catch {
        case _: IOException => false
      }
    }

    /**
     * Only builds the File object; existence is checked by validate, not here.
     */
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): File = value match {
      case JsString(s) => new File(s.trim)
      case v => new File(v.toString.trim)
    }
  }

  case class ListType(ofType: ConfigType) extends ConfigType {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Iterable[Any] = {
      import scala.jdk.CollectionConverters._
      // A String holding JSON, such as "[1,2]", reaches the JsonValue case because a String
      // matches none of the earlier collection patterns.
      val list: Iterable[Any] = value match {
        case l: java.util.List[_] => l.asScala
        case i: Iterable[_] => i
        case JsonValue(JsArray(elements)) => elements
        case JsArray(elements) => elements
        case v => error(s"Invalid list configuration value '$v'.")
      }
      // Every element is parsed with the element type. The first element that fails aborts the
      // whole list with that element's error.
      list.map(ofType.parse(param, _, configTypePropsValues))
    }
  }

  /**
    * Creates a `ConfigType` implementation to handle a type that can take any one of the given types.
    *
    * The given types will be tried in the order they are passed. The first to successfully parse the value will win.
    *
    * Example:
    * ```
    * Union(Int, String)
    * ```
    */
  case class Union(types: ConfigType*) extends ConfigType {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = {
      // Types are tried in order, and only a RuntimeException moves on to the next one. For
      // Union(Int, String) with "abc", Int throws through error, so String returns "abc". An empty
      // union fails immediately.
      def tryParse(typesToTry: List[ConfigType]): Any = typesToTry match {
        case Nil =>
          error(s"Invalid configuration value '$value'.")
        case configType :: remaining =>
          try {
            configType.parse(param, value, configTypePropsValues)
          } catch {
            case _: RuntimeException => tryParse(remaining)
          }
      }

      tryParse(types.toList)
    }
  }

  case class MapType(withItems: List[(String, ConfigType)],
                     fallbackType: Option[ConfigType] = None) extends ConfigType {
    /**
     * If withItems repeats a key, the later entry wins.
     */
    private val items: Map[String, ConfigType] = withItems.toMap

    private def typeOf(name: String): ConfigType =
      // The explicitly declared type takes precedence over the fallback. A key with neither raises
      // an error.
      items.get(name).orElse(fallbackType).getOrElse(error(s"Invalid key in configuration value '$name'."))

    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Map[String, Any] = {
      import scala.jdk.CollectionConverters._
      val map: scala.collection.Map[String, Any] = value match {
        // The String key type is unchecked at runtime because of erasure.
        case m: java.util.Map[String, _] => m.asScala
        case m: scala.collection.Map[String, _] => m
        case JsonValue(JsObject(fields)) => fields
        case JsObject(fields) => fields
        case v => error(s"Invalid map configuration value '$v'.")
      }

      val expectedKeys = withItems.map(_._1).toSet
      val missing: Set[String] = expectedKeys -- map.keySet
      if (missing.nonEmpty) {
        error(s"Expected the following key(s) in configuration value '$param': ${missing.mkString(", ")}.")
      }
      // All expected keys are known to be present here, so a larger size means extra keys. Those
      // are rejected only when there is no fallback type.
      if (fallbackType.isEmpty && map.size > withItems.size) {
        error(s"Invalid key(s) in configuration value '$param': " +
          s"${(map.keySet diff expectedKeys).mkString(", ")}.")
      }
      // Each entry is parsed by the type chosen for its key.
      map.toMap.map {
        case (name, item) => name -> typeOf(name).parse(param, item, configTypePropsValues)
      }
    }
  }

  /**
   * Matches only strings that parse as JSON. A parse failure gives None, so the next case is
   * tried.
   */
  private object JsonValue {
    def unapply(value: String): Option[JsValue] = Try(value.parseJson).toOption
  }

  /**
   * Union depends on every parse failure surfacing as a RuntimeException.
   */
  private[configuration] def error(message: String) =
    throw new RuntimeException(message)

  /**
   * Lets a plain String name be passed wherever a ConfigParam is expected.
   */
  implicit def asParam(name: String): ConfigParam = ConfigParam(name)

  /**
   * The key that File's properties and validate both use.
   */
  val WriteShouldBeAllowed = "writeShouldBeAllowed"
}
