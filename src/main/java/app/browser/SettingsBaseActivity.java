/*
 * Base activity for settings screens that build their UI in code. onCreate must run first, because
 * it creates the column that addRow, addHeader and addNote append to, in call order. Those helpers
 * size padding with dp and take colours from the theme or the accent colour. openUrl hands a URL
 * to BrowserActivity and closes the screen.
 */
package app.browser;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.R;

import kotlin.jvm.functions.Function0;

// Base for the settings screens: the content is a ScrollView holding one vertical `column` that subclasses fill.
public abstract class SettingsBaseActivity extends Activity {
   /**
    * Null until onCreate assigns it, so the view-adding helpers may only run after onCreate.
    */
   public LinearLayout column;

   public SettingsBaseActivity() {
      super();
   }

   // Adds a row with a title, an optional subtitle, an optional title colour and an optional click action (which also adds a
   // ripple). Bits 2, 4 and 8 of `defaults` reset subtitle, colour and action to null.
   public static LinearLayout addRow(SettingsBaseActivity activity, String title, String subtitle, Integer valueColor, Function0 onClick, int defaults) {
      // Each set bit overrides its argument with null; e.g. defaults 10 (bits 2 and 8) drops the
      // subtitle and click action but keeps the colour.
      if ((defaults & 2) != 0) {
         subtitle = null;
      }
      if ((defaults & 4) != 0) {
         valueColor = null;
      }
      if ((defaults & 8) != 0) {
         onClick = null;
      }
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
      row.setMinimumHeight(activity.dp(48));
      row.setGravity(Gravity.CENTER_VERTICAL);
      if (onClick != null) {
         TypedValue value = new TypedValue();
         // The theme attribute resolves to a drawable resource id; ClickListener mode 0 invokes
         // the action directly on each click.
         activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
         row.setBackgroundResource(value.resourceId);
         row.setOnClickListener(new ClickListener(onClick, 0));
      }
      TextView titleView = new TextView(activity);
      titleView.setText(title);
      titleView.setTextSize(16.0F);
      // Without an explicit colour, the title uses the theme's primary text colour.
      titleView.setTextColor(valueColor != null ? valueColor.intValue() : activity.themeColor(android.R.attr.textColorPrimary));
      row.addView(titleView);
      if (subtitle != null) {
         TextView subtitleView = new TextView(activity);
         subtitleView.setText(subtitle);
         subtitleView.setTextSize(13.0F);
         subtitleView.setTextColor(activity.themeColor(android.R.attr.textColorSecondary));
         row.addView(subtitleView);
      }
      activity.getColumn().addView(row);
      return row;
   }

   /**
    * Converts density-independent pixels to pixels using the display density, truncating toward
    * zero; e.g. 16 at density 2.0 gives 32.
    */
   public final int dp(int v) {
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
   }

   public final LinearLayout getColumn() {
      return column;
   }

   public final void addHeader(String text) {
      TextView h = new TextView(this);
      h.setText(text);
      h.setTextColor(this.getColor(R.color.accent));
      h.setTypeface(h.getTypeface(), Typeface.BOLD);
      h.setTextSize(14.0F);
      h.setPadding(this.dp(16), this.dp(20), this.dp(16), this.dp(6));
      this.getColumn().addView(h);
   }

   public final void addNote(String text) {
      TextView n = new TextView(this);
      n.setText(text);
      n.setTextSize(13.0F);
      n.setTextColor(this.themeColor(android.R.attr.textColorSecondary));
      n.setPadding(this.dp(16), this.dp(4), this.dp(16), this.dp(8));
      n.setTextIsSelectable(true);
      this.getColumn().addView(n);
   }

   public final void openUrl(String url, boolean newTab) {
      // same_tab carries the inverse of newTab; CLEAR_TOP reuses a BrowserActivity already in the
      // task by closing the activities above it, and this screen then finishes.
      Intent intent = (new Intent(this, BrowserActivity.class)).setAction("android.intent.action.VIEW")
         .setData(Uri.parse(url))
         .putExtra("same_tab", !newTab)
         .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      this.startActivity(intent);
      this.finish();
   }

   public final int themeColor(int attr) {
      // getColor returns the default 0 when the theme lacks the attribute; recycle in finally
      // releases the array even if getColor throws.
      TypedArray array = this.obtainStyledAttributes(new int[]{attr});
      try {
         return array.getColor(0, 0);
      } finally {
         array.recycle();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ActionBar actionBar = this.getActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setPadding(0, 0, 0, this.dp(24));
      this.column = layout;
      ScrollView scrollView = new ScrollView(this);
      scrollView.addView(this.getColumn());
      // fillViewport stretches the column to the viewport height when its content is shorter.
      scrollView.setFillViewport(true);
      this.setContentView(scrollView);
      scrollView.setOnApplyWindowInsetsListener(new InsetsListener(1));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The up arrow enabled in onCreate closes this screen; other items go to the default
      // handling.
      if (item.getItemId() == android.R.id.home) {
         finish();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }
}
