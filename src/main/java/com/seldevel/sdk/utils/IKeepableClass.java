package com.seldevel.sdk.utils;

/**
 * Marker interface.
 */
public interface IKeepableClass {}
