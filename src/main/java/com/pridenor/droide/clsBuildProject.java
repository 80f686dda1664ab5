/*
 * Drives a project form inside a dialog: six text fields describe a project, and a row of buttons
 * switches the form between opening, creating, adding and editing a project. The current mode
 * lives in nState, and the remembered project file path lives in nPath; both are kept in the
 * "MyBP" preferences together with every field's text, so the form is rebuilt as it was left.
 * Saving validates the fields, may generate a skeleton Android project on disk, and writes a
 * ".drn" file of field lines plus console arguments. Opening reads such a file back into the
 * fields and hands the rest to clsBuildConsole.
 */
package com.pridenor.droide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridenor.droide.util.clsDialogFile;
import com.pridenor.droide.util.clsUtil;

import java.io.File;

/**
 * Serves as the click listener for every form button and as the submit listener for the file
 * chooser, so both paths end in the same state changes.
 */
public class clsBuildProject implements View.OnClickListener, clsDialogFile.OnSubmitListener {
    clsDialogFile nDlgFile;

    /**
     * Order is significant: the rest of the class reaches fields by index, with 2 as the package
     * name, 3 as the root folder, 4 as the main activity and 5 as the main layout.
     */
    int[] nETId = {R.id.BPPEName, R.id.BPPEAppName, R.id.BPPEPkgName, R.id.BPPERFolder, R.id.BPPEMActivity, R.id.BPPEMLayout};
    /**
     * Indexed elsewhere: nBT[1] is the My Project button and nBT[9] is the Cancel button, whose
     * label setLayout changes.
     */
    int[] nBTId = {R.id.BPPOpen, R.id.BPPMyProject, R.id.BPPAdd, R.id.BPPNew, R.id.BPPBRFolder, R.id.BPPBMActivity, R.id.BPPBMLayout,
            R.id.BPPInfo, R.id.BPPRemove, R.id.BPPCancel, R.id.BPPSave};

    /**
     * Parallel to nETId, so nETMsg[i] names the field nET[i] in the prompt that Save shows when
     * that field is empty.
     */
    String[] nETMsg = {"Project Name", "Application Name", "Package Name", "Root Folder", "Main Activity", "Main Layout"};

    /**
     * Separates the stored field lines; openProject splits on this same value, so files are read
     * back with the separator they were written with.
     */
    String nNewLine = System.getProperty("line.separator");

    int nETLen;
    EditText[] nET;

    int nBTLen;
    View[] nBT;

    clsBuildConsole nBC;

    /**
     * Holds the highlighted mode button, so clickButton can restore its normal background before
     * it highlights the next one.
     */
    View nSelected = null;
    /**
     * False only while the constructor replays the saved mode; this stops the file chooser
     * opening, loadValue running and resetValue clearing the text that was just restored.
     */
    boolean nLoading;

    Context nContext;
    Dialog nDialog;

    int nState;
    String nPath;

    /**
     * Builds the form in a fixed order: fields first, because clsBuildConsole receives the field
     * array, then the buttons, and finally the saved mode is replayed through onClick.
     */
    public clsBuildProject(Context pContext, Dialog pDialog) {
        nContext = pContext;
        nDialog = pDialog;
        SharedPreferences tSP;

        tSP = pContext.getSharedPreferences("MyBP", Context.MODE_PRIVATE);
        nState = tSP.getInt("PState", R.id.BPProject);
        nPath = tSP.getString("PPath", "");

        //DialogFile
        nDlgFile = new clsDialogFile(nContext);
        nDlgFile.setOnSubmitListener(this);

        //EditText
        nETLen = nETId.length;
        nET = new EditText[nETLen];

        for (int i = 0; i < nETLen; i++) {
            nET[i] = (EditText) nDialog.findViewById(nETId[i]);
            // Each field is keyed by mode and view id, as in "<nState>_<id>", so the same field
            // keeps separate text for each mode.
            nET[i].setText(tSP.getString(nState + "_" + nET[i].getId(), ""));
            // From here on, every edit is written straight back to preferences under the current
            // mode.
            nET[i].addTextChangedListener(new MyTextWatcher(nET[i]));
        }

        //BuildConsole
        nBC = new clsBuildConsole(nContext, nDialog, nPath, nET);

        //Button
        nBTLen = nBTId.length;
        nBT = new View[nBTLen];

        for (int i = 0; i < nBTLen; i++) {
            nBT[i] = nDialog.findViewById(nBTId[i]);
            nBT[i].setOnClickListener(this);
        }

        nLoading = false;
        // Replays the saved mode as a click. A saved state that no case matches, such as the
        // default BPProject, does nothing.
        onClick(nDialog.findViewById(nState));
        nLoading = true;
    }

