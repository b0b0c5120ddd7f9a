/*
 * Marker type that extends MatchResult without adding any methods.
 */
package com.rensarix.utils.d;

import java.util.regex.MatchResult;

public interface RegexMatchResult extends MatchResult {
}
