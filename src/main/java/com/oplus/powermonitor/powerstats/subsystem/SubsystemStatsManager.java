/*
 * Maps subsystem names to availability bit flags and to match-rule strings, and turns an
 * availability mask into a name:flag listing. Several names share one flag (MPSS, MODEM and MD all
 * use 2), so a set bit in a mask marks every name that carries it. Name lookups use case-sensitive
 * equals and return the first match in table order.
 */
package com.oplus.powermonitor.powerstats.subsystem;

/**
 * Manage data related to subsystem suspension
 */
public class SubsystemStatsManager {

    /**
     * Each flag is a distinct power of two from 1 to 1024, so flags can be ORed into one mask and
     * tested separately with a bitwise AND.
     */
    public static final int FLAG_OPLUS_RPMH_APSS_AVAIL = 1;
    public static final int FLAG_OPLUS_RPMH_MPSS_AVAIL = 2;
    public static final int FLAG_OPLUS_RPMH_ADSP_AVAIL = 4;
    public static final int FLAG_OPLUS_RPMH_CDSP_AVAIL = 8;
    public static final int FLAG_OPLUS_RPMH_TZ_AVAIL = 16;
    public static final int FLAG_OPLUS_RPMH_SLPI_AVAIL = 32;
    public static final int FLAG_OPLUS_RPMH_SLPI_ISLAND_AVAIL = 64;
    public static final int FLAG_OPLUS_RPMH_VMIN_AVAIL = 128;
    public static final int FLAG_OPLUS_RPMH_VLOW_AVAIL = 256;
    public static final int FLAG_OPLUS_RPMH_WPSS_AVAIL = 512;
    public static final int FLAG_OPLUS_RPMH_ADSP_ISLAND_AVAIL = 1024;

    public static final String SUBSYS_NAME_MODEM = "MODEM";
    public static final String SUBSYS_NAME_APSS = "APSS";
    public static final String SUBSYS_NAME_MPSS = "MPSS";
    public static final String SUBSYS_NAME_ADSP = "ADSP";
    public static final String SUBSYS_NAME_CDSP = "CDSP";
    public static final String SUBSYS_NAME_TZ = "TZ";
    public static final String SUBSYS_NAME_SLPI = "SLPI";
    public static final String SUBSYS_NAME_WPSS = "WPSS";
    public static final String SUBSYS_NAME_AOSD = "AOSD";
    public static final String SUBSYS_NAME_VMIN = "VMIN";
    //LowPowerMode
    public static final String SUBSYS_NAME_VLOW = "VLOW";
    //LPI
    public static final String SUBSYS_NAME_ADSP_ISLAND = "ADSP_ISLAND";
    public static final String SUBSYS_NAME_SLPI_ISLAND = "SLPI_ISLAND";
    public static final String SUBSYS_NAME_CXSD = "CXSD";

    /* MTK额外支持的系统名称 */
    public static final String SUBSYS_NAME_MTK_AP = "AP";
    public static final String SUBSYS_NAME_MTK_MD = "MD";
    public static final String SUBSYS_NAME_MTK_26M = "26M";

    /**
     * getRuleAsSubSystemName only stores and returns these comma-separated strings; this class
     * does not parse them.
     */
    private static final String RULE_MPSS_SUSPEND_LESS = "APSS:2:90:1,MPSS:2:50:0";
    private static final String RULE_ADSP_SUSPEND_LESS = "APSS:2:90:1,MPSS:2:90:1,ADSP:2:70";
    private static final String RULE_LOW_POWER_MODE_SHORT =
            "APSS:2:90:1,MPSS:2:90:1,ADSP:2:90,aosd:2:10:0";

    /**
     * Pairs a display name with the flag bit that getAvalSubsystemDescription tests against a
     * mask.
     */
    public static final class RpmSubsysDescription {
        public final int mask;
        public final String name;

        public RpmSubsysDescription(int mask, String name) {
            this.mask = mask;
            this.name = name;
        }
    }
    /**
     * getRuleAsSubSystemName compares the name with equals and returns the rule string of the
     * first match.
     */
    public static final class MatchRule {
        public final String name;
        public final String rule;

        public MatchRule(String name, String rule) {
            this.name = name;
            this.rule = rule;
        }
    }

