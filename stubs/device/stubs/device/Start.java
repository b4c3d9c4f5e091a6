/*
 * Start command of the app: the backend replacement on this machine and the launcher activity under
 * Robolectric, driven by the device stand-in from a script (a file, or standard input with "-").
 * Script lines: tap <id|"text">, type <id|"text"> <text>, drawer <item>, menu <id>, open <uri>,
 * refresh, back, submit <id|"text"> (the keyboard's action key on a text field), scroll [<id|"text">]
 * [down|up|left|right] (a swipe over a list or strip, or the screen's first one), share (the share
 * item, to a messaging app), wait <ms>, shot <file.png>, screen, web (the pages the app loads finish
 * loading), web submit [name=value ...] (the page's form is filled and sent), web open <url> (the page
 * leads to a URL). After each action the visible texts on screen are printed.
 */
package stubs.device;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("device.script", args[0]);
        }
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String script = System.getProperty("device.script", "-");
        Backend backend = Backend.start(8089);
        try (BufferedReader in = new BufferedReader("-".equals(script)
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            Device device = new Device().launch();
            System.out.println(device.screen());
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                String[] words = line.split("\\s+", 2);
                String rest = words.length > 1 ? words[1] : "";
                try {
                    switch (words[0]) {
                        case "tap": device.tap(rest); break;
                        case "type": {
                            String target = rest.startsWith("\"") ? rest.substring(0, rest.indexOf('"', 1) + 1) : rest.split("\\s+")[0];
                            device.type(target, rest.substring(target.length()).trim());
                            break;
                        }
                        case "drawer": device.drawer(rest); break;
                        case "menu": device.menu(rest); break;
                        case "open": device.start(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
                        case "refresh": device.refresh(); break;
                        case "back": device.back(); break;
                        case "submit": device.submit(rest); break;
                        case "scroll": {
                            String target = rest.replaceAll("(^|\\s+)(down|up|left|right)$", "");
                            device.scroll(target, rest.equals(target) ? "down" : rest.substring(target.length()).trim());
                            break;
                        }
                        case "share": device.share(); break;
                        case "wait": device.waitMs(Long.parseLong(rest)); break;
                        case "shot": device.shot(rest); System.out.println("saved " + rest); continue;
                        case "screen": break;
                        case "web": {
                            String[] web = rest.split("\\s+");
                            if (web[0].equals("submit")) {
                                device.webSubmit(java.util.Arrays.copyOfRange(web, 1, web.length));
                            } else if (web[0].equals("open")) {
                                device.webOpen(web[1]);
                            } else {
                                device.web();
                            }
                            System.out.println("[web] " + org.robolectric.Shadows.shadowOf(device.webView()).getLastLoadedUrl());
                            break;
                        }
                        default: System.out.println("unknown action " + words[0]); continue;
                    }
                } catch (RuntimeException | java.io.IOException e) {
                    System.out.println("cannot: " + e.getMessage());
                }
                System.out.println(device.screen());
            }
            device.close();
        } finally {
            backend.stop();
        }
    }
}
