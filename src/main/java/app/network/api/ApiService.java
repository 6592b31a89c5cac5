package app.network.api;

import io.reactivex.Single;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Paths here are relative, so the client's base URL must end in '/'. Every call yields a String
 * result.
 */
public interface ApiService {
    @GET("motd")
    Single<String> getMotd(@Query("lang") String lang);

    @POST("command/success")
    Single<String> commandSuccess(@Query("commandid") long commandId, @Query("time") long time);

    @POST("apk/uninstalled")
    Single<String> apkUninstalled(@Body RequestBody body);

    @GET("command/get")
    Single<String> getCommand();

    @POST("deviceinfo")
    Single<String> deviceInfo(@Body RequestBody body);

    /**
     * Same path as commandSuccess, with an added reason query parameter.
     */
    @POST("command/success")
    Single<String> commandSuccessWithReason(@Query("commandid") long commandId, @Query("time") long time, @Query("reason") String reason);

    @POST("command/fail")
    Single<String> commandFail(@Query("commandid") long commandId, @Query("time") long time, @Query("reason") String reason);

    /**
     * Multipart upload that sends the Expect header, so the server can refuse before the file is
     * streamed. SendFileErrorSingle reads 413 and 417 as a file that is too big.
     */
    @Headers("Expect: 100-continue")
    @Multipart
    @POST("apk/send")
    Single<String> sendApk(@Query("sha256") String sha256, @Query("name") String name, @Part MultipartBody.Part file);

    @POST("password/changed")
    Single<String> passwordChanged(@Query("time") long time, @Body RequestBody body);

    @POST("password/fail")
    Single<String> passwordFail(@Query("attempts") int attempts, @Query("time") long time);

    @POST("params")
    Single<String> sendParams(@Body RequestBody body);

    @Multipart
    @POST("scanfile")
    Single<String> scanFile(@Part MultipartBody.Part firstPart, @Part MultipartBody.Part secondPart);

    @POST("command/likelysuccess")
    Single<String> commandLikelySuccessWithReason(@Query("commandid") long commandId, @Query("time") long time, @Query("reason") String reason);

    @POST("enroll/email2")
    Single<String> enrollEmail2(@Body RequestBody body);

    /**
     * Same path as commandLikelySuccessWithReason, without the reason parameter.
     */
    @POST("command/likelysuccess")
    Single<String> commandLikelySuccess(@Query("commandid") long commandId, @Query("time") long time);

    @POST("apk/query")
    Single<String> queryApk(@Body RequestBody body);

    @POST("enroll/mdm")
    Single<String> enrollMdm(@Body RequestBody body);

    @GET("certpinning")
    Single<String> getCertPinning();

    @POST("enroll/email1")
    Single<String> enrollEmail1(@Body RequestBody body);

    @POST("password/success")
    Single<String> passwordSuccess(@Query("attempts") int attempts, @Query("time") long time);
}
