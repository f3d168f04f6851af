/*
 * Sends HTTP requests to context-store and customer-management REST services and returns their
 * response bodies as strings. Each public call builds an IExecuteRequest that turns a host address
 * into a GET, POST or PUT method. It hands that request to executeWithRetries, which runs it on
 * the instance's single HttpClient, releases the connection, and maps the HTTP status to either a
 * result or an OceanaServicesException. The constructor picks http or https through useHttps,
 * which every URL template reads. Context bodies pass through setMapToNullIfEmpty before they are
 * sent.
 */
package com.jaltatia.sce.pdc.oceanaservices;

import com.jaltatia.ade.common.utils.security.SSLSocketFactoryHTTPClient;
import com.jaltatia.sce.runtimecommon.ITraceInfo;
import com.jaltatia.sce.runtimecommon.RuntimeCommonVersion;
import com.jaltatia.sce.runtimecommon.SCESession;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>OceanaServices</code> class corresponds to the pdc wrapper around the
 * oceanaservices.
 *
 */
public class OceanaServices implements IOceanaServices {

    private static final Logger LOGGER = Logger.getLogger(OceanaServices.class.getName());

    public static final String CONTENTJSON = "application/json";
    public static final String CHAR_ENCODING = "UTF-8";
    public static final String JSON_DATA = "data";
    /**
     * Set on every request in executeWithRetries, including GETs that carry no body.
     */
    private static final Header CONTENT_TYPE = new Header("Content-Type", CONTENTJSON);

    public static final String CREATE_CONTEXTSCHEMA_URL = "http%s://%s/services/OceanaCoreDataService/oceana/data/context/schema";

    public static final String GET_SERVICEMAP_URL = "http%s://%s/services/OceanaCoreDataService/oceana/data/context/serviceMap/%s";

    public static final String GET_CONTEXTANDSCHEMA_URL = "http%s://%s/services/OceanaCoreDataService/oceana/data/context/%s";

    public static final String UPDATE_CONTEXTSCHEMA_URL
        = "http%s://%s/services/OceanaCoreDataService/oceana/data/update/context/%s";
    
    /**
     * Four placeholders: scheme suffix, host, context id in the path, and the already URL-encoded
     * journey data in the query.
     */
    public static final String UPDATE_JOURNEY_URL
    = "http%s://%s/services/OceanaCoreDataService/oceana/data/update/journeyElement/%s?journeyElement=%s";

    private static final String GET_CURRENT_WORK_REQUEST_CUSTOMER_JOURNEY
    = "http%s://%s/services/ContextStoreRest/cs/contexts/audit/%s";
    
    private static final String GET_CUSTOMER_JOURNEY_BY_CUSTOMER_ID_URL  =
            "http%s://%s/services/CustomerJourneyService/rest/customer/journeys/%s";

    /**
     * This template and the history template end in "?", and URIBuilder appends the query
     * parameters after it.
     */
    private static final String FIND_CUSTOMER_URL  =
            "http%s://%s/services/CustomerManagement/rest/customers/customerId?";

    private static final String GET_CUSTOMER_HISTORY_URL
    = "http%s://%s/services/CustomerManagement/rest/customers/history?";   
    

    private static final String LEASE = "lease";
    private static final String PHONE = "phone";
    private static final String CUSTOMER_ID = "customerId";
    private static final String WORKREQUEST_ID = "workRequestId";
    private static final String JOURNEY_ELEMENT = "journeyElement";
    // get customer id params
    private static final String EMAIL = "email";
    /**
     * Query names used by findCustomerId: crmid carries the externalId argument and social carries
     * the handle argument.
     */
    private static final String CRMID = "crmid";
    private static final String ACCOUNT_TYPE = "accountType";
    private static final String ACCOUNT_ID = "accountId";
    private static final String SOCIAL = "social";
    private static final String PLATFORM = "platform";
    
    private static final String GROUP = "group";
    
    private static final String TOPIC = "topic";
    
    private static final String SCHEMA = "schema";
    
