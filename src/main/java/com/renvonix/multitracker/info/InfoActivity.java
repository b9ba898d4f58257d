/*
 * Shows a list of expandable question-and-answer rows whose texts come from string resources
 * chosen by the intent's "type" extra. onCreate records orientation and a tablet flag from
 * resource integers and sets the layout. onResume then sizes the container, wires the back button,
 * builds the FaqItem list and attaches a FaqAdapter. Tapping a row flips that item's expanded
 * flag, collapses every other item and redraws the list. FaqAdapter.getView renders each row's
 * answer, icon and optional contact line from those flags, and the contact line starts a
 * mail-sending intent.
 */
package com.renvonix.multitracker.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class InfoActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
   private FaqAdapter adapter;
   int[] questionIds;
   int[] answerIds;
   /**
    * The list is rebuilt on every onResume, so expanded states do not survive leaving and
    * returning to the screen.
    */
   private ArrayList<FaqItem> faqItems;
   View[] rowViews;
   private ListView listView;
   public boolean isTablet;
   private boolean isLandscape;
   
   @Override
   @SuppressWarnings("deprecation")
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppSettings.applyStatusBarSetting(this);
      // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE.
      this.isLandscape = this.getResources().getConfiguration().orientation == 2;
      // Tablet means the resource-qualified screen value matches neither the default nor the
      // landscape value, so the result depends on which resource folder supplied R.integer.screen.
      this.isTablet = this.getResources().getInteger(R.integer.screen) != 
    		  		  this.getResources().getInteger(R.integer.screen_default) && 
    		  		  this.getResources().getInteger(R.integer.screen) != 
    		  		  this.getResources().getInteger(R.integer.screen_landscape);
      this.setContentView(R.layout.main_info);
   }
   
   @Override
   public void onClick(View v) {
      // The index of the clicked view in rowViews also selects the FaqItem, so both must stay in
      // the same order.
      for(int i = 0; i < this.rowViews.length; ++i) {
         if(this.rowViews[i] == v) {
            FaqItem item = this.faqItems.get(i);
            item.expanded = !this.faqItems.get(i).expanded;
            item = this.faqItems.get(i);
            View rowView = this.rowViews[i];
            ImageView iconView = (ImageView)rowView.findViewById(R.id.icon);
            TextView questionView = (TextView)rowView.findViewById(R.id.question);
            questionView.setText(item.question);
            questionView.setTypeface(Typeface.DEFAULT, 2);
            TextView answerView = (TextView)rowView.findViewById(R.id.answer);
            SpannableString formattedText = new SpannableString(item.answer);
            // 3 | 12 is 15, the union of Linkify's web, email, phone and map flags, so every kind
            // of link in the answer becomes a span.
            int linkMask = 3 | 12;
            Linkify.addLinks(formattedText, linkMask);
            answerView.setText(formattedText);
            // LinkMovementMethod is needed for taps on the added spans to open their links.
            answerView.setMovementMethod(LinkMovementMethod.getInstance());
            answerView.setVisibility(View.VISIBLE);
            int iconDrawable = R.drawable.closeinfoicon;
            iconView.setBackgroundResource(iconDrawable);
            return;
         }
      }
   }
   
   @Override
   public void onResume() {
      super.onResume();
      View faq_container_header = this.findViewById(R.id.faq_container);
      // Only a tablet in landscape narrows the container, to 80% of the screen width and centered,
      // so 1280 px becomes 1024 px.
      if(this.isTablet && this.isLandscape) {
         RelativeLayout.LayoutParams faq_container_layout = (RelativeLayout.LayoutParams)faq_container_header.getLayoutParams();
         DisplayMetrics metrics = this.getResources().getDisplayMetrics();
         faq_container_layout.width = (int)((float)metrics.widthPixels * 0.8F);
         faq_container_layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
      }
      ((ScrollView)this.findViewById(R.id.text_main_container)).setVisibility(View.GONE);
      TextView title = (TextView)this.findViewById(R.id.title);
      Button btnHome = (Button)this.findViewById(R.id.centerbutton);
      btnHome.setText(R.string.backbutton);
      btnHome.setVisibility(View.VISIBLE);
      // The shared center button is relabeled as a back button and simply performs the normal back
      // action.
      btnHome.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            InfoActivity.this.onBackPressed();
         }
      });
      this.faqItems = new ArrayList<>();
      Bundle extras = this.getIntent().getExtras();
      // type 0 loads 11 FAQ pairs and type 1 loads 21 info pairs.
      int type = extras.getInt("type");
      int i;
      if(type == 0) {
         title.setText(R.string.faqscreentitle);
         this.questionIds = new int[11];
         this.answerIds = new int[this.questionIds.length];
         for(i = 0; i < this.questionIds.length; ++i) {
            String questionString = "faq_question" + i;
            String answerString = "faq_answer" + i;
            // Ids are looked up by resource name, so adding a pair means adding faq_questionN and
            // faq_answerN strings and raising the array size.
            int questionId = this.getResources().getIdentifier(questionString, "string", 
                  																  "com.renvonix.multitracker");
            int answerId = this.getResources().getIdentifier(answerString, "string", 
                  															 "com.renvonix.multitracker");
            this.questionIds[i] = questionId;
            this.answerIds[i] = answerId;
         }
      } else if(type == 1) {
         title.setText(R.string.secondscreen_info);
         this.questionIds = new int[21];
         this.answerIds = new int[this.questionIds.length];
         for(i = 0; i < this.questionIds.length; ++i) {
            // Info texts form one numbered series: pair i uses 2i for the question and 2i+1 for
            // the answer, so i = 3 reads info_dialog_text6 and info_dialog_text7.
            String questionString = "info_dialog_text" + i * 2;
            String answerString = "info_dialog_text" + (i * 2 + 1);
            int questionId = this.getResources().getIdentifier(questionString, 
            			     "string", "com.renvonix.multitracker");
            int answerId = this.getResources().getIdentifier(answerString, 
            		       "string", "com.renvonix.multitracker");
            this.questionIds[i] = questionId;
            this.answerIds[i] = answerId;
         }
      }
      for(i = 0; i < this.questionIds.length; ++i) {
         if(this.questionIds[i] != -1 && this.answerIds[i] != -1) {
            // getString throws when an id does not resolve, and the catch then leaves that pair
            // out, so list positions can differ from i.
            try {
               String contactHtml = null;
               boolean hasContact = false;
               if(type == 0) {
                  // Only the FAQ entry at i == 9 carries a contact line, read from
                  // faq_answer10contact.
                  if(i == 9) {
                     hasContact = true;
                     contactHtml = this.getResources().getString(R.string.faq_answer10contact);
                  }
               }
               FaqItem item = new FaqItem(this.getString(this.questionIds[i]), 
            		                   this.getString(this.answerIds[i]), 
            		                   i, hasContact, contactHtml);
               this.faqItems.add(item);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      this.adapter = new FaqAdapter(this, this.faqItems);
      this.listView = (ListView)this.findViewById(R.id.faqlist);
      this.listView.setVisibility(View.VISIBLE);
      this.listView.setAdapter(this.adapter);
      this.listView.setOnItemClickListener(this);
   }
   
   @Override
   public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
 	  // Toggling the tapped item and then clearing the rest keeps at most one answer open, and
 	  // tapping an open item closes it.
 	  FaqItem selectedItem = (FaqItem)this.faqItems.get(position);
 	  selectedItem.expanded = !selectedItem.expanded;
 	  Iterator iter = this.faqItems.iterator();
 	  while(iter.hasNext()) {
 		  FaqItem item = (FaqItem)iter.next();
 		  if(item != selectedItem) {
 			  item.expanded = false;
 		  }
 	  }
 	  // notifyDataSetChanged makes the list call getView again, which reads the new expanded
 	  // flags.
 	  this.adapter.notifyDataSetChanged();
 	  // The list is then moved to the tapped row so its answer comes into view.
 	  this.listView.setSelection(position);
   }
   
   final class FaqAdapter extends ArrayAdapter {
      private List items;
      
      public FaqAdapter(Context context, List items) {
    	  
         super(context, R.layout.main_info_row, items);
         this.items = items;
      }
      
      @Override
      @SuppressWarnings("unchecked")
	  public final View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         // A recycled row keeps its earlier visibility and icon, so both branches below set them
         // again.
         if(convertView == null) {
            LayoutInflater vi = (LayoutInflater)this.getContext().
            					getSystemService("layout_inflater");
            v = vi.inflate(R.layout.main_info_row, parent, false);
         }
         FaqItem item = (FaqItem)this.items.get(position);
         TextView question = (TextView)v.findViewById(R.id.question);
         question.setText(item.question);
         // Style 2 is Typeface.ITALIC.
         question.setTypeface(Typeface.DEFAULT, 2);

         TextView answer = (TextView)v.findViewById(R.id.answer);
         answer.setText(item.answer);
         if(!item.expanded) {
            ((TextView)v.findViewById(R.id.contact)).setVisibility(View.GONE);
            Drawable openDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.openinfoicon);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // intrinsic size first.
            openDrawable.setBounds(0, 0, openDrawable.getIntrinsicWidth(), 
            						     openDrawable.getIntrinsicHeight());
            question.setCompoundDrawables(openDrawable, null, null, null);
            answer.setVisibility(View.GONE);
         } else {
            answer.setVisibility(View.VISIBLE);
            Drawable closeDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.closeinfoicon);
            closeDrawable.setBounds(0, 0, closeDrawable.getIntrinsicWidth(), 
            							  closeDrawable.getIntrinsicHeight());
            question.setCompoundDrawables(closeDrawable, null, null, null);
            if(item.hasContact) {
               TextView contact = (TextView)v.findViewById(R.id.contact);
               // The contact text is parsed as HTML, and the appended newline adds space below it.
               contact.setText(Html.fromHtml(item.contactText));
               contact.setVisibility(View.VISIBLE);
               contact.append("\n");
               contact.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                     try {
                        Intent e = new Intent("android.intent.action.SEND");
                        e.putExtra("android.intent.extra.EMAIL", 
                        			new String[]{"contact@mail.example"});
                        e.putExtra("android.intent.extra.SUBJECT", "J4T");
                        e.setType("text/plain");
                        // Every activity that accepts the send intent is checked. The last one
                        // whose package ends in ".gm" or whose class name contains "gmail" becomes
                        // the target; if none matches, the system resolves the intent itself.
                        List list = InfoActivity.this.getPackageManager().
                        			queryIntentActivities(e, 0);
                        ResolveInfo best = null;
                        Iterator iterator = list.iterator();
                        while(iterator.hasNext()) {
                           ResolveInfo info = (ResolveInfo)iterator.next();
                           if(info.activityInfo.packageName.endsWith(".gm") || 
                        	  info.activityInfo.name.toLowerCase(Locale.US).contains("gmail")) {
                              best = info;
                           }
                        }
                        if(best != null) {
                           e.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                        }
                        InfoActivity.this.startActivity(e);
                     } catch (Exception ex) {
                        ex.printStackTrace();
                        // If starting the activity throws, for example when no app accepts the
                        // intent, a chooser over the same kind of intent is shown instead.
                        Intent emailIntent = new Intent("android.intent.action.SEND");
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra("android.intent.extra.EMAIL", 
                        					new String[]{"contact@mail.example"});
                        emailIntent.putExtra("android.intent.extra.SUBJECT", "J4T");
                        InfoActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail"));
                     }
                  }
               
               });
            }
         }
         return v;
      }
   }
   
   /**
    * FaqItem holds one row's texts and its expanded flag, which starts false and is changed only
    * by the click handlers.
    */
   final class FaqItem {
      String question;
      String answer;
      private int state;
      boolean expanded;
      private int index;
      boolean hasContact;
      String contactText;
      
      public FaqItem(String questionString, String answerString, int index, boolean hasContact, String contactText) {
         this.question = questionString;
         this.answer = answerString;
         this.state = 0;
         boolean expanded = false;
         this.expanded = expanded;
         this.index = index;
         this.hasContact = hasContact;
         this.contactText = contactText;
      }
   }
}
