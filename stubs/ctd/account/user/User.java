/* Stand-in for the absent framework ctd.*: a user of the stand-in sign-in service, written from this project's callers. */
package ctd.account.user;

import ctd.account.UserRoleToken;
import ctd.account.organ.Organ;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;

/** A user; in a context it resolves "userId", "name" and "manageUnit.id". */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userId;
	private final String name;
	private final Organ manageUnit;
	private final String password;
	private final List<UserRoleToken> tokens;

	public User(String userId, String name, Organ manageUnit, String password, List<UserRoleToken> tokens) {
		this.userId = userId;
		this.name = name;
		this.manageUnit = manageUnit;
		this.password = password;
		this.tokens = tokens;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public Organ getManageUnit() {
		return manageUnit;
	}

	/** The roles of this user, the first being the default one. */
	public Collection<UserRoleToken> getUserRoleTokens() {
		return tokens;
	}

	/** True if the user has a password and pwd matches it (stored as SHA-256 hex). */
	public boolean checkPassword(String pwd) {
		if (password == null || pwd == null) {
			return false;
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.UTF_8),
					password.toLowerCase().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
