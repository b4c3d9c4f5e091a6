/*
 * Start command of the app: the backend replacement on this machine and the launcher activity under
 * Robolectric, driven by the device stand-in from a script (a file, or standard input with "-").
 * Script lines: tap <id|"text">, type <id|"text"> <text>, drawer <item>, menu <id>, open <uri>,
 * refresh, back, submit <id|"text"> (the keyboard's action key on a text field), scroll [<id|"text">]
 * [down|up|left|right] (a swipe over a list or strip, or the screen's first one), share (the share
 * item, to a messaging app), wait <ms>, shot <file.png>, screen, web (the pages the app loads finish
 * loading), web submit [name=value ...] (the page's form is filled and sent), web open <url> (the page
 * leads to a URL), and the phone's own part: locate <latitude> <longitude> (location allowed, on and at that
 * position), alarm (the earliest alarm the app set fires), notification <n|"text"> (a shown
 * notification is tapped), push key=value ... (an FCM message; title and body make its notification),
 * push token (a refreshed FCM token), parse-push <json> (a Parse push), network on|off (the phone's
 * network) and server on|off (the backend replacement); leading network and server lines take effect
 * before the app starts. After each action the visible texts on screen are printed, then the
 * notifications newly shown.
 */
package stubs.device;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp") // a common phone's screen
public class Start {

    private Backend backend;
    private boolean network = true, server = true;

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
        backend = Backend.start(Backend.DEFAULT_PORT);
        try (BufferedReader in = new BufferedReader("-".equals(script)
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            Device device = new Device();
            String line = in.readLine();
            // The phone as the user finds it before starting the app: network or server off.
            for (; line != null && line.trim().matches("((network|server)\\s+(on|off))?|#.*"); line = in.readLine()) {
                if (line.trim().matches("(network|server).*")) {
                    System.out.println("> " + line.trim());
                    reach(device, line.trim());
                }
            }
            device.launch();
            System.out.println(device.screen() + device.notifications());
            for (; line != null; line = in.readLine()) {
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
                        case "locate": {
                            String[] at = rest.split("\\s+");
                            device.locate(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                            break;
                        }
                        case "alarm": device.alarm(); break;
                        case "notification": device.notification(rest); break;
                        case "push": {
                            if (rest.equals("token")) {
                                device.pushToken();
                                break;
                            }
                            java.util.List<String> fields = new java.util.ArrayList<>();
                            java.util.regex.Matcher field = java.util.regex.Pattern.compile("(\\S+?)=(?:\"([^\"]*)\"|(\\S*))")
                                    .matcher(rest);
                            while (field.find()) {
                                fields.add(field.group(1) + "=" + (field.group(2) != null ? field.group(2) : field.group(3)));
                            }
                            device.push(fields.toArray(new String[0]));
                            break;
                        }
                        case "parse-push": device.parsePush(rest); break;
                        case "network": case "server": reach(device, line); break;
                        default: System.out.println("unknown action " + words[0]); continue;
                    }
                } catch (RuntimeException | java.io.IOException e) {
                    System.out.println("cannot: " + e.getMessage());
                }
                System.out.println(device.screen() + device.notifications());
            }
            device.close();
        } finally {
            if (backend != null) {
                backend.stop();
            }
        }
    }

    /** The phone's network or the server goes off or on: the backend replacement runs on its port only while both are on. */
    private void reach(Device device, String line) throws java.io.IOException {
        if (!line.matches("(network|server)\\s+(on|off)")) {
            throw new IllegalArgumentException("on or off");
        }
        if (line.startsWith("network")) {
            network = line.endsWith("on");
            device.network(network);
        } else {
            server = line.endsWith("on");
        }
        if (backend != null && !(network && server)) {
            backend.stop();
            backend = null;
        } else if (backend == null && network && server) {
            backend = Backend.start(Backend.DEFAULT_PORT);
        }
    }
}
