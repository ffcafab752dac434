/*
 * Tests the SMS form: show puts a plain form on screen, then the SMS form, checks its default text
 * from Strings.values[277] and fills in a number and a text; press fires a command of one type and
 * returns what it printed. In each case the display goes back to the earlier form.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SmsFormTest {
	private TTPod midlet;
	private Form before;

	private SmsForm show(String number) throws Exception {
		midlet = Host.midlet();
		before = new Form("before");
		DisplayManager.getDisplay().setScreen(before);
		assertSame(before, Host.current(midlet));
		SmsForm form = new SmsForm();
		DisplayManager.getDisplay().setScreen(form);
		assertSame(form, Host.current(midlet));
		assertEquals(Strings.values[277], ((TextField) form.get(1)).getString());
		((TextField) form.get(0)).setString(number);
		((TextField) form.get(1)).setString("hello");
		return form;
	}

	private String press(SmsForm form, int type) throws Exception {
		return Host.out(() -> {
			// Only the type counts here; label and priority stay empty and 0.
			form.commandAction(new Command("", type, 0), form);
			return null;
		}).trim();
	}

	@Test
	public void okSendsTheTextToTheNumberOffTheCallersThreadThenGoesBack() throws Exception {
		SmsForm form = show("5550100");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out, network = new PrintStream(bytes, true);
		System.setOut(network);
		try {
			// While the network holds the message, the command still returns.
			synchronized (network) {
				Thread press = new Thread(() -> form.commandAction(new Command("", Command.OK, 0), form));
				press.start();
				press.join(10000);
				assertFalse(press.isAlive());
			}
			Host.waitUntil(() -> bytes.size() > 0, 10000);
		} finally {
			System.setOut(out);
		}
		assertEquals("SMS to sms://5550100: hello", bytes.toString().trim());
		assertSame(before, Host.current(midlet));
	}

	@Test
	public void helpDialsTheNumberThenGoesBack() throws Exception {
		SmsForm form = show("5550100");
		assertEquals("", press(form, Command.HELP));
		// Help passes tel: and the number to the platform request and prints nothing.
		assertEquals("tel:5550100", Host.platformRequest);
		assertSame(before, Host.current(midlet));
	}

	@Test
	public void cancelAndAnEmptyNumberSendNothing() throws Exception {
		assertEquals("", press(show("5550100"), Command.CANCEL));
		assertSame(before, Host.current(midlet));
		assertEquals("", press(show(""), Command.OK));
		assertSame(before, Host.current(midlet));
	}
}
