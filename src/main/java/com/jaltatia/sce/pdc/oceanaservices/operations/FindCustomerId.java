/*
 * Reads up to seven optional customer identifiers from session variables, plus a Customer
 * Management address that may be given as a constant, and passes them to the Oceana services
 * lookup, then writes the returned customer id into the result variable. Each run first normalises
 * the configured field names, then reads each identifier only when its variable name is non-empty,
 * leaving it as an empty string otherwise. Any exception thrown while reading, looking up or
 * writing is caught and reported once through the session's runtime exception, so the result
 * variable is set only on success.
 */
package com.jaltatia.sce.pdc.oceanaservices.operations;

import com.jaltatia.sce.pdc.oceanaservices.IOceanaServices;
import com.jaltatia.sce.pdc.oceanaservices.OceanaServicesException;
import com.jaltatia.sce.pdc.oceanaservices.Utils;
import com.jaltatia.sce.runtime.IPluggableExecutable;
import com.jaltatia.sce.runtimecommon.Debugging;
import com.jaltatia.sce.runtimecommon.IRuntimeSession;
import com.jaltatia.sce.runtimecommon.ITraceInfo;
import com.jaltatia.sce.runtimecommon.IVariableField;
import com.jaltatia.sce.runtimecommon.SCESession;
import com.jaltatia.sce.runtimecommon.VariableName;

/**
 * Implements the Find Customer Id operation.
 */
public class FindCustomerId extends Debugging implements IPluggableExecutable {
   
   // CustomerManagement cluster IP or FQDN
   private String customerManagementIpVar;
   private String customerManagementIpField;
   /**
    * Only the address carries a constant flag; every identifier below is always read as a session
    * variable.
    */
   private boolean cmIpIsConstant;
   
   // Email
   private String emailVar;
   private String emailField;
   
   // Phone
   private String phoneVar;
   private String phoneField;

   
   // ExternalId
   private String externalIdVar;
   private String externalIdField;
   
   // accountType
   private String accountTypeVar;
   private String accountTypeField;
   
   // accountId
   private String accountIdVar;
   private String accountIdField;
   
   // handle
   private String handleVar;
   private String handleField;
   
   // platform
   private String platformVar;
   private String platformField;
   
   // Result parameter
   private String resultVar;
   private String resultField;
   /**
    * Shared label for the success trace and both error messages.
    */
   private static final String OP = "Find Customer Id";
   
   /**
    * Constructor
    * @param resultVar Result variable
    * @param resultField Result field
    */
   public FindCustomerId(String customerManagementIpVar, String customerManagementIpField,boolean cmIpIsConstant,
		   String emailVar, String emailField, String phoneVar, String phoneField, String externalIdVar, String externalIdField,String accountTypeVar, String accountTypeField,String accountIdVar, String accountIdField, String handleVar, String handleField, String platformVar, String platformField,String resultVar, String resultField) {
      this.customerManagementIpVar = customerManagementIpVar;
      this.customerManagementIpField = customerManagementIpField;
      this.cmIpIsConstant = cmIpIsConstant;
      this.emailVar = emailVar;
      this.emailField = emailField;
      this.phoneVar = phoneVar;
      this.phoneField = phoneField;
      this.externalIdVar = externalIdVar;
      this.externalIdField = externalIdField;
      this.accountTypeVar = accountTypeVar;
      this.accountTypeField = accountTypeField;
      this.accountIdVar = accountIdVar;
      this.accountIdField = accountIdField;
      this.handleVar = handleVar;
      this.handleField = handleField;
      this.platformVar = platformVar;
      this.platformField = platformField;
      this.resultVar = resultVar;
      this.resultField = resultField;
      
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
      return "Find Customer Id ->" + resultVar + ":" + resultField;
   }
   
