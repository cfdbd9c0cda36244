/* Stand-in for the absent framework ctd.*: one role of a signed-in user, written from this project's callers. */
package ctd.account;

import ctd.account.organ.Organ;

import java.io.Serializable;

/**
 * A user acting in a role for a managing unit; kept in the HTTP session after sign-in. Like the
 * user, it resolves the context paths "userId" and "manageUnit.id".
 */
public class UserRoleToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userId;
	private final String roleId;
	private final Organ manageUnit;

	public UserRoleToken(String userId, String roleId, Organ manageUnit) {
		this.userId = userId;
		this.roleId = roleId;
		this.manageUnit = manageUnit;
	}

	public String getUserId() {
		return userId;
	}

	public String getRoleId() {
		return roleId;
	}

	public Organ getManageUnit() {
		return manageUnit;
	}
}
