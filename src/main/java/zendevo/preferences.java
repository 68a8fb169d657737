/*
 * Loads settings from a properties file in the user's home directory when constructed, serves
 * typed getters that fall back to a fixed default per key, and writes every key back only when
 * SavePreferences is called. Setters change only the in-memory Properties, so an edit is lost
 * unless SavePreferences follows. If the load fails, the properties stay empty and every getter
 * returns its default.
 */
package zendevo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Persistent settings, kept as a properties file .zendevo.properties in the user's home
 * directory. A missing file or key gives the default.
 */

public class preferences {

	/**
	 * Any IOException, not only a missing file, prints the same message and leaves props empty.
	 */
	public preferences() {
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			System.err.println("No preference file " + file + ", using defaults");
		}
	}

	/**
	 * Storing rewrites the whole file with every key held, loaded or set; a failure is only
	 * printed, so the caller cannot tell the file was not written.
	 */
	public void SavePreferences() {
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "zendevo preferences");
		} catch (IOException e) {
			System.err.println("Error saving preference file " + file + ": " + e.getMessage());
		}
	}

	/**
	 * The default is turned into text so stored and default values take the same parse; a stored
	 * value that is not an integer makes parseInt throw NumberFormatException, which is not caught
	 * here.
	 */
	private int GetInt(String key, int defaultValue) {
		return Integer.parseInt(props.getProperty(key, Integer.toString(defaultValue)));
	}

	/**
	 * String.valueOf stores an int as decimal digits and a boolean as true or false, the forms
	 * GetInt and Boolean.parseBoolean read back.
	 */
	private void Set(String key, Object value) {
		props.setProperty(key, String.valueOf(value));
	}

	public int GetWidth() { return GetInt("Width", 900); }
	public void SetWidth(int width) { Set("Width", width); }

	public int GetHeight() { return GetInt("Height", 600); }
	public void SetHeight(int height) { Set("Height", height); }

	public int GetOriginX() { return GetInt("OriginX", 100); }
	public void SetOriginX(int originX) { Set("OriginX", originX); }

	public int GetOriginY() { return GetInt("OriginY", 100); }
	public void SetOriginY(int originY) { Set("OriginY", originY); }

	/**
	 * The default is read from user.home on each call, not when the object was built.
	 */
	public String GetLocalDir() { return props.getProperty("LocalDir", System.getProperty("user.home")); }
	public void SetLocalDir(String localDir) { Set("LocalDir", localDir); }

	public String GetHostname() { return props.getProperty("Hostname", "localhost"); }
	public void SetHostname(String hostname) { Set("Hostname", hostname); }

	/** 4000 is the port LISS servers use. */
	public int GetPort() { return GetInt("Port", 4000); }
	public void SetPort(int port) { Set("Port", port); }

	public String GetChannel() { return props.getProperty("Channel", "BHZ"); }
	public void SetChannel(String channel) { Set("Channel", channel); }

	public String GetLocation() { return props.getProperty("Location", "00"); }
	public void SetLocation(String location) { Set("Location", location); }

	public int GetSecondsDuration() { return GetInt("SecondsDuration", 3600); }
	public void SetSecondsDuration(int secondsDuration) { Set("SecondsDuration", secondsDuration); }

	/**
	 * parseBoolean gives true only for the text true in any letter case; any other stored text
	 * reads as false.
	 */
	public boolean GetUseLowpass() { return Boolean.parseBoolean(props.getProperty("UseLowpass", "false")); }
	public void SetUseLowpass(boolean useLowpass) { Set("UseLowpass", useLowpass); }

	/**
	 * The path is taken from user.home when the object is built, which is why callers that move
	 * home must set it before constructing one.
	 */
	private final File file = new File(System.getProperty("user.home"), ".zendevo.properties");
	private final Properties props = new Properties();
}
