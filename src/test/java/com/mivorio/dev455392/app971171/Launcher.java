/*
 * Resolves this package's launcher activity from a MAIN/LAUNCHER intent and builds it under
 * Robolectric with that intent. It then prints the activity's class name, its action bar title and
 * the visible text of its view tree. The AppHost is bound before the activity is created and its
 * started services are run afterwards. The UI looper is then drained so that delayed posts are on
 * screen before anything is printed.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Starts the app as Android's launcher would, under Robolectric, and prints what its screen shows.
 * Not a test of its own: run it with `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        // setPackage limits the query to this app, so found holds only its own launcher entries;
        // get(0) throws if there are none.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        String name = found.get(0).activityInfo.name;
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        AppHost host = new AppHost();
        host.bindAll();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.runStartedServices();
        // Runs queued UI tasks, delayed ones included, so text posted after resume is in place
        // before print reads it.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        System.out.println("Started " + name);
        // getSupportActionBar is null when the screen has no support action bar, so a title line
        // prints only for AppCompat screens that have one.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth first. An invisible view returns before its children are visited, so a
     * hidden group hides its whole subtree. Each level adds two spaces, and a TextView with empty
     * text prints nothing.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
