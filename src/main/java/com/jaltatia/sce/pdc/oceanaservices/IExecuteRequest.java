package com.jaltatia.sce.pdc.oceanaservices;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * One request to an Oceana service, as OceanaServices runs it.
 */
public interface IExecuteRequest {

    /**
     * Builds the request for the given host.
     */
    HttpMethodBase getMethod(String server) throws UnsupportedEncodingException;

    /**
     * Returns the result to use for a status other than 200, or null when that status is an error.
     */
    String isResultFatal(int status, String result);
}
