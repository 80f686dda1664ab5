/*
 * Shared setup for the screen tests. Before each test it points the app's folders into a temporary
 * folder and resets clsUtil's static settings, task counter, cached tool folder and message queue;
 * after each test it waits for open tasks and restores the default exception handler and the
 * standard streams. Tests call launch() to start clsMain, drive it with click(), pick() and yes(),
 * and read results with lastMsg(), takeMsg() and read(). Waiting works by polling: until() moves
 * the main looper clock in 10 ms steps until a condition holds, and settle() uses it to wait for
 * RunAsyncTask to reach 0.
 */
package com.pridenor.droide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.pridenor.droide.util.clsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Launches clsMain as the launcher does, with the /sdcard folders moved into a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class clsTestBase {
    @Rule
    public TemporaryFolder nTmp = new TemporaryFolder();

    ActivityController<clsMain> nController;
    clsMain nMain;
    /**
     * These are the streams in place when the test object is made; tearDownApp puts them back.
     */
    PrintStream nOut = System.out, nErr = System.err;
    /**
     * Filled in by setUpApp before any launch. launch() reinstalls it each time, since clsMain
     * replaces the default handler.
     */
    Thread.UncaughtExceptionHandler nHandler;

    @Before
    public void setUpApp() throws Exception {
        // clsUtil keeps these paths in static fields, so they are reset before every test.
        // DroideHFolder is created here, while DroideFolder is only named inside the same root.
        clsUtil.DroideHFolder = nTmp.newFolder(".Droide").getPath() + "/";
        clsUtil.DroideFolder = nTmp.getRoot().getPath() + "/Droide/";
        clsUtil.SettingValues = new String[] {"3500", "" + Color.WHITE, "" + Color.BLACK, "15", "true", "true", "3", "true", "true"};
        // RunAsyncTask counts running tasks. A count left over from an earlier test would keep
        // settle() waiting until it timed out.
        clsUtil.RunAsyncTask = 0;
        // The cached tool folder and the pending messages are private static fields of clsUtil, so
        // they are cleared by reflection to stop them carrying over between tests.
        utilField("nToolFolder").set(null, null);
        ((List<?>) utilField("nMsg").get(null)).clear();
        clsUtilConsole.Build(false);
        nHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDownApp() throws Exception {
        // Lets tasks started late in a test finish before the next test resets the statics.
        settle();
        Thread.setDefaultUncaughtExceptionHandler(nHandler);
        System.setOut(nOut);
        System.setErr(nErr);
    }

    static Field utilField(String pName) throws Exception {
        Field tField = clsUtil.class.getDeclaredField(pName);
        // setAccessible opens the private field. A renamed field fails in getDeclaredField with
        // NoSuchFieldException.
        tField.setAccessible(true);
        return tField;
    }

    clsMain launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    clsMain launch(Intent pIntent) {
        // setup() runs create, start, resume and visible, so views have real sizes by the time the
        // test reads them.
        nController = Robolectric.buildActivity(clsMain.class, pIntent).setup();
        // clsMain makes its crash handler the default one, and that handler ends the process.
        Thread.setDefaultUncaughtExceptionHandler(nHandler);
        nMain = nController.get();
        // Waits for the tasks that were started during launch.
        settle();
        return nMain;
    }

    /** Runs the main looper until every clsAsyncTask has done its work on the UI thread. */
    static void settle() {
        until(() -> clsUtil.RunAsyncTask == 0);
    }

    static void until(Callable<Boolean> pDone) {
        // until() gives up after 20 seconds of real time with an AssertionError. The 20 ms sleep
        // between turns lets background threads make progress.
        long tEnd = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Each turn moves the clock on a little, so frames, layouts and short delays run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (pDone.call()) return;
                if (System.currentTimeMillis() > tEnd) throw new AssertionError("timed out");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // An AssertionError, whether from the timeout or thrown inside pDone, passes through
            // unchanged. Any other exception from call() is wrapped in a RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void click(int pId) {
        nMain.findViewById(pId).performClick();
        settle();
    }

    clsEdit current() {
        return (clsEdit) nMain.nAdFiles.getCurrentItem();
    }

    /** The message dialog shown last, or null. */
    static String lastMsg() {
        Dialog tDialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or when the latest dialog has no dlgText view, such
        // as a progress dialog.
        View tText = tDialog == null ? null : tDialog.findViewById(R.id.dlgText);
        return tText == null ? null : ((android.widget.TextView) tText).getText().toString();
    }

    /** Goes up to "/" in a file dialog, then clicks through the folders of pFile and pFile itself. */
    static void pick(Dialog pDialog, File pFile) {
        while (!((android.widget.TextView) pDialog.findViewById(R.id.DFPath)).getText().toString().equals("/"))
            pDialog.findViewById(R.id.DFUp).performClick();
        // pFile must be absolute. For /tmp/a/b.txt the names are tmp, a and b.txt, clicked as the
        // items "1tmp" and "1a" and, because it is a file, "2b.txt".
        String[] tNames = pFile.getPath().substring(1).split("/");
        for (int i = 0; i < tNames.length; i++)
            clickItem(pDialog.findViewById(R.id.DFList), (i == tNames.length - 1 && pFile.isFile() ? "2" : "1") + tNames[i]);
        settle();
    }

    static void clickItem(android.widget.ListView pList, Object pItem) {
        for (int i = 0; i < pList.getAdapter().getCount(); i++)
            if (pList.getAdapter().getItem(i).equals(pItem)) {
                // The item view is null; only the position and id i are passed.
                pList.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no item " + pItem);
    }

    static void write(File pFile, String pText) throws Exception {
        // Creates any missing parent folders. Files.write replaces existing content with bytes in
        // the platform's default charset.
        pFile.getParentFile().mkdirs();
        java.nio.file.Files.write(pFile.toPath(), pText.getBytes());
    }

    static String read(File pFile) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(pFile.toPath()));
    }

    static void yes() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The message showing, which is then closed so the next one in the queue can show. */
    static String takeMsg() {
        String tText = lastMsg();
        // Dismissing lets the next queued message show once settle() has run.
        ShadowDialog.getLatestDialog().dismiss();
        settle();
        return tText;
    }

    File file(String pName) {
        // The path is relative to the temporary root, not to DroideFolder.
        return new File(nTmp.getRoot(), pName);
    }
}
