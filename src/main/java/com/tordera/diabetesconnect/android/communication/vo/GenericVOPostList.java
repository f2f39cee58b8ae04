package com.tordera.diabetesconnect.android.communication.vo;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.tordera.diabetesconnect.android.preferences.DiabetesConnectDeviceId;

/**
 * Request body of a list POST: the records with the id of the device that sends them.
 */
public class GenericVOPostList<T> {
    private Long deviceId;
    private List<T> list = new ArrayList<T>();

    public GenericVOPostList(Context context) {
        this.deviceId = DiabetesConnectDeviceId.getInstance().get(context);
    }

    public Long getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the live list, to which the records are added.
     */
    public List<T> getList() {
        return list;
    }
}
