/*
 * Stand-in for the device, the host that starts the app: run under Robolectric, it creates
 * MainActivity as the launcher would, lets its work run, and prints what the screen shows,
 * dialogs included. The release server stand-in must be running (see README).
 * Start: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.taldato.updater.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launch() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (int i = 0; i < 20; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    print(activity.getWindow().getDecorView());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("--- dialog ---");
      print(dialog.getWindow().getDecorView());
    }
  }

  static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i));
  }
}
