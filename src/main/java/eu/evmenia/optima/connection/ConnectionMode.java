package eu.evmenia.optima.connection;

/**
 * How the server is reached: in the home network, from outside, or not at all (no network).
 */
public enum ConnectionMode {
	LOCAL,
	REMOTE,
	NONE
}
