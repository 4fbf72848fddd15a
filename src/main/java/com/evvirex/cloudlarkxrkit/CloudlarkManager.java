/*
 * Holds the process-wide app key, app secret and app type in one shared instance, and saves the
 * key and secret as single-line text files so that a later start can restore them. The init
 * overloads that take a type write the given key and secret through saveCertificates and then
 * replace the shared instance. init(context, appType) reads both files back instead. The key file
 * goes under external app storage when it is mounted, while the secret file always goes under
 * internal files. updateLocal must run before isCurrentIsEn can return true, because currentLocal
 * starts as null.
 */
package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public final class CloudlarkManager {
    public String appKey = "";
    public String appSecret = "";
    /**
     * The constructor replaces this default only when it gets a non-null type.
     */
    public String appType = APP_TYPE_SR;
    public static String APP_TYPE_SR = "SIM";
    public static String APP_TYPE_VR = "VR";



    public Locale currentLocal;
    /**
     * Created when the class loads, with the SR type and empty credentials, so get() returns a
     * usable object before any init call. Each init overload replaces it.
     */
    public static CloudlarkManager instance = new CloudlarkManager(APP_TYPE_SR, "","");

    /**
     * Builds a new default instance lazily after release() has cleared the reference.
     */
    public static CloudlarkManager get(){
        if (instance == null) {
            instance = new CloudlarkManager(APP_TYPE_SR,"","");
        }
        return instance;
    }

    /**
     * A null key or secret becomes an empty string, so useAppkey and useAppSecret can call isEmpty
     * without checking for null. A null type keeps the SR default.
     */
    public CloudlarkManager(String type, String appKey, String appSecret){
        if (type != null) {
            this.appType = type;
        }
        if (appKey != null) {
            this.appKey = appKey;
        }else {
            this.appKey = "";
        }
        if (appSecret != null) {
            this.appSecret = appSecret;
        }else {
            this.appSecret = "";
        }
    }


    public static void releaseResource (){
        CloudlarkManager.release();
    }

    public static void release (){
        // Only the in-memory reference is dropped. The files on disk stay, so init(context,
        // appType) can still restore the credentials.
        instance = null;
    }


    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppType() {
        return appType;
    }

    public Locale getCurrentLocal() {
        return currentLocal;
    }

    /**
     * Example: en_US gives true, zh_CN gives false, and zh_HK gives true because it equals none of
     * zh, zh_CN or zh_TW. A null currentLocal gives false.
     */
    public boolean isCurrentIsEn(){
        if (currentLocal != null && (!currentLocal.equals(Locale.CHINESE))
                && (!currentLocal.equals(Locale.SIMPLIFIED_CHINESE))
                && (!currentLocal.equals(Locale.TRADITIONAL_CHINESE))
        ) {
            return true;
        }
        return false;
    }

    public void updateLocal(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // From API 24 the configuration holds a locale list whose first entry is the primary
        // locale. Older versions expose only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            currentLocal = configuration.getLocales().get(0);
        }else {
            currentLocal =   configuration.locale;
        }
    }

    public boolean useAppSecret(){
        // Both values must be non-empty. A secret without a key still gives false.
        if (!appKey.isEmpty() && !appSecret.isEmpty()) {
            return true;
        }
        return  false;
    }

    public boolean useAppkey(){
        if (!appKey.isEmpty()) {
            return true;
        }
        return  false;
    }

    /**
     * Returns the external larksr directory when storage is mounted, or an empty string if that
     * directory cannot be obtained. Otherwise it returns the internal secret directory.
     */
    public static String  getCertificateDir(Context context){
        String certificate_dir = null;
        if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState()) ) {
            File externalFilesDir = context.getExternalFilesDir("/larksr/");
            if ( externalFilesDir != null) {
                certificate_dir = externalFilesDir.getAbsolutePath();
            } else {
                certificate_dir = "";
            }
        } else {
            certificate_dir = getSecretDir(context);
        }
        return certificate_dir;
    }

    /** The secret stays in the app's internal storage, which other apps cannot read. */
    private static String getSecretDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/larksr/";
    }

    public static void init(Context context) {
        // Writes empty strings to both files before replacing the instance, so a later
        // init(context, appType) restores empty credentials.
        saveCertificates(context, "","");
        instance = new CloudlarkManager(APP_TYPE_SR, "","");
    }

    public static void init(Context context, String appType, String appKey) {
        // The stored secret is overwritten with an empty string, because saveCertificates writes
        // any value that is not null.
        saveCertificates(context, appKey,"");
        instance = new CloudlarkManager(appType, appKey,"");
    }

    public static void init(Context context,String appType, String appKey,String appSecret) {
        saveCertificates(context, appKey, appSecret);
        instance = new CloudlarkManager(appType, appKey,appSecret);
    }

    public static void init(Context context,String appType) {
        // Rebuilds the credentials from whatever the last saveCertificates call wrote.
        String certificate_dir = getCertificateDir(context);
        File certificate_appkey_file = getOrCreateFile(certificate_dir, "certificate_appkey.txt");
        File certificate_appSecret_file = getOrCreateFile(getSecretDir(context), "certificate_appsecret.txt");
        String appkey = "";
        String appSecret = "";
        if (certificate_appkey_file != null) {
            try (BufferedReader br = new BufferedReader(new FileReader(certificate_appkey_file))) {
                // Only the first line is used. readLine returns null for an empty file, and the
                // constructor turns that null into an empty string.
                appkey = br.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (certificate_appSecret_file != null) {

            try (BufferedReader br = new BufferedReader(new FileReader(certificate_appSecret_file))) {
                appSecret = br.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The log shows the key, but for the secret it shows only whether one exists.
        Log.d("CloudlarkManager", "init with file. type:" + appType + ";appKey:"+appkey
                + ";hasAppSecret:"+ (appSecret != null && !appSecret.isEmpty()));
        instance = new CloudlarkManager(appType, appkey, appSecret);
    }


    /**
     * Creates any missing directories and an empty file, then returns the File. Failures are only
     * printed, so the returned File may not exist on disk. The result is null only when the File
     * constructor throws, for example on a null path.
     */
    public static File getOrCreateFile(String filePath, String fileName) {
        File saveFile = null;
        try {
            File path = new File(filePath);
            if (!path.exists()) {
                path.mkdirs();
            }
            saveFile = new File(filePath + File.separator + fileName);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saveFile;
    }


    /**
     * A value is written only when it is non-null, so passing null leaves that file's current
     * content unchanged.
     */
    public static void saveCertificates(Context context ,String appKey, String appSecret) {
        String certificate_dir = getCertificateDir(context);
        File certificate_appkey_file = getOrCreateFile(certificate_dir,"certificate_appkey.txt");
        File certificate_appSecret_file = getOrCreateFile(getSecretDir(context),"certificate_appsecret.txt");
        try {
            if (appKey != null) {
                // FileWriter without append truncates the file, so the file holds only the latest
                // value.
                BufferedWriter bw = new BufferedWriter(new FileWriter(certificate_appkey_file));
                bw.write(appKey);
                bw.close();
            }
            if (appSecret != null) {
                BufferedWriter bw = new BufferedWriter(new FileWriter(certificate_appSecret_file));
                bw.write(appSecret);
                bw.close();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

}
