/*
 * Drives a gateway-attached lock through the cloud. Each command method turns its arguments into a
 * command code and a zero-filled byte payload for the inherited send helpers; getRemoteState
 * instead runs a direct status query. Every command method first calls rejectIfNoDevice and
 * returns at once when it reports true. Arguments that fail the checks here are reported as
 * REQUEST_ILLEGAL_PARAMETER with code -1, and many commands return results through
 * FetchDetailsRequest wrappers. For code listing and record sync, the byte layout also depends on
 * whether the lock is an ML2 model.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.ILockRemoteManager;
import com.elrifen.library.INetCallback;
import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.holder.CloudClient;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.core.net.model.DeviceStatusRequest;
import com.elrifen.library.core.net.model.DeviceStatusResponse;
import com.elrifen.library.core.net.model.DoorLockStatus;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.CloudRequestService;
import com.elrifen.library.device2.CloudResponseHandler;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.model.LockRemoteState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLockManager extends LockCloudRequest implements ILockRemoteManager {

  public RemoteLockManager(Gateway gateway, String deviceID, DeviceType type) {
    // The stored device is fetched by type and ID and cast to KdsLock. A stored device of another
    // class makes the constructor throw ClassCastException.
    super(gateway, (KdsLock) DeviceStoreProxy.getInstance().getDevice(type, deviceID));
  }

  @Override
  public void addLockCode(INetCallback<AlfredLock> callback, AlfredLock.CodeType codeType, int id,
                          String code) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    // Null or empty codes are sent as null data. The id is narrowed to a byte, so 200 becomes -56
    // (0xC8), and code bytes use the platform default charset.
    sendCommandWithArgs((byte) 1, (byte) KdsLockKey.getCodeType(codeType), (byte) id, TextUtils.isEmpty(code) ? null : code.getBytes(), callback);
  }

  @Override
  public void deleteLockCode(INetCallback<AlfredLock> callback, AlfredLock.CodeType codeType, int id) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    sendCommandWithArgs((byte) 3, (byte) KdsLockKey.getCodeType(codeType), (byte) id, null, callback);
  }

  @Override
  public void deleteLockCodeSchedule(INetCallback<AlfredLock> callback, AlfredLock.CodeType codeType, int id) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    // The key is found by its source type and slot id, and its schedule type picks the delete
    // command: 13 for weekly and 16 for period. A missing key or any other schedule type is
    // rejected.
    KdsLockKey key = kdsLock.pickUpKey(KdsLockKey.getSourceType(codeType), id);
    if (key != null) {
      byte commandCode;
      if (key.getScheduleType() == Schedule.TYPE_WEEKLY) {
        commandCode = 13;
      } else if (key.getScheduleType() == Schedule.TYPE_PERIOD) {
        commandCode = 16;
      } else {
        if (callback != null) {
          callback.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
        }
        return;
      }

      byte[] payload = new byte[16];
      Arrays.fill(payload, (byte) 0);
      // The schedule ID goes in byte 0 and the code type in byte 1; the other 14 bytes stay zero.
      payload[0] = ((byte) key.getScheduleID());
      payload[1] = ((byte) KdsLockKey.getCodeType(codeType));
      sendCommand(commandCode, payload, new FetchDetailsRequest(callback));
    } else {
      if (callback != null) {
        callback.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
      }
    }
  }

  @Override
  public AlfredBridge getParaentDevice() {
    // Looks up the bridge by the gateway's device ID on every call.
    return DeviceStoreProxy.getInstance().delegate.findBridge(gateway.getDeviceID());
  }

  @Override
  public AlfredLock getAccessDevice() {
    return getLock();
  }

  @Override
  public void getLockCodes(INetCallback<AlfredLock> callback, AlfredLock.CodeType codeType) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    byte[] payload = new byte[16];
    Arrays.fill(payload, (byte) 0);
    payload[0] = (byte) KdsLockKey.getCodeType(codeType);
    byte commandCode;
    // ML2 locks use command 28 and set bytes 1 to 3 to 1, 0xFE and 20 after the code type. Other
    // locks use command 17 with only the code type.
    if (kdsLock.isDeviceML2()) {
      commandCode = 28;
      payload[1] = 1;
      payload[2] = -2;
      payload[3] = 20;
    } else {
      commandCode = 17;
    }
    sendCommand(commandCode, payload, new FetchDetailsRequest(callback));
  }

  @Override
  public void getRemoteState(INetCallback<LockRemoteState> listener) {
    if (rejectIfNoDevice(listener)) {
      return;
    }

    // The lock is nested as the only sub-device of the gateway request, and that gateway request
    // is the only element of the list sent.
    DeviceStatusRequest subReq = new DeviceStatusRequest(kdsLock.getDeviceID(), kdsLock.getType());
    DeviceStatusRequest request = new DeviceStatusRequest(gateway.getDeviceID(), gateway.getType(),
        Collections.singletonList(subReq));
    // The client must actually be a CloudRequestService, because the cast below throws otherwise.
    CloudClient client = ByteCodec.cloudRequestService;
    List<DeviceStatusRequest> requests = Collections.singletonList(request);
    CloudCallback cloudCallback = new CloudCallback() {
      @Override
      public void onSucc(Object data) {
        DeviceStatusResponse resp = (DeviceStatusResponse) data;
        // An empty or missing device list counts as a failed request, while a first entry that
        // cannot be read as DoorLockStatus counts as a malformed response.
        if (resp.getDevices() == null || resp.getDevices().size() == 0) {
          if (listener != null) {
            listener.onError(-1, AlfredError.REQUEST_FAILED.toDescription());
          }
          return;
        }

        DoorLockStatus state = (resp.getDevice(0, DoorLockStatus.class));
        if (state == null) {
          if (listener != null) {
            listener.onError(-1, AlfredError.RESPONSE_ILLEGAL_FORMAT.toDescription());
          }
          return;
        }

        LockRemoteState newState = new LockRemoteState();
        newState.setDeviceID(state.getDeviceID());
        newState.setDeviceType(state.getDeviceType());
        newState.setOnline(state.isOnline());
        newState.setStatus(state.getLockStatus());
        newState.setBleSignal(state.getBleSignal());
        newState.setBleSignalTime(state.getBleSignalTime());
        if (listener != null) {
          listener.onSuccess(newState);
        }
      }

      @Override
      public void onFail(Object data) {
        CloudError errorInfo = (CloudError) data;
        if (listener != null) {
          listener.onError(errorInfo.getCode(), errorInfo.getMsg());
        }
      }
    };

    // Query the status of the gateway and its lock from the cloud
    CloudRequestService service = (CloudRequestService) client;
    JSONObject body = new JSONObject();
    try {
      // If building the array throws JSONException, the body is sent without "devs".
      body.put("devs", service.buildRequestArray(requests));
    } catch (JSONException ignored) {
    }
    String url = service.getBaseUrl() + "/v2/devstatus";
    new PostRequest<>(url).tag(service).upJson(service.buildParams(body))
        .execute(new CloudResponseHandler(service, cloudCallback));
  }

  @Override
  public <V> void setConfig(INetCallback<AlfredLock> callback, AlfredLock.RequestConfig config, V... values) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    // The do/while(false) block lets each unmatched case break out to the single
    // REQUEST_ILLEGAL_PARAMETER report below. Only values[0] is read, and any extra values are
    // ignored.
    do {
      if (null == values || values.length == 0) {
        break;
      }

      // Cases follow the declaration order of RequestConfig
      switch (config.ordinal()) {
        // Ordinal 4 and every ordinal above 7 have no case and fall through to the error.
        case 0:
          if (values[0] instanceof Boolean) {
            byte[] frame = new byte[1];
            frame[0] = (byte) ((boolean) values[0] ? 0x01 : 0x00);
            sendCommandWithData((byte) 5, frame, callback);
            return;
          }
          break;
        case 1:
          if (values[0] instanceof Boolean) {
            byte[] frame = new byte[1];
            // This setting and ordinal 2 send the inverse, so true becomes 0x00 and false becomes
            // 0x01. Ordinals 0 and 3 send 0x01 for true.
            frame[0] = (byte) (!(boolean) values[0] ? 0x01 : 0x00);
            sendCommandWithData((byte) 4, frame, callback);
            return;
          }
          break;
        case 2:
          if (values[0] instanceof Boolean) {
            byte[] frame = new byte[1];
            frame[0] = (byte) (!(boolean) values[0] ? 0x01 : 0x00);
            sendCommandWithData((byte) 6, frame, callback);
            return;
          }
          break;
        case 3:
          if (values[0] instanceof Boolean) {
            byte[] frame = new byte[1];
            frame[0] = (byte) ((boolean) values[0] ? 0x01 : 0x00);
            sendCommandWithData((byte) 7, frame, callback);
            return;
          }
          break;
        case 5:
          if (values[0] instanceof AlfredLockInfo.Voice) {
            AlfredLockInfo.Voice vol = (AlfredLockInfo.Voice) values[0];
            byte[] frame = new byte[]{(byte) vol.toCode()};
            sendCommandWithData((byte) 2, frame, callback);
            return;
          }
          break;
        case 6:
          if (values[0] instanceof AlfredLockInfo.Language) {
            AlfredLockInfo.Language language = (AlfredLockInfo.Language) values[0];
            // The language is sent as the bytes of its enum constant name.
            byte[] frame = language.name().getBytes();
            sendCommandWithData((byte) 1, frame, callback);
            return;
          }
          break;
        case 7:
          // Times before 2000-01-01 00:00:00 UTC are rejected
          if (values[0] instanceof Long && (long) values[0] >= 946684800L) {
            long timestamp = (long) values[0];
            byte[] payload = new byte[4];
            Arrays.fill(payload, (byte) 0); // Reset frame
            System.arraycopy(LockFrameUtils.timestampToBytes(timestamp), 0, payload, 0, 4);
            sendCommandWithData((byte) 3, payload, callback);
            return;
          }
          break;
      }
    } while (false);

    if (callback != null) {
      callback.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
    }
  }

  @Override
  public void setLockCodeSchedule(INetCallback<AlfredLock> callback, AlfredLock.CodeType codeType, int id,
                                  final long startTime, final long endTime) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    byte[] payload = new byte[16];
    Arrays.fill(payload, (byte) 0);
    // Unlike the weekly overload, this layout puts the id in byte 1 and the code type in byte 2,
    // and leaves byte 0 zero.
    payload[1] = (byte) id;
    payload[2] = (byte) KdsLockKey.getCodeType(codeType);

    // The UTC times are shifted by the lock's time zone offset
    long lockTimeZone = kdsLock.getExt().getTimeZone().getRawOffset() / 1000;
    debug("# Lock TimeZone offset seconds: %d", lockTimeZone);
    debug("# Start time: %d (UTC time: %d)", startTime + lockTimeZone, startTime);
    byte[] startTimeBytes = LockFrameUtils.timestampToBytes(startTime + lockTimeZone);
    // The start timestamp begins at byte 3 and the end follows it directly; with 4-byte timestamps
    // they fill bytes 3 to 6 and 7 to 10.
    System.arraycopy(startTimeBytes, 0, payload, 3, startTimeBytes.length);
    debug("# End time: %d (UTC time: %d)", endTime + lockTimeZone, endTime);
    byte[] endTimeBytes = LockFrameUtils.timestampToBytes(endTime + lockTimeZone);
    System.arraycopy(endTimeBytes, 0, payload, 3 + startTimeBytes.length, endTimeBytes.length);

    sendCommand((byte) 14, payload, new FetchDetailsRequest(callback));
  }

  @Override
  public void setLockCodeSchedule(INetCallback<AlfredLock> callback, AlfredLock.CodeType codeType, int id,
                                  final String start, final String end, final boolean[] days) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    byte[] payload = new byte[16];
    Arrays.fill(payload, (byte) 0);
    payload[1] = (byte) KdsLockKey.getCodeType(codeType);
    payload[2] = (byte) id;
    payload[3] = Schedule.getWeekdaysMask(days);
    // Times must be colon-separated hour and minute numbers that fit in a byte, so "08:30" gives
    // bytes 8 and 30. A string without a colon throws ArrayIndexOutOfBoundsException, and a
    // non-numeric part throws NumberFormatException.
    String[] startArray = start.split(":");
    payload[4] = Byte.parseByte(startArray[0]);
    payload[5] = Byte.parseByte(startArray[1]);
    String[] endArray = end.split(":");
    payload[6] = Byte.parseByte(endArray[0]);
    payload[7] = Byte.parseByte(endArray[1]);

    sendCommand((byte) 11, payload, new FetchDetailsRequest(callback));
  }

  @Override
  public void setOperation(INetCallback<AlfredLock> callback, AlfredLock.Operation operate) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    byte[] payload = new byte[16];
    Arrays.fill(payload, (byte) 0);
    // Any operation other than UNLOCK sends 1 in byte 0.
    payload[0] = (byte) (operate == AlfredLock.Operation.UNLOCK ? 0 : 1);
    payload[1] = 4;
    sendCommand((byte) 2, payload, new FetchDetailsRequest(callback));
  }

  @Override
  public void setOperation(INetCallback<AlfredLock> callback, String passcode) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    // The request goes ahead only when isStrongPin returns true; otherwise it is rejected as an
    // illegal parameter.
    if (!LockFrameUtils.isStrongPin(passcode)) {
      if (callback != null) {
        callback.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
      }
      return;
    }

    byte[] pin = passcode.getBytes();
    byte[] payload = new byte[16];
    Arrays.fill(payload, (byte) 0);
    payload[0] = 0;
    payload[1] = 1;
    payload[2] = 0;
    // The PIN length goes in byte 3 and the PIN bytes start at byte 4, so the PIN must fit in the
    // remaining 12 bytes or arraycopy throws IndexOutOfBoundsException.
    payload[3] = (byte) pin.length;
    System.arraycopy(pin, 0, payload, 4, pin.length);
    sendCommand((byte) 2, payload, new FetchDetailsRequest(callback));
  }

  @Override
  public void syncRecords(INetCallback<AlfredLock> callback) {
    if (rejectIfNoDevice(callback)) {
      return;
    }

    byte[] payload = new byte[16];
    Arrays.fill(payload, (byte) 0);
    byte commandCode;
    // ML2 locks get command 25 with bytes 0 and 1 set to 1 and 3, plus the shorts 0 and 19 in
    // bytes 2 to 5. Other locks get command 4 with bytes 0 and 1 set to 0 and 19.
    if (kdsLock.isDeviceML2()) {
      commandCode = 25;
      payload[0] = 1;
      payload[1] = 3;
      System.arraycopy(ByteCodec.shortToBytes((short) 0), 0, payload, 2, 2);
      System.arraycopy(ByteCodec.shortToBytes((short) 19), 0, payload, 4, 2);
    } else {
      commandCode = 4;
      payload[0] = 0;
      payload[1] = 19;
    }
    // The task is built here and submitted directly with an explicit 45000 ms timeout.
    submit(new BaseLockTask.CommandTask(commandCode, RequestFrameBuilder.buildRequestFrame(commandCode, payload), 45000L, new FetchDetailsRequest(callback)));
  }

}
