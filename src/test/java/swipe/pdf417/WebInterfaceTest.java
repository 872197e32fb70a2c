/*
 * Drives WebInterface as a servlet container would: each test gets a freshly initialized servlet
 * in cleaned folders, requests are Mockito mocks carrying a servlet path and parameters, and call
 * captures the HTML page and any binary output. The accepted reviews are written once for all
 * tests. WebStats counts are not reset between tests, so the statistics tests read a count first
 * and compare against it.
 */
package swipe.pdf417;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import swipe.review.Review;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** the web application, called as the container calls it; runs in target/work */
class WebInterfaceTest {

	WebInterface wi;
	HttpServletResponse response;
	StringWriter page;
	ByteArrayOutputStream sent;

	static void delete(String... left) throws Exception {

		// Paths are walked in reverse order so files are deleted before the folders holding them;
		// paths that do not exist are skipped.
		for (int i = 0; i < left.length; i++) {
			if (new File(left[i]).exists()) {
				try (Stream<java.nio.file.Path> files = Files.walk(new File(left[i]).toPath())) {
					files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
	}

	/** Evaluation loads the accepted reviews once, so they are there before any test */
	@BeforeAll
	static void acceptedReviews() throws Exception {

		delete("reviews");
		new File("reviews/accepted").mkdirs();
		// The totals expected by the evaluation test come from these three accepted files, two for
		// cp and one for ax.
		String head = "cp\nFri Dec 11 09:00:00 UTC 2026\nhost\n127.0.0.1\n\"dw\"=\"cp\"\n";
		Files.write(new File("reviews/accepted/cp-1").toPath(),
				(head + "\"Add\"=\"\"\n\"Dob\"=\"1\"\n\"Telephone\"=\"3\"\n\"tel_accurate\"=\"2\"\n\n").getBytes());
		Files.write(new File("reviews/accepted/cp-2").toPath(), (head + "\"Telephone\"=\"5\"\n\"tel_accurate\"=\"5\"\n\n").getBytes());
		Files.write(new File("reviews/accepted/ax-1").toPath(),
				(head.replace("cp", "ax") + "\"Name\"=\"1\"\n\"alias\"=\"4\"\n\"alias_accurate\"=\"1\"\n\n").getBytes());
	}

	@BeforeEach
	void start() throws Exception {

		// The stats file is removed so init starts without saved counts from an earlier test.
		delete("upload", "markup", "dead", "problemImages", WebInterface.STATS_FILE);
		wi = new WebInterface();
		wi.init();
	}

	@AfterEach
	void stop() {
		wi.destroy();
	}

	static HttpServletRequest request(String path, String... params) {

		HttpServletRequest r = mock(HttpServletRequest.class);
		when(r.getServletPath()).thenReturn(path);
		Map map = new HashMap();
		// Parameters come as name/value pairs; both getParameter and getParameterMap are stubbed
		// so either way of reading them works.
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], new String[] { params[i + 1] });
			when(r.getParameter(params[i])).thenReturn(params[i + 1]);
		}
		when(r.getParameterMap()).thenReturn(map);
		return r;
	}

