/*
 * Serves the web application: POST /decode copies the uploaded picture into a temporary file under
 * upload, wraps it in a WebSession, refuses it if too big or unreadable, decodes it with
 * ImagePDF417Decoder (which outlines symbols on the session's markup picture) and renders the
 * first symbol's AAMVA fields as HTML. Each decoded session is stored in sessions under its id,
 * and later GET /markup and POST /problem requests find it through their id parameter. The
 * sessions map is shared by request threads and the expiry timer, so every access goes through
 * this servlet's monitor. init must run before any request, since it creates the folders, the log
 * and the statistics.
 */
package swipe.pdf417;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import swipe.review.Evaluation;
import swipe.review.ReviewSubmission;

/**
 * the web application's servlet: upload and decode, the marked-up picture, problem pictures,
 * the usage statistics, the data warehouse reviews and their evaluation.  folders are relative to the working directory.
 */
public class WebInterface extends HttpServlet {

	/**
	 * A picture is refused only when a side exceeds its limit, since checkImageSize tests with
	 * greater-than: 4000 x 4000 passes, 4001 x 10 is refused.
	 */
	public static final int MAX_IMAGE_WIDTH = 4000;
	public static final int MAX_IMAGE_HEIGHT = 4000;

	public static final String UPLOAD_DIR = "upload";
	public static final String MARKUP_DIR = "markup";
	public static final String STATS_FILE = "webstats.txt";
	/**
	 * Created by init, relative to the working directory; every folder the servlet and the review
	 * code write into must be listed here.
	 */
	static final String[] DIRS = { UPLOAD_DIR, MARKUP_DIR, "dead/upload", "dead/markup", WebSession.PROBLEM_IMAGE_DIR,
			ReviewSubmission.DEFAULT_SAVE_DIR, "reviews/accepted", "log" };

	/**
	 * Keys are Integer session ids, as getSession looks them up; only touched inside synchronized
	 * code, because the timer thread removes entries.
	 */
	Map sessions = new HashMap();	// session id -> WebSession
	Timer expirationTimer = null;

	/**
	 * The log file opens after the folders exist; a failure to open it is logged to stdout and
	 * stderr, and init goes on.
	 */
	public void init() {

		for (int i = 0; i < DIRS.length; i++) {
			new File(DIRS[i]).mkdirs();
		}
		try {
			Logger.setLogFile("log/swipe.log");
		}
		catch (IOException e) {
			Logger.log("could not open log file: " + e, true);
		}
		WebStats.init(STATS_FILE);

		// sessions expire even when no request comes
		expirationTimer = new Timer(true);
		// The timer is a daemon, so it never keeps the JVM alive; it first runs after one minute,
		// then every minute.
		expirationTimer.schedule(new TimerTask() {
			public void run() {
				expireSessions();
			}
		}, 60 * 1000, 60 * 1000);
	}

	/**
	 * Stops the expiry timer first so it cannot run against a closing servlet, then closes the
	 * statistics.
	 */
	public void destroy() {

		if (expirationTimer != null) {
			expirationTimer.cancel();
		}
		WebStats.close();
	}

	/**
	 * @param image
	 * @return true if the picture is bigger than the web application accepts
	 */
	public boolean checkImageSize(BufferedImage image) {
		// A null picture counts as not too big; the caller handles unreadable pictures separately.
		return image != null && (image.getWidth() > MAX_IMAGE_WIDTH || image.getHeight() > MAX_IMAGE_HEIGHT);
	}

	/**
	 * Removing through the iterator is the only way to drop entries during the loop without a
	 * ConcurrentModificationException; a session already dead or expired by destroyIfExpired is
	 * dropped.
	 */
	synchronized void expireSessions() {

		for (Iterator it = sessions.values().iterator(); it.hasNext();) {
			WebSession s = (WebSession) it.next();
			if (s.isDead() || s.destroyIfExpired()) {
				it.remove();
			}
		}
	}

