/*
 * Base dialog for entering one line of text: an EditText filled with the initial text and fully
 * selected, the soft keyboard forced open, OK and cancel footer buttons, and a "set as default
 * track name" checkbox when mode is 0 or more. Every exit goes through confirm, which passes the
 * text and checkbox state to the ResultCallback, hides the keyboard and dismisses. text holds the
 * edited string on OK and null on cancel, so subclasses such as FileRenameDialog set it before
 * calling confirm.
 */
package com.renvonix.multitracker.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;

public class TextInputDialog
  extends ButtonDialog
{
  ResultCallback callback;
  protected Context context;
  /**
   * Created only when mode >= 0; otherwise it stays null, which confirm reads as not checked.
   */
  private CheckBox defaultCheckBox;
  protected EditText editor;
  /**
   * Only its sign is used: zero or more adds the checkbox row.
   */
  int mode;
  /**
   * Carries the result into confirm: the edited text on OK, null on cancel or back press.
   */
  protected String text;
  
  public TextInputDialog(Context context, ResultCallback callback, int mode, String initialText)
  {
    super(context, (byte) 0);
    this.context = context;
    this.callback = callback;
    text = initialText;
    this.mode = mode;
    setTitleResource(R.string.changename);
    LinearLayout mainLayout = (LinearLayout)findViewById(R.id.dialog_main);
    editor = ((EditText)View.inflate(getContext(), R.layout.dialog_edittext, null));
    mainLayout.addView(editor);
    editor.setText(text);
    InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.getInputMethodList();
    editor.requestFocus();
    if (editor.getText() != null) {
      editor.selectAll();
    }
    // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which confirm does.
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    if (mode >= 0)
    {
      LinearLayout dialogLayout = (LinearLayout)findViewById(R.id.dialog_main);
      LinearLayout checkRow = new LinearLayout(context);
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
      rowParams.topMargin = ((int)(5.0F * context.getResources().getDisplayMetrics().density));
      rowParams.leftMargin = ((int)(10.0F * context.getResources().getDisplayMetrics().density));
      rowParams.rightMargin = ((int)(10.0F * context.getResources().getDisplayMetrics().density));
      dialogLayout.addView(checkRow, rowParams);
      defaultCheckBox = new CheckBox(context);
      TextView labelView = new TextView(context);
      labelView.setText(R.string.setasdefaulttrackname);
      labelView.setTextColor(ContextCompat.getColor(context, R.color.black));
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      labelParams.weight = 1.0F;
      labelParams.gravity = Gravity.CENTER_VERTICAL;
      labelParams.leftMargin = ((int)(5.0F * context.getResources().getDisplayMetrics().density));
      // The checkbox is a 30dp square, 90px at density 3.0, and the label takes the remaining
      // width through weight 1.
      int checkSize = (int)(30.0F * context.getResources().getDisplayMetrics().density);
      LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(checkSize, checkSize);
      checkParams.gravity = Gravity.CENTER_VERTICAL;
      defaultCheckBox.setBackgroundResource(R.drawable.btn_check);
      checkRow.addView(defaultCheckBox, checkParams);
      checkRow.addView(labelView, labelParams);
    }
    addFooterButton(R.string.okbutton);
    addFooterButton(R.string.cancelbutton);
    setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        // A back-press cancel still reaches the callback, with null text.
        text = null;
        confirm();
        dialog.dismiss();
      }
    });
  }
  
  public final void confirm()
  {
    // Without a callback the result is dropped, but the keyboard is still hidden and the dialog
    // closed.
    if (callback != null)
    {
      boolean setAsDefault;
      if ((defaultCheckBox != null) && (defaultCheckBox.isChecked())) {
        setAsDefault = true;
      } else {
        setAsDefault = false;
      }
      callback.onResult(text, setAsDefault);
    }
    ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editor.getWindowToken(), 0);
    dismiss();
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    if (window != null)
    {
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      // Dims whatever is behind the dialog to half strength.
      layoutParams.dimAmount = 0.5F;
      window.setAttributes(layoutParams);
    }
  }
  
  public void  onFooterButtonClicked(int buttonId)
  {
  // Id 0 takes the editor text and id 1 sets null, so the callback can tell a cancel from an empty
  // entry; any other id still confirms with whatever text holds.
  switch (buttonId)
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
    public abstract void onResult(String text, boolean setAsDefault);
  }
}
