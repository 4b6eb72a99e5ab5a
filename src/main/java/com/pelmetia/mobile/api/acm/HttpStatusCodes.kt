/*
 * Declares two status codes as compile-time constants that callers inline.
 */
package com.pelmetia.mobile.api.acm

/**
 * HTTP status codes the ACM result mappings treat specially.
 */
const val HTTP_403_FORBIDDEN = 403
const val HTTP_500_INTERNAL_ERROR = 500
