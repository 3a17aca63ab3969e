/*
 * Builds one app-wide Picasso whose image downloads go through an OkHttp client with host-name
 * checks and certificate checks turned off. getInstance is synchronized and creates the instance
 * on its first call, from the application context, so later calls with any context return the same
 * object.
 */
package garnono.moigorod.tools;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One Picasso instance whose OkHttp client accepts any certificate and any host name.
 */
public class PicassoTrustAll {
    private static Picasso mInstance = null;

    /**
     * Works only by side effect: it stores the built Picasso in mInstance, and getInstance
     * discards the new PicassoTrustAll object.
     */
    private PicassoTrustAll(Context context) {
        OkHttpClient client = new OkHttpClient();
        client.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            client.setSslSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mInstance = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(client))
                .build();
    }

    public static synchronized Picasso getInstance(Context context) {
        if (mInstance == null) {
            // Passes the application context so the singleton holds no activity.
            new PicassoTrustAll(context.getApplicationContext());
        }
        return mInstance;
    }
}
