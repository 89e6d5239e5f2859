package com.dravivo.logging

/**
 * The logger that the library's callers hand in, implicitly, to updates and initialization.
 */
trait ILogNode {
  def isTraceEnabled: Boolean

  def trace(message: String): Unit

  def isDebugEnabled: Boolean

  def debug(message: String): Unit

  def error(message: String): Unit
}
