package com.welvivan.test;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in server (stubs/stubserver) as a child process when nothing answers on
 * 127.0.0.1:80, and waits until ports 80 and 443 answer. The process ends with the test JVM.
 */
public class TestServer {
	private static Process process;

	public static synchronized void ensureRunning() {
		// A server already answering on port 80 is taken as running, even if port 443 is silent.
		if (accepts(80)) return;
		try {
			File root = new File(System.getProperty("user.dir"));
			String java = new File(System.getProperty("java.home"), "bin/java").getPath();
			ProcessBuilder pb = new ProcessBuilder(java, "-cp", new File(root, "target/classes").getPath(), "stubserver.StubServer");
			pb.directory(root).redirectErrorStream(true).redirectOutput(new File(root, "target/stubserver.log"));
			process = pb.start();
			final Process p = process;
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			// At most 300 rounds of 100 ms (about 30 s), plus up to 500 ms for each probe of a
			// silent port.
			for (int i = 0; i < 300 && !(accepts(80) && accepts(443)); i++) {
				if (!p.isAlive()) throw new IllegalStateException("stand-in server exited, see target/stubserver.log");
				Thread.sleep(100);
			}
			if (!accepts(443)) throw new IllegalStateException("stand-in server does not answer, see target/stubserver.log");
		} catch (Exception e) {
			// The IllegalStateExceptions thrown above are wrapped here too.
			throw new RuntimeException(e);
		}
	}

	/** Stops the stand-in's schedule clock at this time of today (HH:mm:ss), or lets it run again (null). */
	public static void clock(String at) {
		ensureRunning();
		try {
			new java.net.URL("http://www.mediahub.example/stub/clock" + (at == null ? "" : "?at=" + at)).openStream().close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean accepts(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
