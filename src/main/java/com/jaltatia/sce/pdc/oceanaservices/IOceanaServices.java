/*
 * Declares the calls made to remote context-store and customer-management services: creating,
 * reading and updating contexts and journeys, and looking up customers, their history and their
 * journeys. Each method takes the address of the host to call and an SCESession, and signals
 * failure with OceanaServicesException.
 */
package com.jaltatia.sce.pdc.oceanaservices;

import com.jaltatia.sce.runtimecommon.SCESession;

public interface IOceanaServices {

    String createContextWithSchema(String data, String leaseTime, String groupId, String journeyElement, String topic, SCESession sceSession, String contextStoreIP)
            throws OceanaServicesException;

    /**
     * rootContext names the context whose service map is fetched.
     */
    String getServiceMap(String rootContext, String contextStoreIP, SCESession sceSession)
            throws OceanaServicesException;

    String getContextWithSchema(String contextId, String contextStoreIP, SCESession sceSession)
            throws OceanaServicesException;

    void updateContextWithSchema(String contextId, String value, String groupId, String topic,
            String contextStoreIP, String journeyElement, SCESession sceSession)
            throws OceanaServicesException;

    void updateJourney(String contextId, String value, String contextStoreIP, SCESession sceSession)
            throws OceanaServicesException;

    /**
     * Each identifying argument is optional. The implementation returns an empty string when the
     * service answers that no customer matched.
     */
    String findCustomerId(String email, String phone, String customerManagementIP, SCESession sceSession, String externalId, String accountType, String accountId, String handle, String platform)
            throws OceanaServicesException;

    String getCurrentWorkRequestCustomerJourney(String workRequestId, String contextStoreIP, SCESession sceSession)
            throws OceanaServicesException;

    String getCustomerHistory(String customerId, String workRequestId, String customerManagementIP, SCESession sceSession)
            throws OceanaServicesException;

    String getCustomerJourneyByCustomerID(String customerId, String customerManagementIP, SCESession sceSession)
            throws OceanaServicesException;
}
