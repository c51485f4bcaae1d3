/*
 * Describes the user attached to tracking events. Both constructors throw a checked Exception for
 * a REGISTERED user without an id, while every other type accepts a null id. anonymousInstance
 * builds a user with every field except the type left null.
 */
package jump.insights.models.contextinformation;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;

public class JKUserInfo {
	@NonNull
	private JKUserType userType;
	private String userId;
	private String userCountry;
	private String userBirthDate;
	@NonNull
	private JKUserSex userSex;
	private String userProfileId;
	@Expose
	private String userOperator;

	/**
	 * The six-argument form leaves userOperator null.
	 */
	public JKUserInfo(JKUserType type, String userID, String country, String userBirthDate, JKUserSex sex, String userProfileId) throws Exception {
		super();
		if (type == JKUserType.REGISTERED && userID == null) throw new Exception("User type mismatch");
		this.userType = type;
		this.userId = userID;
		this.userCountry = country;
		this.userBirthDate = userBirthDate;
		this.userSex = sex;
		this.userProfileId = userProfileId;
	}

	public JKUserInfo(JKUserType type, String userID, String country, String userBirthDate, JKUserSex sex, String userProfileId, String userOperator)
			throws Exception {
		super();
		if (type == JKUserType.REGISTERED && userID == null) throw new Exception("User type mismatch");
		this.userType = type;
		this.userId = userID;
		this.userCountry = country;
		this.userBirthDate = userBirthDate;
		this.userSex = sex;
		this.userProfileId = userProfileId;
		this.userOperator = userOperator;
	}

	/**
	 * The type check only fires for REGISTERED, so with ANONYMOUS the constructor returns normally
	 * and this yields a non-null instance; the catch only logs.
	 */
	public static JKUserInfo anonymousInstance() {
		JKUserInfo anonymousUser = null;
		try {
			anonymousUser = new JKUserInfo(JKUserType.ANONYMOUS, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return anonymousUser;
	}

	public String getUserBirthDate() {
		return userBirthDate;
	}

	public String getUserCountry() {
		return userCountry;
	}

	public String getUserID() {
		return userId;
	}

	public String getUserOperator() {
		return userOperator;
	}

	public String getUserProfileId() {
		return userProfileId;
	}

	public JKUserSex getUserSex() {
		return userSex;
	}

	public JKUserType getUserType() {
		return userType;
	}
}
