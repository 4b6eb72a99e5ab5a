/*
 * Reads the managed app restrictions set by a device policy and turns them into an AppConfig of
 * EAS, IMAP, SMTP, user and MDM settings. create picks an implementation by SDK level. Before
 * Lollipop, getConfig always returns the empty config; from Lollipop on, it reads the
 * RestrictionsManager bundle on each call. The private constructor limits subclasses to the nested
 * classes.
 */
package com.pelmetia.mobile.config2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

public abstract class AppRestrictions {
    public abstract AppConfig getConfig();

    public static AppRestrictions create(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new PreLollipopRestrictions();
        }

        // RestrictionsManager exists only from API 21, so it is looked up only after the version
        // check.
        RestrictionsManager restrictionsMgr = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        return new LollipopRestrictions(restrictionsMgr);
    }

    private AppRestrictions(){}

    static class PreLollipopRestrictions extends AppRestrictions {
        PreLollipopRestrictions(){
        }
        
        @Override
        public AppConfig getConfig() {
            return AppConfig.getEmpty();
        }
    }

    /**
     * TargetApi silences lint for the API 21 calls; create builds this class only on Lollipop or
     * later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class LollipopRestrictions extends AppRestrictions {
        private final RestrictionsManager manager;
        
        private LollipopRestrictions(RestrictionsManager manager){
            this.manager = manager;
        }
        
        @Override
        public AppConfig getConfig() {
            // Read fresh on every call, so the result reflects the restrictions in force at the
            // time of the call.
            final Bundle restrictions = manager.getApplicationRestrictions();
            final AppConfig appConfig;
            // A missing restrictions bundle gives the empty config rather than one made of
            // all-null parts.
            if (restrictions == null) {
                appConfig = AppConfig.getEmpty();
            }
            else {
                EasConfig easConfig = parseEasConfig(restrictions);
                ImapConfig imapConfig = parseImapConfig(restrictions);
                SmtpConfig smtpConfig = parseSmtpConfig(restrictions);

                UserConfig userConfig = parseUserConfig(restrictions);
                MiscConfig miscConfig = parseMdmConfig(restrictions);
                
                appConfig = new AppConfig(easConfig, imapConfig, smtpConfig, userConfig, miscConfig);   
            }
            
            return appConfig;
        }

        /**
         * Bundle.getString returns null for absent keys, so each missing restriction becomes a
         * null field.
         */
        private EasConfig parseEasConfig(Bundle restrictions) {
            String easHost = restrictions.getString("easServer");
            String easUsername = restrictions.getString("easUsername");

            String easPassword = restrictions.getString("easPassword");
            String deviceId = restrictions.getString("deviceId");

            return new EasConfig(easHost, easUsername, easPassword, deviceId);
        }

        private ImapConfig parseImapConfig(Bundle restrictions) {
            String imapHost = restrictions.getString("imapServer");
            Integer imapPort = readPort(restrictions, "imapPort");

            String imapConnectionType = restrictions.getString("imapConnectionType");
            String imapUsername = restrictions.getString("imapUsername");
            String imapPassword = restrictions.getString("imapPassword");

            return new ImapConfig(imapHost, imapPort, imapConnectionType, imapUsername, imapPassword);
        }

        private SmtpConfig parseSmtpConfig(Bundle restrictions) {
            String smtpHost = restrictions.getString("smtpServer");
            Integer smtpPort = readPort(restrictions, "smtpPort");

            String smtpConnectionType = restrictions.getString("smtpConnectionType");
            String smtpUsername = restrictions.getString("smtpUsername");
            String smtpPassword = restrictions.getString("smtpPassword");

            return new SmtpConfig(smtpHost, smtpPort, smtpConnectionType, smtpUsername, smtpPassword);
        }

        private UserConfig parseUserConfig(Bundle restrictions){
            String userEmailAddress = restrictions.getString("userEmailAddress");
            String userDisplayName = restrictions.getString("userDisplayName");

            return new UserConfig(userEmailAddress, userDisplayName);
        }

        /**
         * Only the third-party MDM flag is read; it is null when not set.
         */
        private MiscConfig parseMdmConfig(Bundle restrictions) {
            Boolean usesThirdPartyMdm = readBoolean(restrictions, "usesThirdPartyMDM");
            return new MiscConfig(usesThirdPartyMdm);
        }

        /**
         * Absent keys read as -1, and any value outside 1 to 65535 becomes null. For example, 993
         * stays 993, while 0 and 70000 give null.
         */
        private Integer readPort(Bundle restrictions, String key){
            int portVal = restrictions.getInt(key, -1);
            return (portVal <= 0 || portVal > 65535) ? null : portVal;
        }

        /**
         * Distinguishes absent from false: an unset key gives null, while a stored false gives
         * false.
         */
        private Boolean readBoolean(Bundle restrictions, String key){
            if (!restrictions.containsKey(key))
                return null;

            return restrictions.getBoolean(key);
        }
    }
}
