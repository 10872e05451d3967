package net.cytatra.voip.caller;

/**
 * What the service asks of the Caller; Caller.sendEvent queues it for the Caller's thread.
 */
public interface CallEvent {
}
