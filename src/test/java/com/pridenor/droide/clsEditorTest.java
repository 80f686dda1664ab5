/*
 * Exercises the editor screen of the main activity under Robolectric. The tab list is an adapter
 * of editors, and only the selected editor is visible. Open, Save, Save As and Close go through
 * the shared file dialog, and overwrite or discard questions answer through alert buttons. Typing
 * is simulated by inserting at the selection end and then settling, so text watchers, the undo
 * history and the button states update as they would for real input. A restart is simulated by
 * destroying the controller and launching again; tabs, their texts and the selected tab must
 * survive it.
 */
package com.pridenor.droide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pridenor.droide.util.clsDialogFile;
import com.pridenor.droide.util.clsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class clsEditorTest extends clsTestBase {
    EditText et() {
        // The editor of the selected tab.
        return current().getET();
    }

    void type(String pText) {
        // Inserts at the selection end so the change goes through the text's watchers the way
        // typing does.
        et().getText().insert(et().getSelectionEnd(), pText);
        settle();
    }

    String path() {
        return ((TextView) nMain.findViewById(R.id.MNPath)).getText().toString();
    }

    /** Writes pName, then starts the app with a view intent for it, as another app would. */
    void startWith(String pName, String pText) throws Exception {
        write(file(pName), pText);
        // Starts the activity with a view intent for the file, as an outside app would.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file(pName))));
    }

    int count() {
        return nMain.nAdFiles.getCount();
    }

    @Test
    public void newAddsAndSelectsAnUntitledTab() {
        launch();
        click(R.id.MNTNew);
        // A launch starts with one blank tab, so New makes two and selects the second.
        assertEquals(2, count());
        assertEquals(1, nMain.nAdFiles.getPos());
        assertEquals(View.VISIBLE, current().getVisibility());
        // The previous editor is hidden, not removed.
        assertEquals(View.GONE, ((View) nMain.nAdFiles.getItem(0)).getVisibility());
    }

    @Test
    public void openBrowsesFoldersAndShowsFileTextReplacingTheBlankTab() throws Exception {
        write(file("dir1/a.txt"), "alpha");
        write(file("b.txt"), "beta");
        launch();
        click(R.id.MNTOpen);
        clsDialogFile tDlg = nMain.nDlgFile;
        assertTrue(tDlg.isShowing());
        pick(tDlg, nTmp.getRoot());
        ListView tList = tDlg.findViewById(R.id.DFList);
        // Entries are sorted folders first, each marked 1, then files marked 2.
        assertEquals("1.Droide", tList.getAdapter().getItem(0));
        assertEquals("1dir1", tList.getAdapter().getItem(1));
        assertEquals("2b.txt", tList.getAdapter().getItem(2));
        clickItem(tList, "1dir1");
        assertEquals(file("dir1").getPath() + "/", ((TextView) tDlg.findViewById(R.id.DFPath)).getText().toString());
        tDlg.findViewById(R.id.DFUp).performClick();
        clickItem(tList, "2b.txt");
        settle();
        assertFalse(tDlg.isShowing());
        // The untouched blank tab from launch is replaced, so the count stays at 1.
        assertEquals(1, count());
        assertEquals("beta", et().getText().toString());
        // Loading a file starts a fresh history, so there is nothing to undo.
        assertFalse(nMain.findViewById(R.id.MNTUndo).isEnabled());
        assertEquals(file("b.txt").getPath(), path());

        click(R.id.MNTOpen);
        pick(tDlg, file("dir1/a.txt"));
        assertEquals(2, count());
        write(file("b.txt"), "beta 2");
        click(R.id.MNTOpen);
        pick(tDlg, file("b.txt"));
        // Opening a file already in a tab reloads it from disk into that tab and selects it,
        // without adding a tab.
        assertEquals(2, count());
        assertEquals(0, nMain.nAdFiles.getPos());
        assertEquals("beta 2", et().getText().toString());

        // Each read closes its file.
        int tOpen = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) clsUtil.ReadFile(nMain, file("b.txt").getPath());
        assertTrue(new File("/proc/self/fd").list().length < tOpen + 10);

        // The last folder, now a file that cannot be listed, shows an empty list.
        click(R.id.MNTOpen);
        pick(tDlg, file("dir1/a.txt"));
        file("dir1/a.txt").delete();
        file("dir1").delete();
        write(file("dir1"), "now a file");
        // The dialog reopens in the last folder used, which is now a plain file, so the list is
        // empty.
        click(R.id.MNTOpen);
        assertTrue(tDlg.isShowing());
        assertEquals(0, tList.getAdapter().getCount());
    }

    @Test
    public void viewIntentOpensTheFileAtStart() throws Exception {
        startWith("c.java", "class C {}");
        assertEquals(1, count());
        assertEquals("class C {}", et().getText().toString());
        // A saved tab shows only the file name.
        assertEquals("c.java", current().toString());
    }

    @Test
    public void saveWritesTheFileAndAnUntitledTabAsksForAName() throws Exception {
        launch();
        type("hello");
        // Unsaved changes prefix the tab name with an asterisk.
        assertEquals("* Untitled", current().toString());
        // An untitled tab has no path, so Save opens the Save As dialog.
        click(R.id.MNTSave);
        clsDialogFile tDlg = nMain.nDlgFile;
        assertTrue(tDlg.isShowing());
        assertEquals("Save As", ((TextView) tDlg.findViewById(R.id.DFTitle)).getText().toString());
        pick(tDlg, nTmp.getRoot());
        ((EditText) tDlg.findViewById(R.id.DFText)).setText("new.txt");
        tDlg.findViewById(R.id.DFSave).performClick();
        settle();
        assertEquals("hello", read(file("new.txt")));
        assertEquals("Saved\n" + file("new.txt").getPath(), takeMsg());
        assertEquals("new.txt", current().toString());
        assertEquals(file("new.txt").getPath(), path());

        type(" again");
        click(R.id.MNTSave2);
        // Once a tab has a path, the second save button writes straight to it.
        assertEquals("hello again", read(file("new.txt")));
    }

    @Test
    public void saveAsAsksBeforeOverwritingAnExistingFile() throws Exception {
        write(file("y.txt"), "keep");
        startWith("x.txt", "old");
        type("new ");
        click(R.id.MNTSaveAs);
        clsDialogFile tDlg = nMain.nDlgFile;
        // Save As proposes the current file name.
        assertEquals("x.txt", ((EditText) tDlg.findViewById(R.id.DFText)).getText().toString());
        // Picking an existing file fills the name but leaves the dialog open until Save is
        // pressed.
        pick(tDlg, file("y.txt"));
        assertTrue(tDlg.isShowing());
        tDlg.findViewById(R.id.DFSave).performClick();
        settle();
        // Answering no to the overwrite question leaves the file as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("keep", read(file("y.txt")));

        click(R.id.MNTSaveAs);
        pick(tDlg, nTmp.getRoot());
        ((EditText) tDlg.findViewById(R.id.DFText)).setText("y.txt");
        tDlg.findViewById(R.id.DFSave).performClick();
        settle();
        yes();
        // The text after startWith has its cursor at 0, so "new " went before "old".
        assertEquals("new old", read(file("y.txt")));
        // After overwriting, the tab points at the new path.
        assertEquals(file("y.txt").getPath(), current().getPath());
    }

    @Test
    public void closeAsksWhenChangedAndTheLastTabLeavesANewUntitledOne() throws Exception {
        startWith("x.txt", "x");
        type("changed");
        // A changed tab asks before closing, so nothing closes until yes is pressed.
        click(R.id.MNTClose);
        assertEquals(1, count());
        assertEquals("x.txt", current().getName());
        yes();
        assertEquals(1, count());
        // Closing the last tab leaves a new untitled one in its place.
        assertEquals("Untitled", current().toString());

        click(R.id.MNTNew);
        // An unchanged untitled tab closes without asking, and the first tab is selected again.
        click(R.id.MNTClose);
        assertEquals(1, count());
        assertEquals(0, nMain.nAdFiles.getPos());
    }

    @Test
    public void switchingTabsShowsTheChosenEditorAndItsPathAndMarksUnsavedTabs() throws Exception {
        startWith("x.txt", "x");
        clsEdit tFirst = current();
        click(R.id.MNTNew);
        type("draft");
        ListView tFiles = nMain.findViewById(R.id.MNFiles);
        // Clicking the first entry of the tab list switches to that editor.
        tFiles.performItemClick(null, 0, 0);
        settle();
        assertEquals(tFirst, current());
        assertEquals(View.VISIBLE, tFirst.getVisibility());
        assertEquals(View.GONE, ((View) nMain.nAdFiles.getItem(1)).getVisibility());
        assertEquals(file("x.txt").getPath(), path());
        assertEquals("x.txt", tFiles.getAdapter().getItem(0).toString());
        // Each tab is marked on its own, so only the unsaved one carries the asterisk.
        assertEquals("* Untitled", tFiles.getAdapter().getItem(1).toString());
    }

    @Test
    public void undoAndRedoStepThroughTheEditsAndSwapTheButtonIcons() {
        launch();
        ImageButton tUndo = nMain.findViewById(R.id.MNTUndo);
        ImageButton tRedo = nMain.findViewById(R.id.MNTRedo);
        assertFalse(tUndo.isEnabled());
        type("a");
        type("b");
        type("c");
        assertTrue(tUndo.isEnabled());
        // Enabled buttons show the normal icons; a disabled redo shows the ico_dredo icon.
        assertEquals(R.drawable.ico_undo, shadowOf(tUndo.getDrawable()).getCreatedFromResId());
        click(R.id.MNTUndo);
        click(R.id.MNTUndo);
        // The history holds the launch text "" and then each typed state, so two undos from "abc"
        // give "a".
        assertEquals("a", et().getText().toString());
        assertTrue(tRedo.isEnabled());
        assertEquals(R.drawable.ico_redo, shadowOf(tRedo.getDrawable()).getCreatedFromResId());
        click(R.id.MNTRedo);
        assertEquals("ab", et().getText().toString());
        // A new edit drops what could have been redone.
        type("x");
        // Typing after an undo drops the redo states, so "abx" has nothing left to redo.
        assertFalse(tRedo.isEnabled());
        assertEquals(R.drawable.ico_dredo, shadowOf(tRedo.getDrawable()).getCreatedFromResId());
        click(R.id.MNTUndo);
        click(R.id.MNTUndo);
        click(R.id.MNTUndo);
        // Three undos go from "abx" to "ab", to "a", to "", the first state, after which undo is
        // off.
        assertEquals("", et().getText().toString());
        assertFalse(tUndo.isEnabled());
    }

    @Test
    public void findNextAndPreviousWrapOnce() {
        launch();
        type("ab ab ab");
        et().setSelection(0);
        ((EditText) nMain.findViewById(R.id.MNFind)).setText("ab");
        // Matches begin at 0, 3 and 6. A fourth search wraps to 0, and each match is selected with
        // a width of 2.
        int[] tDown = {0, 3, 6, 0};
        for (int tStart : tDown) {
            click(R.id.MNTFindDown);
            assertEquals(tStart, et().getSelectionStart());
            assertEquals(tStart + 2, et().getSelectionEnd());
        }
        // Searching up from the match at 0 wraps to the last one at 6, then steps back to 3.
        click(R.id.MNTFindUp);
        assertEquals(6, et().getSelectionStart());
        click(R.id.MNTFindUp);
        assertEquals(3, et().getSelectionStart());

        ((EditText) nMain.findViewById(R.id.MNFind)).setText("zz");
        click(R.id.MNTFindDown);
        // Without a match the selection stays on the last match at 3, and the find field's
        // background view shows no text.
        assertEquals(3, et().getSelectionStart());
        assertEquals("", ((TextView) nMain.findViewById(R.id.MNFindBK)).getText().toString());
    }

    @Test
    public void replaceActsOnTheSelectedMatchAndReplaceAllShiftsLaterMatches() {
        launch();
        type("ab-ab-ab");
        et().setSelection(0);
        ((EditText) nMain.findViewById(R.id.MNFind)).setText("ab");
        ((EditText) nMain.findViewById(R.id.MNReplace)).setText("xyz");
        // Nothing matching is selected: the first press only finds.
        click(R.id.MNTReplace);
        assertEquals("ab-ab-ab", et().getText().toString());
        click(R.id.MNTReplace);
        assertEquals("xyz-ab-ab", et().getText().toString());
        // Replace All works through the whole text even though each replacement is longer than the
        // match.
        click(R.id.MNTReplaceAll);
        assertEquals("xyz-xyz-xyz", et().getText().toString());
        ((EditText) nMain.findViewById(R.id.MNFind)).setText("xyz");
        ((EditText) nMain.findViewById(R.id.MNReplace)).setText("");
        click(R.id.MNTReplaceAll);
        // An empty replacement deletes each match and leaves only the dashes.
        assertEquals("--", et().getText().toString());
    }

    @Test
    public void cursorPositionShowsLineThenColumn() {
        launch();
        type("one\ntwo");
        et().setSelection(6);
        settle();
        assertEquals("2:3", ((TextView) nMain.findViewById(R.id.MNPos)).getText().toString());
    }

    @Test
    public void enterKeepsTheIndentOfTheLineItEnds() {
        launch();
        type("    foo");
        // The Enter key press is sent straight to the editor, which copies the four leading spaces
        // onto the new line.
        et().onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("    foo\n    ", et().getText().toString());
    }

    @Test
    public void leavingSavesEveryTabAndTheNextStartRestoresThemInOrder() throws Exception {
        startWith("x.txt", "x");
        type("1");
        click(R.id.MNTNew);
        type("second");
        click(R.id.MNTNew);
        type("third");
        ((ListView) nMain.findViewById(R.id.MNFiles)).performItemClick(null, 1, 1);
        settle();
        nController.pause().stop().destroy();

        launch();
        assertEquals(3, count());
        String[] tTexts = {"1x", "second", "third"};
        for (int i = 0; i < 3; i++)
            assertEquals(tTexts[i], ((clsEdit) nMain.nAdFiles.getItem(i)).getET().getText().toString());
        // The changed file tab comes back still marked as unsaved.
        assertEquals("* x.txt", nMain.nAdFiles.getItem(0).toString());
        assertEquals(1, nMain.nAdFiles.getPos());
        // Only the selected tab is visible after a restore.
        assertEquals(View.GONE, ((View) nMain.nAdFiles.getItem(0)).getVisibility());

        // Opened again, the file is reloaded from disk and comes back unchanged.
        click(R.id.MNTOpen);
        // Reopening x.txt replaces the unsaved "1x" with the text on disk.
        pick(nMain.nDlgFile, file("x.txt"));
        nController.pause().stop().destroy();
        launch();
        assertEquals("x.txt", nMain.nAdFiles.getItem(0).toString());
        assertEquals("x", ((clsEdit) nMain.nAdFiles.getItem(0)).getET().getText().toString());
    }
}
