package kz.gov.quaberex.provider.utils;

import java.security.Provider;

import kz.gov.quaberex.ades.AdesContext;

public class ProviderUtil {
	/**
	 * Registers the KALKAN provider unless one is already installed under that name, and returns
	 * the installed one, as AdesContext does.
	 */
	public static synchronized Provider loadKalkanProvider() {
		return AdesContext.initialize().getProvider();
	}
}
