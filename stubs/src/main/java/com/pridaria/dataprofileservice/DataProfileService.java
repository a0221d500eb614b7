// Stands in for the DataProfileService web service (002_interact/src/main/wsdl/DataProfileService.wsdl) that the sample
// profile data service com.pridaria.interact.samples.externalcallout.ExternalProfileDataService calls: a SOAP 1.1
// endpoint on the WSDL's address answering loadData from profile rows read from a CSV file.
package com.pridaria.dataprofileservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataProfileService implements HttpHandler {

	/** The port and path of the WSDL's soap:address. */
	public static final int PORT = 8090;
	public static final String PATH = "/DataProfileService/DataProfileService";
	private static final String NS = "http://externalcallout.samples.interact.pridaria.com/";

	private final List<String> columns = new ArrayList<String>();
	private final List<String[]> rows = new ArrayList<String[]>();

	/** Rows: a header line naming the columns, then one line a customer; lines starting with # are skipped. */
	public DataProfileService(BufferedReader in) throws IOException {
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (columns.isEmpty()) {
				columns.addAll(Arrays.asList(line.trim().split(",")));
			} else {
				rows.add(line.trim().split(",", -1));
			}
		}
	}

	/** Serves the rows of the given file, or of the shipped customers.csv when none is given. */
	public static HttpServer start(String file) throws IOException {
		InputStream in = file == null ? DataProfileService.class.getResourceAsStream("customers.csv") : Files.newInputStream(Paths.get(file));
		DataProfileService service;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			service = new DataProfileService(reader);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
		server.createContext(PATH, service);
		server.start();
		System.out.println("DataProfileService at http://localhost:" + PORT + PATH + ", " + service.rows.size() + " profile rows");
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : null);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Element op = firstChild((Element) parse(exchange.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0));
			String name = op.getLocalName();
			if ("loadData".equals(name)) {
				String record = loadData(parse(new ByteArrayInputStream(text(op, "audienceID").getBytes(StandardCharsets.UTF_8))));
				body = "<tns:loadDataResponse xmlns:tns=\"" + NS + "\"><return>" + escape(record) + "</return></tns:loadDataResponse>";
			} else if ("initialize".equals(name) || "shutdown".equals(name)) {
				body = "<tns:" + name + "Response xmlns:tns=\"" + NS + "\"/>";
			} else {
				throw new IllegalArgumentException("Unknown operation " + name);
			}
		} catch (Exception e) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** The row whose columns match every audience ID component, as customer_data; numeric components compare as numbers. */
	private String loadData(Document audienceId) {
		NodeList components = audienceId.getElementsByTagName("record");
		for (String[] row : rows) {
			boolean match = components.getLength() > 0;
			for (int i = 0; i < components.getLength() && match; i++) {
				Element c = (Element) components.item(i);
				int col = columns.indexOf(text(c, "Name"));
				String value = text(c, "Value");
				match = col >= 0 && ("numeric".equals(text(c, "Type"))
						? Double.parseDouble(row[col]) == Double.parseDouble(value) : row[col].equals(value));
			}
			if (match) {
				StringBuilder xml = new StringBuilder("<customer_data><record>");
				for (int i = 0; i < columns.size(); i++) {
					xml.append('<').append(columns.get(i)).append('>').append(escape(row[i])).append("</").append(columns.get(i)).append('>');
				}
				return xml.append("</record></customer_data>").toString();
			}
		}
		throw new IllegalArgumentException("No customer for " + audienceId.getDocumentElement().getTextContent().replaceAll("\\s+", " ").trim());
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	private static Element firstChild(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("Empty " + parent.getLocalName());
	}

	private static String text(Element parent, String name) {
		Node n = parent.getElementsByTagNameNS("*", name).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
