// Stand-in for the app's backend: the JSON reading and writing of the stub server (plain Jackson, maps only).
package com.melretra.stubserver

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.InputStream

object Json {
    private val mapper = ObjectMapper()

    fun write(value: Any?): ByteArray = mapper.writeValueAsBytes(value)

    /** Reads a JSON object; an empty input gives an empty map. */
    @Suppress("UNCHECKED_CAST")
    fun readMap(bytes: ByteArray): Map<String, Any?> =
        if (bytes.isEmpty()) emptyMap() else mapper.readValue(bytes, Map::class.java) as Map<String, Any?>

    fun readMap(input: InputStream): Map<String, Any?> = input.use { readMap(it.readBytes()) }
}

/** The value under [key] as text, or null when absent. */
fun Map<String, Any?>.s(key: String): String? = this[key]?.toString()

@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.maps(key: String): List<Map<String, Any?>> = (this[key] as List<Map<String, Any?>>?) ?: emptyList()

@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.strings(key: String): List<String> = (this[key] as List<Any?>?)?.map { it.toString() } ?: emptyList()
