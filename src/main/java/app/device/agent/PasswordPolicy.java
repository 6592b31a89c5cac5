package app.device.agent;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.BaseApplication;

/**
 * Every field is nullable: null means the value is not set and will not be overridden by apply.
 * The system-reading constructor fills every field with a non-null value.
 */
public class PasswordPolicy {
    public Integer passwordQuality; // DevicePolicyManager.PASSWORD_QUALITY_*
    public Integer minimumLength;
    public Integer minimumLetters;
    public Integer minimumLowerCase;
    public Integer minimumUpperCase;
    public Integer minimumNonLetter;
    public Integer minimumNumeric;
    public Integer minimumSymbols;
    public Integer historyLength;
    public Long expirationTimeout; // How long the user can have same password for
    public Integer failWipeLimit; // How many failed passwords until device wipe
    public Long maxTimeToLock; // Maximum time before the screen locks

    /**
     * When buildFromSystem is true, values are read with a null admin, giving the combined policy
     * across all admins. When false, only the given admin's own settings are read. The wipe limit
     * is handled separately below.
     */
    public PasswordPolicy(ComponentName admin, boolean buildFromSystem) {
        DevicePolicyManager dpm = (DevicePolicyManager) BaseApplication.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null)
            throw new IllegalStateException("Cannot get DevicePolicyManager");

        // maxTimeToLock is read at every quality, but the other fields are read only when the
        // quality tier they depend on is in force. Otherwise they are set to 0.
        ComponentName fetchFor = buildFromSystem ? null : admin;

        passwordQuality = dpm.getPasswordQuality(fetchFor);
        maxTimeToLock = dpm.getMaximumTimeToLock(fetchFor);

        // These comparisons rely on the PASSWORD_QUALITY_* constants increasing with strength:
        // SOMETHING < NUMERIC < COMPLEX.
        if (DevicePolicyManager.PASSWORD_QUALITY_COMPLEX <= passwordQuality)
        {
            minimumNumeric = dpm.getPasswordMinimumNumeric(fetchFor);
            minimumLetters = dpm.getPasswordMinimumLetters(fetchFor);
            minimumSymbols = dpm.getPasswordMinimumSymbols(fetchFor);
            minimumNonLetter = dpm.getPasswordMinimumNonLetter(fetchFor);
            minimumLowerCase = dpm.getPasswordMinimumLowerCase(fetchFor);
            minimumUpperCase = dpm.getPasswordMinimumUpperCase(fetchFor);
        } else {
            minimumNumeric = 0;
            minimumLetters = 0;
            minimumSymbols = 0;
            minimumNonLetter = 0;
            minimumLowerCase = 0;
            minimumUpperCase = 0;
        }

        if (DevicePolicyManager.PASSWORD_QUALITY_NUMERIC <= passwordQuality) {
            minimumLength = dpm.getPasswordMinimumLength(fetchFor);
            historyLength = dpm.getPasswordHistoryLength(fetchFor);
        } else {
            minimumLength = 0;
            historyLength = 0;
        }

