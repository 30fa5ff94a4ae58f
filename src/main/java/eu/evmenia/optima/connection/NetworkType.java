package eu.evmenia.optima.connection;

/**
 * Kind of the active network, NO_NETWORK while there is none.
 */
public enum NetworkType {
	NO_NETWORK,
	WIFI,
	MOBILE,
	ETHERNET,
	OTHER
}
