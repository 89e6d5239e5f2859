/*
 * Exercises Configuration through TestConfiguration: registering parameters, parsing raw values of
 * many shapes (plain strings, numbers, spray-json values, Java lists, Scala maps and tuples) into
 * their declared types, the error messages for bad input, and how handleUpdateConfig resolves file
 * paths against a base directory. Reading value requires an initialized configuration, so tests
 * call setInitialized or handleUpdateConfig first, while currentValue is read without that step.
 */
package com.dravivo.configuration

import java.io.File

import com.dravivo.configuration.Configuration._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import spray.json._

import scala.concurrent.duration._

class ConfigurationTest {

  private implicit val log: TestLog.type = TestLog

  /**
   * Runs the block, requires a RuntimeException or a subclass such as IllegalArgumentException,
   * and returns its message so tests can match parts of it.
   */
  private def failure(f: => Any): String = assertThrows(classOf[RuntimeException], () => f).getMessage

  @Test def registerAndReadParameters(): Unit = {
    val c = new TestConfiguration
    val port = c.register("Port", IntType, 80)
    // Reading value before setInitialized throws IllegalStateException.
    assertThrows(classOf[IllegalStateException], () => port.value)
    // A second registration of the same name is rejected, even with a different default.
    assertThrows(classOf[IllegalArgumentException], () => c.register("Port", IntType, 81))
    c.setInitialized()
    c.update(Map("Port" -> 8080))
    assertEquals(8080, port.value)
    // reset brings the parameter back to its registered default of 80.
    c.reset()
    assertEquals(80, port.value)
  }

  @Test def updateParsesRawValuesIntoDeclaredTypes(): Unit = {
    val c = new TestConfiguration
    val flag = c.register("Flag", BooleanType, false)
    val port = c.register("Port", IntType, 0)
    val size = c.register("Size", LongType, 0L)
    val name = c.register("Name", StringType, "")
    val dir = c.register("Dir", FileType(allowWrites = false), new File("."))
    val timeout = c.register("Timeout", DurationType.Seconds, 1.second)
    val limit = c.register("Limit", OptionOf(IntType), Some(1))
    val hosts = c.register("Hosts", ListOf(StringType), Nil)
    val tags = c.register("Tags", MapOf(IntType), Map.empty[String, Int])
    val triple = c.register("Triple", Map3("a" -> IntType, "b" -> StringType, "c" -> OptionOf(BooleanType)), (0, "", None))
    val upper = c.register("Upper", TypeMapping(StringType)(_.toUpperCase), "")

    // update returns the keys it kept; "Unknown" is dropped, so the result equals the registered
    // key set. Plain strings are trimmed (" x " becomes "x"), 90 is read in the parameter's unit
    // as 90 seconds, JsNull becomes None, JSON text is parsed for the list and the triple, the
    // triple's missing optional "c" becomes None, and Upper maps "q" to "Q".
    val kept = c.update(Map(
      "Flag" -> "TRUE", "Port" -> JsNumber(8080), "Size" -> "12", "Name" -> " x ", "Dir" -> " data ",
      "Timeout" -> 90, "Limit" -> JsNull, "Hosts" -> """["a", "b"]""", "Tags" -> JsObject("x" -> JsNumber(1)),
      "Triple" -> """{"a": 1, "b": "y"}""", "Upper" -> JsString("q"), "Unknown" -> 1))

    assertEquals(c.config.keySet.toSet, kept)
    assertEquals(
      List(true, 8080, 12L, "x", new File("data"), 90.seconds, None, List("a", "b"), Map("x" -> 1), (1, "y", None), "Q"),
      List(flag, port, size, name, dir, timeout, limit, hosts, tags, triple, upper).map(_.currentValue))
    // The message quotes both the bad value and the parameter name.
    assertTrue(failure(c.update(Map("Port" -> "abc"))).contains("'abc' for parameter 'Port'"))
    // A null value is rejected with IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => c.update(Map("Port" -> null)))
  }

  @Test def scalarTypesAcceptOnlyTheirSpellings(): Unit = {
    // Booleans accept true or false in any letter case, and 1 or 0; "yes" fails.
    assertEquals(List(true, false, true, false), List("True", "FALSE", 1, "0").map(BooleanType.parse("b", _)))
    assertTrue(failure(BooleanType.parse("b", "yes")).contains("'yes' for parameter 'b'"))
    // The fractional part of 2.7 is dropped, giving 2.
    assertEquals(2, IntType.parse("i", JsNumber(2.7)))
    // Int parsing fails on a leading space.
    failure(IntType.parse("i", " 5"))
    assertEquals(5L, LongType.parse("l", 5))
    failure(LongType.parse("l", true))
    // A JsString keeps its spaces, whereas the plain string " x " given to update came out
    // trimmed.
    assertEquals(" k ", StringType.parse("s", JsString(" k ")))
    failure(StringType.parse("s", JsNumber(1)))
  }

  /**
   * A duration type with a unit reads bare numbers, numeric strings and Longs in that unit; the
   * plain DurationType needs an ISO-8601 form ("P1W" gives 7 days) or a number with a suffix such
   * as s, ms or h.
   */
  @Test def durationsTakeUnitsIsoAndSuffixes(): Unit = {
    assertEquals(2.minutes, DurationType.Minutes.parse("d", JsNumber(2)))
    assertEquals(500.millis, DurationType.Millis.parse("d", " 500 "))
    assertEquals(3.days, DurationType.Days.parse("d", 3L))
    assertEquals(15.minutes, DurationType.parse("d", "PT15M"))
    assertEquals(7.days, DurationType.parse("d", JsString("P1W")))
    assertEquals(List(30.seconds, 10.millis, 2.hours), List("30 s", "10MS", "2h").map(DurationType.parse("d", _)))
    // A bare number without a unit fails with "no unit specified", and "weeks" is not an accepted
    // suffix.
    assertTrue(failure(DurationType.parse("d", 5)).contains("no unit specified"))
    failure(DurationType.parse("d", "5 weeks"))
    failure(DurationType.Seconds.parse("d", true))
  }

