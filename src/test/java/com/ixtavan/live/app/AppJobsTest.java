/*
 * Drives the app's sign-in, registration and room-entry screens under Robolectric, against a
 * SignInServer on a local port. Each test gets a fresh server and no logged-in user. Helpers start
 * activities from intents, fill in fields and click buttons, then poll the main looper until the
 * next activity starts or the expected toast appears, because the app's server calls finish on
 * other threads. Accounts are created and checked directly through UserInfoBiz, so a screen can be
 * tested against server state set up outside it.
 */
package com.ixtavan.live.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baijiayun.live.ui.LiveRoomActivity;
import com.ixtavan.live.app.common.Constant;
import com.ixtavan.live.app.user.UserInfo;
import com.ixtavan.live.app.user.UserInfoBiz;
import com.ixtavan.live.app.view.TimeButton;
import com.ixtavan.live.stub.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private SignInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port; getPort reads it back, and serverUrl is pointed
        // there so the app's calls reach this server.
        server = new SignInServer(0);
        Constant.serverUrl = "http://localhost:" + server.getPort() + "/";
        // Both fields are static and would otherwise carry a logged-in user over from an earlier
        // test.
        Constant.loginUserInfo = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher activity, as the manifest names it. */
    private static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the package manager's launch intent, so the test opens whichever activity the
        // manifest marks as the launcher.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup carries the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; the app's tasks run on other threads. */
    private static void await(BooleanSupplier condition) {
        // 1000 rounds of 10 ms give a limit of about ten seconds; each round first runs whatever
        // the app's threads posted to the main looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            LockSupport.parkNanos(10_000_000L);
        }
        throw new AssertionError("timed out");
    }

    private static Intent awaitNextActivity(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in the array; the lambda cannot assign a local variable.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void awaitToast(String text) {
        // Only the most recent toast is compared, so an earlier toast with the same text does not
        // count.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void register(String login, String nick, String password) {
        UserInfo user = new UserInfo();
        user.setLogin(login);
        user.setUname(nick);
        user.setUpwd(password);
        user.setType(1);
        // Registration goes straight to the server and must succeed, or the test stops here.
        assertTrue(UserInfoBiz.userRegister(user));
    }

    private static boolean canLogIn(String login, String password) {
        UserInfo user = new UserInfo();
        user.setLogin(login);
        user.setUpwd(password);
        // True only when the server accepts the login and password.
        return UserInfoBiz.userLogin(user);
    }

    private Activity logIn(String login, String password) throws Exception {
        Activity activity = launch();
        type(activity, R.id.edt_nim, login);
        type(activity, R.id.edt_password, password);
        // The click only starts the login, and the result arrives later, so callers wait with
        // awaitNextActivity or awaitToast.
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void goodLoginOpensEntryWithNickname() throws Exception {
        register("ann@example.com", "Ann", "secret");
        Activity login = logIn("ann@example.com", "secret");

        Intent entry = awaitNextActivity(login);
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        // A successful login starts EntryActivity and finishes the login screen.
        assertTrue(login.isFinishing());
        assertEquals("Ann", text(start(entry), R.id.activity_entry_name));
        assertEquals("ann@example.com", Constant.loginUserInfo.getEmail());
        // The stored user carries an oauth token that differs from its email.
        assertNotEquals(Constant.loginUserInfo.getEmail(), Constant.loginUserInfo.getOauth_token());
    }

    @Test
    public void refusedLoginStaysAndToastsServerMessage() throws Exception {
        register("ann@example.com", "Ann", "secret");
        Activity login = logIn("ann@example.com", "wrong");

        // The toast shows the server's refusal message, and the login screen stays with no
        // activity started.
        awaitToast("账号或密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void startFillsInTheSavedLogin() throws Exception {
        // Saved values under uname and upwd in login_temp are expected to appear in the login
        // fields at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_temp", 0).edit()
                .putString("uname", "ann@example.com").putString("upwd", "secret").commit();
        Activity login = launch();
        assertEquals("ann@example.com", text(login, R.id.edt_nim));
        assertEquals("secret", text(login, R.id.edt_password));
    }

    @Test
    public void emailRegistrationRefusesUnequalPasswords() throws Exception {
        Activity register = start(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        type(register, R.id.edt_nick, "Bob");
        type(register, R.id.edt_mail, "bob@example.com");
        type(register, R.id.edt_password, "one");
        type(register, R.id.edt_password2, "two");
        register.findViewById(R.id.btn_Register).performClick();

        // Checked without waiting: the mismatch toast, which starts with the nickname, appears
        // during the click itself, and the server never gets an account.
        assertEquals("Bob两次输入的密码不一样", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(canLogIn("bob@example.com", "one"));
    }

    @Test
    public void emailRegistrationGoesBackToLoginAndLogsIn() throws Exception {
        Activity register = start(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        type(register, R.id.edt_nick, "Bob");
        type(register, R.id.edt_mail, "bob@example.com");
        type(register, R.id.edt_password, "pw");
        type(register, R.id.edt_password2, "pw");
        register.findViewById(R.id.btn_Register).performClick();

        Intent back = awaitNextActivity(register);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        Activity login = start(back);
        type(login, R.id.edt_nim, "bob@example.com");
        type(login, R.id.edt_password, "pw");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(EntryActivity.class.getName(), awaitNextActivity(login).getComponent().getClassName());
        assertEquals("Bob", Constant.loginUserInfo.getUname());
    }

    @Test
    public void phoneRegistrationNeedsElevenDigitsAndTheSentCode() throws Exception {
        Activity register = start(new Intent(RuntimeEnvironment.getApplication(), Register2Activity.class));
        TimeButton send = register.findViewById(R.id.reg_phone_send_verification);
        type(register, R.id.edt_phone, "1380013");
        send.performClick();
        // A seven-digit number is refused with phone_err, yet the button still starts its
        // countdown, disabled and showing 60秒.
        awaitToast(register.getString(R.string.phone_err));
        assertFalse(send.isEnabled());
        assertEquals("60秒", send.getText().toString());

        type(register, R.id.edt_phone, "13800138000");
        type(register, R.id.edt_nick, "Cat");
        type(register, R.id.edt_password, "pw");
        type(register, R.id.edt_password2, "pw");
        // The button is still disabled from the countdown; callOnClick calls its click listener
        // directly.
        send.callOnClick();
        awaitToast("验证码已发送");
        // The code the server recorded as sent to this number.
        String code = server.lastCode("13800138000");

        // A six-digit code that is sure to differ from the one sent.
        type(register, R.id.reg_verification_code, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.btn_Register).performClick();
        // A wrong code is refused with a toast, and no activity starts.
        awaitToast("验证码错误");
        assertNull(shadowOf(register).getNextStartedActivity());

        type(register, R.id.reg_verification_code, code);
        register.findViewById(R.id.btn_Register).performClick();
        assertEquals(LoginActivity.class.getName(), awaitNextActivity(register).getComponent().getClassName());
        // The correct code creates the account, and the number can now be used to log in.
        assertTrue(canLogIn("13800138000", "pw"));
    }

    @Test
    public void sendCodeButtonCountsDownAndComesBack() throws Exception {
        Activity register = start(new Intent(RuntimeEnvironment.getApplication(), Register2Activity.class));
        TimeButton send = register.findViewById(R.id.reg_phone_send_verification);
        String idle = send.getText().toString();
        send.performClick();
        // idleFor moves the main looper's clock forward, so one second takes the countdown from 60
        // to 59.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("59秒", send.getText().toString());
        // A further 60 seconds ends the countdown, re-enables the button and brings back its idle
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        assertEquals(idle, send.getText().toString());
    }

    @Test
    public void buttonsMoveBetweenLoginAndRegisterScreens() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.btn_Register_Intent).performClick();
        Activity register = start(shadowOf(login).getNextStartedActivity());
        assertTrue(register instanceof RegisterActivity);
        // Going from login to registration finishes the login screen.
        assertTrue(login.isFinishing());

        register.findViewById(R.id.btn_Login_Intent).performClick();
        Activity back = start(shadowOf(register).getNextStartedActivity());
        assertTrue(back instanceof LoginActivity);

        back.findViewById(R.id.btn_Register_Intent_2).performClick();
        Activity register2 = start(shadowOf(back).getNextStartedActivity());
        assertTrue(register2 instanceof Register2Activity);
        register2.findViewById(R.id.btn_Login_Intent).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(register2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entryShowsSavedCodeAndEntersTheRoom() throws Exception {
        UserInfo user = new UserInfo();
        user.setUname("Ann");
        // Setting the logged-in user directly gives EntryActivity a name without going through a
        // login.
        Constant.loginUserInfo = user;
        // A code saved under code in live_temp is expected to prefill the join-code field.
        RuntimeEnvironment.getApplication().getSharedPreferences("live_temp", 0).edit()
                .putString("code", "room42").commit();
        Activity entry = start(new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class));
        assertEquals("room42", text(entry, R.id.activity_entry_join_code));
        assertEquals("Ann", text(entry, R.id.activity_entry_name));

        type(entry, R.id.activity_entry_join_code, "room7");
        entry.findViewById(R.id.enter).performClick();
        Intent room = shadowOf(entry).getNextStartedActivity();
        assertEquals(LiveRoomActivity.class.getName(), room.getComponent().getClassName());
        ViewGroup content = start(room).findViewById(android.R.id.content);
        // The room screen's first content view shows the code and the name on two lines.
        assertEquals("room7\nAnn", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void entryToastsTheSdkErrorForAnEmptyCode() throws Exception {
        UserInfo user = new UserInfo();
        user.setUname("Ann");
        Constant.loginUserInfo = user;
        Activity entry = start(new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class));
        entry.findViewById(R.id.enter).performClick();
        // The SDK's error text is not checked, only that some toast appeared and no room opened.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());
        // Even though entry fails, the empty code is still saved.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("live_temp", 0).getString("code", null));
    }

    @Test
    public void toastMessageShowsFromAnyThread() throws Exception {
        // The toast is requested from a worker thread and shows once the main looper has run,
        // which awaitToast waits for.
        Thread worker = new Thread(() -> App.toaskMessage("hello"));
        worker.start();
        worker.join();
        awaitToast("hello");
    }
}
