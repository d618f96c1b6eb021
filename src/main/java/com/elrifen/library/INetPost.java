package com.elrifen.library;

import com.elrifen.library.model.AlfredDevice;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredLockRecordBean;
import com.elrifen.library.model.DeviceType;

/**
 * 构造请求网络对象接口，与服务器的请求过程可在子线程中执行
 */
public interface INetPost {
    /**
     * 请求网关或锁设备信息
     * @param did 设备aid 或 sn
     * @param type 设备类别
     * @param callback 请求结果回调
     * @param <DEVICE> 网关或锁设备对象泛型
     * <bridge>
     *     <alfred_device aid="..." sn="..." type="GATEWAY" name="..."/>
     * </bridge>
     */
    <DEVICE extends AlfredDevice> void fetchDevice(String did,
                                                   DeviceType type,
                                                   INetCallback<DEVICE> callback);
    /**
     * 请求名下的网关和锁设备列表信息
     * @param callback 请求结果回调
     * <devices>
     *     <alfred_device aid="..." sn="..." type="..." name="..."/>
     *     <alfred_device aid="..." sn="..." type="..." name="..."/>
     *     <alfred_bridge aid="..." sn="..." type="..." name="...">
     *          <alfred_device aid="..." sn="..." type="..." name="...">
     *              <alfred_lock aid="..." sn="..." type="..." name="..." imei="..." iccid="..." masterkey="..."></>
     *          </alfred_device>
     *     </alfred_bridge>
     * </devices>
     */
    void queryDevices(INetCallback<AlfredDevices> callback);

    /**
     * 删除网关设备
     * @param did 设备aid 或 sn
     * @param type 设备类别
     * @param callback 请求结果回调
     */
    void unbindDevice(String did,
                      DeviceType type,
                      INetCallback<Void> callback);

    /**
     * 修改设备昵称
     * @param did 设备aid 或 sn
     * @param name 设备名称
     * @param callback 请求结果回调
     */
    void renameDevice(String did,
                      String name,
                      INetCallback<Void> callback);

    /**
     * 请求本地门锁的操作记录
     * @param sn 门锁的SN
     * @param start 开始记录的序号，从0开始
     * @param max 请求记录的数量
     * @param callback 请求结果回调
     */
    void fetchLockRecords(String sn,
                          String aid,
                          int start,
                          int max,
                          INetCallback<AlfredLockRecordBean> callback);
}
