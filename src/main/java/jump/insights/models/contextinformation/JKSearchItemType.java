/*
 * Kinds of clicked search result, carried as plain enum constants.
 */
package jump.insights.models.contextinformation;

/**
 * What a clicked search result is.
 */
public enum JKSearchItemType {
	CONTENT, CHANNEL, PERSON
}
