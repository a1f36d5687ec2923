// A stand-in for the IP camera, not the device itself: for a path ending in snapshot.html it
// asks for HTTP Basic credentials, then streams frames that it draws (JPGS, length, JPEG, JPGE);
// PTZCONTROL=LEFT|RIGHT|UP|DOWN moves the mark in its pictures.
// Run: java stubs/WebCam.java PORT USER PASSWORD
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class WebCam {

	static final int WIDTH = 160, HEIGHT = 120, STEP = 10;

	final HttpServer server;
	// the pan/tilt position, where the mark is drawn
	volatile int x = WIDTH / 2, y = HEIGHT / 2;

	WebCam(int port, String user, String password) throws IOException {
		String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				if (!exchange.getRequestURI().getPath().endsWith("snapshot.html")) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.sendResponseHeaders(401, -1);
					return;
				}
				String query = exchange.getRequestURI().getQuery();
				if (query != null && query.startsWith("PTZCONTROL="))
					move(query.substring(11));
				exchange.sendResponseHeaders(200, 0);
				DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
				for (int n = 1; ; n++) {
					Thread.sleep(200);
					byte[] jpeg = frame(n);
					out.writeBytes("JPGS");
					out.writeInt(jpeg.length);
					out.write(jpeg);
					out.writeBytes("JPGE");
					out.flush();
				}
			} catch (IOException | InterruptedException e) {
				// the client went
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	void move(String direction) {
		System.out.println("PTZCONTROL=" + direction);
		if (direction.equals("LEFT"))
			x -= STEP;
		else if (direction.equals("RIGHT"))
			x += STEP;
		else if (direction.equals("UP"))
			y -= STEP;
		else if (direction.equals("DOWN"))
			y += STEP;
	}

	byte[] frame(int n) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillOval(x - 8, y - 8, 16, 16);
		g.setColor(Color.WHITE);
		g.drawString("frame " + n, 4, 14);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		new WebCam(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("web-cam on http://localhost:" + args[0] + "/ for " + args[1]);
	}
}
