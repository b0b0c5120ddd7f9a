/*
 * Declares a SocialFeedItem subtype for Twitter items that adds no members.
 */
package com.seldevel.sdk.catalog;

import com.seldevel.sdk.utils.IKeepableClass;

public class TwitterFeedItem extends SocialFeedItem implements IKeepableClass{

}
