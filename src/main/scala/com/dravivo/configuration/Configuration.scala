/*
 * Keeps a registry of named, typed configuration parameters and turns loosely typed input into
 * checked values. The input can be a Scala or Java collection, a spray-json value, a JSON string
 * or plain text. An update goes from handleUpdateConfig through update and Parameter.updateFrom to
 * Type.parse, and then mapFile resolves relative file paths inside the new values against a base
 * directory. Parameter.value throws until the first handleUpdateConfig call marks the
 * configuration initialized. The Type combinators nest inside each other, and mapFile walks the
 * same nesting to reach the FileType leaves.
 */
package com.dravivo.configuration

import java.io.{File, IOException}
import java.time.{Duration => JDuration, Period}
import java.util.Locale
import java.util.concurrent.TimeUnit

import com.dravivo.logging.ILogNode
import spray.json._

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.jdk.DurationConverters._
import scala.util.Try

trait Configuration {

  import Configuration._

  /**
   * Volatile so that a thread reading Parameter.value sees the flag that the updating thread set.
   */
  @volatile private var initialized = false

  def isInitialized: Boolean = initialized

  /**
   * The logger that ConfigurationEventHandler uses for this configuration's updates.
   */
  def logger: ILogNode

  protected[configuration] def setInitialized() {
    initialized = true
  }

  /**
   * Keyed by parameter name, filled by register, and read by update, reset and
   * prependRelativePaths.
   */
  private[configuration] val config = scala.collection.mutable.Map.empty[String, Parameter[_]]

  /**
   * A duplicate name fails the require with IllegalArgumentException. The initial value becomes
   * both the default and the current value.
   */
  def register[A](name: String, configType: Type[A], initialValue: A): Parameter[A] = {
    require(!config.contains(name), s"Configuration parameter '$name' has already been registered.")
    val param = Parameter[A](this, name, configType, initialValue)
    this.config += name -> param
    param
  }

  /**
   * Names that were never registered are dropped silently before parsing, and a null value throws.
   * A parse error stops the loop, but entries handled before it keep their new values. For
   * example, with only "a" registered, {"a" -> 1, "x" -> 2} returns Set("a").
   */
  final def update(configUpdates: Map[String, Any])(implicit logger: ILogNode): Set[String] = {
    val filteredConfigUpdates: Map[String, Any] = configUpdates.view.filterKeys(config.keySet).toMap
    filteredConfigUpdates.foreach { case (name, value) =>
      require(value != null, "The given value cannot be null.")

      config.get(name) match {
        case Some(param) =>
          param.updateFrom(value)
          if (logger.isTraceEnabled) {
            logger.trace(s"Configuration parameter '$name' set to '${param.currentValue}'.")
          }
        case None =>
          logger.error(s"Unknown configuration parameter '$name'.")
      }
    }
    filteredConfigUpdates.keySet
  }

  /**
   * Restores defaults without clearing the initialized flag, so value then returns the defaults
   * instead of throwing.
   */
  def reset(): Unit = {
    config.values.foreach(_.reset())
  }

  /**
   * The first call resolves paths for every parameter, including those left at their defaults,
   * then sets the flag and runs the initialization hook. Later calls resolve only the keys that
   * were updated.
   */
  private[configuration] def handleUpdateConfig(updates: Map[String, Any], basePath: java.io.File)(implicit logger: ILogNode) {
    logger.debug(s"Processing config update on '${this.getClass.getName}': $updates.")

    val filteredKeys = update(updates)
    if (isInitialized) {
      prependRelativePaths(config.view.filterKeys(filteredKeys).values, basePath)
    } else {
      // Initialization is flagged after paths are resolved, so value() on another thread never
      // returns an unresolved path; prependRelativePaths reads currentValue, which does not check
      // the flag.
      prependRelativePaths(config.values, basePath)
      setInitialized()
      afterConfigurationInitialized(basePath)
    }
    // The update hook runs only when at least one registered key was present in the input.
    if (filteredKeys.nonEmpty) {
      afterConfigurationUpdated(filteredKeys)
    }
  }

