package com.jaltatia.sce.pdc.oceanaservices;

import com.jaltatia.runtimecommon.platforms.Toolkit;
import com.jaltatia.sce.runtimecommon.ICollection;
import com.jaltatia.sce.runtimecommon.ITraceInfo;
import com.jaltatia.sce.runtimecommon.IVariable;
import com.jaltatia.sce.runtimecommon.IVariableField;
import com.jaltatia.sce.runtimecommon.LoggerUtil;
import com.jaltatia.sce.runtimecommon.SCESession;
import com.jaltatia.sce.runtimecommon.VariableName;
import com.jaltatia.sce.runtimecommon.config.IApplicationConfiguration;
import com.jaltatia.sce.runtimecommon.config.ICertificateKeystoreConfig;

import java.util.ArrayList;

/**
 * This class implements the utility functions used for OCEANA Services.
 */
public final class Utils 
{
    private static final String OCEANA_SERVICES_ACCESS = "com.jaltatia.sce.oceanaserviceseaccess";
    private static final String OCEANA_SERVICES = "com.jaltatia.sce.pdc.oceanaservices";
    
    public static final int THOUSAND = 1000;    
    public static final int TWO = 2;
    public static final int TIMEOUT = 15000;

    private Utils() 
    {
        // Hidden constructor
    }

    /**
     * The created client is cached on the session, so the secure-connection choice is read once
     * per session and later changes to the variable have no effect.
     */
    public static IOceanaServices getService(SCESession mySession) 
    {
        OceanaServices oas =
                (OceanaServices) mySession.getProperty(
                        OCEANA_SERVICES_ACCESS);
        if (oas == null) 
        {
            IVariableField field = mySession.getVariableField("jaltatiaOceanaUseSecureConnection");

            // Any value other than true, ignoring case, selects the plain connection.
            if (field.getStringValue().equalsIgnoreCase(Boolean.TRUE.toString())) 
            {
                IApplicationConfiguration config = Toolkit.getConfig();
                ICertificateKeystoreConfig cert = config.getCertificateConfig();
                oas = new OceanaServices(cert.getKeystoreLocationURL(), cert.getKeystorePassword());
            }
            else 
            {
                oas = new OceanaServices();
            }

            mySession.setProperty(
                    OCEANA_SERVICES_ACCESS,
                    oas);

        }


        return oas;
    }

    /**
     * Gets variable value from variable name, or Constant
     *
     * @param varStr Variable Name
     * @param fieldStr Field name
     * @param isConstant True = is a constant
     * @param mySession Session
     * @return null if not a valid Constant nor Variable
     */
    public static String getValueFromParameter(
            String varStr,
            String fieldStr,
            boolean isConstant,
            SCESession mySession) 
    {
        String value = null;

        // A null or empty name yields null whether or not it is a constant.
        if (varStr != null && !varStr.equals("")) 
        {
            if (isConstant) 
            {
                value = varStr;
            } 
            else 
            {
                if (fieldStr != null) 
                {
                    // An empty field name is passed on as null, so the variable itself is read
                    // rather than a field named "".
                    if (fieldStr.equals("")) 
                    {
                        fieldStr = null;
                    }
                }

                IVariableField field =
                mySession.getVariableField(
                        new VariableName(
                        varStr,
                        fieldStr));
                // Variable values are trimmed here, constants are returned as given.
                value = field.getStringValue().trim();
            }
        }

        return value;
    }

    /**
     * Gets variable value from variable name, or Constant
     *
     * @param varStr Variable Name
     * @param fieldStr Field name
     * @param isConstant True = is a constant
     * @param mySession Session
     * @param useArray array or single value
     * @return null if not a valid Constant nor Variable
     */
    public static Object getValueFromParameter(
            String varStr,
            String fieldStr,
            boolean isConstant,
            SCESession mySession,
            boolean useArray) 
    {
        IVariableField field;
        IVariable var;
        ICollection collection;
        Object retvalue = null;

        if (varStr != null && !varStr.equals("")) 
        {
            if (isConstant) 
            {
                if (useArray) 
                {
                    String[] v = new String[1];
                    v[0] = varStr;
                    retvalue = v;
                } 
                else 
                {
                    retvalue = varStr;
                }
            } 
            else 
            {
                var =
                mySession.getVariable(
                        varStr);
                if (fieldStr != null) 
                {
                    if (fieldStr.equals("")) 
                    {
                        fieldStr = null;
                    }
                }

                field =
                mySession.getVariableField(
                        new VariableName(
                        varStr,
                        fieldStr));
                // A collection always yields an array with one entry per item, even when useArray
                // is false. Unlike single values, the entries are not trimmed.
                if (var.isCollection()) 
                {
                    collection = var.getCollection();
                    ArrayList<String> values = new ArrayList<>();
                    // The position is marked before the walk and restored after it, so reading
                    // every item leaves the collection where the caller had it.
                    collection.mark();
                    collection.reset();
                    int count = collection.size();
                    for (int index = 0; index < count; index++) 
                    {
                        collection.next();
                        values.add(field.getStringValue());
                    }

                    collection.resetToMark();
                    retvalue = values.toArray(new String[0]);
                } 
                else if (useArray) 
                {
                    String[] v = new String[1];
                    v[0] = field.getStringValue().trim();
                    retvalue = v;
                } 
                else 
                {
                    retvalue = field.getStringValue().trim();
                }
            }
        }

        return retvalue;
    }

