package kz.gov.quaberex.provider.utils;

import java.security.Provider;
import java.security.Security;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

public class ProviderUtil {
	/**
	 * Registers the KALKAN provider unless one is already installed under that name, and returns
	 * the installed one, so every call shares the same instance.
	 */
	public static synchronized Provider loadKalkanProvider() {
		Provider provider = Security.getProvider(KalkanProvider.PROVIDER_NAME);
		if (provider == null) {
			provider = new KalkanProvider();
			Security.addProvider(provider);
		}
		return provider;
	}
}
