/*
 * Shows a two-entry radio list for choosing where the app keeps its files: device storage or an SD
 * card. The choice is saved to default shared preferences. onCreate reads the stored choice and
 * checks whether the SD card path can be written, then builds the list through FolderAdapter. A
 * list click or a radio-button click (FolderOption.onClick) either writes the new choice at once
 * through switchToDevice or switchToExternal, or, when the SD card is not writable, asks the user
 * to pick a folder with the system document-tree picker. onActivityResult stores the granted tree
 * URI, saves the final choice and closes the activity, and onResume then reports a picker
 * round-trip that did not end with access.
 */
package com.renvonix.multitracker.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.main.SettingsActivity;
import com.renvonix.multitracker.main.ViewUtils;

import java.io.File;

/**
 *  Folder selection activity.
 */
public class AppFolderLocationActivity extends Activity {
  private static final String TAG = "J4T";
  /**
   * Holds a storage-type value, which is also used as an index into options; it starts as the
   * stored choice and is updated on each accepted click.
   */
  int selectedIndex;
  /**
   * Set by the FolderAdapter constructor, not by onCreate's local array of the same name, so the
   * click handlers and onActivityResult all share the adapter's array.
   */
  FolderOption[] options;
  FolderAdapter adapter;
  /**
   * Set only after the picker returns a readable tree and cleared again when it is used, so it
   * never carries over between picker results.
   */
  boolean folderGranted=false;
  /**
   * Set on every picker result and cleared only once the storage is readable; because
   * onActivityResult runs before onResume, a value still true in onResume means the picker gave no
   * access.
   */
  boolean awaitingPicker = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Applied before the dialog is built, so the AlertDialog picks up the dialog theme.
    setTheme(R.style.dialog);

    Window window = getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    // A dim amount of 0 keeps the window behind the list undimmed; older platforms below instead
    // get the dim-behind flag.
    params.dimAmount = 0;
    window.setAttributes((android.view.WindowManager.LayoutParams) params);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    AppSettings.applyStatusBarSetting(this);

