/*
 * Stand-in for the cell-location API at http://location-api.com/cps/, which can't be reached
 * here. A small HTTP server (plain JDK) that looks the asked cell up in cells.csv beside it and
 * answers as that API does: "status=0;lat=<lat>;lon=<lon>" for a known cell, "status=1" for an
 * unknown one, "status=2" when the request names no cell.
 *
 * Start: java stubs/location-api/LocationApiServer.java [port, default 80] [cells file]
 * Point the app's host name at it with -Djdk.net.hosts.file=stubs/location-api/hosts.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class LocationApiServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path cellsFile = Path.of(args.length > 1 ? args[1] : "stubs/location-api/cells.csv");

		// "rat,mnc,mcc,lac,cid" -> "lat;lon", from lines "rat,mnc,mcc,lac,cid,lat,lon"
		Map<String, String[]> cells = new HashMap<>();
		for (String line : Files.readAllLines(cellsFile)) {
			String[] f = line.trim().split("\\s*,\\s*");
			if (f.length == 7 && !line.startsWith("#"))
				cells.put(String.join(",", f[0], f[1], f[2], f[3], f[4]).toLowerCase(), new String[] { f[5], f[6] });
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cps/", exchange -> {
			String cell = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&"))
				if (pair.startsWith("cell="))
					cell = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8).replace(" ", "").toLowerCase();
			String[] at = cell == null ? null : cells.get(cell);
			String answer = cell == null ? "status=2" : at == null ? "status=1" : "status=0;lat=" + at[0] + ";lon=" + at[1];
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("location API stand-in on 127.0.0.1:" + port + " with " + cells.size() + " cells");
	}
}
