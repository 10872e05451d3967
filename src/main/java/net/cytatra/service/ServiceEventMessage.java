/*
 * The two constructors each pick one form: a whole SystemMessage with code 0, or a code with no
 * SystemMessage. Readers check getSystemMessage first, as MainActivity does.
 */
package net.cytatra.service;

/**
 * A message for the status line: either given whole, or as a SIP status code that the screen
 * turns into MessageMapping's message.
 */
public class ServiceEventMessage extends ServiceEvent {

    private final SystemMessage systemMessage;
    private final int code;

    public ServiceEventMessage(SystemMessage systemMessage) {
        super(null);
        this.systemMessage = systemMessage;
        this.code = 0;
    }

    public ServiceEventMessage(int code) {
        super(null);
        this.systemMessage = null;
        this.code = code;
    }

    /**
     * Null when the message is given by its code.
     */
    public SystemMessage getSystemMessage() {
        return systemMessage;
    }

    /**
     * 0 when the message is given whole.
     */
    public int getCode() {
        return code;
    }
}
