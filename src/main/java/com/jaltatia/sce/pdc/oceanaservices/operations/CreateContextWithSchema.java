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
 * Implements the create context with schema operation.
 */
public class CreateContextWithSchema extends Debugging implements IPluggableExecutable {
   
   private String contextStoreIpVar;
   private String contextStoreIpField;
   private boolean csIpIsConstant;
   
   // Data parameter
   private String scVar;
   private String scField;
   
   // LeaseTime parameter
   private String leaseTimeVar;
   private String leaseTimeField;
   private boolean leaseTimeIsConstant;
   
   // Group ID
   private String groupIdVar;
   private String groupIdField;
   private boolean groupIdIsConstant;
   
   // Journey Element
   private String journeyElementVar;
   private String journeyElementField;
   private boolean journeyElementIsConstant;
   
   // Topic
   private String topicVar;
   private String topicField;
   private boolean topicIsConstant;
   
   // Result parameter
   private String resultVar;
   private String resultField;
   private static final String OP = "Create Context with Schema";
   /**
    * Constructor
    * @param contextStoreIpVar Context store IP variable
    * @param contextStoreIpField Context store IP field
    * @param csIpIsConstant Context store IP is constant
    * @param scVar Session context data variable
    * @param scField Session context data field
    * @param leaseTimeVar Lease time variable
    * @param leaseTimeField Lease time field
    * @param leaseTimeIsConstant Lease time is constant
    * @param groupIdVar Group ID variable
    * @param groupIdField Group ID field
    * @param groupIdIsConstant Group ID is constant
    * @param journeyElementVar Journey Element variable
    * @param journeyElementField Journey Element field
    * @param journeyElementIsConstant Journey Element is constant
    * @param topicVar Topic variable
    * @param topicField Topic field
    * @param topicIsConstant Topic is constant
    * @param resultVar Result ID variable
    * @param resultField Result ID field
    */
   public CreateContextWithSchema(String contextStoreIpVar, String contextStoreIpField , boolean csIpIsConstant,
      String scVar, String scField,
      String leaseTimeVar, String leaseTimeField, boolean leaseTimeIsConstant ,
      String groupIdVar, String groupIdField, boolean groupIdIsConstant ,
      String journeyElementVar, String journeyElementField, boolean journeyElementIsConstant, 
      String topicVar, String topicField, boolean topicIsConstant,
      String resultVar, String resultField) {
      
      this.contextStoreIpVar = contextStoreIpVar;
      this.contextStoreIpField = contextStoreIpField;
      this.csIpIsConstant = csIpIsConstant;
      this.scVar = scVar;
      this.scField = scField;
      this.leaseTimeVar = leaseTimeVar;
      this.leaseTimeField = leaseTimeField;
      this.leaseTimeIsConstant = leaseTimeIsConstant;
      this.groupIdVar = groupIdVar;
      this.groupIdField = groupIdField;
      this.groupIdIsConstant = groupIdIsConstant;
      this.journeyElementVar = journeyElementVar;
      this.journeyElementField = journeyElementField;
      this.journeyElementIsConstant = journeyElementIsConstant;
      this.topicVar = topicVar;
      this.topicField = topicField;
      this.topicIsConstant = topicIsConstant;
      this.resultVar = resultVar;
      this.resultField = resultField;
      
   }
   
