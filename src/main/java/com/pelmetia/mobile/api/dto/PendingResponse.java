/*
 * Has no fields; createResponseList in UserSettingsResponse tests an input by this type alone.
 */
package com.pelmetia.mobile.api.dto;

@SuppressWarnings("UnusedDeclaration")
public class PendingResponse {
}
