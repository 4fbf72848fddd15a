/*
 * Loads a client module from a folder under the app's code cache, builds it reflectively, and
 * starts it once per loader. load() drives the path: loadClientModule calls loadClass, which calls
 * prepareClassLoader. That method asks ModuleFolder for an update or integrity check, falls back
 * to copying the bundled asset, then creates a class loader whose parent is this class's loader.
 * After the build, the result of startAsync is handed to onModuleReady, which either reports the
 * native runtime to NativeHelper or drops the shared instance.
 */
package com.htc.vr.sdk;

import android.content.Context;

import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.abi.ClientModuleBuilder;
import com.htc.vr.client.bootstrap.BuildConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.function.Consumer;

final class ClientModuleLoader {
    private static final String BUILDER_CLASSNAME = "com.htc.vr.client.MainClientModuleBuilder";
    private static final String ASSET_APK_PATH = "wavevr/client-module.apk";
    private static final String MODULE_PATH = "wavevr/client";
    /**
     * Shared instance; onModuleReady(false) clears it, so the next getInstance builds a fresh
     * loader.
     */
    private static ClientModuleLoader sInstance;

    /**
     * The context argument only matters on the call that creates the instance; later calls ignore
     * it.
     */
    static ClientModuleLoader getInstance(Context applicationContext) {
        if (sInstance == null) {
            sInstance = new ClientModuleLoader(applicationContext);
        }
        return sInstance;
    }

    private Context mApplicationContext;
    private File mModuleDir;
    private ModuleFolder mModuleFolder;
    private ClassLoader mClassLoader;
    private ClientModule mClientModule;

    private ClientModuleLoader(Context applicationContext) {
        mApplicationContext = applicationContext.getApplicationContext();
        mModuleDir = new File(applicationContext.getCodeCacheDir(), MODULE_PATH);
        mModuleFolder = new ModuleFolder(mModuleDir);
    }

    private ClassLoader prepareClassLoader() {
        // The default module is copied from assets only when processUpdate and checkIntegrity both
        // return false; a true from processUpdate skips the integrity check.
        if (!mModuleFolder.processUpdate() && !mModuleFolder.checkIntegrity()) {
            populateDefaultModule();
        }
        return mModuleFolder.createClassLoader(getClass().getClassLoader());
    }

    private void populateDefaultModule() {
        Logger.i("(ClientModuleLoader) populate default client module from assets");
        try (InputStream ins = mApplicationContext.getAssets().open(ASSET_APK_PATH)) {
            mModuleFolder.populate(new BufferedInputStream(ins));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The module is built and started at most once per loader; later calls return the same object.
     */
    ClientModule load() {
        if (mClientModule == null) {
            mClientModule = loadClientModule();
            startClientModule();
        }
        return mClientModule;
    }

    private void startClientModule() {
        FutureHelper.joinWhenComplete(mClientModule.startAsync().thenAcceptAsync(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {
                onModuleReady(aBoolean);
            }
        }));
    }

    private ClientModule loadClientModule() {
        try {
            Class clazz = loadClass(BUILDER_CLASSNAME);
            // newInstance requires the builder class to have an accessible no-argument
            // constructor; any failure while building is rethrown as RuntimeException.
            ClientModuleBuilder moduleBuilder = (ClientModuleBuilder) clazz.newInstance();
            moduleBuilder.setHostVersionCode(BuildConfig.VERSION_CODE);
            moduleBuilder.setHostVersionName(BuildConfig.VERSION_NAME);
            moduleBuilder.setModuleDir(mModuleDir);
            moduleBuilder.setApplicationContext(mApplicationContext);
            return moduleBuilder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Class loadClass(String classname) {
        if (mClassLoader == null) {
            mClassLoader = prepareClassLoader();
        }
        try {
            // One retry: on failure the folder is invalidated and the class loader rebuilt, which
            // repopulates from assets if the folder then fails its checks; a second failure
            // propagates as RuntimeException.
            return mClassLoader.loadClass(classname);
        } catch (Exception e) {
            Logger.w("(ClientModuleLoader) failed to load class: " + classname + ", " + e);
            mModuleFolder.invalidate();
            mClassLoader = prepareClassLoader();
            try {
                return mClassLoader.loadClass(classname);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private void onModuleReady(boolean ready) {
        Logger.d("(ClientModuleLoader) module ready = " + ready);
        if (!ready) {
            // Only the static reference is cleared; this loader's mClientModule stays set.
            sInstance = null;
            return;
        }
        Logger.d("(ClientModuleLoader) current ABI: " + NativeHelper.currentABI());
        NativeHelper.runtimeReady(mClientModule.loadNativeRuntime());
    }
}
