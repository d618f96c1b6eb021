/*
 * Runs Wi-Fi provisioning as a list of steps indexed by currentStep. The first step sends the
 * hotspot and password to the device. The next waits for the device's register reply while polling
 * the cloud check-bind endpoint. The last resets the flow and reports the bound device.
 * runStepTask runs the step at currentStep; advanceStep moves on, postStepDelayed retries the same
 * step, and interruptListener aborts. Socket replies, errors and disconnects arrive in onResponse,
 * onResponseError and onSocketDisconnected, which act according to currentStep. Both success and
 * abort clear the session fields and call removePostTasks before notifying the listener.
 */
package com.elrifen.library.pairing;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.business.gateway.model.GatewayConfigSetWifiConfigBean;
import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.business.wifidev.model.APConfigWifiResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device2.AuthApi;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.TripartiteBindCheckCallback;
import com.elrifen.library.log2.LogReadThreadStarter;
import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredHotspot;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.Channel;
import com.elrifen.library.model.RequestCommand;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base wifi config.
 */
public abstract class WifiConfigFlow extends PairingSession {

    /**
     * Send attempts for the current step: set to 1 when a step starts, raised on each retry, and
     * checked against 3 by sendWifiConfig.
     */
    public int retryCount;
    public int currentStep;
    /**
     * elapsedRealtime at the start of the flow, used for the TS timings in log lines.
     */
    public long stepStartTime;

    /**
     * Check-bind polls in this round; checkBindTask pre-increments it, so the first poll logs as
     * No.1.
     */
    public int checkBindCount;
    /**
     * Register-step error; disconnectWaitTask treats null as an expected disconnect and anything
     * else as a failure.
     */
    public AlfredError lastError;
    public AlfredHotspot hotspot;
    public String password;

    public List<ConfigStep> steps;
    /**
     * Indices returned by addStep, compared with currentStep to tell which step a reply or
     * disconnect belongs to.
     */
    public int configStepIndex;
    public int registerStepIndex;

    public WifiConfigFlow(Context context, IAPDeviceBinder.IListener listener) {
        super(context, listener);
        // initSteps must run first: it creates the list and sets currentStep to -1, so addStep
        // numbers the steps from 0.
        initSteps();
        registerSteps();
    }

    /**
     * The order here fixes the step numbers: sendWifiConfig 0, waitRegisterResult 1, resetState 2.
     * addStep leaves currentStep at the last index, so requestWifiConfig sets it back to 0 before
     * starting.
     */
    public void registerSteps() {
        configStepIndex = addStep(this::sendWifiConfig);
        registerStepIndex = addStep(this::waitRegisterResult);
        addStep(this::resetState);
    }

    public abstract AlfredWifiList parseWifiList(String json);

    @Override
    public void onSocketDisconnected() {
        if (currentStep == configStepIndex) {
            warn("Socket is disconnected by unexpected, but we think it is OK ...");
            // A drop during the config step counts as the device having taken the config: the flow
            // jumps to the register index without sending waitRegisterResult's request and goes
            // straight to cloud polling.
            releaseWifi(apUrl);
            currentStep = registerStepIndex;
            scheduleCheckBind();
        } else if (currentStep == registerStepIndex) {
            // The hasPostTask check stops repeated disconnect events from queuing more than one 2
            // s wait.
            if (!hasPostTask(disconnectWaitTask)) {
                warn(
                        "Socket is disconnected, but we are waiting for response of register, handle it later ...");
                postTask(2000L, disconnectWaitTask);
            }
        } else {
            super.onSocketDisconnected();
        }
    }

