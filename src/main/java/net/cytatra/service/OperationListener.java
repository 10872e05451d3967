/*
 * A single callback; implementers must move to their own UI thread, as MainActivity does.
 */
package net.cytatra.service;

/**
 * Hears what the service has to tell the screen. Events come from the service's threads.
 */
public interface OperationListener {

    void broadcastEvent(ServiceEvent event);
}