    /**
     * Substitute Variable values within a given String. Variables within the
     * given String are designed with the following format: _{variable name}_
     *
     * Substitute all variables that it is able to resolve; unresolvable
     * variables are left in the text as they are.
     */
    public static String substituteVariables(
            SCESession mySession, 
            String value) 
    {
        StringBuilder text = new StringBuilder(value);

        // Scans from the end of the text backwards so each replacement only changes text after the
        // current point, leaving earlier offsets valid. For "a _{x}_ b" with x = 5 the result is
        // "a 5 b".
        int end = text.lastIndexOf("}_");
        int start;
        String var;
        String varValue;

        while (end > -1) 
        {
            // Search for the start indicator
            start = text.lastIndexOf("_{", end);

            // Check to see if this indicator was escaped
            if (start > 0 && (text.charAt(start - 1) == '\\')) 
            {
                // Started indicator was escaped
                text.replace(start - 1, start, "");

                // start was escaped, not valid start; go on with the end indicator before it
                end = text.lastIndexOf("}_", start - 2);
                continue;
            }

            // Have we run out of start indicators, if so, get out of the loop.
            if (start == -1) {
                break;
            }

            // Read the attribute name in the text
            var = text.substring(start + TWO, end);
            
            LoggerUtil.writeTrace(mySession, 1, "Replacing variable [" + var + "] with its value in the text.");

            // Lookup variable value
            varValue = Utils.getVarValue(mySession, var);

            // If we do not have a Variable Value, leave the text unchanged.
            if (varValue == null) 
            {
                LoggerUtil.writeTrace(mySession, 3, "Unable to get variable [" + var + "] value.  Text may be incomplete.");
                // Variable was not found.
            } 
            else 
            {
                // Replace current _{var}_ with variable value
                text.replace(start, end + TWO, varValue);
            }

            // Find the next end indicator before this start indicator
            end = text.lastIndexOf("}_", start - 1);
        }

        return text.toString();
    }

    /**
     * Retrieve variable value from session
     *
     * @param mySession Session.
     * @param varName Variable name to search for.
     * @return Variable value or null if Variable is not found.
     */
    private static String getVarValue(SCESession mySession, String varName) 
    {
        if (varName == null || varName.length() == 0) 
        {
            return null;
        }

        IVariableField field
                = mySession.getVariableField(new VariableName(varName));

        if (field != null) 
        {
            return field.getStringValue();
        } 
        else 
        {
            return null;
        }
    }
    

    /**
     * Checks if string is null or empty.
     *
     * @param stringToCheck String to check.
     * @return true - if string is null or empty, false - string has a value.
     */
    public static boolean isStringNullOrEmpty(String stringToCheck) 
    {
        // Whitespace-only text counts as having a value.
        return stringToCheck == null || "".equals(stringToCheck);
    }
    
    public static String getOceanaServices() 
    {
        return OCEANA_SERVICES;
    }

    /**
     * It logs debug message into trace output
     * @param sceSession
     * @param message
     */
    public static void logDebugMessage(SCESession sceSession, String message)
    {
        if (sceSession.isTraceEnabled()) 
        {
            ITraceInfo tr = sceSession.getTraceOutput();
            tr.writeln(1, message);
        }
    }
    
    /**
     * It logs an error message into trace output
     * @param sceSession
     * @param message
     */
    public static void logErrorMessage(SCESession sceSession, String message)
    {
        if (sceSession.isTraceEnabled()) 
        {
            ITraceInfo tr = sceSession.getTraceOutput();
            tr.writeln(4, message);
        }
    }

    /**
     * It logs an info message into trace output
     * @param sceSession
     * @param message
     */
    public static void logInfoMessage(SCESession sceSession, String message)
    {
        if (sceSession.isTraceEnabled()) 
        {
            ITraceInfo tr = sceSession.getTraceOutput();
            tr.writeln(2, message);
        }
    }
}
