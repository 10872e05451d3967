/*
 * Four call controls. MainActivity calls them with the typed number and with tone names built from
 * its key labels.
 */
package net.cytatra.service;

/**
 * What the screen asks the service to do with a call.
 */
public interface SoftphoneServiceActions {

    void call(String dtsNumber);

    void hangUp();

    void answerCall();

    /**
     * tone is the name of a ToneGeneratorBytes.Tone, such as "DTMF_5".
     */
    void sendTone(String tone);
}