  /**
    * Override this method to implement custom logic that should be run after config update(s).
    * @param configKeys Keys of all updated config parameters.
    */
  protected def afterConfigurationUpdated(configKeys: Set[String]): Unit = {
  }

  /**
    * Override this method to implement custom logic that should be run after initial config update.
    */
  protected def afterConfigurationInitialized(basePath: java.io.File): Unit = {
  }

  /**
   * When mapFile returns Some, the resolved value is written back through update, so it goes
   * through configType.parse a second time.
   */
  private[configuration] def prependRelativePaths(parameters: Iterable[Parameter[_]], basePath: File)(implicit logger: ILogNode) {
    parameters.foreach(parameter => {
      mapFile(basePath, parameter.name, parameter.configType, parameter.currentValue).foreach(newValue => {
        update(Map(parameter.name -> newValue))
      })
    })
  }

  /**
   * A relative "data" with basePath /srv becomes /srv/data, and an absolute path is kept as it is.
   * Validation runs in both cases and throws for a directory that fails the checks.
   */
  private def prependBasePath(basePath: File, name: String, fileType: FileType, file: File): File = {
    val newFile = if (file.isAbsolute) file else new File(basePath, file.getPath)
    fileType.validate(name, newFile)
    newFile
  }

  // Resolves relative file paths within the value against basePath; None when nothing had to change.
  private def mapFile[A](basePath: File, name: String, ty: Type[A], value: A): Option[A] = ty match {
    // Always Some, even for a path that was already absolute, so every FileType parameter is
    // written back.
    case fileType: FileType =>
      val newFile = prependBasePath(basePath, name, fileType, value.asInstanceOf[File])
      Some(newFile.asInstanceOf[A])
    // An empty option holds no path and yields no change.
    case OptionOf(innerTy) =>
      val innerValue = value.asInstanceOf[Option[Any]]
      if (innerValue.isDefined) {
        mapFile(basePath, name, innerTy, innerValue.get).map(Some(_).asInstanceOf[A])
      } else None
    // The list is rebuilt only if at least one element changed, and unchanged elements keep their
    // original value.
    case ListOf(innerTy) =>
      val list = value.asInstanceOf[Iterable[Any]]
      val mappedValues = list.map(v => (v, mapFile(basePath, name, innerTy, v)))
      if (mappedValues.forall(_._2.isEmpty)) {
        None
      } else Some(mappedValues.map {
        case (v, mapped) => mapped.getOrElse(v)
      }).asInstanceOf[Option[A]]
    // After parsing, a Map3 value is a three-element tuple, and each element is resolved with its
    // own type.
    case Map3((_, t1), (_, t2), (_, t3)) =>
      val (v1, v2, v3) = value.asInstanceOf[(Any, Any, Any)]
      val (m1, m2, m3) = (mapFile(basePath, name, t1, v1), mapFile(basePath, name, t2, v2), mapFile(basePath, name, t3, v3))
      if (m1.isEmpty && m2.isEmpty && m3.isEmpty) {
        None
      } else Some((m1.getOrElse(v1), m2.getOrElse(v2), m3.getOrElse(v3))).asInstanceOf[Option[A]]
    // Keys without a named type use fallbackType, and a key with neither throws.
    case mapType: MapOf[_, _, _] =>
      val items = mapType.namedItems.toMap
      val map = value.asInstanceOf[Map[String, Any]]
      val changes = map.toList.map {
        case (key, value) =>
          val change = if (items.contains(key)) {
            mapFile(basePath, name, items(key), value)
          } else {
            mapType.fallbackType match {
              case Some(ty) => mapFile(basePath, name, ty, value)
              case _ => throw new RuntimeException(s"Unexpected key '$key' in map.")
            }
          }
          (key, value, change)
      }
      if (changes.forall(_._3.isEmpty)) {
        None
      } else Some(changes.map {
        case (key, value, change) => (key, change.getOrElse(value))
      }.toMap).asInstanceOf[Option[A]]
    // Other types cannot contain paths.
    case _ =>
      None
  }
}

