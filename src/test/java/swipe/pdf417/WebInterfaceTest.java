package swipe.pdf417;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** the web application, called as the container calls it; runs in target/work */
class WebInterfaceTest {

	WebInterface wi;
	HttpServletResponse response;
	StringWriter page;
	ByteArrayOutputStream sent;

	@BeforeEach
	void start() throws Exception {

		String[] left = { "upload", "markup", "dead", "problemImages", WebInterface.STATS_FILE };
		for (int i = 0; i < left.length; i++) {
			if (new File(left[i]).exists()) {
				try (Stream<java.nio.file.Path> files = Files.walk(new File(left[i]).toPath())) {
					files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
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
		assertEquals(600, markup.getWidth());
	}

	@Test
	void problemPictureIsKeptWithTheEmail() throws Exception {

		String shown = upload(png(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)));
		assertTrue(shown.contains("No barcode was found"));
		String id = onlySessionID();

		assertTrue(call(true, request("/problem", "id", id, "email", "someone@example.com")).contains("Thank you"));
		String[] kept = new File("problemImages").list();
		java.util.Arrays.sort(kept);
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

		String event = "3200 decode failure";
		int before = WebStats.getTotalCount(event);
		upload(png(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)));
		assertTrue(call(false, request("/stats")).contains("<td>" + event + "</td><td>" + (before + 1) + "</td>"));

		call(false, request("/stats", "save", "1"));
		String saved = new String(Files.readAllBytes(new File(WebInterface.STATS_FILE).toPath()));
		assertTrue(saved.contains(event + "=" + (before + 1) + "\n"));

		upload(png(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)));
		assertEquals(before + 2, WebStats.getTotalCount(event));
		new WebInterface().init();	// a restart reads the saved counts
		assertEquals(before + 1, WebStats.getTotalCount(event));
	}

	@Test
	void badUploadsAndUnknownSessionsGetErrorPages() throws Exception {

		assertTrue(upload(png(new BufferedImage(WebInterface.MAX_IMAGE_WIDTH + 1, 10, BufferedImage.TYPE_INT_RGB)))
				.contains("too big"));
		assertEquals(1, new File("dead/upload").list().length);
		assertTrue(upload("not a picture".getBytes()).contains("not a picture"));
		assertTrue(call(true, request("/decode")).contains("No picture was sent"));
		assertTrue(wi.sessions.isEmpty());

		call(false, request("/markup", "id", "12345"));
		verify(response).sendError(404);
		call(false, request("/markup", "id", "x"));
		verify(response).sendError(404);
		assertTrue(call(true, request("/problem", "id", "12345", "email", "a@b.c")).contains("Unknown picture"));
	}
}
