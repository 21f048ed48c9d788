/*
 * A checked exception that keeps the underlying failure as its cause, together with a message
 * supplied by the caller.
 */
package com.calvinia.muscle.editor.util.net.error;

/**
 * Why a JSON config could not be loaded: the address could not be read, or its text did not parse.
 */
public class JsonLoadError extends Exception {

    public JsonLoadError(String message, Throwable cause) {
        super(message, cause);
    }
}
