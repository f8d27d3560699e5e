package com.helpshift;

/**
 * Stand-in for the Helpshift SDK's main class, which HelpshiftDexLoader makes by reflection.
 */
public class Helpshift
{
}