object Configuration {
  /**
   * Its constructor is package-private, and Configuration creates a Parameter only in register,
   * which also adds it to the owner's config map.
   */
  case class Parameter[A] private[configuration] (owner: Configuration,
                                                  name: String,
                                                  configType: Type[A],
                                                  defaultValue: A) {

    /**
     * Package code reads this field directly to skip the initialization check.
     */
    private[configuration] var currentValue: A = defaultValue

    /**
     * Throws IllegalStateException until the owner's first handleUpdateConfig call sets the flag.
     */
    def value: A = {
      if (owner.isInitialized)
        currentValue
      else
        throw new IllegalStateException("Configuration is not initialized yet.")
    }

    def reset() {
      currentValue = defaultValue
    }

    /**
     * The assignment happens only after parse returns, so a parse error leaves the old value in
     * place.
     */
    private[configuration] def updateFrom(newValue: Any): Unit = {
      currentValue = configType.parse(name, newValue)
    }

    override def toString(): String = name
  }

  object Parameter {
    implicit class RichStringParameter(val param: Parameter[String]) extends AnyVal {
      /**
       * Returns None for a null or empty string. Because it goes through value, it throws before
       * initialization.
       */
      def nonEmptyString: Option[String] = Option(param.value).filter(_.nonEmpty)

      /**
       * The limit of -1 keeps trailing empty fields. "a, b," gives Array("a", "b", ""), and an
       * empty value gives Array("").
       */
      def commaSeparated: Array[String] = nonEmptyString.getOrElse("").split(",", -1).map(_.trim)
    }
  }

  /**
   * parse receives the raw input, and the parameter name is used only in error messages.
   */
  trait Type[+A] {
    def parse(name: String, value: Any): A

    /**
     * Has the result type Nothing, so it fits in any branch that must return a parsed value.
     */
    protected def error(message: String) = throw new RuntimeException(message)
  }

  /**
   * None and JsNull become None, and a Some is unwrapped. Any other value is parsed directly, and
   * Option turns a null result into None.
   */
  case class OptionOf[A](innerType: Type[A]) extends Type[Option[A]] {
    override def parse(name: String, value: Any): Option[A] = value match {
      case None | JsNull => None
      case Some(value) => Option(innerType.parse(name, value))
      case value => Option(innerType.parse(name, value))
    }
  }

  /**
   * Accepts a Java list, a Scala Iterable, a JSON array, or a string holding a JSON array. With
   * IntType, "[1,2]" parses to JsNumber elements and then to 1 and 2.
   */
  case class ListOf[A](innerType: Type[A]) extends Type[Iterable[A]] {
    override def parse(name: String, value: Any): Iterable[A] = (value match {
      case list: java.util.List[_] => list.asScala
      case list: Iterable[_] => list
      case JsonValue(JsArray(a)) => a
      case JsArray(a) => a
      case _ => error(s"Invalid list configuration value '$value' for parameter '$name'.")
    }).map(innerType.parse(name, _))
  }

  /**
   * Accepts a Java or Scala map, a JSON object, or JSON text holding an object. The values of a
   * JSON object stay JsValue for the item types to parse.
   */
  private def parseMap(name: String, value: Any): scala.collection.Map[String, _] = value match {
    case map: java.util.Map[String @unchecked, _] => map.asScala
    case map: scala.collection.Map[String @unchecked, _] => map
    case JsonValue(JsObject(fields)) => fields
    case JsObject(fields) => fields
    case _ => throw new RuntimeException(s"Invalid map configuration value '$value' for parameter '$name'.")
  }

