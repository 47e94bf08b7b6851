/*
 * Test helpers for driving the app under Robolectric. start stores the setup_done flag before it
 * builds MainActivity. until polls a condition and drains the main looper between polls, so work
 * from other threads can post its results. text, dialog and click walk the view tree to read or
 * press what is shown, and click by label first resolves a string resource through Store. Tests
 * usually start an activity, click or press, and then call until on screen or dialog text.
 */
package de.taldato.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: start the screen, let work run, read what screens and dialogs show. */
final class Host {
  static Context context() { return RuntimeEnvironment.getApplication(); }

  static MainActivity start(boolean setupDone) {
    Store.prefs(context()).edit().putBoolean("setup_done", setupDone).commit();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static void until(BooleanSupplier condition) throws Exception {
    // It makes at most 300 rounds of 50 ms each, about 15 seconds. Each round idles the main
    // looper so callbacks posted from background threads run before the condition is checked
    // again.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  static String text(View view) {
    StringBuilder out = new StringBuilder();
    // Only the view's own visibility is checked. A visible child inside a hidden group is still
    // collected, and each piece of text ends in a newline.
    if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
      out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        out.append(text(((ViewGroup) view).getChildAt(i)));
    return out.toString();
  }

  static Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  static String dialogText() {
    return dialog() == null ? "" : text(dialog().getWindow().getDecorView());
  }

  static void press(int button) {
    // A dialog must be showing, since dialog() returns null otherwise.
    dialog().findViewById(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void click(MainActivity activity, int label) {
    String wanted = Store.text(activity, label);
    click(activity.getWindow().getDecorView(), wanted);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static boolean click(View view, String wanted) {
    // The first match in depth-first order wins. A TextView with the wanted text that is not
    // clickable is passed over, and the search continues into later siblings.
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(wanted)
        && view.isClickable()) return view.performClick();
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        if (click(((ViewGroup) view).getChildAt(i), wanted)) return true;
    return false;
  }
}
