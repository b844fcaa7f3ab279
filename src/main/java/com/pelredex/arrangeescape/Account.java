package com.pelredex.arrangeescape;

/**
 * The account the player logged in with this session. Its id, the status of the server's login
 * reply, is the payload of a purchase.
 */
final class Account {
	final int userId;

	Account(int userId) {
		this.userId = userId;
	}

	final int getUserId() {
		return userId;
	}
}
