/*
 * Exception that signals the file picker returned no chosen file.
 */
package com.pelmetia.mobile.messages.messagedetail.ui

class FilePickerCanceled : RuntimeException()
