package net.cytatra.voip.caller;

/**
 * Register again, as the service asks after each call.
 */
public class CallEventRegisterInSleep implements CallEvent {
}
