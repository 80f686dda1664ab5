/*
 * Launches the app once on the empty folders that the base class prepares, then checks what a
 * first start leaves behind. It expects a single empty tab named Untitled, click handlers on every
 * listed control, and non-empty tool files in both the tool folder and the hidden app folder.
 */
package com.pridenor.droide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pridenor.droide.util.clsUtil;

import org.junit.Test;

import java.io.File;

public class clsMainStartTest extends clsTestBase {
    @Test
    public void firstStartCopiesToolsAndShowsOneBlankUntitledTab() {
        launch();

        ListView tFiles = nMain.findViewById(R.id.MNFiles);
        assertEquals(1, tFiles.getAdapter().getCount());
        assertEquals("Untitled", tFiles.getAdapter().getItem(0).toString());
        assertEquals("", current().getET().getText().toString());
        // The editor fills the room between the bars.
        assertTrue(current().getHeight() > nMain.findViewById(R.id.MNPath).getHeight() * 5);
        assertEquals("Untitled", ((android.widget.TextView) nMain.findViewById(R.id.MNPath)).getText().toString());

        // Each id in this array must have a click handler. A control added to the layout is only
        // checked here if its id is added to the array.
        for (int tId : new int[] {R.id.MNBProject2, R.id.MNBOpen, R.id.MNBCompile, R.id.MNBRun, R.id.MNTSave2, R.id.MNTSave, R.id.MNTSaveAs,
                R.id.MNTClose, R.id.MNTOpen, R.id.MNTNew, R.id.MNBTUpgrade, R.id.MNBRUpgrade, R.id.MNBTRate, R.id.MNBRRate, R.id.MNTUndo,
                R.id.MNTRedo, R.id.MNTFindUp, R.id.MNTFindDown, R.id.MNTReplace, R.id.MNTReplaceAll, R.id.MNTSetting})
            assertTrue(nMain.findViewById(tId).hasOnClickListeners());

        File tTools = clsUtil.getToolFolder(nMain);
        // File.length() returns 0 for a missing file, so this one check covers both existence and
        // a non-empty copy of each of the four tool builds.
        for (String tName : new String[] {"aapt-arm", "aapt-arm-pie", "aapt-x86", "aapt-x86-pie"})
            assertTrue(tName, new File(tTools, tName).length() > 0);
        // The API jar goes to the hidden app folder, not the tool folder. It must be over a
        // million bytes, so a short copy fails.
        assertTrue(new File(clsUtil.DroideHFolder, "android-api.jar").length() > 1000000);
    }
}
