package com.calvinia.muscle.editor.util.net.error;

/**
 * Why a JSON config could not be loaded: the address could not be read, or its text did not parse.
 */
public class JsonLoadError extends Exception {
    public static final int READ_FAILED = 1;
    public static final int PARSE_FAILED = 2;

    public final int code;

    public JsonLoadError(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
