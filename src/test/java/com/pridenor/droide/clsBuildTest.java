/*
 * Drives the build dialog of the main activity under Robolectric through its views. It covers the
 * project form (new, add existing, open, resave, remove, close) and the console tab, where each
 * tool keeps its own argument line. It also runs the tools one by one and all together, and checks
 * the compile, install and run buttons of the main screen. Helpers click by view id and then
 * settle, so queued work finishes before the assertions read the views. fillNew sets nRoot and
 * nDrn, which later helpers and tests read, so it must run before openDrn or apk. The last test
 * calls the APK signer directly to check its error codes.
 */
package com.pridenor.droide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apksig.ApkVerifier;
import com.pridenor.droide.util.clsDialogFile;
import com.pridenor.droide.util.clsUtil;

import org.junit.Test;

import java.io.File;

public class clsBuildTest extends clsTestBase {
    /**
     * Set by openDialog to the dialog the main activity holds after its open button is clicked.
     */
    clsBuild nBuild;
    /**
     * Project root folder under the test folder. fillNew sets it.
     */
    File nRoot;
    /**
     * Project file named after the project in the app folder. fillNew sets it.
     */
    File nDrn;

    void openDialog() {
        launch();
        click(R.id.MNBOpen);
        nBuild = nMain.nDlgBuild;
    }

    void dlgClick(int pId) {
        // Settles after the click so work the click posted runs before the caller asserts.
        nBuild.findViewById(pId).performClick();
        settle();
    }

    void type(int pId, String pText) {
        ((EditText) nBuild.findViewById(pId)).setText(pText);
    }

    String text(int pId) {
        return ((TextView) nBuild.findViewById(pId)).getText().toString();
    }

    int visibility(int pId) {
        return nBuild.findViewById(pId).getVisibility();
    }

