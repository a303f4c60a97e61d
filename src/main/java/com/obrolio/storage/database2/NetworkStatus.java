package com.obrolio.storage.database2;

/**
 * Holds one network status log entry: its row id, event time, trigger type, free-text details and
 * connected or disconnected state. Both nested enums carry a string resource key, and that key,
 * not the enum name, is what NetworkStatusStore writes to the database and maps back through
 * fromResourceKey.
 */
public class NetworkStatus {

    private int id;
    /**
     * Milliseconds since the epoch, taken from Date.getTime when NetworkStatusStore inserts the
     * row.
     */
    private long eventTime;
    private EventType eventType;
    private String connectionDetails;
    private ConnectionStatus connectionStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getConnectionDetails() {
        return connectionDetails;
    }

    public void setConnectionDetails(String connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public enum EventType {

        TIME("@string/$networkStatusReportEventTypeTime"),
        USER("@string/$networkStatusReportEventTypeUser"),
        CONNECTIVITY_CHANGE("@string/$networkStatusReportEventTypeConnectivityChange");

        /**
         * This is the persisted form of the constant, so changing a key makes rows already stored
         * under the old key unreadable as that constant.
         */
        String resourceKey;

        EventType(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return this.resourceKey;
        }

        /**
         * Scans the values linearly and returns null for a null or unknown key instead of
         * throwing, so rows with unrecognised text load with a null event type.
         */
        public static EventType fromResourceKey(String resourceKey) {
            // iterate all values
            for (EventType enumValue : EventType.values())
                if (enumValue.getResourceKey().equals(resourceKey)) return enumValue;
            // unknown value
            return null;
        }
    }

    public enum ConnectionStatus {

        CONNECTED("@string/$networkStatusReportConnectionStatusConnected"),
        DISCONNECTED("@string/$networkStatusReportConnectionStatusDisconnected");

        String resourceKey;

        ConnectionStatus(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return this.resourceKey;
        }

        /**
         * Uses the same linear scan, so a null or unknown key gives a null connection status.
         */
        public static ConnectionStatus fromResourceKey(String resourceKey) {
            // iterate all values
            for (ConnectionStatus enumValue : ConnectionStatus.values())
                if (enumValue.getResourceKey().equals(resourceKey)) return enumValue;
            // unknown value
            return null;
        }
    }

}
