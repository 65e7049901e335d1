package com.garbevel.dreamland.full;

import com.garbevel.dreamland.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, on a device that holds the expansion file, with every
 * stand-in running, and prints what the engine received and what is on screen:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainEntity entity = Host.launch().get();
        System.out.println("== engine received:");
        for (Engine.Call call : Engine.calls) {
            System.out.println("  " + call);
        }
        android.view.ViewGroup content = entity.findViewById(android.R.id.content);
        System.out.println("== on screen: " + content.getChildAt(0));
    }
}
