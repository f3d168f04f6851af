package com.jaltatia.sce.pdc.oceanaservices.operations;

import com.jaltatia.runtimecommon.platforms.Toolkit;
import com.jaltatia.sce.pdc.oceanaservices.DataUtility;
import com.jaltatia.sce.pdc.oceanaservices.IOceanaServices;
import com.jaltatia.sce.pdc.oceanaservices.Simulation;
import com.jaltatia.sce.pdc.oceanaservices.Utils;
import com.jaltatia.sce.runtimecommon.ITraceInfo;
import com.jaltatia.sce.runtimecommon.LoggerUtil;
import com.jaltatia.sce.runtimecommon.SCESession;

/**
 * Steps shared by the operations.
 */
public final class OperationsHelper {
   
   private static final String SIMULATION = "jaltatia.oceana.simulation";
   
   private OperationsHelper() {
      // Hidden constructor
   }
   
   /**
    * An empty field name means the variable itself.
    * @param field field name
    * @return null for "", else the name
    */
   public static String setFieldsToNull(String field) {
      // Only the exact empty string becomes null. Blanks and null pass through unchanged.
      return "".equals(field) ? null : field;
   }
   
   /**
    * The file-backed Simulation when the platform parameter jaltatia.oceana.simulation is true,
    * else the session's REST client.
    * @param mySession Session
    * @param data payload for the trace, or null
    * @param op operation name
    * @return the services to call
    */
   public static IOceanaServices getOceanaServices(SCESession mySession, String data, String op) {
      if (mySession.isTraceEnabled()) {
         ITraceInfo tr = mySession.getTraceOutput();
         // Payload values are masked before tracing. With null data, only the operation name is
         // written.
         tr.writeln(1, op + (data == null ? "" : ", JSON Data: " + DataUtility.maskSensitiveDataJsonString(data, tr)));
      }
      String simulation = Toolkit.getToolkit(mySession.getPlatformSettings())
            .getPlatformParamsObject(mySession).getValue(SIMULATION);
      // The comparison ignores case, so "TRUE" counts. An unset parameter (null) selects the REST
      // client.
      if (Boolean.TRUE.toString().equalsIgnoreCase(simulation)) {
         // A new instance on each call. The operations tests show a later instance still reads
         // what an earlier one stored.
         return new Simulation(mySession);
      }
      return Utils.getService(mySession);
   }
   
   public static void traceOperationSuccess(SCESession mySession, String op) {
      Utils.logInfoMessage(mySession, op + " succeeded");
   }
   
   public static void traceOperationSuccess(SCESession mySession, String op, String result) {
      Utils.logInfoMessage(mySession, op + " succeeded, result: " + result);
   }
   
   /**
    * Traces the context id even when the session's trace is off.
    */
   public static void traceContextId(SCESession mySession, String contextId) {
      // Written at level 2.
      LoggerUtil.writeTrace(mySession, 2, "ContextId: " + contextId);
   }
}
