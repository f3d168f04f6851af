package com.jaltatia.sce.pdc.oceanaservices.operations;

import com.jaltatia.sce.pdc.oceanaservices.DataUtility;
import com.jaltatia.sce.pdc.oceanaservices.IOceanaServices;
import com.jaltatia.sce.pdc.oceanaservices.OceanaServices;
import com.jaltatia.sce.pdc.oceanaservices.OceanaServicesException;
import com.jaltatia.sce.pdc.oceanaservices.Utils;
import com.jaltatia.sce.runtime.IPluggableExecutable;
import com.jaltatia.sce.runtimecommon.Debugging;
import com.jaltatia.sce.runtimecommon.IRuntimeSession;
import com.jaltatia.sce.runtimecommon.ITraceInfo;
import com.jaltatia.sce.runtimecommon.IVariableField;
import com.jaltatia.sce.runtimecommon.SCESession;
import com.jaltatia.sce.runtimecommon.VariableName;

import org.json.JSONObject;

/**
 * Implements the update context with schema operation.
 */
public class UpdateContextWithSchema extends Debugging implements IPluggableExecutable {
   
   // ContextStore cluster IP or FQDN
   private String contextStoreIpVar;
   private String contextStoreIpField;
   private boolean csIpIsConstant;
   
   // Context id parameter
   private String contextIdVar;
   private String contextIdField;
   
   // Data parameter
   private String scVar;
   private String scField;
   
   // Group Id parameter
   private String groupIdVar;
   private String groupIdField;
   private boolean groupIdIsConstant;
   
   // Topic parameter
   private String topicVar;
   private String topicField;
   private boolean topicIsConstant;

   //journey element
   private String journeyElementVar;
   private String journeyElementField;
   private boolean journeyElementIsConstant;

   private static final String OP = "Update Context with Schema";
   /**
    * Constructor
    * @param contextStoreIpVar context store IP variable
    * @param contextStoreIpField context store IP field
    * @param csIpIsConstant context store is constant
    * @param contextIdVar Context id variable
    * @param contextIdField Context id field
    * @param scVar Session context data variable
    * @param scField Session context data field
    * @param groupIdVar group Id variable
    * @param groupIdField group Id field
    * @param groupIdIsConstant groupId is constant
    * @param topicVar Topic variable
    * @param topicField Topic field
    * @param topicIsConstant Topic is constant
    * @param journeyElementVar Journey element variable
    * @param journeyElementField Journey element field
    * @param journeyElementIsConstant Journey element is constant
    */
   public UpdateContextWithSchema(String contextStoreIpVar, String contextStoreIpField, boolean csIpIsConstant,
      String contextIdVar, String contextIdField,String scVar, String scField,
      String groupIdVar, String groupIdField, boolean groupIdIsConstant,
      String topicVar, String topicField, boolean topicIsConstant,
      String journeyElementVar, String journeyElementField, boolean journeyElementIsConstant) {
      
      this.contextStoreIpVar = contextStoreIpVar;
      this.contextStoreIpField = contextStoreIpField;
      this.csIpIsConstant = csIpIsConstant;
      this.contextIdVar = contextIdVar;
      this.contextIdField = contextIdField;
      this.scVar = scVar;
      this.scField = scField;
      this.groupIdVar = groupIdVar;
      this.groupIdField = groupIdField;
      this.groupIdIsConstant = groupIdIsConstant;
      this.topicVar = topicVar;
      this.topicField = topicField;
      this.topicIsConstant = topicIsConstant;
      this.journeyElementVar = journeyElementVar;
      this.journeyElementField = journeyElementField;
      this.journeyElementIsConstant = journeyElementIsConstant;
      
   }
   
   /**
    * Get the id of the component.
    * @return id of component
    */
   public String getId() {
      return Utils.getOceanaServices();
   }
   
   /**
    * Get the trace message which identifies this instance.
    * @return trace message
    */
   public String getTraceMessage() {
      return "Update Context with Schema ->" + scVar + ":" + scField;
   }
   
   /**
    * Main execution method. Calls Oceana Services Update Context
    * with Schema operation to update the context with the data specified.
    * @see com.jaltatia.sce.runtime.IPluggableExecutable#execute(com.jaltatia.sce.runtimecommon.IRuntimeSession)
    */
   public void execute(IRuntimeSession rtSession) {
      String resultMessage = "ERROR : ";
      SCESession mySession = (SCESession)rtSession;
      Exception ex = null;
      
      try {
         // Only these four field names go through setFieldsToNull; the context id and journey
         // element fields are used as configured.
         scField = OperationsHelper.setFieldsToNull(scField);
         groupIdField = OperationsHelper.setFieldsToNull(groupIdField);
         topicField = OperationsHelper.setFieldsToNull(topicField);
         contextStoreIpField = OperationsHelper.setFieldsToNull(contextStoreIpField);


         IVariableField data = mySession.getVariableField(new VariableName(scVar,scField));
         // The payload is parsed first, so data that is not a JSON object fails before any other
         // value is resolved.
         JSONObject dataJSON = new JSONObject(data.getStringValue());
      
                  
         String groupId = Utils.getValueFromParameter(groupIdVar, groupIdField,groupIdIsConstant, mySession);
         String topic = Utils.getValueFromParameter(topicVar, topicField,topicIsConstant, mySession);
         // Unlike create, null values here are passed on unchanged; none of them gets an empty
         // string default.
         String contextStoreIp = Utils.getValueFromParameter(contextStoreIpVar, contextStoreIpField,csIpIsConstant,mySession);
         
         String journeyElement = Utils.getValueFromParameter(journeyElementVar, journeyElementField,journeyElementIsConstant, mySession);
         OceanaServices oceanaservices  = new OceanaServices();
         // Empty maps are turned to null before serialising; unlike create, group id and topic are
         // not written into the payload.
         oceanaservices.setMapToNullIfEmpty(dataJSON);
         String dataEmptyObjectToNull = dataJSON.toString();

         // The context id is always read from a session variable and has no constant option.
         String contextId = mySession.getVariableField(new VariableName(contextIdVar,contextIdField)).getStringValue();
         // The context id is traced even when the detailed trace below is turned off by the
         // session.
         OperationsHelper.traceContextId(mySession, contextId);

    
         IOceanaServices oas = OperationsHelper.getOceanaServices(mySession,dataEmptyObjectToNull,
            OP);
         
         if (mySession.isTraceEnabled()){
            ITraceInfo tr = mySession.getTraceOutput();
            tr.writeln(2,
            		"Context Store cluster IP/FQDN: " + contextStoreIp + 
            		", ContextId: " + contextId +
					", JSON Data: " + DataUtility.maskSensitiveDataJsonString(dataEmptyObjectToNull, tr) +
            		", Group Id: " + groupId +
            		", Topic: " + topic+
            		", Journey Element: " + journeyElement );
         }
                  
         // This call returns nothing, so the context id is what is reported as the operation's
         // success result.
         oas.updateContextWithSchema(contextId,dataEmptyObjectToNull, groupId, topic, contextStoreIp,journeyElement, mySession);
         
         OperationsHelper.traceOperationSuccess(mySession,
            OP,contextId);
         return;
      }  catch (OceanaServicesException e) {
         resultMessage += "Fail "+OP+" : " +  e;
         ex = e;
      } catch (Exception e) {
         resultMessage += "Could not "+OP+" : " + e;
         ex = e;
      }
      
         // Only reached after one of the catch blocks has set ex; the success path returns before
         // this line.
         mySession.throwRTException(resultMessage, ex);
      
      
   }
}
