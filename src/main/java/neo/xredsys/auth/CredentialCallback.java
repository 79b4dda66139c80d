/*
 * JAAS callback that carries a prompt to a callback handler and hands back whatever credential
 * object the handler sets, null until then.
 */
package neo.xredsys.auth;

import javax.security.auth.callback.Callback;

public class CredentialCallback implements Callback {

	Object mCredential = null;
	String mPrompt = null;

	public CredentialCallback(String p) {
		this.mPrompt = p;
	}

	public String getPrompt() {
		return this.mPrompt;
	}

	public Object getCredential() {
		return this.mCredential;
	}

	public void setCredential(Object pC) {
		this.mCredential = pC;
	}
	
}
