/*
 * Lists every plug-in message key and backs each with text loaded once, when the enum class
 * initializes, from a UTF-8 properties resource beside the class. The constant's name is the
 * property key, so renaming a constant needs the same rename in the file.
 */
package com.tibco.palette.bw6.sharepointrest.resources;

import com.tibco.neo.localized.BundleMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Messages of the plug-in. Each text is a MessageFormat pattern kept under the constant's name in
 * SharedMessageBundle.properties next to this class.
 */
public enum SharedMessageBundle implements BundleMessage {
	DEBUG_ACTIVITY_INPUT,
	DEBUG_ACTIVITY_OUTPUT,
	DEBUG_COMMON_INFO,
	DEBUG_DOCUMENT_UPLOAD_ERROR_MSG,
	DEBUG_DOCUMENT_UPLOAD_RESULT,
	DEBUG_DOCUMENT_UPLOAD_SUCCESS_MSG,
	DEBUG_DYNAMIC_WEB_URL,
	DEBUG_EVENTSOURCE_RECEIVED_DATA,
	DEBUG_MESSAGE_EVENT_SOURCE_SERVLET_REQUEST,
	DEBUG_MESSAGE_EVENT_SOURCE_SERVLET_RESPONSE,
	ERROR_ACTIVITY_FAULT_OUTPUT,
	ERROR_CANNOT_FIND_CAML_SOURCE_CONFIG,
	ERROR_CANNOT_FIND_CONTENT_TYPE_NAME_CONFIG,
	ERROR_CANNOT_FIND_LIST_NAME_CONFIG,
	ERROR_CANNOT_FIND_ODATA_SELECT_CONFIG,
	ERROR_CANNOT_FIND_SHARED_CONFIG,
	ERROR_CANNOT_FIND_WEB_NAME_CONFIG,
	ERROR_CREATE_FORM,
	ERROR_DESERIALIZE_ACTIVITY_OUTPUT,
	ERROR_DOC_CHECKIN_FAIL_HAS_EXCEPTION,
	ERROR_EVENTSOURCE_EXCEPTION,
	ERROR_EVENT_SOURCE_DATA_PROCESS,
	ERROR_EVENT_SOURCE_SERVLET_BASIC_AUTH_EXCEPTION,
	ERROR_EVENT_SOURCE_SERVLET_DATA_ERROR,
	ERROR_EVENT_SOURCE_SERVLET_REQUEST_EMPTY,
	ERROR_EVENT_SOURCE_START_FAILED,
	ERROR_EVENT_SOURCE_STOP_FAILED,
	ERROR_FAIL,
	ERROR_INPUT,
	ERROR_INPUT_VALIDATION_ERROR,
	ERROR_NO_QUERY_SCOPE_CAML_INPUT,
	ERROR_READING_TEMPLATE,
	ERROR_REMOTE,
	ERROR_TIMEOUT_CANNOT_BE_ZERO,
	ERROR_UNKNOWN,
	ERROR_WEBNAME_NOT_FOUND,
	INFO_ACTIVITY_RUN_BEGIN,
	INFO_ACTIVITY_RUN_END,
	INFO_EVENTSOURCE_OPERATION_NAME,
	INFO_EVENTSOURCE_RUN_END,
	INFO_INIT_ACTIVITY,
	INFO_MESSAGE_EVENT_SOURCE_SERVLET_DATA_RECEIVED,
	INFO_MESSAGE_EVENT_SOURCE_STARTED,
	INFO_MESSAGE_EVENT_SOURCE_STOP,
	INFO_MESSAGE_EVENT_SOURCE_STOPPED,
	INFO_TRACE_DOC_CHECKIN,
	INFO_TRACE_DOC_CHECKIN2,
	INFO_TRACE_DOC_CHECKIN_CAN_NOT_GETDOC,
	INFO_TRACE_DOC_CHECKIN_FAIL,
	INFO_TRACE_DOC_CHECKIN_SUCCESS,
	INFO_TRACE_DOC_CHECKOUT,
	INFO_TRACE_DOC_CHECKOUT_FAIL,
	INFO_TRACE_DOC_CHECKOUT_SUCCESS;

	private static final Properties TEXTS = new Properties();

	static {
		// getResourceAsStream resolves the relative name in this class's package. A missing file
		// gives null, the reader constructor then throws, and the class cannot initialize.
		try (InputStream in = SharedMessageBundle.class.getResourceAsStream("SharedMessageBundle.properties")) {
			TEXTS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Wrapping in UncheckedIOException lets the failure leave the static initializer,
			// which cannot throw checked exceptions; the JVM reports it as
			// ExceptionInInitializerError.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Fills the text's {n} placeholders with the parameters.
	 */
	@Override
	public String format(Object[] params) {
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in the text must
		// be written twice. A key missing from the file gives a null pattern, and format then
		// throws.
		return MessageFormat.format(toString(), params);
	}

	/**
	 * Returns the unformatted text.
	 */
	@Override
	public String toString() {
		// Returns null when the file has no entry for this constant.
		return TEXTS.getProperty(name());
	}
}
