package it.valvatec.rest.model.device_status;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of device_status (and device/refresh-token): the device's login state sits in
 * result.data.
 */
public class DeviceStatus {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("data")
        private DataDeviceStatus data;

        public DataDeviceStatus getData() {
            return data;
        }
    }
}
