/*
 * Editor view for one document that keeps its text and a modified flag in shared preferences under
 * its ID, so it can be restored without re-reading the file. load, loadFile and loadFileEx fill
 * the text, then load the undo history and set nLoading; only after that do edits reported to
 * onChanged mark the document changed. Find and replace act on the EditText selection, and saves
 * write on an async task that puts the old file contents back if the write fails.
 */
package com.pridenor.droide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pridenor.droide.util.clsAsyncTask;
import com.pridenor.droide.util.clsEText;
import com.pridenor.droide.util.clsEditText;
import com.pridenor.droide.util.clsUndoRedo;
import com.pridenor.droide.util.clsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The nChangedContent field records edits not yet copied to the MyContent preference; saveContent
 * clears it.
 */
public class clsEdit extends clsEditText implements clsEText.OnChangedListener {

	/* VARIABLES
	============================================= */

	boolean nChangedContent = false;
	/**
	 * Modified since the last load or save; persisted as MyChanged and shown as a "* " prefix by
	 * toString.
	 */
	boolean nChanged = false;
	/**
	 * False while text is being set by code, so onChanged ignores those text events.
	 */
	boolean nLoading = false;
	Context nContext;
	String nID;
	String nPath;
	clsEdit nThis;
	clsUndoRedo nUN;
	EditText nET;
	private OnChangedListener nOnChangedListener = null;
	private OnOpenedListener nOnOpenedListener = null;
	private OnSavedListener nOnSavedListener = null;

	/* DELEGATES
	============================================= */

	public interface OnChangedListener {
		void onChanged(final clsEdit pEdit, final boolean pChanged);
	}

	public interface OnOpenedListener {
		void onOpened(final clsEdit pEdit);
	}

	public interface OnSavedListener {
		void onSaved(final clsEdit pEdit);
	}

	/* CONSTRUCTORS
	============================================= */

	public clsEdit(final Context pContext, final String pID, final String pPath) {
		super(pContext);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		nContext = pContext;
		nPath = pPath;
		nThis = this;
		nID = pID;
		nET = getET();
		nUN = new clsUndoRedo(nET);
	}

	/* PUBLIC METHODS
	============================================= */

	public void load(final boolean pOpen) {
		// Opening shows a blank document or reads nPath; otherwise the text and changed flag come
		// from the preferences stored for nID.
		if (pOpen) {
			if (nPath.equals("")) {
				nET.setText("");
				if (nOnOpenedListener != null) nOnOpenedListener.onOpened(clsEdit.this);
				saveContent(true);
				nUN.load();
				// Tracking starts only once the text and undo history are in place.
				nLoading = true;
			} else
				loadFileEx(true);
		} else {
			nChanged = clsUtil.GetPrefBoolean(nContext, "MyChanged", nID, false);
			nET.setText(clsUtil.GetPrefString(nContext, "MyContent", nID, ""));
			nUN.load();
			nLoading = true;
		}
	}

	@Override
	public void onChanged() {
		// The listener's second argument is true only on the first edit, when the document turns
		// changed, and the preference is written only on that transition.
		if (nLoading) {
			if (nOnChangedListener != null)
				nOnChangedListener.onChanged(clsEdit.this, !nChanged);
			if (!nChanged) clsUtil.SetPrefBoolean(nContext, "MyChanged", nID, true);
			nChangedContent = true;
			nChanged = true;
		}
	}

	public boolean canUndo() {
		return nUN.getCanUndo();
	}

	public void doUndo() {
		nUN.undo();
	}

	public boolean canRedo() {
		return nUN.getCanRedo();
	}

	public void doRedo() {
		nUN.redo();
	}

	public void findPrevious(final String pStr) {
		doFind(pStr, false);
	}

	public void findNext(final String pStr) {
		doFind(pStr, true);
	}

