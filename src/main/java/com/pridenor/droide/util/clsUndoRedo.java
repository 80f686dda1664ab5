package com.pridenor.droide.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Edit history of one EditText: from the first load() on, every change of its text is kept as a
 * state, and undo and redo step through those states. Restoring a state is not recorded as a new
 * edit.
 */
public class clsUndoRedo implements TextWatcher {
    EditText nET;
    ArrayList<String> nStates = new ArrayList<String>();
    int nPos = 0;
    boolean nRestoring = false;

    public clsUndoRedo(EditText pET) {
        nET = pET;
        nET.addTextChangedListener(this);
    }

    /**
     * Starts a fresh history at the current text.
     */
    public void load() {
        nStates.clear();
        nStates.add(nET.getText().toString());
        nPos = 0;
    }

    public void undo() {
        if (getCanUndo()) doRestore(--nPos);
    }

    public void redo() {
        if (getCanRedo()) doRestore(++nPos);
    }

    public boolean getCanUndo() {
        return nPos > 0;
    }

    public boolean getCanRedo() {
        return nPos < nStates.size() - 1;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Nothing is kept before the first load, and a restore or a change that leaves the text as
        // it was is no new state.
        if (nStates.isEmpty() || nRestoring || s.toString().equals(nStates.get(nPos))) return;
        // A new edit drops the states that could have been redone.
        while (nStates.size() > nPos + 1) nStates.remove(nStates.size() - 1);
        nStates.add(s.toString());
        nPos++;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void doRestore(int pPos) {
        String tOld = nET.getText().toString();
        String tNew = nStates.get(pPos);
        // The cursor goes where the two texts start to differ.
        int tCursor = 0;
        while (tCursor < tOld.length() && tCursor < tNew.length() && tOld.charAt(tCursor) == tNew.charAt(tCursor)) tCursor++;
        nRestoring = true;
        nET.setText(tNew);
        nRestoring = false;
        nET.setSelection(tCursor);
    }
}
