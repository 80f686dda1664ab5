/*
 * Editor that passes selection changes to one optional listener and, when setting 5 is true,
 * copies the leading whitespace of the line just ended onto the new line after Enter.
 */
package com.pridenor.droide.util;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

// EditText that reports selection changes and keeps indentation on Enter
public class clsET extends EditText {
  Context nContext;
  private OnSelectionChangedListener nListener = null;
  
  public clsET(Context pContext) {
    
    super(pContext);
    nContext = pContext;
  }
  
  @Override
  public boolean onKeyDown(int keycode, KeyEvent e) {
    // The key is handled first so the newline already exists; the caret then sits at the start of
    // the new line, and tLine is the line just finished.
    boolean tRet = super.onKeyDown(keycode, e);
    
    // Einruecken der Textzeile?
    if (keycode == KeyEvent.KEYCODE_ENTER
        && Boolean.parseBoolean(clsUtil.SettingValues[5])) {
      
      int tStart = getSelectionStart();
      int tLine = getLayout()
          .getLineForOffset(tStart) - 1;
      String tStr = getText().toString()
          .substring(getLayout().getLineStart(tLine), getLayout().getLineEnd(tLine))
          .replaceAll(System.getProperty("line.separator"), "");
      // Leading whitespace length: for "    if x" this is 8 - 4 = 4 characters, which are then
      // inserted at the caret.
      int tSpcLen = tStr.length() - tStr.replaceAll("^\\s+", "").length();
      
      if (tSpcLen != 0) {
        getText().insert(tStart, tStr.substring(0, tSpcLen));
      }
    }
    
    return tRet;
  }
  
  @Override
  public void onSelectionChanged(int start, int end) {
    super.onSelectionChanged(start, end);
    
    // With no listener registered, only the base class handles the change.
    if (nListener != null) {
      nListener.onSelectionChanged(start, end);
    }
  }
  
  public void setOnSelectionChangedListener(OnSelectionChangedListener pListener) {
    nListener = pListener;
  }

  public interface OnSelectionChangedListener {

    void onSelectionChanged(int selStart, int selEnd);
  }
}
