package com.telbeto.veritak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.activities.EmailVerificationActivity;
import com.telbeto.veritak.activities.FirstActivity;
import com.telbeto.veritak.activities.FirstScreenIntroHelp;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.SearchActivity;
import com.telbeto.veritak.activities.UserAppRoleChooserActivity;
import com.telbeto.veritak.core.LKApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command's runner (stubs/start-app.sh), not a test: surefire's default includes don't match its name.
 * It does the host's part of a device: starts the backend stand-in (stubs/backend + prosody) on free loopback
 * ports, starts LKApp and the launcher activity, then starts every activity and service the app asks for, closes
 * what the app finishes and brings back what lies below, and prints each screen (activity, visible texts and
 * controls, list rows, toasts, dialogs; a PNG under target/screens/ when native graphics draw). The person's part
 * (the SMS and e-mail codes the backend logged, a role, Next/Back) is done through each screen's own views and
 * printed as it goes. It stops at the first screen a new user sees after registration, HomeActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class, qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final Map<Activity, Integer> actions = new HashMap<>();
    final Map<Activity, String> shown = new HashMap<>();
    final StringBuffer backendLog = new StringBuffer();
    int screen, toasts;
    Instant clock = Instant.now();
    Bitmap frame;

    @Test
    public void start() throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream() {   // the terminal, and a copy to read codes from
            @Override
            public synchronized void flush() {
                String s = toString();
                reset();
                backendLog.append(s);
                out.print(s);
                out.flush();
            }
        }, true));
        try {
            run();
        } finally {
            System.out.flush();
            System.setOut(out);
        }
    }

    void run() throws Exception {
        TestBackend.start();
        say("backend stand-in: " + TestBackend.base + " (HTTP), prosody on 127.0.0.1:" + TestBackend.backend.xmppPort);
        // The backend's own data a new user chooses from; made before the device registers, as on a real server.
        for (String role : new String[] {"Member", "Visitor"})
            say("backend author: role " + role + " -> " + TestBackend.post("/author/role", "name=" + role).getJSONObject("Data"));

        Application app = RuntimeEnvironment.getApplication();
        say("host: application " + app.getClass().getName() + " created");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, FirstActivity.class.getName());
        open(launcher);    // MAIN/LAUNCHER, as a tap on the app's icon
        show(top());

        for (int step = 0; step < 60; step++) {
            settle();
            if (host()) continue;
            Activity top = top();
            if (top == null) {
                say("host: no activity left; the app closed");
                return;
            }
            show(top);
            toasts();
            if (top instanceof HomeActivity) {
                say("done: " + top.getClass().getSimpleName() + " is the first screen a new user sees after registration;"
                        + " the run ends here (the backend stand-in and prosody stop with it)");
                return;
            }
            if (!person(top)) throw new AssertionError("no person's part for " + top.getClass().getName());
        }
        throw new AssertionError("the route did not reach HomeActivity");
    }

    // ---- the host's part ----------------------------------------------------------------------------------------

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts what the app asked for, closes what it finished; true when anything happened. */
    boolean host() throws Exception {
        toasts();
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            say("host: " + c.get().getClass().getSimpleName() + " finished");
            if (wasTop) {
                c.pause();
                if (top() != null) {
                    say("host: back to " + top().getClass().getSimpleName());
                    stack.get(stack.size() - 1).restart().start().resume();
                    shown.remove(top());
                }
            }
            c.stop().destroy();
            any = true;
            idle();
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            open(next);
            any = true;
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            say("host: starting service " + service.getComponent().getShortClassName());
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                say("host: no such service " + service.getComponent());
            }
            any = true;
        }
        return any;
    }

    void open(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            say("host: no activity of this app for " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        say("host: starting " + type.getSimpleName() + extras(intent));
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null && !below.get().isFinishing()) below.stop();
        idle();
    }

    static String extras(Intent intent) {
        Bundle b = intent.getExtras();
        if (b == null || b.isEmpty()) return "";
        StringBuilder s = new StringBuilder(" {");
        for (String k : b.keySet()) s.append(s.length() > 2 ? ", " : "").append(k).append('=').append(b.get(k));
        return s.append('}').toString();
    }

    void idle() {
        // The main looper's clock goes on with the wall clock, and the window is drawn (a frame: scrolls and
        // animations that step in computeScroll go on), as on a device.
        Instant now = Instant.now();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.between(clock, now));
        clock = now;
        View root = top() == null ? null : top().getWindow().getDecorView();
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(frame));
        }
    }

    /** Runs the main looper until the app is quiet: nothing started or finished, the screen unchanged 0.6 s. */
    void settle() throws InterruptedException {
        Instant end = Instant.now().plusSeconds(20), quietSince = Instant.now();
        String last = null;
        while (Instant.now().isBefore(end)) {
            idle();
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                    || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) return;
            for (ActivityController<? extends Activity> c : stack) if (c.get().isFinishing()) return;
            String now = (top() == null ? "" : describe(top()))
                    + shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
            if (!now.equals(last)) {
                last = now;
                quietSince = Instant.now();
            } else if (Duration.between(quietSince, Instant.now()).toMillis() > 600) {
                return;
            }
            Thread.sleep(20);
        }
    }

    // ---- what the screen holds ----------------------------------------------------------------------------------

    void show(Activity a) throws Exception {
        String text = describe(a);
        if (text.equals(shown.get(a))) return;
        shown.put(a, text);
        screen++;
        String name = String.format("%02d-%s", screen, a.getClass().getSimpleName());
        say("");
        say("==== screen " + name + " ====");
        System.out.print(text);
        View root = a.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screens/" + name + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            say("  picture: " + png.getPath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        }
        say("====");
    }

    /** Toasts the app showed since the last look: printed once, where they appear. */
    void toasts() {
        List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            Toast t = shownToasts.get(toasts);
            StringBuilder s = new StringBuilder();
            if (t.getView() != null) walk(t.getView(), "", s);
            say("  toast: " + s.toString().trim().replace('\n', ' '));
        }
    }

    String describe(Activity a) {
        StringBuilder s = new StringBuilder();
        s.append("  ").append(a.getClass().getName()).append(a.getTitle() == null ? "" : "  title \"" + a.getTitle() + "\"").append('\n');
        walk(a.getWindow().getDecorView(), "  ", s);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            s.append("  dialog:\n");
            walk(d.getWindow().getDecorView(), "    ", s);
        }
        return s.toString();
    }

    static void walk(View v, String indent, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect())) return;    // scrolled or paged off the window
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof EditText ? "field" : v instanceof CompoundButton ? "check" : v.isClickable() ? "button" : "text";
            String text = t.getText().toString().replace('\n', ' ');
            String line = v instanceof EditText
                    ? "\"" + text + "\"" + (t.getHint() == null ? "" : " hint \"" + t.getHint() + "\"")
                    : "\"" + text + "\"";
            if (v instanceof CompoundButton) line += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
            else for (android.graphics.drawable.Drawable d : t.getCompoundDrawables()) if (d != null) line += " +icon";
            if (!text.isEmpty() || v instanceof EditText || v.isClickable())
                s.append(indent).append(kind).append(id(v)).append(": ").append(line).append('\n');
            return;
        }
        if (v instanceof Spinner) {
            StringBuilder chosen = new StringBuilder();
            if (((Spinner) v).getSelectedView() != null) walk(((Spinner) v).getSelectedView(), "", chosen);
            s.append(indent).append("choice").append(id(v)).append(": ").append(chosen.toString().trim().replace('\n', ' ')).append('\n');
            return;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            s.append(indent).append("list").append(id(v)).append(": ").append(list.getCount()).append(" rows\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                walk(list.getChildAt(i), indent + "    ", row);
                s.append(indent).append("  row ").append(list.getFirstVisiblePosition() + i)
                        .append(list instanceof ListView && ((ListView) list).isItemChecked(list.getFirstVisiblePosition() + i) ? " (checked)" : "")
                        .append(":\n").append(row);
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), indent, s);
        }
    }

    static String id(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return " " + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    static void say(String line) {
        System.out.println(line);
    }

    // ---- the person's part, through each screen's views ---------------------------------------------------------

    boolean person(Activity a) throws Exception {
        int n = actions.merge(a, 1, Integer::sum);
        if (n > 6) throw new AssertionError(a.getClass().getSimpleName() + " did not move on after 6 actions");
        if (a instanceof FirstScreenIntroHelp) {
            press(a, R.id.fsih_next, "Next");
        } else if (a instanceof FirstActivity && a.getIntent().getBooleanExtra("FromPending", false)) {
            Spinner country = (Spinner) a.findViewById(R.id.a_set_countrycode);
            if (country.getSelectedItemPosition() == 0) {
                choose(country, " India");
            } else if (a.findViewById(R.id.a_set_smscodelayout).getVisibility() != View.VISIBLE) {
                type(a, R.id.a_set_name, "Ana Ruiz");
                type(a, R.id.a_set_fname, "Ana");
                type(a, R.id.a_set_lname, "Ruiz");
                type(a, R.id.a_set_mobnumber, "9876543210");
                press(a, R.id.a_set_verifymobbutton, "verify");
            } else if (((EditText) a.findViewById(R.id.a_set_smscode)).getText().length() == 0) {
                type(a, R.id.a_set_smscode, loggedCode("mobile"));
            } else {
                press(a, R.id.a_set_sendcodetoserver, "send code");
            }
        } else if (a instanceof EmailVerificationActivity) {
            if (a.findViewById(R.id.verify_container).getVisibility() != View.VISIBLE) {
                type(a, R.id.user_name, "Ana Ruiz");
                type(a, R.id.user_fname, "Ana");
                type(a, R.id.user_lname, "Ruiz");
                type(a, R.id.user_email, "ana@example.org");
                press(a, R.id.submit_btn, "submit");
            } else if (n <= 2) {
                type(a, R.id.cmf_code, loggedCode("email"));
            } else {
                press(a, R.id.verify_btn, "verify");
            }
        } else if (a instanceof UserAppRoleChooserActivity) {
            ListView roles = (ListView) a.findViewById(R.id.uarc_roles);
            if (n == 1 && roles.getCount() > 0) {
                int row = roles.getCount() - 1;   // the last role offered
                View rowView = roles.getChildAt(row - roles.getFirstVisiblePosition());
                StringBuilder text = new StringBuilder();
                walk(rowView, "", text);
                say("person: chooses role row " + row + " (" + text.toString().trim() + ")");
                roles.performItemClick(rowView, row, roles.getItemIdAtPosition(row));
            } else {
                press(a, R.id.uarc_submit, "submit");
            }
        } else if (a instanceof SearchActivity) {
            say("person: presses Back (leaves the channel gallery)");
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            return false;
        }
        return true;
    }

    void press(Activity a, int id, String what) {
        View v = a.findViewById(id);
        say("person: presses " + what + " (" + id(v).trim() + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "") + ")");
        v.performClick();
    }

    /** Opens the spinner's list and picks the row that reads as the country named. */
    void choose(Spinner spinner, String name) {
        for (int row = 0; row < spinner.getCount(); row++) {
            String text = ((TextView) spinner.getAdapter().getDropDownView(row, null, spinner)).getText().toString();
            if (text.endsWith(name)) {
                say("person: chooses \"" + text.trim() + "\" in " + id(spinner).trim());
                spinner.setSelection(row);
                return;
            }
        }
        throw new AssertionError("no" + name + " in " + id(spinner).trim());
    }

    void type(Activity a, int id, String text) {
        EditText field = (EditText) a.findViewById(id);
        if (!field.isShown()) return;    // not on this screen
        say("person: types \"" + text + "\" into " + id(field).trim());
        field.requestFocus();
        field.setText(text);
    }

    /** The code the backend logged for this device ("CODE mobile ... device KEY: 1234"), as the person reads it. */
    String loggedCode(String kind) {
        Matcher m = Pattern.compile("CODE " + kind + " .*: (\\d+)").matcher(backendLog);
        String code = null;
        while (m.find()) code = m.group(1);
        if (code == null) throw new AssertionError("the backend logged no " + kind + " code");
        say("person: reads the " + kind + " code " + code + " from the backend's log");
        return code;
    }
}
