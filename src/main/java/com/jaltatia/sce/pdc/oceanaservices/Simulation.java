/*
 * Keeps contexts in one local properties file, where each key is a context id (or other lookup
 * key) and each value is a JSON string with "schema", "data", optional "audit" and an optional
 * lease-expiry time. Every public method reloads the whole file with loadContext, drops the
 * requested entry first if its lease has passed (checkExpired), then reads or changes the entry
 * and rewrites the whole file with writeFile. All file access and tracing go through the session
 * given to the constructor, not the session passed to each method. Customer lookups return a
 * stored value when the key is present and a fixed sample JSON reply otherwise.
 */
package com.jaltatia.sce.pdc.oceanaservices;

import com.jaltatia.runtimecommon.platforms.Toolkit;
import com.jaltatia.sce.runtimecommon.IPlatformParams;
import com.jaltatia.sce.runtimecommon.ITraceInfo;
import com.jaltatia.sce.runtimecommon.SCESession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Simulation implements IOceanaServices 
{
    /**
     * Only used for warnings; trace output goes through the session instead.
     */
    private static final Logger LOGGER = Logger.getLogger(Simulation.class.getName());

    /**
     * Subdirectory name appended to the configured base path; the properties file lives inside it.
     */
    private static final String CONTEXTSTORE_DIR = "contextstore_dir";    
    /**
     * Key added to a stored context's JSON holding the lease end as epoch milliseconds in string
     * form.
     */
    private static final String CONTEXT_LEASE_EXPIRETIME = "Jaltatia_Lease_Expiration";

    // ContextStore JSON
    private static final String SCHEMA = "schema";
    private static final String DATA  = "data";
    private static final String AUDIT  = "audit";

    // Custom attributes in ContextStore JSON
    private static final String CONTEXT_ID = "contextId";
    /**
     * Key of the object nested under "schema" that getServiceMap returns.
     */
    private static final String SERVICE_MAP = "ServiceMap";
    private static final String CONTEXT_ID_DOES_NOT_EXIST = "ContextId does not exist";
    private static final String VERSION = "version";

    /**
     * Converts a lease given in seconds to milliseconds, and bounds the random suffix of generated
     * context ids to 0..999.
     */
    public static final int THOUSAND = 1000;

    // Custom Attributes for CustomerJourney
    private static final String CUSTOMER_HISTORY_FIELD = "customerHistory";

    /**
     * Used by all file, trace and lease operations in this class, even where a method receives its
     * own session argument.
     */
    private SCESession mySession = null;

    public Simulation(SCESession session) 
    {
        this.mySession = session;
    }

    /**
     * Reads the base path from the platform parameters, falls back to a fixed default directory
     * when unset, appends the store subdirectory and creates it if needed, so callers can open
     * files there right away.
     */
    private String getLocPref(SCESession session) 
    {
        IPlatformParams params = Toolkit.getToolkit(session.getPlatformSettings()).
                                                                    getPlatformParamsObject(session);
        String path = params.getValue("jaltatia.store.basepath");
        if(path == null)
        {
            path = "c:\\temp";
        }
        path += File.separator+Simulation.CONTEXTSTORE_DIR;

        SCESession.createDirectoryStructure(new File(path));
        return path;
    }

    private String getContextFilePath(SCESession session) 
    {
        String path = getLocPref(session);
        path += File.separator + "contextmap.properties";
        return path;
    }

    private File getContextFile(SCESession session) 
    {
        return new File(getContextFilePath(session));
    }


    /**
     * Returns an empty Properties when the file does not exist yet, so the first create call
     * starts from an empty store.
     */
    private Properties loadContext(SCESession mySession) 
    {
        File file = getContextFile(mySession);
        return loadFromFile(file, mySession);
    }

    /**
     * Reads the file as UTF-8 through a reader rather than the byte-stream load, so non-ASCII JSON
     * values survive a round trip with writeFile.
     */
    private Properties loadFromFile(File file, SCESession mySession) 
    {
        FileInputStream fis = null;
        InputStreamReader isr = null;

        Properties props = new Properties();

        try 
        {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis,"UTF-8");
            props.load(isr);
            return props;
        } 
        catch (Exception e) 
        {
            // Any read failure, including a missing file, is only traced; the caller gets whatever
            // was loaded, usually an empty set.
            if(mySession.isTraceEnabled())
            {
                ITraceInfo tr = mySession.getTraceOutput();
                tr.writeln(1, "No file map found : "+e);
            }
            return props;

        } 
        finally 
        {
            if (fis != null) 
            {
                try 
                {
                    fis.close();
                } catch (IOException e) 
                {
                    mySession.throwRTException("Error closing file", e);
                }
            }

            if (isr != null) 
            {
                try 
                {
                    isr.close();
                } 
                catch (IOException e) 
                {
                    mySession.throwRTException("Error closing file", e);
                }
            }
        }
    }
    
    /**
     * Returns true only when the entry exists, its JSON parses, carries a lease time and that time
     * is earlier than now; in that case the entry is removed from p and the file is rewritten at
     * once. Callers ignore the result and instead rely on p no longer containing the id, so the
     * following containsKey check treats an expired context as absent.
     */
    private boolean checkExpired(String contextId, Properties p) throws OceanaServicesException
    {
        if(p.containsKey(contextId))
        {
            String leaseExpireStr;
            JSONObject json;

            try
            {
                json = new JSONObject(p.getProperty(contextId));
            }
            catch (Exception e)
            {
                // An entry that is not valid JSON is left in place and counted as not expired.
                LOGGER.log(Level.WARNING, "", e);
                return false;
            }

            if(json.has(Simulation.CONTEXT_LEASE_EXPIRETIME))
            {
                leaseExpireStr = json.getString(Simulation.CONTEXT_LEASE_EXPIRETIME);

                // The stored value is epoch milliseconds, e.g. "1700000060000"; it is compared
                // directly with the current clock.
                long leaseExpire = Long.parseLong(leaseExpireStr);
                if(leaseExpire < System.currentTimeMillis())
                {
                    traceLeaseExpired(contextId);
                    p.remove(contextId);
                    
                    writeFile(p);
                    return true;
                }
            }
        }
        
        return false;
    }

    private void traceLeaseExpired(String contextId)
    {
        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Lease expired, removing context : "+contextId);
        }
    }
    
    /**
     * Overwrites the whole file from p, so every caller must pass the full set loaded by
     * loadContext or other entries would be lost.
     */
    private void writeFile(Properties p) throws OceanaServicesException 
    {
        Writer writer = null;

        try 
        {
            File file = new File(getContextFilePath(this.mySession));
            writer = new OutputStreamWriter(new FileOutputStream (file),"UTF-8");
            p.store(writer, null);
        } 
        catch (Exception ex) 
        {
            LOGGER.log(Level.WARNING, "", ex);
            // Wraps any write failure so callers see it as a service exception.
            throw new OceanaServicesException("failed to write file: "+ex.getMessage());
        }
        finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } 
            catch (Exception e) 
            {
                LOGGER.log(Level.WARNING, "", e);
            }

        }
    }

    /**
     * Creates a context from the given JSON and returns its id: the caller's "contextId" if
     * present and non-blank, otherwise a generated one.
     */
    @Override
    public String createContextWithSchema(String data, String leaseTime, String groupId, String journeyElement, 
            String topic, SCESession sceSession, String contextStoreIP) throws OceanaServicesException 
    {
        JSONObject json = new JSONObject(data);

        String contextId = null;
        if(json.has(Simulation.CONTEXT_ID)) 
        {
            contextId = json.getString(Simulation.CONTEXT_ID);
            // The id is removed so it is used as the property key and not stored inside the value.
            json.remove(Simulation.CONTEXT_ID);
        }

        if(contextId == null || "".equals(contextId.trim())) 
        {
            int rndValue = new Random().nextInt(Simulation.THOUSAND);
            // Example: a random value of 417 gives "ctx_<current millis>_417"; two calls in the
            // same millisecond can only differ by this suffix.
            contextId = "ctx_"+System.currentTimeMillis()+"_"+Integer.toString(rndValue);
        }

        Properties p = loadContext(this.mySession);

        // Runs before the duplicate check so an id whose lease has ended can be created again.
        checkExpired(contextId, p);

        if(leaseTime != null && !"".equals(leaseTime))
        {
            // Lease is in seconds: leaseTime "60" stores now + 60 * 1000 ms; a non-numeric value
            // throws NumberFormatException here.
            String leaseExpireStr = Long.toString(System.currentTimeMillis() + 
                    (Long.valueOf(leaseTime).longValue()*Simulation.THOUSAND));            
            json.put(Simulation.CONTEXT_LEASE_EXPIRETIME, leaseExpireStr);
        }

        if(p.containsKey(contextId)) 
        {
            // Rejects a live existing id instead of overwriting it.
            throw new OceanaServicesException("ContextId already exists");
        }

        p.put(contextId, json.toString());

        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Creating context for : "+contextId);
        }

        // Must be written before updateJourney, which reloads the file from disk and would
        // otherwise not find the new id.
        writeFile(p);
        if(journeyElement != null)
        {
           // Adds the first audit entry for the new context; it passes a null session, which
           // updateJourney does not use.
           updateJourney(contextId, journeyElement, contextStoreIP, null);
        }

        return contextId;
    }

    /**
     * Returns a new JSON string holding only the stored "data" and "schema" objects; other stored
     * keys such as audit or lease are left out.
     */
    @Override
    public String getContextWithSchema(String contextId, String contextStoreIP, SCESession sceSession)
            throws OceanaServicesException
    {
        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Getting context and schema for : "+contextId);
        }

        Properties p = loadContext(this.mySession);

        checkExpired(contextId, p);

        if(p.containsKey(contextId))
        {
            try 
            {
                String context = p.getProperty(contextId);
                JSONObject json = new JSONObject(context);
                // A stored context missing either "schema" or "data" fails here and surfaces as
                // the exception below.
                JSONObject schema = json.getJSONObject(Simulation.SCHEMA);
                JSONObject data = json.getJSONObject(Simulation.DATA);
                
                return "{\"data\": "+data.toString()+", \""+Simulation.SCHEMA+"\":"+schema.toString()+"}";

            } catch (Exception ex) 
            {
                LOGGER.log(Level.WARNING, "", ex);
                throw new OceanaServicesException("failed to get context and schema for ContextId: "+ex.getMessage());
            }

        } 
        else 
        {
            throw new OceanaServicesException(Simulation.CONTEXT_ID_DOES_NOT_EXIST);
        }
    }
    
    /**
     * Replaces the stored "schema" and "data" with the objects of the same names from the new
     * JSON, keeping the audit trail and lease time; both must be present or nothing is written.
     */
    @Override
    public void updateContextWithSchema(String contextId, String data, String groupId, 
            String topic, String contextStoreIP,
            String journeyElement, SCESession sceSession) throws OceanaServicesException 
    {
        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Updating context and schema for : "+contextId);
        }

        Properties p = loadContext(this.mySession);

        checkExpired(contextId, p);

        if(p.containsKey(contextId)) 
        {
            try
            {
                JSONObject newjson = new JSONObject(data);
                JSONObject newData = newjson.getJSONObject(Simulation.DATA);
                JSONObject newSchema = newjson.getJSONObject(Simulation.SCHEMA);

                String context = p.getProperty(contextId);
                JSONObject json = new JSONObject(context);
                json.put(Simulation.SCHEMA, newSchema);
                json.put(Simulation.DATA, newData);
  
                p.put(contextId, json.toString());
                writeFile(p);
            } catch (Exception ex) 
            {
                LOGGER.log(Level.WARNING, "", ex);
                throw new OceanaServicesException("failed to update context and schema for ContextId: "+ex.getMessage());
            }
        } 
        else 
        {
            throw new OceanaServicesException(Simulation.CONTEXT_ID_DOES_NOT_EXIST);
        }
    }

    /**
     * Returns only the ServiceMap object found under the stored schema, wrapped in a new JSON
     * object with the same key.
     */
    @Override
    public String getServiceMap(String contextId, String contextStoreIP, SCESession sceSession) throws OceanaServicesException 
    {
        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Getting service map for : "+contextId);
        }

        Properties p = loadContext(this.mySession);

        checkExpired(contextId, p);

        if(p.containsKey(contextId)) 
        {
            try 
            {
                String context = p.getProperty(contextId);
                JSONObject json = new JSONObject(context);
                JSONObject schema = json.getJSONObject(Simulation.SCHEMA);                
                JSONObject sm = schema.getJSONObject(Simulation.SERVICE_MAP);

                return "{"+"\""+Simulation.SERVICE_MAP+"\": "+sm.toString()+"}";
            } catch (Exception ex) 
            {
                LOGGER.log(Level.WARNING, "", ex);
                throw new OceanaServicesException("failed to get service map for ContextId: "+ex.getMessage());
            }

        } 
        else 
        {
            throw new OceanaServicesException(Simulation.CONTEXT_ID_DOES_NOT_EXIST);
        }
    }


    /**
     * Appends one audit entry to the stored context and rewrites the file; the data string is
     * stored as the entry's touch point.
     */
    @Override
    public void updateJourney(String contextId, String data, String contextStoreIP, SCESession sceSession) throws OceanaServicesException 
    {
        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Updating audit data for : "+contextId);
        }

        Properties p = loadContext(this.mySession);

        checkExpired(contextId, p);

        if(p.containsKey(contextId)) 
        {
            try 
            {
                String context = p.getProperty(contextId);
                JSONObject json = new JSONObject(context);
                // Changes json in place; it does not report failures, so the context is still
                // saved if the audit update fails.
                fillContext(data, json);
                p.put(contextId, json.toString());
                writeFile(p);
            } 
            catch (Exception ex) 
            {
                LOGGER.log(Level.WARNING, "", ex);
                throw new OceanaServicesException("failed to update audit data for ContextId: " + ex.getMessage());
            }

        } 
        else 
        {
            throw new OceanaServicesException(Simulation.CONTEXT_ID_DOES_NOT_EXIST);
        }
    }

    /**
     * Builds the next audit entry from the last one: if its version is "3", the new entry gets
     * "4"; with no audit array yet, a new array is created holding version "1". The map is turned
     * into a JSON object when added to the array.
     */
    private void fillContext(String data, JSONObject json)
    {
        try {
            if(json.has(Simulation.AUDIT))
            {
                // The version is read from the last element only, so entries must stay in the
                // order they were appended.
                JSONArray audit = (JSONArray) json.get(Simulation.AUDIT);
                JSONObject items = audit.getJSONObject(audit.length()-1);

                int version = Integer.parseInt(items.getString(Simulation.VERSION));
                version++;
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("timeStamp", Long.toString(System.currentTimeMillis()));
                values.put("touchPoint", data);
                values.put(Simulation.VERSION, Integer.toString(version));
                values.put("operationId", "UD_C_C");
                audit.put(values);
            }
            else
            {
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("timeStamp", Long.toString(System.currentTimeMillis()));
                values.put("touchPoint", data);
                values.put(Simulation.VERSION, "1");
                values.put("operationId", "UD_C_C");


                JSONArray audit = new JSONArray();
                audit.put(values);
                json.put(Simulation.AUDIT, audit);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, "", e);
        }
    }

    /**
     * Returns the stored audit array under an "audit" key; a context that never had a journey
     * update has no array and this fails.
     */
    @Override
    public String getCurrentWorkRequestCustomerJourney(String contextId, String contextStoreIP, SCESession sceSession) throws OceanaServicesException 
    {
        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Getting audit data for : "+contextId);
        }
        Properties p = loadContext(this.mySession);

        checkExpired(contextId, p);

        if(p.containsKey(contextId)) 
        {
            try 
            {
                String context = p.getProperty(contextId);
                JSONObject json = new JSONObject(context);
                JSONArray auditData = json.getJSONArray(Simulation.AUDIT);

                return "{"+"\""+Simulation.AUDIT+"\": "+auditData.toString()+"}";

            } catch (Exception ex) 
            {
                LOGGER.log(Level.WARNING, "", ex);
                throw new OceanaServicesException("failed to get audit data for ContextId: "+ex.getMessage());
            }

        } 
        else 
        {
            throw new OceanaServicesException(Simulation.CONTEXT_ID_DOES_NOT_EXIST);
        }
    }

    /**
     * Looks up a stored value by several keys in a fixed order: account type followed by account
     * id, external id, email, phone, then handle followed by platform. The first key present wins;
     * if none is present a fixed sample customer id reply is returned. No lease check is done
     * here.
     */
    @Override
    public String findCustomerId(String email, String phone, String customerManagementIP, SCESession sceSession, 
                                    String externalId, String accountType, String accountId, String handle, String platform) 
                                    throws OceanaServicesException 
    {
        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Getting customer id: ");
        }

        Properties p = loadContext(this.mySession);
        
        // Parts are joined without a separator, e.g. type "SMS" and id "42" look up the key
        // "SMS42".
        StringBuilder sbForAccount = new StringBuilder();
        sbForAccount.append(accountType);
        sbForAccount.append(accountId);
        String accountTypeAndId = sbForAccount.toString();

        StringBuilder sbForSocial = new StringBuilder();
        sbForSocial.append(handle);
        sbForSocial.append(platform);
        String handleAndPlatform = sbForSocial.toString();
        
        if(isFound(p, accountTypeAndId))
        {
            return p.getProperty(accountTypeAndId);
        }

        if(isFound(p, externalId))
        {
            return p.getProperty(externalId);
        }
        
        if(isFound(p, email))
        {
            return p.getProperty(email);
        }
        
        if(isFound(p, phone))
        {
            return p.getProperty(phone);
        }
        

        if(isFound(p, handleAndPlatform))
        {
            return p.getProperty(handleAndPlatform);
        }
        
        return "{\"customerId\":\"cust123456\"}";

    }

    /**
     * Skips null or blank keys so an unset search parameter never matches a stored entry.
     */
    private boolean isFound(Properties p, String line)
    {
        return line != null && !"".equals(line.trim()) && p.containsKey(line);
    }

    /**
     * Returns the stored value for the id unless it is a customer-history record, in which case,
     * or when the id is absent, a fixed sample journey is returned.
     */
    @Override
    public String getCustomerJourneyByCustomerID(String customerId, String customerManagementIP, SCESession sceSession) throws OceanaServicesException 
    {
        String result = null;
        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Getting customer journey for customerId: " + customerId);
        }
        Properties p = loadContext(this.mySession);

        checkExpired(customerId, p);

        if(p.containsKey(customerId)) 
        {
            try 
            {
                String customer = p.getProperty(customerId);
                // Parsing a stored value that is not JSON throws here and is reported as a service
                // exception.
                result = isCustomerHistory(customer)? null : customer;
            } catch (Exception ex) 
            {
                LOGGER.log(Level.WARNING, "", ex);
                throw new OceanaServicesException("failed to get customer journey for customerId: "+ex.getMessage());
            }
        }

        if(result == null)
        {
            result = 
                    "{ \"elementId2.0\": [ { \"summary\": \"summary\", \"elementId\": \"elementId2\", \"agentId\": \"agent\", \"routingId\": \"0\", \"source\": \"source\", \"type\": \"type\", \"agentNote\": \"note\", \"threadId\": \"threadId\", \"customerId\": \"customerId\", \"tenantId\": \"tenantId\", \"topic\": \"topic\", \"links\": [ { \"rel\": \"CRM\", \"href\": \"http://myWebsite.com\" }, { \"rel\": \"CRM\", \"href\": \"http://myOtherWebSite.com\" } ], \"modifiedDateTime\": \"1545329787417\", \"detail\": { \"key1\": \"value1\", \"key2\": \"value2\" }, \"status\": \"status\" } ], \"elementId.0\": [ { \"summary\": \"summary\", \"elementId\": \"elementId\", \"agentId\": \"agent\", \"routingId\": \"0\", \"source\": \"source\", \"type\": \"type\", \"agentNote\": \"note\", \"threadId\": \"threadId\", \"customerId\": \"customerId\", \"tenantId\": \"tenantId\", \"topic\": \"topic\", \"links\": [ { \"rel\": \"CRM\", \"href\": \"http://myWebSite.com\" }, { \"rel\": \"CRM\", \"href\": \"http://myOtherWebsite.com\" } ], \"modifiedDateTime\": \"1545329780557\", \"detail\": { \"key1\": \"value1\", \"key2\": \"value2\" }, \"status\": \"status\" } ] }";
        } 
        return result;

    }

    /**
     * Returns the stored value for the customer id, or else for the work request id, but only when
     * it holds a customerHistory field; otherwise a fixed sample history is returned. No lease
     * check is done here.
     */
    @Override
    public String getCustomerHistory(String customerId, String workRequestId, String customerManagementIp, SCESession sceSession) 
            throws OceanaServicesException 
    {
        if(this.mySession.isTraceEnabled())
        {
            ITraceInfo tr = this.mySession.getTraceOutput();
            tr.writeln(1, "Getting customer History: ");
        }
        
        Properties p = loadContext(this.mySession);

        if(isFound(p, customerId) && isCustomerHistory(p.getProperty(customerId)))
        {
            return p.getProperty(customerId);
        }

        if(isFound(p, workRequestId) && isCustomerHistory(p.getProperty(workRequestId)))
        {
            return p.getProperty(workRequestId);
        }
        
       return " {\"customerHistory\": [{\"id\": \"218\",\"href\": \"http://localhost/services/AgentControllerService/gila/api/customerhistory/218\",\"status\": \"CLOSED\",\"subject\": null,\"priority\": \"NORMAL\",\"type\": \"CHAT\",\"action\": null,\"createdDate\": \"1522155882000\",\"friendlyName\": null},{\"id\": \"215\",\"href\": \"http://localhost/services/AgentControllerService/gila/api/customerhistory/215\",\"status\": \"CLOSED\",\"subject\": null,\"priority\": \"NORMAL\",\"type\": \"CHAT\",\"action\": null,\"createdDate\": \"1522150583000\",\"friendlyName\": null}]}";
        
    }

    /**
     * Tells history records apart from other entries by the presence of the customerHistory key;
     * throws if the value is not JSON.
     */
    private boolean isCustomerHistory(String jsonStringLine)
    {
        JSONObject json = new JSONObject(jsonStringLine);
        return json.has(Simulation.CUSTOMER_HISTORY_FIELD);
    }

}