	public void replace(final String pFind, final String pReplace) {
		// A selection equal to the search string is replaced; otherwise the call only selects the
		// next match, so a second call does the replacement.
		if (pFind.equals(nET.getText().toString().substring(nET.getSelectionStart(), nET.getSelectionEnd()))) {
			requestFocus();
			if (!pFind.equals("") && nET.getSelectionEnd() != nET.getSelectionStart())
				nET.getText().replace(nET.getSelectionStart(), nET.getSelectionEnd(), pReplace, 0, pReplace.length());
		} else
			doFind(pFind, true);
	}

	public void replaceAll(final String pFind, final String pReplace) {
		requestFocus();
		if (!pFind.equals("")) {
			final String tText = nET.getText().toString();
			final int tFindLen = pFind.length();
			final int tReplaceLen = pReplace.length();
			final int tDiffLen = tReplaceLen - tFindLen;
			// Matches are found in the original text while n accumulates the length change of
			// earlier replacements. Example: "aXaXa", "X" to "YY": the match at 1 is replaced with
			// n 0, n becomes 1, the original match at 3 is replaced at 4, and the search resumes
			// at original index 4.
			int tIndex = tText.indexOf(pFind);
			int n = 0;
			while (tIndex >= 0) {
				nET.getText().replace(tIndex += n, tIndex + tFindLen, pReplace, 0, tReplaceLen);
				// Subtracting n returns to original-text positions and adding the find length
				// skips the match just replaced.
				tIndex = tText.indexOf(pFind, tIndex - n + tFindLen);
				n += tDiffLen;
			}
		}
	}

	public void loadFile() {
		// Clears the modified state and stops tracking before the re-read; loadFileEx turns
		// tracking back on when it finishes.
		nChanged = false;
		clsUtil.SetPrefBoolean(nContext, "MyChanged", nID, false);
		nLoading = false;
		loadFileEx(false);
	}

	public void loadFileEx(final boolean pNew) {
		final clsAsyncTask tTask = new clsAsyncTask((Activity) nContext);
		tTask.setOnAsyncListener(new clsAsyncTask.OnAsyncListener() {
			@Override
			public void onRun(final Activity pActivity, final int pID) {
				nET.setText(clsUtil.ReadFile(nContext, nPath));
				// The file text is also stored as MyContent so a later restore shows what was
				// read.
				saveContent(true);
			}

			@Override
			public void onFinish(final Activity pActivity, final int pID) {
				// The opened event fires only for a newly opened document, not for a reload
				// through loadFile.
				if (pNew && nOnOpenedListener != null) nOnOpenedListener.onOpened(nThis);
				nUN.load();
				nLoading = true;
			}
		});
		tTask.execute();
	}

	public void saveContent(final boolean pChangeContent) {
		// Writes when there were edits since the last call or the caller forces it; the
		// pending-edit flag is cleared either way.
		if (nChangedContent || pChangeContent)
			clsUtil.SetPrefString(nContext, "MyContent", nID, nET.getText().toString());
		nChangedContent = false;
	}

	public void saveFile() {
		doSaveFile(nPath);
	}

