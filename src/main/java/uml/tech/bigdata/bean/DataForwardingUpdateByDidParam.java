/*
 * Request-body wrapper: StreamingApp fills the list with one partition's records and serializes
 * this object, so the JSON carries them under a dataForwardingList property.
 */
package uml.tech.bigdata.bean;

import java.util.List;

/**
 * 数据转发服务状态dapr入参
 */
public class DataForwardingUpdateByDidParam {

    private List<DataForwarding> dataForwardingList;

    public DataForwardingUpdateByDidParam() {
    }

    public List<DataForwarding> getDataForwardingList() {
        return this.dataForwardingList;
    }

    public void setDataForwardingList(List<DataForwarding> dataForwardingList) {
        this.dataForwardingList = dataForwardingList;
    }
}
