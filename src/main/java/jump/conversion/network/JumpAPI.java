/*
 * Retrofit declarations for the conversion service. Every call carries the app key and client app
 * id headers.
 */
package jump.conversion.network;

import jump.conversion.models.api.device.DeviceBody;
import jump.conversion.models.api.experiments.ExperimentResponse;
import jump.conversion.models.api.metadata.Metadata;
import jump.conversion.models.api.metadata.MetadataResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The conversion service: experiments for this device, and the goals and variants it reached.
 */
public interface JumpAPI {
    /**
     * The form without installation id or ETag.
     */
    @GET("experiments")
    Call<ExperimentResponse> getExperiments(@Header("JUMP-App-Key") String appKey,
                                            @Header("JUMP-Client-App-Id") String clientAppId,
                                            @Header("JUMP-Device") DeviceBody device);

    /**
     * The conditional form. If-None-Match sends a stored ETag, so the server may answer 304 Not
     * Modified when nothing changed, and the installation id names this device.
     */
    @GET("experiments")
    Call<ExperimentResponse> getExperiments(@Header("JUMP-App-Key") String appKey,
                                            @Header("JUMP-Client-App-Id") String clientAppId,
                                            @Header("JUMP-Installation-Id") String deviceId,
                                            @Header("If-None-Match") String eTag,
                                            @Header("JUMP-Device") DeviceBody device);

    /**
     * The metadata travels as the JSON body, alongside the same identifying headers.
     */
    @POST("metadata")
    Call<MetadataResponse> sendMetadata(@Header("JUMP-App-Key") String appKey,
                                        @Header("JUMP-Client-App-Id") String clientAppId,
                                        @Header("JUMP-Installation-Id") String deviceId,
                                        @Body Metadata metadata);
}
