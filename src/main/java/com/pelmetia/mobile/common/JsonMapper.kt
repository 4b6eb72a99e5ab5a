/*
 * Wraps one Jackson ObjectMapper that turns objects into JSON and back. A custom module writes
 * primitive booleans as JSON strings. toJson reports serialization errors to the crash reporter
 * and returns null. Both readers let IOException reach the caller.
 */
package com.pelmetia.mobile.common

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.Version
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.NonTypedScalarSerializerBase
import com.pelmetia.mobile.analytics.CrashReporter
import okio.BufferedSource
import java.io.IOException

class JsonMapper {
    /**
     * Created once for each JsonMapper instance and reused by all three conversion methods.
     */
    val mapper: ObjectMapper = createMapper()

    /**
     * A null result means serialization failed and the exception was already logged, so callers
     * must handle null.
     */
    fun toJson(o: Any): String? {
        return try {
            mapper.writeValueAsString(o)
        } catch (exception: JsonProcessingException) {
            CrashReporter.getInstance().logException(exception)
            null
        }
    }

    @Throws(IOException::class)
    fun <T> fromJson(json: String, clazz: Class<T>): T {
        return mapper.readValue(json, clazz)
    }

    @Throws(IOException::class)
    fun <T> fromJsonSource(jsonSource: BufferedSource, clazz: Class<T>, rootName: String): T {
        // Expects the value nested under a root property, e.g. {"user":{...}} read with rootName
        // "user"; the source is read through its input stream.
        return mapper.readerFor(clazz)
                .withRootName(rootName)
                .readValue(jsonSource.inputStream())
    }

    companion object {
        fun createMapper(): ObjectMapper {
            val mapper = ObjectMapper()
            val booleanModule = SimpleModule(
                    "BooleanAsString",
                    Version(1, 0, 0, null, null, null)
            )
            // Registered for java.lang.Boolean.TYPE, the primitive boolean class, so a primitive
            // true is written as "true" rather than true.
            booleanModule.addSerializer(BooleanAsStringSerializer(java.lang.Boolean.TYPE))
            mapper.registerModule(booleanModule)
            return mapper
        }

        private class BooleanAsStringSerializer(
                clazz: Class<Boolean>
        ) : NonTypedScalarSerializerBase<Boolean>(clazz) {
            @Throws(IOException::class)
            override fun serialize(value: Boolean?, jsonGenerator: JsonGenerator, provider: SerializerProvider?) {
                jsonGenerator.writeString(value!!.toString())
            }
        }
    }
}
