/*
 * Jackson serializer that writes a Joda DateTime as a string in UTC with millisecond precision,
 * using one shared formatter.
 */
package com.pelmetia.mobile.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.DateTime;

public class DateTimeSerializer extends JsonSerializer<DateTime> {
	/**
	 * Joda formatters are immutable, so a single static instance serves every call.
	 */
	private static org.joda.time.format.DateTimeFormatter formatter =
		org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z").withZoneUTC();

	@Override
	public void serialize(
		DateTime value,
		JsonGenerator jgen,
		SerializerProvider provider
	) throws IOException {
		String datetime = formatter.print(value);
		if (datetime != null) {
			jgen.writeString(datetime);
		}
	}
}
