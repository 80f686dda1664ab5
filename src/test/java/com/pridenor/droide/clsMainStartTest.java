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
        assertEquals("Untitled", ((android.widget.TextView) nMain.findViewById(R.id.MNPath)).getText().toString());

        File tTools = clsUtil.getToolFolder(nMain);
        for (String tName : new String[] {"aapt-arm", "aapt-arm-pie", "aapt-x86", "aapt-x86-pie"})
            assertTrue(tName, new File(tTools, tName).length() > 0);
        assertTrue(new File(clsUtil.DroideHFolder, "android-api.jar").length() > 1000000);
    }
}