    private static final String UNABLE_TO_BUILD_URL_CORRECTLY = "Unable to build URL correctly ";
    

    // runtimecommon version parsing
    public static final int MAJOR_VERSION_END_INDEX = 2;
    /**
     * Character positions in RuntimeCommonVersion.getVersion(): the major version is characters
     * 0-1 and the minor version is characters 3-4. doProtocolRegistration compares them with
     * MAJOR_VERSION_MAX and MINOR_VERSION_LIMIT.
     */
    public static final int MINOR_VERSION_BEGIN_INDEX = 3;
    public static final int MINOR_VERSION_END_INDEX = 5;
    public static final int MAJOR_VERSION_MAX = 7;
    public static final int MINOR_VERSION_LIMIT = 20;

    /**
     * Port given to the https Protocol registered by the keystore constructor.
     */
    public static final int DEFAULT_PORT = 443;
    /**
     * Multiplied by TIMEOUT_MS in init, so the linger value passed is 5 * 15000 = 75000.
     */
    public static final int LINGER = 5;
    /**
     * Used as both the socket read timeout and the connect timeout.
     */
    public static final int TIMEOUT_MS = 15000;    // 15 seconds -- in milliseconds
    /**
     * Number of attempts made by executeWithRetries; with 1, a failed connection is tried exactly
     * once.
     */
    private static final int NUMBER_OF_RETRIES = 1;

    /**
     * Either "" or "s", set only by the constructors and inserted into every URL template to
     * select the scheme.
     */
    String useHttps = "";
    /**
     * Created in init and shared by every request made by this instance.
     */
    HttpClient client;

    /** Constructor for regular http. */
    public OceanaServices() {
        super();
        useHttps = "";
        init();

    }

    /**
     * Constructor for https.
     * @param keystore certs
     * @param password password
     */
    public OceanaServices(URL keystore, String password) {
        super();
        // Protocol.registerProtocol replaces the process-wide https handler used by every
        // HttpClient. So the keystore-backed factory is installed only for runtimecommon versions
        // that doProtocolRegistration accepts. Otherwise the keystore and password go unused and
        // requests use the https handler already in place.
        if (doProtocolRegistration()) {
            Protocol.registerProtocol("https", new Protocol("https", new SSLSocketFactoryHTTPClient(keystore, password), DEFAULT_PORT));
        }
        // Only the scheme changes; the URLs, timeouts and request handling are the same as for
        // http.
        useHttps = "s";
        init();
    }

    private boolean doProtocolRegistration() {

        /*
         * Protocol registration is only done when the runtimecommon major version
         * is at most 7 and its minor version is below 20.
         */

        String ver = RuntimeCommonVersion.getVersion();
        // Example: a version whose characters 0-1 are "07" and 3-4 are "15" gives major 7 and
        // minor 15, so registration happens. Major 7 with minor 20, or major 8 with any minor,
        // skips it. A version shorter than five characters, or non-digits at those positions,
        // makes substring or parseInt throw out of the https constructor.
        int verMajor = Integer.parseInt(ver.substring(0, MAJOR_VERSION_END_INDEX));
        int verMinor = Integer.parseInt(ver.substring(MINOR_VERSION_BEGIN_INDEX, MINOR_VERSION_END_INDEX));
        if (verMajor <= MAJOR_VERSION_MAX) {
            if (verMinor < MINOR_VERSION_LIMIT) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void init() {
        // The timeouts are set on the client's connection manager, so they apply to every method
        // this client executes.
        client = new HttpClient();
        client.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_MS);
        client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_MS);
        client.getHttpConnectionManager().getParams().setLinger(LINGER * TIMEOUT_MS);
    }

