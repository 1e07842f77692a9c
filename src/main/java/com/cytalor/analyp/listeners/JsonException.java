/*
 * Checked exception that carries only a message string.
 */
package com.cytalor.analyp.listeners;

@SuppressWarnings("serial")
public class JsonException extends Exception {
    public JsonException(String msg) {
        super(msg);
    }
}
