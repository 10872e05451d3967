/*
 * Immutable pair of a local IP address and a service type string, set once in the constructor and
 * only read through its getters.
 */
package net.cytatra.claro.softphone;

import java.net.InetAddress;

public class NetworkSettings {
    private InetAddress localIpAddress;
    private String serviceType;

    public NetworkSettings(InetAddress localIpAddress, String serviceType) {
        this.localIpAddress = localIpAddress;
        this.serviceType = serviceType;
    }

    public InetAddress getLocalIpAddress() {
        return this.localIpAddress;
    }

    public String getServiceType() {
        return this.serviceType;
    }
}
