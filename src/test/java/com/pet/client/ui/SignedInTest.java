package com.pet.client.ui;

import static com.pet.client.ui.StartTest.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.pet.client.PetApplication;
import com.pet.client.service.ClientService;
import com.pet.client.service.ClientServiceTest;
import com.quarafen.core.XmppJobsTest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Ann signs in to the app from its start with the backend's service running; Ben is on another
 * phone.
 */
public abstract class SignedInTest {

	static final String DOMAIN = "pet.example";

	final PetApplication app = (PetApplication) RuntimeEnvironment.getApplication();
	final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	ServiceController<ClientService> service;
	XMPPTCPConnection ben;
	String a;
	String b;

	/** The storage card is in, and the service that the application asks for runs. */
	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = StartTest.startService(app);
	}

	@After
	public void stop() throws Exception {
		StartTest.closeAndSignOut();
		if (ben != null && ben.isConnected()) {
			ben.disconnect();
		}
		service.destroy();
	}

	/** Ann signs in and reaches the Chats tab; Ben is online on another phone. */
	Activity signedInWithBenOnline() throws Exception {
		a = XmppJobsTest.register("Ann", "pw");
		b = XmppJobsTest.register("Ben", "pw");
		Activity home = next(StartTest.signIn(a, "pw"));
		XmppJobsTest.signedIn();
		ben = XmppJobsTest.peer(b, "pw", events);
		return home;
	}

	/** Ann, signed in with Ben online, opens a tab of the home screen. */
	Activity onTab(Activity home, int tab) {
		home.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** The same, Ben having accepted Ann as a friend. */
	Activity chats() throws Exception {
		Activity home = signedInWithBenOnline();
		ClientServiceTest.befriend(a, b, ben);
		return home;
	}

	/** The next message (a text, or a file's name) that reaches Ben's phone. */
	Message toBen() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object o = events.poll(200, TimeUnit.MILLISECONDS);
			if (o instanceof Message && (((Message) o).getBody() != null || JivePropertiesManager.getProperty((Message) o, "filechat") != null)) {
				return (Message) o;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no message");
	}
}
