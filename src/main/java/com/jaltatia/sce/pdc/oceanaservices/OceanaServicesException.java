package com.jaltatia.sce.pdc.oceanaservices;

/**
 * A failure of an Oceana services call.
 */
public class OceanaServicesException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message. Callers match its text, e.g. "Error executing request [404:".
     */
    public OceanaServicesException(String message) {
        super(message);
    }
}
