package com.lanvivik.dao.replication.ipc;

import static org.junit.Assert.assertTrue;

import com.lanvivik.dao.ReadScalar;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/* Starts the programs of the replication tests and waits on them. */
class Programs {

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/* A JVM on the test class path, its output in target/programs.log. */
	static ProcessBuilder java(String... args) {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/programs.log")));
	}

	static Process broadcastServer(int port, File units) throws Exception {
		Process server = java("stubs/BroadcastServer.java", "" + port, units.getPath()).start();
		waitFor(() -> {
			new Socket("127.0.0.1", port).close();
			return true;
		});
		return server;
	}

	/* Sends a command to a cold server and returns all it answers. */
	static String command(int coldPort, String command) throws IOException {
		try (Socket s = new Socket("127.0.0.1", coldPort)) {
			ColdServerUtil.write(s, command);
			return new String(s.getInputStream().readAllBytes());
		}
	}

	static List ids() throws SQLException {
		return new ReadScalar().execute("select id from item order by id", new Object[0], null);
	}

	static void append(File units, String sql) throws IOException {
		String unit = "<r><t><i>" + (Files.readAllLines(units.toPath()).size() + 1) + "</i><o>a</o><s>" + sql + "</s></t></r>\n";
		Files.write(units.toPath(), unit.getBytes(), StandardOpenOption.APPEND);
	}

	static File script(String body) throws IOException {
		File script = File.createTempFile("script", ".sh");
		Files.write(script.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
		script.setExecutable(true);
		return script;
	}

	/* Waits until the condition holds; an exception only means not yet, but for the last time. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception ex) {
			}
			Thread.sleep(100);
		}
		assertTrue("waited 20 s in vain", condition.call());
	}
}
