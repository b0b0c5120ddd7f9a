package com.seldevel.sdk.api.kdsp.responses;

import com.seldevel.sdk.utils.IKeepableClass;

/**
 * Empty POJO
 */
public class CreateFolderResponse implements IKeepableClass
{

}