    /**
     * Dispatches every button. Mode buttons go through setLayout, which records the new nState,
     * and Save checks that state to decide whether to generate files.
     */
    @Override
    public void onClick(View pView) {
        switch (pView.getId()) {
            case R.id.BPPOpen:
                if (nLoading){
                    // The chooser is opened with id 25, which onSubmit routes to openProject.
                    nDlgFile.show(25, 1, "Open", clsUtil.DroideFolder, ".drn");
                }

                break;
            case R.id.BPPNew:
                newProject(pView);

                break;
            case R.id.BPPMyProject:
                // Does nothing until a project path is remembered. After construction it reloads
                // the text stored for this mode, because the fields may still hold another mode's
                // values.
                if (!nPath.equals("")) {
                    myProject(pView);
                    if (nLoading) loadValue();
                }

                break;
            case R.id.BPPAdd:
                addProject(pView);

                break;
            case R.id.BPPInfo:
                clsUtil.Info.show();

                break;
            case R.id.BPPBRFolder:
                // The id 21 and the second argument come back as pID and pMode in onSubmit, which
                // chooses the field to fill from them.
                nDlgFile.show(21, 21, "Root Folder");

                break;
            case R.id.BPPBMActivity:
                nDlgFile.show(21, 1, "Main Activity", "", ".java");

                break;
            case R.id.BPPBMLayout:
                nDlgFile.show(21, 22, "Main Layout", "", ".xml");

                break;
            case R.id.BPPRemove:
                // Asks for confirmation first, because removeProject deletes the project file when
                // the form is in My Project mode.
                new AlertDialog.Builder(nContext)
                        .setTitle("Remove")
                        .setMessage("Do you want to remove ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeProject();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();

                break;
            case R.id.BPPCancel:
                // In My Project mode Cancel acts as Close and also forgets the open project; in
                // the other modes only the form is hidden.
                if (nState == R.id.BPPMyProject) {
                    closeProject();
                } else {
                    closeLayout();
                }

                break;
            case R.id.BPPSave:
                String tRoot = nET[3].getText().toString();
                String tStr = "";
                String[] tETStr = new String[nETLen];

                // Ensures a typed root ends in a separator, because the source path below is built
                // by plain concatenation onto it; an empty root stays empty for the check below.
                if (!tRoot.equals("")) nET[3].setText(tRoot + (tRoot.endsWith(File.separator) ? "" : File.separator));

                // Stops at the first empty field, in nETId order, and focuses it; nothing is
                // written unless all six fields hold text.
                for (int i = 0; i < nETLen; i++) {
                    tETStr[i] = nET[i].getText().toString();

                    if (tETStr[i].equals("")) {
                        clsUtil.ShowMsg(nContext, "Please type your " + nETMsg[i]);
                        nET[i].requestFocus();
                        return;
                    }
                    if (nState == R.id.BPPNew) {
                        if (i == 3) {
                            File tRF = new File(tETStr[i]);

                            // New mode refuses an existing root, because createProject would write
                            // template files into it.
                            if (tRF.exists()) {
                                clsUtil.ShowMsg(nContext, "Root Folder already exists. Please change manualy or click 'Add Existing'.");
                                nET[i].requestFocus();
                                return;
                            }
                        } else if (i == 4) {
                            // Turns the bare activity file name into a full source path. Example:
                            // root "/sdcard/App/", package "com.ex.app" and activity "Main.java"
                            // give "/sdcard/App/src/com/ex/app/Main.java".
                            String[] tSrc = tETStr[2].split("\\.");
                            tETStr[4] = tETStr[3] + "src/";

                            for (int n = 0; n < tSrc.length; n++) {
                                tETStr[4] += tSrc[n] + "/";
                            }

                            tETStr[4] += nET[4].getText().toString();
                        }
                    }
                    // The string ends with a separator after each field, so the first argument
                    // below is preceded by a blank line; openProject splits on that blank line to
                    // find the argument section.
                    tStr += tETStr[i] + nNewLine;
                }

                File tDir = new File(clsUtil.DroideFolder);
                if (!tDir.exists()) tDir.mkdirs();

                // The project name becomes the file name, so two projects with one name share a
                // file; the branch below asks before overwriting another project.
                File tFile = new File(tDir, tETStr[0] + ".drn");
                String[] tArgs = nBC.createArgs(tETStr[0], tETStr[3], tETStr[4]);

                for (int j = 0; j < tArgs.length; j++) {
                    tStr += nNewLine + tArgs[j];
                }

                final String tInhalt;

                // Skips the overwrite prompt when saving the open project again or when the name
                // is new. removeProject runs after createProject and, in My Project mode, deletes
                // the old file at nPath, so a renamed project leaves no stale file. It also clears
                // the form, which is why the write uses the values captured in tETStr.
                if (tFile.getAbsolutePath().equals(nPath) || !tFile.exists()) { //change same project or new project
                    createProject();
                    removeProject();
                    clsUtil.WriteFile(nContext, clsUtil.DroideFolder + tETStr[0] + ".drn", tStr);
                } else {
                    // Copied into a final local so the dialog callback can use the text after this
                    // method has returned.
                    tInhalt = tStr;

                    new AlertDialog.Builder(nContext)
                            .setTitle("Save")
                            .setMessage("Project Name already exists. Do you want to overwrite ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    createProject();
                                    removeProject();
                                    clsUtil.WriteFile(nContext, clsUtil.DroideFolder + tETStr[0] + ".drn", tInhalt);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }

                break;
        }
    }

    @Override
    public void onSubmit(String pPath, int pID, int pMode) {
        // Id 25 is the open dialog. Passing the My Project button switches the form into that mode
        // before the file is read.
        if (pID == 25) {

            openProject(nBT[1], pPath);

        } else if (pID == 21 && pMode == 21) {

            ((EditText) nDialog.findViewById(R.id.BPPERFolder)).setText(pPath);

        } else if (pID == 21 && pMode == 1) {

            ((EditText) nDialog.findViewById(R.id.BPPEMActivity)).setText(pPath);

        } else if (pID == 21 && pMode == 22) {

            ((EditText) nDialog.findViewById(R.id.BPPEMLayout)).setText(pPath);

        }
    }

    public boolean showhideMenu() {
        return nBC.showhideMenu();
    }

    public void show() {
    }

    /**
     * Uses pTab and pTab+1 as a sliding window over tView, so pTab must be 0, 1 or 2. Example: 2
     * hides the project panel, shows the console and calls nBC.show(); 1 shows the project panel
     * and hides the console.
     */
    public void show(int pTab) {
        int[] tView = new int[]{View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE};

        if (tView[pTab + 1] == View.VISIBLE) nBC.show();

        nDialog.findViewById(R.id.BProject).setVisibility(tView[pTab]);
        nDialog.findViewById(R.id.BConsole).setVisibility(tView[pTab + 1]);
    }

    /**
     * Deletes the file only in My Project mode. The form is always closed afterwards, even when
     * nothing was deleted.
     */
    private void removeProject() {
        if (!nPath.equals("")) {
            try {
                if (nState == R.id.BPPMyProject) {
                    new File(nPath).delete();
                }
            } catch (Exception e) {
                clsUtil.ShowMsg(nContext, e.getMessage().toString());
            }
        }

        closeProject();
    }

    /**
     * Clearing goes through setText, so the text watcher also stores the empty values for the
     * current mode.
     */
    private void resetValue() {
        if (!nLoading) return;

        for (int i = 0; i < nETLen; i++) {
            nET[i].setText("");
        }
    }

    private void loadValue() {
        SharedPreferences tSP = nContext.getSharedPreferences("MyBP", Context.MODE_PRIVATE);

        for (int i = 0; i < nETLen; i++) {
            nET[i].setText(tSP.getString(nState + "_" + nET[i].getId(), ""));
        }
    }

    private void closeProject() {
        nBC.closeProject();

        setPath("");
        closeLayout();
    }

    /**
     * Switches the mode before setPath, so the text watcher stores the loaded values under the My
     * Project state.
     */
    private void openProject(View pView, String pPath) {
        myProject(pView);
        setPath(pPath);

        // The trailing separators and the "$" sentinel survive String.split, which drops only
        // trailing empty strings. Example: "A..F" NL NL "arg1" NL "arg2" splits into field text,
        // argument text, "" and "$".
        String tStr = clsUtil.ReadFile(nContext, pPath) + nNewLine + nNewLine + nNewLine + nNewLine + "$";
        String[] tVal1 = tStr.split(nNewLine + nNewLine);

        if (tVal1.length < 2) {
            resetValue();
            clsUtil.ShowMsg(nContext, "Cannot open project. Please create new or fill this form again and save.");
        } else {
            // Pads each section with seven separators and "$", so splitting yields at least eight
            // entries. A file with fewer than six field lines therefore fills the missing fields
            // with "" instead of running out of entries.
            tVal1[0] += nNewLine + nNewLine + nNewLine + nNewLine + nNewLine + nNewLine + nNewLine + "$";
            tVal1[1] += nNewLine + nNewLine + nNewLine + nNewLine + nNewLine + nNewLine + nNewLine + "$";
            String[] tVal2 = tVal1[0].split(nNewLine);

            for (int i = 0; i < nETLen; i++) {
                nET[i].setText(tVal2[i]);
            }

            nBC.openProject(nPath, tVal1[1], nET);
        }
    }

    /**
     * Generates files only in New mode. The class and layout names are the file names before their
     * first dot, so "Main.java" produces class Main and "main.xml" produces R.layout.main.
     */
    private void createProject() {
        if (nState == R.id.BPPNew) {
            try {
                String tMC = "package " + nET[2].getText().toString() + ";" + nNewLine + nNewLine
                        + "import android.app.Activity;" + nNewLine
                        + "import android.os.Bundle;" + nNewLine + nNewLine
                        + "public class " + nET[4].getText().toString().split("\\.")[0] + " extends Activity {" + nNewLine
                        + "  @Override" + nNewLine
                        + "  public void onCreate(Bundle savedInstanceState) {" + nNewLine
                        + "    super.onCreate(savedInstanceState);" + nNewLine
                        + "    setContentView(R.layout." + nET[5].getText().toString().split("\\.")[0] + ");" + nNewLine
                        + "  }" + nNewLine
                        + "}";
                String tMN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + nNewLine
                        + "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\"" + nNewLine
                        + "  android:layout_width=\"fill_parent\"" + nNewLine
                        + "  android:layout_height=\"fill_parent\"" + nNewLine
                        + "  android:gravity=\"center\"" + nNewLine
                        + "  android:orientation=\"vertical\">" + nNewLine
                        + "  <Button" + nNewLine
                        + "    android:layout_width=\"125px\"" + nNewLine
                        + "    android:layout_height=\"55px\"" + nNewLine
                        + "    android:text=\"Button\"/>" + nNewLine
                        + "</LinearLayout>";
                String tSY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + nNewLine
                        + "<resources>" + nNewLine
                        + "  <style name=\"ThemeApp\" parent=\"@android:style/Theme\">" + nNewLine
                        + "    <item name=\"android:windowBackground\">@android:color/white</item>" + nNewLine
                        + "    <item name=\"android:windowNoTitle\">true</item>" + nNewLine
                        + "    <item name=\"android:windowIsFloating\">false</item>" + nNewLine
                        + "    <item name=\"android:windowIsTranslucent\">true</item>" + nNewLine
                        + "  </style>" + nNewLine
                        + "</resources>";
                String tST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + nNewLine
                        + "<resources>" + nNewLine
                        + "  <string name=\"app_name\">" + nET[1].getText().toString() + "</string>" + nNewLine
                        + "</resources>";
                String tMF = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + nNewLine
                        + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"" + nNewLine
                        + "  package=\"" + nET[2].getText().toString() + "\"" + nNewLine
                        + "  android:versionCode=\"1\"" + nNewLine
                        + "  android:versionName=\"1.0\">" + nNewLine
                        + "  <uses-sdk android:minSdkVersion=\"4\" android:targetSdkVersion=\"10\"/>" + nNewLine
                        + "  <application" + nNewLine
                        + "    android:icon=\"@drawable/ico_app\"" + nNewLine
                        + "    android:label=\"@string/app_name\"" + nNewLine
                        + "    android:theme=\"@style/ThemeApp\">" + nNewLine
                        + "    <activity" + nNewLine
                        + "      android:name=\"." + nET[4].getText().toString().split("\\.")[0] + "\"" + nNewLine
                        + "      android:configChanges=\"orientation\"" + nNewLine
                        + "      android:windowSoftInputMode=\"stateHidden|adjustResize\">" + nNewLine
                        + "      <intent-filter>" + nNewLine
                        + "        <action android:name=\"android.intent.action.MAIN\"/>" + nNewLine
                        + "        <category android:name=\"android.intent.category.LAUNCHER\"/>" + nNewLine
                        + "      </intent-filter>" + nNewLine
                        + "    </activity>" + nNewLine
                        + "  </application>" + nNewLine
                        + "</manifest>";

                File tRoot = new File(nET[3].getText().toString());
                File tAst = new File(tRoot, "assets");

                File tBin = new File(tRoot, "bin");
                File tSrc = new File(tRoot, "src");

                File tRes = new File(tRoot, "res");

                File tGen = new File(tRoot, "gen");

                File tDLibs = new File(tRoot, "dexedLibs");
                File tLibs = new File(tRoot, "libs");

                File tDhd = new File(tRes, "drawable-hdpi");
                File tDld = new File(tRes, "drawable-ldpi");
                File tDmd = new File(tRes, "drawable-mdpi");

                File tLot = new File(tRes, "layout");
                File tVal = new File(tRes, "values");

                // Turns the package name into nested folders, so "com.ex.app" becomes
                // src/com/ex/app, which is the folder Save built into the activity path.
                File tMac = new File(tSrc, nET[2].getText().toString().replace(".", "/"));

                if (!tRoot.exists()) tRoot.mkdirs();

                if (!tAst.exists()) tAst.mkdirs();
                if (!tBin.exists()) tBin.mkdirs();
                if (!tSrc.exists()) tSrc.mkdirs();
                if (!tRes.exists()) tRes.mkdirs();
                if (!tGen.exists()) tGen.mkdirs();
                if (!tDLibs.exists()) tDLibs.mkdirs();
                if (!tLibs.exists()) tLibs.mkdirs();

                if (!tDhd.exists()) tDhd.mkdirs();
                if (!tDld.exists()) tDld.mkdirs();
                if (!tDmd.exists()) tDmd.mkdirs();
                if (!tLot.exists()) tLot.mkdirs();
                if (!tVal.exists()) tVal.mkdirs();
                if (!tMac.exists()) tMac.mkdirs();

                // Writes run in this order; an exception at any step is shown as a message and
                // skips the writes after it.
                clsUtil.inputStreamToFile(nContext, nContext.getAssets().open("ico_app.png"), new File(tDhd, "ico_app.png"));
                clsUtil.WriteFile(nContext, tVal.getAbsolutePath() + "/styles.xml", tSY);
                clsUtil.WriteFile(nContext, tVal.getAbsolutePath() + "/strings.xml", tST);
                clsUtil.WriteFile(nContext, tLot.getAbsolutePath() + "/" + nET[5].getText().toString(), tMN);
                clsUtil.WriteFile(nContext, tRoot.getAbsolutePath() + "/AndroidManifest.xml", tMF);
                clsUtil.WriteFile(nContext, tMac.getAbsolutePath() + "/" + nET[4].getText().toString(), tMC);
            } catch (Exception e) {
                clsUtil.ShowMsg(nContext, e.getMessage().toString());
            }
        }
    }

    /**
     * Add Existing keeps the root and activity fields enabled only outside this mode. The two "$"
     * values give the application name and layout fields text, so Save's emptiness check does not
     * stop at them.
     */
    private void addProject(View pView) {
        setLayout(pView, new boolean[]{true, false, false, false, false, false, false, true, false, true}, false);

        resetValue();
        nET[1].setText("$");
        nET[5].setText("$");
    }

    private void myProject(View pView) {
        setLayout(pView, new boolean[]{true, true, true, false, false, false, false, true, false, true}, false);
    }

    private void newProject(View pView) {
        // Only this mode passes pShort, so the activity hint shows a bare file name, matching the
        // name Save expands into a full path.
        setLayout(pView, new boolean[]{true, false, false, true, false, true, true, false, true, true}, true);

        resetValue();
    }

    /**
     * Ends with clickButton(null), which drops the highlight and stores BPProject as the mode.
     */
    private void closeLayout() {
        nDialog.findViewById(R.id.BPPScroll).setVisibility(View.GONE);

        resetValue();
        clickButton(null);
    }

    /**
     * pShow is read in step with tID, so each flag array must have exactly one entry per id, ten
     * in all, in that order.
     */
    private void setLayout(View pView, boolean[] pShow, boolean pShort) {
        int[] tID = new int[]{R.id.BPPScroll, R.id.BPPRInfo, R.id.BPPRemove, R.id.BPPIMLayout, R.id.BPPBMLayout,
                R.id.BPPEMLayout, R.id.BPPMLayout, R.id.BPPBMActivity, R.id.BPPLNew, R.id.BPPIMActivity};

        for (int i = 0; i < pShow.length; i++) {
            nDialog.findViewById(tID[i]).setVisibility(pShow[i] ? View.VISIBLE : View.GONE);
        }

        ((TextView) nDialog.findViewById(R.id.BPPIMActivity)).setText(pShort ? "MainActivity.java" : "/storage/project/Droide/src/com/pridenor/droide/MainActivity.java");

        ((Button) nBT[9]).setText(pView.getId() == R.id.BPPMyProject ? "Close" : "Cancel");

        // The activity field follows the root field, so both are locked together in Add mode.
        nET[3].setEnabled(pView.getId() != R.id.BPPAdd);
        nET[4].setEnabled(nET[3].isEnabled());

        // Runs last, so nState changes only after the layout for the new mode is in place.
        clickButton(pView);
    }

    private void clickButton(View pView) {
        if (nSelected != null)
            clsUtil.SetBackgroundImage(nContext, nSelected, R.drawable.bkg_button);

        if (pView != null) {
            clsUtil.SetBackgroundImage(nContext, pView, R.drawable.bkg_btn_pressed);
            // The mode is the clicked view's id, and that id is what the constructor later passes
            // to findViewById to replay the mode.
            nState = pView.getId();
        } else
            nState = R.id.BPProject;

        nSelected = pView;
        clsUtil.SetPrefInt(nContext, "MyBP", "PState", nState);
    }

    /**
     * Keeps the field and the preference in step, so the constructor restores the same path on the
     * next run.
     */
    private void setPath(String pPath) {
        nPath = pPath;
        clsUtil.SetPrefString(nContext, "MyBP", "PPath", pPath);
    }

    /**
     * Tracks one field and stores its text under the mode current at the time of the edit, not the
     * mode it was loaded in.
     */
    private class MyTextWatcher implements TextWatcher {
        private View eView;

        private MyTextWatcher(View pView) {
            eView = pView;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            clsUtil.SetPrefString(nContext, "MyBP", nState + "_" + eView.getId(), editable.toString());
        }
    }
}
