/*
 * Implementers receive parsed messages, already split into responses and requests.
 */
package net.cytatra.sip;

/**
 * Receives what SIPClient reads from its socket, on SIPClient's own thread.
 */
public interface SIPClientListener {

    void recvSipResponseMessage(SipResponseMessage response);

    void recvSipRequestMessage(SipRequestMessage request);
}
