package com.helpshift.support;

/**
 * Stand-in for the Helpshift SDK's log class, which HelpshiftDexLoader makes by reflection.
 */
public class Log
{
}
