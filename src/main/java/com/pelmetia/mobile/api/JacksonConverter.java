/*
 * Retrofit converter that maps request and response bodies to and from JSON with one Jackson
 * ObjectMapper; RetrofitClient sets it on every adapter builder.
 */
package com.pelmetia.mobile.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class JacksonConverter implements Converter {

	private ObjectMapper mapper;

	public JacksonConverter() {
		mapper = new ObjectMapper();
		// Unknown response fields are ignored instead of failing the conversion, and null fields
		// are left out of request bodies.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	@Override
	public Object fromBody(TypedInput responseBody, Type type)
		throws ConversionException {
		// Builds a Jackson type from Retrofit's reflective type, so generic types such as lists
		// keep their element type.
		JavaType javaType = mapper.getTypeFactory().constructType(type);

		try {
			return mapper.readValue(responseBody.in(), javaType);
		} catch (IOException e) {
			throw new ConversionException(e);
		}
	}

	@Override
	public TypedOutput toBody(Object object) {
		try {
			return new JsonTypedOutput(
				mapper.writeValueAsString(object).getBytes("UTF-8"), "UTF-8"
			);
		} catch (IOException e) {
			// Java always supports UTF-8, so an exception from the encoding step is rethrown as an
			// AssertionError rather than returned as a body.
			throw new AssertionError(e);
		}
	}

	private static class JsonTypedOutput implements TypedOutput {
		private final byte[] bodyBytes;
		private final String mimeTypeHeader;

		public JsonTypedOutput(byte[] bodyBytes, String encoding) {
			this.bodyBytes = bodyBytes;
			this.mimeTypeHeader = "application/json; charset=" + encoding;
		}

		@Override
		public String fileName() {
			// No file name is given; the body is plain JSON.
			return null;
		}

		@Override
		public String mimeType() {
			return mimeTypeHeader;
		}

		@Override
		public long length() {
			return bodyBytes.length;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			out.write(bodyBytes);
		}
	}
}
