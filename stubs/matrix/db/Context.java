/*
 * Stand-in for the server session that -connect opens: no server is reached, the session only
 * keeps the URL that PLMDictionaryService reads the dictionary from.
 */
package matrix.db;

public class Context {

	private final String _url;

	public Context(String url) {
		_url = url;
	}

	public String getURL() {
		return _url;
	}

	/**
	 * Nothing is held open between calls, so there is nothing to release.
	 */
	public void shutdown() throws Exception {
	}
}
