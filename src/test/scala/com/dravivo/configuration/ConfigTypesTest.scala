/*
 * JUnit tests that build ConfigValue instances, check their property rules and casts, and run each
 * ConfigType's parse on plain values, JSON values and JSON text, accepted and rejected. Expected
 * failures go through failure, which asserts the RuntimeException that ConfigTypes.error throws
 * and returns its message for substring checks.
 */
package com.dravivo.configuration

import java.io.File

import com.dravivo.configuration.ConfigTypes._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

class ConfigTypesTest {

  private val param = ConfigParam("p")

  /**
   * f is by-name, so it is first evaluated inside assertThrows.
   */
  private def failure(f: => Any): String = assertThrows(classOf[RuntimeException], () => f).getMessage

  @Test def configValueChecksPropertiesAndType(): Unit = {
    val dir = ConfigValue(ConfigTypes.File, new File("d"), Map(WriteShouldBeAllowed -> true))
    assertEquals(new File("d"), dir.as[File])
    assertTrue(failure(dir.as[String]).contains("expected class java.lang.String"))
    assertEquals(3, ConfigValue(ConfigTypes.Int, 3).as[Int])
    assertNull(ConfigValue(ConfigTypes.String, null).as[String])
    // File's property set requires WriteShouldBeAllowed, so leaving it out throws in the
    // constructor.
    assertTrue(failure(ConfigValue(ConfigTypes.File, new File("d"))).contains("Missing properties"))
    assertTrue(failure(ConfigValue(ConfigTypes.Int, 3, Map("x" -> 1))).contains("Undefined properties"))
  }

  @Test def configTypesParseRawValues(): Unit = {
    val none = Map.empty[String, Any]
    def parse(ty: ConfigType, value: Any) = ty.parse(param, value, none)

    assertEquals(List(" a ", "b"), List(parse(ConfigTypes.String, JsString(" a ")), parse(ConfigTypes.String, " b ")))
    // JsNumber(2.7) is truncated to 2.
    assertEquals(List(5, 2), List(parse(ConfigTypes.Int, "5"), parse(ConfigTypes.Int, JsNumber(2.7))))
    assertEquals(List(7L, 8L), List(parse(ConfigTypes.Long, 7), parse(ConfigTypes.Long, JsNumber(8))))
    assertEquals(List(true, false), List(parse(ConfigTypes.Boolean, "True"), parse(ConfigTypes.Boolean, JsBoolean(false))))
    assertEquals(new File("d"), parse(ConfigTypes.File, " d "))
    // The string is parsed as JSON first, and each JsNumber element then goes through Int.
    assertEquals(List(1, 2), parse(ListType(ConfigTypes.Int), "[1, 2]"))
    assertEquals(List(new File("a"), new File("b")), parse(ListType(ConfigTypes.File), """["a", " b"]"""))
    // "3" parses as Int. "x" fails Int and falls through to String.
    assertEquals(List(3, "x"), List(parse(Union(ConfigTypes.Int, ConfigTypes.String), "3"), parse(Union(ConfigTypes.Int, ConfigTypes.String), "x")))
    assertEquals(Map("a" -> 1, "b" -> "z"),
      parse(MapType(List("a" -> ConfigTypes.Int), Some(ConfigTypes.String)), JsObject("a" -> JsNumber(1), "b" -> JsString("z"))))

    // Each pair must throw. For example, "[]" parses as a JSON array, not an object, so MapType
    // rejects it.
    List[(ConfigType, Any)](ConfigTypes.String -> JsNumber(1), ConfigTypes.Int -> " 5", ConfigTypes.Long -> "x",
      ConfigTypes.Boolean -> "TRUE", ListType(ConfigTypes.Int) -> 1, Union(ConfigTypes.Int, ConfigTypes.Boolean) -> "x",
      MapType(Nil) -> "[]").foreach { case (ty, value) => failure(parse(ty, value)) }
    val fixed = MapType(List("a" -> ConfigTypes.Int))
    assertTrue(failure(parse(fixed, Map("b" -> 1))).contains("Expected the following key(s)"))
    // With no fallback type, the extra key b makes the map larger than the listed keys.
    assertTrue(failure(parse(fixed, """{"a": 1, "b": 2}""")).contains("Invalid key(s) in configuration value 'p': b."))
  }
}
