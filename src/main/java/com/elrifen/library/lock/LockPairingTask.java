/*
 * Pairs a BLE door lock with the cloud by running an ordered list of steps one at a time, each
 * started by stepRunner on a task posted 500 ms after the previous step moved on. initSteps fills
 * the list and records the indices of the steps that matter; initCallback starts the run at step 0
 * and arms a 90-second timeout. Steps move on through nextStep when they succeed and report
 * failures through postErrorTask, after which errorHandler aborts on a critical step or skips
 * ahead on any other. Link events reach the run through the onLock callbacks, which act only at
 * connectStep or, for a dropped link, before bindStep. A finished run copies the lock's SystemID
 * and passwords into the result before finish and disconnect.
 */
package com.elrifen.library.lock;

import android.os.SystemClock;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.DevicePlatform;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.device.DeviceUnbinder;
import com.elrifen.library.device.LockInquiry;
import com.elrifen.library.device2.AuthApi;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.DeviceApi;
import com.elrifen.library.device2.GuardedJsonCallback;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.log.ValueTask;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockAccessData;
import com.elrifen.library.model.DeviceType;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LockPairingTask
        extends BaseLockConnection {
    /**
     * Steps in run order; currentStep, connectStep and the other step fields all hold indices into
     * this list.
     */
    public List<Step> steps;
    /**
     * currentStep is -1 when idle, finished or aborted, and otherwise the index of the step
     * running or about to run; callbacks compare it with the step indices to tell whether they
     * still belong to that step. retryCount is reset by nextStep and only counted by
     * reconstructDevices.
     */
    public int currentStep, retryCount;
    /**
     * Base for elapsedTime; initCallback sets it one second ahead of the clock, so elapsedTime
     * starts near -1000 ms.
     */
    public long stepStartTime;
    /**
     * First key code handed to initCallback; checkMasterCode packs it into the binding request
     * sent to the lock.
     */
    public String adminCode;

    /**
     * Indices returned by addStep: with the order in initSteps, connectStep is 0, mastercodeStep 1
     * and systemIdStep 2, and a failure at any of them aborts the run.
     */
    public int connectStep, mastercodeStep, systemIdStep;
    /**
     * With the same order these come to authStep 7, bindStep 19, updateInfoStep 20 and
     * reconstructStep 22; the first three are also critical in errorHandler.
     */
    public int authStep, bindStep, updateInfoStep, reconstructStep;

    public AlfredBleDevice device;
    /**
     * Created by initCallback and registered in the device store; abort removes it from the store
     * and sets this field to null.
     */
    public KdsLock lock;

    /**
     * Shared device store; initCallback adds the new lock to its list and abort removes it again
     * by did.
     */
    public DeviceStoreProxy lockManager;

    /**
     * Builds the step list at once, but nothing runs until initCallback is executed; until then
     * currentStep stays -1, so the BLE callbacks match no step.
     */
    public LockPairingTask(AlfredBleDevice device) {
        super(device.getDeviceID());

        this.device = device;
        this.lock = null;

        lockManager = DeviceStoreProxy.getInstance();
        initSteps();
    }

    /**
     * Starts the pairing run. Only keyCodes[0] is read; an empty array throws
     * ArrayIndexOutOfBoundsException before any state changes.
     */
    public final VarargsTask<String> initCallback = new VarargsTask<String>() {
        @Override
        public void execute(String... keyCodes) {
            adminCode = keyCodes[0];
            // The new lock enters the store before any BLE work, which is why abort has to take it
            // out again on failure.
            lock = new KdsLock(device);
            lockManager.delegate.getKdsLocks().add(lock);

            // Example: if the clock reads 10000 ms here, stepStartTime becomes 11000 and the first
            // stepRunner, posted 500 ms later, sees an elapsedTime of about -500 ms.
            stepStartTime = SystemClock.elapsedRealtime() + 1000L;
            retryCount = 0;
            currentStep = 0;
            postTask(500L, stepRunner);
            // The timeout is posted here once, independent of how far the steps get.
            postTask(90000L, pairingTimeout);
        }
    };

    public final Runnable pairingTimeout = new Runnable() {
        @Override
        public void run() {
            // Past updateInfoStep the cloud already holds the bind and the device info, so only
            // the key upload, store reload or finish remain and the run ends as paired, the same
            // way finishPairing ends it. Example: currentStep 21 (updateLockKeys) finishes;
            // currentStep 19 (bindDevice) aborts with REQUEST_TIMEOUT.
            if (currentStep > updateInfoStep) {
                removePostTasks();
                currentStep = -1;

                if (getResult() instanceof AlfredLockAccessData) {
                    AlfredLockAccessData lockAccess = (AlfredLockAccessData) getResult();
                    lockAccess.setSystemID(lock.getExt().getSystemIDString());
                    lockAccess.setPassword1(lock.getExt().getPassword1String());
                    lockAccess.setPassword2(lock.getExt().getPassword2String());
                }

                finish();
                connectionManager.disconnect();
            } else abort(AlfredError.REQUEST_TIMEOUT);
        }
    };

    private final Runnable nextTask = new Runnable() {
        @Override
        public void run() {
            nextStep();
        }
    };

    /**
     * Runs the step at currentStep. Once elapsedTime reaches 90000 ms it only logs and runs
     * nothing, leaving the end of the run to pairingTimeout.
     */
    public final Runnable stepRunner = new Runnable() {
        @Override
        public void run() {
            if (elapsedTime() >= 90000L) {
                error("### Now pairing was timeout, skip!!!");
            } else {
                trace("### Step%d processing ... [TS: %dms]", currentStep, elapsedTime());

                try {
                    steps.get(currentStep).run();
                } catch (Exception e) {
                    // An exception thrown while a step starts, such as the oversized admin code in
                    // checkMasterCode, becomes INTERNAL_ERROR and is then handled like any other
                    // failure of that step; exceptions inside later callbacks do not pass through
                    // this try.
                    postErrorTask(AlfredError.INTERNAL_ERROR);
                }
            }
        }
    };

    /**
     * Decides what a failure means. A negative currentStep or one of the critical steps (connect,
     * mastercode, systemId, auth, bind, updateInfo) aborts the run; any other step is skipped, for
     * example a failed getModelNumber at step 3 goes on to step 4 after 500 ms. Skipping
     * increments currentStep directly, so unlike nextStep it leaves retryCount as it was.
     */
    public final ValueTask<AlfredError> errorHandler = new ValueTask<AlfredError>() {
        @Override
        public void handle(AlfredError error) {
            warn("### Step%d on error, for reason \"%s\"! [TS: %dms]",
                    currentStep, error.toDescription(), elapsedTime());

            final int step = currentStep;
            if (step < 0 || step == connectStep || step == mastercodeStep || step == systemIdStep ||
                    step == authStep || step == bindStep || step == updateInfoStep) {
                abort(error);
            } else {
                trace("## The process will be continue ...");
                currentStep++;
                postTask(500L, stepRunner);
            }

            // Clears the error slot that postErrorTask wrote, once this error has been handled.
            value = null;
        }
    };

    /**
     * Milliseconds since stepStartTime; negative for about the first second after initCallback
     * because of the one-second offset.
     */
    public final long elapsedTime() {
        return SystemClock.elapsedRealtime() - stepStartTime;
    }

    /**
     * Ends the run as failed: currentStep -1 makes late callbacks miss every step check, the link
     * is closed, and the lock that initCallback created is taken out of the store by its did. The
     * null check covers an abort before initCallback ran or after a previous abort.
     */
    public final void abort(AlfredError error) {
        removePostTasks();
        currentStep = -1;

        fail(error);
        connectionManager.disconnect();

        if (lock != null) {
            lockManager.delegate.removeKdsLock(lock.getDid());
        }
        lock = null;
    }

    /**
     * Failures reach errorHandler 500 ms later rather than inside the BLE or cloud callback that
     * saw them. The handler has a single value slot, so a second error posted before the first is
     * handled replaces it.
     */
    public final void postErrorTask(AlfredError error) {
        errorHandler.value = error;
        postTask(500L, errorHandler);
    }

    /**
     * Advances only while the connect step is waiting, so a later reconnect does not move the step
     * counter.
     */
    @Override
    public final void onLockConnected(DeviceInfo bleLock) {
        if (currentStep == connectStep) nextStep();
    }

    @Override
    public final void onLockDisconnected(DeviceInfo bleLock) {
        // Losing the BLE link between connecting and binding fails the current step. After
        // bindStep the change is ignored, because the remaining steps are cloud calls.
        if (currentStep > connectStep && currentStep < bindStep) {
            postErrorTask(AlfredError.CONNECTION_DISCONNECTED);
        }
    }

    /**
     * Errors reported outside the connect step are not handled here.
     */
    @Override
    public final void onLockError(DeviceInfo bleLock, AlfredError error) {
        if (currentStep == connectStep) postErrorTask(error);
    }

    @Override
    public final void onLockStateChanged(DeviceInfo bleLock) {
        // A lock that connects in update mode while still connecting is reported as
        // CONNECTION_ON_UPDATE_MODE.
        if (currentStep == connectStep) postErrorTask(AlfredError.CONNECTION_ON_UPDATE_MODE);
    }


    /*+--------------------------------------------------+
      |       初始化配对的各个步骤列表(按功能分类序列)     |
      |                                                  |
      |                                                  |
      +--------------------------------------------------+*/
    public final void initSteps() {
        // addStep returns ++currentStep, so counting from -1 gives the first step index 0 and each
        // index equals the step's position in steps.
        currentStep = -1;
        steps = new ArrayList<>();
        /*+----------------------------+
          |          数据设定和读取      |
          |                            |
          |                            |
          +----------------------------+*/
        connectStep = addStep(this::connectDevice);
        // checkMasterCode runs right after connecting; it fetches password2, which
        // updateDeviceInfo uploads later.
        mastercodeStep = addStep(this::checkMasterCode);
        systemIdStep = addStep(this::getSystemID);

        // *** read software revision version.
        addStep(this::getModelNumber);
        addStep(this::getFirmwareRev);
        addStep(this::getHardwareRev);
        addStep(this::getSoftwareRev);
        // authenticate passes the SystemID stored by getSystemID, so it has to stay after
        // systemIdStep.
        authStep = addStep(this::authenticate);

        // *** read ml2-lock-base information.
        addStep(this::getLockBaseInfo);
        addStep(this::getParameterInfo);

        addStep(this::setTime);

        // *** get all server-code/key info.
        addStep(this::getPinKeys);
        addStep(this::getFingerprints);
        addStep(this::getAccessCards);
        addStep(this::getFaceIds);
        addStep(this::getSchedules);

        //set support report_api.
        addStep(this::setReportApi);

        // unbindDevice runs before bindDevice, so a lock that is already bound is released before
        // it is bound again.
        addStep(this::unbindDevice);
        addStep(this::turnOffPowerSave);

        /*+----------------------------+
          |          数据组合和返回      |
          |                            |
          |                            |
          +----------------------------+*/
        bindStep = addStep(this::bindDevice);
        // updateInfoStep is the threshold after which pairingTimeout finishes the run instead of
        // aborting it.
        updateInfoStep = addStep(this::updateDeviceInfo);
        addStep(this::updateLockKeys);
        // reconstructStep is checked in the callbacks of reconstructDevices to drop replies that
        // arrive after the run has moved on.
        reconstructStep = addStep(this::reconstructDevices);

        // finishPairing has to stay last; it ends the run instead of calling nextStep.
        addStep(this::finishPairing);
        // Reset so that, until initCallback sets step 0, the BLE callbacks and errorHandler see no
        // running step.
        currentStep = -1;
    }

    /**
     * One pairing action; something must later call nextStep or postErrorTask for it, otherwise
     * the run waits until pairingTimeout.
     */
    public interface Step {
         void run();
    }

    /**
     * Gives LockSyncCallback, the continuation after the cloud bind, its pairing task.
     */
    public final class SyncStep {
        public final LockPairingTask owner = LockPairingTask.this;
    }

    @SuppressWarnings("all")
    public final int addStep(Step step) {
        steps.add(step);
        return ++currentStep;
    }

    /**
     * Resets retryCount, moves to the next index and schedules stepRunner 500 ms later.
     */
    public final void nextStep() {
        retryCount = 0;
        currentStep++;

        postTask(500L, stepRunner);
    }


    /*+--------------------------------------------------+
      |          数据设定和读取
      |
      +--------------------------------------------------+*/
    public final void connectDevice() {
        // This step never calls nextStep itself: onLockConnected advances it, while onLockError
        // and onLockStateChanged fail it.
        trace("## Step%d. Try to connect to device ...", currentStep);

        connectLock(lock.getBleLock());
    }

    /**
     * Makes sure the lock uses report API 1, the value updateDeviceInfo uploads and registers
     * notifications with. ML2 locks are set to 1 locally without sending anything; locks whose
     * functions lack report-API support keep their current value, and a lock already on 1 needs
     * nothing.
     */
    public final void setReportApi() {
        // TODO: use ml2 default first integer.
        if (lock.isDeviceML2()) {
            trace("## Step%d. ML2 lock report api always 1", currentStep);

            lock.getExt().setReportAPI(1);
            nextStep();
            return;
        }

        trace("## Step%d. current lock report api is %d", currentStep, lock.getExt().getReportAPI());
        if (!lock.getLockFunctions().isSupportReportAPI()) {
            warn("## Step%d. not support change lock report api, skip!", currentStep);

            nextStep();
            return;
        }

        trace("## Step%d. support change lock report api", currentStep);
        if (lock.getExt().getReportAPI() == 1) {
            trace("## Step%d. no need to change lock report api", currentStep);

            nextStep();
        } else {
            // This branch does not call nextStep; moving on is left to the reply handler, which
            // receives this pairing task.
            postTask(500L, new Runnable() {
                @Override
                public void run() {
                    trace("## Step%d. try to change lock report api ...", currentStep);
                    ReportApiCallback handler = new ReportApiCallback(LockPairingTask.this);
                    connectionManager.debug("Set report api " + 1);
                    // Command -127 with payload 1 switches the lock to report API 1.
                    // ReportApiCallback handles the reply.
                    connectionManager.sendSized((byte) -127, new byte[]{(byte) 1}, handler);
                }
            });
        }
    }

    @SuppressWarnings("all")
    public final void authenticate() {
        // A non-empty secondary key means the authenticator already holds password3, so the
        // exchange is skipped; a null or empty key runs it with the stored SystemID.
        byte[] password3 = connectionManager.authenticator.secondaryKey;
        if (password3 != null && password3.length > 0) {
            trace("## Step%d. Do authentication has done, skip!", currentStep);
            nextStep();
        } else {
            trace("## Step%d. try to do authentication ...", currentStep);
            // A failed exchange aborts the run, because authStep is critical.
            connectionManager.authenticate(lock.getExt().getSystemID(), new AlfredCallback() {
                @Override
                public void onFail(Object data) {
                    AlfredError error = (AlfredError) data;
                    warn("## Step%d. try to do authentication failed!", currentStep);
                    postErrorTask(error);
                }

                @Override
                public void onSucc(Object data) {
                    trace("## Step%d. we got password3", currentStep);
                    nextStep();
                }
            });
        }
    }

    /**
     * Reads the standard Bluetooth System ID characteristic (0x2A23) and stores its raw bytes;
     * authenticate and the cloud upload both use them, and a failure aborts because systemIdStep
     * is critical.
     */
    public final void getSystemID() {
        trace("## Step%d. Try to get SystemID ...", currentStep);

        connectionManager.readCharacteristic("00002a23-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public void onFail(Object data) {
                AlfredError error = (AlfredError) data;
                error("## Step%d. Get SystemID failed!(%s)", currentStep, error.toDescription());
                postErrorTask(error);
            }

            @Override
            public void onSucc(Object data) {
                byte[] value = (byte[]) data;
                trace("## Step%d. We got systemID \"%s\"", currentStep, ByteCodec.bytesToHex(value));

                lock.getExt().setSystemID(value);
                nextStep();
            }
        });
    }

    /**
     * Sends the admin code to the lock and keeps the password2 it returns on success. A failure
     * aborts, since mastercodeStep is critical.
     */
    public final void checkMasterCode() {
        trace("## Step%d. Try to check mastercode ...", currentStep);

        AlfredCallback callback = new AlfredCallback() {
            @Override
            public void onFail(Object data) {
                AlfredError error = (AlfredError) data;
                error("## Step%d. Check mastercode failed!(%s)", currentStep, error.toDescription());
                postErrorTask(error);
            }

            @Override
            public void onSucc(Object data) {
                byte[] value = (byte[]) data;
                trace("## Step%d. We got password2", currentStep);

                lock.getExt().setPassword2(value);
                // isBound reflects the state from before this run's unbind and bind steps; for
                // such a lock password2 is posted to the postinfo endpoint right away, and that
                // request is not awaited and does not affect the run.
                if (lock.isBound()) {
                    warn("Current device is rebinding, update password2 data!");
                    DeviceApi api = ByteCodec.deviceApi;
                    String deviceID = lock.getDeviceID();
                    Map<String, ?> info = Collections.singletonMap(
                            "password2", lock.getExt().getPassword2String());
                    JSONObject object = new JSONObject();
                    try {
                        object.put("deviceid", deviceID);
                        for (String key : info.keySet()) {
                            object.put(key, info.get(key));
                        }
                    } catch (JSONException ignored) {
                    }
                    String url = api.getBaseUrl() + "/v3/dev/postinfo";
                    new PostRequest<>(url).tag(api).upJson(api.buildParams(object))
                            .execute(new GuardedJsonCallback(api, null));
                }

                nextStep();
            }
        };

        connectionManager.trace("APP binding request with admin codes");
        // 16-byte packet: code length, code bytes, then md5-hex padding
        byte[] codeBytes = adminCode.getBytes();
        byte[] packet = new byte[16];
        Arrays.fill(packet, (byte) 0);
        packet[0] = (byte) codeBytes.length;
        System.arraycopy(codeBytes, 0, packet, 1, codeBytes.length);
        // The filler is the MD5 of the current uptime written in decimal, so it differs from one
        // run to the next.
        byte[] seed = String.valueOf(SystemClock.elapsedRealtime()).getBytes();
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String padding = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(seed);
            byte[] hash = digest.digest();
            char[] hex = new char[32];
            int pos = 0;
            for (int index = 0; index < 16; index++) {
                byte b = hash[index];
                // Each hash byte becomes two lowercase hex characters, high nibble first, turning
                // the 16-byte digest into 32 characters of which at most 15 are used.
                hex[pos++] = hexDigits[b >>> 4 & 0xf];
                hex[pos++] = hexDigits[b & 0xf];
            }
            padding = new String(hex);
        } catch (Exception ignored) {
        }
        // Example: admin code "12345678" gives packet[0] = 8, the code in bytes 1 to 8, offset 9,
        // and the first 7 hex characters of the digest in bytes 9 to 15. A code of more than 15
        // bytes makes the arraycopy above throw, which stepRunner turns into INTERNAL_ERROR.
        int offset = codeBytes.length + 1;
        System.arraycopy(padding.getBytes(), 0, packet, offset, 16 - offset);
        // ErrorOnlyCallback and AuthResponseHandler both wrap the same callback, so success or
        // failure from either path arrives in its onSucc or onFail.
        connectionManager.request((byte) 19, packet, new ErrorOnlyCallback(connectionManager, callback),
                (byte) 8, new AuthResponseHandler(connectionManager, callback));
    }

    /**
     * Reads the standard Model Number String characteristic (0x2A24); failure is not critical, so
     * the run goes on without a model number.
     */
    public final void getModelNumber() {
        trace("## Step%d. try to get ModelNumber ...", currentStep);

        connectionManager.readCharacteristic("00002a24-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public void onFail(Object data) {
                AlfredError error = (AlfredError) data;
                warn("## Step%d. Get ModelNumber failed!", currentStep);
                postErrorTask(error);
            }

            @Override
            public void onSucc(Object data) {
                String modelNum = ByteCodec.toPrintableString((byte[]) data);
                trace("## Step%d. We got ModelNumber: %s", currentStep, modelNum);
                // The pattern "\\s*" removes every whitespace character, so " ML 2 " becomes
                // "ML2".
                trace("## Step%d. ModelNumber convert to \"%s\"", currentStep, modelNum = modelNum.replaceAll("\\s*", ""));

                lock.getExt().setModelNumber(modelNum);
                nextStep();
            }
        });
    }

    public final void getFirmwareRev() {
        trace("## Step%d. try to get FirmwareRev ...", currentStep);

        // Cypress locks carry the firmware version inside the software revision string, which
        // getSoftwareRev splits, so the Firmware Revision String characteristic (0x2A26) is only
        // read on other platforms.
        if (lock.getExt().getPlatform() == DevicePlatform.Cypress) {
            warn("CYPRESS lock will get FirmwareRev in Software, skip!");
            nextStep();
            return;
        }

        connectionManager.readCharacteristic("00002a26-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public void onFail(Object data) {
                AlfredError error = (AlfredError) data;
                warn("## Step%d. Get FirmwareRev failed!", currentStep);

                postErrorTask(error);
            }

            @Override
            public void onSucc(Object data) {
                String firmVer = ByteCodec.toPrintableString((byte[]) data);
                trace("## Step%d. We got FirmwareRev: %s", currentStep, firmVer);

                lock.getExt().setFirmwareVer(firmVer);
                nextStep();
            }
        });
    }

    /**
     * Reads the standard Hardware Revision String characteristic (0x2A27); failure is skipped like
     * the other revision reads.
     */
    public final void getHardwareRev() {
        trace("## Step%d. try to get HardwareRev ...", currentStep);

        connectionManager.readCharacteristic("00002a27-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public void onFail(Object data) {
                AlfredError error = (AlfredError) data;
                warn("## Step%d. Get HardwareRev failed!", currentStep);

                postErrorTask(error);
            }

            @Override
            public void onSucc(Object data) {
                String hardVer = ByteCodec.toPrintableString((byte[]) data);
                trace("## Step%d. We got HardwareRev: %s", currentStep, hardVer);

                lock.getExt().setHardwareVer(hardVer);
                nextStep();
            }
        });
    }

    /**
     * Reads the standard Software Revision String characteristic (0x2A28); what gets stored
     * depends on the platform.
     */
    public final void getSoftwareRev() {
        trace("## Step%d. try to get SoftwareRev ...", currentStep);

        connectionManager.readCharacteristic("00002a28-0000-1000-8000-00805f9b34fb", new AlfredCallback() {
            @Override
            public void onFail(Object data) {
                AlfredError error = (AlfredError) data;
                warn("## Step%d. Get SoftwareRev failed!", currentStep);

                postErrorTask(error);
            }

            @Override
            public void onSucc(Object data) {
                String softVer = ByteCodec.toPrintableString((byte[]) data);
                trace("## Step%d. We got SoftwareRev: %s", currentStep, softVer);

                // TI locks keep the whole string. Cypress strings are split on "-": "1.2-3.4"
                // gives software "1.2" and firmware "3.4", a string without "-" becomes the
                // software version, and three or more parts set nothing. Other platforms store
                // nothing here.
                if (lock.getExt().getPlatform() == DevicePlatform.TI) {
                    lock.getExt().setSoftwareVer(softVer);
                }

                if (lock.getExt().getPlatform() == DevicePlatform.Cypress) {
                    String[] items = softVer.split("-");
                    if (items.length == 1) {
                        lock.getExt().setSoftwareVer(softVer);
                    } else if (items.length == 2) {
                        lock.getExt().setSoftwareVer(items[0]);
                        lock.getExt().setFirmwareVer(items[1]);
                    }
                }

                nextStep();
            }
        });
    }

    /**
     * Stores the raw base-info bytes through lock.setBaseInfo; failure is not critical.
     */
    public final void getLockBaseInfo() {
        trace("## Step%d. try to get lock base info ...", currentStep);

        connectionManager.getBaseInfo(new AlfredCallback() {
            @Override
            public void onFail(Object data) {
                AlfredError error = (AlfredError) data;
                warn("## Step%d. get lock base info failed!", currentStep);
                postErrorTask(error);
            }

            @Override
            public void onSucc(Object data) {
                byte[] value = (byte[]) data;
                trace("## Step%d. We got lock base successfully", currentStep);

                lock.setBaseInfo(value);
                nextStep();
            }
        });
    }

    /**
     * Only ML2 locks are asked, for parameter -125, and the reply is stored under that same
     * parameter number; other locks skip.
     */
    public final void getParameterInfo() {
        trace("## Step%d. try to get lock parameter info ...", currentStep);

        if (lock.isDeviceML2()) {
            connectionManager.checkParameter(-125, new AlfredCallback() {
                @Override
                public void onFail(Object data) {
                    AlfredError error = (AlfredError) data;
                    warn("## Step%d. get lock parameter info failed!", currentStep);
                    postErrorTask(error);
                }

                @Override
                public void onSucc(Object data) {
                    byte[] value = (byte[]) data;
                    trace("## Step%d. We got lock parameter successfully", currentStep);

                    lock.setParameterInfo((byte) -125, value);
                    nextStep();
                }
            });
        } else {
            warn("Only ML2 device need to get lock parameter info, skip!");

            nextStep();
        }
    }

    @SuppressWarnings("all")
    public final void setTime() {
        // Sets the lock clock to LockFrameUtils.localTimeSeconds(); failure is skipped like the
        // other non-critical steps.
        trace("## Step%d. try to set time ...", currentStep);
        connectionManager.setTime(LockFrameUtils.localTimeSeconds(), new AlfredCallback() {
            @Override
            public void onFail(Object data) {
                AlfredError error = (AlfredError) data;
                warn("## Step%d. set time failed!", currentStep);
                postErrorTask(error);
            }

            @Override
            public void onSucc(Object data) {
                trace("## Step%d. try to set time successfully", currentStep);

                nextStep();
            }
        });
    }

    /*+------------------------------------+
      |    MORE HELPING CODE OF GET-KEYS    |
      +------------------------------------+*/
    public final void getPinKeys() {
        // Reads the stored keys through LockInquiry with type byte 1 and the lock's time zone.
        // Progress reports update the lock's maximum key counts, and the result is appended to the
        // ext key list that the next steps extend and updateLockKeys uploads. Locks without
        // support skip.
        trace("## Step%d. try to get lock pin-keys ...", currentStep);

        if (lock.isSupportPinKey()) {
            LockInquiry.getInstance(lock.getModel(), lock.getExt().getTimeZone(), (byte) 1)
                    .startInquiry(new LockInquiry.InquiryCallback() {
                                      @Override
                                      public void onProgress(int total, int countNow) {
                                          lock.setMaxKeySupportNumber(total, countNow);
                                      }

                                      @Override
                                      public void onFail(Object data) {
                                          AlfredError error = (AlfredError) data;
                                          warn("## Step%d. get lock pin-keys failed!", currentStep);
                                          postErrorTask(error);
                                      }

                                      @Override
                                      public void onSucc(Object data) {
                                          List list = (List) data;
                                          trace("## Step%d. try to get lock pin-keys successfully", currentStep);
                                          lock.getExt().getKeys().addAll(list);
                                          nextStep();
                                      }
                                  }
                    );


        } else {
            warn("Current lock is not support pin-keys, skip!");
            nextStep();
        }
    }

    public final void getFingerprints() {
        // Same flow as getPinKeys with type byte 2; the results join the same key list.
        trace("## Step%d. try to get lock fingerprints ...", currentStep);

        if (lock.isSupportFingerprint()) {
            LockInquiry.getInstance(lock.getModel(), lock.getExt().getTimeZone(), (byte) 2)
                    .startInquiry(new LockInquiry.InquiryCallback() {
                                      @Override
                                      public void onProgress(int total, int countNow) {
                                          lock.setMaxKeySupportNumber(total, countNow);
                                      }

                                      @Override
                                      public void onFail(Object data) {
                                          AlfredError error = (AlfredError) data;
                                          warn("## Step%d. get lock fingerprints failed!", currentStep);
                                          postErrorTask(error);
                                      }

                                      @Override
                                      public void onSucc(Object data) {
                                          List list = (List) data;
                                          trace("## Step%d. try to get lock fingerprints successfully", currentStep);
                                          lock.getExt().getKeys().addAll(list);
                                          nextStep();
                                      }
                                  }
                    );


        } else {
            warn("Current lock is not support fingerprints, skip!");
            nextStep();
        }
    }

    public final void getAccessCards() {
        // Same flow as getPinKeys with type byte 3; the results join the same key list.
        trace("## Step%d. try to get lock access cards ...", currentStep);

        if (lock.isSupportAccessCard()) {
            LockInquiry.getInstance(lock.getModel(), lock.getExt().getTimeZone(), (byte) 3)
                    .startInquiry(new LockInquiry.InquiryCallback() {
                                      @Override
                                      public void onProgress(int total, int countNow) {
                                          lock.setMaxKeySupportNumber(total, countNow);
                                      }

                                      @Override
                                      public void onFail(Object data) {
                                          AlfredError error = (AlfredError) data;
                                          warn("## Step%d. get lock access cards failed!", currentStep);
                                          postErrorTask(error);
                                      }

                                      @Override
                                      public void onSucc(Object data) {
                                          List list = (List) data;
                                          trace("## Step%d. try to get lock access cards successfully", currentStep);

                                          lock.getExt().getKeys().addAll(list);
                                          nextStep();
                                      }
                                  }
                    );

        } else {
            warn("Current lock is not support access cards, skip!");
            nextStep();
        }
    }

    public final void getFaceIds() {
        // Same flow as getPinKeys with type byte 8; the results join the same key list.
        trace("## Step%d. try to get lock face IDs ...", currentStep);

        if (lock.isSupportFaceID()) {
            LockInquiry.getInstance(lock.getModel(), lock.getExt().getTimeZone(), (byte) 8)
                    .startInquiry(new LockInquiry.InquiryCallback() {
                                      @Override
                                      public void onProgress(int total, int countNow) {
                                          lock.setMaxKeySupportNumber(total, countNow);
                                      }

                                      @Override
                                      public void onFail(Object data) {
                                          AlfredError error = (AlfredError) data;
                                          warn("## Step%d. get lock face IDs failed!", currentStep);
                                          postErrorTask(error);
                                      }

                                      @Override
                                      public void onSucc(Object data) {
                                          List list = (List) data;
                                          trace("## Step%d. try to get lock face IDs successfully", currentStep);
                                          lock.getExt().getKeys().addAll(list);
                                          nextStep();
                                      }
                                  }
                    );

        } else {
            warn("Current lock is not support face IDs, skip!");
            nextStep();
        }
    }

    public final void getSchedules() {
        // ML2 locks skip this step; others read schedules with type byte 0 and attach them to the
        // keys collected by the four key steps before it.
        trace("## Step%d. try to get lock schedules ...", currentStep);
        if (lock.isDeviceML2()) {
            warn("ML2 device has got lock schedules before, skip!");
            nextStep();
        } else {
            LockInquiry.getInstance(lock.getModel(), lock.getExt().getTimeZone(), (byte) 0)
                    .startScheduleInquiry(new LockInquiry.InquiryCallback() {
                        @Override
                        public void onProgress(int total, int countNow) {
                        }

                        @Override
                        public void onFail(Object data) {
                            AlfredError error = (AlfredError) data;
                            warn("## Step%d. get lock schedules failed!", currentStep);
                            postErrorTask(error);
                        }

                        @Override
                        public void onSucc(Object data) {
                            List list = (List) data;
                            trace("## Step%d. try to get lock schedules successfully", currentStep);

                            // The array is sized to the list so toArray fills it in place; null
                            // entries are passed over in the matching below.
                            KdsLockKey[] keys = new KdsLockKey[list.size()];
                            Arrays.fill(keys, null);
                            lock.setLocalKeySchedules((KdsLockKey[]) list.toArray(keys));

                            trace("## %s", LockFrameUtils.formatKeys(lock.getLocalKeySchedules(), lock.getExt().getTimeZone()));

                            // Each collected key takes the schedule of the first schedule entry
                            // equal to it, converted with the lock's time zone; keys without a
                            // match are left unchanged.
                            for (KdsLockKey key : lock.getExt().getKeys()) {
                                for (KdsLockKey scheduledKey : lock.getLocalKeySchedules()) {
                                    if (scheduledKey != null && key.equals(scheduledKey)) {
                                        Schedule schedule = scheduledKey.getSchedule(lock.getExt().getTimeZone());
                                        trace("## %s inserts a schedule \"%s\"",
                                                key.printName(), schedule.getScheduleString());
                                        key.setSchedule(schedule);
                                        break;
                                    }
                                }
                            }

                            nextStep();
                        }
                    }
            );
        }
    }

    /*+----------------------------+
      |          数据组合和返回      |
      |                            |
      |                            |
      +----------------------------+*/
    public final void finishPairing() {
        // Ends the run as successful: currentStep -1 stops further step handling, and if the
        // result object is an AlfredLockAccessData it receives the SystemID and both passwords as
        // strings before finish.
        removePostTasks();
        currentStep = -1;
        if (getResult() instanceof AlfredLockAccessData) {
            AlfredLockAccessData lockAccess = (AlfredLockAccessData) getResult();
            lockAccess.setSystemID(lock.getExt().getSystemIDString());
            lockAccess.setPassword1(lock.getExt().getPassword1String());
            lockAccess.setPassword2(lock.getExt().getPassword2String());
        }

        finish();
        connectionManager.disconnect();
    }

    public final void updateLockKeys() {
        // A null or empty key list skips the upload. An upload failure is REQUEST_FAILED on a
        // non-critical step, so the run still reaches reconstructDevices.
        if (lock.getExt().getKeys() == null || lock.getExt().getKeys().size() == 0) {
            nextStep();
        } else {
            trace("# Step%d. Try to update lock keys ...", currentStep);

            ByteCodec.deviceApi.postKeys(lock.getDid(), lock.getDeviceID(), lock.getExt().getKeys(),
                    null, new CloudCallback() {
                        @Override
                        public void onFail(Object data) {
                            postErrorTask(AlfredError.REQUEST_FAILED);
                        }

                        @Override
                        public void onSucc(Object data) {
                            nextStep();
                        }
                    });
        }
    }

    public final void reconstructDevices() {
        // Reloads the device store. A failure retries this step after 500 ms without nextStep, so
        // retryCount grows: failures 1 to 3 retry and the fourth moves on, giving at most four
        // loads. Replies arriving when currentStep is no longer reconstructStep, for example after
        // abort or timeout, are only logged.
        trace("# Step%d. Try to reconstructDevices ...", currentStep);

        DeviceStoreProxy.getInstance().delegate.load(new ResultCallback() {
            @Override
            public void onFail(Object data) {
                if (currentStep != reconstructStep) {
                    error("reconstructDevices returned in unexpected Step%d!!!", currentStep);
                } else if (++retryCount > 3) {
                    nextStep();
                } else {
                    // retry the same step
                    postTask(500L, stepRunner);
                }
            }

            @Override
            public void onSucc(Object data) {
                if (currentStep != reconstructStep) {
                    error("reconstructDevices returned in unexpected Step%d!!!", currentStep);
                } else nextStep();
            }
        });
    }


    @SuppressWarnings("all")
    public final void bindDevice() {
        // Binds the device ID as a door lock on the cloud, then posts deviceId, mac and type to
        // /v1/bind with LockSyncCallback, which reaches this task through SyncStep. This method
        // never calls nextStep, and a failed first call aborts because bindStep is critical.
        trace("# Step%d. try to bind device ...", currentStep);

        ByteCodec.deviceApi.bindDevice(lock.getDeviceID(), DeviceType.DOOR_LOCK, new CloudCallback() {
            @Override
            public void onFail(Object data) {
                postErrorTask(AlfredError.REQUEST_FAILED);
            }

            @Override
            public void onSucc(Object data) {
                final KdsLockBean bean = (KdsLockBean) data;
                AuthApi api = ByteCodec.authApi;
                // The bind reply re-keys the local lock to the cloud's did and moves on.
                CloudCallback tokenCallback = new LockSyncCallback(new SyncStep(), bean);

                JSONObject object = new JSONObject();
                try {
                    object.put("deviceId", bean.getDeviceID());
                    object.put("mac", bean.getMac());
                    object.put("deviceType", DeviceType.DOOR_LOCK.toValue());
                } catch (JSONException ignored) {
                }
                String url = api.getBaseUrl() + "/v1/bind";
                new PostRequest<>(url).tag(api).upJson(api.buildParams(object))
                        .execute(tokenCallback);
            }
        });
    }

    public final void updateDeviceInfo() {
        // Uploads everything gathered over the BLE steps in one postinfo call; philipscompatible
        // is sent as 1 or 0 and insidelock as 1. REQUEST_FAILED here aborts, since updateInfoStep
        // is critical.
        trace("# Step%d. try to update device info ...", currentStep);

        Map<String, Object> info = new HashMap<>();
        info.put("bluetoothname", lock.getExt().getBluetoothName());
        info.put("platform", lock.getExt().getPlatform().toCode());

        info.put("modelnum", lock.getExt().getModelNumber());
        info.put("password2", lock.getExt().getPassword2String());
        info.put("timezone", lock.getExt().getTimeZoneValue());
        info.put("systemId", lock.getExt().getSystemIDString());

        info.put("fwversion", lock.getExt().getFirmwareVer());
        info.put("hardversion", lock.getExt().getHardwareVer());
        info.put("softversion", lock.getExt().getSoftwareVer());
        info.put("philipscompatible", lock.getExt().needCompatible() ? 1 : 0);
        info.put("reportapi", lock.getExt().getReportAPI());
        info.put("insidelock", 1);
        info.put("maxpinkey", lock.getMaxPinKeySupportNumber());
        info.put("maxfingerprint", lock.getMaxFingerprintSupportNumber());
        info.put("maxaccesscard", lock.getMaxAccessCardSupportNumber());
        info.put("maxfaceid", lock.getMaxFaceIDSupportNumber());
        info.put("maxschedule", lock.getMaxScheduleSupportNumber());

        ByteCodec.deviceApi.postInfo(lock.getDid(), lock.getDeviceID(), info, new CloudCallback() {
            @Override
            public void onFail(Object data) {
                postErrorTask(AlfredError.REQUEST_FAILED);
            }

            @Override
            public void onSucc(Object data) {
                nextStep();
            }
        });

        // Notification registration runs as soon as the request is issued, not after its reply,
        // with the report API settled in setReportApi.
        connectionManager.registerNotify(lock.getExt().getReportAPI());
    }

    public final void turnOffPowerSave() {
        // Skips when the lock's power-save flag is already off; otherwise turns the mode off on
        // the lock and then clears the flag. Failure is not critical.
        trace("## Step%d. try to turn off power-saving mode ...", currentStep);
        if (!lock.getExt().isPowerSave()) {
            warn("Bluetooth power-saving mode is turned off already, skip!");
            nextStep();
        } else {
            connectionManager.setPowerSave(false, new AlfredCallback() {
                @Override
                public void onFail(Object data) {
                    AlfredError error = (AlfredError) data;
                    warn("## Step%d. turn off power-saving mode failed!", currentStep);
                    postErrorTask(error);
                }

                @Override
                public void onSucc(Object data) {
                    trace("## Step%d. try to turn off power-saving mode successfully", currentStep);

                    // mark as turn-off-power-save done.
                    lock.getExt().setPowerSave(false);
                    nextStep();
                }
            });
        }
    }

    public final void unbindDevice() {
        // An unbound lock skips. An unbind failure is reported as INTERNAL_ERROR, and because this
        // step is not critical the run still goes on to bindDevice.
        if (!lock.isBound()) {
            trace("# Step%d. Unbound device, skip!", currentStep);
            nextStep();
        } else {
            trace("# Step%d. try to unbind device ...", currentStep);

            DeviceUnbinder.getInstance().unbindDevice(lock.getDeviceID(), lock.getType(), new AlfredCallback() {
                @Override
                public void onFail(Object data) {
                    postErrorTask(AlfredError.INTERNAL_ERROR);
                }

                @Override
                public void onSucc(Object data) {
                    nextStep();
                }
            });
        }
    }
}
