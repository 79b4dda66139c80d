/*
 * Turns a loaded User into a Principal, or rejects it with a LoginException.
 */
package com.drasatia.auth.jaas;

import java.security.Principal;

import javax.security.auth.login.LoginException;

import neo.xredsys.api.User;

public interface PrincipalFactory {
	Principal createPrincipal (User pUser) throws LoginException;
}
