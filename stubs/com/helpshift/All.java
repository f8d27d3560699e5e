package com.helpshift;

/**
 * Stand-in for the Helpshift SDK's provider of all its parts (the SDK is not served here).
 */
public class All
{
    private static final All instance = new All();

    public static All getInstance()
    {
        return instance;
    }
}
