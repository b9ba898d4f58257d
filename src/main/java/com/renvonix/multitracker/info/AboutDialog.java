/*
 * Shows the app's About dialog: it inflates a fixed layout, then builds a scrollable version
 * history and two link lines in code and adds them to that layout's text area. All sizes are given
 * in dp and turned into pixels with the display density, so the dialog keeps its proportions on
 * any screen. Two flags, read once in the constructor, pick the sizes. One says whether the screen
 * type matches neither the default nor the landscape type; the other says whether the device is in
 * landscape. The close button dismisses the dialog, and onCreate turns off the dimming behind it.
 */
package com.renvonix.multitracker.info;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;
import com.renvonix.multitracker.MultiTrackerActivity;

public final class AboutDialog extends ButtonDialog implements View.OnClickListener {

	public AboutDialog(final MultiTrackerActivity activity) {
		super(activity);
		
		setContentView(R.layout.dialog_about);
		// Give the header views of dialog_about a black background, so that the white link text
		// added further down stays readable.
		findViewById(R.id.versionlayout).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
		findViewById(R.id.versioncompany).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
		findViewById(R.id.company).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
		findViewById(R.id.appname).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
		
		// The cast requires textlayout to be a LinearLayout in dialog_about. The scroll view and
		// the two link lines are appended after its existing children, in the order they are
		// added.
		LinearLayout textlayout = (LinearLayout)findViewById(R.id.textlayout);

		ScrollView scrollview = new ScrollView(activity);
		
		// screen sizes other than the default portrait and landscape layouts
		int type_default = activity.getResources().getInteger(R.integer.screen_default);
		int type_landscape = activity.getResources().getInteger(R.integer.screen_landscape);
		int type = activity.getResources().getInteger(R.integer.screen);	
		// True only when the screen integer resource equals neither the default nor the landscape
		// value. It then selects larger text and keeps the full scroll height.
		boolean isNotDefault = !((type == type_default) || (type == type_landscape));

		int orientation = activity.getResources().getConfiguration().orientation; 
        boolean inLandscape=false;
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        if(orientation == 2) {
        	inLandscape=true;
        }
		
		// The history box has a fixed height, so long text scrolls instead of growing the dialog.
		// At density 2.0 it is 150 × 2 = 300 px, with a top margin of 10 × 2 = 20 px.
		LinearLayout.LayoutParams scrollviewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(150f*activity.getResources().getDisplayMetrics().density));
		scrollviewParams.topMargin=(int)(10*activity.getResources().getDisplayMetrics().density);
		// In landscape on a default or landscape screen type, the box is halved to 75 dp (150 px
		// at density 2.0) so the rest of the dialog still fits.
		if(inLandscape && !isNotDefault) {
			scrollviewParams.height = (int)(75f*activity.getResources().getDisplayMetrics().density);
		}
		textlayout.addView(scrollview, scrollviewParams);

		LinearLayout contentlayout = new LinearLayout(activity);
		contentlayout.setOrientation(LinearLayout.VERTICAL);
		// A ScrollView takes a single child, so the title, changes and history text views all go
		// inside this vertical layout.
		scrollview.addView(contentlayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The three history views share black-on-white colours and 4 dp side padding; the int
		// casts truncate, so at density 1.5 the padding is 6 px. The title and changes use 16 dp
		// text, the history 14 dp.
		TextView text = new TextView(activity);
		text.setText(R.string.version_historytitle);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		text.setTextColor(ContextCompat.getColor(activity, R.color.black));
		text.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
		text.setPadding((int)(4f*activity.getResources().getDisplayMetrics().density), 0, (int)(4f*activity.getResources().getDisplayMetrics().density), 0);
		contentlayout.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView text2 = new TextView(activity);
		text2.setText(R.string.versions_accumulatedchanges_text);
		text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		text2.setTextColor(ContextCompat.getColor(activity, R.color.black));
		text2.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
		text2.setPadding((int)(4f*activity.getResources().getDisplayMetrics().density), 0, (int)(4f*activity.getResources().getDisplayMetrics().density), 0);
		contentlayout.addView(text2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView text1 = new TextView(activity);
		text1.setText(R.string.version_history);
		text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		text1.setTextColor(ContextCompat.getColor(activity, R.color.black));
		text1.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
		text1.setPadding((int)(4f*activity.getResources().getDisplayMetrics().density), 0, (int)(4f*activity.getResources().getDisplayMetrics().density), 0);
		contentlayout.addView(text1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Contact and privacy lines go into textlayout after the scroll view, so they stay fixed
		// below the scrolling history.
		TextView contactus = new TextView(activity);
		contactus.setText(R.string.contact_us);
		contactus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		if(isNotDefault) {
			contactus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
		}
		contactus.setTextColor(ContextCompat.getColor(activity, R.color.white));
		// Without LinkMovementMethod, link spans in the string resource would show but not respond
		// to taps.
		contactus.setMovementMethod(LinkMovementMethod.getInstance());
		contactus.setLinkTextColor(ContextCompat.getColor(activity, R.color.white));
		// Wrap-content width lets CENTER_HORIZONTAL actually centre the contact line. The privacy
		// line below uses full width with LEFT gravity instead.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.CENTER_HORIZONTAL;
		params1.leftMargin = (int)(4f*activity.getResources().getDisplayMetrics().density);
		params1.rightMargin = (int)(4f*activity.getResources().getDisplayMetrics().density);
		params1.topMargin = (int)(4f*activity.getResources().getDisplayMetrics().density);
		textlayout.addView(contactus, params1);
		
		TextView privacy_policy = new TextView(activity);
		privacy_policy.setText(R.string.privacy_policy);
		privacy_policy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);		
		if(isNotDefault) {
			privacy_policy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
		}
		privacy_policy.setTextColor(ContextCompat.getColor(activity, R.color.white));
		privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());
		privacy_policy.setLinkTextColor(ContextCompat.getColor(activity, R.color.white));
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.LEFT;
		params2.leftMargin = (int)(4f*activity.getResources().getDisplayMetrics().density);
		params2.rightMargin = (int)(4f*activity.getResources().getDisplayMetrics().density);
		params2.topMargin = (int)(4f*activity.getResources().getDisplayMetrics().density);
		textlayout.addView(privacy_policy, params2);
		
		Button closebutton = (Button)findViewById(R.id.closebutton);
		closebutton.setText(R.string.closebutton);
		closebutton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
		
		// The cast requires the close button's parent in dialog_about to be a LinearLayout. The
		// margins are changed before the first layout pass, so they take effect without a
		// setLayoutParams call.
		LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams)closebutton.getLayoutParams();
		if(inLandscape && !isNotDefault) {
			rootParams.bottomMargin=(int)(2f*activity.getResources().getDisplayMetrics().density);
			rootParams.topMargin=(int)(2f*activity.getResources().getDisplayMetrics().density);
		}
		if(isNotDefault) {
			// The later call sets the size last, so the button text ends at 16 dp on these
			// screens.
			closebutton.setTextSize(12f*activity.getResources().getDisplayMetrics().density);
			closebutton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		}
		
		closebutton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				AboutDialog.this.dismiss();
			}
		});
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    // A dimAmount of 0 keeps the activity behind the dialog at full brightness. The null check
	    // covers a dialog that has no window.
	    Window window = getWindow();
	    if (window != null) {
	      WindowManager.LayoutParams params = window.getAttributes();
	      params.dimAmount = 0f;
	      window.setAttributes(params);
	    } 
		
	}
	
}
