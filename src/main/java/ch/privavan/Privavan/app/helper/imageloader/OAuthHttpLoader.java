package ch.privavan.Privavan.app.helper.imageloader;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import ch.privavan.Privavan.app.api.PrivavanApi;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper which enables the use for an OAuthURLConnection within Picasso.
 */
public class OAuthHttpLoader implements Downloader {
    private static final int CONNECT_TIMEOUT_MILLIS = 60 * 1000; // 1 minute
    private static final int READ_TIMEOUT_MILLIS = 85 * 1000; // 85 seconds
    /**
     * 7 * 1024 * 1024 bytes, the size limit of the disk cache.
     */
    private static final int MAX_SIZE = 7340032; // 7 MB
    private static final String CACHE_DIR_NAME = "images";

    protected static final String RESPONSE_SOURCE = "X-Android-Response-Source";
    private OkHttpClient client = new OkHttpClient();
    private final OkUrlFactory factory;


    public OAuthHttpLoader(Context context) {
        // Uses the external cache dir when external storage is mounted, otherwise the internal
        // one.
        final String rootPath = "mounted".equals(Environment.getExternalStorageState()) ?
                context.getExternalCacheDir().getPath() :
                context.getCacheDir().getPath();
        File cacheDir = new File(rootPath + File.separator + CACHE_DIR_NAME);
        client.setCache(new Cache(cacheDir, MAX_SIZE));

        // load() opens every connection through this factory, on the client with the disk cache
        // and the timeouts set below.
        factory = generateDefaultOkUrlFactory(client);
    }

    private static OkUrlFactory generateDefaultOkUrlFactory(OkHttpClient client) {
        client.setConnectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        client.setReadTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        return new OkUrlFactory(client);
    }

    @Override
    public Response load(Uri uri, boolean localCacheOnly) throws IOException {
        final HttpURLConnection connection = factory.open(new URL(uri.toString()));
        // Every request is signed, including those that may be answered from the cache.
        PrivavanApi.INSTANCE.signConnection(connection);
        connection.setUseCaches(true);
        // 30 * 24 * 60 * 60 = 2592000 s, so cached responses up to 30 days stale are accepted.
        connection.setRequestProperty("Cache-Control", "max-stale="+30L * 24L * 60L * 60L);

        if (localCacheOnly) {
            // setRequestProperty replaces the header, so cache-only loads send only-if-cached and
            // drop the max-stale value.
            connection.setRequestProperty("Cache-Control", "only-if-cached");
        }

        // Reading a header field sends the request, so all request properties must be set before
        // this line.
        boolean fromCache = parseResponseSourceHeader(connection.getHeaderField(RESPONSE_SOURCE));
        return new Response(connection.getInputStream(), fromCache);    // 2nd argument: responseCacheHit (we assume fromCache == responseCacheHit)
    }

    /**
     * Checks whether the RESPONSE_SOURCE header indicates that the response
     * is coming directly from the cache, or was it originated by the server and
     * perigrinated through any number of intermediate caches.
     *
     * @param header the RESPONSE_SORUCE header
     * @return <code>true</code> if the response comes directly from the cache,
     *     <code>false</code> otherwise
     */
    private boolean parseResponseSourceHeader(String header) {
        // Examples: "CACHE 200" gives true, "CONDITIONAL_CACHE 304" true, "CONDITIONAL_CACHE 200"
        // and "NETWORK 200" false.
        if (header == null) {
            return false;
        }
        // The limit of 2 keeps everything after the first space in the second part.
        String[] parts = header.split(" ", 2);
        if ("CACHE".equals(parts[0])) {
            return true;
        }
        if (parts.length == 1) {
            return false;
        }
        try {
            return "CONDITIONAL_CACHE".equals(parts[0]) && Integer.parseInt(parts[1]) == HttpURLConnection.HTTP_NOT_MODIFIED;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
