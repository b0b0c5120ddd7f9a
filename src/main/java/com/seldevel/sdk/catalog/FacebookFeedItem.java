/*
 * Social feed item type for Facebook; it adds no members.
 */
package com.seldevel.sdk.catalog;

import com.seldevel.sdk.utils.IKeepableClass;

public class FacebookFeedItem extends SocialFeedItem implements IKeepableClass {
}
