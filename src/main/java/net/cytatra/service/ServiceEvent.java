/*
 * Base of everything passed to OperationListener: an optional type plus optional text. Subclasses
 * pass a null type, so readers test instanceof before they compare types.
 */
package net.cytatra.service;

/**
 * An event for the screen: one of TYPE_EVENT, or one of the kinds that extend this class and
 * carry their own data.
 */
public class ServiceEvent {

    public enum TYPE_EVENT {
        SERVICE_CONNECTED, CALL_END, CALL_RINGING, HEADSET_PLUGGED, HEADSET_UNPLUGGED
    }

    private final TYPE_EVENT type;
    private final String message;

    /**
     * A plain event carries no text.
     */
    public ServiceEvent(TYPE_EVENT type) {
        this(type, null);
    }

    public ServiceEvent(TYPE_EVENT type, String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * Null for the kinds that extend this class.
     */
    public TYPE_EVENT getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
