/*
 * Drives the main screen through launch() and the helpers of the base class, covering settings,
 * message timing, the side bars, the build button, the upgrade and rate links, the crash handler
 * and layout changes. Time only passes when a test moves the main looper clock: idle() moves it by
 * a fixed span, and until(), settle() and waitSetting() poll until work ends. Settings are changed
 * as a user would change them: changeSetting opens a row of the settings list, types into the
 * input dialog and presses Change, then waits for the progress dialog. Several tests destroy the
 * activity and launch it again to check what was saved.
 */
package com.pridenor.droide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pridenor.droide.util.clsExceptionHandler;
import com.pridenor.droide.util.clsUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

public class clsScreenTest extends clsTestBase {
    static void idle(long pMillis) {
        // Moves the fake clock by pMillis and runs everything posted for that span. Slides,
        // delayed posts and message timeouts in these tests only run through this or until().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
    }

    static void touch(View pView, int pAction, float pX, float pY) {
        // Down time and event time are both now, and the coordinates are local to pView. A DOWN
        // then UP with no idle between them is a quick tap; idling in between makes it a long
        // press.
        long tNow = SystemClock.uptimeMillis();
        pView.dispatchTouchEvent(MotionEvent.obtain(tNow, tNow, pAction, pX, pY, 0));
    }

    /** Opens setting pPos, types pValue into its field and presses Change. */
    void changeSetting(int pPos, String pValue) {
        // The list and row views are passed as null and the index serves as both position and id,
        // so this only reaches rows whose handler uses the position alone.
        nMain.nSetting.onItemClick(null, null, pPos, pPos);
        // Read after the click, because the click is what opens the input for pPos.
        clsSetting.clsSettingInput tInput = nMain.nSetting.nInput;
        ((EditText) tInput.findViewById(R.id.STIText)).setText(pValue);
        tInput.findViewById(R.id.STIChange).performClick();
        waitSetting();
    }