	String call(boolean post, HttpServletRequest r) throws Exception {

		response = mock(HttpServletResponse.class);
		page = new StringWriter();
		sent = new ByteArrayOutputStream();
		when(response.getWriter()).thenReturn(new PrintWriter(page));
		// Only write(int) is needed to capture the bytes the markup request copies out.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
			public void write(int b) { sent.write(b); }
		});
		if (post) {
			wi.doPost(r, response);
		}
		else {
			wi.doGet(r, response);
		}
		return page.toString();
	}

	String upload(byte[] file) throws Exception {

		HttpServletRequest r = request("/decode");
		Part part = mock(Part.class);
		when(part.getSize()).thenReturn((long) file.length);
		// thenAnswer hands out a new stream on each call, so a second read of the part would not
		// find it used up.
		when(part.getInputStream()).thenAnswer(i -> new ByteArrayInputStream(file));
		when(r.getPart("image")).thenReturn(part);
		return call(true, r);
	}

	static byte[] png(BufferedImage img) throws Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	String onlySessionID() {
		// Exactly one session must be stored at this point; its id is returned as the text used in
		// links.
		assertEquals(1, wi.sessions.size());
		return wi.sessions.keySet().iterator().next().toString();
	}

	@Test
	void uploadShowsLicenceFieldsAndMarkupIsAJpeg() throws Exception {

		String shown = upload(Files.readAllBytes(Pictures.png(Pictures.AAMVA_08, new File("upload.png")).toPath()));
		assertTrue(shown.contains("State: VA"), shown);
		assertTrue(shown.contains("DCS=SAMPLE"));
		String id = onlySessionID();
		assertTrue(shown.contains("<img src=\"markup?id=" + id + "\">"));

		call(false, request("/markup", "id", id));
		verify(response).setContentType("image/jpeg");
		BufferedImage markup = ImageIO.read(new ByteArrayInputStream(sent.toByteArray()));
		// The JPEG sent back must decode to a 600-pixel-wide picture.
		assertEquals(600, markup.getWidth());
	}

	@Test
	void problemPictureIsKeptWithTheEmail() throws Exception {

		// A blank picture has no barcode, yet its session is still stored so a problem report can
		// name it.
		String shown = upload(png(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)));
		assertTrue(shown.contains("No barcode was found"));
		String id = onlySessionID();

		assertTrue(call(true, request("/problem", "id", id, "email", "someone@example.com")).contains("Thank you"));
		String[] kept = new File("problemImages").list();
		java.util.Arrays.sort(kept);
		// The problem folder keeps two files per report: the picture under a name starting with
		// the id and "-image", and the id's .txt file whose first line is the email.
		assertEquals(2, kept.length);
		assertTrue(kept[0].startsWith(id + "-image"));
		assertEquals(id + ".txt", kept[1]);
		String email = new String(Files.readAllBytes(new File("problemImages/" + id + ".txt").toPath()));
		assertTrue(email.startsWith("someone@example.com\n"));
	}

	@Test
	void expiredSessionIsArchivedAndDropped() throws Exception {

		upload(Files.readAllBytes(Pictures.png(Pictures.AAMVA_01, new File("upload.png")).toPath()));
		WebSession session = (WebSession) wi.sessions.values().iterator().next();
		// A lifetime of 0 with the timer restarted makes the session expire; the next request's
		// expiry pass then drops it and its files end up under dead.
		session.lifetime = 0;
		session.startExpirationTimer();

		call(false, request("/stats"));
		assertTrue(wi.sessions.isEmpty());
		assertEquals(1, new File("dead/upload").list().length);
		assertEquals(1, new File("dead/markup").list().length);
		assertEquals(0, new File("upload").list().length);
	}

	@Test
	void statisticsAreCountedSavedAndReadBack() throws Exception {

		// A blank upload adds one of these decode failure events.
		String event = "3200 decode failure";
		int before = WebStats.getTotalCount(event);
		upload(png(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)));
		assertTrue(call(false, request("/stats")).contains("<td>" + event + "</td><td>" + (before + 1) + "</td>"));

		call(false, request("/stats", "save", "1"));
		String saved = new String(Files.readAllBytes(new File(WebInterface.STATS_FILE).toPath()));
		assertTrue(saved.contains(event + "=" + (before + 1) + "\n"));

		upload(png(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)));
		assertEquals(before + 2, WebStats.getTotalCount(event));
		// A new init reads the saved file, so the count returns to the saved before + 1 and the
		// unsaved second upload is lost.
		new WebInterface().init();	// a restart reads the saved counts
		assertEquals(before + 1, WebStats.getTotalCount(event));
	}

	@Test
	void statisticsPageWhileEventsAreAdded() throws Exception {

		String event = "3010 poor decode or not DL barcode";
		// The page is built 50 times while another thread keeps adding events every 10
		// microseconds; the interrupt in finally stops that thread even when an assertion fails.
		for (int i = 0; i < 300000; i++) {
			WebStats.addEvent(event);
		}
		Thread adder = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				WebStats.addEvent(event);
				java.util.concurrent.locks.LockSupport.parkNanos(10000);
			}
		});
		adder.start();
		try {
			for (int i = 0; i < 50; i++) {
				assertTrue(call(false, request("/stats")).contains(event));
			}
		}
		finally {
			adder.interrupt();
		}
	}

	@Test
	void badUploadsAndUnknownSessionsGetErrorPages() throws Exception {

		// Width 4001 is one pixel over the limit; the refused upload ends up in dead/upload and no
		// session is kept.
		assertTrue(upload(png(new BufferedImage(WebInterface.MAX_IMAGE_WIDTH + 1, 10, BufferedImage.TYPE_INT_RGB)))
				.contains("too big"));
		assertEquals(1, new File("dead/upload").list().length);
		assertTrue(upload("not a picture".getBytes()).contains("not a picture"));
		// This request has no image part, since the mock returns null for getPart.
		assertTrue(call(true, request("/decode")).contains("No picture was sent"));
		assertTrue(wi.sessions.isEmpty());

		// Each call makes a new mock response, so each verify checks only that call: an unknown
		// numeric id and a non-numeric id both give 404.
		call(false, request("/markup", "id", "12345"));
		verify(response).sendError(404);
		call(false, request("/markup", "id", "x"));
		verify(response).sendError(404);
		assertTrue(call(true, request("/problem", "id", "12345", "email", "a@b.c")).contains("Unknown picture"));
	}

	@Test
	void reviewFormLandsInTheInbox() throws Exception {

		int bad = WebStats.getTotalCount("8100 bad review form submitted");
		// The unknown dw value zz is refused: nothing reaches the inbox and the bad form count
		// rises by one.
		call(true, request("/review", "dw", "zz", "Telephone", "3"));
		assertEquals(0, new File("reviews/inbox").list().length);
		assertEquals(bad + 1, WebStats.getTotalCount("8100 bad review form submitted"));

		assertTrue(call(true, request("/review", "dw", "cp", "Add", "", "Telephone", "3", "tel_accurate", "2")).contains("Thank you"));
		File[] inbox = new File("reviews/inbox").listFiles();
		assertEquals(1, inbox.length);
		assertTrue(inbox[0].getName().startsWith("cp-"));
		Review review = Review.parseFile(inbox[0]);
		assertEquals(3, review.getIntValue("Telephone"));
		assertEquals(2, review.getIntValue("tel_accurate"));
		// The empty Add value reads back as -1.
		assertEquals(-1, review.getIntValue("Add"));
	}

	@Test
	void evaluationShowsTotalsOfAcceptedReviews() throws Exception {

		String shown = call(false, request("/evaluation"));
		String none = "<td> - </td>";
		assertTrue(shown.contains("<th align=right>Telephone Number</th><td> 4&nbsp;&nbsp;&nbsp;<font color=red>87%</font> </td>"
				+ none + none + none + "</tr>"), shown);
		assertTrue(shown.contains("<th align=right>Date of Birth</th><td> 1&nbsp;&nbsp;&nbsp;<font color=red>100%</font> </td>"));
		assertTrue(shown.contains("<th align=right>Current Address</th><td> 0 </td>"));
		assertTrue(shown.contains("<th align=right>Aliases</th>" + none + "<td> 4&nbsp;&nbsp;&nbsp;<font color=red>25%</font> </td>"
				+ none + none + "</tr>"));
	}
}
