package com.ixtavio.amaurornisbird;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: not a test, and surefire's default run leaves
 * it out. It starts MainActivity and prints what the first screen shows. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
   @Test
   public void start() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      System.out.println("title: " + activity.getTitle());
      print(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
   }

   private static void print(View view) {
      if (view.getId() != View.NO_ID) {
         System.out.println(view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")"
               + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
               + (view.isShown() ? " visible" : " hidden") + (view.isEnabled() ? ", enabled" : ", disabled")
               + (view instanceof Checkable ? (((Checkable) view).isChecked() ? ", checked" : ", unchecked") : ""));
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
         }
      }
   }
}
