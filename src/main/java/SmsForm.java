import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsForm extends Form implements CommandListener {
	/**
	 * Phone-number input, up to 64 characters; its text becomes the SMS address on send and the
	 * "tel:" target on dial.
	 */
	private TextField numberField;
	private TextField textField;

	public SmsForm() {
		super(Strings.values[50]);
		numberField = new TextField(Strings.values[212], null, 64, TextField.PHONENUMBER);
		// Message body, limited to 100 characters and prefilled with a string from the shared
		// table.
		textField = new TextField(Strings.values[213], Strings.values[277], 100, TextField.ANY);
		
		this.append(numberField);
		this.append(textField);
		addCommand(new Command(Strings.values[214], Command.OK, 0));
		addCommand(new Command(Strings.values[215], Command.HELP, 0));
		addCommand(new Command(Strings.values[3], Command.CANCEL, 1));
		setCommandListener(this);
	}
	
	/**
	 * OK sends the SMS on a thread of its own, so that the event thread stays free for the
	 * platform's permission prompt, and HELP dials the entered number; every command, CANCEL
	 * included, then goes back to the previous screen.
	 */
	public final void commandAction(Command command, Displayable screen) {
		if (command.getCommandType() == Command.OK) {
			// Both strings are read here, at the moment OK is pressed, and handed to the thread as
			// finals.
			final String number = numberField.getString(), text = textField.getString();
			new Thread() {
				public void run() {
					sendSms(number, text);
				}
			}.start();
		} else if (command.getCommandType() == Command.HELP) {
			try {
				TTPod.getInstance().platformRequest("tel:" + numberField.getString());
			} catch (Exception e) {
			} 
		}
		// Runs at once, without waiting for the send thread, so the previous screen returns while
		// sending may still be in progress.
		DisplayManager.getDisplay().goBack();
	}

	/**
	 * Sends the message synchronously on the calling thread; errors from open, build or send are
	 * dropped without notice.
	 */
	public static void sendSms(String number, String text) {
		MessageConnection smsSender = null;
		String addr = "sms://" + number;
		try {
				smsSender = (MessageConnection)Connector.open(addr);
				TextMessage textMessage =
						(TextMessage)smsSender.newMessage(MessageConnection.TEXT_MESSAGE);
				textMessage.setPayloadText(text);
				smsSender.send(textMessage);
	  } catch (Exception e) {    
	  } finally {
	    try {
				// If open failed, smsSender is still null and this call throws, which the empty
				// catch absorbs.
				smsSender.close();
			} catch (Exception e) {				
			}
	  }
	}

}