    @Override
    public void onResponse(int sequence, String command, String data) {
        RequestCommand cmd = RequestCommand.fromCommand(command);
        switch (cmd) {
            case WIFI_CONFIG:
                try {
                    Gson gson = new Gson();
                    APConfigWifiResponseBean resp =
                            gson.fromJson(data, APConfigWifiResponseBean.class);
                    if (resp != null) {
                        // A success in the config step advances to the register step, whose
                        // reply is the device's next one.
                        if (currentStep == configStepIndex) {
                            if (resp.getCode() == APConfigWifiResponseBean.Code.SUCCESS) {
                                logPairing("Request Wi-Fi config success");
                                advanceStep();
                            } else {
                                logFormatted("Request Wi-Fi config failed with error%d",
                                        resp.getCode().toValue());
                                // Retries the same step after 1 s. Because retryCount starts at 1,
                                // the third failed reply raises it to 4 and sendWifiConfig
                                // interrupts with REQUEST_FAILED.
                                postStepDelayed(1000L);
                                break;
                            }
                        } else if (currentStep == registerStepIndex) {
                            if (resp.getCode() == APConfigWifiResponseBean.Code.REGISTER_OK) {
                                logPairing("Device register success");
                                // REGISTER_OK does not advance the flow; the step advances only
                                // when a check-bind poll returns code 0.
                                lastError = null;
                            } else {
                                logFormatted("Request waiting device register failed with error%d",
                                        resp.getCode().toValue());
                                lastError = resp.getCode().toError();
                                postInterrupt(lastError);
                            }
                        }
                        break;
                    }
                    // Reached when the JSON parses to null, as Gson returns for empty input; both
                    // this and a thrown parse error retry the step after 1 s.
                    logFormatted("APConfig response parse from json for \"%s\" failed!!!", cmd);
                    postStepDelayed(1000L);
                } catch (Exception ignored) {
                    logFormatted("APConfig response parse from json for \"%s\" failed!!!", cmd);
                    postStepDelayed(1000L);
                }
                break;
            case WIFI_LIST:
                try {
                    AlfredWifiList lists = parseWifiList(data);
                    postTask(wifiListCallback, new AlfredWifiList[]{lists});
                } catch (Exception ignored) {
                    logFormatted("APConfig response parse from json for \"%s\" failed!!!", cmd);
                    postResponseError(RequestCommand.WIFI_LIST, AlfredError.INTERNAL_ERROR);
                }
                break;
            default:
                super.onResponse(sequence, command, data);
                break;
        }
    }

    @Override
    public void onResponseError(int sequence, String command, AlfredError error) {
        RequestCommand cmd = RequestCommand.fromCommand(command);
        switch (cmd) {
            case WIFI_CONFIG:
                if (currentStep == configStepIndex) {
                    logFormatted("Request Wi-Fi config failed with error %s", error);
                    // A timeout does not fail the flow; only the socket is closed. Any other error
                    // aborts.
                    if (error == AlfredError.REQUEST_TIMEOUT) {
                        warn("Request Wi-Fi config timeout, but we think it is OK ...");
                        disconnectSocket();
                    } else {
                        postInterrupt(error);
                    }
                }
                if (currentStep == registerStepIndex) {
                    logFormatted("Waiting device register failed with error (%d, %s)", sequence, error);
                    if (error == AlfredError.REQUEST_TIMEOUT) {
                        warn("Waiting register result timeout, but we think it is OK ...");
                        disconnectSocket();
                    } else {
                        // In the register step, a non-timeout error is also kept in lastError
                        // before aborting.
                        lastError = error;
                        postInterrupt(lastError);
                    }
                }
                break;
            case WIFI_LIST:
                postResponseError(RequestCommand.WIFI_LIST, error);
                break;
            default:
                super.onResponseError(sequence, command, error);
                break;
        }
    }

    public final int addStep(ConfigStep step) {
        steps.add(step);
        // Pre-increment: with currentStep at -1, the first step gets index 0, matching its
        // position in the list.
        return ++currentStep;
    }

    public final void sendWifiConfig() {
        if (retryCount > 3) {
            logPairing("Retry to set Wi-Fi config too much times!!!");
            postInterrupt(AlfredError.REQUEST_FAILED);
            return;
        }
        int sid = ByteCodec.randomPositiveInt();
        RequestCommand cmd = RequestCommand.WIFI_CONFIG;
        Gson gson = new Gson();
        // accessToken is sent as it is; Gson omits null fields by default, so without a token the
        // field is left out.
        String data = gson.toJson(
                new GatewayConfigSetWifiConfigBean(hotspot.getIndex(), hotspot.getSSID(), password,
                        accessToken));
        Channel channel = Channel.socket;
        long timeout = 8000L;
        submitRequest(sid, channel, cmd.toCommand(), data, timeout);
    }

    public final void waitRegisterResult() {
        logPairing("Waiting device report the result of registering ...");
        lastError = null;
        int sid = ByteCodec.randomPositiveInt();
        Channel channel = Channel.socket;
        RequestCommand cmd = RequestCommand.WIFI_CONFIG;
        long timeout = 15000L;
        // Sends WIFI_CONFIG again with no body and a 15 s timeout; the reply carries the register
        // result that onResponse handles.
        submitRequest(sid, channel, cmd.toCommand(), null, timeout);
        // Cloud polling starts alongside, so a check-bind code 0 can advance the flow whether or
        // not the device replies.
        scheduleCheckBind();
    }

