package brivirio.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Collects everything the server prints; run and ticks reset it first, so each returns only
	 * the output of its own step.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;
	private File config;

	@Before
	public void start() throws Exception {
		// Building a Server enables a new plugin instance, which reads config.yml from disk, so
		// calling start() again acts as a restart over the same folder.
		server = new Server(dir.getRoot(), new PrintStream(out, true, "UTF-8"));
		config = new File(dir.getRoot(), "plugins/Security/config.yml");
	}

	/**
	 * Each line is one console command such as "chat Steve /login secret1"; the output of all of
	 * them comes back as one string.
	 */
	private String run(String... lines) throws Exception {
		out.reset();
		for(String line : lines){
			server.run(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Advances the scheduler n ticks, so a test can check exactly on which tick a delayed task
	 * fires.
	 */
	private String ticks(int n) throws Exception {
		out.reset();
		for(int i = 0; i < n; i++){
			server.tick();
		}
		return out.toString("UTF-8");
	}

	private void account() throws Exception {
		// Stores Steve with a plain password, then restarts so the new plugin loads it; the login
		// tests expect /login secret1 to succeed against it.
		Files.writeString(config.toPath(), "Steve:\n  Password: secret1\n");
		start();
	}

	@Test
	public void startWritesConfigAndRegistersHandlers() throws Exception {
		// Merely starting the plugin has saved config.yml, which is also why account() can write
		// into that folder.
		assertTrue(config.isFile());
		assertTrue(run("join Steve").contains("please register"));
	}

	@Test
	public void joinWithoutAccount() throws Exception {
		String said = run("join Steve", "move Steve");
		assertEquals("[Steve] [Auth] Welcome, Steve please register to start playing!\n[Steve] [Auth] To register, do /register <password>.\nSteve was held in place\n", said);
	}

	@Test
	public void joinWithAccount() throws Exception {
		account();
		String said = run("join Steve", "move Steve");
		assertEquals("[Steve] [Auth] Welcome back, Steve please login to start playing!\n[Steve] [Auth] To login, do /login <password>.\nSteve was held in place\n", said);
	}

	@Test
	public void kickedWhenNotLoggedInWithin200Ticks() throws Exception {
		// Alex registers and is logged in, while Steve joins and never does; both joins fall on
		// the same tick.
		run("join Alex", "chat Alex /register secret1", "join Steve");
		assertEquals("", ticks(199));
		// The 200th tick kicks only Steve, and Alex stays online and free to move.
		assertEquals("Steve was kicked: You did not log in fast enough!\n", ticks(1));
		assertEquals("Alex moved\n", run("move Alex"));
	}

	@Test
	public void rejoinBeforeLoginNeedsOneLogin() throws Exception {
		run("join Steve");
		ticks(200);
		// After the kick on tick 200, Steve rejoins and registers, which schedules a new timeout
		// for tick 400.
		run("join Steve", "chat Steve /register secret1");
		assertEquals("Steve moved\n", run("move Steve"));
		// That timeout finds Steve logged in and prints nothing.
		assertEquals("", ticks(400));
	}

	@Test
	public void chatOnlyWhenLoggedIn() throws Exception {
		run("join Alex", "join Steve");
		assertEquals("[Steve] [Auth] You must be logged in to talk in chat!\n", run("chat Steve hi"));
		run("chat Steve /register secret1");
		// Once logged in, chat reaches every online player, in the order they joined.
		assertEquals("[Alex] <Steve> hi\n[Steve] <Steve> hi\n", run("chat Steve hi"));
	}

	@Test
	public void moveOnlyWhenLoggedIn() throws Exception {
		run("join Steve");
		assertEquals("Steve was held in place\n", run("move Steve"));
		run("chat Steve /register secret1");
		assertEquals("Steve moved\n", run("move Steve"));
	}

	@Test
	public void commandsBlockedBeforeLogin() throws Exception {
		// Steve is made an operator to show that even an operator is blocked before logging in.
		run("join Steve", "op Steve");
		String blocked = "[Steve] [Auth] You must be logged in to use commands!\n";
		assertEquals(blocked, run("chat Steve /changepassword secret1 secret2"));
		assertEquals(blocked, run("chat Steve /loginreset Steve"));
		// /login and /register get past the block and reach the plugin; with no account, /login
		// tells the player to register.
		assertTrue(run("chat Steve /login").contains("To register"));
		assertTrue(run("chat Steve /register").contains("Incorrect usage"));
	}

	@Test
	public void register() throws Exception {
		run("join Steve");
		assertEquals("[Steve] [Auth] Incorrect usage: /register <password>\n", run("chat Steve /register"));
		String tooShort = "[Steve] [Auth] Your password must be at least 5 characters long.\n";
		assertEquals(tooShort, run("chat Steve /register abcd"));
		// Two words give the length message rather than the usage message.
		assertEquals(tooShort, run("chat Steve /register abc def"));
		// Registering also logs the player in, so the move below goes through.
		assertEquals("[Steve] [Auth] You are now registered.\n[Steve] [Auth] You have been logged in..\n", run("chat Steve /register abcde"));
		String saved = Files.readString(config.toPath());
		// The saved value carries a pbkdf2: prefix, and the typed password never appears in the
		// file.
		assertTrue(saved.startsWith("Steve:\n  Password: pbkdf2:") && !saved.contains("abcde"));
		assertEquals("Steve moved\n", run("move Steve"));
		assertTrue(run("chat Steve /register secret1").contains("You already have an account!"));
	}

	@Test
	public void login() throws Exception {
		run("join Bob");
		assertTrue(run("chat Bob /login secret1").contains("You do not have an account to log into!"));
		// account() restarts the server, so Bob's session is gone and Steve joins a fresh server.
		account();
		run("join Steve");
		assertEquals("[Steve] [Auth] Incorrect usage: /login <password>\n", run("chat Steve /login"));
		assertEquals("[Steve] [Auth] Incorrect password!\n", run("chat Steve /login secret2"));
		// A wrong password leaves the player held in place.
		assertEquals("Steve was held in place\n", run("move Steve"));
		assertEquals("[Steve] [Auth] You are now logged in.\n", run("chat Steve /login secret1"));
		assertEquals("Steve moved\n", run("move Steve"));
		assertEquals("[Steve] [Auth] You are already logged in!\n", run("chat Steve /login secret1"));
	}

	@Test
	public void changePassword() throws Exception {
		run("join Steve", "chat Steve /register secret1");
		String usage = "[Steve] [Auth] Incorrect usage: /changepassword <password> <newpassword>\n";
		assertEquals(usage, run("chat Steve /changepassword"));
		assertEquals(usage, run("chat Steve /changepassword secret1"));
		assertEquals("[Steve] [Auth] Incorrect password!\n", run("chat Steve /changepassword wrong1 secret2"));
		assertTrue(run("chat Steve /changepassword secret1 abcd").contains("at least 5"));
		// A successful change kicks the player at once.
		assertTrue(run("chat Steve /changepassword secret1 abcde").startsWith("Steve was kicked: You have changed your password!"));
		assertFalse(Files.readString(config.toPath()).contains("abcde"));
		run("join Steve");
		// After rejoining, only the new password logs Steve in.
		assertEquals("[Steve] [Auth] You are now logged in.\n", run("chat Steve /login abcde"));
	}

	@Test
	public void loginReset() throws Exception {
		run("join Steve", "chat Steve /register secret1", "join Alex", "chat Alex /register secret1");
		// Steve is not an operator yet, and the permission check in the stub Player looks only at
		// operator status.
		assertTrue(run("chat Steve /loginreset Alex").contains("You do not have permission to use that command!"));
		run("op Steve", "join Bob");
		assertEquals("[Steve] [Auth] Incorrect usage: /loginreset <user>\n", run("chat Steve /loginreset"));
		assertEquals("[Steve] [Auth] Player Carl was not found or is offline!\n", run("chat Steve /loginreset Carl"));
		assertEquals("[Steve] [Auth] Bob does not have an account and cannot be reset!\n", run("chat Steve /loginreset Bob"));
		// The kick message spans two lines, and the target is kicked before the sender is told.
		assertEquals("Alex was kicked: Your login has been reset by Steve\nYou may now reconnect to the server.\n[Steve] [Auth] Player Alex's login has been reset by Steve.\n", run("chat Steve /loginreset Alex"));
		// The reset removes Alex's entry from config.yml altogether.
		assertFalse(Files.readString(config.toPath()).contains("Alex"));
	}

	@Test
	public void accountsOutliveRestart() throws Exception {
		run("join Steve", "chat Steve /register secret1");
		// No file is rewritten here; the new server must find Steve's registration on disk.
		start();
		run("join Steve");
		assertEquals("[Steve] [Auth] You are now logged in.\n", run("chat Steve /login secret1"));
	}
}
