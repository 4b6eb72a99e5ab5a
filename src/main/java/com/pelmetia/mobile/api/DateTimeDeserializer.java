/*
 * Jackson deserializer that reads the current JSON token's text and parses it into a Joda DateTime
 * with the ISO date-time parser; text that does not match makes the parser throw.
 */
package com.pelmetia.mobile.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTime;

public class DateTimeDeserializer extends JsonDeserializer<DateTime> {
	@Override
	public DateTime deserialize(
		JsonParser jp,
		DeserializationContext ctx
	) throws IOException {
		DateTime result = org.joda.time.format.ISODateTimeFormat.dateTimeParser().parseDateTime(jp.getText());
		return result;
	}
}
