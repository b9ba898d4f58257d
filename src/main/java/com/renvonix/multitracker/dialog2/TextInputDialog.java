package com.renvonix.multitracker.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;

/**
 * Base text prompt. The callback receives the entered text, or null on cancel, together with the
 * state of the default checkbox.
 */
public class TextInputDialog
  extends ButtonDialog
{
  ResultCallback callback;
  protected Context context;
  private CheckBox defaultCheckBox;
  protected EditText editor;
  int mode;
  protected String text;
  
  public TextInputDialog(Context paramContext, ResultCallback paramResultCallback, int paramInt, String paramString)
  {
    super(paramContext, (byte) 0);
    context = paramContext;
    callback = paramResultCallback;
    text = paramString;
    mode = paramInt;
    setTitleResource(R.string.changename);
    LinearLayout mainLayout = (LinearLayout)findViewById(R.id.dialog_main);
    editor = ((EditText)View.inflate(getContext(), R.layout.dialog_edittext, null));
    mainLayout.addView(editor);
    editor.setText(text);
    InputMethodManager inputMethodManager = (InputMethodManager)paramContext.getSystemService("input_method");
    inputMethodManager.getInputMethodList();
    editor.requestFocus();
    if (editor.getText() != null) {
      editor.selectAll();
    }
    // This runs after requestFocus so the shown keyboard types into the editor.
    inputMethodManager.toggleSoftInput(2, 0);
    // A negative mode, such as the -1 used by FileRenameDialog, leaves out the checkbox.
    // defaultCheckBox then stays null and confirm reports false.
    if (paramInt >= 0)
    {
      LinearLayout dialogLayout = (LinearLayout)findViewById(R.id.dialog_main);
      LinearLayout checkRow = new LinearLayout(context);
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -1);
      rowParams.topMargin = ((int)(5.0F * context.getResources().getDisplayMetrics().density));
      rowParams.leftMargin = ((int)(10.0F * context.getResources().getDisplayMetrics().density));
      rowParams.rightMargin = ((int)(10.0F * context.getResources().getDisplayMetrics().density));
      dialogLayout.addView(checkRow, rowParams);
      defaultCheckBox = new CheckBox(context);
      TextView labelView = new TextView(context);
      labelView.setText(R.string.setasdefaulttrackname);
      labelView.setTextColor(ContextCompat.getColor(context, R.color.black));
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
      labelParams.weight = 1.0F;
      labelParams.gravity = 16;
      labelParams.leftMargin = ((int)(5.0F * context.getResources().getDisplayMetrics().density));
      // The checkbox is 30dp square, so 60px at density 2.
      int checkSize = (int)(30.0F * context.getResources().getDisplayMetrics().density);
      LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(checkSize, checkSize);
      checkParams.gravity = 16;
      defaultCheckBox.setBackgroundResource(R.drawable.btn_check);
      checkRow.addView(defaultCheckBox, checkParams);
      checkRow.addView(labelView, labelParams);
    }
    addFooterButton(R.string.okbutton);
    addFooterButton(R.string.cancelbutton);
    // Back key or an outside tap reports null, the same as the cancel button.
    setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        text = null;
        confirm();
        paramAnonymousDialogInterface.dismiss();
      }
    });
  }
  
  /**
   * The callback may be null. In every case the keyboard is hidden and the dialog dismissed.
   */
  public final void confirm()
  {
    if (callback != null)
    {
      ResultCallback localResultCallback = callback;
      String str = text;
      boolean bool;
      if ((defaultCheckBox != null) && (defaultCheckBox.isChecked())) {
        bool = true;
      } else {
        bool = false;
      }
      localResultCallback.onResult(str, bool);
    }
    ((InputMethodManager)context.getSystemService("input_method")).hideSoftInputFromWindow(editor.getWindowToken(), 0);
    dismiss();
  }
  
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    Window window = getWindow();
    if (window != null)
    {
      WindowManager.LayoutParams localLayoutParams = window.getAttributes();
      // Half-strength dim behind the dialog is applied once the window exists.
      localLayoutParams.dimAmount = 0.5F;
      window.setAttributes(localLayoutParams);
    }
  }
  
  /**
   * Index 0 is OK and 1 is cancel, following the order addFooterButton was called. Any other index
   * confirms with text unchanged.
   */
  public void  onFooterButtonClicked(int paramInt)
  {
  switch (paramInt)
  {
  case 0:
    text = editor.getText().toString();
    break;
  case 1:
    text = null;
    break;
  default:
    break;
  }
  confirm();
  }
  
  public static abstract interface ResultCallback
  {
    public abstract void onResult(String paramString, boolean paramBoolean);
  }
}
