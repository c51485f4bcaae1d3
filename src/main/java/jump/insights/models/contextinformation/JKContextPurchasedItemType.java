/*
 * Constants with no codes or serialized names attached, unlike JKContentType.
 */
package jump.insights.models.contextinformation;

/**
 * What was bought.
 */
public enum JKContextPurchasedItemType {
	CONTENT, CHANNEL, PACKAGE
}