        if (DevicePolicyManager.PASSWORD_QUALITY_SOMETHING <= passwordQuality) {
            expirationTimeout = dpm.getPasswordExpirationTimeout(fetchFor);

            // apply stores our limit and hands the system our limit plus one. If the admin's
            // value equals the combined value and equals the stored value plus one, the stored
            // value is reported. Example: stored 5, admin 6, system 6 gives 5. If another admin
            // sets 4, then admin 6 differs from system 4, and 4 is reported.
            if (buildFromSystem) {
                int sysFailWipeLimit = dpm.getMaximumFailedPasswordsForWipe(null);

                Integer deviceAdminFailWipeLimit = dpm.getMaximumFailedPasswordsForWipe(admin);
                // Integer against int unboxes, so this is a numeric comparison, not a reference
                // comparison.
                if (deviceAdminFailWipeLimit == sysFailWipeLimit) {
                    // The admin's limit is the same as that of the system

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);
                    int ourLimit = prefs.getInt("fail_wipe", 0);

                    if (ourLimit != 0 && ourLimit + 1 == sysFailWipeLimit) {
                        // Ours is +1 of what the system knows; assume
                        // it's ours
                        failWipeLimit = ourLimit;
                    } else {
                        // It isn't ours; use OS's
                        failWipeLimit = sysFailWipeLimit;
                    }
                } else {
                    // Ours is not what the system has; use OS's
                    failWipeLimit = sysFailWipeLimit;
                }
            } else {
                // For the admin, use the stored limit

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);
                // This is the value last stored by apply (0 if it never stored one), not the
                // value held by DevicePolicyManager.
                failWipeLimit = prefs.getInt("fail_wipe", 0);
            }
        } else {
            expirationTimeout = 0L;
            failWipeLimit = 0;
        }
    }

    /**
     * Returns the last requested policy stored as JSON. A missing key yields a policy with every
     * field null. Malformed stored text throws JSONException.
     */
    public static PasswordPolicy load() throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);

        String jsonString = prefs.getString("last_asked_passwordpolicy", "{}");
        return new PasswordPolicy(new JSONObject(jsonString));
    }

    /**
     * A key that is absent or not numeric leaves its field null. Key names must match toJson.
     */
    public PasswordPolicy(JSONObject json) {
        try { passwordQuality = json.getInt("quality"); } catch (JSONException e) { }

        try { minimumLength = json.getInt("length");     } catch (JSONException e) { }
        try { minimumLetters = json.getInt("letter");    } catch (JSONException e) { }
        try { minimumLowerCase = json.getInt("lowercase");} catch (JSONException e) { }
        try { minimumUpperCase = json.getInt("uppercase");} catch (JSONException e) { }
        try { minimumNonLetter = json.getInt("nonletter");} catch (JSONException e) { }
        try { minimumNumeric = json.getInt("numeric");    } catch (JSONException e) { }
        try { minimumSymbols = json.getInt("symbol");     } catch (JSONException e) { }
        try { historyLength = json.getInt("history");     } catch (JSONException e) { }
        try { expirationTimeout = json.getLong("timeout_ms"); } catch (JSONException e) { }
        try { failWipeLimit = json.getInt("fail_wipe");       } catch (JSONException e) { }
        try { maxTimeToLock = json.getLong("max_time_to_lock_ms");} catch (JSONException e) { }
    }

    /**
     * system must be non-null, since equals is called on it. A null asked value appends "
     * (unchanged)", and an equal value appends nothing. Example: system 8, asked 6 gives " (asked
     * for 6)".
     */
    public static void appendIntDifference(Integer system, Integer asked, StringBuilder sb) {
        sb.append(
            asked != null ?
                (system.equals(asked) ? "" : " (asked for " + asked + ")") :
                " (unchanged)"
        );
    }
    public static void appendLongDifference(Long system, Long asked, StringBuilder sb) {
        sb.append(
            asked != null ?
                (system.equals(asked) ? "" : " (asked for " + asked + ")") :
                " (unchanged)"
        );
    }

    /* null is treated the same as 0 */
    public static boolean intsMatch(Integer system, Integer asked) {
        if (system == null) {
            return asked == null || asked == 0;
        }
        return (asked == null) ? system == 0 : system.equals(asked);
    }
    /* null is treated the same as 0 */
    public static boolean longsMatch(Long system, Long asked) {
        if (system == null) {
            return asked == null || asked == 0;
        }
        return (asked == null) ? system == 0 : system.equals(asked);
    }

    /**
     * Reads the system-wide effective policy, with the wipe limit mapped back to our own units
     * when it is recognised as ours.
     */
    public static PasswordPolicy forDeviceAdmin(ComponentName admin) {
        return new PasswordPolicy(admin, true);
    }

    static public class WeakQualityException extends Exception {
        public WeakQualityException(int asked, int needed) {
            super("Asked quality ("+asked+") is too weak, minimum is "+needed);
        }
    }
    /**
     * All quality checks run before any setter, so a thrown WeakQualityException leaves the device
     * policy unchanged.
     */
    public void apply(ComponentName admin) throws WeakQualityException {
        DevicePolicyManager dpm = (DevicePolicyManager) BaseApplication.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null)
            throw new IllegalStateException("Cannot get DevicePolicyManager");

        int systemQuality = dpm.getPasswordQuality(null);
        int requiredQuality = requiredQuality();
        // With no quality of our own, the current system quality must already satisfy our other
        // requirements. The exception then reports the asked quality as 0.
        if (passwordQuality == null) {
            /* null means 'do not override' */
            if (systemQuality < requiredQuality) {
                throw new WeakQualityException(0, requiredQuality);
            }
        } else if (passwordQuality < requiredQuality) {
            throw new WeakQualityException(passwordQuality, requiredQuality());
        }

        /* Only non-null values are applied */
        if (passwordQuality != null)
            dpm.setPasswordQuality(admin, passwordQuality);
        if (minimumLength != null)
            dpm.setPasswordMinimumLength(admin, minimumLength);
        if (minimumLetters != null)
            dpm.setPasswordMinimumLetters(admin, minimumLetters);
        if (minimumLowerCase != null)
            dpm.setPasswordMinimumLowerCase(admin, minimumLowerCase);
        if (minimumUpperCase != null)
            dpm.setPasswordMinimumUpperCase(admin, minimumUpperCase);
        if (minimumNonLetter != null)
            dpm.setPasswordMinimumNonLetter(admin, minimumNonLetter);
        if (minimumNumeric != null)
            dpm.setPasswordMinimumNumeric(admin, minimumNumeric);
        if (minimumSymbols != null)
            dpm.setPasswordMinimumSymbols(admin, minimumSymbols);
        if (historyLength != null)
            dpm.setPasswordHistoryLength(admin, historyLength);
        if (expirationTimeout != null)
            dpm.setPasswordExpirationTimeout(admin, expirationTimeout);


        if (maxTimeToLock != null)
            dpm.setMaximumTimeToLock(admin, maxTimeToLock);

        // Example: a limit of 5 is set as 6 in the system and 5 is stored. The constructor later
        // recognises the 6 as ours because 5 + 1 = 6.
        if (failWipeLimit != null) {
            /* 0 is passed as is; any other limit is set one higher in the system.
             * Our own value is stored too, so the constructor can recognize it.
             */
            if (failWipeLimit == 0) {
                dpm.setMaximumFailedPasswordsForWipe(admin, 0);
            } else {
                dpm.setMaximumFailedPasswordsForWipe(admin, failWipeLimit+1);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);
            // apply() writes asynchronously, but the in-memory preferences already hold the new
            // value for an immediate re-read.
            prefs.edit().putInt("fail_wipe",failWipeLimit).apply();
        }
    }

    /**
     * Null fields are omitted, so reading the result back with the JSON constructor leaves them
     * null again.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        if (passwordQuality != null)
            result.put("quality", passwordQuality);
        if (minimumLength != null)
            result.put("length", minimumLength);
        if (minimumLetters != null)
            result.put("letter", minimumLetters);
        if (minimumLowerCase != null)
            result.put("lowercase", minimumLowerCase);
        if (minimumUpperCase != null)
            result.put("uppercase", minimumUpperCase);
        if (minimumNonLetter != null)
            result.put("nonletter", minimumNonLetter);
        if (minimumNumeric != null)
            result.put("numeric", minimumNumeric);
        if (minimumSymbols != null)
            result.put("symbol", minimumSymbols);
        if (historyLength != null)
            result.put("history", historyLength);
        if (expirationTimeout != null)
            result.put("timeout_ms", expirationTimeout);
        if (failWipeLimit != null)
            result.put("fail_wipe", failWipeLimit);
        if (maxTimeToLock != null)
            result.put("max_time_to_lock_ms", maxTimeToLock);

        return result;
    }

    /**
     * failWipeLimit is compared in our own units, not the system's value plus one. A null
     * checkAgainst throws.
     */
    public boolean matches(PasswordPolicy checkAgainst) {
        /* Matches if every value is equal, with null counted as 0 */
        return
            intsMatch(passwordQuality, checkAgainst.passwordQuality)
        &&
            intsMatch(minimumLength, checkAgainst.minimumLength)
        &&
            intsMatch(minimumLetters, checkAgainst.minimumLetters)
        &&
            intsMatch(minimumLowerCase, checkAgainst.minimumLowerCase)
        &&
            intsMatch(minimumUpperCase, checkAgainst.minimumUpperCase)
        &&
            intsMatch(minimumNonLetter, checkAgainst.minimumNonLetter)
        &&
            intsMatch(minimumNumeric, checkAgainst.minimumNumeric)
        &&
            intsMatch(minimumSymbols, checkAgainst.minimumSymbols)
        &&
            intsMatch(historyLength, checkAgainst.historyLength)
        &&
            longsMatch(expirationTimeout, checkAgainst.expirationTimeout)
        &&
            intsMatch(failWipeLimit, checkAgainst.failWipeLimit)
        &&
            longsMatch(maxTimeToLock, checkAgainst.maxTimeToLock)
        ;
    }

    /**
     * This policy supplies the system side, and against supplies the asked side. Only fields set
     * here are listed. Example output: "length=8 (asked for 6) history=3 (unchanged)".
     */
    public String describeDifferences(PasswordPolicy against) {
        StringBuilder sb = new StringBuilder();
        if (passwordQuality != null) {
            sb.append(" ").append("quality").append("=");
            sb.append(passwordQuality);
            appendIntDifference(passwordQuality, against.passwordQuality, sb);
        }
        if (minimumLength != null) {
            sb.append(" ").append("length").append("=");
            sb.append(minimumLength);
            appendIntDifference(minimumLength, against.minimumLength, sb);
        }
        if (minimumLetters != null) {
            sb.append(" ").append("letter").append("=");
            sb.append(minimumLetters);
            appendIntDifference(minimumLetters, against.minimumLetters, sb);
        }
        if (minimumLowerCase != null) {
            sb.append(" ").append("lowercase").append("=");
            sb.append(minimumLowerCase);
            appendIntDifference(minimumLowerCase, against.minimumLowerCase, sb);
        }
        if (minimumUpperCase != null) {
            sb.append(" ").append("uppercase").append("=");
            sb.append(minimumUpperCase);
            appendIntDifference(minimumUpperCase, against.minimumUpperCase, sb);
        }
        if (minimumNonLetter != null) {
            sb.append(" ").append("nonletter").append("=");
            sb.append(minimumNonLetter);
            appendIntDifference(minimumNonLetter, against.minimumNonLetter, sb);
        }
        if (minimumNumeric != null) {
            sb.append(" ").append("numeric").append("=");
            sb.append(minimumNumeric);
            appendIntDifference(minimumNumeric, against.minimumNumeric, sb);
        }
        if (minimumSymbols != null) {
            sb.append(" ").append("symbol").append("=");
            sb.append(minimumSymbols);
            appendIntDifference(minimumSymbols, against.minimumSymbols, sb);
        }
        if (historyLength != null) {
            sb.append(" ").append("history").append("=");
            sb.append(historyLength);
            appendIntDifference(historyLength, against.historyLength, sb);
        }
        if (expirationTimeout != null) {
            sb.append(" ").append("timeout_ms").append("=");
            sb.append(expirationTimeout);
            appendLongDifference(expirationTimeout, against.expirationTimeout, sb);
        }
        if (failWipeLimit != null) {
            sb.append(" ").append("fail_wipe").append("=");
            sb.append(failWipeLimit);
            appendIntDifference(failWipeLimit, against.failWipeLimit, sb);
        }
        if (maxTimeToLock != null) {
            sb.append(" ").append("max_time_to_lock_ms").append("=");
            sb.append(maxTimeToLock);
            appendLongDifference(maxTimeToLock, against.maxTimeToLock, sb);
        }

        // Every entry starts with a space, so only the first one is trimmed.
        return sb.length() != 0 && sb.charAt(0) == ' ' ? sb.substring(1) : sb.toString();
    }

    /**
     * Returns the lowest quality at which every nonzero requirement takes effect, using the same
     * tiers the system-reading constructor uses. Example: only minimumLength 6 gives NUMERIC,
     * while any character-class minimum gives COMPLEX. maxTimeToLock and failWipeLimit never raise
     * it.
     */
    public int requiredQuality() {
        if (minimumNumeric != null && minimumNumeric != 0)
            return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        if (minimumLetters != null && minimumLetters != 0)
            return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        if (minimumSymbols != null && minimumSymbols != 0)
            return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        if (minimumNonLetter != null && minimumNonLetter != 0)
            return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        if (minimumLowerCase != null && minimumLowerCase != 0)
            return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        if (minimumUpperCase != null && minimumUpperCase != 0)
            return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;

        if (minimumLength != null && minimumLength != 0)
            return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        if (historyLength != null && historyLength != 0)
            return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;

        if (expirationTimeout != null && expirationTimeout != 0)
            return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;

        return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }

    /**
     * Same format as describeDifferences without the comparison notes. Returns an empty string
     * when every field is null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (passwordQuality != null) {
            sb.append(" ").append("quality").append("=");
            sb.append(passwordQuality);
        }
        if (minimumLength != null) {
            sb.append(" ").append("length").append("=");
            sb.append(minimumLength);
        }
        if (minimumLetters != null) {
            sb.append(" ").append("letter").append("=");
            sb.append(minimumLetters);
        }
        if (minimumLowerCase != null) {
            sb.append(" ").append("lowercase").append("=");
            sb.append(minimumLowerCase);
        }
        if (minimumUpperCase != null) {
            sb.append(" ").append("uppercase").append("=");
            sb.append(minimumUpperCase);
        }
        if (minimumNonLetter != null) {
            sb.append(" ").append("nonletter").append("=");
            sb.append(minimumNonLetter);
        }
        if (minimumNumeric != null) {
            sb.append(" ").append("numeric").append("=");
            sb.append(minimumNumeric);
        }
        if (minimumSymbols != null) {
            sb.append(" ").append("symbol").append("=");
            sb.append(minimumSymbols);
        }
        if (historyLength != null) {
            sb.append(" ").append("history").append("=");
            sb.append(historyLength);
        }
        if (expirationTimeout != null) {
            sb.append(" ").append("timeout_ms").append("=");
            sb.append(expirationTimeout);
        }
        if (failWipeLimit != null) {
            sb.append(" ").append("fail_wipe").append("=");
            sb.append(failWipeLimit);
        }
        if (maxTimeToLock != null) {
            sb.append(" ").append("max_time_to_lock_ms").append("=");
            sb.append(maxTimeToLock);
        }

        return sb.length() == 0 ? sb.toString() : sb.charAt(0) == ' ' ? sb.substring(1) : sb.toString();
    }
}
