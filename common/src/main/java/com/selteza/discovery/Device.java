package com.selteza.discovery;

/**
 * A device heard on the network: its name and address, the uuid it is known by, and when it was
 * last heard. Plain fields: the table reads them through getName and getIp, and re-reads a changed
 * row when foundDevice sets it again.
 */
public class Device {

    private String name;
    private String ip;
    private final String uuid;
    // milliseconds, as System.currentTimeMillis()
    private long seen;

    public Device(String name, String ip, String uuid, long seen) {
        this.name = name;
        this.ip = ip;
        this.uuid = uuid;
        this.seen = seen;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUuid() {
        return uuid;
    }

    public long lastSeen() {
        return seen;
    }

    public void setSeen(long seen) {
        this.seen = seen;
    }
}