  // NOTE we need to make sure that if we have a MapOf[A,B], B is always a subtype of A, otherwise this method may return something else than A.
  case class MapOf[+A, B <: A, C <: A](namedItems: Seq[(String, Type[B])], fallbackType: Option[Type[C]] = None) extends Type[Map[String, A]] {

    /**
     * Lookup table for typeOf, built once per instance.
     */
    private val items = namedItems.toMap

    override def parse(name: String, value: Any): Map[String, A] = {

      val map = parseMap(name, value)

      // Keys whose type is OptionOf are optional, and every other named key is required.
      val expectedKeys: Set[String] = namedItems.flatMap {
        case (_, ty) if ty.isInstanceOf[OptionOf[_]] => None
        case (key, _) => Some(key)
      }.toSet
      val missing = expectedKeys -- map.keySet
      if (missing.nonEmpty) {
        error(s"Expected the following key(s) in configuration for parameter '$name': '${missing.mkString("', '")}'.")
      } else if (fallbackType.isEmpty && map.size > namedItems.size) {
        error(s"Invalid key(s) in configuration for parameter '$name': '${map.keySet.diff(items.keySet).mkString("', '")}'.")
      }

      map.toMap.map {
        case (key, value) => (key, typeOf(name, key).parse(key, value))
      }
    }

    /**
     * The named type wins, then fallbackType, otherwise the key is rejected.
     */
    private def typeOf(name: String, key: String): Type[A] = items.get(key).orElse(fallbackType).getOrElse(error(s"Invalid key '$key' in configuration for parameter '$name'."))
  }

  object MapOf {
    /**
     * Every key shares one type, and no key is required.
     */
    def apply[A](ofType: Type[A]): MapOf[A, A, A] = new MapOf[A, A, A](Nil, Some(ofType))

    /**
     * Only the listed keys are allowed, and there is no fallback.
     */
    def apply[A](withItems: (String, Type[A])*): MapOf[A, A, A] = new MapOf[A, A, A](withItems, None)
  }

  /**
   * Accepts either a three-element tuple or a map or JSON object keyed by the three item names.
   */
  case class Map3[A, B, C](item1: (String, Type[A]), item2: (String, Type[B]), item3: (String, Type[C])) extends Type[(A, B, C)] {

    override def parse(name: String, value: Any): (A, B, C) = {
      value match {
        // A tuple is parsed position by position, without checking names.
        case (a: Any, b: Any, c: Any) => (item1._2.parse(name, a), item2._2.parse(name, b), item3._2.parse(name, c))
        case _ =>
          val map = parseMap(name, value)
          val items = Map(item1, item2, item3)
          val (k1, k2, k3) = (item1._1, item2._1, item3._1)
          val (t1, t2, t3) = (item1._2, item2._2, item3._2)

          // OptionOf items may be absent, and keys not among the three names are rejected below.
          val expectedKeys = items.filterNot(kv => kv._2.isInstanceOf[OptionOf[_]]).keySet
          val missing = expectedKeys -- map.keySet
          if (missing.nonEmpty) {
            error(s"Expected the following key(s) in configuration for parameter '$name': '${missing.mkString("', '")}'.")
          } else if (map.keySet.diff(items.keySet).nonEmpty) {
            error(s"Invalid key(s) in configuration for parameter '$name': '${map.keySet.diff(items.keySet).mkString("', '")}'.")
          }

          (typeOf(map, k1, t1), typeOf(map, k2, t2), typeOf(map, k3, t3))
      }
    }

    /**
     * After the checks above, only optional keys can be absent, and they parse None as None.
     */
    private def typeOf[R](map: scala.collection.Map[String, _], key: String, ty: Type[R]): R = ty.parse(key, map.getOrElse(key, None))
  }

  /**
   * Exceptions thrown by fn propagate just like parse errors.
   */
  case class TypeMapping[A, B](ty: Type[A])(fn: A => B) extends Type[B] {
    override def parse(name: String, value: Any): B = fn(ty.parse(name, value))
  }

