/*
 * Starts MicroEmulator headless and a local HTTP server once for the class; each test then calls
 * MEUtil's static methods directly. The server picks its reply from the request path: paths ending
 * in .json get a UTF-8 JSON body and all others get a 3x2 PNG built from PIXELS. Paths starting
 * with /missing get 404 and paths starting with /created get 201. Record stores persist in the
 * emulator across tests, and each test uses a different store name.
 */
package com.ixtenix.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Runs MEUtil's jobs inside MicroEmulator, with HTTP served from 127.0.0.1. */
public class MEUtilTest {
	
	/** The MIDlet that brings the emulator up; the tests call MEUtil themselves. */
	public static class IdleMIDlet extends MIDlet {
		protected void startApp(){
		}
		protected void pauseApp(){
		}
		protected void destroyApp(boolean unconditional){
		}
	}
	
	/**
	 * The server expects this after "Basic " in the Authorization header, and tests pass it to
	 * MEUtil as the auth argument.
	 */
	static final String AUTH = "dXNlcjpwYXNz";
	/**
	 * Row-major ARGB values of the 3x2 test image. All of them are fully opaque, so they come back
	 * unchanged after the TYPE_INT_RGB PNG round trip.
	 */
	static final int[] PIXELS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF808080};
	static byte[] png;
	static HttpServer server;
	static String base;
	
	@BeforeClass
	public static void start() throws Exception {
		// The emulator is brought up before anything else, so the MIDP record store, image and
		// font classes the tests use have a running environment.
		org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", IdleMIDlet.class.getName()});
		BufferedImage bi = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, 3, 2, PIXELS, 0, 3);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", os);
		png = os.toByteArray();
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			boolean json = path.endsWith(".json");
			byte[] body = json ? "{\"name\":\"Zoë ☃\"}".getBytes("UTF-8") : png;
			int rc = path.startsWith("/missing") ? 404 : path.startsWith("/created") ? 201 : 200;
			// Both headers must match, and a mismatch overrides 404 or 201. For example,
			// /data.json sent with a null auth gets 401.
			if(!(json ? "application/json" : "image/png").equals(ex.getRequestHeaders().getFirst("Accept"))
					|| !("Basic "+AUTH).equals(ex.getRequestHeaders().getFirst("Authorization")))
				rc = 401;
			// Status 400 and above sends -1, meaning no body, so only the 200 and 201 replies
			// carry one.
			ex.sendResponseHeaders(rc, rc >= 400 ? -1 : body.length);
			if(rc < 400){
				OutputStream out = ex.getResponseBody();
				out.write(body);
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:"+server.getAddress().getPort();
	}
	
	@AfterClass
	public static void stop(){
		server.stop(0);
	}
	
	/**
	 * listRecordStores returns null when the MIDlet has no stores at all, hence the null check.
	 */
	static boolean exists(String dbName){
		String[] names = RecordStore.listRecordStores();
		return names != null && Arrays.asList(names).contains(dbName);
	}
	
	/**
	 * Passing the width as scanlength packs rows densely, so index = row*width + column.
	 */
	static int[] rgb(Image img){
		int[] data = new int[img.getWidth()*img.getHeight()];
		img.getRGB(data, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return data;
	}
	
	/**
	 * Opaque pixels that differ by index, so a resize test can tell which source pixel landed
	 * where.
	 */
	static Image source(int w, int h){
		int[] data = new int[w*h];
		for (int i = 0; i < data.length; i++) {
			data[i] = 0xFF000000 | (i*0x1F3B57);
		}
		return Image.createRGBImage(data, w, h, false);
	}
	
	static void assertImage(Image img, int w, int h, int[] expected){
		assertEquals(w, img.getWidth());
		assertEquals(h, img.getHeight());
		assertArrayEquals(expected, rgb(img));
	}
	
	@Test
	public void localeKeepsTheLanguage(){
		// Only the language before the hyphen is kept: fr-FR gives fr, while en has no region and
		// stays en.
		System.setProperty("microedition.locale", "fr-FR");
		assertEquals("fr", MEUtil.getLocale());
		System.setProperty("microedition.locale", "en");
		assertEquals("en", MEUtil.getLocale());
	}
	
	@Test
	public void stringStoreKeepsOneRecord() throws Exception {
		// A store that was never written reads as null.
		assertNull(MEUtil.readStringFromDB("strings"));
		MEUtil.writeStringToDB("strings", "first");
		MEUtil.writeStringToDB("strings", "Grüße ☃");
		assertEquals("Grüße ☃", MEUtil.readStringFromDB("strings"));
		// The second write replaced the first rather than adding a record.
		RecordStore store = MEUtil.openDB("strings");
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}
	
	@Test
	public void streamStoreReadsBackAnImage(){
		assertNull(MEUtil.readImageFromDB("stream"));
		MEUtil.writeInputStreamToDB("stream", new ByteArrayInputStream(png));
		assertImage(MEUtil.readImageFromDB("stream"), 3, 2, PIXELS);
	}
	
	@Test
	public void deleteRemovesTheStore(){
		MEUtil.writeStringToDB("gone", "x");
		assertTrue(exists("gone"));
		MEUtil.deleteDB("gone");
		assertFalse(exists("gone"));
		// Deleting a store that no longer exists must not throw.
		MEUtil.deleteDB("gone");
	}
	
	@Test
	public void lastModifiedOfMissingStoreIsZero(){
		// Asking for the date of an absent store gives 0 and must not create the store.
		assertEquals(0, MEUtil.getDBLastModified("dated"));
		assertFalse(exists("dated"));
		MEUtil.writeStringToDB("dated", "x");
		assertTrue(MEUtil.getDBLastModified("dated") > 0);
	}
	
	@Test
	public void downloadJSONSendsAuthAndReadsUTF8(){
		assertEquals("{\"name\":\"Zoë ☃\"}", MEUtil.downloadJSON(base+"/data.json", AUTH));
		// A missing auth gets 401 and a missing path gets 404, and both come back as null.
		assertNull(MEUtil.downloadJSON(base+"/data.json", null));
		assertNull(MEUtil.downloadJSON(base+"/missing.json", AUTH));
	}
	
	@Test
	public void downloadJSONClosesTheConnectionOnAnErrorStatus() throws Exception {
		// A bare socket lets the test send a malformed reply that HttpServer would not produce.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> MEUtil.downloadJSON("http://127.0.0.1:"+ss.getLocalPort()+"/error.json", AUTH)).start();
		Socket s = ss.accept();
		s.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		// Reads the request headers up to the blank line that ends them.
		while (in.readLine().length() > 0) {
		}
		// Content-Length promises 100 bytes but only 5 follow.
		s.getOutputStream().write("HTTP/1.1 500 Error\r\nConnection: close\r\nContent-Length: 100\r\n\r\nerror".getBytes("ISO-8859-1"));
		// The body is cut short, so only a closed connection ends the read.
		assertEquals(-1, in.read());
		s.close();
		ss.close();
	}
	
	@Test
	public void downloadImageAcceptsOnly200(){
		assertImage(MEUtil.downloadImage(base+"/image.png", AUTH), 3, 2, PIXELS);
		// An empty URL fails and yields null, and a 201 is rejected even though the server sends a
		// PNG body with it.
		assertNull(MEUtil.downloadImage("", AUTH));
		assertNull(MEUtil.downloadImage(base+"/created.png", AUTH));
	}
	
	@Test
	public void downloadImageToDBStoresTheBody(){
		MEUtil.downloadImageToDB(base+"/image.png", AUTH, "downloaded");
		assertImage(MEUtil.readImageFromDB("downloaded"), 3, 2, PIXELS);
		// Neither a failed request nor a non-200 status may create the target store.
		MEUtil.downloadImageToDB("", AUTH, "nothing");
		MEUtil.downloadImageToDB(base+"/created.png", AUTH, "nothing");
		assertFalse(exists("nothing"));
	}
	
	@Test
	public void resizeSamplesSourceCentres(){
		// In a 4x4 source, indexes 5, 7, 13 and 15 are (column, row) (1,1), (3,1), (1,3) and
		// (3,3).
		Image src = source(4, 4);
		int[] s = rgb(src);
		// Steps of 2.0 starting at 1.0 pick source columns and rows 1 and 3.
		assertImage(MEUtil.resizeImage(src, 2, 2), 2, 2, new int[]{s[5], s[7], s[13], s[15]});
	}
	
	@Test
	public void resizeAspectRatioFitsLandscapeAndPortrait(){
		Image landscape = source(4, 2);
		int[] s = rgb(landscape);
		// A 4x2 image in a 2x2 box becomes 2x1, sampling row 1 at columns 1 and 3, which is
		// indexes 5 and 7. The portrait case samples column 1 at rows 1 and 3, which in a 2-wide
		// image is indexes 3 and 7.
		assertImage(MEUtil.resizeImageAspectRatio(landscape, 2, 2), 2, 1, new int[]{s[5], s[7]});
		Image portrait = source(2, 4);
		s = rgb(portrait);
		assertImage(MEUtil.resizeImageAspectRatio(portrait, 2, 2), 1, 2, new int[]{s[3], s[7]});
		// A wider box than the image fits it by height.
		assertImage(MEUtil.resizeImageAspectRatio(landscape, 10, 4), 8, 4, rgb(MEUtil.resizeImage(landscape, 8, 4)));
	}
	
	@Test
	public void thumbnailIsImmutableAndProportional(){
		Image src = source(4, 2);
		int[] s = rgb(src);
		// Width 2 from a 4x2 source gives 2x1 and picks columns 0 and 2 of row 0, so sampling
		// starts at the corner rather than the centre.
		Image t = MEUtil.createThumbnail(src, 2);
		assertFalse(t.isMutable());
		assertImage(t, 2, 1, new int[]{s[0], s[2]});
	}
	
	@Test
	public void resizeTransparentKeepsAlphaAndZeroSizes(){
		int[] data = {0x00000000, 0x80FF0000, 0xFF00FF00, 0xFF0000FF};
		Image src = Image.createRGBImage(data, 2, 2, true);
		// A zero height keeps the source height of 2 while each pixel is doubled across. A zero
		// width keeps 2 columns and takes row 0. The 0x00 and 0x80 alphas pass through unchanged.
		assertImage(MEUtil.resizeTransparent(src, 4, 0), 4, 2, new int[]{data[0], data[0], data[1], data[1], data[2], data[2], data[3], data[3]});
		assertImage(MEUtil.resizeTransparent(src, 0, 1), 2, 1, new int[]{data[0], data[1]});
	}
	
	@Test
	public void wordWrapBreaksAtSpacesCutsWordsAndStopsAt100Lines(){
		Font font = Font.getDefaultFont();
		int a = font.charWidth('a');
		// The width fits three a's plus one space, so the line breaks at the space and drops it.
		assertEquals(Arrays.asList("aaa", "aaa"), MEUtil.makeWordWrapArray("aaa aaa", font, 3*a + font.charWidth(' ')));
		// The character that overflows stays on the line it overflowed.
		assertEquals(Arrays.asList("aaaaa", "aaaaa", "aa"), MEUtil.makeWordWrapArray("aaaaaaaaaaaa", font, 4*a));
		char[] many = new char[150];
		Arrays.fill(many, 'a');
		// At width 0 every character overflows onto its own line, so 150 characters would give 150
		// lines, but output stops at 100.
		Vector lines = MEUtil.makeWordWrapArray(new String(many), font, 0);
		assertEquals(100, lines.size());
		assertEquals("a", lines.lastElement());
	}
	
	@Test
	public void deviceIdLastsUntilItsStoreIsDeleted(){
		// The identifier is all digits, stays the same on repeated calls, and is regenerated
		// differently once ID_RECORD_STORE is deleted.
		String id = MEUtil.getDeviceIdentifier();
		assertTrue(id.matches("[0-9]+"));
		assertEquals(id, MEUtil.getDeviceIdentifier());
		MEUtil.deleteDB("ID_RECORD_STORE");
		assertNotEquals(id, MEUtil.getDeviceIdentifier());
	}
}
