/*
 * OkHttp interceptor that logs the method and URL before the call, and the status and elapsed time
 * after it.
 */
package jump.conversion.network.interceptors;

import java.io.IOException;

import jump.utilities.Logger;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and the status of its response.
 */
public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // nanoTime measures elapsed time independent of clock changes. Dividing by 1_000_000 gives
        // whole milliseconds, so 2_500_000 ns logs 2 ms.
        long start = System.nanoTime();
        Logger.log(Logger.Section.API, "--> " + request.method() + " " + request.url(), Logger.LogType.DEBUG);
        // If proceed throws, no response line is logged and the exception propagates.
        Response response = chain.proceed(request);
        Logger.log(Logger.Section.API, "<-- " + response.code() + " " + request.url() + " ("
                + (System.nanoTime() - start) / 1_000_000 + " ms)", Logger.LogType.DEBUG);
        return response;
    }
}
