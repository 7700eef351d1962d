// Stand-in for the magazine's content server (not the real one): serves the sample magazine in stubs/data on
// http://127.0.0.1:8765, computing every reply from those files. Start: java stubs/server/stubserver/ContentServer.java
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentServer {

	public static final int PORT = 8765;
	private static final String BASE = "http://127.0.0.1:" + PORT;
	/** Server-side data of an issue file that issue.php does not hand out. */
	private static final String[] PRIVATE = {"text", "links", "contents", "advertisers", "subscriptions", "access"};
	private static final String[][] TYPES = {{".png", "image/png"}, {".pdf", "application/pdf"}, {".mp3", "audio/mpeg"},
			{".mp4", "video/mp4"}, {".swf", "application/x-shockwave-flash"}, {".html", "text/html; charset=utf-8"}};

	private static final Path DATA = Paths.get(System.getProperty("stubserver.data", "stubs/data")).toAbsolutePath();
	private static final List<String> events = new CopyOnWriteArrayList<>();
	private static final List<String> imports = new CopyOnWriteArrayList<>();
	private static final Map<String, String> grants = new ConcurrentHashMap<>();
	private static int nextReaderId = 7001;
	private static HttpServer server;
	/** Test-only: the file at this path (e.g. "/2001/p3.pdf") is held back until the test sets null again. */
	public static volatile String held;
	private static ExecutorService pool;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in content server on " + BASE + ", data " + DATA);
		Thread.currentThread().join();
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", ContentServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	/** Test-only: from now on auth.php accepts this login and password for the issue. Returns the reader id. */
	public static synchronized int grantLogin(int issueId, String login, String password) {
		int id = nextReaderId++;
		grants.put(issueId + "\n" + login + "\n" + password, String.valueOf(id));
		return id;
	}

	/** Test-only: from now on auth.php accepts this coupon for the issue. */
	public static void grantCoupon(int issueId, String coupon) {
		grants.put(issueId + "\n" + coupon, coupon);
	}

	/** Bodies POSTed to the statistics collector, oldest first. */
	public static List<String> events() {
		return new ArrayList<>(events);
	}

	/** XML bodies POSTed to the subscription import. */
	public static List<String> imports() {
		return new ArrayList<>(imports);
	}

	/** Test-only: drops the grants and the recorded POSTs. */
	public static void reset() {
		grants.clear();
		events.clear();
		imports.clear();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
			if (path.startsWith("/publication/"))
				path = path.substring(12);
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String xml;
			if (path.equals("/collector/") || path.equals("/xml/subscription_import/")) {
				List<String> list = path.equals("/collector/") ? events : imports;
				if (ex.getRequestMethod().equals("POST"))
					list.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				reply(ex, "text/plain; charset=utf-8", (q.containsKey("dump") ? String.join("\n", list) : "").getBytes(StandardCharsets.UTF_8));
			} else if ((xml = xml(path, q)) != null) {
				reply(ex, path.equals("/login.php") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8",
						xml.replace("{H}", BASE).getBytes(StandardCharsets.UTF_8));
			} else {
				Path f = DATA.resolve("files").resolve(path.substring(1)).normalize();
				if (!f.startsWith(DATA.resolve("files")) || !Files.isRegularFile(f))
					throw new FileNotFoundException(path);
				while (path.equals(held))
					Thread.sleep(20);
				String type = "application/octet-stream";
				for (String[] t : TYPES)
					if (f.toString().endsWith(t[0]))
						type = t[1];
				reply(ex, type, Files.readAllBytes(f));
			}
		} catch (FileNotFoundException e) {
			ex.sendResponseHeaders(404, -1);
		} catch (Exception e) {
			byte[] b = e.toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(400, b.length);
			ex.getResponseBody().write(b);
		}
		ex.close();
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD") || body.length == 0) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(200, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
	}

	/** The computed reply of a server script, or null when the path is a plain file. */
	private static String xml(String path, Map<String, String> q) throws Exception {
		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element archive = load("magazine.xml");
		switch (path) {
		case "/archive.php":
			if (!archive.getAttribute("magazine_id").equals(q.get("id_magazine")))
				return "<archive/>";
			archive.removeAttribute("magazine_id");
			strip(archive, "help", "orientation");
			return write(archive);
		case "/orientation.php": {
			Element r = out.createElement("orientations");
			for (Element o : children(archiveIssue(archive, issueParam(q)), "orientation"))
				r.appendChild(out.importNode(o, true));
			return write(r);
		}
		case "/issue.php": {
			Element issue = issue(archive, issueParam(q));
			strip(issue, PRIVATE);
			return write(issue);
		}
		case "/page.php": {
			Element page = page(issue(archive, issueParam(q)), q.get("id"));
			if (page == null)
				throw new FileNotFoundException(path);
			Element links = first(page, "links");
			if (links == null)
				return "<links/>";
			for (Element l : children(links, null))
				while (l.hasChildNodes())
					l.removeChild(l.getFirstChild());
			return write(links);
		}
		case "/contents.php": {
			Element r = out.createElement("contents");
			if (q.containsKey("id_article")) {
				for (Element issue : issues(archive))
					for (Element c : elements(issue, "content"))
						if (c.getAttribute("article_id").equals(q.get("id_article")))
							r.appendChild(out.importNode(c, true));
			} else {
				for (Element c : elements(issue(archive, issueParam(q)), "content"))
					r.appendChild(out.importNode(c, true));
			}
			return write(r);
		}
		case "/advertisers.php":
		case "/subscriptions.php": {
			String name = path.substring(1, path.indexOf('.'));
			Element e = first(issue(archive, issueParam(q)), name);
			return e == null ? "<" + name + "/>" : write(e);
		}
		case "/richmedia.php": {
			Element r = out.createElement("richmedia"), video = out.createElement("video"), audio = out.createElement("audio");
			r.appendChild(video);
			r.appendChild(audio);
			for (Element page : elements(issue(archive, issueParam(q)), "page"))
				for (Element l : pageLinks(page)) {
					String type = l.getAttribute("type");
					if (!type.equals("2") && !type.equals("5"))
						continue;
					Element item = out.createElement("item");
					item.setAttribute("sequential_page", page.getAttribute("sequential_page"));
					item.setAttribute("link_id", l.getAttribute("link_id"));
					item.setAttribute("name", l.getAttribute("description"));
					if (type.equals("2")) {
						item.setAttribute("url", "");
						item.setAttribute("mp4_url", l.getAttribute("mp4_url"));
						item.setAttribute("popup", l.getAttribute("popup"));
						video.appendChild(item);
					} else {
						item.setAttribute("url", l.getAttribute("url"));
						audio.appendChild(item);
					}
				}
			return write(r);
		}
		case "/rollovers.php": {
			Element r = out.createElement("rollovers");
			for (Element issue : issues(archive)) {
				Element page = page(issue, q.get("id"));
				if (page == null)
					continue;
				for (Element l : pageLinks(page)) {
					Element data = first(l, "rollover");
					if (!l.getAttribute("type").equals("12") || data == null)
						continue;
					Element ro = out.createElement("rollover");
					text(ro, "id", l.getAttribute("rollover_id"));
					text(ro, "page_id", q.get("id"));
					text(ro, "link_id", l.getAttribute("link_id"));
					for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling())
						ro.appendChild(out.importNode(n, true));
					r.appendChild(ro);
				}
			}
			return write(r);
		}
		case "/slideshow.php":
			for (Element issue : issues(archive))
				for (Element s : elements(issue, "slideshow"))
					if (s.getAttribute("id").equals(q.get("id"))) {
						s.removeAttribute("id");
						return write(s);
					}
			throw new FileNotFoundException(path);
		case "/help.php": {
			Element help = first(archive, "help");
			help.setAttribute("issue_id", String.valueOf(issueParam(q)));
			return write(help);
		}
		case "/offline.php": {
			int id = issueParam(q);
			Element issue = issue(archive, id), r = out.createElement("keywords");
			r.setAttribute("issue_id", String.valueOf(id));
			r.setAttribute("issue_name", archiveIssue(archive, id).getAttribute("issue_name"));
			r.setAttribute("publication_name", issue.getAttribute("publicationName"));
			for (Element page : elements(issue, "page")) {
				Element p = out.createElement("page");
				p.setAttribute("index", page.getAttribute("sequential_page"));
				p.setAttribute("pic_url", page.getAttribute("thumb"));
				p.setAttribute("title", page.getAttribute("name"));
				p.setAttribute("keywords", pageText(page));
				r.appendChild(p);
			}
			return write(r);
		}
		case "/search.php":
			return search(archive, q, out);
		case "/auth.php":
			return authorize(archive, q, out);
		case "/login.php":
			Element a = archiveIssue(archive, Integer.parseInt(q.getOrDefault("i", "0")));
			return "<html><body><h1>Subscribe to " + archive.getAttribute("name") + "</h1><p>"
					+ (a == null ? "" : a.getAttribute("issue_name")) + "</p></body></html>";
		default:
			return null;
		}
	}

	private static String search(Element archive, Map<String, String> q, Document out) throws Exception {
		List<String> words = words(q.getOrDefault("text", ""));
		String mode = q.getOrDefault("mode", "");
		List<Element> issues = "all".equals(q.get("area")) ? issues(archive) : List.of(issue(archive, issueParam(q)));
		Element r = out.createElement("results");
		for (Element issue : issues)
			for (Element page : elements(issue, "page")) {
				List<String> text = words(pageText(page));
				boolean hit = !words.isEmpty();
				if (mode.equals("phrase"))
					hit = hit && Collections.indexOfSubList(text, words) >= 0;
				else if (mode.equals("any"))
					hit = hit && !Collections.disjoint(text, words);
				else
					hit = hit && text.containsAll(words);
				if (!hit)
					continue;
				Element res = out.createElement("result");
				res.setAttribute("issue_id", issue.getAttribute("issueid"));
				res.setAttribute("page", page.getAttribute("sequential_page"));
				res.setAttribute("issue_name", archiveIssue(archive, Integer.parseInt(issue.getAttribute("issueid"))).getAttribute("issue_name"));
				res.setAttribute("publication_name", issue.getAttribute("publicationName"));
				res.setAttribute("title", page.getAttribute("name"));
				res.setAttribute("pic_url", page.getAttribute("thumb"));
				res.setAttribute("text", pageText(page));
				r.appendChild(res);
			}
		return write(r);
	}

	/** Free issues have no restriction; a paid issue is preview-only unless a test granted the login or coupon. */
	private static String authorize(Element archive, Map<String, String> q, Document out) throws Exception {
		int id = issueParam(q);
		Element access = first(issue(archive, id), "access"), r = out.createElement("authorization");
		r.setAttribute("issue_id", String.valueOf(id));
		String reader = q.containsKey("login") ? grants.get(id + "\n" + q.get("login") + "\n" + q.get("password")) : null;
		String coupon = q.containsKey("coupon") ? grants.get(id + "\n" + q.get("coupon")) : null;
		if (access == null) {
			r.setAttribute("access", "free");
		} else if (reader != null) {
			r.setAttribute("access", "reader");
			r.setAttribute("id", reader);
		} else if (coupon != null) {
			r.setAttribute("access", "coupon");
			r.setAttribute("id", coupon);
		} else {
			r.setAttribute("access", "preview");
			for (String a : new String[] {"preview_begin", "preview_pages", "payment", "reg_url"})
				r.setAttribute(a, access.getAttribute(a));
		}
		return write(r);
	}

	private static Element load(String name) throws Exception {
		Path f = DATA.resolve(name);
		if (!Files.isRegularFile(f))
			throw new FileNotFoundException(name);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getDocumentElement();
	}

	private static Element archiveIssue(Element archive, int id) {
		for (Element e : children(archive, "issue"))
			if (e.getAttribute("issue_id").equals(String.valueOf(id)))
				return e;
		return null;
	}

	private static Element issue(Element archive, int id) throws Exception {
		if (archiveIssue(archive, id) == null)
			throw new FileNotFoundException("issue " + id);
		return load(id + ".xml");
	}

	private static List<Element> issues(Element archive) throws Exception {
		List<Element> r = new ArrayList<>();
		for (Element e : children(archive, "issue"))
			r.add(issue(archive, Integer.parseInt(e.getAttribute("issue_id"))));
		return r;
	}

	/** A page or interstitial of the issue by its id (both carry sequential_page), or null. */
	private static Element page(Element issue, String id) {
		for (Element e : elements(issue, "*"))
			if (e.hasAttribute("sequential_page") && e.getAttribute("id").equals(id))
				return e;
		return null;
	}

	private static List<Element> pageLinks(Element page) {
		Element links = first(page, "links");
		return links == null ? List.of() : children(links, null);
	}

	private static String pageText(Element page) {
		Element t = first(page, "text");
		return t == null ? "" : t.getTextContent().trim().replaceAll("\\s+", " ");
	}

	private static List<String> words(String s) {
		List<String> r = new ArrayList<>();
		for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty())
				r.add(w);
		return r;
	}

	private static int issueParam(Map<String, String> q) {
		return Math.abs(Integer.parseInt(q.get("id_issue")));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static List<Element> elements(Element root, String name) {
		List<Element> r = new ArrayList<>();
		NodeList nl = root.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++)
			r.add((Element) nl.item(i));
		return r;
	}

	/** Direct child elements, all or by name. */
	private static List<Element> children(Element parent, String name) {
		List<Element> r = new ArrayList<>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
					r.add((Element) n);
		return r;
	}

	private static Element first(Element parent, String name) {
		List<Element> c = children(parent, name);
		return c.isEmpty() ? null : c.get(0);
	}

	private static void strip(Element root, String... names) {
		for (String name : names)
			for (Element e : elements(root, name))
				e.getParentNode().removeChild(e);
	}

	private static void text(Element parent, String name, String value) {
		Element e = parent.getOwnerDocument().createElement(name);
		e.setTextContent(value);
		parent.appendChild(e);
	}

	private static String write(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}
}
