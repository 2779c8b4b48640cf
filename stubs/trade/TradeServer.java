// Stand-in for the trade server, which can't be had here: a small working server on the JDK's
// com.sun.net.httpserver. It checks the one trade account, answers the catalogue searches from
// catalogue.tsv and takes orders, printing each order placed.
// Run: java stubs/trade/TradeServer.java [port [username password [catalogue]]]
// The app reaches it through the JVM's own proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
package trade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TradeServer {
	static class Row {
		String id, price, key, section, text, fitment;
	}

	final Map<String, Row> catalogue = new LinkedHashMap<String, Row>();
	final String username, password;
	HttpServer server;

	// catalogue columns: id, price, manufacturer key, section, text, fitment
	public TradeServer(Path data, String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		for( String line : Files.readAllLines(data, StandardCharsets.UTF_8) ) {
			if( line.isEmpty() || line.startsWith("#") )
				continue;
			String[] cols = line.split("\t", -1);
			Row row = new Row();
			row.id = cols[0];
			row.price = cols[1];
			row.key = cols[2];
			row.section = cols[3];
			row.text = cols[4];
			row.fitment = cols.length > 5 ? cols[5] : "";
			catalogue.put(row.id, row);
		}
	}

	// port 0 takes a free one; returns the port bound
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/trade/catalogue/jsonsearch.jsp", this::search);
		server.createContext("/trade/catalogue/jsonitems.jsp", this::search);
		server.createContext("/trade/jsonorder.jsp", this::order);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	static List<String[]> parameters(HttpExchange exchange) {
		List<String[]> result = new ArrayList<String[]>();
		String query = exchange.getRequestURI().getRawQuery();
		if( query != null )
			for( String pair : query.split("&") ) {
				int eq = pair.indexOf('=');
				result.add(new String[] {
					URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8),
					eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : null });
			}
		return result;
	}

	boolean loggedIn(List<String[]> params) {
		String user = null, pass = null;
		for( String[] p : params ) {
			if( "username".equals(p[0]) )
				user = p[1];
			else if( "password".equals(p[0]) )
				pass = p[1];
		}
		return username.equals(user) && password.equals(pass);
	}

	static String column(Row row, String name) {
		switch( name ) {
		case "name": return row.text;
		case "bike": return row.fitment;
		case "manufacturerkey": return row.key;
		default: throw new IllegalArgumentException("unknown filter " + name);
		}
	}

	// name and bike: the value occurs in the column; (a,b): the column is one of them; name<>: the column is not like the pattern
	static boolean keeps(Row row, String name, String value) {
		if( name.endsWith("<>") ) {
			String like = value.replaceAll("^'|'$", "");
			String regex = Arrays.stream(like.split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
			return !Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
					.matcher(column(row, name.substring(0, name.length() - 2))).matches();
		}
		String cell = column(row, name);
		if( value.startsWith("(") && value.endsWith(")") )
			return Arrays.asList(value.substring(1, value.length() - 1).split(",")).contains(cell);
		return cell.toLowerCase().contains(value.toLowerCase());
	}

	void search(HttpExchange exchange) throws IOException {
		List<String[]> params = parameters(exchange);
		if( !loggedIn(params) ) {
			answer(exchange, 401, "");
			return;
		}
		Map<String, StringBuilder> sections = new LinkedHashMap<String, StringBuilder>();
		try {
			rows:
			for( Row row : catalogue.values() ) {
				for( String[] p : params )
					if( !p[0].equals("username") && !p[0].equals("password") && !keeps(row, p[0], p[1] == null ? "" : p[1]) )
						continue rows;
				sections.computeIfAbsent(row.section, s -> new StringBuilder())
					.append(row.id + "\t" + row.price + "\t" + row.text + "\t" + row.section
						+ (row.fitment.isEmpty() ? "" : "\t" + row.fitment) + "\n");
			}
		} catch(IllegalArgumentException e) {
			answer(exchange, 400, e.getMessage());
			return;
		}
		answer(exchange, 200, String.join("", sections.values()));
	}

	void order(HttpExchange exchange) throws IOException {
		List<String[]> params = parameters(exchange);
		if( !loggedIn(params) ) {
			answer(exchange, 401, "");
			return;
		}
		StringBuilder lines = new StringBuilder();
		double total = 0;
		for( String[] p : params ) {
			if( p[0].equals("username") || p[0].equals("password") )
				continue;
			Row row = catalogue.get(p[0]);
			int quantity = p[1] != null && p[1].matches("[0-9]{1,6}") ? Integer.parseInt(p[1]) : 0;
			if( row == null || quantity <= 0 ) {
				answer(exchange, 400, "not an order line: " + p[0] + "=" + p[1]);
				return;
			}
			total += quantity * Double.parseDouble(row.price);
			lines.append("  " + quantity + " x " + row.id + " " + row.text + " @ " + row.price + "\n");
		}
		if( lines.length() == 0 ) {
			answer(exchange, 400, "empty order");
			return;
		}
		System.out.print("Order from " + username + ":\n" + lines + String.format("  total %.2f ex VAT & carriage%n", total));
		answer(exchange, 200, "OK");
	}

	static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
		try( OutputStream out = exchange.getResponseBody() ) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		TradeServer trade = new TradeServer(Paths.get(args.length > 3 ? args[3] : "stubs/trade/catalogue.tsv"),
			args.length > 2 ? args[1] : "trade", args.length > 2 ? args[2] : "trade");
		int port = trade.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Trade server stand-in on 127.0.0.1:" + port);
	}
}
