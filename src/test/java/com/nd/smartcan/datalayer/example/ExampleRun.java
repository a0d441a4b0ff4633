/*
 * Runs the example end to end under Robolectric: a JDK HttpServer on a free loopback port serves
 * two books, a SQLite table is created and filled, and a single data layer defines a db source
 * over the table and a cacheProxy source over the server. After retrieveData, both sources are
 * walked with next and valueForField and printed. The server is stopped in finally, also when a
 * step throws.
 */
package com.nd.smartcan.datalayer.example;

import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.datalayer.DataLayerBase;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.manager.SdkManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The README's example: an app's part, run under Robolectric (the Android host here).
 * A db source over a table it fills, and a cacheProxy source over a tiny server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// Port 0 lets the system choose a free port, read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/books", exchange -> {
			byte[] body = "[{\"id\":1,\"title\":\"Dune\"},{\"id\":2,\"title\":\"Emma\"}]"
					.getBytes(StandardCharsets.UTF_8);
			// The declared length matches the body's UTF-8 bytes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// setApp runs before DbManager's database is used.
			SdkManager.sharedManager().setApp(RuntimeEnvironment.getApplication());
			SQLiteDatabase db = DbManager.instance().getDb();
			db.execSQL("create table city (name varchar, people int)");
			db.execSQL("insert into city values ('Oslo', 709000), ('Bergen', 291000)");

			String define = "{\"cities\": {\"type\": \"db\", \"sql\": \"select name, people from city order by name\"},"
					+ " \"books\": {\"type\": \"cacheProxy\", \"apiId\": {\"ns\": \"demo\", \"name\": \"books\"},"
					+ " \"api\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/books\", \"expire\": 60}}";
			DataLayerBase layer = new DataLayerBase();
			layer.makeDataLayer(define);
			layer.retrieveData(false);

			// next moves to the following row of the source and returns false once the rows run
			// out.
			while (layer.next("cities")) {
				System.out.println("SQLite: " + layer.valueForField("name", "cities") + " " + layer.valueForField("people", "cities"));
			}
			while (layer.next("books")) {
				System.out.println("server: " + layer.valueForField("id", "books") + " " + layer.valueForField("title", "books"));
			}
		} finally {
			server.stop(0);
		}
	}
}
