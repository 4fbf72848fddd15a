/*
 * Robolectric tests of CloudlarkManager's static init, get and release. They check that a key and
 * secret given to init are written to storage and restored by a later init that passes only a
 * type. They check that a key-only init drops a stored secret and that a bare init drops the key.
 * They check that updateLocal re-reads the locale into isCurrentIsEn. CloudlarkManager is used
 * through static calls, so each test sets up the state it asserts on with its own init calls.
 */
package com.evvirex.cloudlarkxrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CloudlarkManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void credentialsAreSavedAndReadBack() throws Exception {
        // External storage is reported as mounted before init writes the certificate files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_VR, "key-1", "secret-1");
        File dir = new File(CloudlarkManager.getCertificateDir(context));
        // The certificate directory is expected under the parent of the app's external files
        // directory.
        assertTrue(dir.getPath().startsWith(context.getExternalFilesDir(null).getParent()));
        // Only the app key is expected in a plain file in that directory.
        assertEquals("key-1", new String(Files.readAllBytes(new File(dir, "certificate_appkey.txt").toPath())));
        // the secret is kept out of external storage, which other apps may read
        assertFalse(new File(dir, "certificate_appsecret.txt").exists());

        // After release, an init given only a type is expected to restore the key and secret saved
        // above, together with the new type.
        CloudlarkManager.release();
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_SR);
        CloudlarkManager restored = CloudlarkManager.get();
        assertEquals("key-1", restored.getAppKey());
        assertEquals("secret-1", restored.getAppSecret());
        assertEquals(CloudlarkManager.APP_TYPE_SR, restored.getAppType());
        assertTrue(restored.useAppSecret());
    }

    @Test
    public void keyWithoutSecretClearsTheStoredSecret() {
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_VR, "key-1", "secret-1");
        // A key-only init follows a key-and-secret init; the type-only init afterwards should find
        // the key but no secret.
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_VR, "key-2");
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_VR);
        assertTrue(CloudlarkManager.get().useAppkey());
        assertFalse(CloudlarkManager.get().useAppSecret());

        // init with the context alone is expected to leave no stored key for the next init.
        CloudlarkManager.init(context);
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_VR);
        assertFalse(CloudlarkManager.get().useAppkey());
    }

    @Test
    public void localeDecidesWhetherTheUiIsEnglish() {
        CloudlarkManager manager = CloudlarkManager.get();
        // Nothing is expected to report English before updateLocal has been called.
        assertFalse(manager.isCurrentIsEn());
        // Changing the qualifiers changes the locale of the context, which updateLocal has to be
        // called again to pick up.
        RuntimeEnvironment.setQualifiers("en-rUS");
        manager.updateLocal(context);
        assertTrue(manager.isCurrentIsEn());
        RuntimeEnvironment.setQualifiers("zh-rCN");
        manager.updateLocal(context);
        assertFalse(manager.isCurrentIsEn());
    }
}
