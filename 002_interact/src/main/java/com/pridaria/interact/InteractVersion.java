/*
 * Holds the release numbers as static fields and renders them in several formats: dotted strings,
 * a comma-separated four-part string and a packed integer. Nothing in the class changes the fields
 * after loading, so every getter returns the same result for the life of the process.
 */
package com.pridaria.interact;

public class InteractVersion
{
    private static int major = 11; // major version
    private static int minor = 1; // feature release
    private static int maintenance = 0; // maintenance release

    private static int patch = 0; // patch release
    private static int interim = 0; // interim release, only shown in the full version string when > 0

    private static int buildNumber = 41; // build number
    private static String extra = "";       // optional release label

    public static final int getMajor()      { return major; }
    public static final int getMinor()      { return minor; }
    public static final int getMaintenance(){ return maintenance; }
    public static final int getPatch()      { return patch; }
    public static final int getBuildNumber(){ return buildNumber; }
    public static final String getExtra()   { return extra; }
    public static final int getInterim()    { return interim; }

    /**
     * Folds maintenance and patch into one number, e.g. maintenance 2 and patch 5 give 2005; the
     * pair stays distinct only while patch is below 1000.
     */
    public static final int getMungedPatch(){ return (maintenance*1000) + patch; }

    public static final String getVersionString()
    {
        String version = "";

        version = major + "." + minor + "." + maintenance + "." + interim;

        return version;
    }

    public static final String getActiveXVersionString()
    {
        String version = "";

        // With the current values this yields "11,1,0,41".
        version = major + "," + minor + "," + getMungedPatch() + "," + buildNumber;

        return version;
    }

    public static final String getFullVersionString()
    {
        String version = "";

        // With interim 0 the result is "11.1.0.0.41"; interim 3 would give "11.1.0.0.3.41", and a
        // non-empty extra is appended after a space.
        version = major + "." + minor + "." + maintenance + "." + patch + ".";
        if(interim > 0)
            version += interim + ".";
        version += buildNumber;
        if (extra.length() > 0)
        {
            version += " " + extra;
        }

        return version;
    }

    public static final int getVersionNumber()
    {
        int version = 0;

        // Major fills the top byte and minor the next, so 11<<24 | 1<<16 | 0 gives 0x0B010000; the
        // parts stay separate only while minor is below 256 and maintenance below 65536.
        version = (major<<24) | (minor<<16) | maintenance;

        return version;
    }
}