    void tab(int pId) {
        // Tabs get a raw down and up touch at point (1, 1), both stamped with the same time,
        // rather than a click.
        View tTab = nBuild.findViewById(pId);
        long tNow = SystemClock.uptimeMillis();
        tTab.dispatchTouchEvent(MotionEvent.obtain(tNow, tNow, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tTab.dispatchTouchEvent(MotionEvent.obtain(tNow, tNow, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** Fills the New project form; pName "" leaves the name empty. */
    void fillNew(String pName) {
        // The root is named Demo like the project, which makes the .drn file Demo.drn.
        nRoot = file("Demo");
        nDrn = new File(clsUtil.DroideFolder, "Demo.drn");
        dlgClick(R.id.BPPNew);
        type(R.id.BPPEName, pName);
        type(R.id.BPPEAppName, "Demo App");
        type(R.id.BPPEPkgName, "com.example.demo");
        type(R.id.BPPERFolder, nRoot.getPath());
        type(R.id.BPPEMActivity, "MainActivity.java");
        type(R.id.BPPEMLayout, "main.xml");
    }

    /** Makes a project through the New form, opens its .drn and shows the console. */
    void openNewProject() {
        openDialog();
        fillNew("Demo");
        dlgClick(R.id.BPPSave);
        openDrn();
        tab(R.id.BPHConsole);
    }

    void openDrn() {
        dlgClick(R.id.BPPOpen);
        clsDialogFile tDlg = nBuild.nBP.nDlgFile;
        // Dialog list entries start with 1 for a folder and 2 for a file, so this picks the file
        // Demo.drn.
        clickItem(tDlg.findViewById(R.id.DFList), "2Demo.drn");
        settle();
    }

    void selectTool(String pName) {
        dlgClick(R.id.BPCTool);
        // The tool list opens only after the tool button is pressed.
        assertEquals(View.VISIBLE, visibility(R.id.BPCTools));
        clickItem(nBuild.findViewById(R.id.BPCTools), pName);
        settle();
    }

    String console() {
        return text(R.id.BPCConsole);
    }

    File apk() {
        // The signed APK lands in the project's bin folder under the project name.
        return new File(nRoot, "bin/Demo.apk");
    }

    @Test
    public void tabsSwitchAndTheChosenOneIsRemembered() {
        openDialog();
        assertEquals(View.VISIBLE, visibility(R.id.BProject));
        tab(R.id.BPHConsole);
        assertEquals(View.GONE, visibility(R.id.BProject));
        assertEquals(View.VISIBLE, visibility(R.id.BConsole));
        tab(R.id.BPVProject);
        assertEquals(View.VISIBLE, visibility(R.id.BProject));
        tab(R.id.BPVConsole);

        // Dismissing the dialog and destroying the activity forces the next openDialog to start
        // fresh. The Console tab chosen just before must come back from stored state.
        nBuild.dismiss();
        nController.pause().stop().destroy();
        openDialog();
        assertEquals(View.VISIBLE, visibility(R.id.BConsole));
        assertEquals(View.GONE, visibility(R.id.BProject));
    }

    @Test
    public void newProjectFormIsCheckedThenSaveWritesTheSkeletonAndTheDrn() throws Exception {
        openDialog();
        fillNew("");
        // The form is checked in order: name first, then root folder, then whether that folder
        // already exists. None of the failures writes the .drn.
        dlgClick(R.id.BPPSave);
        assertEquals("Please type your Project Name", takeMsg());
        assertFalse(nDrn.exists());
        type(R.id.BPPEName, "Demo");
        type(R.id.BPPERFolder, "");
        dlgClick(R.id.BPPSave);
        assertEquals("Please type your Root Folder", takeMsg());

        nRoot.mkdirs();
        type(R.id.BPPERFolder, nRoot.getPath());
        dlgClick(R.id.BPPSave);
        assertTrue(takeMsg().startsWith("Root Folder already exists"));
        assertFalse(nDrn.exists());

        // Removes the empty folder so Save can create the project tree itself.
        nRoot.delete();
        dlgClick(R.id.BPPSave);
        for (String tName : new String[] {"AndroidManifest.xml", "res/values/styles.xml", "res/values/strings.xml", "res/layout/main.xml",
                "res/drawable-hdpi/ico_app.png", "src/com/example/demo/MainActivity.java", "assets", "bin", "gen", "libs", "dexedLibs"})
            assertTrue(tName, new File(nRoot, tName).exists());
        assertTrue(read(new File(nRoot, "res/values/strings.xml")).contains(">Demo App<"));
        assertTrue(read(new File(nRoot, "src/com/example/demo/MainActivity.java")).contains("setContentView(R.layout.main);"));
        String[] tBlocks = read(nDrn).split("\n\n");
        // The first block holds six lines: project name, app name, package, root with a trailing
        // slash, full path of the main activity, and layout name.
        assertEquals("Demo\nDemo App\ncom.example.demo\n" + nRoot.getPath() + "/\n" + nRoot.getPath() + "/src/com/example/demo/MainActivity.java\nmain.xml", tBlocks[0]);
        // The second block holds one argument line per tool, six in all, ending with the signer
        // mode.
        assertEquals(6, tBlocks[1].split("\n").length);
        assertTrue(tBlocks[1].endsWith(" -M testkey"));
        // Save closes the form.
        assertEquals(View.GONE, visibility(R.id.BPPScroll));
    }

    @Test
    public void addExistingBrowsesFoldersOnlyAndTheMainActivityThenSavesTheDrn() throws Exception {
        File tOld = file("Old");
        write(new File(tOld, "src/a/Main.java"), "package a;");
        write(new File(tOld, "notes.txt"), "");
        openDialog();
        dlgClick(R.id.BPPAdd);
        // Adding an existing project puts "$" in the app name field, and the root folder can only
        // be picked, not typed.
        assertEquals("$", text(R.id.BPPEAppName));
        assertFalse(nBuild.findViewById(R.id.BPPERFolder).isEnabled());
        dlgClick(R.id.BPPBRFolder);
        clsDialogFile tDlg = nBuild.nBP.nDlgFile;
        pick(tDlg, tOld);
        ListView tList = tDlg.findViewById(R.id.DFList);
        // The folder browser lists folders only, so notes.txt is hidden and src is the one entry.
        assertEquals(1, tList.getAdapter().getCount());
        assertEquals("1src", tList.getAdapter().getItem(0));
        assertEquals("Ok", text2(tDlg, R.id.DFSave));
        tDlg.findViewById(R.id.DFSave).performClick();
        // Confirming the pick fills the root field with the folder path plus a slash.
        assertEquals(tOld.getPath() + "/", text(R.id.BPPERFolder));

        dlgClick(R.id.BPPBMActivity);
        // The main activity browser does list files, reached here by walking src, then a, then
        // Main.java.
        clickItem(tList, "1src");
        clickItem(tList, "1a");
        clickItem(tList, "2Main.java");
        assertEquals(new File(tOld, "src/a/Main.java").getPath(), text(R.id.BPPEMActivity));
        type(R.id.BPPEName, "Old");
        type(R.id.BPPEPkgName, "a");
        dlgClick(R.id.BPPSave);
        // The app name stays "$" in the saved file.
        assertTrue(read(new File(clsUtil.DroideFolder, "Old.drn")).startsWith("Old\n$\na\n" + tOld.getPath() + "/\n"));
    }

    /**
     * Reads a text view from any dialog, not only the build dialog.
     */
    static String text2(android.app.Dialog pDialog, int pId) {
        return ((TextView) pDialog.findViewById(pId)).getText().toString();
    }

    @Test
    public void openLoadsTheProjectMyProjectResavesRemoveDeletesAndCloseCloses() throws Exception {
        openDialog();
        fillNew("Demo");
        dlgClick(R.id.BPPSave);
        // Keeps the six tool argument lines Save wrote, to compare with what opening loads.
        String[] tArgs = read(nDrn).split("\n\n")[1].split("\n");
        openDrn();
        assertEquals("Demo App", text(R.id.BPPEAppName));
        assertEquals("com.example.demo", text(R.id.BPPEPkgName));
        // Once a project is open, the cancel button reads Close.
        assertEquals("Close", text(R.id.BPPCancel));
        for (int i = 0; i < 6; i++)
            assertEquals(tArgs[i], clsUtilConsole.getArg(i));

        dlgClick(R.id.BPPMyProject);
        type(R.id.BPPEAppName, "Renamed");
        dlgClick(R.id.BPPSave);
        assertTrue(read(nDrn).startsWith("Demo\nRenamed\n"));

        openDrn();
        // Remove asks first, and only the yes answer deletes the .drn.
        dlgClick(R.id.BPPRemove);
        yes();
        assertFalse(nDrn.exists());

        // A hand-written .drn with a placeholder main activity and the arguments a to f still
        // opens.
        write(nDrn, "Demo\nDemo App\ncom.example.demo\n" + nRoot.getPath() + "/\nx\nmain.xml\n\na\nb\nc\nd\ne\nf\n");
        openDrn();
        // Opening remembers the .drn path in the MyBP preferences under PPath.
        assertEquals(nDrn.getPath(), clsUtil.GetPrefString(nMain, "MyBP", "PPath", ""));
        dlgClick(R.id.BPPCancel);
        // Close clears the stored path to "" and also empties the console arguments.
        assertEquals("", clsUtil.GetPrefString(nMain, "MyBP", "PPath", "x"));
        assertEquals(View.GONE, visibility(R.id.BPPScroll));
        assertEquals("", clsUtilConsole.getArg(0));
    }

    @Test
    public void infoDrawsTheHelpPicture() {
        openDialog();
        dlgClick(R.id.BPPInfo);
        assertTrue(clsUtil.Info.isShowing());
        assertNotNull(clsUtil.Info.nBmp);
        // The help picture is drawn into a bitmap at least 687 pixels wide.
        assertTrue(clsUtil.Info.nWidth >= 687);
    }

    @Test
    public void consoleArgumentsAreKeptPerToolResetFromTheDrnAndSavedIntoIt() throws Exception {
        openNewProject();
        // Index 1 of the argument block is the ECJ line.
        String tECJ = read(nDrn).split("\n\n")[1].split("\n")[1];
        selectTool("ECJ");
        assertEquals("ECJ", text(R.id.BPCTool));
        assertEquals(View.GONE, visibility(R.id.BPCTools));
        assertEquals(tECJ, text(R.id.BPCArg));
        type(R.id.BPCArg, "-version");
        // Typing into the argument field updates the shared argument of the selected tool at once.
        assertEquals("-version", clsUtilConsole.getArg(1));
        selectTool("Aapt");
        // Switching away and back keeps the edited line rather than reloading it.
        selectTool("ECJ");
        assertEquals("-version", text(R.id.BPCArg));

        // Reset reloads the line from the .drn, not from the first value shown.
        dlgClick(R.id.BPCReset);
        assertEquals(tECJ, text(R.id.BPCArg));
        type(R.id.BPCArg, "-version");
        dlgClick(R.id.BPCSave);
        // Save writes the edited line into the .drn and leaves the header block as it was.
        assertEquals("-version", read(nDrn).split("\n\n")[1].split("\n")[1]);
        assertTrue(read(nDrn).startsWith("Demo\nDemo App\n"));
        // Refresh builds them from the project as it is now, with the folders Save made.
        dlgClick(R.id.BPCRefresh);
        // Refresh builds the line from the project's folders, so the libs folder Save made shows
        // up.
        assertTrue(text(R.id.BPCArg).contains(" -extdirs " + nRoot.getPath() + "/libs/ "));
    }

    /**
     * Two minutes at most, since the tools do real compiling and packaging.
     */
    @Test(timeout = 120000)
    public void eachToolRunsAloneOnTheProject() throws Exception {
        openNewProject();
        String[] tTools = {"Aapt", "ECJ", "DX", "DexMerger", "ApkBuilder", "ZipSigner"};
        // The tools run in this order because each one consumes what the one before it wrote:
        // R.java, compiled classes, classes.dex, the unsigned APK and finally the signed one.
        for (String tTool : tTools) {
            selectTool(tTool);
            dlgClick(R.id.BPCRun);
            assertTrue(console(), console().contains("Running " + tTool));
            assertTrue(console(), console().contains("Finish " + tTool));
        }
        assertTrue(new File(nRoot, "gen/com/example/demo/R.java").exists());
        assertTrue(new File(nRoot, "bin/classes.dex").exists());
        assertTrue(new File(nRoot, "bin/Demo.apk.unsigned").exists());
        assertTrue(apk().exists());

        // A listing longer than the pipe holds still ends and shows in the console.
        selectTool("Aapt");
        // Lists a large jar with Aapt to check that a long output is read through to the end.
        type(R.id.BPCArg, "list " + new File(clsUtil.DroideHFolder, "android-api.jar").getPath());
        dlgClick(R.id.BPCRun);
        assertTrue(console().contains("javax/security/cert/X509Certificate.class"));
    }

    @Test
    public void runAllMakesASignedApk() throws Exception {
        openNewProject();
        // Run All ends with a Finish message in the console and also as a message box.
        dlgClick(R.id.BPCRunAll);
        assertTrue(console(), console().contains("Finish"));
        assertEquals("Finish", takeMsg());
        // ApkVerifier checks the result, and v1 must be among the schemes that verify it.
        ApkVerifier.Result tResult = new ApkVerifier.Builder(apk()).build().verify();
        assertTrue(tResult.isVerified());
        assertTrue(tResult.isVerifiedUsingV1Scheme());
    }

    @Test
    public void aCompileErrorStopsRunAllWithItsMessageAndNoApk() throws Exception {
        openNewProject();
        // The broken initializer makes ECJ fail.
        write(new File(nRoot, "src/com/example/demo/MainActivity.java"), "package com.example.demo; class MainActivity { int x = ; }");
        dlgClick(R.id.BPCRunAll);
        assertTrue(console(), console().contains("Compilation with ECJ failed"));
        // The failure stops the chain before DX, so no APK is made.
        assertFalse(console().contains("Running DX"));
        assertFalse(apk().exists());
    }

    @Test
    public void installAndCompileSayToOpenAProjectFirstThenSendTheInstallIntent() throws Exception {
        openDialog();
        tab(R.id.BPHConsole);
        // Both Install in the dialog and Compile on the main screen refuse to act while no project
        // is open.
        dlgClick(R.id.BPCInstall);
        assertEquals("Please open your project first", takeMsg());
        nBuild.dismiss();
        click(R.id.MNBCompile);
        assertEquals("Please open your project first", takeMsg());

        click(R.id.MNBOpen);
        fillNew("Demo");
        dlgClick(R.id.BPPSave);
        openDrn();
        nBuild.dismiss();
        // With a project open, Compile builds the APK and then starts an install intent for it.
        click(R.id.MNBCompile);
        assertTrue(apk().exists());
        Intent tInstall = shadowOf(nMain).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk()), tInstall.getData());
        assertEquals("application/vnd.android.package-archive", tInstall.getType());

        click(R.id.MNBOpen);
        tab(R.id.BPHConsole);
        dlgClick(R.id.BPCInstall);
        // Install in the console tab sends the same intent for the existing APK.
        assertEquals(Uri.fromFile(apk()), shadowOf(nMain).getNextStartedActivity().getData());
    }

    @Test
    public void runAppLaunchesThePackageOrSaysItCannot() {
        launch();
        click(R.id.MNBRun);
        // With no package stored, Run refuses and starts nothing.
        assertEquals("Please open your project before run your app", takeMsg());

        // Stores the package name under the preference key the Run button reads.
        clsUtil.SetPrefString(nMain, "MyBP", "2131099667_2131099679", "com.example.demo");
        click(R.id.MNBRun);
        // A package the package manager cannot launch gives this message and no intent.
        assertEquals("Cannot run 'com.example.demo', please check your package.", takeMsg());
        assertNull(shadowOf(nMain).getNextStartedActivity());

        Intent tLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.demo");
        ResolveInfo tInfo = new ResolveInfo();
        tInfo.activityInfo = new ActivityInfo();
        tInfo.activityInfo.packageName = "com.example.demo";
        tInfo.activityInfo.name = "com.example.demo.MainActivity";
        // Registers a launcher activity for the package so Run can resolve and start it.
        shadowOf(nMain.getPackageManager()).addResolveInfoForIntent(tLaunch, tInfo);
        click(R.id.MNBRun);
        assertEquals("com.example.demo.MainActivity", shadowOf(nMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signerRefusesAMissingArgumentAnUnknownModeAndAnUnreadableInput() throws Exception {
        // Only -I is given, so the missing-argument code 1 comes back.
        assertEquals(1, clsSignApk.main(new String[] {"-I", "a.apk"}));
        assertEquals(2, clsSignApk.main(new String[] {"-I", "a.apk", "-O", "b.apk", "-M", "release"}));
        // A path that does not exist cannot be read, so 3 is returned.
        assertEquals(3, clsSignApk.main(new String[] {"-I", file("none.apk").getPath(), "-O", file("b.apk").getPath(), "-M", "testkey"}));
        // None of the refusals creates an output file.
        assertFalse(file("b.apk").exists());
    }
}
