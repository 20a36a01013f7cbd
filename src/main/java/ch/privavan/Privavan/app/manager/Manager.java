package ch.privavan.Privavan.app.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import ch.privavan.Privavan.app.helper.imageloader.OAuthHttpLoader;
import ch.privavan.Privavan.app.preferences.Preferences;
import ch.privavan.Privavan.app.preferences.UserInfo;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class Manager {
    private static final String TAG = "Manager", mHashFile = "index.dat";

    private static Context context;
    private static Preferences preferences;
    private static UserInfo userInfo;
    private static HashMap<String, String> mAssets = new HashMap<String, String>();
    private static String mAbsolutePath;

    public static Picasso picasso;

    private Manager() {}
    
    /**
     * Must run before any getter, since they all read these static fields. Assets are always
     * re-extracted here with overwrite on, and a failure is only logged.
     */
    public static void init(Context context) {
        Manager.context = context;
        Manager.preferences = new Preferences(context);
        Manager.userInfo = new UserInfo(preferences);

        Picasso.Builder builder = new Picasso.Builder(context);
        picasso = builder.downloader(new OAuthHttpLoader(context)).build();

        try { extractAllAssets(context, true); } catch (IOException e) { e.printStackTrace(); Log.d(TAG, "Couldn't extract assets."); }
    }
    
    public static Preferences getPreferences() {
        return preferences;
    }
    
    public static UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Returns the application context.
     *
     * @return application context set during init  
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Returns the absolute path to the application specific file directory.
     * Currently only <code>/data/data/<package_name>/files</code>
     * is supported by this function.
     *
     * @return absolute path to the application specific file directory.
     */
    public static String getAbsolutePath() {
        // Set as a side effect of extracting, loading or saving the asset index; null until one of
        // them has run.
        return mAbsolutePath;
    }


    public static void extractAllAssets(Context context, boolean overwrite) throws IOException {
        extractAllAssets(context, "", overwrite);
    }

    /**
     * Extract the assets from the APK folders and copy them to internal memory.
     *
     * @param context context
     * @param dir asset directory to start from ("" for the assets root)
     * @param overwrite true if files should be overwritten
     * @throws java.io.IOException
     */
    public static void extractAllAssets(Context context, String dir, boolean overwrite) throws IOException {
        // Entries with these names are skipped. Matching is by plain name at every level, so a
        // nested entry with the same name is skipped too.
        String[] directories = {"webkit", "sounds", "images", "webkitsec"};
        extractAllAssets(context, dir, directories, overwrite);
    }

    /**
     * Extract the assets from the APK folders and copy them to internal memory.
     *
     * @param context context
     * @param dir asset directory to start from ("" for the assets root)
     * @param directories names of assets that are skipped
     * @param overwrite true if files should be overwritten
     * @throws java.io.IOException
     */
    public static void extractAllAssets(Context context, String dir, String[] directories, boolean overwrite) throws IOException {
        boolean loaded = false;

        // Without overwrite, a readable index file means the assets were extracted before, and
        // nothing is copied.
        if (!overwrite)
            loaded = loadHashMaps(context);

        if (!loaded) {
            extractAssets(context, dir, Arrays.asList(directories), overwrite);
            // The index is saved even if some assets failed; those entries are simply absent from
            // it.
            saveHashMaps(context);
        }
    }

    /**
     * Return the path to a specific asset.
     *
     * @param context context
     * @param fileName name of the searched file
     * @return the path to the file or null if not found
     */
    public static String getAssetPath(Context context, String fileName) {
        // An empty map triggers one load from the index file; if that fails, lookups return null.
        if (mAssets.isEmpty())
            loadHashMaps(context);

        // Keys are asset paths relative to the assets root, as built in extractAssets.
        return mAssets.get(fileName);
    }

    /**
     * Returns a file of a specific asset.
     *
     * @param context context
     * @param fileName name of the searched file
     * @return a pointer ot the file or null if not found
     */
    public static File getAssetPathAsFile(Context context, String fileName) {
        String path = getAssetPath(context, fileName);
        return path == null ? null : new File(path);
    }

    private static void extractAssets(Context context, String dir, List<String> excluded, boolean overwrite) throws IOException {
        InputStream in = null;

        String filesDirPath = context.getFilesDir().getAbsolutePath();
        mAbsolutePath = filesDirPath;
        AssetManager assetManager = context.getAssets();

        if (excluded == null)
            excluded = new ArrayList<String>();

        for (String name : assetManager.list(dir)) {
            Log.i(TAG, "AssetsManager: extracting asset: " + name);

            // Empty names are skipped along with excluded ones.
            if (name.length() == 0 || excluded.contains(name)) {
                Log.i(TAG, "AssetsManager: asset ignored: " + name);
                continue;
            }

            String dirAndName = null;
            String path = null;

            try {
                // Example: dir "a" and name "b.png" give the key "a/b.png" and the path "<files
                // dir>/a/b.png".
                if (dir.length() == 0) {
                    dirAndName = name;
                    path = filesDirPath + "/" + dirAndName;
                } else {
                    dirAndName = dir + "/" + name;
                    path = filesDirPath + "/" + dir + "/" + name;
                }

                in = assetManager.open(dirAndName, AssetManager.ACCESS_BUFFER);
                FileWriter.writeFile(in, path, overwrite);
                // With overwrite false an existing file is kept, but it is still recorded in the
                // map.
                mAssets.put(dirAndName, path);
            } catch(FileNotFoundException ignore) {
                // opening a directory fails, so it is created and extracted recursively
                File assetDir = new File(path);
                assetDir.mkdirs();

                Log.i(TAG, "AssetsManager: extracting directory: " + dirAndName);

                if (assetDir.exists()) {
                    // Directories are recorded too, mapped to their extracted folder, before their
                    // contents are walked.
                    mAssets.put(dirAndName, path);
                    extractAssets(context, dirAndName, excluded, overwrite);
                    Log.i(TAG, "AssetsManager: directory extracted: " + assetDir.getPath());
                } else
                    Log.i(TAG, "AssetsManager: failed to extract the asset: " + dirAndName);
            } catch(Exception e) {
                // Any other error skips only this entry; the loop goes on with the next name.
                Log.i(TAG, "AssetsManager: error extracting asset: " + e.getMessage());
                Log.i(TAG, "" + e);
            }
            finally {
                if (in != null)
                    in.close();
            }
        }
    }

    private static boolean loadHashMaps(Context context) {
        boolean loaded = true;

        try {
            mAbsolutePath = context.getFilesDir().getAbsolutePath();

            File file = new File(mAbsolutePath, mHashFile);

            // A missing index counts as failure, so the caller extracts everything again.
            if (!file.exists())
                throw new Exception("Hashmap index file not found");

            try (FileInputStream fis = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(fis)) {
                // Replaces the whole map with the stored one instead of merging.
                mAssets = (HashMap<String, String>) ois.readObject();
            }

            Log.i(TAG, "Hashmap loaded from " + file.getPath());
        } catch(Exception e) {
            loaded = false;
            Log.i(TAG, "Error reading hashmap file");
            Log.i(TAG, "" + e);
        }

        return loaded;
    }

    private static boolean saveHashMaps(Context context) {
        try {
            mAbsolutePath = context.getFilesDir().getAbsolutePath();

            File dir = new File(mAbsolutePath);
            dir.mkdirs();

            File file = new File(mAbsolutePath, mHashFile);
            file.createNewFile();

            // FileOutputStream truncates the file, so each save rewrites the index from scratch.
            try (FileOutputStream fos = new FileOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                if (mAssets != null)
                    oos.writeObject(mAssets);
                else
                    Log.i(TAG, "Assets hashmap is null");
            }

            Log.i(TAG, "Assets hashmap saved at " + file.getPath());
            return true;
        } catch(Exception e) {
            Log.i(TAG, "Failed to save the hashmap index");
            Log.i(TAG, "" + e);
            return false;
        }
    }
}
