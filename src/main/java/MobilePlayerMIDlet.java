/*
 * Shows a form for a web-cam URL, user name and password, keeps that address in one RMS record,
 * and on Connect builds a new JPEGReceiver, PaintCanvas and MobilePlayer and hands the address to
 * the player. startApp must run first: it gets the display, builds the form and the shared
 * WaitCanvas, and fills the form from the store. Stop is attached to both canvases and returns to
 * the form, while Exit stops any player and ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** the MIDlet: edit the web-cam's address, connect, watch and stop */
public class MobilePlayerMIDlet extends MIDlet implements CommandListener {

	// the RecordStore that keeps the saved address
	private static final String STORE = "address";

	/** display */
	private Display display;
	/** the "edit address" form */
	Form formEditAddress;
	/**
	 * Package-visible because the test sets and reads these fields directly; the URL field holds
	 * at most 256 characters and the other two at most 64.
	 */
	TextField tfUrl = new TextField("URL", "", 256, TextField.URL);
	TextField tfUserName = new TextField("User name", "", 64, TextField.ANY);
	TextField tfPassword = new TextField("Password", "", 64, TextField.PASSWORD);
	/**
	 * Connect and Exit go on the form, while Stop goes only on the wait and paint canvases.
	 */
	Command cmdConnect = new Command("Connect", Command.OK, 1);
	Command cmdExit = new Command("Exit", Command.EXIT, 2);
	Command cmdStop = new Command("Stop", Command.STOP, 1);
	/** the address the user saved */
	Address_Item address = new Address_Item();

	WaitCanvas waitCanvas;
	JPEGReceiver jpegReceiver;
	PaintCanvas paintCanvas;
	MobilePlayer player;

	protected void startApp() {
		// The form also serves as the first-start flag, so a later startApp only shows the form
		// again, without rebuilding it or rereading the store.
		if (formEditAddress == null) {
			display = Display.getDisplay(this);
			formEditAddress = new Form("Web-cam address");
			formEditAddress.append(tfUrl);
			formEditAddress.append(tfUserName);
			formEditAddress.append(tfPassword);
			formEditAddress.addCommand(cmdConnect);
			formEditAddress.addCommand(cmdExit);
			formEditAddress.setCommandListener(this);
			waitCanvas = new WaitCanvas();
			waitCanvas.addCommand(cmdStop);
			waitCanvas.setCommandListener(this);
			readAddress();
		}
		display.setCurrent(formEditAddress);
	}

	/** fill the form with the address saved in the RecordStore */
	void readAddress() {
		try {
			// Passing true creates the store on the first run, and the enumeration then simply
			// finds no record.
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Only the first record is read, and its id is kept so that saveAddress replaces that
			// record instead of adding another.
			if (re.hasNextElement()) {
				int id = re.nextRecordId();
				address.changeFromByteArray(rs.getRecord(id), address);
				address.setRecordID(id);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// Any store or decoding failure is printed and ignored, and the fields then show
			// whatever address already holds.
			System.out.println("read address exception");
		}
		tfUrl.setString(address.strUrl);
		tfUserName.setString(address.strUserName);
		tfPassword.setString(address.strPassword);
	}

	/** save the form's address to the RecordStore */
	private void saveAddress() {
		address.write(tfUrl.getString(), tfUserName.getString(),
				tfPassword.getString());
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			byte[] data = address.changeToByteArray();
			// A negative id means nothing is stored yet, so a record is added and its id is
			// remembered; after that the same record is overwritten.
			if (address.getRecordID() < 0)
				address.setRecordID(rs.addRecord(data, 0, data.length));
			else
				rs.setRecord(address.getRecordID(), data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("save address exception");
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == cmdConnect) {
			saveAddress();
			// Any running player is stopped before its receiver and canvas are replaced by new
			// ones.
			if (player != null)
				player.Stop();
			jpegReceiver = new JPEGReceiver(display, formEditAddress);
			paintCanvas = new PaintCanvas(jpegReceiver);
			paintCanvas.addCommand(cmdStop);
			paintCanvas.setCommandListener(this);
			player = new MobilePlayer(display, waitCanvas, jpegReceiver, paintCanvas);
			// The address here holds the values that saveAddress has just copied from the form.
			player.LoadURL(address.strUrl, address.strUserName,
					address.strPassword);
		} else if (c == cmdStop) {
			player.Stop();
			display.setCurrent(formEditAddress);
		} else if (c == cmdExit) {
			// The MIDP platform does not call destroyApp after notifyDestroyed, so it is called
			// here first to stop the player.
			destroyApp(true);
			notifyDestroyed();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (player != null)
			player.Stop();
	}
}