    /**
     * This method is used to convert a string which contains invalid utf-8 characters
     * into a valid UTF-8 string.  It only keeps the low byte of each character.
     *
     * @param value The corrupted UTF-8 string to process.
     * @return A String which contains all valid UTF-8 characters.
     */
    private String convertString(String value) {
        // A null body becomes an empty string, so callers never receive null from
        // executeWithRetries.
        if (value == null) {
            return "";
        }

        try {
            // Each char is cut to its low 8 bits and the bytes are decoded as UTF-8. This rejoins
            // multi-byte sequences that were read as one char per byte: chars 0xC3 and 0xA9 become
            // bytes C3 A9 and decode to é. A char above 0xFF loses its high byte.
            byte[] bytes = new byte[value.length()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) value.charAt(i);
            }
            // Every Java platform must support UTF-8, so the catch below only logs and returns the
            // input unchanged.
            return new String(bytes, CHAR_ENCODING);
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.WARNING, "", e);
        }
        return value;
    }
    
    /**
     * We are going to try the request a specified number of times.
     *
     * @param execute a specific request
     * @return the result of the call
     */
    private String executeWithRetries(IExecuteRequest execute, String clusterIP, SCESession sceSession) 
            throws OceanaServicesException {
        // status and reason are declared outside the try so that the catch for transport errors
        // can log what the last response gave, if anything.
        int status = 0;
        String reason = null;
        HttpMethodBase method = null;

        for (int index = 1; index <= NUMBER_OF_RETRIES; index++) {
            try {
                
                // A null or empty host fails at once with OceanaServicesException, which the first
                // catch rethrows without another attempt.
                if (Utils.isStringNullOrEmpty(clusterIP)){
                    String invalidClusterIPProvided = 
                    "Unable to create request URL as no cluster IP has been received. Please ensure that a valid cluster IP has been provided.";
                    Utils.logErrorMessage(sceSession, invalidClusterIPProvided);
                    throw new OceanaServicesException(invalidClusterIPProvided);
                } else {
                    // Reset for each attempt so that an exception thrown before executeMethod logs
                    // 0, not an earlier status.
                    status = 0; 
                    // The callback builds a fresh method and URL for the given host on each
                    // attempt.
                    method = execute.getMethod(clusterIP);
                    Utils.logInfoMessage(sceSession, "URI used for request = " + method.getURI());
                    method.setRequestHeader(CONTENT_TYPE);
                    status = client.executeMethod(method);
                    // The body is read here, before finally releases the connection. reason keeps
                    // it for the error message.
                    String result = reason = method.getResponseBodyAsString();
                    if (status == HttpStatus.SC_OK) {
                        Utils.logDebugMessage(sceSession, "status of request is OK, result: " + result);
                        return convertString(result);
                        
                    } else {
                        // isResultFatal decides the outcome of a non-200 status: null means the
                        // status is an error and is thrown, and a non-null string is returned as
                        // the result. Only the find-customer and customer-history requests return
                        // non-null, giving "" for a 404 with a body.
                        result = execute.isResultFatal(status, result);  // Need this for FindCustomerId
                        if (result != null) {
                            Utils.logDebugMessage(sceSession, "result is NOT null i.e. a NOT FOUND response for Get Customer Id. "
                                    + "result = " + result);
                            return convertString(result);
                        }
                        // Example: a 500 reply with body "x" gives "Error executing request
                        // [500:x]".
                        String errorMessage = "Error executing request [" + status + ":" + reason + "]";
                        Utils.logErrorMessage(sceSession, errorMessage);
                        throw new OceanaServicesException(errorMessage);
                    }
                }
            } catch (OceanaServicesException e) {
                // HTTP errors and a missing host are rethrown immediately, not retried.
                throw e;
            } catch (Exception e) {
                // Other exceptions, such as connection failures or timeouts, move on to the next
                // attempt. With NUMBER_OF_RETRIES 1, the count of remaining attempts logged is 0.
                Utils.logErrorMessage(sceSession, "Error executing request. Response from target cluster [status: " + status 
                        + " reason: " + reason + "]. " 
                        + "Number of attempts remaining = " + (NUMBER_OF_RETRIES - index) + ". Exception details: " + e);
            } finally {
                if (method != null) {
                    // Runs on every path, including return and throw, so the connection goes back
                    // to the client's manager.
                    method.releaseConnection();
                }
            }
        }
        // Reached only when every attempt ended in an exception other than
        // OceanaServicesException.
        String unableToConnectToTargetCluster =  "Unsuccessfully attempted to reach target cluster with "+ 
                                                NUMBER_OF_RETRIES + " attempt(s). Please verify that the IP address provided"
                                                + " is correct.";
        Utils.logErrorMessage(sceSession, unableToConnectToTargetCluster);
        throw new OceanaServicesException(unableToConnectToTargetCluster);
    }

    /**
     * Creates a context with a schema.
     * @param data      the schema
     * @param leaseTime Params
     * @param groupId Params
     * @param journeyElement Params
     * @param topic Params
     * @param sceSession Params
     * @param contextStoreIP Params
     * @return String
     * @throws OceanaServicesException an exception
     */
    @Override
    public String createContextWithSchema(final String data, final String leaseTime, final String groupId, final String journeyElement, final String topic, SCESession sceSession, String contextStoreIP)
            throws OceanaServicesException {

        try {
            // Malformed data makes the JSONObject constructor throw before any request is sent.
            JSONObject json = new JSONObject(data);
            setMapToNullIfEmpty(json);
            final String body = json.toString();

            // Read from the request body before posting. It is returned as-is only when the
            // response body is empty.
            String contextId = getContextId(json);

            // The body posted is the data with its empty maps set to null.
            String result = executeWithRetries(new IExecuteRequest() {
                public HttpMethodBase getMethod(String server)
                        throws UnsupportedEncodingException {
                    String urlStr
                        = String.format(CREATE_CONTEXTSCHEMA_URL, useHttps, server);
                    
                    // Adds the lease and journeyElement query parameters.
                    urlStr = urlSetUpForCreateContext(urlStr, leaseTime, journeyElement);
                    
                    PostMethod method = new PostMethod(urlStr);
                    StringRequestEntity entity = new StringRequestEntity(body, CONTENTJSON, CHAR_ENCODING);
                    method.setRequestEntity(entity);
                    return method;
                }

                // Every non-200 status is an error for this request. The other context and journey
                // calls below use the same rule.
                public String isResultFatal(int status, String result) {
                    return null;
                }
            }, contextStoreIP, sceSession);

            // A non-empty response replaces contextId with data.contextId from the response. If
            // that key is missing, getContextIdFromData returns "", not the request's id.
            if (result.length() > 0) {
                json = new JSONObject(result);
                contextId = getContextIdFromData(json);
            }

            return contextId;
        } catch (Exception e) {
            throw e;
        }
    }
    
    
    /**
     * Appends lease and journeyElement as encoded query parameters, skipping null or empty values.
     * For lease "30" and journeyElement "j", the URL gains ?lease=30&journeyElement=j. If the
     * string cannot be parsed as a URI, the error is logged and the unmodified string is returned,
     * so the request goes out without these parameters.
     */
    private String urlSetUpForCreateContext (String urlStr, String leaseTime, String journeyElement) {
        URIBuilder uriBuilder;
        try {
            uriBuilder = new URIBuilder(urlStr);
            addURLParameters(uriBuilder, LEASE, leaseTime);
            addURLParameters(uriBuilder, JOURNEY_ELEMENT, journeyElement);           
            URI postUri = uriBuilder.build();
            urlStr = postUri.toString();
        } catch (URISyntaxException ex) {
            LOGGER.log(Level.SEVERE, UNABLE_TO_BUILD_URL_CORRECTLY, ex);
        }
        return urlStr;
    }
 
    
    private URIBuilder addURLParameters(URIBuilder uriBuilder, String paramName, String paramValue) {
        // Null and "" add nothing; whitespace-only values are still added. The builder is returned
        // so calls can chain.
        if ((paramValue == null) || ("".equals(paramValue))){
            return uriBuilder; // silently skip this param; not required
        } else {
            uriBuilder.addParameter(paramName, paramValue);    
            return uriBuilder;
        }
    }



    /**
     * Reads the top-level contextId key. If the key is missing, it logs a warning and returns "".
     */
    private String getContextId(final JSONObject json) {
        try {
            return json.getString("contextId");
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "", e);
        }
        return "";
    }



    /**
     * Reads contextId nested under the data key: {"data":{"contextId":"c1"}} gives "c1". If either
     * key is missing, the result is "".
     */
    private String getContextIdFromData(final JSONObject json) {
        try {
            JSONObject d = json.getJSONObject(JSON_DATA);
            return d.getString("contextId");
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "", e);
        }
        return "";
    }

    /**
     * Get the context with the schema information (service map and so)
     * @param contextId the context id
     * @return The data as a String
     * @throws OceanaServicesException an exception
     */
    @Override
    public String getContextWithSchema(final String contextId, String contextStoreIP, SCESession sceSession)
            throws OceanaServicesException {

        try {
            // GET with contextId placed into the path as given. The 200 body is returned after
            // convertString.
            String result = executeWithRetries(new IExecuteRequest() {
                public HttpMethodBase getMethod(String server)
                        throws UnsupportedEncodingException {
                    String urlStr
                        = String.format(GET_CONTEXTANDSCHEMA_URL, useHttps, server, contextId);
                    GetMethod method = new GetMethod(urlStr);
                    return method;
                }

                public String isResultFatal(int status, String result) {
                    return null;
                }
            }, contextStoreIP, sceSession);
            return result;
        } catch (Exception e) {
            throw e;
        }

    }

    @Override
    public void updateContextWithSchema(final String contextId, final String data,
              final String groupId, final String topic, String contextStoreIP, final String journeyElement, SCESession sceSession)
            throws OceanaServicesException {

        try {
            // Same preparation as createContextWithSchema: parse the data, null out empty maps,
            // then serialize.
            JSONObject json = new JSONObject(data);
            setMapToNullIfEmpty(json);
            final String body = json.toString();
            // The response body is discarded; the call succeeds only on a 200.
            executeWithRetries(new IExecuteRequest() {
                public HttpMethodBase getMethod(String server)
                        throws UnsupportedEncodingException {
                    String urlStr
                        = String.format(UPDATE_CONTEXTSCHEMA_URL, useHttps, server, contextId);
                 
                    // Adds group, topic and journeyElement query parameters, each omitted when
                    // null or empty.
                    urlStr = urlSetUpForUpdateContext(urlStr, groupId, topic, journeyElement);
                    
                    // Writes the final URL at trace level 1, but only when the session has tracing
                    // enabled.
                    if (sceSession.isTraceEnabled()) { 
                        ITraceInfo tr = sceSession.getTraceOutput();
                        tr.writeln(1,"URL after returning from url setup: " + urlStr);
                    }

                    PutMethod method = new PutMethod(urlStr);                    
                    StringRequestEntity entity = new StringRequestEntity(body, CONTENTJSON, CHAR_ENCODING);
                    method.setRequestEntity(entity);
                    return method;
                }

                public String isResultFatal(int status, String result) {
                    return null;
                }
            }, contextStoreIP, sceSession);

        } catch (Exception e) {
            throw e;
        }

    }

    private String urlSetUpForUpdateContext (String urlStr,
                                             String groupId, 
                                             String topic, String journeyElement) {
        URIBuilder uriBuilder;
        try {
            uriBuilder = new URIBuilder(urlStr);
            addURLParameters(uriBuilder, GROUP, groupId);
            addURLParameters(uriBuilder, TOPIC, topic);
            addURLParameters(uriBuilder, JOURNEY_ELEMENT, journeyElement);
            URI postUri = uriBuilder.build();
            urlStr = postUri.toString();
        } catch (URISyntaxException ex) {
            LOGGER.log(Level.SEVERE, UNABLE_TO_BUILD_URL_CORRECTLY, ex);
        }
        return urlStr;
    }



    /**
     * Get the service map from the root context.
     * @param contextId the context id
     * @return the service map in a String
     * @throws OceanaServicesException an exception
     */
    @Override
    public String getServiceMap(final String contextId, String contextStoreIP, SCESession sceSession)
            throws OceanaServicesException {

        try {
            // contextId is the root context (named rootContext in the interface) and goes into the
            // serviceMap path.
            String result = executeWithRetries(new IExecuteRequest() {
                public HttpMethodBase getMethod(String server)
                        throws UnsupportedEncodingException {
                    String urlStr
                        = String.format(GET_SERVICEMAP_URL, useHttps, server, contextId);
                    GetMethod method = new GetMethod(urlStr);
                    return method;
                }

                public String isResultFatal(int status, String result) {
                    return null;
                }
            }, contextStoreIP, sceSession);
            return result;
        } catch (Exception e) {
            throw e;
        }
    }
    
    @Override
    public void updateJourney(final String contextId, final String data, String contextStoreIP, SCESession sceSession) throws OceanaServicesException {
        try {
            // Unlike the context updates, data is sent as given, without JSON parsing or map
            // nulling.
            executeWithRetries(new IExecuteRequest() {
                public HttpMethodBase getMethod(String server) 
                        throws UnsupportedEncodingException {
                    // The contextId is placed into the path as is; the data is encoded into the
                    // query. The data is also sent as the PUT body.
                    String urlStr = String.format(UPDATE_JOURNEY_URL, useHttps, server, contextId,
                        URLEncoder.encode(data, CHAR_ENCODING));
                    // Example: data {"a":1} appears in the query as
                    // journeyElement=%7B%22a%22%3A1%7D.
                    PutMethod method = new PutMethod(urlStr);
                    StringRequestEntity entity = new StringRequestEntity(data, CONTENTJSON, CHAR_ENCODING);
                    method.setRequestEntity(entity);
                    return method;
                }
                
                public String isResultFatal(int status, String result) {
                    return null;
                }
            }, contextStoreIP, sceSession);
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * This method sets the ServiceMap, TransferServiceMap and ResourceMap to null
     * if they are empty.
     *
     * @param json data received
     */
    public void setMapToNullIfEmpty(JSONObject json) {
        try {
            // Works on json in place; callers serialize it afterwards. A missing schema key is
            // logged and leaves json unchanged.
            JSONObject data = json.getJSONObject(SCHEMA);
            // All three maps are read before any is changed. If any of ResourceMap,
            // TransferServiceMap or ServiceMap is missing, the JSONException is logged and none is
            // nulled. A map that is already JSON null reads as "null" and is left alone.
            String rMap = data.get("ResourceMap").toString();
            String tMap = data.get("TransferServiceMap").toString();
            String sMap = data.get("ServiceMap").toString();

            setMap(data, rMap, "ResourceMap");
            setMap(data, tMap, "TransferServiceMap");
            setMap(data, sMap, "ServiceMap");

        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "Key not found", e);
        }
    }



    /**
     * A helper method to set a map to null
     * @param data - the json object to manipulate
     * @param map  - the map that may be null
     * @param mapName - the name of the map
     */
    public void setMap(JSONObject data, String map, String mapName) {

        // Replaces the value with JSONObject.NULL, which serializes as null, when its text is
        // "{}", braces around whitespace only such as "{ }", or empty. map must be non-null, which
        // holds for the toString results passed by setMapToNullIfEmpty.
        if ("{}".equals(map) || map.matches("\\{\\s+\\}") || ("".equals(map)) || map.isEmpty()) {
            data.put(mapName, JSONObject.NULL);
        }
    }
    
    /**
     * A helper method to ensure that keys to be added to JSONObjects have a non-null value.
     */    
    public static void setField(String fieldName, JSONObject json, String fieldValue) {
        try {
            // A null value leaves fieldName absent instead of storing it. A failure from put is
            // logged with the key name.
            if ((fieldValue != null)) {
                json.put(fieldName, fieldValue);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "'" + fieldName + "' is null", e);
        }
    }
    
    /**
     * Fetch the current customer journey from the context store audit.
     * @param contextId the context id
     * @return The data as a String
     * @throws OceanaServicesException an exception
     */
    @Override
    public String getCurrentWorkRequestCustomerJourney(final String contextId, String contextStoreIP, SCESession sceSession)
            throws OceanaServicesException {

        try {
            // The id goes into the audit path of the context store; the interface names it
            // workRequestId.
            String result = executeWithRetries(new IExecuteRequest() {
                public HttpMethodBase getMethod(String server)
                        throws UnsupportedEncodingException {
                    String urlStr
                        = String.format(GET_CURRENT_WORK_REQUEST_CUSTOMER_JOURNEY, useHttps, server, contextId);
                    GetMethod method = new GetMethod(urlStr);
                    return method;
                }

                public String isResultFatal(int status, String result) {
                    return null;
                }
            }, contextStoreIP, sceSession);
            return result;
        } catch (Exception e) {
            throw e;
        }

    }    
    
    @Override
    public String findCustomerId(final String email, final String phone,
                                 String customerManagementIP, SCESession sceSession,
                                 final String externalId,
                                 final String accountType, final String accountId,
                                 final String handle, final String platform)
            throws OceanaServicesException {
        try {

            // externalId is sent as crmid and handle as social, and null or empty arguments are
            // omitted. A 404 with a body returns "", meaning no customer matched; other non-200
            // statuses throw.
            String result = executeWithRetries(new FindCustomerExecuteRequest(
                    email, phone, externalId,
                    accountType, accountId,
                    handle, platform), customerManagementIP, sceSession);

            return result;
        } catch (Exception e) {
            throw e;
        }
    }
	
    /**
     * GET request looking up a customer id by the given customer details.
     */
    class FindCustomerExecuteRequest implements IExecuteRequest {

        /**
         * Captured at construction so that getMethod can rebuild the URL on each attempt.
         */
        private String email;
        private String phone;
        private String externalId;
        private String accountType;
        private String accountId;
        private String handle;
        private String platform;

        FindCustomerExecuteRequest(final String email, final String phone,
                                   final String externalId,
                                   final String accountType,
                                   final String accountId,
                                   final String handle, final String platform
                                   ) {
            this.email = email;
            this.phone = phone;
            this.externalId = externalId;
            this.accountType = accountType;
            this.accountId = accountId;
            this.handle = handle;
            this.platform = platform;
        }

        public HttpMethodBase getMethod(String server)
                throws UnsupportedEncodingException {
            String urlStr
                = String.format(FIND_CUSTOMER_URL, useHttps, server);
            urlStr = urlSetUp(urlStr, email, phone, externalId, accountType,
                                accountId, handle, platform);
            GetMethod method = new GetMethod(urlStr);
            return method;
        }

        private String urlSetUp(String urlStr, String email, String phone,
                                String externalId, String accountType,
                                String accountId, String handle, 
                                String platform) {
            URIBuilder uriBuilder;
            try {
                uriBuilder = new URIBuilder(urlStr);
                // Parameters appear in this order when present. For example, only phone "123" and
                // platform "p" give .../customerId?phone=123&platform=p.
                addURLParameters(uriBuilder, PHONE, phone);
                addURLParameters(uriBuilder, EMAIL, email);
                addURLParameters(uriBuilder, CRMID, externalId);
                addURLParameters(uriBuilder, ACCOUNT_TYPE, 
                                 accountType);
                addURLParameters(uriBuilder, ACCOUNT_ID, accountId);
                addURLParameters(uriBuilder, SOCIAL, handle);
                addURLParameters(uriBuilder, PLATFORM, platform);
    
                URI getUri = uriBuilder.build();
                urlStr = getUri.toString();
            } catch (URISyntaxException ex) {
                // On a parse failure the bare template ending in "?" is requested, without any
                // query parameters.
                LOGGER.log(Level.SEVERE, UNABLE_TO_BUILD_URL_CORRECTLY, ex);
            }
            return urlStr;
        }

        public String isResultFatal(int status, String result) {
            // A 404 with a body means no match: return an empty
            // result instead of throwing OceanaServicesException.
            if (status == HttpStatus.SC_NOT_FOUND && result.length() > 0) {
                return "";
            } else {
                // Any other non-200 status, or a 404 with an empty body, returns null so that
                // executeWithRetries throws.
                return null;
            }
        }
    }

    
    // Fetch the customer journeys for a customer id.
    @Override
    public String getCustomerJourneyByCustomerID(final String customerId, 
                                String customerManagementIP, SCESession sceSession)
            throws OceanaServicesException {
        try {
            // GET to the customer journey service on the customer-management host, with customerId
            // in the path. Every non-200 status throws.
            String result = executeWithRetries(new IExecuteRequest() {
                public HttpMethodBase getMethod(String server)
                        throws UnsupportedEncodingException {
                    String urlStr
                        = String.format(GET_CUSTOMER_JOURNEY_BY_CUSTOMER_ID_URL, 
                                                           useHttps, server, customerId);
                    GetMethod method = new GetMethod(urlStr);
                    return method;
                }

                public String isResultFatal(int status, String result) {
                    return null;
                }
            }, customerManagementIP, sceSession);
            return result;
        } catch (Exception e) {
            throw e;
        }
    }
    
    // Fetch the customer history for a customer id and work request id.
    @Override
    public String getCustomerHistory(final String customerId, final String workRequestId,
                                    String customerManagementIP, SCESession sceSession)
            throws OceanaServicesException {
        try {

            // As with findCustomerId, a 404 with a body yields "" instead of an exception.
            String result = executeWithRetries(
                new GetCustomerHistoryExecuteRequest(customerId, workRequestId), 
                                                           customerManagementIP, sceSession);
            return result;
        } catch (Exception e) {
            throw e;
        }
    }  
    
    /**
     * Builds the customer-history GET, with workRequestId and customerId as query parameters, each
     * omitted when null or empty.
     */
    class GetCustomerHistoryExecuteRequest implements IExecuteRequest {

        private String customerId;
        private String workRequestId;

        GetCustomerHistoryExecuteRequest(final String customerId, final String workRequestId) {
            this.customerId = customerId;
            this.workRequestId = workRequestId;
        }

        public HttpMethodBase getMethod(String server)
                throws UnsupportedEncodingException {
            String urlStr
                = String.format(GET_CUSTOMER_HISTORY_URL, useHttps, server);
            urlStr = urlSetUp(urlStr, customerId, workRequestId);
            GetMethod method = new GetMethod(urlStr);
            return method;
        }

        private String urlSetUp(String urlStr, String customerId,
                                String workRequestId) {
            URIBuilder uriBuilder;
            try {
                uriBuilder = new URIBuilder(urlStr);
                // Example: customerId "c1" and workRequestId "w1" give
                // .../history?workRequestId=w1&customerId=c1.
                addURLParameters(uriBuilder, WORKREQUEST_ID, workRequestId);
                addURLParameters(uriBuilder, CUSTOMER_ID, customerId);
    
                URI getUri = uriBuilder.build();
                urlStr = getUri.toString();
            } catch (URISyntaxException ex) {
                LOGGER.log(Level.SEVERE, UNABLE_TO_BUILD_URL_CORRECTLY, ex);
            }
            return urlStr;
        }

        public String isResultFatal(int status, String result) {
            // Same 404 rule as FindCustomerExecuteRequest.isResultFatal: a body returns "", and
            // anything else returns null.
            if (status == HttpStatus.SC_NOT_FOUND && result.length() > 0) {
                return "";
            } else {
                return null;
            }
        }
    }       


    
    
    /**
     * Exposes the key under which setMapToNullIfEmpty looks for the three maps.
     */
    public static String getSCHEMA() {
        return SCHEMA;
    }
}
