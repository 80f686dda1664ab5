package com.pridenor.droide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridenor.droide.util.clsDialogFile;
import com.pridenor.droide.util.clsUtil;

import org.junit.Test;

import java.io.File;

public class clsBuildTest extends clsTestBase {
    clsBuild nBuild;
    File nRoot;

    void openDialog() {
        launch();
        click(R.id.MNBOpen);
        nBuild = nMain.nDlgBuild;
    }

    void dlgClick(int pId) {
        nBuild.findViewById(pId).performClick();
        settle();
    }

    void type(int pId, String pText) {
        ((EditText) nBuild.findViewById(pId)).setText(pText);
    }

    String text(int pId) {
        return ((TextView) nBuild.findViewById(pId)).getText().toString();
    }

    /** Fills the New project form and saves it. */
    void newProject() {
        nRoot = file("Demo");
        dlgClick(R.id.BPPNew);
        type(R.id.BPPEName, "Demo");
        type(R.id.BPPEAppName, "Demo App");
        type(R.id.BPPEPkgName, "com.example.demo");
        type(R.id.BPPERFolder, nRoot.getPath());
        type(R.id.BPPEMActivity, "MainActivity.java");
        type(R.id.BPPEMLayout, "main.xml");
        dlgClick(R.id.BPPSave);
    }

    /** Opens a .drn file through the Open button's file dialog. */
    void openDrn(String pName) {
        dlgClick(R.id.BPPOpen);
        clsDialogFile tDlg = nBuild.nBP.nDlgFile;
        ListView tList = tDlg.findViewById(R.id.DFList);
        for (int i = 0; i < tList.getAdapter().getCount(); i++)
            if (tList.getAdapter().getItem(i).equals("2" + pName))
                tList.performItemClick(null, i, i);
        settle();
    }

    @Test
    public void newProjectBuildsIntoSignedApkWithRunAll() {
        openDialog();
        newProject();
        assertTrue(new File(nRoot, "src/com/example/demo/MainActivity.java").exists());
        assertTrue(new File(clsUtil.DroideFolder, "Demo.drn").exists());

        openDrn("Demo.drn");
        assertEquals("Demo", text(R.id.BPPEName));
        dlgClick(R.id.BPPMyProject);
        nBuild.nTabs[2].dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0));
        nBuild.nTabs[2].dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, 1, 1, 0));
        dlgClick(R.id.BPCRefresh);
        dlgClick(R.id.BPCRunAll);
        String tConsole = text(R.id.BPCConsole);
        nErr.println(tConsole);
        assertTrue(tConsole, tConsole.contains("Finish"));
        assertTrue(new File(nRoot, "bin/Demo.apk").length() > 0);
    }
}