  /**
   * "TRUE" and "False" are accepted case-insensitively, as are "1", "0", 1 and 0, while "yes"
   * throws.
   */
  case object BooleanType extends Type[Boolean] {
    override def parse(name: String, value: Any): Boolean = value match {
      case b: Boolean => b
      case JsBoolean(b) => b
      case s: String if s.toLowerCase(Locale.ROOT) == "true" => true
      case s: String if s.toLowerCase(Locale.ROOT) == "false" => false
      case "1" => true
      case "0" => false
      case 1 => true
      case 0 => false
      case _ => error(s"Invalid boolean configuration value '$value' for parameter '$name'.")
    }
  }

  /**
   * When validateFile is false, every check is skipped. When allowWrites is true, the directory
   * must also accept a newly created file.
   */
  case class FileType(allowWrites: Boolean, validateFile: Boolean = true) extends Type[File] {

    /**
     * Only unwraps a JsString, trims and wraps the value. Existence and access are checked later in
     * validate, after the base path is applied.
     */
    override def parse(name: String, value: Any): File = value match {
      case JsString(str) => new File(str.trim)
      case v => new File(v.toString.trim)
    }

    /**
     * The value must be an existing, readable directory, and a regular file is rejected.
     */
    private[configuration] def validate(name: String, file: File) {
      if (validateFile) {
        if (!file.exists || !file.canRead) {
          error(s"Value '$file' for parameter '$name' does not exist or does not have read access.")
        } else if (!file.isDirectory) {
          error(s"Value '$file' for parameter '$name' is not a directory.")
        } else if (allowWrites && !validateWriteAllowed(file)) {
          error(s"Directory '$file' for parameter '$name' is not writable by this process.")
        }
      }
    }

    /**
     * Writability is tested by creating and deleting a temporary file, and an IOException counts
     * as not writable.
     */
    private def validateWriteAllowed(directory: File): Boolean = {
      try {
        val tempFile = File.createTempFile("test", "test", directory)
        tempFile.delete()
        true
      } catch {
        case _: IOException => false
      }
    }
  }

  /**
   * "12" parses, but " 12" fails because toInt does not trim. A Long input is rejected.
   */
  case object IntType extends Type[Int] {
    override def parse(name: String, value: Any): Int = value match {
      case i: Int => i
      case s: String => Try(s.toInt).getOrElse(error(s"Invalid integer configuration value '$s' for parameter '$name'."))
      case JsNumber(number) => number.intValue
      case _ => error(s"Invalid integer configuration value '$value' for parameter '$name'.")
    }
  }

  /**
   * Also widens an Int, so 5 becomes 5L.
   */
  case object LongType extends Type[Long] {
    override def parse(name: String, value: Any): Long = value match {
      case l: Long => l
      case i: Int => i.toLong
      case s: String => Try(s.toLong).getOrElse(error(s"Invalid long configuration value '$s' for parameter '$name'."))
      case JsNumber(number) => number.longValue
      case _ => error(s"Invalid long configuration value '$value' for parameter '$name'.")
    }
  }

  /**
   * A JsString is returned untrimmed, and other JSON values are rejected. Every other value is
   * converted with toString and trimmed.
   */
  case object StringType extends Type[String] {
    override def parse(name: String, value: Any): String = value match {
      case JsString(str) => str
      case js: JsValue => error(s"Invalid string configuration value '$js' for parameter '$name'.")
      case v => v.toString.trim
    }
  }

  /**
   * timeUnit applies only to bare numbers. Without a unit, a bare number throws, while strings
   * with a suffix or ISO form still parse.
   */
  class DurationType private(timeUnit: Option[TimeUnit]) extends Type[FiniteDuration] {

    override def parse(name: String, value: Any): FiniteDuration = {
      value match {
        case duration: FiniteDuration => duration
        case number: Long => fromNumber(name, number)
        case number: Int => fromNumber(name, number.toLong)
        case JsNumber(number) => fromNumber(name, number.longValue)
        case str: String => fromString(name, str)
        case JsString(str) => fromString(name, str)
        case _ =>
          error(s"Invalid duration configuration value '$value' for parameter '$name'.")
      }
    }

