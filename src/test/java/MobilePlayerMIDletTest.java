/*
 * Drives the MIDlet inside headless MicroEmulator as a user would, against a local WebCam HTTP
 * server that checks Basic credentials and streams frames. start launches the emulator once for
 * every test and opens the camera on a free port. After each test, stop presses Stop if a player
 * exists. The tests reach package-visible fields of the MIDlet, poll with await instead of
 * sleeping for fixed times, and share one RecordStore and one camera, so the saved address and the
 * camera position carry over between tests.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** What a user does, through MobilePlayerMIDlet in MicroEmulator and the stand-in web-cam. */
public class MobilePlayerMIDletTest {

	/**
	 * Static because the emulator, the display and the camera are set up once for the whole class.
	 */
	static MobilePlayerMIDlet midlet;
	static Display display;
	static int port;
	static WebCam cam;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the emulator starts so that AWT runs without a screen.
		System.setProperty("java.awt.headless", "true");
		// With the system class loader, the MIDlet the emulator loads is the same class the test
		// sees, so the cast and field accesses work.
		Headless.main(new String[] {"--appclassloader", "system", "MobilePlayerMIDlet"});
		midlet = (MobilePlayerMIDlet) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		// The port is free only after freePort returns, and the camera binds it right afterwards.
		port = freePort();
		cam = new WebCam(port, "admin", "secret");
	}

	@After
	public void stop() {
		// The current displayable is passed only as the command's source.
		if (midlet.player != null)
			midlet.commandAction(midlet.cmdStop, display.getCurrent());
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick any free port, and the socket closes on return, so the tests
		// also use this number as an address where nothing listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 12 s and fails with "timed out" once that time has passed.
		for (long end = System.currentTimeMillis() + 12000; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	static void awaitShown(Displayable d) throws InterruptedException {
		await(() -> display.getCurrent() == d);
	}

	static void connect(String url, String userName, String password) {
		midlet.tfUrl.setString(url);
		midlet.tfUserName.setString(userName);
		midlet.tfPassword.setString(password);
		midlet.commandAction(midlet.cmdConnect, midlet.formEditAddress);
	}

	static void awaitNewFrame() throws InterruptedException {
		// Compares references, so a new frame means the receiver has replaced jpegImage with
		// another Image object.
		Image first = midlet.jpegReceiver.jpegImage;
		await(() -> midlet.jpegReceiver.jpegImage != first);
	}

	@Test
	public void startShowsTheForm() throws Exception {
		Form form = midlet.formEditAddress;
		awaitShown(form);
		assertEquals(3, form.size());
		assertEquals("URL", form.get(0).getLabel());
		assertEquals("User name", form.get(1).getLabel());
		// The PASSWORD flag is masked out, since the constraints may carry other bits as well.
		assertEquals(TextField.PASSWORD, ((TextField) form.get(2)).getConstraints() & TextField.PASSWORD);
		// getCommands is reached by reflection with setAccessible.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector<?> shown = (Vector<?>) commands.invoke(form);
		assertTrue(shown.contains(midlet.cmdConnect) && shown.contains(midlet.cmdExit));
	}

	@Test
	public void connectRemembersTheAddress() throws Exception {
		// Nothing listens on this first port, yet the address is still saved, and the second
		// connect must overwrite that record rather than add a second one.
		connect("http://localhost:" + freePort() + "/", "first", "first");
		connect("http://localhost:" + port + "/", "admin", "secret");
		RecordStore rs = RecordStore.openRecordStore("address", false);
		assertEquals(1, rs.getNumRecords());
		// A fresh Address_Item and blanked fields make sure the values read back come from the
		// store.
		midlet.address = new Address_Item();
		midlet.tfUrl.setString("");
		midlet.tfPassword.setString("");
		midlet.readAddress();
		assertEquals("http://localhost:" + port + "/", midlet.tfUrl.getString());
		assertEquals("admin", midlet.tfUserName.getString());
		assertEquals("secret", midlet.tfPassword.getString());
	}

	@Test
	public void stopOnTheWaitCanvasBringsBackTheForm() throws Exception {
		// No server listens on this port, so the wait canvas is expected, where Stop is then
		// pressed.
		connect("http://localhost:" + freePort() + "/snapshot.html", "admin", "secret");
		awaitShown(midlet.waitCanvas);
		midlet.commandAction(midlet.cmdStop, midlet.waitCanvas);
		awaitShown(midlet.formEditAddress);
		Field receiveThread = MobilePlayer.class.getDeclaredField("receiveThread");
		receiveThread.setAccessible(true);
		// The private receiveThread must already have ended once the form is back.
		assertFalse(((Thread) receiveThread.get(midlet.player)).isAlive());
	}

	@Test
	public void base64EncodePadsLikeJava() {
		// Taking one, two and then three of these bytes covers the two-pad, one-pad and full-group
		// cases, and the bytes are chosen so that the output uses '+' and '/'.
		byte[] in = {(byte) 0xfb, (byte) 0xff, 0x3e};
		for (int n = 1; n <= 3; n++) {
			byte[] part = java.util.Arrays.copyOf(in, n);
			assertEquals(Base64.getEncoder().encodeToString(part), JPEGReceiver.base64Encode(part));
		}
	}

	@Test
	public void viewShowsTheCamerasPictures() throws Exception {
		connect("http://localhost:" + port, "admin", "secret");
		// While this lock is held, PaintCanvas.paint cannot read the receiver's image.
		synchronized (midlet.paintCanvas.syncObj) {
			awaitShown(midlet.waitCanvas);
		}
		awaitShown(midlet.paintCanvas);
		// The first picture must have the camera's 160 by 120 size.
		assertEquals(WebCam.WIDTH, midlet.jpegReceiver.jpegImage.getWidth());
		assertEquals(WebCam.HEIGHT, midlet.jpegReceiver.jpegImage.getHeight());
		awaitNewFrame();
	}

	@Test
	public void refusedConnectionsAlertAndGoBackToTheForm() throws Exception {
		// A wrong password gets a 401 and index.html gets a 404 from the camera, and each case
		// expects its own alert text.
		String[][] cases = {{"snapshot.html", "wrong", "Unauthorized"}, {"index.html", "secret", "Connect failed"}};
		for (String[] c : cases) {
			connect("http://localhost:" + port + "/" + c[0], "admin", c[1]);
			// The alert is awaited by its type, and its text is checked before the form comes
			// back.
			await(() -> display.getCurrent() instanceof Alert);
			assertEquals(c[2], ((Alert) display.getCurrent()).getString());
			awaitShown(midlet.formEditAddress);
		}
	}

	@Test
	public void arrowKeysPanAndTiltTheCamera() throws Exception {
		connect("http://localhost:" + port + "/snapshot.html", "admin", "secret");
		PaintCanvas canvas = midlet.paintCanvas;
		awaitShown(canvas);
		// Each row holds a game action and then the expected change of x and y in STEP units, so
		// LEFT moves x by -10.
		int[][] keys = {{Canvas.LEFT, -1, 0}, {Canvas.RIGHT, 1, 0}, {Canvas.UP, 0, -1}, {Canvas.DOWN, 0, 1}};
		for (int[] key : keys) {
			// The expected position is built from the camera's current one, since earlier tests
			// may have moved it.
			int x = cam.x + key[1] * WebCam.STEP, y = cam.y + key[2] * WebCam.STEP;
			canvas.keyPressed(canvas.getKeyCode(key[0]));
			await(() -> cam.x == x && cam.y == y);
			awaitNewFrame();
		}
	}

	@Test
	public void reconnectsWhenTheCameraComesBack() throws Exception {
		connect("http://localhost:" + port + "/snapshot.html", "admin", "secret");
		awaitShown(midlet.paintCanvas);
		// Stopping the server cuts the stream, and the MIDlet is expected to go back to the wait
		// canvas.
		cam.server.stop(0);
		awaitShown(midlet.waitCanvas);
		// A new server opens on the same port, and the player must reconnect by itself and show
		// new frames.
		cam = new WebCam(port, "admin", "secret");
		awaitShown(midlet.paintCanvas);
		awaitNewFrame();
	}
}
