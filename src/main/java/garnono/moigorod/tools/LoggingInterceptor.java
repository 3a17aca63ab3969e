/*
 * Times each call through the OkHttp chain with System.nanoTime and writes both ends of the call
 * to the debug log.
 */
package garnono.moigorod.tools;

import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Logs each request and its response (status and headers; bodies are left unread) and passes
 * them on unchanged.
 */
public class LoggingInterceptor implements Interceptor {
    private static final String TAG = "OkHttp";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long t1 = System.nanoTime();
        Log.d(TAG, String.format("Sending request %s %s%n%s",
                request.method(), request.urlString(), request.headers()));

        // Hands the request to the rest of the chain. An IOException there propagates, and the
        // second log line is skipped.
        Response response = chain.proceed(request);

        long t2 = System.nanoTime();
        // Dividing elapsed nanoseconds by 1e6 gives milliseconds, so 12,345,678 ns logs as 12.3ms.
        Log.d(TAG, String.format("Received response %d for %s in %.1fms%n%s",
                response.code(), response.request().urlString(), (t2 - t1) / 1e6d, response.headers()));
        return response;
    }
}
