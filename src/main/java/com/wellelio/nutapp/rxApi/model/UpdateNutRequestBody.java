package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.db.entity.Nut;

/**
 * A tracker's server record, under the server's field names (those of Nut's SerializedName). The
 * status is the nut's local status turned into the server's name for it.
 */
public class UpdateNutRequestBody {
    public final String tagId;
    public final String deviceId;
    public final int deviceName;
    public final String status;
    public final String itemName;
    public final String description;
    public final String remark;
    public final String category;
    public final String photoUrl;
    public final int mode;
    public final int findPhone;
    public final String firmware;
    public final String hardware;
    public final String devicePwMsb;
    public final String devicePwLsb;

    public UpdateNutRequestBody(Nut nut) {
        nut.convertToServerStatus();
        this.tagId = nut.tagId;
        this.deviceId = nut.bleDeviceId;
        this.deviceName = nut.productId;
        this.status = nut.strStatus;
        this.itemName = nut.name;
        this.description = nut.description;
        this.remark = nut.remark;
        this.category = nut.category;
        // A local picture is not a server value; it is sent by the file upload instead.
        this.photoUrl = nut.needUploadAvatar() ? null : nut.picUrl;
        this.mode = nut.mode;
        this.findPhone = nut.findPhone;
        this.firmware = nut.firmware;
        this.hardware = nut.hardware;
        this.devicePwMsb = nut.devicePwMsb;
        this.devicePwLsb = nut.devicePwLsb;
    }
}