   /**
    * Get the id of the component. Returns the id of the base
    * component.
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
      return "Create Context with Schema ->" + scVar + ":" + scField;
   }
   
   /**
    * Main execution method. Calls Oceana Services Create Context
    * with Schema operation to create a context for the data specified.
    * @see com.jaltatia.sce.runtime.IPluggableExecutable#execute(com.jaltatia.sce.runtimecommon.IRuntimeSession)
    */
   public void execute(IRuntimeSession rtSession) {
      // The prefix is extended by whichever catch block runs, so every runtime exception message
      // starts with it.
      String resultMessage = "ERROR : ";
      SCESession mySession = (SCESession)rtSession;
      
      
      try {
         
         // Each configured field name is passed through setFieldsToNull before any session lookup
         // below uses it, so the lookups see the adjusted names.
         scField = OperationsHelper.setFieldsToNull(scField);
         resultField = OperationsHelper.setFieldsToNull(resultField);
         groupIdField = OperationsHelper.setFieldsToNull(groupIdField);
         journeyElementField = OperationsHelper.setFieldsToNull(journeyElementField);
         leaseTimeField = OperationsHelper.setFieldsToNull(leaseTimeField);
         topicField = OperationsHelper.setFieldsToNull(topicField);
         contextStoreIpField = OperationsHelper.setFieldsToNull(contextStoreIpField);

         IVariableField data = mySession.getVariableField(new VariableName(scVar,scField));
         IVariableField result = mySession.getVariableField(new VariableName(resultVar, resultField));

         
         String leaseTime = Utils.getValueFromParameter(leaseTimeVar, leaseTimeField,leaseTimeIsConstant, mySession);
         // A lease time that resolves to null is sent as an empty string, so the service call
         // never receives null for it; group id and topic get no such default.
         if (leaseTime==null){
        	 leaseTime = "";
         }
         String groupId = Utils.getValueFromParameter(groupIdVar, groupIdField, groupIdIsConstant, mySession);
         
         String topic = Utils.getValueFromParameter(topicVar, topicField, topicIsConstant, mySession);
         // The data field must hold a JSON object; malformed or non-object text throws here and is
         // reported through the generic "Could not" path.
         JSONObject dataJSON = new JSONObject(data.getStringValue());
         OceanaServices oceanaservices  = new OceanaServices();
         // Empty maps inside the payload are turned to null before the group id and topic are
         // written, so those two schema fields are not affected by that pass.
         oceanaservices.setMapToNullIfEmpty(dataJSON);
        // set schema groupId and topic
        OceanaServices.setField("groupId", dataJSON, groupId);
        OceanaServices.setField("topic", dataJSON, topic);
        
        // This string is built after the schema fields are set, so the helper, the trace and the
        // service all see the same final payload.
        String dataEmptyObjectToNull = dataJSON.toString();

         String journeyElement = Utils.getValueFromParameter(journeyElementVar, journeyElementField,journeyElementIsConstant, mySession);
         String contextStoreIp = Utils.getValueFromParameter(contextStoreIpVar, contextStoreIpField,csIpIsConstant,
                    mySession);
         
         // The helper receives the final payload string as well as the operation name.
         IOceanaServices oas = OperationsHelper.getOceanaServices(mySession,dataEmptyObjectToNull,
            OP);
         

         if (mySession.isTraceEnabled()){
            ITraceInfo tr = mySession.getTraceOutput();
            tr.writeln(2,
            		"Context Store cluster IP/FQDN: " + contextStoreIp + 
            		", JSON Data: " +  DataUtility.maskSensitiveDataJsonString(dataEmptyObjectToNull, tr) +
 					", Lease Time: " + leaseTime +
					", Group Id: " + groupId +
					", Journey Element:" + journeyElement + 
            		", Topic: " + topic);
         }
                
         String value = oas.createContextWithSchema(dataEmptyObjectToNull, leaseTime,groupId,journeyElement,topic, mySession,contextStoreIp);
         
         OperationsHelper.traceOperationSuccess(mySession,
            OP);
         // The result field is written only after the call returns and success is traced, so a
         // failed call leaves the result as it was.
         result.setValue(value);
         return;
      } catch (OceanaServicesException e) {
         resultMessage += "Fail "+OP+" : " +  e;
         // Service failures and all other exceptions differ only in message prefix; both end in a
         // runtime exception carrying the cause.
         mySession.throwRTException(resultMessage, e);
      } catch (Exception e) {
         resultMessage += "Could not " + OP +" : " + e;
         mySession.throwRTException(resultMessage, e);
      }
      
   }
   
   
}
