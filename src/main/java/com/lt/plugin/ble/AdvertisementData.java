package com.lt.plugin.ble;

import java.util.List;
import java.util.UUID;

public class AdvertisementData {


    private List<UUID> uuids;
    private String localName;
    /**
     * Only the local name is read back out of this object.
     */
    public AdvertisementData(List<UUID> uuids, String localName) {
        this.uuids = uuids;
        this.localName = localName;
    }

    /**
     * A String containing the local name of a peripheral device.
     *
     * */
    public String getLocalName() {
        return localName;
    }

}
