/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, so callers must catch or declare it.
 */
package com.dallavan.mpi.core;

public class ConfigFileParseException extends Exception {
	private static final long serialVersionUID = -5030584649014059956L;

	public ConfigFileParseException() {
		super();
	}

	public ConfigFileParseException(String message) {
		super(message);
	}

	public ConfigFileParseException(Throwable t) {
		super(t);
	}

	public ConfigFileParseException(String message, Throwable t) {
		super(message, t);
	}
}
