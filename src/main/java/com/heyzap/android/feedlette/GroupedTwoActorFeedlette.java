/*
 * Declares an empty Feedlette subclass that adds no fields or behavior.
 */
package com.heyzap.android.feedlette;

@SuppressWarnings("rawtypes")
public class GroupedTwoActorFeedlette extends Feedlette {
}
