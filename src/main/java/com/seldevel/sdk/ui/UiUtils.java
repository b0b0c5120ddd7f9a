/*
 * Shared UI helpers: display density and date formats are set once in the static initializer from
 * SeldevelSDK's context. applyFont loads font assets into a process-wide cache keyed by asset
 * path, so each font file is read once.
 */
package com.seldevel.sdk.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.seldevel.resources.R;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The static block runs on first use of this class and needs SeldevelSDK.getContext() to be ready by
 * then.
 */
public final class UiUtils {

  private static float density;
  private static SimpleDateFormat dateTimeFormat;
  private static SimpleDateFormat timeFormat;
  private static SimpleDateFormat weekdayDateFormat;
  public static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

  /**
   * Scales 700 by the screen density and rounds down, e.g. density 1.5 gives 1050 and 0.75 gives
   * 525.
   */
  public static int getScaledSize() {
    return (int) Math.floor(density * 700);
  }

  public static SimpleDateFormat getTimeFormat() {
    return timeFormat;
  }

  public static SimpleDateFormat getWeekdayDateFormat() {
    return weekdayDateFormat;
  }

  static {
    // The window service comes from the SDK context, which is why that context must exist before
    // first use; density is read once and never refreshed.
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager wm = (WindowManager) SeldevelSDK.getContext()
        .getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(dm);
    density = dm.density;
    dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy KK:mm:ss");
    // HH gives 24-hour time; weekdayDateFormat always uses German weekday and month names,
    // whatever the device locale.
    timeFormat = new SimpleDateFormat("HH:mm");
    weekdayDateFormat = new SimpleDateFormat("E, dd. MMM", Locale.GERMANY);
  }

  public static void applyFont(int font, TextView textView) {
    String fontpath = null;
    Context appctx = SeldevelSDK.getContext();
    // Codes 1 to 3 choose the black, light and halvetica fonts; 0 and any other value use the
    // regular font.
    switch (font) {

      case 0:
      default:
        fontpath = appctx.getString(R.string.font_regular);
        break;
      case 1:
        fontpath = appctx.getString(R.string.font_black);
        break;
      case 2:
        fontpath = appctx.getString(R.string.font_light);
        break;
      case 3:
        fontpath = appctx.getString(R.string.font_halvetica);
        break;
    }
    if (typefaceCache.containsKey(fontpath)) {
      textView.setTypeface(typefaceCache.get(fontpath));
    } else {
      // A failed load is logged and not cached, so the view keeps its current typeface and the
      // next call tries the asset again.
      try {
        Typeface tf = Typeface.createFromAsset(textView.getContext()
            .getAssets(), fontpath);
        typefaceCache.put(fontpath, tf);
        textView.setTypeface(tf);
      } catch (Exception e) {
        SeldevelSDK.getLogger();
        Logger.v("UIUtils",
            String.format(appctx.getString(R.string.typeface_not_found), fontpath));
      }
    }
  }

}
