/*
 * Empty java.security.Provider named HarmonyJSSE, version 1.0, which registers no services of its
 * own.
 */
package com.dormeren.vvmclient.android.service.imap;

import java.security.Provider;

/**
 * Security provider registered before the IMAP connection. The platform's own JSSE provider
 * serves the TLS classes, so this one adds none.
 */
public final class JSSEProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public JSSEProvider() {
		super("HarmonyJSSE", "1.0", "JSSE provider");
	}
}
