package jump.conversion.network;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jump.conversion.bdd.DatabaseManager;
import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.models.api.device.DeviceBody;
import jump.conversion.models.api.experiments.ExperimentResponse;
import jump.conversion.models.api.metadata.Metadata;
import jump.conversion.models.api.metadata.MetadataResponse;
import jump.conversion.network.interceptors.LoggingInterceptor;
import jump.conversion.network.interfaces.PendingCallInterface;
import jump.conversion.network.models.ExperimentCache;
import jump.conversion.network.models.PendingCall;
import jump.conversion.network.models.pending.GetExperiments;
import jump.conversion.network.utilities.NetworkUtilities;
import jump.conversion.utilities.Utilities;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;
import jump.utilities.Logger;

/**
 * RestManager is an helper to make REST calls using Retrofit 2, in this class is defined a
 * simple OkhttpClient and the service calls. Each call is stored into a list while it runs,
 * so it can be cancelled or stored as a pending call to retry.
 *
 */

public class RestManager<T> {

    /**
     * List of App-Key, install-device (Device ID)
     */
    private String appKey = "";
    private String deviceId = "";

    /**
     * Current context
     */
    private Context context;

    /**
     * APIs are the service calls defined into the class, each service call is already described
     * on the interface in the same path
     */
    private JumpAPI jumpAPI;
    
    /**
     * Calls in flight; each is added before enqueue and removed in its callback, so cancelCalls
     * and queueCurrentCalls only see unfinished calls.
     */
    List<Call<T>> callQueue;

    /**
     * It creates the Retrofit service used for the calls.
     * @param context is the called context from the library
     */
    public RestManager(Context context) {
        this.context = context;
        this.callQueue = new ArrayList<>();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("jump.conversion.url", "https://api.conversion-service.example"))
                .client(createClient())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(NetworkUtilities.getThreadPoolExecutor())
                .build();

