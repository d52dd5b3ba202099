package com.dranolio.seriousRelationship;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Starts the backend stand-in for each test and points the app's requests at it.
 */
public abstract class AppTestSupport {
    protected BackendServer backend;
    protected Context context;

    @Before
    public void startBackend() {
        backend = BackendServer.start(0);
        System.setProperty("backend.url", backend.url());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Installs the app from Play, the only case in which the screens show ads and skip Login. */
    @SuppressWarnings("deprecation")
    protected void playInstall() {
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
    }

    protected void signIn(String uid) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(uid + "@mail.example", "secreto");
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the backend answers on other threads). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached in 10 s");
    }
}
