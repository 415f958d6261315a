package de.solnetix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: MainActivity run by Robolectric, its page played by a script (mvn -q test -Dtest=Start -Dscript=FILE).
 * Lines: "TYPE JSON" calls Android.request, "plain HOST PORT" allows that server without TLS, "decode BASE64"
 * prints Android.decode, "back" presses the back key. Prints each event the page gets and each activity started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Events.class)
public class Start {
    @Test public void run() throws Exception {
        Page page = new Page();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("plain")) {
                String[] server = rest.split("\\s+");
                page.allowPlain(server[0], Integer.parseInt(server[1]), true);
            } else if (words[0].equals("decode")) System.out.println(page.decode(rest));
            else if (words[0].equals("back")) page.activity.onBackPressed();
            else page.request(words[0], rest);
            for (String script : page.settle(1500)) System.out.println(script);
            for (Intent i; (i = shadowOf(page.activity).getNextStartedActivity()) != null; ) System.out.println("activity " + i.getAction() + " " + i.getData());
        }
        page.controller.pause().stop().destroy();
    }
}
