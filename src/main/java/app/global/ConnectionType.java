/*
 * Two run modes; the chosen one is held in GlobalApp.CONNECTION_TYPE.
 */
package app.global;

/**
 * Which environment the app runs in. DEVELOPMENT turns on the debug logging of SIPClient and
 * SoftphoneService.
 */
public enum ConnectionType {
    DEVELOPMENT, PRODUCTION
}