    FolderOption[] options = new FolderOption[] {
        new FolderOption("ON DEVICE", AppSettings.orientationSetting), 
        new FolderOption("EXTERNAL SD-CARD", AppSettings.storageVersion)
    };
    options[0].path = AppSettings.getDefaultAppPath();
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this); 
    builder.setTitle("J4T folder location");

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // When nothing is stored yet, the default is the device option, so a first launch shows "ON
    // DEVICE" checked.
    selectedIndex = prefs.getInt(AppSettings.storageChoiceKey, AppSettings.orientationSetting);
    String currentFolder = AppSettings.getCurrentFolderPath(prefs);
    
    // check selection
    if (selectedIndex >= 0 && selectedIndex < options.length) {
      options[selectedIndex].selected = true;
    }
    
    // check sdcard
    options[1].reachable = AppSettings.hasExistingStorage(this);
    Log.d(TAG,"sdcard exists, choice:"+selectedIndex);
    // if choice is external, but app does not have access to sd, switch currenfolderpath to devicestorage  
    if (selectedIndex == AppSettings.storageVersion) {
      Log.d(TAG,"storage choice=extenal, path:"+currentFolder);
      boolean isFileWriteable = FileUtils2.isWritable(new File(currentFolder));
      if (!isFileWriteable) {
        Log.d(TAG,"scard not writable, path:"+currentFolder);
        options[1].available = false;
        options[1].selected = false;
        options[0].selected = true;

        switchToDevice(prefs);
        Toast.makeText(this, "Could not access SD-card", Toast.LENGTH_SHORT).show();
      }
    }
    else {
      // Only the first entry returned by getExternalStorageDirs is tested; if it is writable,
      // choosing the SD card later switches without a picker.
      String externalPath = FileUtils2.getExternalStorageDirs(this)[0];
      
      options[1].available = FileUtils2.isWritable(new File(externalPath));
      Log.d(TAG,"scard available:"+options[1].available+", externalPath:"+externalPath);
      options[1].reachable = true;
    }
    adapter = new FolderAdapter(this, options);
    builder.setAdapter(adapter,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int position) {
            FolderOption option = options[position];
            Log.d(TAG,"button "+option.label+" clicked, available:"+option.available+" selected:"+ option.selected);

            // Clicking the already selected option writes nothing and only closes the list and this activity.
            final boolean picksFolder = !option.selected && option.reachable
                && option.storageType != AppSettings.orientationSetting && !options[1].available;
            if (!option.selected) {
              if (!option.reachable) {
                Toast.makeText(AppFolderLocationActivity.this, "Cannot find the sdcard", Toast.LENGTH_SHORT).show();
              }
              else {
                // clear all others
                for(int i=0; i<options.length; i++) {
                  options[i].selected = false;
                }
                option.selected = true;
                selectedIndex = option.storageType;
                adapter.notifyDataSetChanged();
                // runOnUiThread runs this at once because the click already arrives on the UI
                // thread, so the preference write or the picker dialog happens before the dismiss
                // and finish below.
                runOnUiThread(new Runnable() {
                  public void run() {
                    ViewUtils.sleepQuietly(500);
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppFolderLocationActivity.this);
                    if (option.storageType == AppSettings.orientationSetting) {
                      switchToDevice(sharedPrefs);
                    }
                    else {
                      if (!options[1].available) {
                        AlertDialog.Builder chooseDialog = new AlertDialog.Builder(AppFolderLocationActivity.this);
                        chooseDialog.setTitle("SELECT SD CARD FOLDER");
                        chooseDialog.setMessage("PRESS 'NEXT' TO SELECT SD CARD TO USE");
                        // Cancelling the SD prompt checks device storage again, saves that choice
                        // and closes the activity, since nothing else would finish it in this
                        // path.
                        chooseDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                            options[0].selected = true;
                            options[1].selected = false;
                            adapter.notifyDataSetChanged();

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppFolderLocationActivity.this);
                            switchToDevice(prefs);
                            dialogInterface.dismiss();
                            AppFolderLocationActivity.this.finish();
                          }
                        });
                        chooseDialog.setPositiveButton("NEXT", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // The result comes back to onActivityResult, matched by the static
                            // requestCode.
                            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
                          }
                        });
                        // Not cancelable, so the prompt can only end through NEXT or CANCEL, and
                        // each of them settles the activity's state.
                        chooseDialog.setCancelable(false);
                        chooseDialog.show();
                      }
                      else {
                        switchToExternal(sharedPrefs);
                      }
                    }
                  }
                });
              }
            }
            dialog.dismiss();
            if (!picksFolder) {
              AppFolderLocationActivity.this.finish();
            }
          }
        }
    );
    // Back or a touch outside the list closes the activity without changing any preference.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        Intent i = new Intent(AppFolderLocationActivity.this, SettingsActivity.class);
        i.putExtra("activity", AppFolderLocationActivity.this.getClass().getSimpleName());
        AppFolderLocationActivity.this.finish();
      }
    });
    builder.create();
    builder.show();

  }

  /**
   * Writes nothing when findWritableStorage returns null, so the previous choice and paths stay in
   * place.
   */
  final void switchToExternal(SharedPreferences prefs) {
    SharedPreferences.Editor editor;
    Log.d(TAG,"switching to external storage");
    File path = AppSettings.findWritableStorage(this);
    if (path != null) {
      editor = prefs.edit();
      editor.putInt(AppSettings.storageChoiceKey, AppSettings.storageVersion);
      // Both path keys get the same absolute path; switchToDevice removes the storage key again,
      // so the key exists only while external storage is chosen.
      editor.putString(AppSettings.currentFolderCompletePathKey, path.getAbsolutePath());
      editor.putString(AppSettings.currentFolderStorageKey, path.getAbsolutePath());
      editor.commit();
    }
  }

  /**
   * Static so it can be called without an instance. commit() writes synchronously, so the new
   * values are visible as soon as it returns.
   */
  static void switchToDevice(SharedPreferences prefs) {
    SharedPreferences.Editor editor;
    editor = prefs.edit();
    editor.putInt(AppSettings.storageChoiceKey, AppSettings.orientationSetting);
    editor.putString(AppSettings.currentFolderCompletePathKey, AppSettings.getDefaultAppPath());
    editor.remove(AppSettings.currentFolderStorageKey);
    Log.d(TAG,"switchingtodevicestorage, path:"+AppSettings.getDefaultAppPath());
    editor.commit();
  }

  /**
   * Used both to start the picker and to recognise its result; other request codes are ignored in
   * onActivityResult.
   */
  static int requestCode = 3;


  @Override
  protected void onResume() {
    super.onResume();
    if (awaitingPicker) {
      Toast.makeText(this, "Could not get access to the sdcard", Toast.LENGTH_LONG).show();
    }
    awaitingPicker = false;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    if (requestCode == AppFolderLocationActivity.requestCode) {
      // Set before the result is checked, so every outcome except a readable tree leaves it true
      // for onResume's toast.
      awaitingPicker = true;        
      if (resultCode == Activity.RESULT_OK) {
        Log.d(TAG,"Onactivityresult, ok");
        // Get Uri from Storage Access Framework.
        Uri treeUri = resultData.getData();
        // Saved before the access checks, because hasWritableStorage and hasReadableStorage are
        // called right after and may read this key.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(AppSettings.sdCardUri1Key, treeUri.toString()).commit();
        
        if (AppSettings.hasWritableStorage(this)) {
          Log.d(TAG,"Onactivityresult, sdcard isSDCardAccessibleForReading");
        }
        // Only this check decides whether access was granted; the writable check above just logs.
        if (AppSettings.hasReadableStorage(this)) {
          Log.d(TAG,"Onactivityresult, sdcard accessibleforwriting");
          folderGranted = true;
          awaitingPicker=false;
        }                   
        else {
          Log.d(TAG,"Onactivityresult, sdcard not accessibleforwriting");
        }
      }
      // Either way the activity finishes. A granted folder switches to external storage, and a
      // denied or cancelled picker puts device storage back both in the list and in preferences.
      if (folderGranted) {
        folderGranted = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        switchToExternal(sharedPrefs);
      }
      else {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        options[0].selected = true;
        options[1].selected = false;
        adapter.notifyDataSetChanged();
        switchToDevice(sharedPrefs);
      }
      finish();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Each list row's radio button uses its option as click listener, so tapping the button itself
   * goes through this path instead of the dialog's item listener.
   */
  final class FolderOption implements View.OnClickListener {
    String label;
    /**
     * Compared with AppSettings.orientationSetting to tell the device entry from the SD entry, and
     * copied into selectedIndex when the option is chosen.
     */
    int storageType;
    boolean selected;
    boolean available;
    /**
     * False means the card cannot be found: clicking shows a toast and changes nothing. Available
     * is separate and only decides whether the picker is needed.
     */
    boolean reachable;
    @SuppressWarnings("unused")
    String path;

    public FolderOption(String label, int storageType) {
      this.label = label;
      this.storageType = storageType;
      selected = false;
      available = true;
      reachable = true;
    }

    @Override
    public final void onClick(View v) {
      Log.d(TAG,"button "+label+" clicked, available:"+available+" selected:"+ selected);
      if (!selected) {
        if (!reachable) {
          Toast.makeText(AppFolderLocationActivity.this, "Cannot find the sdcard", Toast.LENGTH_SHORT).show();
        }
        else {
          // clear all others
          for(int i=0; i<options.length; i++) {
            options[i].selected = false;
          }
          selected = true;

          selectedIndex = storageType;
          adapter.notifyDataSetChanged();
          runOnUiThread(new Runnable() {
            public void run() {
              ViewUtils.sleepQuietly(500);

              SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppFolderLocationActivity.this);
              if (storageType == AppSettings.orientationSetting) {
                switchToDevice(sharedPrefs);
              }
              else {
                if (!options[1].available) {
                  AlertDialog.Builder chooseDialog = new AlertDialog.Builder(AppFolderLocationActivity.this);
                  chooseDialog.setTitle("SELECT SD CARD FOLDER");
                  chooseDialog.setMessage("PRESS 'NEXT' TO SELECT SD CARD TO USE");
                  chooseDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      options[0].selected = true;
                      options[1].selected = false;
                      adapter.notifyDataSetChanged();

                      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppFolderLocationActivity.this);
                      switchToDevice(prefs);
                      dialogInterface.dismiss();
                    }
                  });
                  chooseDialog.setPositiveButton("NEXT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      dialogInterface.dismiss();
                      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
                    }
                  });
                  chooseDialog.setCancelable(false);
                  chooseDialog.show();
                }
                else {
                  switchToExternal(sharedPrefs);
                }
              }
            }
          });
        }
      }
    }
  }

  final class FolderAdapter extends ArrayAdapter<FolderOption> {
    public FolderAdapter(Context context, FolderOption[] options) {
      super(context, R.layout.list_item, options);
      // The array the list shows is also the one the click handlers change, so
      // notifyDataSetChanged redraws the updated selected flags.
      AppFolderLocationActivity.this.options = options;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      FolderOption option = options[position];

      ViewHolder holder;
      // Rows are inflated once and then reused with their cached ViewHolder, so each call only
      // rebinds the text, checked state and click listener.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.list_item, null);
        holder = new ViewHolder();
        holder.titleView = (TextView) convertView.findViewById(R.id.title);
        holder.radioButton = (RadioButton) convertView.findViewById(R.id.radiobutton);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.titleView.setText(option.label);
      holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
      holder.titleView.setEnabled(true);
      holder.radioButton.setEnabled(true);
      holder.radioButton.setChecked(option.selected);
      // Set again on every bind because reused row views may previously have shown the other
      // option.
      holder.radioButton.setOnClickListener(option);
      return convertView;
    }

    final class ViewHolder {
      TextView titleView;
      RadioButton radioButton;
    }
  }
}
