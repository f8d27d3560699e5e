package com.helpshift.support;

/**
 * Stand-in for the Helpshift SDK's support part, which HelpshiftDexLoader gets by reflection.
 */
public class Support
{
    private static final Support instance = new Support();

    public static Support getInstance()
    {
        return instance;
    }
}