    /**
     * The number is converted through milliseconds, so Minutes with 2 gives 120000 millis.
     */
    private def fromNumber(name: String, value: Long) = timeUnit match {
      case Some(unit) => unit.toMillis(value).millis
      case None =>
        error(s"Invalid duration configuration value '$value' for parameter '$name', no unit specified.")
    }

    private def fromString(name: String, value: String) = {
      // ISO-8601 is tried first, then the HOCON style. "PT15M" gives 15 minutes, and "P1W" falls
      // through to Period and gives 7 days. A period with months or years has no fixed length and
      // is rejected.
      parseIso(value)
        .orElse(parseHocon(name, value))
        .getOrElse(
          error(s"Invalid duration configuration value '$value' for parameter '$name'.")
        )
    }

    /**
     * A Period with days only becomes whole days, and months or years make the filter fail.
     */
    private def parseIso(value: String): Try[FiniteDuration] = {
      Try(JDuration.parse(value).toScala)
        .orElse(Try(Period.parse(value)).filter(_.toTotalMonths == 0).map(_.getDays.days))
    }

    /**
     * The suffix is lowercased, so "10 S" gives 10 seconds and "5M" gives 5 minutes. "1.5s"
     * matches neither pattern and throws, and "30" goes to fromNumber.
     */
    private def parseHocon(name: String, value: String): Try[FiniteDuration] = Try {
      value match {
        case DurationType.HoconFormat(number, suffix) if DurationType.MilliSuffix.contains(suffix.toLowerCase(Locale.ROOT)) => number.toLong.millis
        case DurationType.HoconFormat(number, suffix) if DurationType.SecondSuffix.contains(suffix.toLowerCase(Locale.ROOT)) => number.toLong.seconds
        case DurationType.HoconFormat(number, suffix) if DurationType.MinuteSuffix.contains(suffix.toLowerCase(Locale.ROOT)) => number.toLong.minutes
        case DurationType.HoconFormat(number, suffix) if DurationType.HourSuffix.contains(suffix.toLowerCase(Locale.ROOT)) => number.toLong.hours
        case DurationType.HoconFormat(number, suffix) if DurationType.DaySuffix.contains(suffix.toLowerCase(Locale.ROOT)) => number.toLong.days
        case DurationType.NumberFormat(number) => fromNumber(name, number.toLong)
        case _ =>
          error(s"Invalid duration configuration value '$value' for parameter '$name'.")
      }
    }
  }

  /**
   * The companion is itself the unit-less parser, and the vals below are presets for bare numbers.
   */
  object DurationType extends DurationType(None) {
    val Days: DurationType = new DurationType(Some(TimeUnit.DAYS))
    val Minutes: DurationType = new DurationType(Some(TimeUnit.MINUTES))
    val Seconds: DurationType = new DurationType(Some(TimeUnit.SECONDS))
    val Millis: DurationType = new DurationType(Some(TimeUnit.MILLISECONDS))

    /**
     * Regex extractors must match the whole string, so surrounding whitespace is allowed but text
     * before or after the match is not.
     */
    private val HoconFormat = """\s*(\d+)\s*(\w+)\s*""".r
    private val NumberFormat = """\s*(\d+)\s*""".r
    private val MilliSuffix = Seq("ms", "milli", "millis", "millisecond", "milliseconds")
    private val SecondSuffix = Seq("s", "second", "seconds")
    private val MinuteSuffix = Seq("m", "minute", "minutes")
    private val HourSuffix = Seq("h", "hour", "hours")
    private val DaySuffix = Seq("d", "day", "days")
  }

  /**
   * Returns None for text that is not valid JSON, so ListOf and parseMap can try JSON text before
   * giving up.
   */
  private object JsonValue {
    def unapply(value: String): Option[JsValue] = {
      scala.util.Try(value.parseJson).toOption
    }
  }

}
