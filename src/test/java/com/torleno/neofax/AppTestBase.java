package com.torleno.neofax;

import com.torleno.commonandroid.activity.ContentDownloadActivity;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.neofax.db.CachedNeoFaxDaoImpl;
import com.torleno.neofax.db.NeoFaxDaoImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import standin.StandInServer;
import start.StartApp;

/**
 * Each test starts with no content on the device, fresh stand-in servers that the app points at,
 * and the app's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final File APP_DATA = new File("/data/data/com.torleno.neofax");

    protected StandInServer server;
    protected StartApp app;

    @Before
    public void startFresh() throws Exception {
        delete(APP_DATA);
        resetProcessState();
        server = new StandInServer();
        server.start();
        StartApp.pointAppAt(server);
        app = new StartApp();
        app.print = false;
    }

    /** A later start from the launcher: the app's files stay, its process state is new. */
    protected android.app.Activity restart() {
        resetProcessState();
        app = new StartApp();
        app.print = false;
        return app.launch();
    }

    /** The app's static state as a new process has it. */
    static void resetProcessState() {
        new NeoFaxDaoImpl() {
            {
                closeDB();
            }
        };
        CachedNeoFaxDaoImpl.clearCachedData();
        MainActivity.contentCheckThread = null;
        setStatic(ContentDownloadActivity.class, "contentCheckThread", null);
        setStatic(ContentDownloadActivity.class, "contentDownloadThread", null);
        setStatic(ContentDownloadActivity.class, "progressHandler", null);
        ContentMetadataUtil.isInGracePeriod = false;
        SearchActivity.fetchSubscritionThread = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** First start: downloads the content and agrees to the terms; the app then asks the customer type. */
    protected android.app.Activity installContentAndAgree() {
        app.launch();
        app.click("Continue");
        return app.click("Agree");
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    protected android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }
}