    /**
     * VMIN and AOSD share the same rule string, so both lookups return identical text.
     */
    public static MatchRule[] sMultiSubSystemMatchRules = {
            new MatchRule(SUBSYS_NAME_MPSS, RULE_MPSS_SUSPEND_LESS),
            new MatchRule(SUBSYS_NAME_ADSP, RULE_ADSP_SUSPEND_LESS),
            new MatchRule(SUBSYS_NAME_VMIN, RULE_LOW_POWER_MODE_SHORT),
            new MatchRule(SUBSYS_NAME_AOSD, RULE_LOW_POWER_MODE_SHORT),
    };

    /**
     * Order matters: getSubsystemMask returns the flag of the first name that matches, and
     * getAvalSubsystemDescription prints entries in this order.
     */
    public static RpmSubsysDescription[] sRPM_SUBSYS_POWER_STATE_DESCRIPTIONS = {
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_APSS_AVAIL, SUBSYS_NAME_APSS),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_MPSS_AVAIL, SUBSYS_NAME_MPSS),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_MPSS_AVAIL, SUBSYS_NAME_MODEM),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_ADSP_AVAIL, SUBSYS_NAME_ADSP),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_CDSP_AVAIL, SUBSYS_NAME_CDSP),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_TZ_AVAIL, SUBSYS_NAME_TZ),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_SLPI_AVAIL, SUBSYS_NAME_SLPI),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_SLPI_ISLAND_AVAIL,
                    SUBSYS_NAME_SLPI_ISLAND),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_VMIN_AVAIL, SUBSYS_NAME_VMIN),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_VMIN_AVAIL, SUBSYS_NAME_AOSD),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_VLOW_AVAIL, SUBSYS_NAME_VLOW),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_VLOW_AVAIL, SUBSYS_NAME_CXSD),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_VMIN_AVAIL, SUBSYS_NAME_MTK_26M),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_APSS_AVAIL, SUBSYS_NAME_MTK_AP),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_MPSS_AVAIL, SUBSYS_NAME_MTK_MD),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_WPSS_AVAIL, SUBSYS_NAME_WPSS),
            new RpmSubsysDescription(FLAG_OPLUS_RPMH_ADSP_ISLAND_AVAIL,
                    SUBSYS_NAME_ADSP_ISLAND),
    };

    /**
     * Returns 0 for a name that is not in the table, so 0 means "unknown". For example, "MODEM"
     * gives 2 and "modem" gives 0. A null name also gives 0, because equals on each stored name
     * returns false.
     */
    public static int getSubsystemMask(String subsysName) {
        int size = sRPM_SUBSYS_POWER_STATE_DESCRIPTIONS.length;
        if (size <= 0){
            return 0;
        }
        for (int index = 0; index < size; index++) {
            if (sRPM_SUBSYS_POWER_STATE_DESCRIPTIONS[index].name.equals(subsysName)) {
                return sRPM_SUBSYS_POWER_STATE_DESCRIPTIONS[index].mask;
            }
        }
        return 0;
    }

    /**
     * Unlike getSubsystemMask, this calls equals on the argument, so a null name throws
     * NullPointerException. For example, "VMIN" returns RULE_LOW_POWER_MODE_SHORT and "APSS"
     * returns null.
     */
    public static String getRuleAsSubSystemName(String subsysName) {
        int size = sMultiSubSystemMatchRules.length;
        if (size <= 0) {
            return null;
        }
        for (int index = 0; index < size; index++) {
            if (subsysName.equals(sMultiSubSystemMatchRules[index].name)) {
                return sMultiSubSystemMatchRules[index].rule;
            }
        }
        return null;
    }

    /**
     * Lists every table entry with :1 if its flag is in the mask and :0 otherwise. A mask of 3
     * marks APSS, MPSS, MODEM, AP and MD with :1. A mask of 0 marks every name :0, and the text
     * ends with two spaces before the closing brace.
     */
    public static String getAvalSubsystemDescription(int avalsmask) {
        int size = sRPM_SUBSYS_POWER_STATE_DESCRIPTIONS.length;
        if (size <= 0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{ ");
        for (int index = 0; index < size; index++) {
            if ((sRPM_SUBSYS_POWER_STATE_DESCRIPTIONS[index].mask & avalsmask) != 0) {
                stringBuilder.append(sRPM_SUBSYS_POWER_STATE_DESCRIPTIONS[index].name + ":1 ");
            } else {
                stringBuilder.append(sRPM_SUBSYS_POWER_STATE_DESCRIPTIONS[index].name + ":0 ");
            }
        }
        stringBuilder.append(" }");
        return stringBuilder.toString();
    }
}