	synchronized WebSession getSession(HttpServletRequest request) {

		try {
			// A missing id makes Integer.valueOf throw NumberFormatException just as a non-number
			// does, so both give null, as does an id with no stored session.
			return (WebSession) sessions.get(Integer.valueOf(request.getParameter("id")));
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Expiring first means a request never finds a session that has already outlived its time.
		expireSessions();
		String path = request.getServletPath();
		if ("/markup".equals(path)) {
			sendMarkup(request, response);
		}
		else if ("/stats".equals(path)) {
			showStats(request, response);
		}
		else if ("/evaluation".equals(path)) {
			page(response, "Data warehouse evaluation", Evaluation.getContent(request));
		}
		else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		expireSessions();
		String path = request.getServletPath();
		if ("/decode".equals(path)) {
			decode(request, response);
		}
		else if ("/problem".equals(path)) {
			problem(request, response);
		}
		else if ("/review".equals(path)) {
			ReviewSubmission.saveReviewToDir(request);
			page(response, "Thank you", "<p>Thank you for your review.</p>");
		}
		else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	void decode(HttpServletRequest request, HttpServletResponse response) throws IOException {

		File file = null;
		try {
			Part part = request.getPart("image");
			// A missing part or an empty one leaves file null, which gives the "No picture" page.
			if (part != null && part.getSize() > 0) {
				file = File.createTempFile("image", ".upload", new File(UPLOAD_DIR));
				try (InputStream in = part.getInputStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		catch (Exception e) {
			Logger.log("upload failed: " + e, true);
		}
		if (file == null) {
			page(response, "No picture", "<p>No picture was sent.</p>");
			return;
		}

		WebSession session = new WebSession(file, this);
		// Refused sessions are destroyed and never stored, so no id is shown for them.
		if (session.tooBig) {
			session.destroy();
			page(response, "Picture too big", "<p>The picture is bigger than " + MAX_IMAGE_WIDTH + " x " + MAX_IMAGE_HEIGHT
					+ " pixels. Please send a smaller one.</p>");
			return;
		}
		if (session.getSourceImage() == null) {
			session.destroy();
			page(response, "Not a picture", "<p>The file sent is not a picture that can be read.</p>");
			return;
		}

		Collection decodes = new ImagePDF417Decoder().decode(session.getSourceImage(), session.getMarkupImage());
		if (decodes != null) {
			// Only the first symbol found is kept, even when the picture holds several.
			session.setDecode((SymbolDecode) decodes.iterator().next());
		}
		AAMVASymbolDecode aamva = session.getAAMVADecode();

		StringBuffer body = new StringBuffer();
		// A null AAMVA decode is shown as no barcode found.
		if (aamva == null) {
			body.append("<p>No barcode was found in the picture.</p>");
		}
		else {
			// Data that does not parse as a licence is still shown, both raw and as the parser's
			// summary, so the user sees what was read.
			if (!aamva.looksValid()) {
				body.append("<p>The barcode does not hold driver's licence data. It reads:</p>"
						+ "<pre>" + escape(TextUtil.toDebug(session.getDecode().toString())) + "</pre>");
			}
			if (aamva.getState() != null) {
				body.append("<p>State: " + escape(aamva.getState()) + "</p>");
			}
			body.append("<pre>" + escape(aamva.toString()) + "</pre>");
			if (session.getMarkupFile(MARKUP_DIR) != null) {
				body.append("<p><img src=\"markup?id=" + session.getID() + "\"></p>");
			}
		}
		// The hidden id lets the problem request find this same session.
		body.append("<form method=\"post\" action=\"problem\"><p>Not read right? Send us the picture: "
				+ "<input type=\"hidden\" name=\"id\" value=\"" + session.getID() + "\">"
				+ "your email <input type=\"text\" name=\"email\"> <input type=\"submit\" value=\"Send\"></p></form>");

		// The session is stored before the page is written, so a request for the markup picture or
		// a problem report made from the page finds it.
		session.cleanUp();
		session.startExpirationTimer();
		synchronized (this) {
			sessions.put(Integer.valueOf(session.getID()), session);
		}
		page(response, "Decode result", body.toString());
	}

	void sendMarkup(HttpServletRequest request, HttpServletResponse response) throws IOException {

		WebSession session = getSession(request);
		// No session, no markup file or a file since removed all give 404.
		File markup = (session == null) ? null : session.markupImageFile;
		if (markup == null || !markup.exists()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("image/jpeg");
		response.setContentLength((int) markup.length());
		Files.copy(markup.toPath(), response.getOutputStream());
	}

	void problem(HttpServletRequest request, HttpServletResponse response) throws IOException {

		WebSession session = getSession(request);
		if (session == null) {
			page(response, "Unknown picture", "<p>That picture is no longer here: please upload it again.</p>");
			return;
		}
		session.handleProblemImage(request);
		page(response, "Thank you", "<p>Thank you: the picture was sent in, and we will look at it.</p>");
	}

	void showStats(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Called before the counts are read; the "save the counts" link sends save=1 back to this
		// same page.
		WebStats.handleRequest(request);
		StringBuffer body = new StringBuffer("<p>Since " + WebStats.getStartDateString() + "</p>"
				+ "<table border=1><tr><th>event</th><th>total</th><th>last hour</th></tr>");
		String[] types = WebStats.getSortedEventTypes();
		for (int i = 0; i < types.length; i++) {
			body.append("<tr><td>" + escape(types[i]) + "</td><td>" + WebStats.getTotalCount(types[i]) + "</td><td>"
					+ WebStats.getCountSince(types[i], 60) + "</td></tr>");
		}
		body.append("</table><p><a href=\"stats?save=1\">save the counts</a></p>");
		page(response, "Usage statistics", body.toString());
	}

	/**
	 * The body is inserted as it is, so callers must escape any text in it; the titles passed here
	 * are fixed strings.
	 */
	static void page(HttpServletResponse response, String title, String body) throws IOException {

		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>swipe: " + title + "</title></head><body><h1>" + title + "</h1>");
		out.println(body);
		out.println("<p><a href=\".\">back</a></p></body></html>");
		out.flush();
	}

	static String escape(String s) {
		// The ampersand is replaced first; otherwise the ampersands of the entities just added
		// would be escaped again, for example "<a&b>" gives "&lt;a&amp;b&gt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
