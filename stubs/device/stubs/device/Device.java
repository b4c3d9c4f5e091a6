/*
 * Device stand-in: plays the user and the phone around the app under Robolectric (the host).
 * It starts the launcher activity, follows the activities the app starts and finishes, taps views
 * by id or text, types, presses the keyboard's action key, scrolls lists, shares through the
 * share item (to a messaging app, as the phone's chooser does), picks drawer and menu items, pulls
 * to refresh, goes back, waits, prints the visible texts of the screen and saves PNG pictures of
 * it. Only views with an area on screen, and only the dialogs of the shown activity, count. An
 * activity already on top is paused for a new intent. Robolectric's WebView loads and
 * renders nothing, so the device also does the web page's part: it finishes the loads the app asks
 * for, submits a page's form to the backend replacement and hands the navigation to the app's
 * WebViewClient, as a WebView would. For the phone's system it grants location and reports a
 * position, fires the alarms the app set, runs the services started for the app, lists and taps the
 * notifications shown, delivers FCM messages and tokens and Parse pushes, and turns the network off and on.
 */
package stubs.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.FormElement;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.plugins.RxJavaHooks;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    /**
     * The app's requests in flight: it makes them on RxJava's io scheduler, and each worker there
     * counts from its start until it is unsubscribed (when the request is answered or dropped).
     */
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    /** The wall clock's time up to which the main looper's clock has followed it. */
    private long synced;

    static {
        RxJavaHooks.setOnIOScheduler(io -> new Scheduler() {
            @Override
            public Worker createWorker() {
                Worker worker = io.createWorker();
                AtomicBoolean done = new AtomicBoolean();
                REQUESTS.incrementAndGet();
                return new Worker() {
                    @Override
                    public Subscription schedule(Action0 action) {
                        return worker.schedule(action);
                    }

                    @Override
                    public Subscription schedule(Action0 action, long delay, TimeUnit unit) {
                        return worker.schedule(action, delay, unit);
                    }

                    @Override
                    public void unsubscribe() {
                        if (done.compareAndSet(false, true)) {
                            REQUESTS.decrementAndGet();
                        }
                        worker.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return worker.isUnsubscribed();
                    }
                };
            }
        });
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<WebView, String> pages = new WeakHashMap<>();
    private final List<Intent> external = new ArrayList<>();

    /** The intents the app sent outside itself (maps, dialer, browser...), oldest first. */
    public List<Intent> externalIntents() {
        return external;
    }

    // The phone's own part: location, alarms, services, notifications, push and network.

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<StatusBarNotification> notifications = new ArrayList<>();
    private int startId;

    /**
     * The phone grants the app the location permissions its manifest asks for and turns location on
     * (the system's screen for it pauses the app's screen meanwhile), then reports the position.
     */
    public Device locate(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (!stack.isEmpty()) {
                top().pause();
            }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            shadowOf(manager).setLocationEnabled(true);
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            if (!stack.isEmpty()) {
                top().resume();
            }
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        return settle();
    }

    /** The earliest alarm the app has set with AlarmManager comes due: the system sends its PendingIntent. */
    public Device alarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null) {
            throw new IllegalStateException("the app has set no alarm");
        }
        System.out.println("[device] alarm of " + new java.util.Date(alarm.triggerAtTime) + " fired: "
                + shadowOf(alarm.operation).getSavedIntent());
        alarms.fireAlarm(alarm);
        return settle();
    }

    /** The phone's network goes off (no active network) or comes back (Wi-Fi), as ConnectivityManager reports it. */
    public Device network(boolean on) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        return settle();
    }

    /**
     * FCM delivers a message (key=value fields: title and body make its notification part, the
     * other keys its data) to the service the app's manifest names for MESSAGING_EVENT.
     */
    public Device push(String... fields) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "fcm");
        for (String field : fields) {
            String key = field.substring(0, field.indexOf('='));
            message.putExtra(key.equals("title") || key.equals("body") ? "gcm.notification." + key : key,
                    field.substring(field.indexOf('=') + 1));
        }
        startService(message.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        return settle();
    }

    /** FCM tells the app its token was refreshed (INSTANCE_ID_EVENT to the service the manifest names). */
    public Device pushToken() {
        startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        return settle();
    }

    /** Parse's push service hands a push to the app: the broadcast com.parse.push.intent.RECEIVE, the JSON its data. */
    public Device parsePush(String json) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", json));
        return settle();
    }

    /** The notifications newly shown in the status bar, numbered as notification(n) taps them: title, text and picture. */
    public String notifications() {
        StringBuilder out = new StringBuilder();
        for (StatusBarNotification shown : shadowOf(notificationManager()).getActiveNotifications()) {
            if (notifications.stream().noneMatch(n -> n.getNotification() == shown.getNotification())) {
                notifications.add(shown);
                Bundle extras = shown.getNotification().extras;
                out.append("== notification ").append(notifications.size()).append('\n');
                CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
                CharSequence big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                for (CharSequence line : new CharSequence[] {extras.getCharSequence(Notification.EXTRA_TITLE), text,
                        big != null && !big.toString().equals(String.valueOf(text)) ? big : null}) {
                    if (line != null) {
                        out.append(line).append('\n');
                    }
                }
                Bitmap picture = extras.getParcelable(Notification.EXTRA_PICTURE);
                if (picture != null) {
                    out.append("[picture ").append(picture.getWidth()).append('x').append(picture.getHeight()).append("]\n");
                }
            }
        }
        return out.toString();
    }

    /** Taps a notification still shown (its number, title or text): the status bar sends its content intent, drops an auto-cancel one. */
    public Device notification(String target) {
        String text = target.startsWith("\"") && target.endsWith("\"") ? target.substring(1, target.length() - 1) : target;
        for (int i = notifications.size() - 1; i >= 0; i--) {
            StatusBarNotification shown = notifications.get(i);
            Bundle extras = shown.getNotification().extras;
            if (text.equals(String.valueOf(i + 1))
                    || text.equalsIgnoreCase(String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || text.equalsIgnoreCase(String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                if (java.util.Arrays.stream(shadowOf(notificationManager()).getActiveNotifications())
                        .noneMatch(n -> n.getNotification() == shown.getNotification())) {
                    throw new IllegalStateException("notification " + (i + 1) + " is no longer shown");
                }
                if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notificationManager().cancel(shown.getTag(), shown.getId());
                }
                try {
                    shown.getNotification().contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException("its intent was cancelled", e);
                }
                return settle();
            }
        }
        throw new IllegalArgumentException("no notification " + target);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the app's services started by the app, an alarm or a notification; one that stopped itself is destroyed. */
    private void services() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(next);
        }
        for (java.util.Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> service = i.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                i.remove();
            }
        }
    }

    /** Starts a service of the app as the system does: created on its first start, then onStartCommand for each start. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        try {
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity, as the user does from the home screen. */
    public Device launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launcher);
    }

    /** Starts the activity an intent names (a deep link, a notification...). */
    public Device start(Intent intent) {
        if (intent.getComponent() == null) {
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo;
            intent.setClassName(info.packageName, info.name);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(intent)) {
            return settle();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if (!stack.isEmpty()) {
                top().pause();
            }
            stack.add(controller);
            // Only the first activity of the device is its task's root; the others stack above it.
            shadowOf(controller.get()).setIsTaskRoot(stack.size() == 1);
            controller.create();
            if (controller.get().isFinishing()) {
                // As the system does: an activity that finishes in onCreate is destroyed at once,
                // without onStart, onResume or onPause.
                stack.remove(controller);
                controller.destroy();
                if (!stack.isEmpty()) {
                    top().resume();
                }
                return settle();
            }
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            if (!stack.isEmpty() && stack.size() > 1) {
                stack.get(stack.size() - 2).stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP with the activity in the stack: the activities over it close; with
     * FLAG_ACTIVITY_SINGLE_TOP it gets the intent and comes back, otherwise it is started anew.
     * An activity already on top is paused for the new intent and resumed after it.
     */
    private boolean clearTop(Intent intent) {
        int found = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                found = i;
            }
        }
        if (found < 0) {
            return false;
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean resumed = true;
        if (singleTop && found == stack.size() - 1) {
            top().pause();
        }
        while (stack.size() > (singleTop ? found + 1 : found)) {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            controller.get().finish();
            if (resumed) {
                controller.pause().stop();
                resumed = false;
            }
            controller.destroy();
        }
        if (singleTop) {
            top().newIntent(intent);
        }
        if (!stack.isEmpty()) {
            top().restart().resume();
        }
        return singleTop;
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * Once the app's requests in flight are answered, closes every activity still open, as the
     * system does when the app's task is removed.
     */
    public void close() {
        answered();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isDestroyed()) {
                if (i == stack.size() - 1) {
                    stack.get(i).pause().stop();
                }
                stack.get(i).destroy();
            }
        }
        stack.clear();
    }

    public Activity activity() {
        return stack.isEmpty() ? null : top().get();
    }

    /** Runs the main looper for 800 ms, then waits as a user does until the app's requests in flight are answered. */
    public Device settle() {
        return waitMs(800).answered();
    }

    /** Waits until no request is in flight (at most 10 s), then until their answers are on the screen. */
    private Device answered() {
        for (long end = System.currentTimeMillis() + 10000; REQUESTS.get() > 0 && System.currentTimeMillis() < end; ) {
            waitMs(50);
        }
        // An answer is posted to the main thread before its request ends: it runs, and the frames it asks for.
        return waitMs(50);
    }

    /**
     * Waits as the phone does: the main looper's clock moves on with the time waited, all of it even
     * when the app keeps the main thread busy, and the last frame is drawn at the end of the wait.
     */
    public Device waitMs(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        synced = System.currentTimeMillis();
        while (true) {
            // The looper clock follows the wall clock, as on a phone: delayed messages come due. A
            // wait inside this one (an activity started meanwhile settles) moves it on once, not twice.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - synced));
            synced = now;
            if (activity() != null) {
                frame(activity().getWindow().getDecorView());
            }
            follow();
            if (SystemClock.uptimeMillis() >= end) {
                return this;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The phone draws a frame (the host draws none): the running scrolls of the shown views (a pager turning a page) move on. */
    private static void frame(View view) {
        if (view.isShown()) {
            view.computeScroll();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Follows the activities the app starts and finishes. */
    private void follow() {
        services();
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // As the phone resolves an implicit intent: one an activity of the app takes opens it.
            ResolveInfo taker = next.getComponent() != null ? null : RuntimeEnvironment.getApplication()
                    .getPackageManager().resolveActivity(new Intent(next).setPackage(app), 0);
            if (taker != null) {
                next.setClassName(taker.activityInfo.packageName, taker.activityInfo.name);
            }
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app)) {
                System.out.println("[device] external intent: " + next + (next.getExtras() == null ? "" : " " + next.getExtras()));
                external.add(next);
                continue;
            }
            start(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    controller.pause().stop();
                }
                controller.destroy();
                if (wasTop && !stack.isEmpty()) {
                    top().restart().resume();
                }
            }
        }
    }

    /** The latest showing dialog of the shown activity (a covered activity's dialog is not on screen). */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && context == activity()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return activity() == null ? null : activity().getWindow().getDecorView();
    }

    /**
     * Finds a view by id name (the one on screen first), or an enabled view on screen by its text
     * (or first line) when the target is quoted or no id has that name.
     */
    public View find(String target) {
        View root = root();
        if (root == null) {
            throw new IllegalStateException("no screen");
        }
        String text = target;
        if (!(target.startsWith("\"") && target.endsWith("\""))) {
            int id = root.getResources().getIdentifier(target, "id", RuntimeEnvironment.getApplication().getPackageName());
            View view = id == 0 ? null : findText(root, null, id);
            if (view == null && id != 0) {
                view = root.findViewById(id);
            }
            if (view != null) {
                return view;
            }
        } else {
            text = target.substring(1, target.length() - 1);
        }
        View view = findText(root, text, 0);
        if (view == null) {
            throw new IllegalArgumentException("nothing on the screen is " + target);
        }
        return view;
    }

    /** The view on screen with the id (when not 0), else with the text. */
    private static View findText(View view, String text, int id) {
        if (!onScreen(view)) {
            return null;
        }
        if (id != 0 ? view.getId() == id : view instanceof TextView && view.isEnabled() && (((TextView) view).getText().toString().trim().equalsIgnoreCase(text)
                || ((TextView) view).getText().toString().split("\n")[0].trim().equalsIgnoreCase(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps like a finger: a disabled view ignores it; a row of a list (or dialog choice list) is
     * clicked as its item; a clickable view takes the one click, with or without a listener.
     */
    public Device tap(String target) {
        View view = find(target);
        if (!view.isEnabled()) {
            return settle();
        }
        View found = view;
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                // A row of a list (a dialog's choices): the list handles the tap.
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return settle();
            }
            if (view.isClickable()) {
                view.performClick();
                return settle();
            }
            view = (View) view.getParent();
        }
        if (!view.hasOnClickListeners()) {
            // Nothing around the view listens (a row covered by a clickable layer): the finger
            // lands on whatever lies on top at the view's centre.
            touch(found);
            return settle();
        }
        view.performClick();
        return settle();
    }

    private static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    public Device type(String target, String text) {
        // As a keyboard does: the text goes into the field's Editable, through its watchers.
        android.text.Editable editable = ((EditText) find(target)).getText();
        editable.replace(0, editable.length(), text);
        return settle();
    }

    /** Picks a drawer item; a closed drawer is first opened with the toolbar's navigation button. */
    public Device drawer(String item) {
        View decor = activity().getWindow().getDecorView();
        DrawerLayout layout = (DrawerLayout) findType(decor, DrawerLayout.class);
        // A full-screen banner locks the drawer: the user waits until it is gone.
        for (int waited = 0; waited < 10000
                && layout.getDrawerLockMode(android.view.Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED; waited += 500) {
            waitMs(500);
        }
        if (findType(decor, NavigationView.class) == null) {
            ViewGroup toolbar = (ViewGroup) findType(decor, Toolbar.class);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                    break;
                }
            }
            frames(layout);
        }
        NavigationView navigation = (NavigationView) findType(decor, NavigationView.class);
        if (navigation == null) {
            throw new IllegalStateException("the drawer does not open");
        }
        android.view.Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem menuItem = menu.getItem(i);
            if (item.equalsIgnoreCase(String.valueOf(menuItem.getTitle()))
                    || item.equals(navigation.getResources().getResourceEntryName(menuItem.getItemId()))) {
                menu.performIdentifierAction(menuItem.getItemId(), 0);
                frames(layout);
                return settle();
            }
        }
        throw new IllegalArgumentException("no drawer item " + item);
    }

    /** Plays the frames of the drawer's slide (the host draws none): the clock moves on 16 ms a frame. */
    private static void frames(DrawerLayout layout) {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
    }

    public Device menu(String item) {
        int id = activity().getResources().getIdentifier(item, "id", RuntimeEnvironment.getApplication().getPackageName());
        shadowOf(activity()).clickMenuItem(id);
        return settle();
    }

    public Device refresh() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) findType(root(), SwipeRefreshLayout.class);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /** The keyboard's action key (search, done...) on a text field, as the keyboard sends it. */
    public Device submit(String target) {
        TextView field = (TextView) find(target);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        return settle();
    }

    /**
     * Swipes a list (down, up) or a strip (left, right: tabs, pages) as a finger does, over three
     * quarters of its area on screen from its edge (the list around the target, or with no target
     * the screen's first one that can go on), stopping before it lifts (no fling). The finger is on
     * the list, whatever floats over it (a snackbar); a collapsing header folds first, as on a phone.
     */
    public Device scroll(String target, String way) {
        boolean across = way.equals("left") || way.equals("right");
        int direction = way.equals("up") || way.equals("left") ? -1 : 1;
        View view = target.isEmpty() ? scrollable(root(), across, direction) : find(target);
        while (view != null && !canScroll(view, across, direction)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        Rect area = new Rect();
        if (view != null && view.getGlobalVisibleRect(area)) {
            float from = direction > 0 ? (across ? area.right : area.bottom) - 1 : (across ? area.left : area.top) + 1;
            float end = from - direction * (across ? area.width() : area.height()) * 3 / 4f;
            long now = SystemClock.uptimeMillis();
            int[] at = new int[2];
            view.getLocationInWindow(at);
            for (int i = 0; i <= 12; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                float to = from + (end - from) * Math.min(i, 10) / 10;
                MotionEvent event = MotionEvent.obtain(now, now + i * 20 + (i > 10 ? 300 : 0), action,
                        (across ? to : area.centerX()) - at[0], (across ? area.centerY() : to) - at[1], 0);
                view.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        return settle();
    }

    private static boolean canScroll(View view, boolean across, int direction) {
        return across ? view.canScrollHorizontally(direction) : view.canScrollVertically(direction);
    }

    private static View scrollable(View view, boolean across, int direction) {
        if (!onScreen(view)) {
            return null;
        }
        if (canScroll(view, across, direction)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = scrollable(((ViewGroup) view).getChildAt(i), across, direction);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The share item of the toolbar (a ShareActionProvider) lists the share targets for the app's
     * intent and the user picks the first, as in the phone's chooser. The phone has a messaging app
     * that takes text; the intent it gets is printed as an external intent.
     */
    public Device share() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (activity().getPackageManager().queryIntentActivities(send, 0).isEmpty()) {
            ResolveInfo messaging = new ResolveInfo();
            messaging.nonLocalizedLabel = "Messages";
            messaging.activityInfo = new ActivityInfo();
            messaging.activityInfo.applicationInfo = new ApplicationInfo();
            messaging.activityInfo.packageName = messaging.activityInfo.applicationInfo.packageName = "com.android.messaging";
            messaging.activityInfo.name = "com.android.messaging.ui.conversationlist.ShareIntentActivity";
            shadowOf(activity().getPackageManager()).addResolveInfoForIntent(send, messaging);
            // The app sets its intent again with its menu: the chooser then lists the new app.
            activity().invalidateOptionsMenu();
            settle();
        }
        Menu menu = ((Toolbar) findType(activity().getWindow().getDecorView(), Toolbar.class)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (MenuItemCompat.getActionProvider(menu.getItem(i)) instanceof ShareActionProvider) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                SubMenu targets = menu.getItem(i).getSubMenu();
                targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
                return settle();
            }
        }
        throw new IllegalArgumentException("nothing to share on the screen");
    }

    public Device back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            // The back key: an expanded action view collapses first, then the activity's back runs.
            View decor = activity().getWindow().getDecorView();
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        return settle();
    }

    /** The pages the app asked the screen's WebViews to load (http, https) finish loading. */
    public Device web() {
        for (WebView view : webViews(activity().getWindow().getDecorView(), new ArrayList<WebView>())) {
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.startsWith("http") && !url.equals(pages.get(view))) {
                pages.put(view, url);
                WebViewClient client = shadowOf(view).getWebViewClient();
                WebChromeClient chrome = shadowOf(view).getWebChromeClient();
                if (chrome != null) {
                    chrome.onProgressChanged(view, 10);
                }
                if (client != null) {
                    client.onPageStarted(view, url, null);
                }
                if (chrome != null) {
                    chrome.onProgressChanged(view, 100);
                }
                if (client != null) {
                    client.onPageFinished(view, url);
                }
            }
        }
        return settle();
    }

    /**
     * The user fills the form of the page in the WebView (name=value pairs over its own fields)
     * and sends it: the page is fetched, its form posted, and the redirect handed on as by webOpen.
     */
    public Device webSubmit(String... fields) throws IOException {
        WebView view = web().webView();
        FormElement form = Jsoup.connect(pages.get(view)).get().forms().get(0);
        Map<String, String> data = new LinkedHashMap<>();
        for (Connection.KeyVal value : form.formData()) {
            data.put(value.key(), value.value());
        }
        for (String field : fields) {
            data.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        Connection.Response answer = Jsoup.connect(form.absUrl("action")).method(Connection.Method.POST).data(data)
                .followRedirects(false).ignoreHttpErrors(true).execute();
        System.out.println("[device] web form sent: " + answer.statusCode() + " " + answer.statusMessage());
        return answer.hasHeader("Location") ? webOpen(answer.header("Location")) : this;
    }

    /** The page leads its WebView to a URL (link, redirect): the app's client may take it over, else the WebView loads it. */
    public Device webOpen(String url) {
        WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
        return settle().web();
    }

    /** The shown WebView of the screen (the first one when none shows). */
    public WebView webView() {
        List<WebView> views = webViews(activity().getWindow().getDecorView(), new ArrayList<WebView>());
        for (WebView view : views) {
            if (view.isShown()) {
                return view;
            }
        }
        return views.get(0);
    }

    private static List<WebView> webViews(View view, List<WebView> out) {
        if (view instanceof WebView) {
            out.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static View findType(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts of the current activity and of the dialog over it, one a line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (activity() != null) {
            out.append("== ").append(activity().getClass().getSimpleName()).append('\n');
            texts(activity().getWindow().getDecorView(), out);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("== dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Shown and with an area on screen (not on a pager's neighbouring page, not scrolled away). */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void texts(View view, StringBuilder out) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                out.append(view instanceof EditText ? "[" + text + "]" : text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Saves a PNG picture of the screen (the dialog, when one shows). */
    public Device shot(String file) throws java.io.IOException {
        View view = root();
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return this;
    }
}
