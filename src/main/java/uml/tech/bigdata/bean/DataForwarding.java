/*
 * Carries one device's data-forwarding status: a device id, the last forwarding time as text, an
 * integer realtime status and a platform id. StreamingApp builds one per device per batch with the
 * four-argument constructor and serializes lists of them to JSON through the getters.
 */
package uml.tech.bigdata.bean;

/**
 * 数据转发服务状态
 */
public class DataForwarding {
    private String did;

    private String lastForwardingTime;

    private Integer forwardingRealtimeStatus;
    private Long forwardingPlateformId;

    public Long getForwardingPlateformId() {
        return forwardingPlateformId;
    }

    public void setForwardingPlateformId(Long forwardingPlateformId) {
        this.forwardingPlateformId = forwardingPlateformId;
    }

    /**
     * Arguments go in the order id, time, status, platform; StreamingApp passes the parsed TIME,
     * 10018 and 10019 fields in that order.
     */
    public DataForwarding(String did, String lastForwardingTime, Integer forwardingRealtimeStatus, Long forwardingPlateformId) {
        this.did = did;
        this.lastForwardingTime = lastForwardingTime;
        this.forwardingRealtimeStatus = forwardingRealtimeStatus;
        this.forwardingPlateformId = forwardingPlateformId;
    }

    public String getDid() {
        return this.did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getLastForwardingTime() {
        return this.lastForwardingTime;
    }

    public void setLastForwardingTime(String lastForwardingTime) {
        this.lastForwardingTime = lastForwardingTime;
    }

    public Integer getForwardingRealtimeStatus() {
        return this.forwardingRealtimeStatus;
    }

    public void setForwardingRealtimeStatus(Integer forwardingRealtimeStatus) {
        this.forwardingRealtimeStatus = forwardingRealtimeStatus;
    }
}
