/*
 * Only a nested enum, which ServiceCallSession stores as its type.
 */
package net.cytatra.claro.softphone;

/**
 * How a call goes into the phone's call log.
 */
public class CallDetail {

    public enum CALL_TYPE {
        OUTGOING_TYPE, INCOMING_TYPE, MISSED_TYPE, REJECTED_TYPE
    }
}
