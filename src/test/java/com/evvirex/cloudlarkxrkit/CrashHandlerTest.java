/*
 * Checks that CrashHandler.init installs the handler as the thread default. An uncaught exception
 * on another thread is expected to produce one log file, named with a "crash-" prefix and holding
 * the message, in logDir. The exception is then expected to reach the default handler that was
 * installed before init. The process-wide default handler is saved when the test class is built
 * and restored after each test.
 */
package com.evvirex.cloudlarkxrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Captured before any test changes the process-wide handler, so restoreHandler can put it
     * back.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("render thread died");
        });
        thread.start();
        // The uncaught exception handler runs on the dying thread before it ends, so after join
        // both the log file and handedOn are in place.
        thread.join();

        assertTrue(handedOn[0] instanceof IllegalStateException);
        File[] logs = new File(CrashHandler.getInstance().logDir).listFiles();
        // Exactly one log is expected, so logDir must hold no file from an earlier crash.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("crash-"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("render thread died"));
    }
}
