/*
 * Parses standard JSON (RFC 8259) into org.json values, refusing what org.json's own parser
 * tolerates: comments, single quotes, unquoted names or strings, trailing commas, duplicate names,
 * leading zeros, unescaped control characters and trailing text. Integers that fit a Long become
 * Long, other numbers Double, and null becomes JSONObject.NULL.
 */
package com.dordaren

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads one value with a Parser whose position only moves forward, and turns every refusal into a
 * JSONException carrying the character position where reading stopped.
 */
object StrictJson {
  /**
   * Anchored at the current position by matchAt, so "01" matches only "0". The "1" left over then
   * fails as trailing text or a missing separator, and a bare "-" or ".5" fails to match at all.
   */
  private val NUMBER = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")

  /** Throws JSONException on anything that is not one standard JSON value. */
  fun parse(text: String): Any = Parser(text).run {
    val value = readValue()
    skipWhitespace()
    // Only whitespace may follow the value, so "{}x" and "1 2" both fail here.
    if (pos != text.length) fail("Unexpected text after the JSON value")
    value
  }

  private class Parser(val text: String) {
    var pos = 0

    fun fail(message: String): Nothing = throw JSONException("$message at character $pos")

    fun skipWhitespace() {
      while (pos < text.length && text[pos] in " \t\n\r") pos++
    }

    fun expect(char: Char) {
      if (pos >= text.length || text[pos] != char) fail("Expected '$char'")
      pos++
    }

    fun readValue(): Any {
      skipWhitespace()
      if (pos >= text.length) fail("Unexpected end of JSON")
      // Any other first character goes to readNumber, so a single quote, an unquoted name or a
      // stray comma fails there as "Unexpected token".
      return when (text[pos]) {
        '{' -> readObject()
        '[' -> readArray()
        '"' -> readString()
        't' -> readLiteral("true", true)
        'f' -> readLiteral("false", false)
        'n' -> readLiteral("null", JSONObject.NULL)
        else -> readNumber()
      }
    }

    fun readLiteral(word: String, value: Any): Any {
      // The whole word must match, so "nul" fails. In "trueX" the literal is read and the "X"
      // fails afterwards as trailing text.
      if (!text.startsWith(word, pos)) fail("Unexpected token")
      pos += word.length
      return value
    }

    fun readNumber(): Any {
      val match = NUMBER.matchAt(text, pos) ?: fail("Unexpected token")
      pos = match.range.last + 1
      val number = match.value
      // Only a plain integer is tried as a Long. "1.0" and "1e2" become Double, and
      // "9223372036854775808" is too large for a Long, so it falls through to the Double
      // 9.223372036854776E18.
      if (match.groups[2] == null && match.groups[3] == null) number.toLongOrNull()?.let { return it }
      // "1e400" parses to Infinity and is refused rather than stored.
      return number.toDouble().takeIf { it.isFinite() } ?: fail("Number out of range")
    }

    fun readString(): String {
      expect('"')
      val out = StringBuilder()
      while (true) {
        if (pos >= text.length) fail("Unterminated string")
        val char = text[pos++]
        when {
          char == '"' -> return out.toString()
          // Catches raw U+0000 to U+001F; such characters can only be written escaped.
          char < ' ' -> fail("Unescaped control character in string")
          char != '\\' -> out.append(char)
          pos >= text.length -> fail("Unterminated string")
          else ->
            when (val escape = text[pos++]) {
              '"', '\\', '/' -> out.append(escape)
              'b' -> out.append('\b')
              'f' -> out.append('\u000C')
              'n' -> out.append('\n')
              'r' -> out.append('\r')
              't' -> out.append('\t')
              'u' -> {
                val hex = text.substring(pos, minOf(pos + 4, text.length))
                if (hex.length != 4 || !hex.all { it in "0123456789abcdefABCDEF" }) fail("Invalid unicode escape")
                out.append(hex.toInt(16).toChar())
                pos += 4
              }
              else -> fail("Invalid escape")
            }
        }
      }
    }

    fun readArray(): JSONArray {
      expect('[')
      val array = JSONArray()
      skipWhitespace()
      if (pos < text.length && text[pos] == ']') return array.also { pos++ }
      while (true) {
        array.put(readValue())
        skipWhitespace()
        // After a comma the loop reads another value, so "[1,]" fails at the ']' as "Unexpected
        // token".
        if (pos < text.length && text[pos] == ',') pos++ else break
      }
      expect(']')
      return array
    }

    fun readObject(): JSONObject {
      expect('{')
      val obj = JSONObject()
      skipWhitespace()
      if (pos < text.length && text[pos] == '}') return obj.also { pos++ }
      while (true) {
        skipWhitespace()
        // Runs after each comma as well, so a trailing comma in "{"a":1,}" fails here.
        if (pos >= text.length || text[pos] != '"') fail("Expected a quoted name")
        val name = readString()
        // JSONObject.NULL is a stored value, so a repeated name is caught even when its first
        // value was null.
        if (obj.has(name)) fail("Duplicate name \"$name\"")
        skipWhitespace()
        expect(':')
        obj.put(name, readValue())
        skipWhitespace()
        if (pos < text.length && text[pos] == ',') pos++ else break
      }
      expect('}')
      return obj
    }
  }
}
