/*
 * Static helpers for connectivity checks and on-disk caching. An OkHttp response cache lives in
 * the http-cache folder, while one JSON file in the app cache directory holds an ExperimentCache:
 * createCache writes it, readExperimentCache reads it back and clearCache deletes it. All three
 * file methods resolve the same name against context.getCacheDir(), so they always act on the same
 * file.
 */
package jump.conversion.network.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jump.conversion.network.models.ExperimentCache;
import com.google.gson.Gson;
import okhttp3.Cache;
import jump.utilities.Logger;

public class NetworkUtilities {

    private static String CONVERSION_CACHE_DIR = "experimentCache.data";

    public static boolean checkIfHasNetwork(Context context) {
        ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // No active network yields null, which is reported as not connected.
        return (ni != null && ni.isConnected());
    }

    public static void clearCache(Context context) {
        File file = new File(context.getCacheDir(), CONVERSION_CACHE_DIR);
        // The result of delete is ignored, so clearing an already missing file is not an error.
        file.delete();
    }

    public static ExperimentCache createCache(ExperimentCache cache, Context context) throws IOException {
        File file = new File(context.getCacheDir(), CONVERSION_CACHE_DIR);
        String model = new Gson().toJson(cache, ExperimentCache.class);
        File parent = file.getParentFile();

        // The parent is the cache directory itself; if it is absent it is created, and failure to
        // create it throws IOException.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("Couldn't create the directories");
        }

        FileOutputStream stream = new FileOutputStream(file);
        try {
            // getBytes uses the platform default charset, matching new String(bytes) in
            // readExperimentCache.
            stream.write(model.getBytes());
        } finally {
            stream.close();
        }

        return cache;
    }

    public static Executor getThreadPoolExecutor() {
        // Builds a new pool on every call, sized one above the processor count, e.g. 9 threads on
        // 8 cores.
        return java.util.concurrent.Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    }

    public static Cache provideCache(Context context) {
        Cache cache = null;

        try {
            // Limit is 20 * 1024 * 1024 = 20,971,520 bytes; on any exception the error is logged
            // and null is returned, so callers must accept a null cache.
            cache = new Cache(new File(context.getCacheDir(), "http-cache"), 20 * 1024 * 1024); // 20 MB
        } catch (Exception e) {
            Logger.log(Logger.Section.Undefined, "Could not create Cache!", Logger.LogType.ERROR);
        }
        return cache;
    }

    public static ExperimentCache readExperimentCache(Context context) throws IOException {
        File file = new File(context.getCacheDir(), CONVERSION_CACHE_DIR);

        // Buffer sized from the file length; for a missing file length is 0 and the
        // FileInputStream constructor then throws FileNotFoundException.
        byte[] bytes = new byte[(int) file.length()];

        FileInputStream stream = new FileInputStream(file);
        try {
            stream.read(bytes);
        } finally {
            stream.close();
        }

        String json = new String(bytes);

        // Gson returns null for an empty file, so callers get null rather than an exception.
        return new Gson().fromJson(json, ExperimentCache.class);
    }

}
