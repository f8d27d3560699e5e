package com.helpshift.campaigns;

/**
 * Stand-in for the Helpshift SDK's campaigns part, which HelpshiftDexLoader gets by reflection.
 */
public class Campaigns
{
    private static final Campaigns instance = new Campaigns();

    public static Campaigns getInstance()
    {
        return instance;
    }
}
