/*
 * JUnit tests that drive SshProcessor end to end. Three helpers feed the tests: one opens a
 * logged-in session with a given per-command timeout, one runs a command and returns the message
 * of the exception it must throw, and one runs SshProcessor's main in a child JVM and returns its
 * exit code and output. The tests compare exact output text, including the \r\n line ends the
 * session returns, and exact error messages for wrong passwords, failed su, and both timeouts.
 * They also check that close ends the reader thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * One test a job of SshProcessor, against the real OpenSSH host that .ci/test-host starts on
 * 127.0.0.1 port 22 with the accounts sshtest and sshother.
 */
public class SshProcessorTest {

	static final String HOST = "127.0.0.1";

	/**
	 * The timeout is set before connect, so the login itself already runs under it.
	 */
	SshProcessor connected(int timeout) throws Throwable {
		SshProcessor ssh = new SshProcessor();
		ssh.setTimeOut(timeout);
		ssh.connect(HOST, null, "sshtest", "sshtest-pw");
		return ssh;
	}

	/**
	 * The return after fail is never reached, because fail throws. A command that succeeds
	 * therefore fails the test instead of returning output.
	 */
	String fails(SshProcessor ssh, String command) throws Throwable {
		try {
			ssh.command(command);
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("no exception for " + command);
		return null;
	}

	String runMain(String... args) throws Throwable {
		// Four fixed slots come before the arguments. For example, three arguments give a
		// seven-element array: java, -cp, classpath, SshProcessor, host, user, password.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "SshProcessor";
		System.arraycopy(args, 0, cmd, 4, args.length);
		File out = File.createTempFile("main", ".out");
		// Stderr is merged into the temp file, so usage errors show up in the same text that the
		// assertions read.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue("the process ends at once", p.waitFor(30, TimeUnit.SECONDS));
		// The result has the form "exit:output" with carriage returns removed, which lets the
		// assertions use plain \n.
		return p.exitValue() + ":" + new String(java.nio.file.Files.readAllBytes(out.toPath())).replace("\r", "");
	}

	@Test
	public void mainRunsTheScriptAndEnds() throws Throwable {
		assertTrue(runMain(HOST, "sshtest", "sshtest-pw")
				.contains("reponse: line1\nline2\nend test\n\nssh closed.\n*** end\n"));
		// With only two arguments, main exits with code 255 before it connects.
		assertTrue(runMain(HOST, "sshtest").startsWith("255:expect at least three parameter host, user and password"));
	}

	@Test
	public void commandReturnsTheOutputOfEachLine() throws Throwable {
		SshProcessor ssh = connected(20);
		assertEquals("a\r\nb\r\nsshtest\r\n", ssh.command("cat <<EOF >/tmp/sshprocessor-test\na\nb\nEOF\ncat /tmp/sshprocessor-test\nwhoami"));
		// The -k option discards cached sudo credentials, so the Password: prompt always appears
		// in the output.
		assertEquals("Password:\r\nroot\r\n", ssh.command("sudo -k -p Password: whoami"));
		assertTrue(ssh.command("ls /no-such-dir").contains("No such file or directory"));
		ssh.close();
	}

	@Test
	public void wrongPasswordIsRefused() throws Throwable {
		try {
			new SshProcessor().connect(HOST, 22, "sshtest", "wrong");
			fail();
		} catch (Exception e) {
			assertEquals("invalid password", e.getMessage());
		}
	}

	@Test
	public void suAndSudoSuSwitchUser() throws Throwable {
		SshProcessor ssh = connected(20);
		ssh.connectSu("sshother", "sshother-pw", false);
		assertEquals("sshother\r\n", ssh.command("whoami"));
		ssh.close();
		ssh = connected(20);
		// With sudo set to true, the password is the login user's and not the target user's.
		ssh.connectSu("sshother", "sshtest-pw", true);
		assertEquals("sshother\r\n", ssh.command("whoami"));
		ssh.close();
		try {
			connected(20).connectSu("sshother", "wrong", false);
			fail();
		} catch (Exception e) {
			assertEquals("invalid password for su ", e.getMessage());
		}
	}

	@Test
	public void suWithoutPasswordPromptFailsAtOnce() throws Throwable {
		SshProcessor ssh = connected(15);
		long start = System.currentTimeMillis();
		try {
			ssh.connectSu("nosuchuser", "x", false);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(
					"indeterminate prompt password for su/sudo, reponse: su: "));
		}
		// Not the 15 s timeout. The close that follows may take up to 5 s more: when the session
		// drops on sshd's own I/O thread, its client.stop() waits 5 s for that thread to end.
		assertTrue("" + (System.currentTimeMillis() - start), System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void commandTimesOut() throws Throwable {
		// The command sleeps 6 s, which is past the 2 s per-command timeout.
		assertEquals("Timeout", fails(connected(2), "sleep 6"));
	}

	@Test
	public void totalTimeoutEndsARunningCommand() throws Throwable {
		SshProcessor ssh = new SshProcessor();
		// The 3 s total limit ends the 10 s sleep long before the 30 s per-command limit could.
		ssh.setTotalTimeOut(3);
		ssh.setTimeOut(30);
		ssh.connect(HOST, null, "sshtest", "sshtest-pw");
		assertEquals("Timeout - Total or IO exception", fails(ssh, "sleep 10"));
	}

	@Test
	public void closeEndsTheReaderThread() throws Throwable {
		SshProcessor ssh = connected(60);
		// The thread is saved before close, so the test can check afterwards that it has ended.
		Thread reader = ssh.outputThread;
		ssh.close();
		reader.join(5000);
		assertFalse(reader.isAlive());
	}
}
