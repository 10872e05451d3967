package net.cytatra.voip.caller;

/**
 * End the call: cancel, hang up or reject it, by its state.
 */
public class CallEventHandUp implements CallEvent {
}
