package app.device.agent;

/**
 * Holds the agent whose API client sends policy payloads (see PlayProtectRemoteCheck).
 */
public class PolicyBuilder {

    public final DeviceAgent client;

    public PolicyBuilder(DeviceAgent client) {
        this.client = client;
    }
}