        jumpAPI = retrofit.create(JumpAPI.class);
    }
    
    private void addToQueue(Call<T> call) {
        callQueue.add(call);
    }

    /**
     * It creates an OkHttpClient instance using the logging interceptor, timeouts and cache.
     * @return OkHttpClient object fully configured.
     */
    private OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor());

        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);

        builder.cache(NetworkUtilities.provideCache(context));

        return builder.build();
    }

    /**
     * Execute the call to obtain experiments data based on app-key, device-id (installation device Id)
     * and etag, which is sent to check if current experiments need to be updated or are still the
     * same.
     * @param eTag             is the etag that needs to be sent to check the Experiments latest version
     * @param listener
     */
    private void executeGetExperiments(String eTag, final PendingCallInterface listener) {
        Call<ExperimentResponse> call;

        // An unregistered device has no installation id yet, so the call omits deviceId and eTag;
        // the id comes back in a response header.
        if (!Utilities.deviceIsRegistered(context)) {
            call = jumpAPI.getExperiments(appKey, Utilities.getClientAppId(context), new DeviceBody(context));
        } else {
            call = jumpAPI.getExperiments(appKey, Utilities.getClientAppId(context), deviceId, eTag, new DeviceBody(context));
        }

        addToQueue((Call<T>) call);
        call.enqueue(new Callback<ExperimentResponse>() {

            @Override
            public void onFailure(Call<ExperimentResponse> call, Throwable t) {
                removeFromQueue((Call<T>) call);

                // With a listener, the retry loop owns the failure; without one this was a first
                // attempt, so it is stored as a pending call.
                if(listener != null) {
                    listener.onFailure();
                } else {
                    GetExperiments pendingCall = new GetExperiments();
                    handleFailedCall(pendingCall);
                }
            }

            @Override
            public void onResponse(Call<ExperimentResponse> call, Response<ExperimentResponse> response) {
                removeFromQueue((Call<T>) call);

                if (response.isSuccessful()) {
                    if(!Utilities.deviceIsRegistered(context)) {
                        // Registers from the response header and copies the stored id into this
                        // manager so later calls send it.
                        Utilities.registerDevice(context, response.headers().get("JUMP-Installation-Id"));
                        setDeviceId(Utilities.getDeviceID(context));
                    }

                    JumpConversionPrivate.getInstance().setCurrentExperimentResponse(response.body());

                    try {
                        ExperimentCache experimentCache = new ExperimentCache(response.body());
                        experimentCache = NetworkUtilities.createCache(experimentCache, context);

                        // The task delay is the remaining cache lifetime, e.g. expiry 60 000 ms
                        // ahead of now gives a delay of 60 000 ms.
                        JumpConversionPrivate.getInstance()
                                .startExperimentTask(experimentCache.getExpiresAt()
                                        - new GregorianCalendar().getTimeInMillis());
                    } catch (IOException e) {
                        Logger.log(Logger.Section.Undefined, "Failed to create experiment cache: " +
                                e.getMessage(), Logger.LogType.ERROR);
                    }
                }

                // The listener hears onResponse even for an unsuccessful HTTP status, so the retry
                // loop removes the call either way.
                if(listener != null) {
                    listener.onResponse();
                }
            }
        });
    }

    /**
     * This is useful when we need to store the Retrofit Call as a pending call, using the info
     * of its HTTP Request
     *
     * @param call from RetroFit which always will be ExperimentResponse since, only can cache this
     *             kind of requests
     * @return PendingCall that needs to be sent to the Pending Calls List, or null if unknown
     */
    private PendingCall extractCallInfo(Call<T> call) {
        // Takes the path without its leading slash, then prefixes the upper-cased method: GET on
        // host/experiments yields "GETEXPERIMENTS".
        String callUrl = call.request().url().encodedPath().substring(1);
        String callingTag = call.request().method().toUpperCase() + callUrl.toUpperCase();

        switch (callingTag) {
            case "GETEXPERIMENTS": //GETExperiments
                return new GetExperiments();
            default:
                // Unknown requests give null, which addPendingCall ignores.
                return null;
        }
    }

    /**
     * When a call into our service calls is failed this will be added to the pendingCalls to retry.
     * @param pendingCall will contain the current failed request to add into the pending calls.
     */
    private void handleFailedCall(PendingCall pendingCall) {
        JumpConversionPrivate.getInstance().addPendingCall(pendingCall);
    }

    /**
     * It logs the code and the error body of an unsuccessful response.
     * @param code is the code of the response
     * @param message is the extra data to obtain that error identifier.
     */
    private void handleUnsuccesfullResponse(int code, String message) {
        Logger.log(Logger.Section.API, code + ": " + message, Logger.LogType.ERROR);
    }

    private void removeFromQueue(Call<T> call) {
        callQueue.remove(call);
    }

    public void cancelCalls() {
        // No increment: removing index 0 shifts the next call down, so the loop ends when the
        // queue is empty.
        for(int i = 0; i < callQueue.size();) {
            callQueue.get(i).cancel();
            callQueue.remove(i);
        }
    }

    /**
     * Obtain the experiments from the cache, or from the service when the cache has expired,
     * using @link getExperiments(PendingCallInterface pendingCallInterface)
     */
    public void getExperiments() {
        getExperiments(null);
    }

    /**
     * It will execute the call to obtain the experiment list, depending of the arguments.
     * @param pendingCallInterface
     */
    public void getExperiments(PendingCallInterface pendingCallInterface) {
        try {
            ExperimentCache experimentCache = NetworkUtilities.readExperimentCache(context);
            // A valid cache answers without a network call; a missing, expired or unreadable cache
            // falls through to the service.
            if(experimentCache != null && experimentCache.cacheIsInDate()) {
                JumpConversionPrivate.getInstance()
                        .setCurrentExperimentResponse(experimentCache.getExperimentResponse());

                if(pendingCallInterface != null) {
                    pendingCallInterface.onResponse();
                }

                JumpConversionPrivate.getInstance()
                        .startExperimentTask(experimentCache.getExpiresAt()
                                - new GregorianCalendar().getTimeInMillis());
            } else {
                // eTag is always null from here.
                executeGetExperiments(null, pendingCallInterface);
            }
        } catch (IOException e) {
            executeGetExperiments(null, pendingCallInterface);
        }
    }

    /**
     * It cancels the queued calls and stores them as pending calls to retry later.
     */
    public void queueCurrentCalls() {
        // Same removal pattern as cancelCalls; cancelled calls may still reach their own
        // callbacks, whose removal then finds nothing.
        for (int i = 0; i < callQueue.size();) {
            Call<T> call = callQueue.get(i);

            call.cancel();
            removeFromQueue(call);

            JumpConversionPrivate.getInstance().addPendingCall(extractCallInfo(call));
        }
    }

    public void sendMetadata(Metadata data) {
        Logger.log(Logger.Section.METADATA, "MetadataSync is playing!", Logger.LogType.DEBUG);

        Call<MetadataResponse> call = jumpAPI.sendMetadata(appKey, Utilities.getClientAppId(context), deviceId, data);
        call.enqueue(new Callback<MetadataResponse>() {


            // Failures are dropped; metadata is not stored as a pending call.
            @Override
            public void onFailure(Call<MetadataResponse> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<MetadataResponse> call, Response<MetadataResponse> response) {
                Logger.log(Logger.Section.METADATA, "API Response *" + response.code(), Logger.LogType.DEBUG);

                if (response.isSuccessful()) {
                    // Stored metadata is cleaned only after the service accepted it, so rejected
                    // data stays for a later send.
                    DatabaseManager.getInstance(context).cleanMetadata(response.body());
                } else {
                    try {
                        handleUnsuccesfullResponse(response.code(), response.errorBody().string());
                    } catch (IOException e) {
                        // Nothing todo
                    }
                }


            }

        });
    }

    /**
     * Set the app-key sent in the service calls.
     * @param appKey is the identifier of the app sent to the service.
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Set the deviceId sent in the service calls.
     * @param deviceId is the identifier of the current installation.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