    /** Waits for the setting task: its spinner closes once the change is applied. */
    static void waitSetting() {
        // The wait is done when the latest dialog is not a ProgressDialog or is no longer showing.
        // A message dialog shown after the change therefore also ends the wait.
        until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsApplyToTheEditorsClampTypedNumbersAndAreKeptAcrossStarts() {
        launch();
        click(R.id.MNTSetting);
        assertTrue(nMain.nSetting.isShowing());
        // 3000 is under the allowed range and is raised to 3500. 20000 is over it and lowered to
        // 12500. The editor's width then follows the stored value.
        changeSetting(0, "3000");
        assertEquals("3500", clsUtil.SettingValues[0]);
        changeSetting(0, "20000");
        assertEquals("12500", clsUtil.SettingValues[0]);
        assertEquals(12500, current().getET().getLayoutParams().width);
        // A text size of 4 is raised to 8, and getTextSize() then reports that same 8.
        changeSetting(3, "4");
        assertEquals("8", clsUtil.SettingValues[3]);
        assertEquals(8f, current().getET().getTextSize(), 0.01f);
        // 99 is lowered to 60. Setting 5 is asserted next to show that the change to setting 6
        // left it alone.
        changeSetting(6, "99");
        assertEquals("60", clsUtil.SettingValues[6]);
        assertEquals("true", clsUtil.SettingValues[5]);

        // Text that is no number is refused with a message.
        changeSetting(3, "big");
        // The refused text leaves the earlier 8 in place, and the message shown names what was
        // typed.
        assertEquals("8", clsUtil.SettingValues[3]);
        assertTrue(lastMsg().contains("big"));

        // The colour picker: the far right of the top edge of the square is pure red.
        nMain.nSetting.onItemClick(null, null, 1, 1);
        // The idle lets the input dialog lay out, and the next line checks that the picker square
        // has a size before it is touched.
        idle(100);
        clsSetting.clsSettingInput tInput = nMain.nSetting.nInput;
        assertTrue(tInput.nSize > 0);
        // x = 10000 lies far past the square's width and y = 0 is its top. The assertions below
        // show the touch is taken at the right end of the top edge.
        touch(tInput.nColorMain, MotionEvent.ACTION_DOWN, 10000, 0);
        tInput.findViewById(R.id.STIChange).performClick();
        waitSetting();
        // Colours are stored as the decimal string of the signed int, so 0xFFFF0000 is kept as
        // "-65536".
        assertEquals("" + 0xFFFF0000, clsUtil.SettingValues[1]);
        assertEquals(0xFFFF0000, ((ColorDrawable) current().getET().getBackground()).getColor());

        // Check boxes: the project bar hides.
        ListView tList = nMain.nSetting.findViewById(R.id.STList);
        // The row comes fresh from getView rather than from the list. Clicking its box still
        // changes setting 4, so the box's handler does not depend on the row being shown.
        CheckBox tCheck = tList.getAdapter().getView(4, null, tList).findViewById(R.id.LSVCheck);
        tCheck.performClick();
        waitSetting();
        idle(100);
        assertEquals("false", clsUtil.SettingValues[4]);
        assertEquals(View.GONE, nMain.findViewById(R.id.MNBuild).getVisibility());
        // A tap on the words of a check-box row is no item click: the setting stays.
        View tRow = tList.getChildAt(4 - tList.getFirstVisiblePosition());
        // x and y are in list coordinates: x = 5 is near the left edge, and y is the row's middle.
        // DOWN and UP at the same time make a tap.
        touch(tList, MotionEvent.ACTION_DOWN, 5, tRow.getTop() + tRow.getHeight() / 2);
        touch(tList, MotionEvent.ACTION_UP, 5, tRow.getTop() + tRow.getHeight() / 2);
        // The idle gives a pending item click or long press time to run. Afterwards the setting
        // must still be false and the activity must still be open.
        idle(500);
        assertEquals("false", clsUtil.SettingValues[4]);
        assertFalse(nMain.isFinishing());

        // A listener that vetoes keeps the old value.
        nMain.nSetting.setOnChangeSettingListener((pPos, pValue) -> false);
        // Even 30, a value inside the range, is dropped because the listener returns false.
        changeSetting(3, "30");
        assertEquals("8", clsUtil.SettingValues[3]);

        // The destroy is followed by resetting the static array to the same values as setUpApp (-1
        // is Color.WHITE, -16777216 is Color.BLACK). Any changed value seen after launch must
        // therefore come from what the app stored.
        nController.pause().stop().destroy();
        clsUtil.SettingValues = new String[] {"3500", "-1", "-16777216", "15", "true", "true", "3", "true", "true"};
        launch();
        // The clamped values were stored, so the relaunch shows 12500, 60 and the red background
        // rather than the defaults.
        assertEquals("12500", clsUtil.SettingValues[0]);
        assertEquals("60", clsUtil.SettingValues[6]);
        assertEquals(12500, current().getET().getLayoutParams().width);
        assertEquals(0xFFFF0000, ((ColorDrawable) current().getET().getBackground()).getColor());
    }

    @Test
    public void messagesQueueAndCloseAfterTheSetSeconds() {
        launch();
        clsUtil.ShowMsg(nMain, "one");
        // The second message waits in the queue while the first one shows.
        clsUtil.ShowMsg(nMain, "two");
        assertEquals("one", lastMsg());
        // With setting 6 at its default of 3, "one" is still showing at 2900 ms and has given way
        // to "two" by 3100 ms, about three seconds per message.
        idle(2900);
        assertEquals("one", lastMsg());
        idle(200);
        assertEquals("two", lastMsg());
        Dialog tDialog = ShadowDialog.getLatestDialog();
        // A tap on the dialog's layout closes it before its time runs out.
        tDialog.findViewById(R.id.dlgLayout).performClick();
        assertFalse(tDialog.isShowing());

        clsUtil.SettingValues[6] = "0";
        // With setting 6 at 0, no new dialog opens, so the latest dialog is still the closed one
        // holding "two".
        clsUtil.ShowMsg(nMain, "three");
        assertEquals("two", lastMsg());
    }

    @Test
    public void menuKeyTogglesFindBarRightBarSlidesAndBackClosesBarsThenAsksToExit() {
        launch();
        View tFind = nMain.findViewById(R.id.MNLLFind);
        // onKeyDown returns true, meaning it handled the menu key, and the find bar becomes
        // visible.
        assertTrue(nMain.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(View.VISIBLE, tFind.getVisibility());

        View tBar = nMain.findViewById(R.id.MNRightBar);
        ViewGroup.MarginLayoutParams tMargin = (ViewGroup.MarginLayoutParams) tBar.getLayoutParams();
        // Closed, the right bar's right margin is 30 minus its width, which pushes all but 30
        // pixels of it past the screen edge. For a 200-pixel bar that margin is -170.
        int tClosed = 30 - tBar.getWidth();
        assertEquals(tClosed, tMargin.rightMargin);
        touch(tBar, MotionEvent.ACTION_DOWN, 10, 10);
        // A tap on the handle opens the bar, and the idle lets the slide finish at margin 0.
        touch(tBar, MotionEvent.ACTION_UP, 10, 10);
        idle(500);
        assertEquals(0, tMargin.rightMargin);
        // Dragged shut, then a tap on the handle opens it again.
        touch(tBar, MotionEvent.ACTION_DOWN, 10, 10);
        // A 50-pixel move to the right between DOWN and UP is taken as a drag that slides the bar
        // shut, not as a tap.
        touch(tBar, MotionEvent.ACTION_MOVE, 60, 10);
        touch(tBar, MotionEvent.ACTION_UP, 60, 10);
        idle(500);
        assertEquals(tClosed, tMargin.rightMargin);
        touch(tBar, MotionEvent.ACTION_DOWN, 10, 10);
        touch(tBar, MotionEvent.ACTION_UP, 10, 10);
        idle(500);
        assertEquals(0, tMargin.rightMargin);

        // The first back closes the open right bar and leaves the find bar showing.
        nMain.onBackPressed();
        idle(500);
        assertEquals(tClosed, tMargin.rightMargin);
        assertEquals(View.VISIBLE, tFind.getVisibility());
        // The second back hides the find bar without an exit prompt. Only the third back asks, and
        // yes() confirms, which finishes the activity.
        nMain.onBackPressed();
        assertEquals(View.GONE, tFind.getVisibility());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        nMain.onBackPressed();
        yes();
        assertTrue(nMain.isFinishing());
    }

    @Test
    public void buildBarSnapsToTheCornerItIsDraggedToAndHidesWhileTextScrolls() {
        launch();
        View tBuild = nMain.findViewById(R.id.MNBuild);
        View tHandle = nMain.findViewById(R.id.MNBProject2);
        touch(tHandle, MotionEvent.ACTION_DOWN, 300, 400);
        // Holding the press for 1000 ms with no movement puts the bar into drag mode.
        idle(1000);
        assertTrue(nMain.nBuild.isDrag());
        touch(tHandle, MotionEvent.ACTION_MOVE, 50, 50);
        // Released at 0,0, the bar snaps to the top-left corner. That alignment is saved as 5
        // under BuildBarAlign in MyPref.
        touch(tHandle, MotionEvent.ACTION_UP, 0, 0);
        settle();
        // The release that ends a drag opens no build dialog.
        assertFalse(nMain.nDlgBuild.isShowing());
        int[] tRules = ((RelativeLayout.LayoutParams) tBuild.getLayoutParams()).getRules();
        assertTrue(tRules[RelativeLayout.ALIGN_PARENT_TOP] != 0 && tRules[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        assertEquals(0, tRules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(5, clsUtil.GetPrefInt(nMain, "MyPref", "BuildBarAlign", 0));

        // onScroll(true) hides the build bar while text scrolls, and onScroll(false) shows it
        // again.
        nMain.onScroll(true);
        assertEquals(View.GONE, tBuild.getVisibility());
        nMain.onScroll(false);
        assertEquals(View.VISIBLE, tBuild.getVisibility());

        nController.pause().stop().destroy();
        // After the relaunch, the saved alignment puts the bar back in the top-left corner.
        launch();
        tRules = ((RelativeLayout.LayoutParams) nMain.findViewById(R.id.MNBuild).getLayoutParams()).getRules();
        assertTrue(tRules[RelativeLayout.ALIGN_PARENT_TOP] != 0 && tRules[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
    }

    @Test
    public void adStandInNeverShowsAnAdAndClicksGoStraightThrough() {
        launch();
        assertEquals(View.VISIBLE, nMain.findViewById(R.id.MNAdds).getVisibility());
        click(R.id.MNTNew);
        // No full-screen ad is reported as loaded, so the New click runs at once: no view is held
        // in nViewClick, and a second tab is added.
        assertFalse(nMain.nAdInterstitial.isLoaded());
        assertNull(nMain.nViewClick);
        assertEquals(2, nMain.nAdFiles.getCount());
    }

    @Test
    public void upgradeAndRateOpenTheStorePageOverHttpsWhenNoStoreAppTakesIt() {
        launch();
        click(R.id.MNBTUpgrade);
        // With the default checks, the first activity started is the store app's details page for
        // the paid package.
        assertEquals(Uri.parse("market://details?id=com.pridenor.droide.pro"), shadowOf(nMain).getNextStartedActivity().getData());

        // checkActivities(true) makes a start fail when no activity resolves the intent. Only the
        // web page registered below resolves, so Rate has to fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent tWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pridenor.droide"));
        shadowOf(nMain.getPackageManager()).addResolveInfoForIntent(tWeb, new android.content.pm.ResolveInfo());
        click(R.id.MNBRRate);
        assertEquals(tWeb.getData(), shadowOf(nMain).getNextStartedActivity().getData());
    }

    @Test
    public void anUncaughtExceptionWritesErrTxt() throws Exception {
        launch();
        SecurityManager tOld = System.getSecurityManager();
        // This manager allows every permission except exit, which it turns into an exception
        // carrying the status. The handler's exit call therefore cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission pPermission) {
            }

            @Override
            public void checkExit(int pStatus) {
                throw new SecurityException("exit " + pStatus);
            }
        });
        try {
            new clsExceptionHandler(nMain).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException e) {
            // The handler exits with status 10 after writing its report. If no exception is
            // thrown, this check does not run, and only the file checks below apply.
            assertEquals("exit 10", e.getMessage());
        } finally {
            System.setSecurityManager(tOld);
        }
        // The report is written to the hidden app folder, which setUpApp points into the temporary
        // folder.
        File tErr = new File(clsUtil.DroideHFolder, "err.txt");
        assertTrue(tErr.exists());
        assertTrue(read(tErr).contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void layoutFollowsTheKeyboardAndTheOrientation() {
        launch();
        // Opening the build dialog first lets its tab rows be checked after the rotation.
        click(R.id.MNBOpen);
        View tRoot = nMain.findViewById(R.id.MNPath).getRootView().findViewById(android.R.id.content);
        LinearLayout tLayout = (LinearLayout) ((ViewGroup) tRoot).getChildAt(0);
        // "+land" adds the landscape qualifier, and configurationChange() passes the new
        // configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        nController.configurationChange();
        idle(100);
        assertEquals(View.VISIBLE, nMain.nDlgBuild.findViewById(R.id.BPTabVert).getVisibility());
        assertEquals(View.GONE, nMain.nDlgBuild.findViewById(R.id.BPTabHorz).getVisibility());
        // Wider than tall: the landscape arrangement.
        assertEquals(View.VISIBLE, nMain.findViewById(R.id.MNLRRate).getVisibility());
        assertEquals(View.GONE, nMain.findViewById(R.id.MNLTRate).getVisibility());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) nMain.findViewById(R.id.MNLLFind)).getOrientation());
        assertEquals(View.VISIBLE, nMain.findViewById(R.id.MNPath).getVisibility());

        // Far shorter than the display: the keyboard is taken as shown.
        int tHeight = nMain.getWindowManager().getDefaultDisplay().getHeight();
        // The content layout is measured 200 pixels shorter than the display, which is taken as
        // the keyboard being up. That hides the path bar, the ad area and the build dialog's
        // vertical tabs.
        tLayout.measure(View.MeasureSpec.makeMeasureSpec(tLayout.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(tHeight - 200, View.MeasureSpec.EXACTLY));
        assertEquals(View.GONE, nMain.findViewById(R.id.MNPath).getVisibility());
        assertEquals(View.GONE, nMain.findViewById(R.id.MNAdds).getVisibility());
        assertEquals(View.GONE, nMain.nDlgBuild.findViewById(R.id.BPTabVert).getVisibility());
    }
}
