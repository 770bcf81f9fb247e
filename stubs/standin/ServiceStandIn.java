/*
 * Stands in for the company's attendance web service (the .asmx SOAP 1.1 service at /WebService/Service.asmx that
 * the app talks to), which can't be had here. A small server on the JDK's com.sun.net.httpserver, plain Java only:
 *   java -cp target/classes standin.ServiceStandIn PORT [SEED_FILE]
 * GET on /WebService/Service.asmx (any letter case) answers 200. A POST there is dispatched on the local name of the
 * SOAP Body's first element (namespace and SOAPAction ignored), its child elements being the parameters by local
 * name, to the areas in AREAS; each answers from the Store. Other addresses go to the areas' PAGES.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServiceStandIn {
	/**
	 * One area's SOAP methods: the reply put in the XResult element (plain text, escaped here, or a dataSet/errorRow
	 * reply, sent as XML), or null when the method is not the area's. Called with the Store locked.
	 */
	interface Area {
		String answer(Store s, String method, Map<String, String> p);
	}

	/**
	 * An extra HTTP address an area serves (photo upload and download, the fixed geocoding addresses reached through
	 * http.proxyHost, whose request URI is absolute): true when it answered. Called with the Store locked.
	 */
	interface Page {
		boolean serve(Store s, HttpExchange ex) throws IOException;
	}

	/** Each area adds its class here. */
	static final Area[] AREAS = {
		AccountMethods::answer,
		ReportMethods::answer,
		PunchMethods::answer,
		LeaveMethods::answer,
	};

	/** Each area that serves other addresses adds its handler here. */
	static final Page[] PAGES = {
		PunchMethods::serve,
	};

	static final String SERVICE_PATH = "/WebService/Service.asmx";
	private static final String DATASET = "<xs:schema id=\"NewDataSet\"";

	public final Store store;
	private final HttpServer server;

	private ServiceStandIn(Store store, HttpServer server) {
		this.store = store;
		this.server = server;
	}

	public static void main(String[] args) throws IOException {
		ServiceStandIn s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/standin/seed.txt");
		System.out.println("Service stand-in on http://127.0.0.1:" + s.port() + SERVICE_PATH);
	}

	/** Starts the stand-in on the loopback port (0 takes a free one) with the seed file's data. */
	public static ServiceStandIn start(int port, String seedPath) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ServiceStandIn s = new ServiceStandIn(Store.load(seedPath), server);
		server.createContext("/", ex -> {
			try {
				s.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "service-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws Exception {
		if (ex.getRequestURI().getPath().equalsIgnoreCase(SERVICE_PATH)) {
			if ("POST".equals(ex.getRequestMethod()))
				soap(ex);
			else
				send(ex, 200, "text/html; charset=utf-8", "<html><body>Service</body></html>");
			return;
		}
		synchronized (store) {
			for (Page page : PAGES)
				if (page.serve(store, ex))
					return;
		}
		send(ex, 404, "text/plain; charset=utf-8", "Not found");
	}

	private void soap(HttpExchange ex) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = (Element) f.newDocumentBuilder().parse(ex.getRequestBody())
				.getElementsByTagNameNS("*", "Body").item(0);
		Element call = firstElement(body);
		if (call == null) {
			fault(ex, "No method in the SOAP Body");
			return;
		}
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (Element e = firstElement(call); e != null; e = nextElement(e))
			p.put(e.getLocalName(), e.getTextContent());
		String method = call.getLocalName(), reply = null;
		synchronized (store) {
			for (int i = 0; i < AREAS.length && reply == null; i++)
				reply = AREAS[i].answer(store, method, p);
		}
		if (reply == null) {
			fault(ex, "Unknown method " + method);
			return;
		}
		String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
		send(ex, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + esc(ns) + "\"><" + method
				+ "Result>" + (reply.startsWith(DATASET) ? reply : esc(reply)) + "</" + method + "Result></" + method
				+ "Response>"));
	}

	/** A DataSet reply as .NET gives it; the report screens read its rows from the NewDataSet element. Values hold no ";". */
	static String dataSet(List<? extends Map<String, String>> rows) {
		// The schema element is written empty, unlike a .NET DataSet, which describes the table's
		// columns inside xs:schema. The rows also lack the diffgr:id and msdata:rowOrder
		// attributes that .NET puts on each Table row, so only readers that ignore both will
		// accept this reply.
		StringBuilder x = new StringBuilder(DATASET).append(" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" />");
		x.append("<diffgr:diffgram xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><NewDataSet xmlns=\"\">");
		for (Map<String, String> row : rows) {
			x.append("<Table>");
			for (Map.Entry<String, String> c : row.entrySet()) {
				String v = c.getValue() == null ? "" : c.getValue();
				x.append('<').append(c.getKey()).append(v.isEmpty() ? " />" : ">" + esc(v) + "</" + c.getKey() + ">");
			}
			x.append("</Table>");
		}
		return x.append("</NewDataSet></diffgr:diffgram>").toString();
	}

	/** The DataSet of one ErrorMsg row that the report screens show and close on. */
	static String errorRow(String message) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("ErrorMsg", message);
		return dataSet(java.util.Collections.singletonList(row));
	}

	/** The text in the language the call's langVersion asks for: "0" Traditional Chinese, "1" Simplified, "2" English. */
	static String say(Map<String, String> p, String traditional, String simplified, String english) {
		String lang = p.get("langVersion");
		return "1".equals(lang) ? simplified : "2".equals(lang) ? english : traditional;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] b = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private static void fault(HttpExchange ex, String reason) throws IOException {
		send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
				+ esc(reason) + "</faultstring></soap:Fault>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>";
	}

	private static Element firstElement(Node parent) {
		Node n = parent == null ? null : parent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element nextElement(Element e) {
		Node n = e.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}
}
