/*
 * Stand-in for the instrument catalogue server: serves the files of one folder (by default
 * stubs/catalogue: instruments.json, a picture per instrument and the samples of each
 * downloadable instrument) over HTTP on this machine.
 */
package com.tordaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CatalogueServer {
	public static final int PORT = 8642;

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(exchange, folder));
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File folder) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = file.isFile() && file.getPath().startsWith(folder.getCanonicalPath());
		byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/catalogue");
		start(folder, PORT);
		System.out.println("Catalogue stand-in serving " + folder.getAbsolutePath() + " on http://localhost:" + PORT + "/");
	}
}
