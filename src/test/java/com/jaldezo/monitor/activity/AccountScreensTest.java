/*
 * Drives the account screens through their widgets and checks the toasts, dialogs, started intents
 * and MonitorApp.loginInstance they produce. Server answers arrive asynchronously, so most checks
 * poll with Cloud.await. open builds one MainActivity per test and launches a screen with saved
 * credentials. That activity supplies the expected strings, and tearDown logs out through it after
 * every test. Accounts come from Cloud.newAccount or Cloud.newName, and the tests sign in with
 * "123456". Some results are checked afterwards by asking ProtocolInteractive directly.
 */
package com.jaldezo.monitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.Cloud;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity, registration, password recovery and changes, each against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Stays null in a test that never calls open, and tearDown passes it to Cloud.logOut as it is.
	 */
	private MainActivity main; // its cloud page shows what the screens post
	/**
	 * The cloud_result messages, chosen by index for the answer each step expects: 2 after a wrong
	 * old password, 3 for an unknown account, 4 for a taken account, 5 for a wrong answer, 6 after
	 * recovery by email.
	 */
	private String[] results;

	@After
	public void tearDown() {
		Cloud.logOut(main);
	}

	/**
	 * Builds the MainActivity only on the first call, then starts the screen with "savedName" set
	 * to user (which may be null) and "savedPwd" set to "123456".
	 */
	private <T extends Activity> T open(Class<T> screen, String user) {
		if (main == null)
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		results = main.getResources().getStringArray(R.array.cloud_result);
		return Robolectric.buildActivity(screen, new Intent().putExtra("savedName", user).putExtra("savedPwd", "123456"))
				.setup().get();
	}

	/**
	 * Casts without a check, so id must name an EditText on that screen.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Returns null until a dialog has been shown, so the waits compare with the expected text on
	 * the left of equals.
	 */
	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void loginActivityChecksTheAccountLogsInAndOpensPasswordRecovery() throws Exception {
		String user = Cloud.newAccount();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.user_txt, "not-an-account");
		type(login, R.id.pwd_txt, "123456");
		// The malformed account is refused before any request is sent, so the toast is checked at
		// once, without waiting.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("账号格式错误！", ShadowToast.getTextOfLatestToast());
		login.findViewById(R.id.btn_find_psw).performClick();
		// getNextStartedActivity also removes this intent from the queue, so the later check sees
		// the intent that follows the login.
		assertEquals(FindPwdActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		type(login, R.id.user_txt, user);
		login.findViewById(R.id.btn_login).performClick();
		// The login answer comes back asynchronously, so the test waits for loginInstance before
		// it checks the account.
		Cloud.await(() -> MonitorApp.loginInstance != null);
		assertEquals(user, MonitorApp.loginInstance.ua);
		assertTrue(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The intent asks MainActivity to open position 1.
		assertEquals(1, next.getIntExtra("pos", -1));
	}

	@Test
	public void registeringOffersTheLoginAndATakenAccountIsRefused() throws Exception {
		RegisterActivity taken = open(RegisterActivity.class, null);
		type(taken, R.id.register_account, "13800000000");
		type(taken, R.id.register_pwd, "123456");
		// The two passwords differ, so the screen refuses locally with
		// kErrorApplicationPasswordNotMatch.
		type(taken, R.id.register_pwd_again, "1234567");
		type(taken, R.id.register_question, "Q?");
		type(taken, R.id.register_answer, "a");
		taken.findViewById(R.id.register_ok).performClick();
		assertEquals(main.getString(R.string.kErrorApplicationPasswordNotMatch), ShadowToast.getTextOfLatestToast());
		type(taken, R.id.register_pwd_again, "123456");
		// With the passwords matching, the request reaches the server, which refuses "13800000000"
		// because that account already exists.
		taken.findViewById(R.id.register_ok).performClick();
		Cloud.await(() -> results[4].equals(ShadowToast.getTextOfLatestToast()));

		String fresh = Cloud.newName();
		type(taken, R.id.register_account, fresh);
		// The same screen is reused with a free name; on success it finishes and a dialog offers
		// to log in.
		taken.findViewById(R.id.register_ok).performClick();
		Cloud.await(taken::isFinishing);
		Cloud.await(() -> main.getString(R.string.kRegisterSucc_LoginNow).equals(dialogText()));
		// The dialog's positive button logs in with the new account.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Cloud.await(() -> MonitorApp.loginInstance != null);
		assertEquals(fresh, MonitorApp.loginInstance.ua);
	}

	@Test
	public void passwordComesBackByPhoneOrByTheRightAnswer() throws Exception {
		String user = Cloud.newAccount();
		FindPwdActivity find = open(FindPwdActivity.class, null);
		type(find, R.id.find_pwd_account, "nobody@example.org");
		// An account the server does not know gets results[3] back.
		find.findViewById(R.id.find_pwd_by_phone).performClick();
		Cloud.await(() -> results[3].equals(ShadowToast.getTextOfLatestToast()));
		type(find, R.id.find_pwd_account, user);
		// Recovery by email gets results[6], and the screen stays open, so the phone button can be
		// pressed next.
		find.findViewById(R.id.find_pwd_by_email).performClick();
		Cloud.await(() -> results[6].equals(ShadowToast.getTextOfLatestToast()));
		find.findViewById(R.id.find_pwd_by_phone).performClick();
		// The dialog shows the NewDialogPassword text followed by the recovered password.
		String shown = main.getString(R.string.NewDialogPassword) + "123456";
		Cloud.await(() -> find.isFinishing() && shown.equals(dialogText()));

		// The first screen has finished, so a fresh one is opened for recovery by question.
		FindPwdActivity ask = open(FindPwdActivity.class, null);
		type(ask, R.id.find_pwd_account, user);
		ask.findViewById(R.id.find_pwd_by_question).performClick();
		// The question is fetched asynchronously and shown in find_pwd_question.
		Cloud.await(() -> "Q?".equals(((TextView) ask.findViewById(R.id.find_pwd_question)).getText().toString()));
		type(ask, R.id.find_pwd_answer, "b");
		ask.findViewById(R.id.find_pwd_answer_ok).performClick();
		Cloud.await(() -> results[5].equals(ShadowToast.getTextOfLatestToast()));
		// Clears the dialog from the first recovery, which shows the same text and would otherwise
		// satisfy the next wait.
		ShadowAlertDialog.reset();
		type(ask, R.id.find_pwd_answer, "a");
		ask.findViewById(R.id.find_pwd_answer_ok).performClick();
		Cloud.await(() -> ask.isFinishing() && shown.equals(dialogText()));
	}

	@Test
	public void passwordChangeMakesTheCloudPageLogOut() throws Exception {
		String user = Cloud.newAccount();
		UpdatePasswordActivity update = open(UpdatePasswordActivity.class, user);
		// A wrong old password gets results[2], and the password stays unchanged.
		type(update, R.id.update_pwd_old, "1234567");
		type(update, R.id.update_pwd_new, "654321");
		type(update, R.id.update_pwd_again, "654321");
		update.findViewById(R.id.update_pwd_ok).performClick();
		Cloud.await(() -> results[2].equals(ShadowToast.getTextOfLatestToast()));
		type(update, R.id.update_pwd_old, "123456");
		update.findViewById(R.id.update_pwd_ok).performClick();
		Cloud.await(() -> update.isFinishing() && main.getString(R.string.kpwdmodifysuccess).equals(dialogText()));
		// A non-null bean makes the following wait meaningful: it only passes once the dialog's
		// button has cleared the login.
		MonitorApp.loginInstance = new BeanCollections.LoginBean();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Cloud.await(() -> MonitorApp.loginInstance == null);
		StringBuilder pwd = new StringBuilder();
		// A return of 1 means the lookup succeeded, and pwd is filled with the current password,
		// which is now the new one.
		assertEquals(1, ProtocolInteractive.getInstance().fetchPwdByPhone(user, pwd));
		assertEquals("654321", pwd.toString());
	}

	@Test
	public void newSecurityQuestionIsTheOneRecoveryAsks() throws Exception {
		String user = Cloud.newAccount();
		ReQuestionActivity re = open(ReQuestionActivity.class, user);
		type(re, R.id.requestion_question, "Colour?");
		type(re, R.id.requestion_answer, "red");
		re.findViewById(R.id.requestion_ok).performClick();
		Cloud.await(re::isFinishing);
		StringBuilder question = new StringBuilder();
		// The recovery lookup fills question with the text the question screen saved.
		assertEquals(1, ProtocolInteractive.getInstance().fetchPwdByQuestion(user, question));
		assertEquals("Colour?", question.toString());
	}
}
