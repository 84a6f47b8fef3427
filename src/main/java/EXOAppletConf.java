import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

//
// The web system's configuration file on the controller's web server: [Section] lines, each
// followed by its Name=Value parameters. A file whose name ends in .gz is read unzipped.
//
public class EXOAppletConf {
	private String url;
	private ArrayList<String> lines = new ArrayList<String>();
	private int pos = 0; // the first line of the current section

	public EXOAppletConf(String url) {
		this.url = url;
	}

	public boolean ReadConfigFile() {
		lines = readLines(url);
		pos = 0;
		return lines != null;
	}

	// the trimmed lines of a file on the web server, null when it can not be read
	static ArrayList<String> readLines(String url) {
		ArrayList<String> result = new ArrayList<String>();
		try (InputStream raw = new URL(url).openStream();
				InputStream in = url.endsWith(".gz") ? new GZIPInputStream(raw) : raw;
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				result.add(line.trim());
			}
		} catch (IOException e) {
			EXOWebSys.LogMessageDebug(EXOWebSys.mName, "Can not read " + url + ": " + e.getMessage());
			return null;
		}
		return result;
	}

	public void reset() {
		pos = 0;
	}

	// moves to the section after the current position; false when there is none of that name
	public boolean getSectionByName(String name) {
		for (int i = pos; lines != null && i < lines.size(); i++) {
			if (lines.get(i).equalsIgnoreCase("[" + name + "]")) {
				pos = i + 1;
				return true;
			}
		}
		return false;
	}

	// the value of a parameter of the current section, null when absent
	public String getParaByName(String name) {
		for (int i = pos; lines != null && i < lines.size() && !lines.get(i).startsWith("["); i++) {
			String line = lines.get(i);
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(name)) {
				return line.substring(eq + 1).trim();
			}
		}
		return null;
	}
}
