/*
 * Checks NativeCrashManager.handleDumpFiles on two folders. A folder holding only a log file is
 * left as it was. A folder holding a .dmp file gains one .faketrace log that starts with the
 * package and version lines and ends with the MinidumpContainer line. Its upload must reach
 * rink.hockeyapp.net through the local port 443 listener within 10 s.
 */
package com.sylelor.hockey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylelor.tank.GameTest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeCrashManagerTest extends GameTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void dumpGetsLogAndIsPosted() throws Exception {
		// The listener is bound before handleDumpFiles runs, so its upload has a local endpoint to
		// reach.
		try (ServerSocket server = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
			File empty = dir.newFolder();
			new File(empty, "a.log").createNewFile();
			NativeCrashManager.handleDumpFiles(game, "app", empty.getPath());
			assertArrayEquals(new String[] { "a.log" }, empty.list());

			File dumps = dir.newFolder();
			Files.write(new File(dumps, "x.dmp").toPath(), new byte[] { 1 });
			NativeCrashManager.handleDumpFiles(game, "app", dumps.getPath());
			File[] logs = dumps.listFiles((d, name) -> name.endsWith(".faketrace"));
			assertEquals(1, logs.length);
			String log = new String(Files.readAllBytes(logs[0].toPath()));
			assertTrue(log, log.startsWith("Package: " + game.getPackageName() + "\nVersion: 1\n"));
			assertTrue(log, log.endsWith("\n\nMinidumpContainer"));
			assertTrue(helloFor(server, "rink.hockeyapp.net", 10000));
		}
	}
}
