/*
 * Drives the app from the Login screen under Robolectric, against a local HTTP server started on a
 * free port before each test and stopped after it. signIn fills in the login fields and returns
 * the intent that Login starts, and open builds MessagingActivity from that intent. loaded and
 * awaitDialog poll the main looper until the screen's background request posts its result. The
 * tests then check the screen, the server's received messages and the outbox rows written to the
 * app's database file.
 */
package com.veldavex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sqlite.cescip.DBMrWiseBilling;
import com.veldavex.gecsmrfinder.Login;
import com.veldavex.gecsmrfinder.R;
import com.veldavex.utils.SendRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.DepartmentServer;

/**
 * The jobs of the messaging part, each started as a user starts it, from Login, against the
 * department server's stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
	/**
	 * Made new for each test, so server.messages starts empty in every test.
	 */
	DepartmentServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, which port() reads back. The data file path is
		// relative to the working directory.
		server = new DepartmentServer(0, "stubs/billing.json");
		// SendRequest reads this static field on each request, so tests can redirect it mid-test,
		// as the "missing/" cases do.
		SendRequest.serverUrl = "http://localhost:" + server.port() + "/";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Intent signIn(String sdoCode) {
		Login login = Robolectric.setupActivity(Login.class);
		((EditText) login.findViewById(R.id.txtname)).setText("Rajesh");
		((EditText) login.findViewById(R.id.txtdesignation)).setText("SDO");
		((EditText) login.findViewById(R.id.txtsdocode)).setText(sdoCode);
		((EditText) login.findViewById(R.id.txtsdolocation)).setText("Mysuru");
		login.findViewById(R.id.btnlogin).performClick();
		// Robolectric records the started intent instead of launching it; open builds
		// MessagingActivity from this intent.
		return shadowOf(login).getNextStartedActivity();
	}

	static MessagingActivity open(String sdoCode) {
		return Robolectric.buildActivity(MessagingActivity.class, signIn(sdoCode)).setup().get();
	}

	/** Opens the messaging screen and waits for its MR list. */
	static ListView loaded(MessagingActivity activity) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Up to 500 rounds of 20 ms, about 10 seconds. Idling the main looper runs whatever the
		// background work posted, including setting the adapter.
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("MR list loaded", list.getAdapter() != null);
		return list;
	}

	/** Waits for the dialog that a background request ends with and gives its message. */
	static String awaitDialog() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog subclass, so it is skipped here, leaving only the
			// dialog a request ends with.
			if (dialog != null && !(dialog instanceof ProgressDialog)) {
				return shadowOf(dialog).getMessage().toString();
			}
			Thread.sleep(20);
		}
		fail("no dialog");
		// fail throws AssertionError, so this return only satisfies Java's rule that the method
		// returns a value.
		return null;
	}

	static void clickSend(MessagingActivity activity, String title, String body) {
		((EditText) activity.findViewById(R.id.titleofmessagetxt)).setText(title);
		((EditText) activity.findViewById(R.id.bodyofmessagetxt)).setText(body);
		activity.findViewById(R.id.btnsend).performClick();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String fields(MessagingActivity activity) {
		View screen = activity.getWindow().getDecorView();
		// Joined with "|", so "|" means both fields are empty, as the tests expect after a
		// successful send.
		return text(screen, R.id.titleofmessagetxt) + "|" + text(screen, R.id.bodyofmessagetxt);
	}

	static JSONArray outbox() throws Exception {
		// Opens the same mrwisebilling.db file the app writes, through the chained open().
		DBMrWiseBilling db = new DBMrWiseBilling(RuntimeEnvironment.getApplication()).open();
		JSONArray messages = db.getAllOutboxMessages();
		db.close();
		return messages;
	}

	@Test
	public void signInOpensMessagingWithTheSessionValues() {
		Intent next = signIn("S101");
		assertEquals(MessagingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Rajesh|SDO|S101|Mysuru", Login.userName + "|" + Login.userDesignation + "|" + Login.sdoCode + "|" + Login.sdoLocation);
	}

	@Test
	public void loadStoresTheSdosMrsAndSkipsARowWithANonNumericCount() throws Exception {
		ListView list = loaded(open("S101"));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Anil Rao-MR12", ((CheckBox) list.getAdapter().getView(1, null, list)).getText().toString());
		// Opened read-only and directly, so the stored columns are checked without going through
		// the app's helper.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mrwisebilling.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor rows = db.rawQuery("SELECT MRCODE, SDOCODE, UNBILLED, UNBILLEDDAY, BILLEDDAY, MRQUALIFICATION FROM MRWISEBILLING ORDER BY rowid", null);
		StringBuilder stored = new StringBuilder();
		while (rows.moveToNext()) {
			for (int i = 0; i < 6; i++) {
				// i < 5 puts a comma between the six columns and a semicolon after the last,
				// giving "MR11,S101,25,3,7,SSLC;" for the first row.
				stored.append(rows.getString(i)).append(i < 5 ? "," : ";");
			}
		}
		db.close();
		assertEquals("MR11,S101,25,3,7,SSLC;MR12,S101,0,0,10,Diploma i;MR13,S101,48,6,2,-;", stored.toString());
	}

	@Test
	public void loadErrorsShowADialogAndCloseTheScreen() throws Exception {
		// No data row has sdocode S999, so the server replies "NoData".
		MessagingActivity activity = open("S999");
		assertEquals("No Data Found For This SDO", awaitDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// With the server stopped, the connection fails and SendRequest throws, for which the test
		// expects a different message.
		server.stop();
		open("S101");
		assertEquals("Unable To Get Billing Progress", awaitDialog());
	}

	@Test
	public void sendToAllReachesEveryMrAndKeepsItInTheOutbox() throws Exception {
		MessagingActivity activity = open("S101");
		loaded(activity);
		// The send-to-all box; the test expects it to hide the MR list.
		activity.findViewById(R.id.checkBox1).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
		// An empty title is expected to be rejected with a toast before any request is made.
		clickSend(activity, "", "Finish by Friday");
		assertEquals("Message Title and Message Body are mandatory", ShadowToast.getTextOfLatestToast());

		clickSend(activity, "Meter reading", "Finish by Friday");
		assertEquals("Message Sent Successfully !", awaitDialog());
		// Every loaded MR, in load order, arrives as a JSON string in the mrarray field.
		assertEquals("[{\"name\":\"Ravi Kumar\",\"mrcode\":\"MR11\"},{\"name\":\"Anil Rao\",\"mrcode\":\"MR12\"},{\"name\":\"Suma Devi\",\"mrcode\":\"MR13\"}]",
				server.messages.get(0).getString("mrarray"));
		assertEquals("Rajesh", server.messages.get(0).getString("sendername"));
		assertEquals(1, outbox().length());
		assertEquals("|", fields(activity));

		// A later load that gets no JSON leaves no list, so a send-to-all reaches nobody.
		String serverUrl = SendRequest.serverUrl;
		// The extra path segment falls to the server's default case, which answers with a 404 HTML
		// page instead of JSON.
		SendRequest.serverUrl = serverUrl + "missing/";
		MessagingActivity unloaded = open("S101");
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Waits for the progress dialog to close, since this load is expected to end without a
		// list.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		SendRequest.serverUrl = serverUrl;
		unloaded.findViewById(R.id.checkBox1).performClick();
		clickSend(unloaded, "Meter reading", "Finish by Friday");
		assertEquals("Select atleast one receipient to continue sending message .", ShadowToast.getTextOfLatestToast());
		// The count is still one, so the second send never reached the server.
		assertEquals(1, server.messages.size());
	}

	@Test
	public void sendToPickedReachesOnlyTheTickedMrs() throws Exception {
		MessagingActivity activity = open("S101");
		ListView list = loaded(activity);
		clickSend(activity, "Meter reading", "Finish by Friday");
		assertEquals("Select atleast one receipient to continue sending message .", ShadowToast.getTextOfLatestToast());

		list.getAdapter().getView(0, null, list).performClick();
		list.getAdapter().getView(2, null, list).performClick();
		// getView builds a new row each time, but row 0's restored tick makes this click untick
		// it, leaving only the third MR.
		list.getAdapter().getView(0, null, list).performClick();
		clickSend(activity, "Meter reading", "Finish by Friday");
		assertEquals("Message Sent Successfully !", awaitDialog());
		assertEquals("[{\"name\":\"Suma Devi\",\"mrcode\":\"MR13\"}]", server.messages.get(0).getString("mrarray"));
	}

	@Test
	public void failedSendsKeepTheFieldsAndNoOutboxRow() throws Exception {
		MessagingActivity activity = open("S101");
		loaded(activity);
		activity.findViewById(R.id.checkBox1).performClick();
		String serverUrl = SendRequest.serverUrl;
		// The send now gets the 404 HTML page, which the test expects to end in the generic error
		// dialog.
		SendRequest.serverUrl = serverUrl + "missing/";
		clickSend(activity, "Meter reading", "Finish by Friday");
		assertEquals("Some Error occured while doing this.", awaitDialog());

		SendRequest.serverUrl = serverUrl;
		// The fields were kept after the failure, so clicking send alone resends the same title
		// and body.
		activity.findViewById(R.id.btnsend).performClick();
		assertEquals("Message Sent Successfully !", awaitDialog());
		server.stop();
		clickSend(activity, "Second", "Not sent");
		assertEquals("Unable To Post Data", awaitDialog());
		// Still only the earlier successful message: the failed send wrote no outbox row and kept
		// the fields.
		assertEquals(1, outbox().length());
		assertEquals("Second|Not sent", fields(activity));
	}

	@Test
	public void outboxListsTheSentMessage() throws Exception {
		MessagingActivity activity = open("S101");
		ListView list = loaded(activity);
		list.getAdapter().getView(0, null, list).performClick();
		list.getAdapter().getView(1, null, list).performClick();
		clickSend(activity, "Meter reading", "Finish by Friday");
		awaitDialog();

		shadowOf(activity).clickMenuItem(R.id.btn_outbox);
		// The menu click only records the intent, so the outbox screen is built from it here.
		AllMessagesActivity outbox = Robolectric.buildActivity(AllMessagesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView messages = (ListView) outbox.findViewById(R.id.messagelist);
		View row = messages.getAdapter().getView(0, null, messages);
		// The test expects the receiver text to be the ticked MRs as "name-code" pairs, each
		// preceded by a space.
		assertEquals(" Ravi Kumar-MR11 Anil Rao-MR12|Meter reading|Finish by Friday",
				text(row, R.id.txtDesignation) + "|" + text(row, R.id.txtTitle) + "|" + text(row, R.id.txtMessage));
		row.performClick();
		assertEquals("Message Details", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void backClosesTheMessagingScreen() throws Exception {
		MessagingActivity activity = open("S101");
		loaded(activity);
		shadowOf(activity).clickMenuItem(R.id.btn_back);
		assertTrue(activity.isFinishing());
	}
}
