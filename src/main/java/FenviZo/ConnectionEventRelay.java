/*
 * Owns a SessionClient set up with empty host, credential, URL, proxy and certificate settings and
 * a zero port, proxy port and timeout. It exposes the client's invoke result through decrypt and
 * relays the client's session callbacks to an optional SessionEventSink. The client gets this
 * object as its listener, so connect, disconnect, error and header events come back through the
 * on* methods and are dropped when no sink was given.
 */
package FenviZo;

public class ConnectionEventRelay implements SessionListener {
	private SessionClient client;
	private SessionEventSink listener;

	public ConnectionEventRelay() {
      this(null);
   }

	public ConnectionEventRelay(SessionEventSink listener) {
      this(listener, null);
   }

	public ConnectionEventRelay(SessionEventSink listener, Object owner) {
		this.listener = listener;

		try {
			// When no owner is given, the relay itself is passed as the owner.
			this.client = new SessionClient(this, owner == null?this:owner);
			// The initializing flag brackets the setter calls and is cleared afterwards even when
			// a setter throws, because the catch swallows the MarkupException.
			this.client.initializing = true;
			this.client.setEnabled(false);
			this.client.setHost("");
			this.client.setUser("");
			this.client.setPassword("");
			this.client.setDomain("");
			this.client.setUrl("");
			this.client.setProxyHost("");
			this.client.setProxyUser("");
			this.client.setPort(0);
			this.client.setProxyPassword("");
			this.client.setProxyPort(0);
			this.client.setCertificate(new byte[0]);
			this.client.setCertificatePassword("");
			this.client.setCertificateSubject("");
			this.client.setTimeout(0);
		} catch (MarkupException e) {
		}

		this.client.initializing = false;
	}

	public String decrypt(String text) {
		try {
			// The checked MarkupException is rethrown as UncheckedMarkupException, so callers need
			// not declare it.
			return this.client.invoke(text);
		} catch (MarkupException e) {
			throw new UncheckedMarkupException(e);
		}
	}

	@Override
	public void onConnect(String name, String value, int code) {
		if(this.listener != null) {
			this.listener.onConnect(name, value, code);
		}

	}

	@Override
	public void onError(int code, String message) {
		if(this.listener != null) {
			this.listener.onError(code, message);
		}

	}

	@Override
	public void onDisconnect(String name, String value, int code) {
		if(this.listener != null) {
			this.listener.onDisconnect(name, value, code);
		}

	}

	@Override
	public void onRequestHeader(String name, String value) {
		if(this.listener != null) {
			this.listener.onRequestHeader(name, value);
		}

	}

	@Override
	public void onResponseHeader(String name, String value) {
		if(this.listener != null) {
			this.listener.onResponseHeader(name, value);
		}

	}

}
