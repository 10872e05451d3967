/*
 * Process-wide settings that the network code reads. The two addresses are read from system
 * properties when the class loads, with local defaults, and all three fields stay open to
 * reassignment at run time.
 */
package app.global;

/**
 * Settings shared by the whole app. The service addresses can be pointed elsewhere with Java
 * system properties, so that a run on a test machine reaches its own stand-ins.
 */
public class GlobalApp {

    /**
     * Starts as PRODUCTION; since the field is a non-final static, any code may switch it while
     * the app runs.
     */
    public static ConnectionType CONNECTION_TYPE = ConnectionType.PRODUCTION;

    /**
     * Where ClaroSIPHttps posts the account to get its SIP settings.
     */
    public static String PROVISIONING_URL = System.getProperty("softphone.provisioningUrl", "http://localhost:8080/");

    /**
     * The host that SoftphoneService.isOnline pings to tell whether the network is up.
     */
    public static String PING_HOST = System.getProperty("softphone.pingHost", "8.8.8.8");
}
