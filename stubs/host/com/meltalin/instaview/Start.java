// The app's start under Robolectric, the Android host here: logs in to the Instagram stand-in as the
// user given by -Daccount (alice unless given) and prints what the list shows. It asserts nothing.
package com.meltalin.instaview;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host.start(true);
        String account = System.getProperty("account", "alice");
        ListViewer list = Host.openList(account);
        Host.waitForList(list);
        List<String> rows = Host.rows(list);
        System.out.println("InstaView shows " + rows.size() + " users who interact with " + account + ":");
        for (int i = 0; i < rows.size(); i++) {
            System.out.println((i + 1) + ". " + rows.get(i));
        }
    }
}