   /**
    * Main execution method. Calls Oceana Services Find Customer Id
    * operation and stores the returned customer id in the result field.
    * @see com.jaltatia.sce.runtime.IPluggableExecutable#execute(com.jaltatia.sce.runtimecommon.IRuntimeSession)
    */
   public void execute(IRuntimeSession rtSession) {
      String resultMessage = "ERROR : ";
      SCESession mySession = (SCESession)rtSession;
      // Holds whichever exception was caught, so one throwRTException call after the try serves
      // both catch blocks.
      Exception ex = null;
      try {
         
         // These assignments replace the instance fields themselves, so the normalised names are
         // kept for later runs of the same instance; they must run before any VariableName is
         // built from them.
         resultField = OperationsHelper.setFieldsToNull(resultField);
         emailField = OperationsHelper.setFieldsToNull(emailField);
         phoneField = OperationsHelper.setFieldsToNull(phoneField);
         customerManagementIpField = OperationsHelper.setFieldsToNull(customerManagementIpField);
         externalIdField = OperationsHelper.setFieldsToNull(externalIdField);
         accountTypeField = OperationsHelper.setFieldsToNull(accountTypeField);
         accountIdField = OperationsHelper.setFieldsToNull(accountIdField);
         handleField = OperationsHelper.setFieldsToNull(handleField);
         platformField = OperationsHelper.setFieldsToNull(platformField);

         
         String email = "";

         // An empty variable name means the identifier is not configured and email stays empty; a
         // null name makes length() throw, which ends in the generic catch as a "Could not" error.
         if (emailVar.length() > 0){
        	 email = mySession.getVariableField(new VariableName(emailVar,emailField)).getStringValue();
         }
             
         String phone = "";
         if (phoneVar.length() > 0){
        	 phone = mySession.getVariableField(new VariableName(phoneVar,phoneField)).getStringValue();
         }
         
         // The address is resolved through Utils.getValueFromParameter with its constant flag,
         // unlike the identifiers.
         String customerManagementIp = Utils.getValueFromParameter(customerManagementIpVar, customerManagementIpField,cmIpIsConstant,
                    mySession);
         
         String externalId = "";
         if (externalIdVar.length() > 0){
        	 externalId = mySession.getVariableField(new VariableName(externalIdVar,externalIdField)).getStringValue();
         }
         
         String accountType = "";
         if (accountTypeVar.length() > 0){
        	 accountType = mySession.getVariableField(new VariableName(accountTypeVar,accountTypeField)).getStringValue();

         }
         
         String accountId = "";
         if (accountIdVar.length() > 0){
        	 accountId = mySession.getVariableField(new VariableName(accountIdVar,accountIdField)).getStringValue();
         }
         
         String handle = "";
         if (handleVar.length() > 0){
        	 handle = mySession.getVariableField(new VariableName(handleVar,handleField)).getStringValue();
         }
         
         String platform = "";
         if (platformVar.length() > 0){
        	 platform = mySession.getVariableField(new VariableName(platformVar,platformField)).getStringValue();
         }
         
         // Fetched before the lookup but written only after it returns.
         IVariableField dest = mySession.getVariableField(new VariableName(resultVar,resultField));
         // Passes null where the context operations pass their JSON data string.
         IOceanaServices oas = OperationsHelper.getOceanaServices(mySession,null,
            OP);

         // Inputs are written to trace at level 2, and only when tracing is enabled.
         if (mySession.isTraceEnabled()){
            ITraceInfo tr = mySession.getTraceOutput();
            tr.writeln(2,
            		"Customer Management cluster IP/FQDN: " + customerManagementIp +
					", Email: " + email + 
            		", Phone: " + phone + 
            		", External ID: " + externalId +
            		", Account Type: " + accountType +
            		", Account Id: " + accountId +
            		", Handle: " + handle +
            		", Platform: " + platform);
         }
         
         
         // The argument order differs from the field order: the address is third and the session
         // fourth. For example, with only email "a@b" configured the call is findCustomerId("a@b",
         // "", ip, session, "", "", "", "", "").
         String result = oas.findCustomerId(email, phone,customerManagementIp,  mySession, externalId,accountType,accountId, handle,platform);
         
         // The success trace includes the returned id before it is stored.
         OperationsHelper.traceOperationSuccess(mySession,
            OP,result);
         dest.setValue(result);
         // Returning here skips the throwRTException call below.
         return;
      } catch (OceanaServicesException e) {
         // Produces, for example, "ERROR : Fail Find Customer Id : " followed by the exception's
         // toString.
         resultMessage += "Fail "+OP+" : " +  e;
         ex = e;
      } catch (Exception e) {
         resultMessage += "Could not "+OP+" : " + e;
         ex = e;
      }
      
         // Reached only after one of the catch blocks has run, so ex is never null here.
         mySession.throwRTException(resultMessage, ex);
      
      
   }
   
   
}
