package net.cytatra.voip.caller;

/**
 * Answer the incoming call that is ringing.
 */
public class CallEventAnswer implements CallEvent {
}
