/*
 * Keeps the record of managed apps as one plist per identifier under files/apps, plus an in-memory
 * map of apps waiting to be uninstalled. That map's keys are mirrored as a string set in shared
 * preferences. There is one lazily created instance bound to the application context, and its
 * public methods synchronize on it. Apps queued for uninstall that are no longer on the device are
 * removed when isAppManaged sees them; getManagedApp and getManagedApps both call it.
 */
package com.to.auralismdm.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.profile.ProfileEnforcer;
import com.to.auralismdm.util.DownloadUtil;
import com.to.auralismdm.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppManager
{
    private static final String APPS_DIR = "apps";

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * built instance.
     */
    private static volatile AppManager INSTANCE;

    private final Context context;
    private final Map<String, App> appsToUninstall = new HashMap<>();

    private AppManager(Context context)
    {
        this.context = context;

        // This runs getManagedApp during construction, so the queue is filled only with apps that
        // still have a readable plist and are installed.
        loadAppsToUninstall();
    }

    public static AppManager getInstance(Context context)
    {
        if (INSTANCE == null)
        {
            synchronized (AppManager.class)
            {
                if (INSTANCE == null)
                {
                    // The application context is stored so that the singleton never keeps an
                    // activity alive.
                    INSTANCE = new AppManager(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    public synchronized void accepted(App app)
    {
        // The download callbacks call this too, not only user acceptance. It clears the rejected
        // flag and saves every field.
        app.rejected = false;
        saveApp(app);
    }

    public synchronized void clear()
    {
        // Each app passes through uninstall, so installed apps are queued for uninstall and the
        // rest are deleted at once.
        for (App app : getManagedApps())
        {
            uninstall(app);
        }
    }

    public synchronized void install(App app)
    {
        appsToUninstall.remove(app.identifier);
        App existingApp = getManagedApp(app.identifier);
        if (existingApp != null)
        {
            // If the manifest URL is unchanged, the old download state is carried over so the APK
            // is not fetched again. If the URL changed and a download is still running, that
            // download is cancelled and the stale APK is deleted, so the next install attempt
            // downloads the new file.
            if (app.hasManifestURL() && app.manifestURL.equals(existingApp.manifestURL))
            {
                app.downloadSuccessful = existingApp.downloadSuccessful;
                app.downloadId = existingApp.downloadId;
            }
            else if (existingApp.downloadId != 0)
            {
                DownloadUtil.cancel(context, existingApp.downloadId);
                File file = getApkFile(app);
                if (file.exists())
                {
                    file.delete();
                }
            }
        }

        saveApp(app);
        // Runs the profile enforcer again after 60000 ms, that is 60 seconds.
        ProfileEnforcer.schedule(context, 60000);
    }

    protected synchronized void saveApp(App app)
    {
        File file = getPlistFile(app);
        Log.i(AuralisAgent.TAG, "saving app data to file " + file);
        // The plist is written only when FileUtil.createFile reports success. An IOException is
        // rethrown as an unchecked exception.
        if (FileUtil.createFile(file))
        {
            try
            {
                PropertyListParser.saveAsXML(app.getDictionary(), file);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    public synchronized void remove(App app)
    {
        // Records whether the app was queued, so that the stored set is rewritten only when it
        // actually changed.
        boolean wasToUninstall = appsToUninstall.remove(app.identifier) != null;
        if (app.downloadId != 0)
        {
            DownloadUtil.cancel(context, app.downloadId);
        }

        File file = getApkFile(app);
        if (file.exists())
        {
            file.delete();
        }

        file = getPlistFile(app);
        if (file.exists())
        {
            file.delete();
        }

        if (wasToUninstall)
        {
            storeAppsToUninstall();
        }
    }

    public synchronized void reject(App app)
    {
        app.rejected = true;
        saveApp(app);
    }

    public synchronized boolean isAppManaged(App app)
    {
        // A queued app that is no longer on the device has finished uninstalling. Removing it
        // deletes its files and its queue entry, so it reports as unmanaged.
        if (appsToUninstall.containsKey(app.identifier) && !app.isInstalled(context))
        {
            remove(app);
            return false;
        }
        // Otherwise an app is managed exactly when its plist file exists.
        return getPlistFile(app).exists();
    }

    public synchronized boolean isAppManaged(String identifier)
    {
        App app = getManagedApp(identifier);
        return app != null && isAppManaged(app);
    }

    public File getApkFile(App app)
    {
        // Cached APKs live in the external cache directory under apk/, named by identifier. The
        // directory is created on every call if it is missing.
        File dir = new File(context.getExternalCacheDir(), "apk");
        dir.mkdirs();
        return new File(dir, app.identifier + ".apk");
    }

    public synchronized Collection<App> getAppsToUninstall()
    {
        // Returns a copy, so callers can iterate over it while the map changes.
        return new ArrayList<>(appsToUninstall.values());
    }

    public synchronized App getManagedApp(String identifier)
    {
        File file = getPlistFile(identifier);
        if (!file.exists())
        {
            return null;
        }

        try
        {
            NSDictionary dict = (NSDictionary) PropertyListParser.parse(file);
            App app = new App(dict);
            // Returns null when the file cannot be parsed or when isAppManaged drops the app.
            return isAppManaged(app) ? app : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized List<App> getManagedApps()
    {
        List<App> apps = new ArrayList<>();

        File dir = new File(context.getFilesDir(), APPS_DIR);
        if (!dir.exists())
        {
            return apps;
        }

        // A file that fails to parse is logged and skipped, and the remaining files are still
        // read.
        for (File file : dir.listFiles())
        {
            try
            {
                NSDictionary dict = (NSDictionary) PropertyListParser.parse(file);
                App app = new App(dict);
                if (isAppManaged(app))
                {
                    apps.add(app);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return apps;
    }

    public synchronized void uninstall(App app)
    {
        // The app is queued only if it is present on the device and still managed. Otherwise there
        // is nothing to uninstall, and its records are deleted immediately.
        if (app.isInstalled(context) && isAppManaged(app))
        {
            appsToUninstall.put(app.identifier, app);
            storeAppsToUninstall();
            ProfileEnforcer.schedule(context, 60000);
        }
        else
        {
            remove(app);
        }
    }

    private File getPlistFile(App app)
    {
        return getPlistFile(app.identifier);
    }

    private File getPlistFile(String identifier)
    {
        return new File(context.getFilesDir(), APPS_DIR + "/" + identifier + ".plist");
    }

    private void loadAppsToUninstall()
    {
        // Identifiers whose app is gone or unreadable are not loaded. The stored set keeps them
        // until storeAppsToUninstall writes it again.
        Set<String> identifiers = AuralisAgent.getInstance(context).getSharedPreferences().getStringSet("apps_to_uninstall", null);
        if (identifiers == null)
        {
            return;
        }

        for (String identifier : identifiers)
        {
            App app = getManagedApp(identifier);
            if (app != null && app.isInstalled(context))
            {
                appsToUninstall.put(identifier, app);
            }
        }
    }

    private void storeAppsToUninstall()
    {
        SharedPreferences sharedPreferences = AuralisAgent.getInstance(context).getSharedPreferences();
        // Uses the lock shared with the other code that edits the same preferences, so concurrent
        // edits are not interleaved.
        synchronized (AuralisAgent.SHARED_PREFS_EDIT_LOCK)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet("apps_to_uninstall", appsToUninstall.keySet());
            editor.apply();
        }
    }
}
