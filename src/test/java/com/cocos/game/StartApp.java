/*
 * Runs the app once for inspection and prints what happened instead of asserting: the engine's log
 * lines, everything that reached the script, and the window's view tree.
 */
package com.cocos.game;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.oss.LocalOssServer;

/**
 * The app's start under Robolectric (the Android host here): launches AppActivity with the
 * stand-ins and the OSS replacement answering its uploads, lets start-up finish, and prints what
 * reached the script and what the screen shows.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalOssServer oss = new LocalOssServer();
        // Set before start so that uploads made during start-up reach the local server.
        Config.OSS_ENDPOINT = oss.endpoint();
        AppActivity activity = AppHost.start().get();
        // Waiting for the engine's start line makes sure start-up has reached that point before
        // the logs are printed.
        AppHost.await("KataGo", "started with config");
        System.out.println("== Engine: " + AppHost.logs("KataGo"));
        System.out.println("== Reached the script: " + AppHost.script());
        System.out.println("== Screen:");
        print(activity.getWindow().getDecorView(), "  ");
        oss.stop();
    }

    /**
     * Prints the tree depth first, indenting two more spaces per level. "(hidden)" marks any view
     * that is not VISIBLE, and sizes come from the last layout, so 0x0 means the view was not laid
     * out.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
