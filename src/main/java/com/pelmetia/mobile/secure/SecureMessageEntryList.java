package com.pelmetia.mobile.secure;

import java.util.ArrayList;

/**
 *
 * List of secure message entries.
 *
 **/
public class SecureMessageEntryList extends ArrayList<SecureMessage>
{
}