	public void saveFile(final String pPath) {
		final File tFile = new File(pPath);
		if (tFile.exists()) {
			new AlertDialog.Builder(nContext)
					.setTitle("Save As")
					.setMessage("File already exists. Do you want to overwrite ?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
							doSaveFile(pPath);
						}
					})
					.setNegativeButton("Cancel", null)
					.show();
		} else
			doSaveFile(pPath);
	}

	/* ACCESSORS
	============================================= */

	public String getID() {
		return nID;
	}

	public void setID(final String pID) {
		nID = pID;
	}

	public String getPath() {
		return nPath;
	}

	public String getPathName() {
		return nPath.equals("") ? "Untitled" : nPath;
	}

	public String getName() {
		final String tPath = getPathName();
		return tPath.substring(tPath.lastIndexOf("/") + 1);
	}

	public boolean isChanged() {
		return nChanged;
	}

	public String toString() {
		return (nChanged ? "* " : "") + getName();
	}

	/* EVENTS
	============================================= */

	public void setOnChangedListener(final OnChangedListener pListener) {
		nOnChangedListener = pListener;
	}

	public void setOnOpenedListener(final OnOpenedListener pListener) {
		nOnOpenedListener = pListener;
	}

	public void setOnSavedListener(final OnSavedListener pListener) {
		nOnSavedListener = pListener;
	}

	/* PRIVATE METHODS
	============================================= */

	private boolean doFind(final String pStr, final boolean pNext) {
		// Collects the start of every match, overlapping ones included since the search advances
		// one character, then picks one relative to the selection; returns false for an empty
		// string or no match.
		requestFocus();
		if (!pStr.equals("")) {
			final List<Integer> tList = new ArrayList<Integer>();
			final String tText = nET.getText().toString();
			int tIndex;
			final int tSize = pStr.length();
			for (tIndex = tText.indexOf(pStr); tIndex >= 0; tIndex = tText.indexOf(pStr, tIndex + 1))
				tList.add(tIndex);
			if (pNext) {
				int t = 0;
				tIndex = nET.getSelectionEnd();
				// The first pass takes the first match at or after the selection end; the second
				// restarts from 0 to wrap around.
				while (t < 2) {
					for (final int tNr : tList)
						if (tNr >= tIndex) {
							nET.setSelection(tNr, tNr + tSize);
							return true;
						}
					tIndex = 0;
					t++;
				}
			} else {
				int t = 0;
				final int tBoundList = tList.size() - 1;
				tIndex = nET.getSelectionStart();
				// Mirror of the forward case: the last match starting before the selection start,
				// then a wrap from the text end.
				while (t < 2) {
					for (int n = tBoundList; n >= 0; n--)
						if (tList.get(n) < tIndex) {
							nET.setSelection(tList.get(n), tList.get(n) + tSize);
							return true;
						}
					tIndex = tText.length();
					t++;
				}
			}
		}
		return false;
	}

	private void doSaveFile(final String pPath) {
		final clsAsyncTask tTask = new clsAsyncTask((Activity) nContext);
		tTask.setOnRunListener(new clsAsyncTask.OnRunListener() {
			@Override
			public void onRun(final Activity pActivity, final int pID) {
				doSaveFileEx(pPath);
			}
		});
		tTask.execute();
	}

	private void doSaveFileEx(final String pPath) {
		IOException tEX = null;
		FileOutputStream tFO = null;
		String tStr = null;
		final File tFile = new File(pPath);
		// The existing contents are kept to be written back if the new write fails.
		if (tFile.exists()) tStr = clsUtil.ReadFile(nContext, pPath);
		final File tDir = new File(tFile.getParent());
		if (!tDir.exists()) tDir.mkdirs();
		try {
			tFO = new FileOutputStream(tFile);
			if (!tFile.exists()) tFile.createNewFile();
			tFO.write(nET.getText().toString().getBytes());
			tFO.flush();
			tFO.close();
			// Only after a successful write does the document take the new path and count as
			// unchanged.
			nChanged = false;
			nPath = pPath;
			if (nOnSavedListener != null) nOnSavedListener.onSaved(clsEdit.this);
			if (Boolean.parseBoolean(clsUtil.SettingValues[7]))
				clsUtil.ShowMsg(nContext, "Saved\n" + pPath);
		} catch (final IOException ex) {
			tEX = ex;
		} finally {
			try {
				if (tFO != null) {
					tFO.close();
					tFO = null;
				}
			} catch (final IOException ex) {
				tEX = ex;
			}
		}
		if (tEX != null) {
			clsUtil.ShowMsg(nContext, tEX.getMessage().toString());
			// A file that did not exist before is not rolled back; errors during this rollback are
			// ignored.
			if (tStr != null) {
				final File tFB = new File(pPath);
				FileOutputStream tFOB = null;
				try {
					tFOB = new FileOutputStream(tFB);
					tFOB.write(tStr.getBytes());
					tFOB.flush();
					tFOB.close();
				} catch (final IOException ex) {
				} finally {
					try {
						if (tFOB != null) {
							tFOB.close();
							tFOB = null;
						}
					} catch (final IOException ex) {}
				}
			}
		}
	}
}
