/*
 * Analytics event for a client-side error. It carries a context, an error name, an optional
 * message, an optional policy id, and the thrown exception's stack trace split into numbered
 * chunks. The convenience constructors read the name and message from the Throwable, so they need
 * a non-null one; only the main constructor accepts null. The chunks are stored in extras at
 * construction and copied into the properties by populate.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

import java.util.HashMap;
import java.util.Map;

public final class ClientErrorEvent extends AnalyticsEvent {

	private final String context;
	private final String errorName;
	private final String errorMessage;
	private final String policyId;
	/**
	 * Holds the keys exception.part1, exception.part2 and so on. As a HashMap, it gives them to
	 * populate in no fixed order.
	 */
	private final Map<String, String> extras = new HashMap<>();

	public ClientErrorEvent(String context, String errorName, String errorMessage,
							Throwable e, String policyId) {
		super("Client Error", "2.0.0");
		this.context = context;
		this.errorName = errorName;
		this.errorMessage = errorMessage;
		this.policyId = policyId;

		if(e != null) {
			addStackTrace(e);
		}
	}

	public ClientErrorEvent(String contextMessage, Throwable e){
		this(contextMessage, e.getClass().getSimpleName(), e.getMessage(), e, null);
	}

	public ClientErrorEvent(String contextMessage, Throwable e, String policyId){
		this(contextMessage, e.getClass().getSimpleName(), e.getMessage(), e, policyId);
	}

	public ClientErrorEvent(String contextMessage, String exceptionClass, Throwable e) {
		this(contextMessage, exceptionClass, e.getMessage(), e, null);
	}

	public ClientErrorEvent(String contextMessage, String exceptionClass, Throwable e, String policyId) {
		this(contextMessage, exceptionClass, e.getMessage(), e, policyId);
	}

	// Splits the stack trace into parts of at most 255 characters each
	private void addStackTrace(Throwable e) {
		try {
			StackTraceElement[] stackTrace = e.getStackTrace();
			StringBuilder sb = new StringBuilder();
			// Frames are joined with no separator between them.
			for(StackTraceElement el : stackTrace) {
				sb.append(el.toString());
			}

			String stack = sb.toString();
			if(stack.length() <= 255) {
				extras.put("exception.part1", stack);
			} else {
				int stackLength = stack.length();
				int partNum = 1;
				// Length of the final short chunk. For example, a 600-character trace gives two
				// full chunks (0–255 and 255–510) and send = 90, stored as part3 covering 510 to
				// 600.
				int send = stack.length() % 255;
				for(int i = 0; i < stackLength / 255; i++) {
					// partNum equals i+1 here, so each full chunk spans i*255 to (i+1)*255.
					String part = stack.substring(i * 255, partNum * 255);
					extras.put("exception.part" + partNum++, part);
				}
				if(send > 0) {
					String part = stack.substring(stackLength - send, stackLength);
					extras.put("exception.part" + partNum, part);
				}
			}
		} catch(Exception ex) {
			if(e.getMessage() != null) {
				String message;
				if(ex.getMessage().length() <= 255) {
					message = ex.getMessage();
				} else {
					message = ex.getMessage().substring(0,255);
				}
				extras.put("exception.part1", message);
			}
		}

	}

	@Override
	protected void populate(EventProperties properties) {
		properties.putProperty("context", this.context);
		properties.putProperty("name", this.errorName);

		if(this.errorMessage != null) {
			properties.putProperty("message", errorMessage);
		}

		if(this.policyId != null) {
			properties.putProperty("policy.Id", policyId);
		}

		// Copies every stored stack chunk into the event.
		for(Map.Entry<String, String> entry : extras.entrySet()) {
			properties.putProperty(entry.getKey(), entry.getValue());
		}
	}
}
