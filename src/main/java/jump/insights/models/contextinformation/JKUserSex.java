/*
 * UNDEFINED covers users who gave no sex; no codes are attached.
 */
package jump.insights.models.contextinformation;

/**
 * The user's sex, when given.
 */
public enum JKUserSex {
	UNDEFINED, MALE, FEMALE
}
