/*
 * Two constants, with no codes or serialized names attached.
 */
package jump.insights.models.contextinformation;

/**
 * Whether the user is signed in.
 */
public enum JKUserType {
	ANONYMOUS, REGISTERED
}
