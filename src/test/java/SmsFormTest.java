import static org.junit.Assert.*;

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
			form.commandAction(new Command("", type, 0), form);
			return null;
		}).trim();
	}

	@Test
	public void okSendsTheTextToTheNumberThenGoesBack() throws Exception {
		SmsForm form = show("5550100");
		assertEquals("SMS to sms://5550100: hello", press(form, Command.OK));
		assertSame(before, Host.current(midlet));
	}

	@Test
	public void helpDialsTheNumberThenGoesBack() throws Exception {
		SmsForm form = show("5550100");
		assertEquals("", press(form, Command.HELP));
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
