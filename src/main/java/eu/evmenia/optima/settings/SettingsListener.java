package eu.evmenia.optima.settings;

import java.util.List;

/**
 * Told of the server addresses that the KNX discovery found.
 */
public interface SettingsListener {
	void onServerListChanged(List<String> list);
}