  @Test def collectionsCheckTheirShape(): Unit = {
    // A Java list is accepted as well as JSON text.
    assertEquals(List(1, 2), ListOf(IntType).parse("l", java.util.Arrays.asList(1, 2)))
    failure(ListOf(IntType).parse("l", "not a list"))
    assertEquals(List(new File("a")), ListOf(FileType(false)).parse("l", """["a"]"""))
    // An Option's inner value is parsed too, so Some("3") gives Some(3).
    assertEquals(Some(3), OptionOf(IntType).parse("o", Some("3")))

    // Fixed keys: "n" is required, while the optional "o" is simply absent from the result when
    // not given.
    val fixed = MapOf[Any, Any, Int](Seq("n" -> IntType, "o" -> OptionOf(StringType)))
    assertEquals(Map("n" -> 1), fixed.parse("m", """{"n": 1}"""))
    assertTrue(failure(fixed.parse("m", Map("o" -> "x"))).contains("'n'"))
    // An unexpected key is named at the end of the message.
    assertTrue(failure(fixed.parse("m", Map("n" -> 1, "o" -> "x", "z" -> 2))).endsWith(": 'z'."))
    // The second argument gives a type for keys outside the fixed set, so "z" is accepted and
    // parsed as an Int.
    assertEquals(Map("n" -> 1, "z" -> 2), MapOf[Any, Any, Int](Seq("n" -> IntType), Some(IntType)).parse("m", Map("n" -> 1, "z" -> 2)))
    failure(MapOf(IntType).parse("m", 1))

    val triple = Map3("a" -> IntType, "b" -> StringType, "c" -> OptionOf(IntType))
    // A tuple of already-typed values is accepted as it is; a missing key or an extra key is named
    // in the message.
    assertEquals((1, "x", Some(2)), triple.parse("t", (1, "x", Some(2))))
    assertTrue(failure(triple.parse("t", Map("a" -> 1))).contains("'b'"))
    assertTrue(failure(triple.parse("t", Map("a" -> 1, "b" -> "x", "d" -> 2))).contains("'d'"))
  }

  @Test def firstHandleUpdateConfigInitializesAndResolvesPaths(@TempDir base: File): Unit = {
    Seq("data", "logs").foreach(new File(base, _).mkdir())
    val (data, logs) = (new File(base, "data"), new File(base, "logs"))
    val c = new TestConfiguration
    val dir = c.register("Dir", FileType(allowWrites = true), new File("data"))
    val opt = c.register("Opt", OptionOf(FileType(false)), Some(new File("logs")))
    val list = c.register("List", ListOf(FileType(false)), List(new File("data"), logs))
    val map = c.register("Map", MapOf(FileType(false)), Map("a" -> new File("logs")))
    val triple = c.register("Triple", Map3("f" -> FileType(false), "n" -> IntType, "o" -> OptionOf(FileType(false))), (new File("data"), 1, None))

    // The first call initializes with base even though only an unknown key is given. Relative File
    // defaults are resolved against base, also inside Option, List, Map and Map3, while the
    // absolute logs path is kept, and no update callback runs.
    c.handleUpdateConfig(Map("Other" -> 1), base)
    assertEquals(Some(base), c.initializedWith)
    assertEquals(List(data, Some(logs), List(data, logs), Map("a" -> logs), (data, 1, None)),
      List(dir, opt, list, map, triple).map(_.value))
    assertTrue(c.updated.isEmpty)

    // Clearing initializedWith shows that later calls do not initialize again.
    c.initializedWith = None
    c.handleUpdateConfig(Map("Dir" -> "logs", "Other" -> 1), base)
    assertEquals(logs, dir.value)
    assertEquals(List(Set("Dir")), c.updated.toList)
    assertEquals(None, c.initializedWith)

    // A checked path must exist and, here, be a directory.
    assertTrue(failure(c.handleUpdateConfig(Map("Dir" -> "missing"), base)).contains("does not exist"))
    new File(base, "plain").createNewFile()
    assertTrue(failure(c.handleUpdateConfig(Map("Dir" -> "plain"), base)).contains("is not a directory"))
    // With validateFile false, a missing path is accepted but still resolved against base.
    val unchecked = c.register("Unchecked", FileType(allowWrites = false, validateFile = false), new File("x"))
    c.handleUpdateConfig(Map("Unchecked" -> "missing"), base)
    assertEquals(new File(base, "missing"), unchecked.value)
  }

  @Test def stringParameterHelpers(): Unit = {
    val c = new TestConfiguration
    val hosts = c.register("Hosts", StringType, "")
    c.setInitialized()
    // An empty string gives None, and splitting it gives one empty element.
    assertEquals(None, hosts.nonEmptyString)
    assertArrayEquals(Array[AnyRef](""), hosts.commaSeparated.toArray[AnyRef])
    c.update(Map("Hosts" -> "a, b,"))
    assertEquals(Some("a, b,"), hosts.nonEmptyString)
    // "a, b," splits on commas with surrounding spaces trimmed, and keeps a trailing empty
    // element.
    assertArrayEquals(Array[AnyRef]("a", "b", ""), hosts.commaSeparated.toArray[AnyRef])
  }
}