    public final Runnable checkBindTask = new Runnable() {
        @Override
        public void run() {
            // The count is raised before logging, so polls are numbered from 1.
            logFormatted("[No.%d] Request check bind start ...", ++checkBindCount);
            String token = accessToken;
            CheckBindCallback callback = new CheckBindCallback(WifiConfigFlow.this);
            AuthApi authApi = ByteCodec.authApi;
            JSONObject body = new JSONObject();
            try {
                body.put("bindToken", token);
            } catch (JSONException ignored) {
            }
            String url = authApi.getBaseUrl() + "/v1/check-bind";
            new PostRequest<>(url).tag(authApi).upJson(authApi.buildParams(body))
                    .execute(new TripartiteBindCheckCallback(authApi, callback));
        }
    };

    public final void scheduleCheckBind() {
        // Restarts poll numbering; the first poll goes out 5 s later.
        checkBindCount = 0;
        trace("Check bind result after %d seconds ...", 5);
        postTask(5000L, checkBindTask);
    }

    public final Runnable disconnectWaitTask = new Runnable() {
        @Override
        public void run() {
            // A recorded register error turns the drop into an abort; otherwise the Wi-Fi for
            // apUrl is released and check-bind polling carries on.
            if (lastError == null) {
                logPairing("Socket was disconnected, but it is expected to happen");
                releaseWifi(apUrl);
            } else {
                logFormatted("Socket was disconnected, it is unexpected to happen!!! (%s)",
                        lastError);
                postInterrupt(lastError);
            }
        }
    };

    public final Runnable configTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Posted by requestWifiConfig with a 90 s delay; aborts the flow with REQUEST_TIMEOUT.
            postInterrupt(AlfredError.REQUEST_TIMEOUT);
        }
    };

    public final void postStepDelayed(long delay) {
        // Counting the retry before rescheduling is what lets sendWifiConfig's limit of 3 be
        // reached.
        retryCount++;
        postTask(delay, runStepTask);
    }

    public final void postInterrupt(AlfredError error) {
        // Posted rather than run inline, so the reset happens when interruptListener runs, not
        // inside the caller.
        postTask(interruptListener, new AlfredError[]{error});
    }

    public final void resetState() {
        // idle: no step, so a later socket drop is not taken for the config step's
        currentStep = -1;
        retryCount = 0;
        stepStartTime = 0;
        hotspot = null;
        password = null;
        lastError = null;
        checkBindCount = 0;
        // Same clean-up as interruptListener, except the listener then gets the bound device from
        // deviceId and deviceType instead of an error.
        removePostTasks();
        postTask(wifiConfigCallback,
                new AlfredBinderDevice[]{new AlfredBinderDevice(deviceId, deviceType)});
        if (TextUtils.equals("pack", "pack")) {
            LogReadThreadStarter.startReadThread();
        }
    }

    public interface ConfigStep {
        void run();
    }

    public final void initSteps() {
        currentStep = -1;
        steps = new ArrayList<>();
    }

    public final Runnable runStepTask = new Runnable() {
        @Override
        public void run() {
            logFormatted("Handle Wi-Fi config Step%d task ... [TS: %dms]", currentStep,
                    SystemClock.elapsedRealtime() - stepStartTime);
            try {
                // An index out of range, such as after a reset to -1, turns into an
                // INTERNAL_ERROR interrupt instead of a crash.
                ConfigStep step = steps.get(currentStep);
                step.run();
            } catch (Exception ignored) {
                postInterrupt(AlfredError.INTERNAL_ERROR);
            }
        }
    };

    public final void advanceStep() {
        currentStep++;
        // Each new step starts with retryCount 1, matching the first attempt set up in
        // requestWifiConfig.
        retryCount = 1;
        postTask(runStepTask);
    }

    public final VarargsTask<AlfredError> interruptListener = new VarargsTask<AlfredError>() {
        @Override
        public void execute(AlfredError... params) {
            logFormatted("Handle Wi-Fi config interrupt (%s) in Step%d task ... [TS: %dms]",
                    params[0], currentStep, SystemClock.elapsedRealtime() - stepStartTime);
            // Returns to idle the same way resetState does, then reports the error to the listener
            // under WIFI_CONFIG.
            currentStep = -1;
            retryCount = 0;
            stepStartTime = 0;
            hotspot = null;
            password = null;
            lastError = null;
            checkBindCount = 0;
            removePostTasks();
            postResponseError(RequestCommand.WIFI_CONFIG, params[0]);
        }
    };
}
