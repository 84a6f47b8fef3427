/*
 * Tests that a gzipped WebSys.ac is read in place of the plain one, and that language texts fall
 * back. A Swedish text is used where one exists, the English one otherwise, and the bare code when
 * no file has it. The controller stub serves a temporary web folder written here before connecting
 * in Swedish.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// A gzipped configuration, a language file with the English one behind it
class ConfigTest extends ControllerTest {

	@BeforeAll
	static void connect() throws Exception {
		Path web = Files.createTempDirectory("web");
		Files.copy(Path.of("src/main/web/WebSysTexts.en"), web.resolve("WebSysTexts.en"));
		// The plain file says 4 tries and the gzipped one 2, so the expected value of 2 shows
		// which file was read.
		Files.writeString(web.resolve("WebSys.ac"), "[Communication]\nNoOfTries=4\n");
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(web.resolve("WebSys.ac.gz")))) {
			out.write("[Web System]\nSysTextFiles=WebSysTexts\n[Communication]\nNoOfTries=2\n[Access Control]\nAutoLogOutTimeOut=10\n".getBytes());
		}
		// The Swedish file holds only code 102, so code 103 has to come from the English file.
		Files.writeString(web.resolve("WebSysTexts.sv"), "102=Lösenord:\n");
		Files.writeString(web.resolve("MoreTexts.en"), "1=More\n");
		controller = ControllerStub.start("stubs/controller.txt", web.toString());
		EXOWebSys.ConnectToController(null, "127.0.0.1", "sv", false, true);
	}

	@Test
	void gzippedConfigurationIsReadFirst() {
		assertEquals(2, EXOWebSys.conf_NoOfRetries);
		assertEquals(10, EXOWebSys.conf_AutoLogOutTimeOut);
		assertFalse(new EXOAppletConf("http://127.0.0.1/Missing.ac").ReadConfigFile());
	}

	@Test
	void languageFileFallsBackToEnglishAndMissingFilesLeaveTheCodes() {
		assertEquals("Lösenord:", EXOWebSys.getLanguageMsg("WebSysTexts", "102"));
		assertEquals("Log in", EXOWebSys.getLanguageMsg("WebSysTexts", "103"));
		// A file never read leaves the code itself.
		assertEquals("103", EXOWebSys.getLanguageMsg("OtherTexts", "103"));
		EXOWebSys.ReadLanguageFile("OtherTexts");
		// Reading a file that exists in no language still leaves the code.
		assertEquals("103", EXOWebSys.getLanguageMsg("OtherTexts", "103"));
		// no Swedish file at all: the English one
		EXOWebSys.ReadLanguageFile("MoreTexts");
		assertEquals("More", EXOWebSys.getLanguageMsg("MoreTexts", "1"));
	}
}
