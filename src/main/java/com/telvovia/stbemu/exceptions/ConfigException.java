package com.telvovia.stbemu.exceptions;

/**
 * Thrown when the app's configuration lacks what is asked of it.
 */
public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
