import java.util.ArrayList;
import java.util.Hashtable;

//
// A text file of one language on the controller's web server: a line code=text for each text.
//
public class EXOTextLanguageFile {
	private String url;
	private Hashtable<String, String> texts = new Hashtable<String, String>();

	public EXOTextLanguageFile(String url) {
		this.url = url;
	}

	public boolean ReadLanguageFile() {
		ArrayList<String> lines = EXOAppletConf.readLines(url);
		if (lines == null) {
			return false;
		}
		for (String line : lines) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return true;
	}

	// the text of a code, or the code itself when the file has none
	public String getValue(String code) {
		return texts.getOrDefault(code, code);
	}
}
